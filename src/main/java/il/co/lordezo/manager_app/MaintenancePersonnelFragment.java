/*
 * Shows everyone assigned to one task (responsible parties, handlers and providers) in one list,
 * and lets the user add, remove and contact them. task.personnel keeps three separate groups.
 * rebuildStaffList flattens them into staffList as Task.Detail rows tagged 0, 1 or 2, and the
 * adapter shows those rows. Additions arrive through the three Selected callbacks, while deletion
 * goes through a confirm dialog that reads selectedStaff. Each change edits one group in place
 * after copying it, then sends only that group through its own submit call; success adopts the
 * server's personnel, failure puts the copy back, and both rebuild staffList.
 */
package il.co.lordezo.manager_app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import il.co.lordezo.core.OxsManager;

import app.billing.Task;

import app.ui.MaintenanceTaskFragment;

import callbacks.ApiCallback;
import callbacks.TaskCallback;

import java.util.ArrayList;
import java.util.List;

import network.ApiError;

import org.json.JSONObject;

import app.listeners.MaintenancePresenter;

public class MaintenancePersonnelFragment extends Fragment implements View.OnClickListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        PersonnelAdapter.PersonnelListener {
    private Context context;
    /**
     * Read from the arguments in onCreate; onViewCreated, rebuildStaffList and every action
     * dereference it, so the KEY_MAINTENANCE argument must be present.
     */
    private Task task;
    private PersonnelAdapter adapter;
    private RecyclerView personnelView;
    private FloatingActionButton addPersonnelButton;
    private TextView
            facilityAndActionView,
            taskNumberView,
            buildingAddressView,
            dateView,
            notFoundView;
    private OxsManager api;
    private ImageView iconView;
    private String
            facilityTitle,
            buildingAddress,
            taskDate,
            facilityIconName;
    /**
     * Display labels loaded from a string array resource in onViewCreated and passed to the
     * adapter's constructor.
     */
    private String[] personnelTypes;
    /**
     * Once created, this list is cleared and refilled by rebuildStaffList rather than replaced, so
     * the instance given to the adapter stays the same.
     */
    private List<Task.Detail>
            staffList;
    /**
     * Row awaiting delete confirmation; only onDeleteClicked sets it, and only to a non-null row.
     */
    private Task.Detail selectedStaff;

    public MaintenancePersonnelFragment() {
    }

    public MaintenancePersonnelFragment(MaintenancePresenter presenter) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        Bundle data = getArguments();
        // Without arguments, the header strings and task all stay null.
        if (data != null) {
            // A failure here is only printed. Fields assigned before the failing call keep their
            // values and the later ones stay null.
            try {
                buildingAddress = data.getString(MaintenanceTaskFragment.KEY_BUILDING_ADDRESS);
                facilityTitle = data.getString(MaintenanceTaskFragment.KEY_FACILITY_TITLE);
                taskDate = data.getString(MaintenanceTaskFragment.KEY_TASK_DATE);
                facilityIconName = data.getString(MaintenanceTaskFragment.KEY_FACILITY_ICON_NAME);
                task = (Task) data.getSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The callbacks given here do nothing; each submit below reports through its own
        // TaskCallback.
        api = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(ApiError apiError) {

            }

            @Override
            public void onEvent(JSONObject result) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maintenance_personnel, container, false);
        getArguments();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        facilityAndActionView = getView().findViewById(R.id.tvFacilityAndAction);
        taskNumberView = getView().findViewById(R.id.tvTaskNumber);
        buildingAddressView = getView().findViewById(R.id.tvBuildingAddress);
        dateView = getView().findViewById(R.id.tvDate);
        iconView = getView().findViewById(R.id.ivFacilityICon);
        personnelView = getView().findViewById(R.id.rvPersonnel);
        notFoundView = getView().findViewById(R.id.tvNotFoundMsg);
        addPersonnelButton = getView().findViewById(R.id.fabAddPersonnel);
        notFoundView.setVisibility(View.INVISIBLE);
        // Resolves the drawable by the name passed in the arguments; getIdentifier returns 0 when
        // no drawable of that name exists.
        int resId = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
        iconView.setImageResource(resId);
        buildingAddressView.setText(buildingAddress);
        facilityAndActionView.setText(facilityTitle);
        dateView.setText(taskDate);
        addPersonnelButton.setOnClickListener(this);
        // Service calls show their task number; for other tasks the row is removed from the layout
        // with GONE.
        if (task.serviceCall) {
            taskNumberView.setText(task.taskNumber);
        } else {
            taskNumberView.setVisibility(View.GONE);
        }
        // Must be loaded before setupRecyclerView, which hands it to the adapter.
        personnelTypes = getResources().getStringArray(R.array.maintenance_personnel_types_for_display);
        // staffList has to exist before updateEmptyState and the adapter constructor, which both
        // read it.
        rebuildStaffList();
        updateEmptyState(staffList);

        setupRecyclerView();
        updateTitle();

        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());
    }

    private void updateTitle() {
        getActivity().setTitle(getString(R.string.detailed_maintenance_staff_title));
    }

    private void setupRecyclerView() {
        adapter = new PersonnelAdapter(staffList, personnelTypes, context, true);
        personnelView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        personnelView.setLayoutManager(layoutManager);
        personnelView.setHasFixedSize(true);
        personnelView.setItemViewCacheSize(20);
        personnelView.setDrawingCacheEnabled(true);
        personnelView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        adapter.setListener(this);
    }

    /**
     * Returns true for a null or zero-size list, which hides the RecyclerView (INVISIBLE keeps its
     * space) and shows the message. Callers use the result to skip refreshing the adapter.
     */
    private boolean updateEmptyState(List<Task.Detail> data) {
        boolean noData = (data == null || data.size() == 0) ? true : false;
        personnelView.setVisibility(noData ? View.INVISIBLE : View.VISIBLE);
        notFoundView.setVisibility(noData ? View.VISIBLE : View.INVISIBLE);
        return noData;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabAddPersonnel) {
            openAddPersonnel();
        }
    }

    /**
     * Passes the header strings and task.metaData to the add screen. No existing row is passed,
     * because this screen only adds assignments and never edits one.
     */
    private void openAddPersonnel() {
        Bundle args = new Bundle();
        args.putString("taskDate", taskDate);
        args.putString("facilityTitle", facilityTitle);
        args.putString("buildingAddress", buildingAddress);
        args.putString("facilityIconName", facilityIconName);
        if (task.serviceCall)
            args.putString("taskNumber", task.taskNumber);
        args.putSerializable("metaData", task.metaData);
        // This fragment goes to the add screen's constructor; it implements
        // PersonnelAdapter.PersonnelListener.
        NewMaintenancePersonnelFragment newMaintenancePersonnelFragment = new NewMaintenancePersonnelFragment(this);
        newMaintenancePersonnelFragment.setArguments(args);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, newMaintenancePersonnelFragment)
                .addToBackStack("AddMaintenancePersonnelFragment")
                .commit();
    }

    /**
     * Rows come out as all responsible parties, then handlers, then providers, each in its group's
     * order; for example, one responsible and two providers give rows typed 0, 2, 2. Each row
     * carries the party's id, name, phone and email, with null in the fifth argument.
     */
    private void rebuildStaffList() {
        // Generate one list with all types (0 = responsible, 1 = handler, 2 = provider)
        if (staffList != null) {
            staffList.clear();
        } else {
            staffList = new ArrayList<>();
        }
        // Null and empty groups are both skipped, so a task with no personnel yields an empty
        // list.
        if (task.personnel.responsible != null && !task.personnel.responsible.isEmpty()) {
            for (Task.Assignment.Responsible responsible: task.personnel.responsible) {
                staffList.add(new Task.Detail(0,
                        responsible.party.id,
                        responsible.party.name,
                        responsible.party.phone,
                        null,
                        responsible.party.email));
            }
        }
        if (task.personnel.handling != null && !task.personnel.handling.isEmpty()) {
            for (Task.Assignment.Handling handling : task.personnel.handling) {
                staffList.add(new Task.Detail(1,
                        handling.party.id,
                        handling.party.name,
                        handling.party.phone,
                        null,
                        handling.party.email));
            }
        }
        if (task.personnel.provider != null && !task.personnel.provider.isEmpty()) {
            for (Task.Assignment.Provider provider : task.personnel.provider) {
                // Providers carry their details in contact, while the other two groups use party.
                staffList.add(new Task.Detail(2,
                        provider.contact.id,
                        provider.contact.name,
                        provider.contact.phone,
                        null,
                        provider.contact.email));
            }
        }
    }


    @Override
    public void onResponsiblePartySelected(Task.Assignment.Responsible.ResponsibleParty item) {
        // The copy is taken before the add, so restore can put the group back exactly as it was if
        // the submit fails.
        List<Task.Assignment.Responsible> before = new ArrayList<>(task.personnel.responsible);
        task.personnel.responsible.add(new Task.Assignment.Responsible(item));
        saveResponsibles(task.personnel.responsible, before, getString(R.string.maintenance_add_new_responsible_success_msg));
    }

    @Override
    public void onProviderSelected(Task.Contact contact) {
        // The whole provider list goes through submitTaskProviders.
        List<Task.Assignment.Provider> before = new ArrayList<>(task.personnel.provider);
        // The new provider is appended to the task's group before the submit, so the list sent to
        // the server already contains it.
        task.personnel.provider.add(new Task.Assignment.Provider(contact));
        saveProviders(task.personnel.provider, before, getString(R.string.maintenance_add_new_provider_success_msg));
    }

    @Override
    public void onEmailClicked(Task.Detail staff) {
        // A null staff entry is ignored. rebuildStaffList stores the email in the address slot,
        // which is also the one the list shows as the email.
        if (staff != null) {
            sendEmail(staff.getAddress());
        }
    }

    @Override
    public void onHandlerPartySelected(Task.Assignment.Handling.HandlerParty item) {
        // The whole handling list goes through submitTaskHandling.
        List<Task.Assignment.Handling> before = new ArrayList<>(task.personnel.handling);
        // The new handler is appended to the task's group before the submit, so the list sent to
        // the server already contains it.
        task.personnel.handling.add(new Task.Assignment.Handling(item));
        saveHandlers(task.personnel.handling, before, getString(R.string.maintenance_add_new_handler_success_msg));
    }

    @Override
    public void onPhoneClicked(Task.Detail staff) {
        // A null row is ignored; dialPhone checks the number itself.
        if (staff != null) {
            String phone = staff.getPhone();
            dialPhone(phone);
        }
    }

    @Override
    public void onWhatsAppClicked(Task.Detail staff) {
        String phone = staff.getPhone();
        sendWhatsApp(phone);
    }

    public void sendWhatsApp(String phone) {
        // Body is the task kind's title, a space, the task number, a newline and task.getTitle();
        // for a maintenance task numbered A1 this gives the maintenance title, " A1", then the
        // task title on the next line.
        String body = getString(task.serviceCall ? R.string.service_call_title : R.string.maintenance_task_title) +
                " " +
                task.taskNumber +
                "\n" +
                task.getTitle();
        AppUtils.openWhatsApp(context, phone, body, getString(R.string.call_phone_numner_error));
    }

    @Override
    public void onDeleteClicked(Task.Detail staff) {
        // Nothing is removed here; the dialog's onPositiveClicked does the removal through
        // selectedStaff.
        if (staff != null) {
            selectedStaff = staff;
            AppUtils.showConfirmDialog(getActivity(),
                    getString(R.string.maintenance_delete_personnel_title),
                    getString(R.string.maintenance_sure_to_delete_personnel_msg),
                    getString(R.string.generic_yes),
                    getString(R.string.generic_no),
                    this);
        }
    }

    @Override
    public void onPositiveClicked() {
        // selectedStaff is set here because onDeleteClicked shows this dialog only for a non-null
        // row.
        removeStaffEntry(selectedStaff);
    }

    @Override
    public void onNegativeClicked() {
        // Do nothing
    }

    /**
     * The row's type code picks the group, and the first assignment whose id equals the row's id
     * is removed; for example, a type 2 row with id X removes the first provider whose contact.id
     * equals X. If nothing matches, the unchanged group is still submitted. A type other than 0, 1
     * or 2 does nothing.
     */
    private void removeStaffEntry(Task.Detail staff) {
        switch (staff.getType()) {
            case 0:
                int index = -1;
                for (int i = 0; i < task.personnel.responsible.size(); i++) {
                    if (task.personnel.responsible.get(i).party.id.equals(staff.getId())) {
                        index = i;
                        break;
                    }
                }
                // The copy is taken after the search but before the removal, so it still holds the
                // entry about to be removed.
                List<Task.Assignment.Responsible> responsiblesBefore = new ArrayList<>(task.personnel.responsible);
                if (index != -1) {
                    task.personnel.responsible.remove(index);
                }
                saveResponsibles(task.personnel.responsible, responsiblesBefore, getString(R.string.maintenance_delete_responsible_success_msg));
                break;
            case 1:
                // index is declared in case 0 and reused here, because all cases of a switch share
                // one scope.
                index = -1;
                for (int i = 0; i < task.personnel.handling.size(); i++) {
                    if (task.personnel.handling.get(i).party.id.equals(staff.getId())) {
                        index = i;
                        break;
                    }
                }
                List<Task.Assignment.Handling> handlersBefore = new ArrayList<>(task.personnel.handling);
                if (index != -1) {
                    task.personnel.handling.remove(index);
                }
                saveHandlers(task.personnel.handling, handlersBefore, getString(R.string.maintenance_delete_handler_success_msg));
                break;
            case 2:
                index = -1;
                for (int i = 0; i < task.personnel.provider.size(); i++) {
                    if (task.personnel.provider.get(i).contact.id.equals(staff.getId())) {
                        index = i;
                        break;
                    }
                }
                List<Task.Assignment.Provider> providersBefore = new ArrayList<>(task.personnel.provider);
                if (index != -1) {
                    task.personnel.provider.remove(index);
                }
                saveProviders(task.personnel.provider, providersBefore, getString(R.string.maintenance_delete_provider_success_msg));
                break;
        }
    }

    /**
     * A failed save: the group gets back its entries from before the change, the list is rebuilt
     * from it, and the server's error is shown.
     */
    private <T> void restore(List<T> group, List<T> before, ApiError apiError) {
        // The group is refilled in place, so the list inside task.personnel that the caller
        // changed goes back to its earlier entries.
        group.clear();
        group.addAll(before);
        rebuildStaffList();
        // The rebuilt list is pushed to the adapter only when it has rows; otherwise
        // updateEmptyState has already shown the empty message.
        if (!updateEmptyState(staffList)) {
            refreshStaffDelayed(staffList);
        }
        AppUtils.showMessageDialogFromActivity(getActivity(), apiError.message, 2000, true);
    }

    /**
     * The three save methods behave the same way. On success they take the server's personnel
     * into the task this screen was given, which the task screen hands on again, and rebuild
     * staffList from the result. The adapter is refreshed only when
     * the rebuilt list is not empty. On failure the group is restored, so the task and the list
     * keep what the server has (see restore).
     */
    private void saveHandlers(final List<Task.Assignment.Handling> handlers, final List<Task.Assignment.Handling> before, final String successMsg) {
        // Only the handling group is sent, together with the service-call flag, the task number
        // and the building id.
        api.submitTaskHandling(task.serviceCall,
                handlers,
                task.taskNumber,
                task.buildingId,
                new TaskCallback() {
                    @Override
                    public void onError(ApiError apiError) {
                        restore(handlers, before, apiError);
                    }

                    @Override
                    public void onDone() {

                    }

                    @Override
                    public void onTaskLoaded(Task updatedTask) {
                        // The whole personnel object is replaced, so the other two groups also
                        // take the server's version. The handlers and before lists captured here
                        // no longer belong to the task.
                        task.personnel = updatedTask.personnel;
                        // staffList is derived from task.personnel, so it must be rebuilt before
                        // the empty check.
                        rebuildStaffList();
                        if (!updateEmptyState(staffList)) {
                            refreshStaffDelayed(staffList);
                        }
                        AppUtils.showMessageDialogFromActivity(getActivity(), successMsg, 2000, false);
                    }
                });
    }

    private void saveProviders(final List<Task.Assignment.Provider> providers, final List<Task.Assignment.Provider> before, final String successMsg) {
        // The whole provider group is sent; the callback's error branch restores this same list
        // instance, which the caller changed.
        api.submitTaskProviders(task.serviceCall,
                providers,
                task.taskNumber,
                task.buildingId,
                new TaskCallback() {
                    @Override
                    public void onError(ApiError apiError) {
                        restore(providers, before, apiError);
                    }

                    @Override
                    public void onDone() {

                    }

                    @Override
                    public void onTaskLoaded(Task updatedTask) {
                        // All three groups come from the server's task, not only the provider
                        // group that was sent.
                        task.personnel = updatedTask.personnel;
                        rebuildStaffList();
                        if (!updateEmptyState(staffList)) {
                            refreshStaffDelayed(staffList);
                        }
                        AppUtils.showMessageDialogFromActivity(getActivity(), successMsg, 2000, false);
                    }
                });
    }

    private void saveResponsibles(final List<Task.Assignment.Responsible> responsibles, final List<Task.Assignment.Responsible> before, final String successMsg) {
        // The whole responsible group is sent; the callback's error branch restores this same list
        // instance, which the caller changed.
        api.submitTaskResponsible(task.serviceCall,
                responsibles,
                task.taskNumber,
                task.buildingId,
                new TaskCallback() {
                    @Override
                    public void onError(ApiError apiError) {
                        restore(responsibles, before, apiError);
                    }

                    @Override
                    public void onDone() {

                    }

                    @Override
                    public void onTaskLoaded(Task updatedTask) {
                        // All three groups come from the server's task, not only the responsible
                        // group that was sent.
                        task.personnel = updatedTask.personnel;
                        rebuildStaffList();
                        if (!updateEmptyState(staffList)) {
                            refreshStaffDelayed(staffList);
                        }
                        AppUtils.showMessageDialogFromActivity(getActivity(), successMsg, 2000, false);
                    }
                });
    }

    private void refreshStaffDelayed(final List<Task.Detail> staff) {
        // The adapter update is posted to the main looper with a 100 ms delay, so it runs on the
        // UI thread whichever thread delivered the save callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setItems(staff);
                } else {
                    adapter.clearItems();
                    adapter.addItems(staff);
                }
            }
        }, 100);
    }

    private void sendEmail(String email) {
        // Body is the task kind's title followed by a space and the task number; task.getTitle()
        // is passed to AppUtils.sendEmail as a separate argument.
        String body = getString(task.serviceCall ? R.string.service_call_title : R.string.maintenance_task_title) +
                " " +
                task.taskNumber;
        AppUtils.sendEmail(context,
                email,
                body,
                task.getTitle());
    }

    /**
     * An invalid number and any exception from starting the dialer both end in the same toast.
     */
    private void dialPhone(String phone) {
        try {
            if (AppUtils.isValidPhone(phone)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call; Uri.fromParts builds the tel: URI from the raw number.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
        }
    }
}
