/*
 * Shows the header of one maintenance task: icon, title, address, date and, for service calls, the
 * task number. It also opens the task's section screens and carries out the close, complete and
 * update requests they send back through MaintenancePresenter. onCreate reads the task from the
 * arguments and creates the OxsManager service. onViewCreated, which the lifecycle runs later,
 * fills the header from that task. onClick packs the header strings and the task into a Bundle for
 * the chosen section, which replaces this screen on the back stack. Closing or completing shows
 * the message, tells the TaskListener and pops back. Updating shows a progress overlay until the
 * reply arrives.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.billing.Task;
import app.billing.TaskSummary;

import callbacks.ApiCallback;
import callbacks.TaskCallback;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.CloseMaintenanceTaskFragment;
import il.co.lordezo.manager_app.MaintenanceBudgetFragment;
import il.co.lordezo.manager_app.MaintenanceLogsFragment;
import il.co.lordezo.manager_app.MaintenancePersonnelFragment;
import il.co.lordezo.manager_app.MaintenancePhotosDocumentsFragment;
import il.co.lordezo.manager_app.R;
import il.co.lordezo.manager_app.ServiceCallDetailsFragment;

import network.ApiError;

import org.json.JSONObject;

import app.listeners.MaintenancePresenter;
import app.listeners.TaskListener;

@SuppressLint("ValidFragment")
public class MaintenanceTaskFragment extends Fragment implements View.OnClickListener, MaintenancePresenter {
    /**
     * These are the argument keys shared with the dialogs and section screens. The task number
     * goes out under the plain key "taskNumber" instead.
     */
    public static String KEY_FACILITY_ICON_NAME = "FACILITY_ICON_NAME";
    public static String KEY_MAINTENANCE = "MAINTENANCE";
    public static String KEY_FULL_MAINTENANCE = "FULL_MAINTENANCE";
    public static String KEY_BUILDING_ADDRESS = "BUILDING_ADDRESS";
    public static String KEY_TASK_DATE = "TASK_DATE";
    public static String KEY_FACILITY_TITLE = "FACILITY_TITLE";

    /**
     * When the screen is opened from a summary, taskRecord.parentTask and task are the same
     * object. updateTask keeps them the same after a reload.
     */
    private transient TaskSummary taskRecord;
    private transient Task task;
    private Context context;

    /**
     * These are set in onViewCreated from the task and forwarded unchanged to each section screen
     * by onClick.
     */
    private String facilityAndAction;
    private String buildingAddress;
    private String taskDate;
    private String facilityIconName;

    private TextView facilityAndActionText;
    private TextView buildingAddressText;
    private TextView dateText;
    private TextView taskNumberText;
    private TextView detailsTitleText;

    private ImageView facilityIcon;

    /**
     * This is created in onCreate. closeTask and completeTask skip work while it is null, but
     * updateTask uses it directly.
     */
    private OxsManager maintenanceService;
    private View closeTaskButton;

    private FrameLayout progressBarHolder;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    private View statusLayout;
    private View logsLayout;
    private View personnelLayout;
    private View budgetLayout;
    private View documentsLayout;
    public TaskListener listener;


    public MaintenanceTaskFragment() {
    }

    /**
     * The listener is set only by this constructor. With the empty constructor it stays null
     * unless the public field is assigned; a close then goes through without telling anyone.
     */
    @SuppressLint("ValidFragment")
    public MaintenanceTaskFragment(TaskListener listener) {
        this.listener = listener;
    }

    private void showCloseTaskDialog() {
        Bundle bundle = new Bundle();
        // The dialog gets the full Task under KEY_FULL_MAINTENANCE, not the summary. It also
        // receives this fragment, through which it can reach this class's MaintenancePresenter
        // methods.
        bundle.putSerializable(KEY_FULL_MAINTENANCE, task);

        CloseMaintenanceTaskFragment newFragment = new CloseMaintenanceTaskFragment(this);
        newFragment.setArguments(bundle);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        newFragment.show(getActivity().getSupportFragmentManager(), "CloseMaintenanceTaskDialogFragment");
    }

    private void replaceFragment(Fragment fragment, Bundle bundle, String key) {
        fragment.setArguments(bundle);

        // Because the transaction is added to the back stack under key, back navigation or
        // navigateBack returns to this screen with its view rebuilt.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(key)
                .commit();
    }

    private void setProgressVisible(boolean visible) {
        if (visible) {
            // Each call builds a new 200 ms fade and attaches it to the holder before changing
            // visibility. GONE also frees the overlay's layout space.
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);

            progressBarHolder.setAnimation(fadeInAnimation);
            progressBarHolder.setVisibility(View.VISIBLE);
        } else {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(200);
            progressBarHolder.setAnimation(fadeOutAnimation);
            progressBarHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Service calls show the title string, a space and the task number, so task number 42 gives
     * the title followed by " 42". Other tasks show the facility name.
     */
    private void updateTitle() {
        // Without a task the title stays as it was, like the header views.
        if (task == null) {
            return;
        }
        getActivity().setTitle(task.service != null ?
                getString(R.string.service_call_task_number_title) + " " + task.taskNumber : task.getFacilityName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is already the view returned by onCreateView here, so the views are found
        // again each time the view is recreated.
        taskNumberText = getView().findViewById(R.id.tvTaskNumber);
        facilityAndActionText = getView().findViewById(R.id.tvFacilityAndAction);
        buildingAddressText = getView().findViewById(R.id.tvBuildingAddress);
        dateText = getView().findViewById(R.id.tvDate);
        closeTaskButton = getView().findViewById(R.id.btnCloseTask);
        facilityIcon = getView().findViewById(R.id.ivFacilityICon);
        progressBarHolder = getView().findViewById(R.id.progressBarHolder);
        detailsTitleText = getView().findViewById(R.id.tvDetailsTitle);

        statusLayout = getView().findViewById(R.id.clStatus);
        logsLayout = getView().findViewById(R.id.clLogs);
        personnelLayout = getView().findViewById(R.id.clPersonnel);
        budgetLayout = getView().findViewById(R.id.clBudget);
        documentsLayout = getView().findViewById(R.id.clDocuments);

        statusLayout.setOnClickListener(this);
        logsLayout.setOnClickListener(this);
        personnelLayout.setOnClickListener(this);
        budgetLayout.setOnClickListener(this);
        documentsLayout.setOnClickListener(this);
        closeTaskButton.setOnClickListener(this);

        if (task != null) {
            // Service calls show the task number and the service-call details title. Other tasks
            // hide the number view completely.
            if (task.serviceCall) {
                taskNumberText.setText(task.taskNumber);
                detailsTitleText.setText(getString(R.string.service_call_details_details_title));
            } else {
                taskNumberText.setVisibility(View.GONE);
            }

            facilityAndAction = task.getTitle();
            buildingAddress = task.buildingAddress;
            taskDate = task.getDateText();
            facilityIconName = task.getIconName();

            // getIdentifier returns 0 when no drawable has that name in this package.
            int drawableResource = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());

            // Falls back to the generic icon when no drawable matches the icon name
            if (drawableResource == 0) {
                facilityIconName = task.getDefaultIcon();
                drawableResource = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
            }

            facilityIcon.setImageResource(drawableResource);
            facilityAndActionText.setText(facilityAndAction);
            buildingAddressText.setText(buildingAddress);
            dateText.setText(taskDate);

            // INVISIBLE keeps the button's space, so the layout is the same for open and closed
            // tasks.
            if (task.isClosed()) {
                closeTaskButton.setVisibility(View.INVISIBLE);
            }
        }

        updateTitle();
        // The activity log entry uses this class's simple name.
        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());

    }

    public void navigateBack() {
        // The pop runs at once instead of being queued, so the previous screen is restored before
        // this call returns.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void closeTask(Task task, final String message) {
        // Does nothing when either the task or the service is null. On success the message is
        // shown, the listener is told, and then navigateBack runs; an error shows its message.
        if (task != null && maintenanceService != null) {
            // The task closed is the argument, not the field. Nothing is done in onTaskLoaded; the
            // success path is onDone.
            maintenanceService.closeTask(task, new TaskCallback() {
                @Override
                public void onTaskLoaded(Task task) {

                }

                @Override
                public void onError(ApiError error) {
                    // Inside the anonymous callback, getClass() names the callback class, not the
                    // fragment.
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getMaintenanceListByCompanyId().onError(): " + error.message);
                    // The error is shown for 2000 ms in the error style (true), while success
                    // messages use false.
                    AppUtils.showMessageDialogFromActivity(getActivity(), error.message, 2000, true);
                }

                @Override
                public void onDone() {
                    AppUtils.showMessageDialogFromActivity(getActivity(), message, 2000, false);
                    if (listener != null) {
                        listener.onTaskClosed();
                    }
                    navigateBack();
                }
            });
        }
    }

    @Override
    public void updateTask(Task task, final String message) {
        // Progress is shown before the request and hidden only in onTaskLoaded or onError, because
        // onDone does nothing here.
        setProgressVisible(true);

        if (taskRecord != null) {
            // From the argument, only executionDate is used, copied into the summary. The request
            // itself sends the task field.
            taskRecord.executionDate = task.executionDate;
        }

        maintenanceService.updateTask(this.task, new TaskCallback() {
            @Override
            public void onTaskLoaded(Task task) {
                // Keeps the local metadata, which the loaded task does not carry
                Task.Options metaData = MaintenanceTaskFragment.this.task.metaData;

                MaintenanceTaskFragment.this.task = task;
                MaintenanceTaskFragment.this.task.metaData = metaData;

                if (taskRecord != null) {
                    // Pointing the summary at the reloaded task matters because onClick forwards
                    // taskRecord.parentTask to section screens when a summary exists.
                    taskRecord.parentTask = MaintenanceTaskFragment.this.task;
                }

                // On success, progress is hidden after the loaded task has been stored.
                setProgressVisible(false);
                AppUtils.showMessageDialogFromActivity(getActivity(), message, 2000, false);
            }

            @Override
            public void onDone() {

            }

            @Override
            public void onError(ApiError error) {
                setProgressVisible(false);
                AppUtils.showMessageDialogFromActivity(getActivity(), error.message, 2000, true);
            }

        });
    }

    @Override
    public void completeTask(final TaskSummary taskRecord, final String message) {
        if (taskRecord != null && maintenanceService != null) {
            // The summary used is the argument, which shadows the field. Success is handled in
            // onDone, which passes that same summary to onTaskCompleted before popping back.
            maintenanceService.closeTaskByRecord(taskRecord, new TaskCallback() {
                @Override
                public void onTaskLoaded(Task task) {

                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getMaintenanceListByCompanyId().onError(): " + error.message);
                    AppUtils.showMessageDialogFromActivity(getActivity(), error.message, 2000, true);
                }

                @Override
                public void onDone() {
                    AppUtils.showMessageDialogFromActivity(getActivity(), message, 2000, false);
                    if (listener != null) {
                        listener.onTaskCompleted(taskRecord);
                    }
                    navigateBack();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Without a task there is nothing to close or to open a section of.
        if (task == null) {
            return;
        }

        if (viewId == R.id.btnCloseTask) {
            showCloseTaskDialog();
        } else {
            Bundle bundle = new Bundle();

            bundle.putString(KEY_TASK_DATE, taskDate);
            bundle.putString(KEY_FACILITY_TITLE, facilityAndAction);
            bundle.putString(KEY_BUILDING_ADDRESS, buildingAddress);
            bundle.putString(KEY_FACILITY_ICON_NAME, facilityIconName);

            if (task.serviceCall) {
                bundle.putString("taskNumber", task.taskNumber);
            }

            // Section screens receive a Task under KEY_MAINTENANCE, while this fragment's own
            // arguments hold a TaskSummary under that key.
            bundle.putSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE, taskRecord != null ? taskRecord.parentTask : task);

            Fragment fragment = null;
            String key = "";

            if (viewId == R.id.clStatus) {
                // Each section screen receives this fragment as its presenter and is put on the
                // back stack under its own key.
                fragment = new ServiceCallDetailsFragment(this);
                key = "MaintenanceDetailsFragment";
            } else if (viewId == R.id.clDocuments) {
                fragment = new MaintenancePhotosDocumentsFragment(this);
                key = "MaintenanceDocumentsFragment";
            } else if (viewId == R.id.clLogs) {
                fragment = new MaintenanceLogsFragment(this);
                key = "MaintenanceLogsFragment";
            } else if (viewId == R.id.clPersonnel) {
                fragment = new MaintenancePersonnelFragment(this);
                key = "MaintenancePersonnelFragment";
            } else if (viewId == R.id.clBudget) {
                fragment = new MaintenanceBudgetFragment(this);
                key = "MaintenanceBudgetFragment";
            } else {
                // Any other clicked view id leaves the screen as it is.
                return;
            }

            replaceFragment(fragment, bundle, key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is kept for the resource lookups in onViewCreated and for creating the
        // service.
        context = getContext();

        // KEY_MAINTENANCE holds a TaskSummary. When it is present, its parentTask is the task;
        // otherwise the task comes from KEY_FULL_MAINTENANCE. A failed cast is printed and leaves
        // both fields as they were.
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                taskRecord = (TaskSummary) bundle.getSerializable(KEY_MAINTENANCE);
                task = taskRecord != null ? taskRecord.parentTask : (Task) bundle.getSerializable(KEY_FULL_MAINTENANCE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callbacks given to initialize do nothing. Replies to this screen's requests arrive
        // through the TaskCallback passed with each request instead.
        maintenanceService = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onEvent(JSONObject response) {

            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_maintenance_task, container, false);
        getArguments();

        return view;
    }
}
