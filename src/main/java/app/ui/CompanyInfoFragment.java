/*
 * Shows a company's details in six text fields that start read-only, with icons that dial either
 * phone number or email the shown address. The details come in as a serialized "DATA" argument
 * read in onCreateView, but the fields are filled only in onViewCreated, once the views have been
 * looked up. The edit button toggles edit mode: the first tap enables the fields, and the second
 * disables them, copies their text back into the same companyInfo object and sends it through the
 * api client made in onCreate. The logo is loaded separately, from the shared session's company.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import app.api.ApiPaths;
import app.billing.Session;
import callbacks.ApiCallback;
import network.ApiError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class CompanyInfoFragment extends Fragment implements View.OnClickListener{

    private CircleImageView logoView;

    /**
     * Picks the action by view id. This fragment is the click listener for the edit button and the
     * three icons, all set in onViewCreated; any other id falls through and does nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fabEditCompanyInfo){
            toggleEditMode();
        }else if(v.getId() == R.id.ivCallMobile){
            callPhone(mobileField.getText().toString());
        }else if(v.getId() == R.id.ivCallExtraPhone){
            callPhone(extraPhoneField.getText().toString());
        }else if(v.getId() == R.id.ivEMail){
            emailCompany(emailField.getText().toString());
        }
    }

    private FloatingActionButton editButton;

    /**
     * False means the fields are disabled. Because this lives on the fragment rather than the
     * view, onViewCreated reapplies it, so a recreated view keeps the current mode.
     */
    private boolean editing = false;

    /**
     * Holds the six EditTexts in the order onViewCreated adds them; setFieldsEnabled walks this
     * list to switch them all at once.
     */
    private List<View> editableFields;

    private EditText nameField;
    private EditText addressField;
    private EditText mobileField;
    private EditText extraPhoneField;
    private EditText emailField;
    private EditText faxField;

    /**
     * saveCompanyInfo overwrites this object's fields before sending it, so it holds the edited
     * values even when the request fails.
     */
    private Session.CompanyDetails companyInfo;
    private Context context;
    private OxsManager apiClient;

    /**
     * contactDetails is read without a null check, so it must be present. The extra-phone field
     * shows phone and the mobile field shows mobilePhone.
     */
    private void populateFields(Session.CompanyDetails companyInfo){

        nameField.setText(companyInfo.name);
        addressField.setText(companyInfo.address);
        extraPhoneField.setText(companyInfo.contactDetails.phone);

        mobileField.setText(companyInfo.contactDetails.mobilePhone);
        emailField.setText(companyInfo.contactDetails.email);
        faxField.setText(companyInfo.contactDetails.fax);
    }

    /**
     * Returns quietly when there is no client or no data, so edits made without a "DATA" argument
     * are lost. Otherwise every field is copied in first, and the whole object is sent.
     */
    private void saveCompanyInfo(){

        if(apiClient == null || companyInfo == null){
            return;
        }

        companyInfo.name = nameField.getText().toString();
        companyInfo.address  = addressField.getText().toString();
        companyInfo.contactDetails.phone  = extraPhoneField.getText().toString();
        companyInfo.contactDetails.mobilePhone  = mobileField.getText().toString();
        companyInfo.contactDetails.email  = emailField.getText().toString();
        companyInfo.contactDetails.fax  = faxField.getText().toString();

        // Success shows a 2000 ms confirmation; an error shows a 4000 ms dialog with the server's
        // message appended. onEvent is ignored.
        apiClient.editCompanyFullInfo(companyInfo, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jResponse) {
                // The tag uses the host context's class name, not this fragment's.
                OxsUtils.log(OxsUtils.LogLevel.DEBUG, context.getClass().getName()
                        + ".doSaveCompanyInfoUpdateObj(): " + jResponse.toString());

                // Show confirmation message to user
                AppUtils.showMessageDialogFromActivity(getActivity(), getString(R.string.company_info_update_success),2000, false);
            }

            @Override
            public void onError(ApiError error) {

                // Show error message to user
                AppUtils.showMessageDialogFromActivity(getActivity(), getString(R.string.company_info_update_error) + " " + error.message,4000, true);

                OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName()
                       + ".doSaveCompanyInfoUpdateObj(): " + error.message);
            }

            @Override
            public void onEvent(JSONObject jResponse) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Get the passed bundle data if any
        Bundle bundle = getArguments();

        if(bundle != null){

            try {
                // If the cast throws, the trace is printed and companyInfo stays null, so the
                // fields stay empty and saving does nothing.
                companyInfo = (Session.CompanyDetails)bundle.getSerializable("DATA");
            }catch(Exception exc){
                exc.printStackTrace();
            }
        }

        return view;
    }

    private void loadLogo(Session.CompanyDetails companyInfo){

        // With no logo name there is no request, and the view keeps whatever image its layout
        // sets.
        if(companyInfo == null || companyInfo.logo == null){
            return;
        }

        // For example, a logo value of "a.png" gives BASE_URL + logosPath + "/a.png".
        String path = OxsUtils.BASE_URL + ApiPaths.logosPath + "/" + companyInfo.logo;

        // The placeholder shows until the download finishes.
        com.squareup.picasso.Picasso.get()
                .load(path)
                .placeholder(R.mipmap.oxs_manager_icon_round)
                .into(logoView);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. An
     * invalid number and any exception both end in the same long toast.
     */
    private void callPhone(String phone){
        try {

            if(AppUtils.isValidPhone(phone)) {

                Intent callIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", phone, null));
                startActivity(callIntent);
            }else{
                Toast.makeText(context,
                        getString(R.string.call_phone_numner_error),
                        Toast.LENGTH_LONG).show();
            }

        }catch(Exception exc){
            Toast.makeText(context,
                    getString(R.string.call_phone_numner_error),Toast.LENGTH_LONG).show();
        }
    }

    private void emailCompany(String toAddress){

        // The subject is the resource string plus a space, then the session company's name when
        // there is one; without it the subject ends with that space.
        String subject = getString(R.string.email_subject_company) + " ";

        if(OxsUtils.session != null && OxsUtils.session.company != null)
            subject += OxsUtils.session.company.name;

        AppUtils.sendEmail(context, toAddress, subject, null);
    }

    /**
     * Saving happens only on leaving edit mode, after the fields are disabled again and the icon
     * is back to the edit image.
     */
    private void toggleEditMode(){

        if(!editing){

            editing = true;
            setFieldsEnabled(editableFields, true);
            editButton.setImageResource(R.drawable.ic_save);
        }else {

            editing = false;
            setFieldsEnabled(editableFields, false);
            editButton.setImageResource(R.drawable.ic_edit);

            saveCompanyInfo();
        }
    }

    /**
     * A null or empty list is a no-op.
     */
    private void setFieldsEnabled(List<View> fields, boolean enabled){

        if(fields == null || fields.size() == 0)
            return;

        for(int i = 0; i < fields.size(); i ++){
            fields.get(i).setEnabled(enabled);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle(getString(R.string.nav_company_info));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        editableFields = new ArrayList<>();

        nameField = (EditText)getView().findViewById(R.id.etName);
        addressField = (EditText)getView().findViewById(R.id.etAddress);
        mobileField = (EditText)getView().findViewById(R.id.etMobilePhone);
        extraPhoneField = (EditText)getView().findViewById(R.id.etExtraPhone);
        emailField = (EditText)getView().findViewById(R.id.etEMail);
        faxField = (EditText)getView().findViewById(R.id.etFax);

        editButton = (FloatingActionButton)getView().findViewById(R.id.fabEditCompanyInfo);
        editButton.setOnClickListener(this);

        logoView = (CircleImageView) getView().findViewById(R.id.ivLogo);

        // Set calling listeners on phone images
        ImageView ivCallMobile = (ImageView) view.findViewById(R.id.ivCallMobile);
        ivCallMobile.setOnClickListener(this);
        ImageView ivCallExtraPhone = (ImageView) view.findViewById(R.id.ivCallExtraPhone);
        ivCallExtraPhone.setOnClickListener(this);
        ImageView ivEMail = (ImageView) view.findViewById(R.id.ivEMail);
        ivEMail.setOnClickListener(this);

        editableFields.add(nameField);
        editableFields.add(addressField);
        editableFields.add(mobileField);
        editableFields.add(extraPhoneField);
        editableFields.add(emailField);
        editableFields.add(faxField);

        // The fields start disabled, since editing is false until the first toggle.
        setFieldsEnabled(editableFields, editing);

        if(companyInfo != null) {
            populateFields(companyInfo);
        }

        // The logo comes from the shared OxsUtils.session company, not from the companyInfo
        // argument.
        loadLogo(OxsUtils.session.company);

        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The context is kept for the toasts and the email call, and the api client is built with
        // it here, before any view exists.
        super.onCreate(savedInstanceState);

        // Get the context
        context = getContext();

        // Initialize the api client
        apiClient = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jResponse) {

            }

            @Override
            public void onEvent(JSONObject jResponse) {

            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * Nothing is cleared here; the context and client fields stay set.
     */
    @Override
    public void onDetach(){
        super.onDetach();
    }
}
