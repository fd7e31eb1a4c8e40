/*
 * Shows and edits one Supplier in a form. onCreateView reads the supplier from the arguments under
 * providerExtraKey. onViewCreated then binds the fields, fills the profession spinner from the
 * session, and either fills the form from that supplier or starts a new one in edit mode. The
 * floating button switches between viewing and editing. Leaving edit mode checks the company name,
 * copies the form into the supplier, hands it to ProviderListener.onSaved and pops the back stack.
 * The call and email icons use whatever text the mobile and email fields hold at the moment.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;

import app.billing.Profession;
import app.billing.Supplier;
import app.listeners.FragmentInteractionListener;
import callbacks.ApiCallback;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;
import network.ApiError;

public class ProviderFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * The caller puts a Serializable Supplier in the fragment arguments under this key.
     */
    public static String providerExtraKey = "PROVIDER";
    /**
     * Comes from the constructor, or from the target fragment in onCreate; while it is null, a
     * save only pops the back stack.
     */
    public ProviderListener listener;
    private Context context;
    /**
     * Edited in place: applyFormToProvider writes the form into this same object before passing it
     * to onSaved.
     */
    private transient Supplier provider;
    private FragmentInteractionListener host;
    private EditText companyNameInput;
    private EditText contactNameInput;
    private EditText mobilePhoneInput;
    private EditText phoneInput;
    private EditText emailInput;
    private EditText cityInput;
    private EditText streetInput;
    private EditText buildingNumberInput;
    private EditText companyIdInput;
    private EditText bankInput;
    private EditText bankBranchInput;
    private EditText bankAccountInput;
    private FloatingActionButton saveButton;
    private ImageView callButton;
    private ImageView emailButton;
    /**
     * Built at the end of onViewCreated and null before that, so setFieldsEnabled calls made
     * earlier do nothing.
     */
    private List<View> editableViews;
    private AppCompatSpinner professionSpinner;
    private List<Profession> professions;
    /**
     * False is view mode, in which the save button shows the edit icon.
     */
    private boolean editing = false;
    /**
     * Set by fillForm and by spinner selection; on save it becomes provider.professionId.
     */
    private String professionCode = "";

    public ProviderFragment() {
    }

    @SuppressLint("ValidFragment")
    public ProviderFragment(ProviderListener listener) {
        this.listener = listener;
    }

    /**
     * Only requires a non-empty company name, so a name made of spaces passes; a failure shows the
     * error on the company field.
     */
    private boolean isCompanyValid() {
        boolean good = true;

        if (companyNameInput.getText().toString().equals("")) {
            good = false;
            companyNameInput.setError(
                    getString(R.string.service_provider_error_missing_company));
        }
        return good;
    }

    /**
     * Finds the spinner row by profession id through indexOfProfession.
     */
    private void selectProfession(String id) {
        // A null or empty id leaves the spinner unchanged, and so do unloaded professions and an id
        // with no matching profession (index -1).
        if (id == null || id.equals("") || professions == null) {
            return;
        }

        int index = indexOfProfession(id);

        if (index >= 0) {
            professionSpinner.setSelection(index);
        }
    }

    /**
     * A null supplier or a missing listener skips saving and only pops the back stack.
     */
    private void applyFormToProvider(Supplier provider) {
        if (provider == null || listener == null) {
            refreshHost();
            return;
        }

        provider.companyName = companyNameInput.getText().toString();

        provider.name = contactNameInput.getText().toString();

        provider.phone = mobilePhoneInput.getText().toString();

        provider.telephone = phoneInput.getText().toString();

        provider.email = emailInput.getText().toString();

        provider.city = cityInput.getText().toString();

        provider.street = streetInput.getText().toString();

        provider.number = buildingNumberInput.getText().toString();

        provider.companyIdNumber = companyIdInput.getText().toString();

        // Bank details
        if (provider.bankDetails == null) {
            provider.clearBankDetails();
        }

        provider.bankDetails.bank = bankInput.getText().toString();

        provider.bankDetails.branch = bankBranchInput.getText().toString();

        provider.bankDetails.account = bankAccountInput.getText().toString();

        provider.professionId = professionCode;

        // The supplier reaches the listener only with a company name, and the fragment then pops
        // itself; otherwise the form stays open with the error shown.
        if (isCompanyValid()) {
            listener.onSaved(provider);
            refreshHost();
        }
    }

    /**
     * Turns null and the literal text "null" into an empty string, so "null" becomes "" and "Acme"
     * stays "Acme".
     */
    private String orEmpty(String value) {
        if (value == null || value.equals("null")) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call. An invalid number
     * and any exception from starting the activity show the same toast.
     */
    private void dialNumber(String phoneNumber) {
        try {
            if (AppUtils.isValidPhone(phoneNumber)) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The subject is the string resource, a space, and the session company's name when there is
     * one; without a company it ends in the space.
     */
    private void sendEmail(String email) {
        String subject = getString(R.string.email_subject_company_provider);
        subject += " ";
        if (OxsUtils.session != null && OxsUtils.session.company != null) {
            subject += OxsUtils.session.company.name;
        }
        AppUtils.sendEmail(context, email, subject, null);
    }

    /**
     * The first press enters edit mode. A second press leaves edit mode and saves only when the
     * company name is valid; otherwise it stays in edit mode with the error shown.
     */
    private void onSaveToggle() {

        if (!editing) {
            editing = true;
            setFieldsEnabled(editableViews, editing);
            saveButton.setImageResource(R.drawable.ic_save);
        } else {
            if (isCompanyValid()) {
                editing = false;
                setFieldsEnabled(editableViews, editing);
                saveButton.setImageResource(R.drawable.ic_edit);
                applyFormToProvider(provider);
            }
        }
    }

    /**
     * indexOfProfession calls this for each index from 0 to size minus 1.
     */
    private boolean matchesProfession(String id, int index) {
        return this.professions.get(index).id.equals(id);
    }

    /**
     * Setting editing to false first makes the toggle below enter edit mode instead of trying to
     * save.
     */
    private void startNewProvider() {
        editing = false;
        provider = new Supplier();
        provider.isNew = true;
        onSaveToggle();
    }

    /**
     * Returns false when there was no supplier and a new one was started instead. With no
     * bankDetails the bank fields keep whatever text they already hold.
     */
    private boolean fillForm(Supplier provider) {
        if (provider == null) {
            startNewProvider();
            return false;
        }

        this.companyNameInput.setText(orEmpty(provider.companyName));

        this.contactNameInput.setText(orEmpty(provider.name));

        this.mobilePhoneInput.setText(orEmpty(provider.phone));

        this.phoneInput.setText(orEmpty(provider.telephone));

        this.emailInput.setText(orEmpty(provider.email));

        this.cityInput.setText(orEmpty(provider.city));

        this.streetInput.setText(orEmpty(provider.street));

        this.buildingNumberInput.setText(orEmpty(provider.number));

        this.companyIdInput.setText(orEmpty(provider.companyIdNumber));

        if (provider.bankDetails != null) {
            this.bankInput.setText(orEmpty(provider.bankDetails.bank));

            this.bankBranchInput.setText(orEmpty(provider.bankDetails.branch));

            this.bankAccountInput.setText(orEmpty(provider.bankDetails.account));
        }

        // Copied even when null; selectProfession then leaves the spinner unchanged.
        this.professionCode = provider.professionId;
        selectProfession(this.professionCode);

        return true;
    }

    /**
     * Whenever the list is non-empty, the three bank fields end up GONE in both modes, so a save
     * writes their text, which fillForm set, back unchanged.
     */
    private void setFieldsEnabled(List<View> views, boolean enabled) {
        if (views == null || views.size() == 0) return;

        for (int i = 0; i < views.size(); i++) {
            views.get(i).setEnabled(enabled);
        }

        bankInput.setVisibility(View.GONE);
        bankBranchInput.setVisibility(View.GONE);
        bankAccountInput.setVisibility(View.GONE);
    }

    /**
     * The spinner options are the profession names in list order, so a spinner position is also an
     * index into professions. A null or empty list leaves the spinner without an adapter.
     */
    private void loadProfessions() {
        if (OxsUtils.session == null) {
            return;
        }

        this.professions = OxsUtils.session.professions;

        if (this.professions == null || this.professions.size() == 0) {
            return;
        }

        String[] options = new String[professions.size()];

        for (int i = 0; i < professions.size(); i++) {
            options[i] = professions.get(i).name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_dropdown_item, options);

        professionSpinner.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is the company name when it is non-empty and the contact name otherwise.
        if (provider != null) {
            String title;

            if (provider.companyName != null && !provider.companyName.equals("")) {
                title = provider.companyName;
            } else {
                title = provider.name;
            }

            getActivity().setTitle(title);
        }
    }

    /**
     * Returns the first index whose id equals the given id, or -1 if none does; with ids [a, b,
     * c], "b" gives 1. professions must be non-null.
     */
    public int indexOfProfession(String id) {
        return IntStream.range(0, professions.size()).filter(i -> matchesProfession(id, i)).findFirst().orElse(-1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.companyNameInput = getView().findViewById(R.id.etCompanyName);
        this.contactNameInput = getView().findViewById(R.id.etContactName);
        this.mobilePhoneInput = getView().findViewById(R.id.etContactMobilePhone);
        this.phoneInput = getView().findViewById(R.id.etContactPhone);
        this.emailInput = getView().findViewById(R.id.etContactEmail);
        this.cityInput = getView().findViewById(R.id.etCity);
        this.streetInput = getView().findViewById(R.id.etStreet);
        this.buildingNumberInput = getView().findViewById(R.id.etBuildingNumber);
        this.companyIdInput = getView().findViewById(R.id.etCompanyID);
        this.bankInput = getView().findViewById(R.id.etBank);
        this.bankBranchInput = getView().findViewById(R.id.etBankBranch);
        this.bankAccountInput = getView().findViewById(R.id.etBankAccount);

        this.saveButton = getView().findViewById(R.id.fabSaveProvider);
        this.saveButton.setOnClickListener(this);

        this.callButton = getView().findViewById(R.id.ivCallProviderCell);
        this.callButton.setOnClickListener(this);

        this.emailButton = getView().findViewById(R.id.ivEMailProvider);
        this.emailButton.setOnClickListener(this);

        this.professionSpinner = getView().findViewById(R.id.spinnerProfessionList);

        this.professionSpinner.setOnItemSelectedListener(this);

        // Professions are loaded before the form is filled so that selectProfession can find the
        // supplier's profession in the spinner.
        loadProfessions();

        if (this.provider != null) {
            fillForm(this.provider);
        } else {
            startNewProvider();
        }

        // Views whose enabled state follows the edit mode
        this.editableViews = new ArrayList<>();
        editableViews.add(this.companyNameInput);
        editableViews.add(this.professionSpinner);
        editableViews.add(this.contactNameInput);
        editableViews.add(this.mobilePhoneInput);
        editableViews.add(this.phoneInput);
        editableViews.add(this.emailInput);
        editableViews.add(this.cityInput);
        editableViews.add(this.streetInput);
        editableViews.add(this.buildingNumberInput);
        editableViews.add(this.companyIdInput);
        editableViews.add(this.bankInput);
        editableViews.add(this.bankBranchInput);
        editableViews.add(this.bankAccountInput);

        // This call actually enables the fields for a new supplier, because the toggle inside
        // startNewProvider ran while editableViews was still null.
        setFieldsEnabled(this.editableViews, this.editing);

        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());
    }

    /**
     * Pops the activity's fragment back stack synchronously.
     */
    public void refreshHost() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement FragmentInteractionListener; any other host makes
        // attaching fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            host = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.fabSaveProvider) {
            onSaveToggle();
        } else if (id == R.id.ivCallProviderCell) {
            // Dials whatever the mobile field currently holds, saved or not.
            if (this.mobilePhoneInput != null && this.mobilePhoneInput.getText().toString() != null) {
                dialNumber(this.mobilePhoneInput.getText().toString());
            }
        } else if (id == R.id.ivEMailProvider) {
            if (this.emailInput != null && this.emailInput.getText().toString() != null) {
                sendEmail(this.emailInput.getText().toString());
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spinnerProfessionList) {
            // position indexes professions directly because loadProfessions built the spinner
            // options in the same order.
            this.professionCode = this.professions.get(position).id;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is kept here and used later for toasts, email, the spinner adapter and popups.
        this.context = getContext();
        // A fragment the system recreated has lost the listener its constructor got; the target
        // that the opening screen set is restored with it.
        if (listener == null && getTargetFragment() instanceof ProviderListener) {
            listener = (ProviderListener) getTargetFragment();
        }
        // The result of initialization is ignored, since all three callbacks are empty.
        OxsManager.initialize(this.context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject messages) {

            }

            @Override
            public void onError(ApiError apiError) {

            }

            @Override
            public void onEvent(JSONObject response) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detailed_provider, container, false);

        // The supplier is read here, before onViewCreated uses it; without arguments a new
        // supplier is started.
        Bundle args = getArguments();
        if (args != null) {
            this.provider = (Supplier) args.getSerializable(
                    ProviderFragment.providerExtraKey);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Receives the edited supplier after a valid save, just before the fragment pops itself.
     */
    public interface ProviderListener {
        void onSaved(Supplier provider);
    }
}
