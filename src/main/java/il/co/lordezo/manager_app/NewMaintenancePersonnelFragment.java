/*
 * Lets the user pick one maintenance person for a task. A type spinner chooses the kind, a second
 * spinner lists names of that kind from the metaData Task.Options, a details panel shows the
 * chosen contact, and the save button hands the choice to the host listener and pops the fragment.
 * Arguments are read in onCreate and views are bound in onViewCreated. Both spinners report
 * through onSpinnerItemSelected, and each list begins with a prompt row that the index arithmetic
 * removes.
 */
package il.co.lordezo.manager_app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.MaintenanceSpinnerAdapter;

import callbacks.ApiCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import il.co.lordezo.core.OxsManager;

import java.util.ArrayList;
import java.util.List;

import app.billing.Task;

import network.ApiError;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewMaintenancePersonnelFragment extends Fragment implements OxsManagerCustomSpinner.SpinnerSelectionListener {

    private FloatingActionButton saveButton;
    @Override
    public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String value) {
        if (parent.getId() == R.id.spinnerPersonnelTypes) {
            // The prompt row is position 0, so position 1 gives type 0 and position 3 gives type 2
            // (providers); choosing the prompt gives -1, which matches no case in
            // populatePersonnelList and leaves only the prompt.
            selectedTypeIndex = position - 1;
            populatePersonnelList();
            detailsLayout.setVisibility(View.GONE);
        }
        else if (parent.getId() == R.id.spinnerPersonnelList && position != 0) {
            // The name prompt is ignored; row n maps to index n - 1 in the users or providers
            // list.
            selectedPersonnelIndex = position - 1;
            showSelectedPersonnel();
        }
    }

    private Context context;
    /**
     * Display strings from the arguments; facilityIconName is looked up as a drawable resource
     * name, and a null taskNumber hides its text view.
     */
    private String buildingAddress;
    private String facilityTitle;
    private String taskDate;
    private String facilityIconName;
    private String taskNumber;

    // selected personnel member object
    private Task.Assignment.Responsible.ResponsibleParty selectedResponsible;
    /**
     * showSelectedPersonnel clears all three and then sets at most the one for the current type;
     * submitPersonnel passes only that type's field, which may be null.
     */
    private Task.Assignment.Handling.HandlerParty selectedHandler;
    private Task.Contact selectedProvider;

    // controllers
    private TextView taskNumberText;
    private TextView facilityAndActionText;
    private TextView addressText;
    private TextView dateText;
    private ImageView facilityIcon;
    private OxsManagerCustomSpinner personnelTypesSpinner;
    private OxsManagerCustomSpinner personnelListSpinner;
    private View personnelTypeLayout;
    private View personnelListLayout;
    private View detailsLayout;
    private TextView emailText;
    private TextView phone1Text;
    private TextView phone2Text;

    // select data for personnel members
    private ArrayList<String> personnelTypeNames;
    /**
     * Null until the first type selection; afterwards it starts with the prompt row, so size 1
     * means no people were found.
     */
    private List<String> personnelNames;

    /**
     * Type -1 means the prompt; 0 and 1 read users, and 2 reads providers. selectedPersonnelIndex
     * indexes the list for that type.
     */
    private int selectedTypeIndex;
    private int selectedPersonnelIndex;

    /**
     * Supplies the users and providers lists; it must be present before a type from 0 to 2 is
     * chosen.
     */
    private Task.Options metaData;

    /**
     * Receives the saved choice; only the one-argument constructor sets it, so the no-argument one
     * leaves it null.
     */
    public PersonnelAdapter.PersonnelListener host;
    public NewMaintenancePersonnelFragment() {
        // Required empty public constructor
    }

    public NewMaintenancePersonnelFragment(PersonnelAdapter.PersonnelListener host) {
        this.host = host;
    }


    @Override
    public void onValueSelected(String value, int position) {

    }

    @Override
    public void onAdapterReady(ArrayAdapter<String> adapter) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        context = getContext();

        Bundle args = getArguments();
        if(args != null){
            // Reading stops at the first failing call and the catch only prints it, so the fields
            // after that point stay null; for example, a metaData extra of another type leaves
            // metaData null.
            try{
                buildingAddress = args.getString("buildingAddress");
                facilityTitle = args.getString("facilityTitle");
                taskDate = args.getString("taskDate");
                facilityIconName = args.getString("facilityIconName");
                taskNumber = args.getString("taskNumber");

                metaData = (Task.Options) args.getSerializable("metaData");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The returned manager is discarded and every callback is empty, so this runs only for the
        // call's own effects.
        OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onEvent(JSONObject response) {

            }

            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_maintenance_personnel, container, false);
        getArguments();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        taskNumberText = getView().findViewById(R.id.tvTaskNumber);
        facilityAndActionText = getView().findViewById(R.id.tvFacilityAndAction);
        addressText = getView().findViewById(R.id.tvBuildingAddress);
        dateText = getView().findViewById(R.id.tvDate);
        facilityIcon = getView().findViewById(R.id.ivFacilityICon);
        saveButton = getView().findViewById(R.id.fabSavePersonnel);
        personnelTypeLayout = getView().findViewById(R.id.clPersonnelType);
        personnelListLayout = getView().findViewById(R.id.clPersonnelList);
        personnelTypesSpinner = getView().findViewById(R.id.spinnerPersonnelTypes);
        personnelListSpinner = getView().findViewById(R.id.spinnerPersonnelList);
        detailsLayout = getView().findViewById(R.id.clPersonnelDetails);
        emailText = getView().findViewById(R.id.tvEmail);
        phone1Text = getView().findViewById(R.id.tvPhone1);
        phone2Text =  getView().findViewById(R.id.tvPhone2);


        int drawable = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
        facilityIcon.setImageResource(drawable);

        addressText.setText(buildingAddress);
        facilityAndActionText.setText(facilityTitle);
        dateText.setText(taskDate);

        if (taskNumber != null)
            taskNumberText.setText(taskNumber);
        else
            taskNumberText.setVisibility(View.GONE);

        // A tap anywhere on the row opens the dropdown.
        personnelTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                personnelTypesSpinner.performClick();
            }
        });

        personnelListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 means no message; otherwise the chosen string resource explains why the names
                // dropdown did not open: either no type was chosen yet or there are no names
                // beyond the prompt.
                int message = 0;
                if (personnelNames == null)
                    message = R.string.service_call_personnel_type_was_not_selected_msg;
                else if (personnelNames.size() <= 1) // only the prompt row
                    message = R.string.service_call_no_personnel_was_found;
                else
                    personnelListSpinner.performClick();

                if (message != 0)
                    AppUtils.showMessageDialogFromFragment(getParentFragmentManager(), getString(message), 2000, true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turned off at once so further taps cannot submit again; nothing here turns it
                // back on.
                saveButton.setClickable(false);
                submitPersonnel();
            }
        });

        // The prompt row added first is why spinner positions are shifted by one. It also keeps
        // the list non-empty, which setupWithData requires.
        personnelTypeNames = buildPersonnelTypes();
        try {
            personnelTypesSpinner.setupWithData(context, -1, personnelTypeNames, new MaintenanceSpinnerAdapter(context, personnelTypeNames, 0), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setScreenTitle();
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    /**
     * Reuses one list: clears it, adds the prompt, then appends names from users for types 0 and 1
     * or from providers for type 2. Any other index, or a null source list, leaves only the
     * prompt. Example: type 2 with three providers gives four rows.
     */
    private void populatePersonnelList() {
        if (personnelNames == null)
            personnelNames = new ArrayList<>();

        personnelNames.clear();
        personnelNames.add(getString(R.string.maintenance_select_personnel));

        List<Task.Contact> list;
        switch(selectedTypeIndex){
            case 0:
            case 1:
                list = metaData.getUsers();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        personnelNames.add(list.get(i).name);
                    }
                }

                break;
            case 2:
                list = metaData.getProviders();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        personnelNames.add(list.get(i).name);
                    }
                }

                break;
        }

        try {
            // The cast holds because personnelNames is only ever created as an ArrayList above.
            personnelListSpinner.setupWithData(context, -1, personnelNames, new MaintenanceSpinnerAdapter(context, (ArrayList<String>) personnelNames, 0), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With type -1 no host callback runs, but the fragment is still popped.
     */
    private void submitPersonnel() {
        switch (selectedTypeIndex) {
            case 0:
                host.onResponsiblePartySelected(selectedResponsible);
                break;

            case 1:
                host.onHandlerPartySelected(selectedHandler);
                break;

            case 2:
                host.onProviderSelected(selectedProvider);
                break;
        }

        refreshHost();
    }

    public void refreshHost() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Starts by clearing all three selections. It then builds the party object for the current
     * type from the contact at selectedPersonnelIndex and shows its phone and email; phone 2 is
     * hidden whenever a party is built.
     */
    private void showSelectedPersonnel() {
        selectedResponsible = null;
        selectedHandler = null;
        selectedProvider = null;

        if (selectedPersonnelIndex == personnelNames.size() - 1) {
            detailsLayout.setVisibility(View.GONE);
            return;
        }

        detailsLayout.setVisibility(View.VISIBLE);

        Task.Contact contact;
        switch(selectedTypeIndex){
            case 0:
                contact = metaData.getUsers().get(selectedPersonnelIndex);
                if (contact == null)
                    break;

                selectedResponsible = new Task.Assignment.Responsible.ResponsibleParty(contact.id, contact.name, contact.phone, contact.email);

                setPhone1Text(selectedResponsible.phone);
                setPhone2Text(null);
                setEmailText(selectedResponsible.email);
                break;

            case 1:
                // Types 0 and 1 read the same users list but wrap the contact in different party
                // classes.
                contact = metaData.getUsers().get(selectedPersonnelIndex);
                if (contact == null)
                    break;

                selectedHandler = new Task.Assignment.Handling.HandlerParty(contact.id, contact.name, contact.phone, contact.email);

                setPhone1Text(selectedHandler.phone);
                setPhone2Text(null);
                setEmailText(selectedHandler.email);
                break;

            case 2:
                contact = metaData.getProviders().get(selectedPersonnelIndex);
                if (contact == null)
                    break;

                selectedProvider = new Task.Contact(contact.id, contact.name, contact.phone, contact.email);

                setPhone1Text(selectedProvider.phone);
                setPhone2Text(null);
                setEmailText(selectedProvider.email);
                break;

            default:
                detailsLayout.setVisibility(View.GONE);
                break;
        }
    }

    private ArrayList<String> buildPersonnelTypes() {
        // The order of this array fixes the type indices: its first two entries map to users and
        // the third to providers.
        String[] typeNames = getResources().getStringArray(R.array.maintenance_personnel_types_for_display);

        ArrayList<String> types = new ArrayList<>();
        types.add(getString(R.string.maintenance_select_personnel_type));
        for (int i = 0; i < typeNames.length; i++) {
            types.add(typeNames[i]);
        }

        return types;
    }

    /**
     * Null hides the field with INVISIBLE, keeping its space so the panel doesn't shift; the phone
     * setters follow the same rule.
     */
    private void setEmailText(String text) {
        if (text != null) {
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(text);
        }
        else
            emailText.setVisibility(View.INVISIBLE);
    }

    private void setPhone1Text(String text) {
        if (text != null) {
            phone1Text.setVisibility(View.VISIBLE);
            phone1Text.setText(text);
        }
        else
            phone1Text.setVisibility(View.INVISIBLE);
    }

    private void setPhone2Text(String text) {
        if (text != null) {
            phone2Text.setVisibility(View.VISIBLE);
            phone2Text.setText(text);
        }
        else
            phone2Text.setVisibility(View.INVISIBLE);
    }

    private void setScreenTitle()
    {
        getActivity().setTitle(getString(R.string.maintenance_add_personnel_title));
    }
}
