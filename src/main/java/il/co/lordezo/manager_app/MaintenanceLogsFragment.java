/*
 * Lists the treatment log entries of one task and routes adding, editing and deleting through a
 * separate editor screen and a confirmation dialog. onCreate reads the header strings and the
 * serialized task from the fragment arguments. onViewCreated binds them to the header and builds
 * the RecyclerView over task.treatment.log. Each change edits that list first; saveLogChange then
 * submits the whole task and, on success, takes the server's treatment and refreshes the adapter
 * after a short delay. selectedLog links the editor, the delete dialog and the callbacks that
 * follow them.
 */
package il.co.lordezo.manager_app;

import android.content.Context;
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

import app.ui.MaintenanceLogAdapter;
import app.ui.MaintenanceTaskFragment;
import app.ui.SpecificLogFragment;

import callbacks.ApiCallback;
import callbacks.TaskCallback;

import java.util.List;

import network.ApiError;

import org.json.JSONObject;

import app.listeners.LogListener;
import app.listeners.MaintenancePresenter;

/**
 * Shows the treatment logs of one task and lets the user add, edit and delete them. Every change
 * goes into task.treatment.log first, and then the whole task is submitted as a draft.
 */
public class MaintenanceLogsFragment extends Fragment implements View.OnClickListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        LogListener {
    private Context context;
    /**
     * Read from the arguments in onCreate and dereferenced by onViewCreated and every action, so
     * the KEY_MAINTENANCE argument must be present.
     */
    private Task task;
    private MaintenanceLogAdapter adapter;
    private RecyclerView logsView;
    private FloatingActionButton addLogButton;
    private TextView
            facilityAndActionView,
            taskNumberView,
            buildingAddressView,
            dateView,
            titleView,
            notFoundView;
    private OxsManager api;
    private ImageView iconView;
    private String
            facilityTitle,
            buildingAddress,
            taskDate,
            facilityIconName;
    /**
     * Entry that the editor or the delete dialog acts on: null for a new entry from the add
     * button, set by onEdit and onDelete, and set by addLog to the entry just appended.
     */
    private Task.Comment selectedLog;

    public MaintenanceLogsFragment() {
    }

    public MaintenanceLogsFragment(MaintenancePresenter presenter) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        Bundle data = getArguments();
        // Without arguments, the header strings and task all stay null.
        if (data != null) {
            // A failure here is only printed. Fields assigned before the failing call keep their
            // values and the later ones stay null; for example, a non-Task value under
            // KEY_MAINTENANCE fails the cast and leaves task null.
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
        // The callbacks given here do nothing; the save in this screen reports through its own
        // TaskCallback instead.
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
        View view = inflater.inflate(R.layout.fragment_maintenance_logs, container, false);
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
        logsView = getView().findViewById(R.id.rvLogs);
        notFoundView = getView().findViewById(R.id.tvNotFoundMsg);
        addLogButton = getView().findViewById(R.id.fabAddLog);
        titleView = getView().findViewById(R.id.tvTitle);
        notFoundView.setVisibility(View.INVISIBLE);
        // Resolves the drawable by the name passed in the arguments; getIdentifier returns 0 when
        // no drawable of that name exists.
        int resId = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
        iconView.setImageResource(resId);
        buildingAddressView.setText(buildingAddress);
        facilityAndActionView.setText(facilityTitle);
        dateView.setText(taskDate);
        addLogButton.setOnClickListener(this);
        // Service calls show their task number and use service-call wording for the empty message
        // and the title. Other tasks remove the number row with GONE, so it takes no space.
        if (task.serviceCall) {
            taskNumberView.setText(task.taskNumber);
            notFoundView.setText(getString(R.string.service_call_logs_not_found_msg));
            titleView.setText(getString(R.string.service_call_treatment_log_title));
        } else {
            taskNumberView.setVisibility(View.GONE);
        }
        // Chooses between the list and the not-found message; the adapter is attached afterwards
        // whatever the result.
        updateEmptyState(task.treatment.log);

        setupRecyclerView();
        updateTitle();

        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());
    }

    private void updateTitle() {
        getActivity().setTitle(getString(task.serviceCall ? R.string.service_call_treatment_log_title : R.string.detailed_maintenance_logs_title));
    }

    private void setupRecyclerView() {
        // The adapter starts on task.treatment.log; after a successful save, refreshLogsDelayed
        // passes it the list that came back from the server.
        adapter = new MaintenanceLogAdapter(task.treatment.log, context);
        logsView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        logsView.setLayoutManager(layoutManager);
        logsView.setHasFixedSize(true);
        logsView.setItemViewCacheSize(20);
        logsView.setDrawingCacheEnabled(true);
        logsView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        adapter.setListener(this);
    }

    /**
     * Returns true for a null or zero-size list, which hides the RecyclerView (INVISIBLE keeps its
     * space) and shows the message. Callers use the result to skip refreshing the adapter when
     * there is nothing to show.
     */
    private boolean updateEmptyState(List<Task.Comment> data) {
        boolean noData = (data == null || data.size() == 0) ? true : false;
        logsView.setVisibility(noData ? View.INVISIBLE : View.VISIBLE);
        notFoundView.setVisibility(noData ? View.VISIBLE : View.INVISIBLE);
        return noData;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabAddLog) {
            // Clear the previously selected log
            selectedLog = null;
            openLogEditor();
        }
    }

    /**
     * Replaces this screen with the editor. The task number is added only for service calls and
     * the "log" argument only when selectedLog is set, so the add button opens the editor without
     * it.
     */
    private void openLogEditor() {
        Bundle args = new Bundle();
        args.putString("taskDate", taskDate);
        args.putString("facilityTitle", facilityTitle);
        args.putString("buildingAddress", buildingAddress);
        args.putString("facilityIconName", facilityIconName);
        if (task.serviceCall)
            args.putString("taskNumber", task.taskNumber);
        if (selectedLog != null)
            args.putSerializable("log", selectedLog);

        // This fragment goes to the editor's constructor; it implements LogListener, whose addLog
        // and updateLog are handled below.
        SpecificLogFragment specificLogFragment = new SpecificLogFragment(this);
        specificLogFragment.setArguments(args);
        // The back stack entry lets Back return from the editor to this list.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, specificLogFragment)
                .addToBackStack("AddOrEditMaintenanceLogFragment")
                .commit();
    }

    @Override
    public void onEdit(Task.Comment log) {
        selectedLog = log;
        openLogEditor();
    }

    private void refreshLogsDelayed(final List<Task.Comment> logs) {
        // The adapter update is posted to the main looper with a 100 ms delay, so it runs on the
        // UI thread whichever thread delivered the save callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setLogs(logs);
                } else {
                    adapter.clearLogs();
                    adapter.addLogs(logs);
                }
            }
        }, 100);
    }

    @Override
    public void onDelete(final Task.Comment log) {
        this.selectedLog = log;
        AppUtils.showConfirmDialog(getActivity(),
                getString(R.string.maintenance_delete_log_title),
                getString(R.string.maintenance_sure_to_delete_log_msg),
                getString(R.string.generic_yes),
                getString(R.string.generic_no),
                this);
    }

    /**
     * Submits the whole task, with its log list already changed, as a draft. On failure a toast
     * shows the add-failed message for every kind of change, and the local list keeps the change.
     */
    private void saveLogChange(final String successMsg) {
        api.submitTaskDraft(task, new TaskCallback() {
            @Override
            public void onError(ApiError apiError) {
                Toast.makeText(context, getString(R.string.maintenance_add_new_log_failed_msg), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDone() {

            }

            @Override
            public void onTaskLoaded(Task updatedTask) {
                // The server's treatment goes into the task this screen was given, which the task
                // screen hands on again, so a saved log keeps its id there.
                task.treatment = updatedTask.treatment;
                // When the server's log is empty, updateEmptyState has already shown the not-found
                // message, so the adapter is left as it is.
                if (!updateEmptyState(task.treatment.log)) {
                    refreshLogsDelayed(task.treatment.log);
                }
                AppUtils.showMessageDialogFromActivity(getActivity(), successMsg, 2000, false);
            }
        });
    }

    @Override
    public void updateLog(Task.Comment log) {
        // Only the text is copied, onto every entry whose id matches selectedLog. selectedLog must
        // already have been set by onEdit.
        for (Task.Comment entry : task.treatment.log) {
            if (entry.id == selectedLog.id) {
                entry.text = log.text;
            }
        }
        saveLogChange(getString(R.string.maintenance_edit_log_success_msg));
    }

    @Override
    public void addLog(Task.Comment log) {
        // The entry is appended at the end of the list before the submit, so the draft sent to the
        // server already contains it.
        selectedLog = log;
        task.treatment.log.add(log);
        saveLogChange(getString(R.string.maintenance_add_new_log_success_msg));
    }

    @Override
    public void onPositiveClicked() {
        // List.remove(Object) drops the first entry that equals selectedLog. If none matches, the
        // list is unchanged and the draft is still submitted.
        task.treatment.log.remove(selectedLog);
        saveLogChange(getString(R.string.maintenance_delete_log_success_msg));
    }

    @Override
    public void onNegativeClicked() {
        // Do nothing
    }

}
