/*
 * Drives a two-spinner picker: the type spinner picks a category, which fills the list spinner
 * with the matching names from the Task.Options in the "metaData" argument, and picking a name
 * shows its phone and email. The isServiceCall flag chooses the path: personnel for a maintenance
 * task (a user as responsible or handler, or a provider) reported through PersonnelListener, or a
 * service-call reporter (user, payer or typed-in contact) reported as one Reporter through
 * SubmitListener. Both spinners report to onSpinnerItemSelected, which turns positions into
 * selectedTypeIndex and selectedListIndex by subtracting one for the prompt row. Tapping save
 * disables the button, runs the path's submit method and pops the back stack.
 */
package il.co.lordezo.manager_app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.billing.Task;
import app.ui.MaintenanceSpinnerAdapter;
import app.ui.MaintenanceTaskFragment;
import callbacks.ApiCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import il.co.lordezo.core.OxsManager;
import java.util.ArrayList;
import java.util.List;
import network.ApiError;

import org.json.JSONObject;

/**
 * This Fragment is used both as a means to choose a personnel to attach to a maintenance task
 * and as means to choose/describe the reporter for a service call.
 */
public class PersonnelOrReporterFragment extends Fragment implements OxsManagerCustomSpinner.SpinnerSelectionListener {
    // Components
    private FloatingActionButton saveButton;
    /**
     * Layout sections shown or hidden as the type and list picks change.
     */
    private View headerContainer;
    private View typeContainer;
    private View listContainer;
    private View detailsContainer;
    private View externalReporterContainer;
    private TextView nameTitleText;
    private TextView typeTitleText;
    private TextView taskNumberText;

    private TextView facilityAndActionText;
    private TextView buildingAddressText;
    private TextView dateText;
    private ImageView facilityIconView;
    private TextView emailText;
    private TextView phone1Text;
    private TextView phone2Text;
    /**
     * Both spinners use this fragment as their selection listener.
     */
    private OxsManagerCustomSpinner typesSpinner;
    private OxsManagerCustomSpinner listSpinner;

    // EXTERNAL REPORTER
    private EditText externalReporterNameEdit;
    private EditText externalReporterPhoneEdit;
    private EditText externalReporterEmailEdit;


    // Data
    private List<String> listItems;
    /**
     * Type spinner labels, built once in onViewCreated for the current path.
     */
    private ArrayList<String> items;
    /**
     * Set only by the SubmitListener constructor; submitServiceCall reports through it.
     */
    public SubmitListener listener;
    /**
     * Set only by the PersonnelListener constructor; submitPersonnel reports nothing when it is
     * null.
     */
    public PersonnelAdapter.PersonnelListener maintenanceCallback;
    private boolean isServiceCall;
    /**
     * Only the SubmitListener constructor can set it; it decides both whether onCreate reads the
     * header arguments and whether onViewCreated shows the header.
     */
    private boolean showHeader = false;
    private String buildingAddress;
    private String facilityIconName;
    private String facilityTitle;
    private String taskDate;
    private String taskNumber;
    /**
     * Source of users, payers, providers and reporter types, read from the "metaData" argument.
     */
    private Task.Options metaData;
    /**
     * Type spinner position minus one: -1 for the prompt, then 0, 1, 2 for the types in order.
     */
    private int selectedTypeIndex = -1;
    private int selectedListIndex = -1; // Index of the chosen entry in the list of the selected type, -1 for none
    private Context context;
    /**
     * After a personnel pick only the field matching selectedTypeIndex is set; loadPersonnelList
     * and selectPersonnelInList clear all three first.
     */
    private Task.Assignment.Responsible.ResponsibleParty selectedResponsible;
    private Task.Assignment.Handling.HandlerParty selectedHandler;
    private Task.Contact selectedProvider;
    /**
     * Built by selectReporterInList for the details panel, and rebuilt by submitServiceCall before
     * it is submitted.
     */
    private Task.Service.ServiceCallData.Reporter result;

    /**
     * Used by the system when it recreates the fragment. Both callbacks are then null, so a pick
     * made on the recreated screen is not reported.
     */
    public PersonnelOrReporterFragment(){
    }

    /**
     * Only this constructor can turn on the facility header.
     */
    public PersonnelOrReporterFragment(SubmitListener listener, boolean isServiceCall, boolean showHeader){
        this.isServiceCall = isServiceCall;
        this.listener = listener;
        this.showHeader = showHeader;
    }

    /**
     * showHeader keeps its default of false here, so the header is hidden.
     */
    public PersonnelOrReporterFragment(PersonnelAdapter.PersonnelListener listener, boolean isServiceCall){
        this.isServiceCall = isServiceCall;
        this.maintenanceCallback = listener;
    }

    /**
     * Rebuilds listItems in place with the prompt first, so entry i of users or providers sits at
     * position i + 1. Types 0 and 1 both list users, and any other type leaves only the prompt.
     * The picks are cleared so one made under an earlier type is not submitted after the type
     * changes.
     */
    private void loadPersonnelList(){
        selectedResponsible = null;
        selectedHandler = null;
        selectedProvider = null;
        // listItems is created once and then cleared and refilled, so it stays the same list
        // object across type changes.
        if(listItems == null){
            listItems = new ArrayList<>();
        }
        listItems.clear();
        listItems.add(getString(R.string.maintenance_select_personnel));
        switch (selectedTypeIndex){
            case 0:
            case 1:
                // Choose from a list of users
                List<Task.Contact> users = metaData.getUsers();
                for(int i = 0; i < users.size(); i++ ){
                    listItems.add(users.get(i).name);
                }
                break;
            case 2:
                // Choose from an external provider
                List<Task.Contact> providers = metaData.getProviders();
                for(int i = 0; i < providers.size(); i++){
                    listItems.add(providers.get(i).name);
                }
                break;
            default:
                break;
        }
        try {
            // The list spinner is rebuilt with the new labels and no initial selection (-1).
            listSpinner.setupWithData(context, -1, listItems, new MaintenanceSpinnerAdapter(context, (ArrayList<String>)listItems,0), this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * result and selectedListIndex are cleared so a reporter picked under an earlier type is not
     * submitted after the type changes.
     */
    private void loadReporterList(){
        result = null;
        selectedListIndex = -1;
        if(listItems == null){
            listItems = new ArrayList<>();
        }
        listItems.clear();
        listItems.add(getString(R.string.service_call_choose_reporter));
        // Set only for the external type, which hides the list row and leaves the list spinner as
        // it was.
        boolean isSpinnerSetUp = false;
        switch (selectedTypeIndex){
            case 0:
                // Choose from a list of users
                List<Task.Contact> users = metaData.getUsers();
                for(int i = 0; i < users.size(); i++ ){
                    listItems.add(users.get(i).name);
                }
                break;
            case 1:
                // Choose from a list of payers
                List<Task.Resident> payers = metaData.getPayers();
                for(int i = 0; i < payers.size(); i++){
                    listItems.add(payers.get(i).name);
                }
                break;
            case 2:
                // An external reporter is typed in, there is no list to choose from
                listContainer.setVisibility(View.GONE);
                externalReporterContainer.setVisibility(View.VISIBLE);
                isSpinnerSetUp = true;
                // The external fields are looked up only on this branch; until then they stay
                // null, which submitServiceCall checks.
                externalReporterNameEdit =(EditText) getView().findViewById(R.id.etExternalReporterName);
                externalReporterPhoneEdit =(EditText) getView().findViewById(R.id.etExternalReporterPhone);
                externalReporterEmailEdit =(EditText) getView().findViewById(R.id.etExternalReporterEmail);
                break;
            default:
                break;
        }
        if(!isSpinnerSetUp){
            try {
                listSpinner.setupWithData(context, -1, listItems, new MaintenanceSpinnerAdapter(context, (ArrayList<String>)listItems,0), this);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each type reports through its own callback method, passing the field that
     * selectPersonnelInList filled for that type. Any other type, a type with no entry picked, or
     * a recreated fragment with no callback reports nothing, but the screen is still left.
     */
    private void submitPersonnel(){
        if(maintenanceCallback == null){
            returnToPrevious();
            return;
        }
        switch (selectedTypeIndex){
            case 0:
                if(selectedResponsible != null) maintenanceCallback.onResponsiblePartySelected(selectedResponsible);
                break;
            case 1:
                if(selectedHandler != null) maintenanceCallback.onHandlerPartySelected(selectedHandler);
                break;
            case 2:
                if(selectedProvider != null) maintenanceCallback.onProviderSelected(selectedProvider);
                break;
            default:
                break;
        }
        returnToPrevious();
    }

    /**
     * The reporter type id is read from getReporterTypes at selectedTypeIndex. This matches
     * because the type spinner lists those types after one prompt row. With the prompt (-1) there
     * is no type id, and result stays null.
     */
    private void submitServiceCall(){
        Task.Option reporterType = selectedTypeIndex >= 0 ? metaData.getReporterTypes().get(selectedTypeIndex) : null;
        String reporterTypeId = reporterType != null ? reporterType.getValue() : null;

        switch (selectedTypeIndex){
            case 0:
                // Types 0 and 1 re-read the contact from metaData at selectedListIndex instead of
                // reusing result. With no entry picked under the type (-1), result stays null.
                if(selectedListIndex < 0) break;
                Task.Contact reporterUser = metaData.getUsers().get(selectedListIndex);
                result =  new Task.Service.ServiceCallData.Reporter(reporterUser, reporterTypeId);
                break;
            case 1:
                if(selectedListIndex < 0) break;
                Task.Resident reporterResident = metaData.getPayers().get(selectedListIndex);
                result =  new Task.Service.ServiceCallData.Reporter(reporterResident, reporterTypeId);
                break;
            case 2:
                // Blank fields are sent as empty strings, and if the edit fields were never looked
                // up all three stay empty.
                String name = "";
                String phone = "";
                String email = "";
                if(externalReporterNameEdit != null &&
                        externalReporterPhoneEdit != null &&
                        externalReporterEmailEdit != null){
                    name  = externalReporterNameEdit.getText().toString();
                    phone = externalReporterPhoneEdit.getText().toString();
                    email = externalReporterEmailEdit.getText().toString();
                }
                // The typed-in contact has a null id.
                Task.Contact reporterExternal = new Task.Contact(null, name, phone, email );
                result =  new Task.Service.ServiceCallData.Reporter(reporterExternal, reporterTypeId);
                break;
            default:
                break;
        }
        // result can still be null here, for the prompt type or when no entry was picked under
        // types 0 or 1, and it is passed to submit as is.
        listener.submit(result);
        returnToPrevious();
    }

    /**
     * Turns selectedListIndex into the party object for the current type and shows its phone and
     * email in the details panel, with the second phone always hidden.
     */
    private void selectPersonnelInList(){
        selectedResponsible = null;
        selectedHandler = null;
        selectedProvider = null;
        if(selectedListIndex == listItems.size() - 1){
            detailsContainer.setVisibility(View.GONE);
            return;
        }
        detailsContainer.setVisibility(View.VISIBLE);
        switch (selectedTypeIndex){
            case 0:
                // Types 0 and 1 both index the users list, matching loadPersonnelList; the
                // contact's id, name, phone and email are copied into a new object of the type's
                // own class.
                Task.Contact responsible = metaData.getUsers().get(selectedListIndex);
                if(responsible == null){
                    break;
                }
                selectedResponsible = new Task.Assignment.Responsible.ResponsibleParty(
                        responsible.id,
                        responsible.name,
                        responsible.phone,
                        responsible.email);
                setPhone1(selectedResponsible.phone);
                setPhone2(null);
                setEmail(selectedResponsible.email);
                break;
            case 1:
                Task.Contact handler = metaData.getUsers().get(selectedListIndex);
                if(handler == null){
                    break;
                }
                selectedHandler = new Task.Assignment.Handling.HandlerParty(
                        handler.id,
                        handler.name,
                        handler.phone,
                        handler.email);
                setPhone1(selectedHandler.phone);
                setPhone2(null);
                setEmail(selectedHandler.email);
                break;
            case 2:
                // Type 2 indexes the providers list, as loadPersonnelList filled it.
                Task.Contact providerData = metaData.getProviders().get(selectedListIndex);
                if(providerData == null){
                    break;
                }
                selectedProvider = new Task.Contact(
                        providerData.id,
                        providerData.name,
                        providerData.phone,
                        providerData.email);
                setPhone1(selectedProvider.phone);
                setPhone2(null);
                setEmail(selectedProvider.email);
                break;
            // The prompt type (-1) or any other value has no details to show.
            default:
                detailsContainer.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Builds result from the picked entry so its phone and email can be shown; the reporter type
     * id comes from getReporterTypes at selectedTypeIndex.
     */
    private void selectReporterInList(){
        this.result = null;
        if(selectedListIndex == listItems.size() - 1){
            detailsContainer.setVisibility(View.GONE);
            return;
        }
        detailsContainer.setVisibility(View.VISIBLE);
        Task.Option reporterType = metaData.getReporterTypes().get(selectedTypeIndex);
        String reporterTypeId = reporterType.getValue();
        switch (selectedTypeIndex){
            case 0:
                // Type 0 reads users and type 1 reads payers, matching the order loadReporterList
                // filled the list in.
                Task.Contact responsible = metaData.getUsers().get(selectedListIndex);
                this.result =  new Task.Service.ServiceCallData.Reporter(responsible, reporterTypeId);
                break;
            case 1:
                Task.Resident resident = metaData.getPayers().get(selectedListIndex);
                this.result =  new Task.Service.ServiceCallData.Reporter(resident, reporterTypeId);
                if(resident == null){
                    return;
                }
                break;
            // The external type has no list, and no other type has details to show.
            default:
                detailsContainer.setVisibility(View.GONE);
                return;
        }
        // The phone comes from getContactPhone while the email is read from the field.
        setPhone1(this.result.getContactPhone());
        setPhone2(null);
        setEmail(this.result.email);
    }
    /**
     * Builds the prompt row followed by the display names from the string array in order; the
     * names at indexes 0, 1 and 2 become the types that submitPersonnel reports as responsible,
     * handler and provider.
     */
    private ArrayList<String> buildPersonnelTypes(){
        String[] typesRaw = getResources().getStringArray(R.array.maintenance_personnel_types_for_display);
        ArrayList<String> types = new ArrayList<>();
        types.add(getString(R.string.maintenance_select_personnel_type));
        for(int i = 0; i < typesRaw.length; i++){
            types.add(typesRaw[i]);
        }
        return types;
    }
    /**
     * Type index i maps to getReporterTypes().get(i) because only one prompt row comes first;
     * loadReporterList treats indexes 0, 1 and 2 as users, payers and typed-in contact.
     */
    private ArrayList<String> buildReporterTypes(){
        ArrayList<String> types = new ArrayList<>();
        types.add(getString(R.string.service_call_choose_reporter_type));
        for(int i = 0; i < metaData.getReporterTypes().size(); i++){
            types.add(metaData.getReporterTypes().get(i).getLabel());
        }
        return types;
    }

    /**
     * INVISIBLE rather than GONE keeps the row's space in the layout when the value is null.
     */
    private void setEmail(String email){
        if(email != null){
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(email);
        }
        else{
            emailText.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Same rule as setEmail, for the first phone.
     */
    private void setPhone1(String phone){
        if(phone != null){
            phone1Text.setVisibility(View.VISIBLE);
            phone1Text.setText(phone);
        }
        else{
            phone1Text.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Same rule as setEmail; both select methods pass null, so this row is hidden after a pick.
     */
    private void setPhone2(String phone){
        if(phone != null){
            phone2Text.setVisibility(View.VISIBLE);
            phone2Text.setText(phone);
        }
        else{
            phone2Text.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The title depends only on isServiceCall.
     */
    private void updateTitle(){
        Activity act = getActivity();
        int titleId = isServiceCall ? R.string.service_call_add_reporter_title : R.string.maintenance_add_personnel_title;
        act.setTitle(getString(titleId));
    }

    @Override
    public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String value) {
        // Both spinners share this listener, and the view id tells which one fired.
        final int id = parent.getId();
        if(id == R.id.spinnerTypes){
            // Select the type of personnel or reporter
            this.selectedTypeIndex = position - 1;
            listContainer.setVisibility(View.VISIBLE);
            externalReporterContainer.setVisibility(View.GONE);
            detailsContainer.setVisibility(View.GONE);
            if(isServiceCall){
                loadReporterList();
            }
            else{
                loadPersonnelList();
            }
        }
        else if(id == R.id.spinnerList){
            if(position == 0){
                // Return if the user is a selecting a hint
                return;
            }
            // For example, position 3 picks entry 2 of the users, payers or providers list.
            selectedListIndex = position -1;
            if(!isServiceCall){
                selectPersonnelInList();
            }
            else{
                selectReporterInList();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        saveButton = (FloatingActionButton) getView().findViewById(R.id.fabSave);
        typeContainer = getView().findViewById(R.id.clType);
        listContainer = getView().findViewById(R.id.clList);
        externalReporterContainer = getView().findViewById(R.id.clExternalReporter);
        typesSpinner =(OxsManagerCustomSpinner) getView().findViewById(R.id.spinnerTypes);
         // Views are looked up through getView(), the layout returned by onCreateView.
         listSpinner =(OxsManagerCustomSpinner) getView().findViewById(R.id.spinnerList);
        typeTitleText =(TextView) getView().findViewById(R.id.tvTypeTitle);
        nameTitleText = (TextView) getView().findViewById(R.id.tvNameTitle);
        detailsContainer = getView().findViewById(R.id.clDetails);
        emailText =(TextView) getView().findViewById(R.id.tvEmail);
        phone1Text =(TextView) getView().findViewById(R.id.tvPhone1);
        phone2Text =(TextView) getView().findViewById(R.id.tvPhone2);

        // Facility header
        taskNumberText = (TextView) getView().findViewById(R.id.tvTaskNumber);
        facilityAndActionText = (TextView) getView().findViewById(R.id.tvFacilityAndAction);
        buildingAddressText = (TextView) getView().findViewById(R.id.tvBuildingAddress);
        dateText = (TextView) getView().findViewById(R.id.tvDate);
        facilityIconView = (ImageView) getView().findViewById(R.id.ivFacilityICon);
        headerContainer = getView().findViewById(R.id.clHeader);

        // The header fields are read in onCreate only when showHeader is set, so they are used only in
        // this branch.
        if(showHeader){
            // getIdentifier finds the drawable named by facilityIconName and returns 0 when none
            // has that name.
            int resourceId = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
            facilityIconView.setImageResource(resourceId);
            buildingAddressText.setText(buildingAddress);
            facilityAndActionText.setText(facilityTitle);
            dateText.setText(taskDate);

            taskNumberText.setText(taskNumber);
        }
        else{
            taskNumberText.setVisibility(View.GONE);
            headerContainer.setVisibility(View.GONE);
        }

        typeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typesSpinner.performClick();
            }
        });
        // The list opens only after a type has loaded it with at least one entry beyond the
        // prompt; otherwise a toast is shown.
        listContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listItems stays null until the first type selection.
                if(listItems == null) {
                    Toast.makeText(context, "לא נבחר סוג מטפל", Toast.LENGTH_LONG).show();
                    return;
                }
                if(listItems.size() <= 1) { // only the prompt row
                    Toast.makeText(context, "לא הוגדרו מטפלים לסוג המטפל שנבחר", Toast.LENGTH_LONG).show();
                    return;
                }
                listSpinner.performClick();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before submitting so a double tap cannot submit twice; both submit
                // methods then leave the screen.
                saveButton.setClickable(false);
                if(isServiceCall){
                    submitServiceCall();
                }
                else{
                    submitPersonnel();
                }
            }
        });
        // The service-call path takes its type labels from metaData and relabels both titles; the
        // personnel path keeps the titles from the layout.
        if(isServiceCall){
            items = buildReporterTypes();
            typeTitleText.setText(getString(R.string.service_call_reporter_type_title));
            nameTitleText.setText(getString(R.string.service_call_reporter_name_title));
        }
        else{
            items = buildPersonnelTypes();
        }
        try {
            // No initial position (-1); items was built as an ArrayList, so the cast holds.
            typesSpinner.setupWithData(context, -1, items, new MaintenanceSpinnerAdapter(context, (ArrayList<String>)items,0), this);
        }catch (Exception e){
            e.printStackTrace();
        }
        updateTitle();
        Activity act = getActivity();
        AppUtils.logActivity(act, PersonnelOrReporterFragment.class.getSimpleName());
    }

    public void returnToPrevious(){
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(
                R.layout.fragment_new_service_call_personnel_or_reporter,
                container,
                false
        );

        return mainLayout;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // context is kept for onViewCreated, which uses it for resources, toasts and the spinner
        // adapters.
        context = getContext();
        Bundle args = getArguments();
        if(args != null){
            try{
                // The constructor sets showHeader before onCreate runs, so the header keys are
                // read only when the header will be shown.
                if(showHeader){
                    buildingAddress = args.getString(MaintenanceTaskFragment.KEY_BUILDING_ADDRESS);
                    facilityTitle = args.getString(MaintenanceTaskFragment.KEY_FACILITY_TITLE);
                    taskDate= args.getString(MaintenanceTaskFragment.KEY_TASK_DATE);
                    facilityIconName = args.getString(MaintenanceTaskFragment.KEY_FACILITY_ICON_NAME);
                    taskNumber = args.getString("taskNumber");
                }
                // metaData is read for both paths; the type and list builders depend on it.
                metaData = (Task.Options) args.getSerializable("metaData");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // All three methods are empty, so OxsManager's results are not acted on here.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(ApiError apiError) {

            }

            @Override
            public void onEvent(JSONObject jsonObject) {

            }
        };
        OxsManager.initialize(context, true, apiCallback);
    }

    /**
     * This screen acts only through onSpinnerItemSelected, so this and the next two listener
     * methods are left empty.
     */
    @Override
    public void onValueSelected(String value, int position) {

    }

    @Override
    public void onAdapterReady(ArrayAdapter<String> arrayAdapter) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Receives the reporter built by submitServiceCall, which can be null when no type or no entry
     * was picked.
     */
    public interface SubmitListener{
        public void submit(Task.Service.ServiceCallData.Reporter reporter);
    }

}
