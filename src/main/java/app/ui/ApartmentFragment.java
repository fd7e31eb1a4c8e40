/*
 * Shows one apartment's paying entities on a contact screen and lets the user call, email or edit
 * them. onCreateView reads the apartment list, the selected index and the editing flag from the
 * arguments. onViewCreated then binds the views and calls showApartment, which puts the primary
 * entity in the form and lists the others as tappable names. The edit button toggles the form
 * fields on and off. Turning them off copies the text back into the entity, hands it to the
 * TenantSaveListener and pops the back stack. The tenant type array loaded in onCreate must be
 * ready before any entity is shown.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.billing.Invoice;

import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.listeners.FragmentInteractionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ApartmentFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys read in onCreateView: a serializable List of Invoice, the int index into it
     * (default 0), and a boolean that keeps the edit button visible (default false).
     */
    public static String ARG_APARTMENTS_LIST = "BUILDING_APARTMENTS_LIST";
    public static String ARG_SELECTED_APARTMENT_INDEX = "SELECTED_APARTMENTS_INDEX";
    public static String ARG_ENABLE_EDITING = "ENABLE_EDITING";

    private FragmentInteractionListener listener;
    private Context context;
    private List<Invoice> tenants; // All apartments in the building.
    private Invoice selectedApartment; // The apartment shown on this screen.

    private TextView titleView;
    private EditText nameField;
    private TextView tenantTypeView;
    private EditText mobileField;
    private EditText extraPhoneField;
    private EditText emailField;
    private EditText commentsField;
    private LinearLayout moreTenantsLayout;

    private Invoice.PayingEntity selectedTenant; // The paying entity currently shown.

    /**
     * Loaded from resources in onCreate. Entry n-1 names payerType n, so payerType 1 maps to index
     * 0.
     */
    String[] tenantTypes = null;

    /**
     * editingEnabled comes from the arguments and decides whether the edit button is shown at all.
     * editing tracks whether the fields are currently unlocked.
     */
    private boolean editingEnabled = false;
    private FloatingActionButton editFab;
    private List<View> editableFields;
    private boolean editing = false;
    private TextView moreTenantsTitleView;

    /**
     * Receives edited entities from saveTenant. The no-argument constructor leaves it null, and
     * then saving does nothing.
     */
    TenantSaveListener saveListener;

    public ApartmentFragment() {
    }

    /**
     * Lint is suppressed because the listener is passed through a constructor rather than
     * arguments. A fragment recreated by the system goes through the no-argument constructor and
     * so has no listener.
     */
    @SuppressLint("ValidFragment")
    public ApartmentFragment(TenantSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Copies the field text into the entity: first name and notes, then mobilePhone, phone and
     * email into contactDetails. It then hands the entity to the listener and reloads. A null
     * entity, one without a payer, or a missing listener leaves the edits only in the fields.
     */
    private void saveTenant (Invoice.PayingEntity payingEntity) {
        if (payingEntity == null || payingEntity.payer == null) {
            return;
        }

        if (this.saveListener == null) {
            return;
        }

        // Only the name and notes go to direct fields. The phone numbers and email go into the
        // contactDetails JSON, while showTenant reads payer.mobilePhone, phone and email instead.
        payingEntity.payer.firstName = this.nameField.getText().toString();
        payingEntity.notes = this.commentsField.getText().toString();
        try {
            // contactDetails is created on demand so the puts below never run on null.
            if (payingEntity.payer.contactDetails == null) {
                payingEntity.payer.contactDetails = new JSONObject();
            }
            payingEntity.payer.contactDetails.put("mobilePhone", this.mobileField.getText().toString());
            payingEntity.payer.contactDetails.put("phone", this.extraPhoneField.getText().toString());
            payingEntity.payer.contactDetails.put("email", this.emailField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.saveListener.save(payingEntity);
        // reloadContent pops the back stack, so this screen closes once the listener has the
        // entity.
        this.reloadContent();
    }

    /**
     * Used by the other-tenant name buttons. A null entity leaves the current selection and the
     * form untouched.
     */
    private void selectTenant (Invoice.PayingEntity tenant) {
        if (tenant == null) {
            return;
        }

        this.selectedTenant = tenant;
        this.showTenant(tenant);
    }

    /**
     * The first entity with the given payerType wins, and null means none matched.
     */
    private static Invoice.PayingEntity findTenantByPayerType (Collection<Invoice.PayingEntity> payingEntities, int payerType) {
        return payingEntities.stream()
                .filter(payingEntity -> matchesPayerType(payerType, payingEntity))
                .findFirst()
                .orElse(null);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. A number rejected by AppUtils.isValidPhone and any exception from startActivity,
     * such as no app to handle the intent, both show the same error toast.
     */
    private void callPhone (String number) {
        try {
            if (AppUtils.isValidPhone(number)) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
        }
    }

    private void emailTenant (String emailAddress) {
        // The subject is the label, a space, then the session's company name when both a session
        // and a company exist. Otherwise it ends with the space.
        String subject = getString(R.string.email_subject_company) + " ";
        if (OxsUtils.session != null && OxsUtils.session.company != null) {
            subject += OxsUtils.session.company.name;
        }
        AppUtils.sendEmail(context, emailAddress, subject, null);
    }

    /**
     * The first press unlocks the fields and shows the save icon. The second press locks them,
     * restores the edit icon and saves selectedTenant. Saving therefore happens on leaving edit
     * mode, with whichever entity is selected at that moment.
     */
    private void toggleEditing() {
        if (!this.editing) {
            this.editing = true;
            setFieldsEnabled(this.editableFields, true);
            this.editFab.setImageResource(R.drawable.ic_save);
        } else {
            this.editing = false;
            setFieldsEnabled(this.editableFields, false);
            this.editFab.setImageResource(R.drawable.ic_edit);
            this.saveTenant(this.selectedTenant);
        }
    }

    /**
     * Acts on the edit button only when editingEnabled is false, that is when ARG_ENABLE_EDITING
     * was missing or false.
     */
    private void lockEditing() {
        if (this.editingEnabled) {
            return;
        }

        // Hiding is the only effect. The fields stay locked because editing starts false and only
        // the button can toggle it.
        this.editFab.hide();
    }

    /**
     * Must run after onCreateView has read the arguments, because it ends by calling showApartment
     * and lockEditing, which use selectedApartment and editingEnabled.
     */
    private void bindViews(View view) {
        this.titleView = view.findViewById(R.id.textViewTitle);
        this.nameField = (EditText) view.findViewById(R.id.etName);
        this.tenantTypeView = (TextView) view.findViewById(R.id.tvTenantType);
        this.mobileField = (EditText) view.findViewById(R.id.etMobile);
        this.extraPhoneField = (EditText) view.findViewById(R.id.etExtraPhone);
        this.emailField = (EditText) view.findViewById(R.id.etEMail);
        this.commentsField = (EditText) view.findViewById(R.id.etComments);
        this.moreTenantsTitleView = (TextView) view.findViewById(R.id.tvMoreTenantsTitle);
        // Stays hidden until showOtherTenants finds at least one other entity.
        this.moreTenantsTitleView.setVisibility(View.GONE);
        this.moreTenantsLayout = (LinearLayout) view.findViewById(R.id.moreTanantsLinearLayout);

        ImageView mobilePhoneIv = view.findViewById(R.id.ivCallTenantMobile);
        mobilePhoneIv.setOnClickListener(this);
        ImageView extraPhoneIv = view.findViewById(R.id.ivCallTenantExtraPhone);
        extraPhoneIv.setOnClickListener(this);
        ImageView emailIv = view.findViewById(R.id.ivEMailTenant);
        emailIv.setOnClickListener(this);

        ImageButton prevTenantButton = (ImageButton) view.findViewById(R.id.ibPrev);
        prevTenantButton.setOnClickListener(this);
        // Prev and next start hidden, and no code here makes them visible again.
        prevTenantButton.setVisibility(View.GONE);

        ImageButton nextTenantButton = (ImageButton) view.findViewById(R.id.ibNext);
        nextTenantButton.setOnClickListener(this);
        nextTenantButton.setVisibility(View.GONE);

        // Editable fields
        this.editableFields = new ArrayList<>();
        this.editableFields.add(this.nameField);
        this.editableFields.add(this.mobileField);
        this.editableFields.add(this.extraPhoneField);
        this.editableFields.add(this.extraPhoneField);
        this.editableFields.add(this.emailField);
        this.editableFields.add(this.commentsField);
        // editing is false at this point, so every editable field starts disabled until the edit
        // button is pressed.
        setFieldsEnabled(this.editableFields, this.editing);

        this.editFab = (FloatingActionButton) view.findViewById(R.id.fabEditContact);
        this.editFab.setOnClickListener(this);

        // Runs only after all fields and the edit button are bound, since it writes into them.
        showApartment(this.selectedApartment);

        this.lockEditing();
    }

    private static boolean matchesPayerType(int payerType, Invoice.PayingEntity payingEntity) {
        return payerType == payingEntity.payerType;
    }

    private void showTenant (Invoice.PayingEntity payingEntity) {
        if (payingEntity == null) {
            return;
        }

        // Callers only pass entities with a non-null payer. showApartment checks payer first, and
        // other-tenant buttons are built only for entities that have one.
        this.nameField.setText(payingEntity.payer.firstName);
        // payerType is 1-based into tenantTypes: payerType 2 shows "(" + tenantTypes[1] + ")".
        // Zero or negative types clear the label. The type must not exceed the array length.
        if (payingEntity.payerType > 0) {
            this.tenantTypeView.setText("(" + this.tenantTypes[payingEntity.payerType - 1] + ")"); // Use the tenant type name
        } else {
            this.tenantTypeView.setText("");
        }
        this.mobileField.setText(payingEntity.payer.mobilePhone);

        this.emailField.setText(payingEntity.payer.email);
        this.extraPhoneField.setText(payingEntity.payer.phone);
        this.commentsField.setText(payingEntity.notes);
    }

    /**
     * Appends one bold name button per entity to moreTenantsLayout. It does not remove earlier
     * children.
     */
    private void showOtherTenants (List<Invoice.PayingEntity> tenants) {
        if (tenants == null) {
            return;
        }

        if (tenants.size() != 0) {
            this.moreTenantsTitleView.setVisibility(View.VISIBLE);

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < tenants.size(); i++) {
                // Show all the other tenants that belong to this apartment.
                Invoice.PayingEntity payingEntity = tenants.get(i);

                // An entity without a payer gets no button but still uses up its index i, so ids
                // keep matching list positions.
                if (payingEntity.payer == null) {
                    continue;
                }

                String firstName = payingEntity.payer.firstName;

                // Same 1-based type lookup as showTenant. For example, payerType 1 appends " (" +
                // tenantTypes[0] + ")".
                if (payingEntity.payerType > 0) {
                    firstName += " (" + this.tenantTypes[payingEntity.payerType - 1] + ")"; // Use the tenant type name
                }

                // Show the tenants.
                final SpannableString nameContent = new SpannableString(firstName);
                nameContent.setSpan(new StyleSpan(Typeface.BOLD), 0, firstName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final LinearLayout tenantButton = new LinearLayout(this.context);

                final TextView buttonText = new TextView(this.context);
                // The TextView id is the list index i, so the click handler can recover the entity
                // with tenants.get(viewId). Example: for [A without payer, B], B's text gets id 1,
                // and a tap selects tenants.get(1), which is B.
                buttonText.setId(i);
                buttonText.setTextColor(this.getResources().getColor(R.color.colorPrimary));
                buttonText.setText(nameContent);
                buttonText.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(8, 0, 8, 0);
                buttonParams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                tenantButton.setLayoutParams(buttonParams);

                final TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                layoutParams.setMargins(8, 20, 8, 20);
                buttonText.setLayoutParams(layoutParams);

                buttonText.setMovementMethod(LinkMovementMethod.getInstance());
                buttonText.setLinksClickable(true);
                buttonText.setLinkTextColor(this.getResources().getColor(R.color.colorPrimary));

                // Set click listener
                buttonText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int viewId = view.getId();
                        // tenants here is the captured parameter list of non-selected entities,
                        // which shadows the field of the same name. Selecting one refills the form
                        // but leaves the buttons as built.
                        selectTenant(tenants.get(viewId));
                    }
                });

                tenantButton.addView(buttonText);
                this.moreTenantsLayout.addView(tenantButton);
            }
        }
    }

    /**
     * Puts the entity with payerType 1 in the form, falling back to the first entity, and lists
     * the rest below. Empty or missing entity lists draw nothing.
     */
    private void showApartment(Invoice selectedApartment) {
        if (selectedApartment == null) {
            return;
        }

        List<Invoice.PayingEntity> payingEntities = this.selectedApartment.getPayingEntities();

        if (payingEntities == null || payingEntities.size() <= 0) {
            return;
        }

        // Works on a copy, so removing the selected entity below leaves the list returned by
        // getPayingEntities as it was.
        final List<Invoice.PayingEntity> nonSelectedTenants = new ArrayList<>();
        nonSelectedTenants.addAll(payingEntities);

        // Show the selected tenant first.
        this.selectedTenant = findTenantByPayerType(payingEntities, 1);
        if (this.selectedTenant == null) {
            this.selectedTenant = payingEntities.get(0);
        }

        // An entity without a payer leaves the title and form unfilled, yet it is still removed
        // from the other-tenants list below.
        if (this.selectedTenant.payer != null) {
            if (this.selectedApartment.getDisplayNumber().equals("")) {
                this.titleView.setText(this.getString(R.string.apartment_title)+ " " + this.selectedApartment.getNumber());
            } else {
                this.titleView.setText(this.selectedApartment.getNumber());
            }

            this.showTenant(this.selectedTenant);
        }

        // Show other tenants (besides the selected tenant).
        nonSelectedTenants.remove(this.selectedTenant);

        this.showOtherTenants(nonSelectedTenants);
    }

    private void setFieldsEnabled(List<View> views, boolean enabled) {
        if (views == null || views.size() == 0) {
            return;
        }

        for (int i = 0; i < views.size(); i++) {
            views.get(i).setEnabled(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.bindViews(view);

        AppUtils.logActivity(this.getActivity(), this.getClass().getSimpleName());
    }

    /**
     * Changes selectedApartment by order index but does not redraw, so nothing on screen changes
     * until showApartment runs again. buttonId 0 subtracts 2: order index 3 selects
     * tenants.get(1), and index 1 returns. buttonId 1 uses the index as it is: with 5 apartments,
     * index 4 selects tenants.get(4), and index 5 returns. Other button ids do nothing.
     */
    public void selectApartment(int prvApartmentId, int buttonId) {
        int numOfApartments = tenants.size();
        switch (buttonId) {
            case 0:
                prvApartmentId -= 2;
                if (prvApartmentId < 0) {
                    return;
                }
                break;
            case 1:
                if (prvApartmentId + 1 > numOfApartments) {
                    return;
                }
                break;
            default: return;
        }

        this.selectedApartment = tenants.get(prvApartmentId);
    }

    public void reloadContent() {
        // Pops the top back-stack entry at once, leaving this screen. getActivity() must be
        // non-null, so this works only while attached.
        this.getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Implemented by whoever creates the fragment through the one-argument constructor. save
     * receives the same entity object that saveTenant edited in place.
     */
    public interface TenantSaveListener {
        void save(Invoice.PayingEntity payingEntity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener, or attaching throws.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Prev and next pass the current apartment's order index to selectApartment. The phone and
        // email icons use the current text of the fields, so edits not yet saved are used.
        int id = view.getId();

        if (id == R.id.fabEditContact) {
            this.toggleEditing();
        } else if (id == R.id.ibPrev) {
            selectApartment(selectedApartment.getOrderIndex(), 0);
        } else if (id == R.id.ibNext) {
            selectApartment(selectedApartment.getOrderIndex(), 1);
        } else if (id == R.id.ivCallTenantMobile) {
            this.callPhone(this.mobileField.getText().toString());
        } else if (id == R.id.ivEMailTenant) {
            this.emailTenant(this.emailField.getText().toString());
        } else if (id == R.id.ivCallTenantExtraPhone) {
            this.callPhone(this.extraPhoneField.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context and tenantTypes are set here, before onCreateView and onViewCreated, because
        // showTenant indexes tenantTypes.
        this.context = this.getContext();
        this.tenantTypes = this.getResources().getStringArray(R.array.tenant_types);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_an_apartment, container, false);

        Bundle args = this.getArguments();
        if (args != null) {
            tenants = (List<Invoice>) args.getSerializable(ARG_APARTMENTS_LIST);
            // The index defaults to 0 and must lie within the list. With no list,
            // selectedApartment stays null and showApartment draws nothing.
            int idx = args.getInt(ARG_SELECTED_APARTMENT_INDEX, 0);
            if (tenants != null) {
                selectedApartment = tenants.get(idx);
            }
            // Defaults to false when the key is missing, and then lockEditing hides the edit
            // button.
            editingEnabled = args.getBoolean(ARG_ENABLE_EDITING);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
