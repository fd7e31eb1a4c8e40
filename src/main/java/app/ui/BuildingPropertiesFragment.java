/*
 * Shows one building's summary in text fields and its extra properties in a list, and sends
 * property additions, edits and deletions to the server. onCreate gets the API manager.
 * onCreateView reads the building, bank account and id from the arguments. onViewCreated then
 * fills the fields, hides the bank section when there is no account, and builds the list. The
 * adapter and setProperties share the single list held in buildingData.items, so changes go into
 * that list in place and the adapter is then notified. Tapping most summary fields builds a text
 * message from the summary and shows it in a dialog, while tapping a property opens the detail
 * screen.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.billing.BankAccount;
import app.billing.FormCategory;
import app.billing.TaskBatch;

import app.adapters.PropertiesAdapter;

import callbacks.AddPropertyCallback;
import callbacks.ApiCallback;
import callbacks.LoadPropertiesCallback;
import callbacks.UpdatePropertyCallback;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import network.ApiError;

import org.json.JSONObject;

import app.listeners.FragmentInteractionListener;

/**
 * Shows a building's summary as tappable fields that open dialogs, and lists its extra properties
 * as FormCategory items. Properties are edited in DetailedBuildingPropertyFragment, which gets
 * this fragment as its BuildingListener and reports back through onPropertyAdded (new),
 * onPropertyChanged (edited) and onPropertyEmptied (emptied).
 */
public class BuildingPropertiesFragment extends Fragment implements
        DetailedBuildingPropertyFragment.BuildingListener, View.OnClickListener
{

    /**
     * ***************************************************************************************
     * Constants
     * ****************************************************************************************
     */

    public static String KEY_BUILDING_STRUCTURE = "BUILDING_STRUCTURE";
    public static String KEY_BUILDING_PAYMENTS = "BUILDING_PAYMENTS";
    /**
     * Argument key for the building identifier, which onCreateView stores in buildingId and every
     * server request in this class sends along with the property.
     */
    public static String KEY_BUILDING_ID = "BUILDING_ID";


    /**
     * ***************************************************************************************
     * Members
     * ****************************************************************************************
     */

    private FragmentInteractionListener listener;

    /**
     * Deserialized from the arguments in onCreateView. Its summary feeds the fields and dialogs,
     * and its items list is the same object the adapter displays, so code here changes that list
     * in place instead of assigning a new one once the adapter exists.
     */
    private TaskBatch buildingData;
    /**
     * Sent as the first argument of every add, update and delete request, so a missing id argument
     * leaves all three requests without a building.
     */
    private String buildingId;

    /**
     * Taken once in onCreate with requireContext. The server callbacks use it later to load their
     * message strings.
     */
    private Context context;
    public View rootView;
    private RecyclerView propertiesRecycler;
    private PropertiesAdapter propertiesAdapter;
    private FloatingActionButton addPropertyButton;

    // building fields
    private EditText agreementStartField;
    private EditText maintenanceRoundsField;
    private EditText managersAndRolesField;
    private EditText entranceCodesField;
    private EditText collectionStartField;
    private EditText commentsField;
    private EditText insuranceField;
    private View bankAccountLayout;
    /**
     * Created in onCreate and used for all three property requests. Each request passes its own
     * callback, and the callback given at initialization ignores every event.
     */
    private OxsManager api;
    /**
     * Read from the arguments under the literal key BUILDING_BANK_ACCOUNT. When it is null,
     * onViewCreated hides the whole bank layout and showBankAccountDetails does nothing.
     */
    private BankAccount bankAccount;

    private EditText bankAccountField;

    /**
     * Set only by the one-argument constructor. When the framework recreates the fragment through
     * the empty constructor this stays null, and server results then reach this screen's list
     * only (see setProperties).
     */
    private PropertiesChangedListener changeListener;

    /**
     * ***************************************************************************************
     * Interfaces , Listeners, Abstraction.
     * ****************************************************************************************
     */

    public interface PropertiesChangedListener
    {
        /**
         * Receives buildingData.items itself, not a copy, so a receiver sees later in-place
         * changes made by this fragment and should not change the list without the adapter being
         * notified.
         */
        void onPropertiesChanged(List<FormCategory> properties);
    }




    /**
     * ***************************************************************************************
     * Overridden methods.
     * ****************************************************************************************
     */

    public BuildingPropertiesFragment()
    {
    }

    /**
     * The lint check for fragments with non-default constructors is suppressed here, because the
     * listener can only be handed in this way.
     */
    @SuppressLint("ValidFragment")
    public BuildingPropertiesFragment(PropertiesChangedListener changeListener)
    {
        this.changeListener = changeListener;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs after onCreateView has filled buildingData, bankAccount and buildingId, so
        // everything below can read them.
        super.onViewCreated(view, savedInstanceState);

        addPropertyButton = view.findViewById(R.id.fabAddNewProperty);
        addPropertyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openNewPropertyForm();
            }
        });

        // building editable fields
        agreementStartField = view.findViewById(R.id.etAgreementStart);
        // The whole fragment is the click listener, and onClick dispatches on the view id. The
        // maintenance rounds field gets no listener, so it only shows text and opens no dialog.
        agreementStartField.setOnClickListener(this);
        maintenanceRoundsField = view.findViewById(R.id.etMaintenanceRounds);
        managersAndRolesField = view.findViewById(R.id.etManagersAndRoles);
        managersAndRolesField.setOnClickListener(this);
        insuranceField = view.findViewById(R.id.etInsurance);
        insuranceField.setOnClickListener(this);
        entranceCodesField = view.findViewById(R.id.etEntranceCodes);
        entranceCodesField.setOnClickListener(this);
        collectionStartField = view.findViewById(R.id.etCollectionStart);
        collectionStartField.setOnClickListener(this);
        commentsField = view.findViewById(R.id.etComments);
        commentsField.setOnClickListener(this);

        bankAccountLayout    = view.findViewById(R.id.linearLayoutBankAccount);
        bankAccountField    = view.findViewById(R.id.etBankAccount);
        bankAccountField.setOnClickListener(this);

        // Passes the field read in onCreateView. Nothing is filled when the building or its
        // summary is null, and the fields keep their layout text.
        fillStructureFields(buildingData);

        int bankAccountLayoutVisibility = View.VISIBLE;
        // The bank section is shown only when the arguments carried a BankAccount. With none, the
        // layout is GONE and takes no space.
        if( bankAccount == null ) {
            bankAccountLayoutVisibility = View.GONE;
        }
        bankAccountLayout.setVisibility(bankAccountLayoutVisibility);

        // Must come after the fields are bound and after onCreateView, because it reads getView()
        // and buildingData.items.
        setupPropertiesList();



        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity has to implement FragmentInteractionListener. Any other host fails
        // here with a RuntimeException at attach time, before any view is created.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View clickedView)
    {
        // Check clicked view
        switch (clickedView.getId()) {
            // Each case matches one of the ids registered with setOnClickListener(this) above. Any
            // other id falls through the switch and nothing happens.
            case R.id.etManagersAndRoles:
                showManagersAndRoles();
                break;
            case R.id.etAgreementStart:
                showAgreementDetails();
                break;
            case R.id.etCollectionStart:
                showCollectionDetails();
                break;
            case R.id.etComments:
                showNotes();
                break;
            case R.id.etEntranceCodes:
                showEntranceCodes();
                break;
            case R.id.etInsurance:
                showInsuranceDetails();
                break;

            case R.id.etBankAccount:
                showBankAccountDetails();
                break;


        }


    }

    /**
     * Replaces the displayed properties with newProperties and can be called before the view
     * exists, because the adapter is checked for null. buildingData itself must already be set.
     */
    public void setProperties(List<FormCategory> newProperties)
    {
        // A null list from the server is treated as empty, so the call then clears every displayed
        // property.
        if( newProperties == null ) {
            newProperties = new ArrayList<FormCategory>();
        }
        // Keeps the existing list object and copies into it. For example, items [A,B] and a server
        // reply [A,B,N] give the same list object holding [A,B,N], which the adapter created in
        // setupPropertiesList still displays.
        List<FormCategory> buildingProperties = buildingData.items;
        if (buildingProperties != null) {
            buildingProperties.clear();
        } else {
            buildingData.items = new ArrayList<>();
            buildingData.items.clear();
        }
        buildingData.items.addAll(newProperties);
        // Null until setupPropertiesList has run, and in that case the list is simply updated for
        // when the adapter is built.
        if( propertiesAdapter != null ) {
            propertiesAdapter.notifyDataSetChanged();
        }
        if( changeListener != null ) {
            changeListener.onPropertiesChanged(buildingData.items);
        }
    }

    /**
     * ***************************************************************************************
     * BuildingListener
     * ****************************************************************************************
     */

    @Override
    public void onPropertyAdded(FormCategory property)
    {


        // send property data to server
        api.addOxsBuildingExtraProperties(buildingId,
                property,
                new AddPropertyCallback()
                {
            @Override
            public void onSuccess(List<FormCategory> formCategories) {
                // The server's full property list replaces the local one; setProperties tells the
                // changeListener, when there is one.
                setProperties(formCategories);
                // Shown from the activity, after the list has already been refreshed by
                // setProperties.
                AppUtils.showMessageDialogFromActivity(getActivity(),
                                        context.getString(R.string.building_properties_update_success),
                                        2000, false);
            }

            @Override
            public void onError(ApiError apiError) {
                // Only logs and shows the error message. The property the user entered is not kept
                // in the list.
                OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                    getClass().getName() + "onNewBuildingProperty()"
                                            + ".onError(): " + apiError.message
                            );
                                    AppUtils.showMessageDialogFromActivity(getActivity(),
                                            context.getString(R.string.building_properties_update_error),
                                            2000, true);
            }
        });
    }

    @Override
    public void onPropertyChanged(FormCategory property)
    {
        // The property is replaced locally first and then sent, so the list shows the edit at once
        // and keeps it even if the server call later fails.
        List<FormCategory> buildingProperties = buildingData.items;
        if (property == null || buildingProperties == null) {
            return;
        }
        // replace property in list
        for (int propIndex = 0; propIndex < buildingProperties.size(); propIndex++) {
            FormCategory currProperty = buildingProperties.get(propIndex);
            if (currProperty.id.equals(property.id)) {
                buildingProperties.set(propIndex, property);
                break;
            }
        }
        // update from server
        updatePropertyOnServer(property);
    }

    /**
     * Called when the detail screen reports a property as emptied. The property is only removed
     * after the user confirms and the server deletes it.
     */
    @Override
    public void onPropertyEmptied(String propertyId)
    {
        int propertyIndex = -1;
        if (buildingData.items == null) {
            return;
        }
        // get index from list
        for (int propIndex = 0; propIndex < buildingData.items.size(); propIndex++) {
            FormCategory currProperty = buildingData.items.get(propIndex);
            if (currProperty.id.equals(propertyId)) {
                propertyIndex = propIndex;
                break;
            }
        }
        // A property not in the list, e.g. a new one never saved, has nothing to delete.
        if (propertyIndex < 0) {
            return;
        }
        // create a copy of items
        List<FormCategory> buildingProperties = new ArrayList<>(buildingData.items);
        buildingProperties.remove(propertyIndex);
        // confirm deletion in server
        confirmDeleteProperty(propertyIndex, propertyId);
    }

    /**
     * ***************************************************************************************
     * Data manager
     * ****************************************************************************************
     */

    private void openNewPropertyForm()
    {
        // A blank FormCategory is opened in the same detail screen as an existing one. Its result
        // comes back through the BuildingListener methods of this class.
        openPropertyDetail(new FormCategory());
    }

    /**
     * Builds the adapter on buildingData.items, creating an empty list first when it is null, so
     * the adapter and setProperties always work on the same list object.
     */
    private void setupPropertiesList()
    {
        //Load properties list view
        propertiesRecycler = (RecyclerView) getView().findViewById(R.id.rvBuildingProperties);

        if( buildingData.items == null ) {
            buildingData.items = new ArrayList<>();
        }
        // init adapter with properties data
        propertiesAdapter = new PropertiesAdapter(buildingData.items,context);

        //Sets the RecyclerView adapter
        propertiesRecycler.setAdapter(propertiesAdapter);

        //Creates the LinearLayoutManager for the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        //Sets the LayoutManager for the RecyclerView
        propertiesRecycler.setLayoutManager(layoutManager);

        //Sets the options for the RecyclerView
        propertiesRecycler.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views cached before the RecyclerView recycles them.
        propertiesRecycler.setItemViewCacheSize(20);
        propertiesRecycler.setDrawingCacheEnabled(true);
        propertiesRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Set clickable items
        propertiesAdapter.setItemListener(new PropertiesAdapter.PropertyItemListener()
        {
            @Override
            public void onItemClick(FormCategory property)
            {
                openPropertyDetail(property);
            }

            @Override
            public void onItemDelete(int propertyIndex)
            {
                // The id is read from the list at the moment of the tap, and the same position is
                // passed on for removal after the server confirms.
                confirmDeleteProperty(propertyIndex, buildingData.items.get(propertyIndex).id);
            }
        });
    }


    /**
     * Opens the detail screen for the given property. A null property opens nothing.
     */
    private void openPropertyDetail(FormCategory property)
    {
        if( property == null ) return;

        Bundle args = new Bundle();
        // The property is passed to the detail screen as a Serializable argument under the key
        // that screen defines.
        args.putSerializable(DetailedBuildingPropertyFragment.buildingExtraProperty, property);
        // DetailedBuildingPropertyFragment is given this fragment as its listener (and as its
        // target, which a recreated one takes it back from), so its results come back to the
        // BuildingListener methods of this class.
        Fragment fragment = new DetailedBuildingPropertyFragment(this);
        fragment.setArguments(args);
        fragment.setTargetFragment(this, 0);
        // Replaces the content frame and adds the transaction to the back stack, so going back
        // returns to this screen, whose retained fields still hold the building.
        getActivity().getSupportFragmentManager().beginTransaction()
                     .replace(R.id.content_frame, fragment)
                     .addToBackStack("DetailedBuildingExtraPropertyFragment")
                     .commit();


    }

    private void showToast(String message)
    {
        // Null or empty messages are skipped, so a missing string never shows a blank toast.
        if (message != null && !message.equals("")) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /** *******************************************************************************************
     * Data dialogs
     * ********************************************************************************************
     */

    private void confirmDeleteProperty(int propertyIndex, String propertyId)
    {
        // One listener serves both buttons, and only the positive button starts the delete. The
        // negative button just closes the dialog.
        try {
            // yes/no dialog listener
            DialogInterface.OnClickListener dialogClickListener;
            dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //Yes button clicked
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deletePropertyOnServer(propertyIndex, propertyId);
                    }
                }
            };

            // Build alert question message
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Any exception while building or showing the dialog is caught and logged below, and
            // in that case no delete request is sent.
            builder.setTitle(R.string.building_structure_extra_properties_delete_title)
                   .setMessage(getString(R.string.building_structure_extra_properties_delete_msg))
                   .setPositiveButton(getString(R.string.generic_yes), dialogClickListener)
                   .setNegativeButton(getString(R.string.generic_no), dialogClickListener).show();
        }
        catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                    getClass().getName() + ".doDeleteDevice() Exception: " + e.getMessage()
            );
        }
    }

    /**
     * position was captured when the deletion was requested, and it is only used if the server
     * reports success.
     */
    private void deletePropertyOnServer(int position, String propertyId)
    {
        api.deleteOxsBuildingExtraPropertiesCategory(buildingId,
                propertyId,
                new UpdatePropertyCallback()
                {
            @Override
            public void onSuccess(String responseObject)
            {
                // update listview
                buildingData.items.remove(position);
                propertiesAdapter.notifyDataSetChanged();
                showToast(context.getString(R.string.building_properties_update_success));
            }

            @Override
            public void onError(ApiError error)
            {
                OxsUtils.log(
                        OxsUtils.LogLevel.ERROR,
                        getClass().getName() + "updatePropertiesInServer().onError():" + " "
                                + error.message
                );

                // On failure the list is left unchanged, so the property stays visible.
                showToast(context.getString(R.string.building_properties_update_error));
            }
        });
    }



    private void updatePropertyOnServer(FormCategory property)
    {
        // The list returned by the server is ignored here, because onPropertyChanged already put
        // the property into the local list before this request.
        api.updateOxsBuildingExtraProperty(buildingId,
                property,
                new LoadPropertiesCallback()
                {
                    @Override
                    public void onSuccess(List<FormCategory> properties)
                    {
                        AppUtils.showMessageDialogFromActivity(getActivity(),
                                context.getString(R.string.building_properties_update_success),
                                2000, false);

                    }

                    @Override
                    public void onError(ApiError error)
                    {
                        OxsUtils.log(
                                OxsUtils.LogLevel.ERROR,
                                getClass().getName() + "updatePropertiesInServer().onError():"
                                        + " "
                                        + error.message
                        );
                        // Reports the failure without undoing the local change made in
                        // onPropertyChanged.
                        AppUtils.showMessageDialogFromActivity(getActivity(),
                                context.getString(R.string.building_properties_update_error),
                                2000, false);
                    }
                });
    }

    /** *******************************************************************************************
     * Structure   data dialogs - building info
     * ********************************************************************************************
     */

    private void showBankAccountDetails()
    {
        if (bankAccount != null ) {



            // Six label and value lines are added. The runs of tabs after each label differ so
            // that the values roughly line up in the dialog.
            String msg = "";

            // Approval status
            String bankAccountApproval = getBankAccountStatus( bankAccount.getApprovalStatus() );
            msg +=       getString(R.string.building_bank_account_status)         + ":\t" + bankAccountApproval   + "\n";
            msg +=       getString(R.string.building_bank_number)         + ":\t\t\t\t\t\t" + bankAccount.getBankName()  + "\n";
            msg +=       getString(R.string.building_branch_number)         + ":\t\t\t\t\t" + bankAccount.getBranchName()   + "\n";
            msg +=       getString(R.string.building_bank_account_number)         + ":\t\t\t\t" + bankAccount.getAccountNumber()  + "\n";
            msg +=       getString(R.string.building_owner_name)         + ":\t\t\t\t" + bankAccount.getAccountOwner()   + "\n";
            msg +=       getString(R.string.building_owner_id)         + ":\t\t\t\t\t\t\t\t\t\t\t\t" + bankAccount.getOwnerIdNumber()  + "\n";


            if( msg != null && !msg.equals("")) {
                // Show dialog.
                AppUtils.showTitleButtonDialog(
                        getActivity(),
                        getString(R.string.building_structure_bank_account),
                        "OK",
                        msg
                );
            }

        }

    }

    /**
     * Uses status directly as an index into the string array. For example, status 0 gives the
     * first entry. A status outside the array's range throws ArrayIndexOutOfBoundsException.
     */
    private String getBankAccountStatus(int status) {
       String statusList[] = getResources().getStringArray(R.array.building_bank_account_statuses);
       return statusList[status];
    }

    private void showManagersAndRoles()
    {
        // Nothing happens when the building, its summary or its management section is missing.
        if (buildingData != null
                && buildingData.summary != null
                && buildingData.summary.management != null) {

            // Prepare message
            String msg = "";
            // Only manager names are listed, one per line. With no managers the message stays empty
            // and no dialog appears.
            if (buildingData.summary.management.managers != null) {
                for (int index = 0; index < buildingData.summary.management.managers.size();
                     index++) {
                    msg += buildingData.summary.management.managers.get(index).name
                            + "\n";
                }
            }

            // Show dialog, if message not empty.
            if (msg != null && !msg.equals("")) {
                // Show dialog.
                AppUtils.showTitleButtonDialog(
                        getActivity(),
                        getString(R.string.building_structure_managers_and_roles_title),
                        "OK",
                        msg
                );
            }
        }
    }

    private void showAgreementDetails()
    {
        // Only the summary is checked for null. summary.contract is then dereferenced directly, so
        // it has to be present.
        if (buildingData != null && buildingData.summary != null) {

            // Prepare message
            String msg = "";
            String sep = ":\t";

            // Agreement start date
            if (buildingData.summary.contract.startDate != null
                    && !buildingData.summary.contract.startDate.equals("")
                    && !buildingData.summary.contract.startDate.equals("null")
                    ) {
                msg += getString(R.string.building_structure_agreement_title_date_start) + sep
                        + OxsUtils.formatDate(buildingData.summary.contract.startDate)
                        + "\n";
            }

            // Agreement end date
            if (buildingData.summary.contract.endDate != null
                    && !buildingData.summary.contract.endDate.equals("")
                    && !buildingData.summary.contract.endDate.equals("null")
                    ) {
                msg += getString(R.string.building_structure_agreement_title_date_end) + sep
                        + OxsUtils.formatDate(buildingData.summary.contract.endDate)
                        + "\n";
            }

            // Reminder.
            if (buildingData.summary.contract.reminder != null
                    && !buildingData.summary.contract.reminder.label.equals("")) {
                msg += getString(R.string.building_structure_agreement_title_reminder) + sep
                        + buildingData.summary.contract.reminder.label
                        + "\n";
            }

            // Show dialog if message not empty.
            if (!msg.equals("")) {
                // Show dialog.
                AppUtils.showTitleButtonDialog(
                        getActivity(),
                        getString(R.string.building_structure_agreement_main_title),
                        "OK",
                        msg
                );
            }

        }
    }

    private void showEntranceCodes()
    {
        if (buildingData != null
                && buildingData.summary != null
                && buildingData.summary.entranceCode != null
                && buildingData.summary.entranceCode.codes != null) {

            // Prepare message
            String msg = "";

            // Collect entrance codes
            for (int index = 0; index < buildingData.summary.entranceCode.codes.size(); index++) {
                // Each code becomes one line made of its key, two tabs and its value, in list
                // order.
                msg += buildingData.summary.entranceCode.codes.get(index).key
                        + "\t\t"
                        + buildingData.summary.entranceCode.codes.get(index).value
                        + "\n";
            }

            // Show dialog if codes are not empty.
            if (msg != null && !msg.equals("")) {
                // Show dialog.
                AppUtils.showTitleButtonDialog(
                        getActivity(),
                        getString(R.string.building_structure_entrance_code),
                        "OK",
                        msg
                );
            }
        }
    }

    private void showNotes()
    {
        if (buildingData != null
                && buildingData.summary != null
                && buildingData.summary.notes != null) {

            // Prepare message
            String msg = "";
            if (buildingData.summary.notes.noteList != null) {
                // Each note value takes its own line. A null note list leaves the message empty,
                // so no dialog is shown.
                for (int index = 0; index < buildingData.summary.notes.noteList.size(); index++) {
                    msg += buildingData.summary.notes.noteList.get(index).value
                            + "\n";
                }
            }

            // Show dialog if notes are not empty.
            if (msg != null && !msg.equals("")) {
                // Show dialog.
                AppUtils.showTitleButtonDialog(
                        getActivity(),
                        getString(R.string.building_structure_notes_title_),
                        "OK",
                        msg
                );
            }
        }
    }

    private void showCollectionDetails()
    {
        if (buildingData != null
                && buildingData.summary != null
                && buildingData.summary.collection != null) {

            // Prepare accounts details
            String msg = "";

            // Bank account
            if (buildingData.summary.collection.bankAtStart != null) {
                // Each account that is present adds one line with its label, the sum, the currency
                // string and the formatted date in parentheses.
                msg += getString(R.string.building_structure_collection_title_bank_account) + ":"
                        + "\t\t"
                        + buildingData.summary.collection.bankAtStart.sum + " "
                        + getString(R.string.generic_currency)
                        + "\t\t (" + OxsUtils.formatDate(
                        buildingData.summary.collection.bankAtStart.date)
                        + ")" + "\n";
            }

            // Checks account
            if (buildingData.summary.collection.checksAtStart != null) {
                msg += getString(R.string.building_structure_collection_title_checks_account)
                        + ":\t\t"
                        + buildingData.summary.collection.checksAtStart.sum
                        + " " + getString(R.string.generic_currency)
                        + "\t\t (" + OxsUtils.formatDate(
                        buildingData.summary.collection.checksAtStart.date)
                        + ")" + "\n";
            }

            // Cash account
            if (buildingData.summary.collection.cashAtStart != null) {
                msg += getString(R.string.building_structure_collection_title_cash_account)
                        + ":\t\t"
                        + buildingData.summary.collection.cashAtStart.sum
                        + " " + getString(R.string.generic_currency)
                        + "\t\t (" + OxsUtils.formatDate(
                        buildingData.summary.collection.cashAtStart.date)
                        + ")" + "\n";
            }

            // Nothing to show
            if (msg.equals("")) {
                return;
            }

            // Total balance
            msg += "\n" + "\n"
                    + getString(R.string.building_structure_collection_title_total_opening_balances)
                    + ": " + buildingData.summary.collection.total;

            // Show dialog.
            AppUtils.showTitleButtonDialog(
                    getActivity(),
                    getString(R.string.building_structure_collection_title_opening_balances),
                    "OK",
                    msg
            );
        }
    }

    private void showInsuranceDetails()
    {
        if (buildingData != null
                && buildingData.summary != null
                && buildingData.summary.insurance != null) {

            // Prepare message
            String msg = "";
            String sep = ":\t";

            // Policy start date
            if (buildingData.summary.insurance.startDate != null
                    && !buildingData.summary.insurance.startDate.equals("")
                    && !buildingData.summary.insurance.startDate.equals("null")
                    ) {
                // The date is checked twice: the raw value must not be null, empty or "null", and
                // the formatted result must also be non-empty before a line is added.
                String dateStart = OxsUtils.formatDate(buildingData.summary.insurance.startDate);
                if (dateStart != null && !dateStart.equals("")) {
                    msg += getString(R.string.building_structure_insurance_policy_start) + sep
                            + dateStart + "\n";
                }
            }

            // Policy end date
            if (buildingData.summary.insurance.endDate != null
                    && !buildingData.summary.insurance.endDate.equals("")
                    && !buildingData.summary.insurance.endDate.equals("null")
                    ) {
                String dateStop = OxsUtils.formatDate(buildingData.summary.insurance.endDate);
                if (dateStop != null && !dateStop.equals("")) {
                    msg += getString(R.string.building_structure_insurance_policy_end) + sep
                            + dateStop + "\n";
                }
            }

            // Policy number
            if (buildingData.summary.insurance.policyNumber != null
                    && !buildingData.summary.insurance.policyNumber.equals("")) {
                msg += getString(R.string.building_structure_insurance_policy_number) + sep
                        + buildingData.summary.insurance.policyNumber + "\n";
            }

            // Price
            if (buildingData.summary.insurance.price != null
                    && !buildingData.summary.insurance.price.equals("")
                    && !buildingData.summary.insurance.price.equals("null")) {
                msg += getString(R.string.building_structure_insurance_policy_price) + sep
                        + buildingData.summary.insurance.price + "\n";
            }

            // Covers
            String covers = buildingData.summary.insurance.getActiveCovers();
            // Either the covers or the not-mentioned line is always added, so this dialog always
            // appears whenever the insurance section exists.
            if (covers != null && !covers.equals("")) {
                msg += "\n"
                        + getString(R.string.building_structure_insurance_policy_covers)
                        + sep + "\n"
                        + covers + "\n";

            } else {
                msg += getString(R.string.building_structure_insurance_policy_covers_not_mentioned)
                        + "\n";

            }

            // Show dialog if message not empty.
            if (msg != null && !msg.equals("")) {
                // Show dialog.
                AppUtils.showTitleButtonDialog(
                        getActivity(),
                        getString(R.string.building_structure_insurance_title),
                        "OK",
                        msg
                );
            }

        }
    }

    /**
     * ***************************************************************************************
     * Building info
     * ****************************************************************************************
     */

    private void fillStructureFields(TaskBatch buildingData)
    {
        // Only the building and its summary are checked for null. contract, weeklyMaintenance,
        // management, entranceCode, collection, notes and insurance are all dereferenced, so every
        // one of them must be present in the summary.
        if (buildingData != null && buildingData.summary != null) {
            // Main details
            agreementStartField.setText(buildingData.summary.contract.text);
            maintenanceRoundsField.setText(buildingData.summary.weeklyMaintenance.getText());
            managersAndRolesField.setText(buildingData.summary.management.getDescription());
            entranceCodesField.setText(buildingData.summary.entranceCode.getText());
            collectionStartField.setText(buildingData.summary.collection.getFirstCollectionDate());
            commentsField.setText(buildingData.summary.notes.getText());
            insuranceField.setText(buildingData.summary.insurance.getDescription());
        }
    }



    private void logPropertiesCount(List<FormCategory> items)
    {
        if( items != null) {
            int count = items.size();
        }
    }

    /**
     * Reuses the view that was already inflated. Because the instance is retained, a later view
     * creation for the same fragment returns that same rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Prepare root view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_building_properties, container, false);
        }

        // Get arguments data
        Bundle args = getArguments();
        // The arguments are read on every call and overwrite buildingData, bankAccount and
        // buildingId. Without arguments the earlier values stay as they were.
        if (args != null) {
            // A failure here, such as a wrong argument type, is only printed. Fields assigned
            // before the failure keep their new values, and the rest keep their old ones.
            try {
                // Building details
                buildingData = (TaskBatch) args.getSerializable(
                        BuildingPropertiesFragment.KEY_BUILDING_STRUCTURE);

                bankAccount = (BankAccount) args.getSerializable(
                        "BUILDING_BANK_ACCOUNT");


                if (buildingData != null && buildingData.items != null) {
                    logPropertiesCount(buildingData.items);
                }

                // Read with the untyped Bundle.get and cast, so a value of another type throws
                // ClassCastException, which the catch below handles.
                buildingId = (String) args.get(BuildingPropertiesFragment.KEY_BUILDING_ID);


            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // return the root view.
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment object is kept across configuration changes, so buildingData, rootView, the
        // API manager and a constructor-given changeListener survive them.
        setRetainInstance(true);

        // Uses requireContext, which throws if the fragment is not attached. That cannot happen in
        // onCreate, which runs after onAttach.
        context = requireContext();

        // The manager is initialized with a callback that ignores every event. Results for this
        // screen arrive only through the callbacks passed with each request.
        api = OxsManager.initialize(context, true, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) { }
            @Override public void onEvent(JSONObject response) {}
            @Override public void onError(ApiError apiError) {
            }
        });
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }



}
