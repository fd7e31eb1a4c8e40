/*
 * Shows one task taken from the fragment arguments, either a service call or a maintenance task,
 * and lets the user switch between a read-only view and an edit view, then save. onCreate reads
 * the arguments and the Task, onCreateView picks one of two layouts by the task's serviceCall
 * flag, and onViewCreated binds the shared header before branching to setupServiceCallViews or
 * setupMaintenanceViews. Edit mode lives in the editing flag and in two view lists, editableViews
 * and readOnlyViews, which are always shown and hidden as opposite groups. Spinner choices are
 * kept as indexes into label lists built from the task's metaData and are turned back into ids on
 * save. The save hands the task to the presenter and pops the back stack.
 */
package il.co.lordezo.manager_app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.billing.Task;
import app.billing.TaskSummary;
import app.ui.MaintenanceSpinnerAdapter;
import app.ui.MaintenanceTaskFragment;
import callbacks.ApiCallback;
import il.co.lordezo.core.OxsManager;
import network.ApiError;
import app.listeners.MaintenancePresenter;

import org.json.JSONObject;

/**
 * Lint's check on fragment constructors is silenced because of the constructor that takes a
 * presenter. When the framework re-creates the fragment it uses the empty constructor, and then
 * callback is left unset.
 */
@SuppressLint("ValidFragment")
public class ServiceCallDetailsFragment extends Fragment implements View.OnClickListener, PersonnelOrReporterFragment.SubmitListener, OxsManagerCustomSpinner.SpinnerSelectionListener {


    private View addReporterCard;
    private ImageView addReporterButton;
    /**
     * Receives the edited task through updateTask when either save method runs.
     */
    public MaintenancePresenter callback;
    private TextView taskNumberText, statusText;
    private OxsManagerCustomSpinner facilityTypeSpinner, locationSpinner, urgencySpinner, facilitySpinner, reminderSpinner, personnelSpinner;
    private TextView facilityTypeTitle, facilityTitle, urgencyTitle, facilityTypeDetails, facilityDetails, urgencyDetails;
    private TextView addReporterTitle, locationDetails, locationTitle, reminderText;
    private TextView facilityAndActionText, buildingAddressText, dateText, detailsDateText,
            fullDescriptionText, instructionText, taskNumberDetailsText;
    private EditText fullDescriptionEdit;
    /**
     * The Task read from the arguments in onCreate. Both kinds of task use this field, and every
     * save path changes it in place before handing it to callback.
     */
    private Task serviceCall;
    private View facilityTypeCard, facilityCard, urgencyCard, locationFrame, facilityTypeFrame, facilityFrame, reminderContainer,
            urgencyFrame, reporterCard, locationCard, destinationDateCard;
    private FloatingActionButton saveFab;
    private ImageView facilityIcon, calendarIcon, locationArrow, reminderArrow, personnelArrow, facilityArrow, facilityTypeArrow, urgencyArrow;
    private ImageView menuButton;
    private CalendarView calendarView;
    private Context context;
    /**
     * initialDate comes from the arguments. selectedDate starts equal to it and is replaced by
     * calendar picks in "dd.MM.yyyy" form, which the save methods parse back. iconName is a
     * drawable resource name that onViewCreated resolves.
     */
    private String buildingAddress, facilityAndAction, initialDate, selectedDate, iconName;
    /**
     * Label lists rebuilt by populateSpinners. A spinner position is an index into the matching
     * list, and the id getters map that same index back to metaData.
     */
    private List<String> locationOptions, facilityTypeOptions, facilityOptions, urgencyOptions;
    /**
     * Rebuilt by each setup method for its own layout. Entering edit mode shows the first list and
     * hides the second, and leaving it does the reverse.
     */
    private List<View> editableViews, readOnlyViews;
    /**
     * Set by onSpinnerItemSelected. saveServiceCall applies a choice only when its index is >= 0.
     */
    private int selectedLocationIndex, selectedFacilityTypeIndex, selectedFacilityIndex, selectedUrgencyIndex;
    /**
     * Label of the chosen reminder. Only saveMaintenance writes it to the task.
     */
    private String reminderValue;
    /**
     * True while in edit mode. Only toggleEditMode flips it, and several click handlers ignore
     * taps while it is false.
     */
    private Boolean editing = false;

    /**
     * Leaves callback null. A presenter must be supplied through the other constructor or by
     * assigning the public field.
     */
    public ServiceCallDetailsFragment() {
    }

    public ServiceCallDetailsFragment(MaintenancePresenter callback) {
        this.callback = callback;
    }

    /**
     * Fills the maintenance layout with the date, task number, instructions and reminder. It loads
     * the reminder spinner with the reminder labels from metaData and preselects the current one.
     * It then leaves the screen in its read-only state: the calendar icon, spinner and arrow are
     * hidden and the reminder text is shown.
     */
    private void setupMaintenanceViews() {


        // A missing label becomes an empty string, so the text view and the later preselection get
        // a non-null value.
        reminderValue = serviceCall.reminder.label != null ? serviceCall.reminder.label : "";
        detailsDateText.setText(selectedDate);
        taskNumberDetailsText.setText(serviceCall.taskNumber);
        instructionText.setText(serviceCall.treatment.facility.instructions != null ? serviceCall.treatment.facility.instructions : "");
        reminderText.setText(reminderValue);
        // Tapping the reminder row opens the spinner only in edit mode. In read-only mode the tap
        // does nothing.
        reminderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editing) {
                    reminderSpinner.performClick();
                }
            }
        });
        // Labels come out in metaData order, so spinner positions match the reminder options. The
        // list is empty when there are none.
        List<String> reminderNames = toOptionLabels(serviceCall.metaData.getReminders());
        try {
            // The cast holds because toOptionLabels always builds an ArrayList.
            reminderSpinner.setupWithData(context, -1, reminderNames, new MaintenanceSpinnerAdapter(context, (ArrayList<String>) reminderNames, -1), new OxsManagerCustomSpinner.SpinnerSelectionListener() {
                @Override
                public void onValueSelected(String value, int position) {

                }

                @Override
                public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String value) {
                    // Stores the pick and mirrors it in the visible text. The task itself is
                    // untouched until saveMaintenance.
                    reminderValue = value;
                    reminderText.setText(reminderValue);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

                @Override
                public void onAdapterReady(ArrayAdapter<String> adapter) {

                }
            });
            if (reminderText.getText().toString() != null) {
                // Preselects the spinner item whose label equals the reminder text shown for the
                // task.
                reminderSpinner.setPositionByValue(reminderText.getText().toString());

            }
        } catch (Exception ex) {
            // A failure while setting up the spinner is only logged, and the view-list setup below
            // still runs.
            ex.printStackTrace();
        }


        editableViews = new ArrayList<>();
        editableViews.add(calendarIcon);
        editableViews.add(reminderSpinner);
        editableViews.add(reminderArrow);
        // Starts read-only: the calendar and reminder controls are hidden with GONE and only the
        // reminder text stays visible.
        setViewsVisibility(editableViews, false);
        setViewVisibility(calendarView, false);

        readOnlyViews = new ArrayList<>();
        readOnlyViews.add(reminderText);

        setViewsVisibility(readOnlyViews, true);
        setActionBarTitle(getString(R.string.detailed_maintenance_details_and_instructions_title));
    }

    /**
     * Looks up each card of the service-call layout and fills its read-only texts from the task.
     * It routes frame taps to onClick and shows the reporter card when the task has a reporter. It
     * then builds the editable and read-only view lists and either enters edit mode or shows the
     * read-only state.
     */
    private void setupServiceCallViews() {

        // location
        locationCard = getView().findViewById(R.id.clLocation);
        // Every card reuses the same inner ids (spinner, tvTitle, tvDetails, ivDropDownArrow), so
        // each lookup is scoped to its card or frame rather than to the whole view.
        locationFrame = getView().findViewById(R.id.flLocation);
        locationSpinner = (OxsManagerCustomSpinner) locationFrame.findViewById(R.id.spinner);
        // The spinner itself takes no taps. A tap on the surrounding frame opens it through
        // performClick in onClick.
        locationSpinner.setClickable(false);
        locationTitle = (TextView) locationCard.findViewById(R.id.tvTitle);
        locationTitle.setText(R.string.service_call_location_title);
        locationDetails = (TextView) locationCard.findViewById(R.id.tvDetails);
        locationDetails.setText(serviceCall.getFloorName());
        locationArrow = (ImageView) locationFrame.findViewById(R.id.ivDropDownArrow);
        // full description
        fullDescriptionText = (TextView) getView().findViewById(R.id.tvFullDescription);
        // facility kind
        facilityTypeCard = getView().findViewById(R.id.clFacilityType);
        facilityTypeFrame = getView().findViewById(R.id.flFacilityType);
        facilityTypeSpinner = (OxsManagerCustomSpinner) facilityTypeFrame.findViewById(R.id.spinner);
        facilityTypeTitle = (TextView) facilityTypeCard.findViewById(R.id.tvTitle);
        facilityTypeTitle.setText(R.string.service_call_facility_type_title);
        facilityTypeArrow = (ImageView) facilityTypeFrame.findViewById(R.id.ivDropDownArrow);
        facilityTypeDetails = (TextView) facilityTypeFrame.findViewById(R.id.tvDetails);
        facilityTypeDetails.setText(serviceCall.getFacilityCategoryName());
        // facility
        facilityCard = getView().findViewById(R.id.clFacility);
        facilityFrame = getView().findViewById(R.id.flFacility);
        facilitySpinner = (OxsManagerCustomSpinner) facilityFrame.findViewById(R.id.spinner);
        facilityTitle = (TextView) facilityCard.findViewById(R.id.tvTitle);
        facilityTitle.setText(R.string.service_call_facility_title);
        facilityArrow = (ImageView) facilityFrame.findViewById(R.id.ivDropDownArrow);
        facilityDetails = (TextView) facilityFrame.findViewById(R.id.tvDetails);
        facilityDetails.setText(serviceCall.getFacilityName());
        // urgency
        urgencyCard = getView().findViewById(R.id.clUrgency);
        urgencyFrame = getView().findViewById(R.id.flUrgency);
        urgencySpinner = (OxsManagerCustomSpinner) urgencyFrame.findViewById(R.id.spinner);
        urgencyTitle = (TextView) urgencyCard.findViewById(R.id.tvTitle);
        urgencyTitle.setText(R.string.service_call_urgency_title);
        urgencyArrow = (ImageView) urgencyFrame.findViewById(R.id.ivDropDownArrow);
        urgencyDetails = (TextView) urgencyFrame.findViewById(R.id.tvDetails);
        urgencyDetails.setText(serviceCall.getPriorityLabel());
        // reporter
        reporterCard = getView().findViewById(R.id.clReporter);
        addReporterCard = getView().findViewById(R.id.clAddReporter);
        addReporterTitle = (TextView) addReporterCard.findViewById(R.id.tvTitle);
        addReporterTitle.setText(R.string.service_call_add_reporter_title);
        // description
        fullDescriptionEdit = (EditText) getView().findViewById(R.id.etFullDescription);
        fullDescriptionText = (TextView) getView().findViewById(R.id.tvFullDescription);
        fullDescriptionEdit.setText(serviceCall.getDescription());
        fullDescriptionText.setText(serviceCall.getDescription());
        // In read-only mode the edit box is made INVISIBLE, so it keeps its space, and the plain
        // text becomes scrollable for long descriptions.
        if (!editing) {
            fullDescriptionEdit.setVisibility(View.INVISIBLE);
            fullDescriptionText.setVisibility(View.VISIBLE);
            fullDescriptionText.setMovementMethod(new ScrollingMovementMethod());
        }
        // calendar
        destinationDateCard = getView().findViewById(R.id.clDestinationDate);
        calendarView = (CalendarView) getView().findViewById(R.id.calendarView);
        calendarView.setVisibility(View.GONE);
        detailsDateText = (TextView) getView().findViewById(R.id.tvDetailsDate);
        detailsDateText.setText(serviceCall.getExecutionDateText());
        addReporterButton = (ImageView) getView().findViewById(R.id.btnAddReporter);
        // This fragment is the listener for all of these, and onClick tells them apart by view id.
        locationFrame.setOnClickListener(this);
        facilityTypeFrame.setOnClickListener(this);
        facilityFrame.setOnClickListener(this);
        urgencyFrame.setOnClickListener(this);
        destinationDateCard.setOnClickListener(this);
        Task.Service.ServiceCallData.Reporter reporter = serviceCall.service.serviceCallData.reporter;
        // A reporter counts as present when its entityId is set and is not the literal "null", or
        // when it has a name. For example, entityId "null" with a name set still shows the card.
        // With neither, the add button is hidden outside edit mode.
        if (reporter != null && (reporter.entityId != null && !reporter.entityId.equals("null") || reporter.name != null)) {
            showReporterDetails();
        } else {
            if (!editing) {

                setViewVisibility(addReporterButton, false);
            }
        }
        // setViewVisibility skips null entries, so entries that are never assigned in this layout
        // are ignored. menuButton is only assigned once showReporterDetails has run.
        editableViews = new ArrayList<>();
        editableViews.add(personnelSpinner);
        editableViews.add(locationSpinner);
        editableViews.add(facilityTypeSpinner);
        editableViews.add(facilitySpinner);
        editableViews.add(urgencySpinner);
        editableViews.add(locationArrow);
        editableViews.add(personnelArrow);
        editableViews.add(facilityArrow);
        editableViews.add(facilityTypeArrow);
        editableViews.add(urgencyArrow);
        editableViews.add(calendarIcon);
        editableViews.add(menuButton);
        readOnlyViews = new ArrayList<>();
        readOnlyViews.add(facilityTypeDetails);
        readOnlyViews.add(facilityDetails);
        readOnlyViews.add(locationDetails);
        readOnlyViews.add(urgencyDetails);
        // Covers a view rebuilt while edit mode is still on, for example after returning from the
        // reporter picker.
        if (editing) {
            populateSpinners();
            enterEditMode();
        } else {
            setViewsVisibility(readOnlyViews, true);
            setViewsVisibility(editableViews, false);
        }
        // Both the add button and the whole add card open the picker, and onClick checks editing
        // first.
        addReporterButton.setOnClickListener(this);
        addReporterCard.setOnClickListener(this);
        setActionBarTitle(getString(R.string.service_call_details_details_title));
    }

    /**
     * Maps options to their labels in the same order. A null or empty input gives an empty
     * ArrayList, which callers then cast to ArrayList.
     */
    private List<String> toOptionLabels(List<Task.Option> options) {
        List<String> names = new ArrayList<>();

        if (options != null && !options.isEmpty()) {
            for (Task.Option option : options) {
                names.add(option.getLabel());
            }
        }
        return names;
    }

    /**
     * Hides the reporter card, shows the add card, and shows the add button when editing. It drops
     * the reporter from the task, so the next save sends the task without one.
     */
    private void clearReporter() {


        reporterCard.setVisibility(View.GONE);
        addReporterCard.setVisibility(View.VISIBLE);
        if (editing) {
            addReporterButton.setVisibility(View.VISIBLE);
        }

        serviceCall.service.serviceCallData.reporter = null;
        getView().findViewById(R.id.tvPersonnelTitle);

    }

    /**
     * Writes the reminder label and the picked date to the task. If the date cannot be parsed, the
     * assignment is skipped and the previous executionDate stays. It then sends the task through
     * the presenter and leaves the screen.
     */
    private void saveMaintenance() {

        serviceCall.setReminder(reminderValue);
        try {
            serviceCall.executionDate = selectedDate != null ? new SimpleDateFormat("dd.MM.yyyy").parse(selectedDate) : serviceCall.executionDate;
        } catch (ParseException exp) {
            exp.printStackTrace();
        }
        callback.updateTask(serviceCall, getString(R.string.maintenance_details_update_success));
        goBack();
    }


    /**
     * Copies the date, the description from the edit box and each spinner choice into the task.
     * Each choice is turned into an id and wrapped in a new reference object. Because the date is
     * parsed first in the same try, a parse failure also skips the description and selection
     * updates, but the task is still sent and the screen closed.
     */
    private void saveServiceCall() {

        try {
            serviceCall.executionDate = selectedDate != null ? new SimpleDateFormat("dd.MM.yyyy").parse(selectedDate) : serviceCall.executionDate;
            String description = fullDescriptionEdit.getText().toString();
            serviceCall.service.serviceCallData.description = description;
            if (selectedLocationIndex >= 0) {
                serviceCall.service.floor = new Task.Service.Floor(getLocationId(selectedLocationIndex));

            }
            if (selectedFacilityTypeIndex >= 0) {
                serviceCall.service.facilityCategoryRef = new Task.Service.FacilityCategory(getFacilityTypeId(selectedFacilityTypeIndex));

            }
            if (selectedFacilityIndex >= 0) {
                serviceCall.service.facility = new TaskSummary.Facility(getFacilityId(selectedFacilityIndex));

            }
            if (selectedUrgencyIndex >= 0) {

                // The priority is stored as a Boolean parsed from the option's value. "true" in
                // any letter case gives true, and any other value gives false.
                serviceCall.service.serviceCallData.priority = getUrgencyFlag(selectedUrgencyIndex);
            }
        } catch (ParseException exp) {
            exp.printStackTrace();
        }

        callback.updateTask(serviceCall, getString(R.string.service_call_details_update_success));
        goBack();
    }

    /**
     * Facility names in metaData order, so a spinner position is also a valid index for
     * getFacilityId.
     */
    private List<String> getFacilityNames() {
        ArrayList<String> facilities = new ArrayList<>();
        if (serviceCall.metaData != null) {
            for (int i = 0; i < serviceCall.metaData.getFacilities().size(); i++) {
                facilities.add(serviceCall.metaData.getFacilities().get(i).getName());
            }

        }
        return facilities;
    }

    /**
     * Maps a spinner position to a facility id. It returns null when metaData or its facility list
     * is missing, or when that entry is null.
     */
    private String getFacilityId(int pos) {
        if (serviceCall.metaData != null && serviceCall.metaData.getFacilities() != null) {
            Task.NamedRef facility = serviceCall.metaData.getFacilities().get(pos);
            if (facility != null) {
                return facility.getId();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Same mapping as getFacilityId, but over facility categories, matching the order of
     * getFacilityTypeNames.
     */
    private String getFacilityTypeId(int pos) {
        if (serviceCall.metaData != null && serviceCall.metaData.getFacilityCategories() != null) {
            Task.NamedRef facilityType = serviceCall.metaData.getFacilityCategories().get(pos);
            if (facilityType != null) {
                return facilityType.getId();
            } else {
                return null;
            }
        }
        return null;
    }


    /**
     * Category names in metaData order, which is the order getFacilityTypeId indexes.
     */
    private List<String> getFacilityTypeNames() {
        ArrayList<String> facilityTypes = new ArrayList<>();
        if (serviceCall.metaData != null) {
            for (int i = 0; i < serviceCall.metaData.getFacilityCategories().size(); i++) {
                facilityTypes.add(serviceCall.metaData.getFacilityCategories().get(i).getName());
            }

        }
        return facilityTypes;
    }

    /**
     * Maps a location position to a floor id by rebuilding the same filtered floor list that
     * getLocationNames shows.
     */
    private String getLocationId(int pos) {

        if (serviceCall.metaData != null && serviceCall.metaData.getFloors() != null) {
            // pos indexes the location options, which leave out floors with an empty name.
            List<Task.NamedRef> floors = new ArrayList<>();
            for (Task.NamedRef namedRef : serviceCall.metaData.getFloors()) {
                if (namedRef.getName().length() > 0)
                    floors.add(namedRef);
            }
            // For floors ["", "A", "B"] the filtered list is ["A", "B"], so pos 1 returns the id
            // of "B", the third raw entry.
            Task.NamedRef floor = floors.get(pos);
            if (floor != null) {
                return floor.getId();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Skips floors whose name is empty, so the spinner shows only named floors and getLocationId
     * must apply the same filter.
     */
    private List<String> getLocationNames() {
        ArrayList<String> locations = new ArrayList<>();
        if (serviceCall.metaData != null) {
            for (int i = 0; i < serviceCall.metaData.getFloors().size(); i++) {
                Task.NamedRef namedRef = serviceCall.metaData.getFloors().get(i);
                if (namedRef.getName().length() > 0)
                    locations.add(namedRef.getName());
            }
        }
        return locations;
    }

    /**
     * Maps an urgency position to the Boolean held in that priority option's value. It returns
     * null when metaData or its priority list is missing, or when that entry is null.
     */
    private Boolean getUrgencyFlag(int pos) {

        if (serviceCall.metaData != null && serviceCall.metaData.getPriorities() != null) {
            Task.Option priority = serviceCall.metaData.getPriorities().get(pos);
            if (priority != null) {
                return Boolean.parseBoolean(priority.getValue());
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Priority labels in metaData order, which is the order getUrgencyFlag indexes.
     */
    private List<String> getUrgencyNames() {
        ArrayList<String> priorities = new ArrayList<>();
        if (serviceCall.metaData != null) {
            for (int i = 0; i < serviceCall.metaData.getPriorities().size(); i++) {
                priorities.add(serviceCall.metaData.getPriorities().get(i).getLabel());
            }

        }
        return priorities;
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. An
     * invalid number, or any exception such as no dialer app, shows the same long toast.
     */
    private void dialPhone(String phone) {
        try {
            if (AppUtils.isValidPhone(phone)) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                startActivity(callIntent);
            } else {
                Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
        }
    }

    private void emailDetails(String to) {
        // The subject is the title string for the task's kind, a space, and the task number. The
        // body is the task's own title.
        String subject = getString(serviceCall.serviceCall ? R.string.service_call_title : R.string.maintenance_task_title) + " " + serviceCall.taskNumber;

        String content = serviceCall.getTitle();
        AppUtils.sendEmail(context, to, subject, content);
    }

    /**
     * The first tap enters edit mode. The second tap restores the read-only views, switches the
     * button icon back, and saves by task kind. Both save methods also pop the back stack, so the
     * screen closes after saving.
     */
    private void toggleEditMode() {

        if (!editing) {
            editing = true;
            enterEditMode();
        } else {

            editing = false;
            setViewsVisibility(editableViews, false);
            setViewsVisibility(readOnlyViews, true);
            saveFab.setImageResource(R.drawable.ic_edit);

            if (serviceCall.serviceCall) {
                saveServiceCall();
            } else {
                saveMaintenance();
            }
        }
    }

    /**
     * Opens the reporter picker in place of this screen. The metaData and the header values go
     * into its arguments, and the task number is added only for service calls. This fragment is
     * passed as the picker's SubmitListener, and the transaction is added to the back stack so
     * Back returns here.
     */
    private void openReporterPicker() {

        Bundle arguments = new Bundle();
        arguments.putSerializable("metaData", serviceCall.metaData);
        arguments.putString(MaintenanceTaskFragment.KEY_TASK_DATE, initialDate);
        arguments.putString(MaintenanceTaskFragment.KEY_FACILITY_TITLE, facilityAndAction);
        arguments.putString(MaintenanceTaskFragment.KEY_BUILDING_ADDRESS, buildingAddress);
        arguments.putString(MaintenanceTaskFragment.KEY_FACILITY_ICON_NAME, iconName);
        if (serviceCall.serviceCall) {
            arguments.putString("taskNumber", serviceCall.taskNumber);
        }
        Fragment reporterFragment = new PersonnelOrReporterFragment(this, true, true);
        reporterFragment.setArguments(arguments);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, reporterFragment).addToBackStack("AddServiceCallReporterFragment").commit();

    }


    /**
     * Fills the reporter card from the task's reporter and hides empty fields. It wires the call,
     * WhatsApp and email buttons and the expand toggle, and sets up the delete menu. It expects
     * serviceCall.service.serviceCallData.reporter and metaData to be non-null.
     */
    private void showReporterDetails() {

        reporterCard.setVisibility(View.VISIBLE);

        List<View> viewsToHide = new ArrayList<>();
        final View extraContainer = reporterCard.findViewById(R.id.clExtra);
        menuButton = (ImageView) reporterCard.findViewById(R.id.ivMenu);
        ImageView email = (ImageView) reporterCard.findViewById(R.id.ivEmail);
        ImageView whatsapp = (ImageView) reporterCard.findViewById(R.id.ivWhatsApp);
        ImageView phone = (ImageView) reporterCard.findViewById(R.id.ivPhone);
        TextView relationshipText = (TextView) reporterCard.findViewById(R.id.tvPersonnelType);
        TextView nameText = (TextView) reporterCard.findViewById(R.id.tvPersonnelName);
        TextView mobileText = (TextView) reporterCard.findViewById(R.id.tvPhone1);
        TextView phoneText = (TextView) reporterCard.findViewById(R.id.tvPhone2);
        TextView emailText = (TextView) reporterCard.findViewById(R.id.tvEmail);
        // Stays empty when no reporter type's value equals reporter.entity. Otherwise it takes the
        // label of the first match.
        String relationshipLabel = "";
        for (Task.Option option : serviceCall.metaData.getReporterTypes()) {
            if (option.getValue().equals(serviceCall.service.serviceCallData.reporter.entity)) {
                relationshipLabel = option.getLabel();
                break;
            }
        }
        relationshipText.setText(relationshipLabel);
        nameText.setText(serviceCall.service.serviceCallData.reporter.name);
        Task.Service.ServiceCallData.Reporter reporter = serviceCall.service.serviceCallData.reporter;
        // without a mobile number the landline moves into the first phone line
        if (reporter.mobilePhone == null || reporter.mobilePhone.equals("null")) {

            // With no mobile number but a phone of "123", the first line shows "123" and the
            // second line is hidden. With neither number, both lines are hidden.
            if (reporter.phone == null || reporter.phone.equals("null")) {
                viewsToHide.add(mobileText);
            } else {
                mobileText.setText(reporter.phone);
            }
            viewsToHide.add(phoneText);
        } else {
            mobileText.setText(reporter.mobilePhone);
            if (reporter.phone == null || reporter.phone.equals("null")) {
                viewsToHide.add(phoneText);
            } else {
                phoneText.setText(reporter.phone);
            }
        }
        if (reporter.email == null || reporter.email.equals("null")) {
            viewsToHide.add(emailText);
        } else {
            emailText.setText(reporter.email);
        }
        // The add controls are hidden while a reporter is shown, and the extra section starts
        // collapsed. forceViewsVisibility has no null check, so each of these views must exist in
        // the layout.
        viewsToHide.add(addReporterButton);
        viewsToHide.add(addReporterCard);
        viewsToHide.add(extraContainer);
        forceViewsVisibility(viewsToHide, false);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneNumber = serviceCall.service.serviceCallData.reporter.mobilePhone;
                // A missing or empty mobile number falls back to the landline.
                phoneNumber = phoneNumber != null && phoneNumber.length() > 0 && !phoneNumber.equals("null") ? phoneNumber : serviceCall.service.serviceCallData.reporter.phone;
                dialPhone(phoneNumber);
            }
        });

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same fallback as the call button: the mobile number when it is usable,
                // otherwise the landline.
                String phoneNumber = serviceCall.service.serviceCallData.reporter.mobilePhone;
                phoneNumber = phoneNumber != null && phoneNumber.length() > 0 && !phoneNumber.equals("null") ? phoneNumber : serviceCall.service.serviceCallData.reporter.phone;
                sendWhatsApp(phoneNumber);

            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailDetails(serviceCall.service.serviceCallData.reporter.email);
            }
        });

        reporterCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card expands or collapses the extra section.
                extraContainer.setVisibility(extraContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

            }
        });

        // Outside edit mode the menu is made INVISIBLE rather than GONE, so the card layout keeps
        // its space.
        if (!editing) {
            menuButton.setVisibility(View.INVISIBLE);
        }
        // The popup offers a single delete action, which removes the reporter through
        // clearReporter.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, menuButton);
                popup.inflate(R.menu.action_options_delete_only_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.delete) {
                            clearReporter();
                        }
                        // Returns false, reporting the item as not consumed to the popup, after
                        // clearReporter has already run.
                        return false;
                    }
                });
                popup.show(); //showing popup menu
            }
        });

    }

    /**
     * Rebuilds every option list from metaData and preselects the task's current values by label.
     * This fragment is the selection listener, so choices are routed through onSpinnerItemSelected. If
     * one spinner throws, the ones set up after it are left unset. The order is location, urgency,
     * facility, then facility type.
     */
    private void populateSpinners() {


        // The lists are rebuilt on every call. The ArrayList casts below rely on these getters
        // building ArrayLists.
        locationOptions = getLocationNames();
        facilityTypeOptions = getFacilityTypeNames();
        facilityOptions = getFacilityNames();
        urgencyOptions = getUrgencyNames();

        try {
            // location
            locationSpinner.setupWithData(context, -1,
                    locationOptions, new MaintenanceSpinnerAdapter(context, (ArrayList<String>) locationOptions, -1), this);
            if (serviceCall.getFloorName() != null) {
                locationSpinner.setPositionByValue(serviceCall.getFloorName());
            }
            // urgency
            urgencySpinner.setupWithData(context, -1,
                    urgencyOptions, new MaintenanceSpinnerAdapter(context, (ArrayList<String>) urgencyOptions, -1), this);
            if (serviceCall.getPriorityLabel() != null) {
                urgencySpinner.setPositionByValue(serviceCall.getPriorityLabel());
            }
            // facility
            facilitySpinner.setupWithData(context, -1,
                    facilityOptions, new MaintenanceSpinnerAdapter(context, (ArrayList<String>) facilityOptions, -1), this);
            if (serviceCall.getFacilityName() != null) {
                facilitySpinner.setPositionByValue(serviceCall.getFacilityName());
            }
            // facility type
            facilityTypeSpinner.setupWithData(context, -1,
                    facilityTypeOptions, new MaintenanceSpinnerAdapter(context, (ArrayList<String>) facilityTypeOptions, -1), this);
            if (serviceCall.getFacilityCategoryName() != null) {
                facilityTypeSpinner.setPositionByValue(serviceCall.getFacilityCategoryName());
            }
        } catch (Exception exp) {
            // Only logged. The spinners already set up keep their data.
            exp.printStackTrace();
        }
    }

    /**
     * Sets the title of the host activity, so it needs the fragment to be attached.
     */
    private void setActionBarTitle(String title) {
        getActivity().setTitle(title);
    }

    /**
     * Shows the editable group and hides the read-only group. When the task has a service, it also
     * swaps the description text for the edit box. It shows the add-reporter button only when
     * there is no reporter with a real entityId, and it refills the spinners. The button then
     * shows the save icon.
     */
    private void enterEditMode() {

        setViewsVisibility(editableViews, true);
        setViewsVisibility(readOnlyViews, false);
        if (serviceCall.service != null) {
            fullDescriptionEdit.setVisibility(View.VISIBLE);
            fullDescriptionText.setVisibility(View.INVISIBLE);
            Task.Service.ServiceCallData.Reporter reporter = serviceCall.service.serviceCallData.reporter;
            if (reporter != null && reporter.entityId != null && !reporter.entityId.equals("null")) {

                setViewVisibility(addReporterButton, false);

            } else {

                setViewVisibility(addReporterButton, true);

            }


            populateSpinners();

        }
        saveFab.setImageResource(R.drawable.ic_save);

    }

    /**
     * Null views are skipped. Hiding uses GONE, so the view also gives up its space in the layout.
     */
    private void setViewVisibility(View view, boolean show) {

        if (view != null) {
            getView();
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * A null or empty list leaves everything unchanged.
     */
    private void setViewsVisibility(List<View> views, boolean show) {
        if (views == null || views.isEmpty()) {
            return;
        }

        for (View v : views) {
            setViewVisibility(v, show);
        }
    }

    /**
     * Unlike setViewsVisibility, this has no null check, so every entry must be a real view.
     */
    private void forceViewsVisibility(List<View> views, boolean show) {

        for (View v : views) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Works out which spinner fired by comparing the id of the selected item view's grandparent
     * with each card's id. On a match, position becomes that field's stored index, and with no
     * match nothing is stored.
     */
    @Override
    public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String value) {
        if (view != null) {
            int parentId = ((View) view.getParent().getParent()).getId();
            if (parentId == locationCard.getId()) {
                selectedLocationIndex = position;
            } else if (parentId == facilityTypeCard.getId()) {
                selectedFacilityTypeIndex = position;
            } else if (parentId == facilityCard.getId()) {
                selectedFacilityIndex = position;
            } else if (parentId == urgencyCard.getId()) {
                selectedUrgencyIndex = position;
            }
        } else {
            // no item view: restore the stored selections
            try {
                if (locationSpinner != null) {
                    // Each stored index is turned back into a label to reselect. An index outside
                    // its list throws, which is only logged, and the spinners after it are
                    // skipped.
                    locationSpinner.setPositionByValue(locationOptions.get(selectedLocationIndex));
                }
                if (facilityTypeSpinner != null) {
                    facilityTypeSpinner.setPositionByValue(facilityTypeOptions.get(selectedFacilityTypeIndex));
                }
                if (facilitySpinner != null) {
                    facilitySpinner.setPositionByValue(facilityOptions.get(selectedFacilityIndex));
                }
                if (urgencySpinner != null) {
                    urgencySpinner.setPositionByValue(urgencyOptions.get(selectedUrgencyIndex));
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Binds the header views shared by both layouts and fills the status, icon, address, title and
     * date. It then branches by task kind. Finally it wires the save button, the calendar icon and
     * the date listener, and logs the screen through AppUtils.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        taskNumberText = (TextView) getView().findViewById(R.id.tvTaskNumber);
        facilityAndActionText = (TextView) getView().findViewById(R.id.tvFacilityAndAction);
        buildingAddressText = (TextView) getView().findViewById(R.id.tvBuildingAddress);
        dateText = (TextView) getView().findViewById(R.id.tvDate);
        saveFab = (FloatingActionButton) getView().findViewById(R.id.fabIcon);
        facilityIcon = (ImageView) getView().findViewById(R.id.ivFacilityICon);
        detailsDateText = (TextView) getView().findViewById(R.id.tvDetailsDate);
        taskNumberDetailsText = (TextView) getView().findViewById(R.id.tvDetailsTaskNum);
        instructionText = (TextView) getView().findViewById(R.id.tvInstruction);
        reminderText = (TextView) getView().findViewById(R.id.tvDetailsReminder);
        calendarIcon = (ImageView) getView().findViewById(R.id.ivCalender);
        reminderArrow = (ImageView) getView().findViewById(R.id.ivDropDownArrow);
        reminderSpinner = (OxsManagerCustomSpinner) getView().findViewById(R.id.spinnerReminder);
        reminderContainer = getView().findViewById(R.id.clReminder);
        calendarView = (CalendarView) getView().findViewById(R.id.calendarView);
        statusText = (TextView) getView().findViewById(R.id.tvDetailsStatus);
        statusText.setText(serviceCall.status.label);
        // getIdentifier looks up the drawable by name in this package and returns 0 when none
        // matches.
        int imageResource = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        facilityIcon.setImageResource(imageResource);
        buildingAddressText.setText(buildingAddress);
        facilityAndActionText.setText(facilityAndAction);
        dateText.setText(selectedDate);
        if (serviceCall != null) {
            if (serviceCall.serviceCall) {
                taskNumberText.setText(serviceCall.taskNumber);
                setupServiceCallViews();
            } else {
                taskNumberText.setVisibility(View.GONE);
                setupMaintenanceViews();
            }
        }
        // Keeps the save icon when the view is rebuilt while editing is already on.
        if (editing) {
            saveFab.setImageResource(R.drawable.ic_save);
        }
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });

        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The calendar toggles only while editing, so in read-only mode the icon does
                // nothing.
                if (editing) {
                    setViewVisibility(calendarView, calendarView.getVisibility() != View.VISIBLE);
                }
            }
        });

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {

                // CalendarView months start at 0, hence month + 1, and values under 10 get a
                // leading zero. For example, day 5 of month index 2 gives "05.03." followed by the
                // year, which matches the "dd.MM.yyyy" pattern parsed below.
                selectedDate = (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "." + ((month + 1) < 10 ? "0" + (month + 1) : (month + 1)) + "." + year;
                detailsDateText.setText(selectedDate);
                // The calendar closes as soon as a day is picked.
                setViewVisibility(view, false);
                try {
                    // The pick is written to the task at once. The save methods parse selectedDate
                    // again when they run.
                    serviceCall.executionDate = selectedDate != null ? new SimpleDateFormat("dd.MM.yyyy").parse(selectedDate) : serviceCall.executionDate;
                } catch (ParseException exp) {
                    exp.printStackTrace();
                }

            }
        });
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    /**
     * Does nothing. This fragment reacts only to onSpinnerItemSelected.
     */
    @Override
    public void onValueSelected(String value, int position) {

    }

    /**
     * Does nothing. Spinner adapters are passed in directly when each spinner is set up.
     */
    @Override
    public void onAdapterReady(ArrayAdapter<String> adapter) {

    }

    /**
     * Dispatches taps by view id. A spinner frame opens its spinner on any tap, while adding a
     * reporter and toggling the date card work only in edit mode.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {


            case R.id.flLocation:
                locationSpinner.performClick();
                break;
            case R.id.flFacilityType:
                facilityTypeSpinner.performClick();
                break;
            case R.id.btnAddReporter:
            case R.id.clAddReporter:
                if (editing) {
                    openReporterPicker();
                }
                break;
            case R.id.flFacility:
                facilitySpinner.performClick();
                break;
            case R.id.flUrgency:
                urgencySpinner.performClick();
                break;
            case R.id.clDestinationDate:
                if (editing) {
                    calendarView.setVisibility(calendarView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
                break;
            case R.id.fabIcon:
                toggleEditMode();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing. Stored selections keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The message is the task-kind title, a space, the task number, a newline and the task title.
     * The phone error string is passed along as the text used when WhatsApp cannot be opened.
     */
    public void sendWhatsApp(String phone) {

        String message = getString(serviceCall.serviceCall ? R.string.service_call_title : R.string.maintenance_task_title) + " " + serviceCall.taskNumber + "\n" + serviceCall.getTitle();
        String noWhatsAppText = getString(R.string.call_phone_numner_error);
        AppUtils.openWhatsApp(context, phone, message, noWhatsAppText);
    }

    /**
     * Reads the header values and the Task from the arguments, and selectedDate starts equal to
     * the task date. An exception while reading is only logged, so fields read before it keep
     * their values. OxsManager.initialize is then called with a callback whose three handlers do
     * nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        Bundle args = getArguments();
        if (args != null) {
            try {
                buildingAddress = args.getString(MaintenanceTaskFragment.KEY_BUILDING_ADDRESS);
                facilityAndAction = args.getString(MaintenanceTaskFragment.KEY_FACILITY_TITLE);
                initialDate = args.getString(MaintenanceTaskFragment.KEY_TASK_DATE);
                selectedDate = initialDate;
                iconName = args.getString(MaintenanceTaskFragment.KEY_FACILITY_ICON_NAME);
                serviceCall = (Task) args.getSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onEvent(JSONObject event) {

            }
        });
    }

    @Override
    public void submit(Task.Service.ServiceCallData.Reporter reporter) {
        // Stores the reporter on the task only. When the back stack returns to this fragment its
        // view is rebuilt, and setupServiceCallViews then shows the stored reporter.
        serviceCall.service.serviceCallData.reporter = reporter;
    }

    /**
     * Pops the top back-stack entry at once instead of queuing the pop.
     */
    public void goBack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * The layout is chosen by the task's serviceCall flag, so onCreate must already have set
     * serviceCall.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = serviceCall.serviceCall ? inflater.inflate(R.layout.fragment_service_call_details, container, false) : inflater.inflate(R.layout.fragment_maintenance_details, container, false);
        getArguments();
        return view;
    }


}
