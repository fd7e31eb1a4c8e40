/*
 * Shows a dialog for closing one maintenance task, built from either a TaskSummary or a full Task
 * passed in the fragment arguments. onCreate picks which of the two to use and stores the context.
 * onViewCreated then fills the header, resolves the task's icon, preselects recipient types and
 * wires every button. Each checkbox toggles one entry of a string-array resource in the task's
 * labels or tags list. The mark-as-done button hands the object, carrying its note and tags, to
 * the presenter's completeTask or closeTask and then dismisses the dialog.
 */
package il.co.lordezo.manager_app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import network.ApiError;

import org.json.JSONObject;

import app.billing.TaskSummary;
import app.billing.Task;
import app.ui.MaintenanceTaskFragment;
import callbacks.ApiCallback;
import il.co.lordezo.core.OxsManager;
import app.listeners.MaintenancePresenter;
import utils.ArrayUtils;

/**
 * Implements the confirm listener so that the answer to the cancel confirmation decides whether
 * this dialog closes.
 */
public class CloseMaintenanceTaskFragment extends androidx.fragment.app.DialogFragment implements ConfirmDialogFragment.ConfirmDialogListener {
    private TextView facilityAndActionView;
    private TextView buildingAddressView;
    private TextView dateView;
    /**
     * Receives the finished task. It must be set, through the second constructor or directly,
     * before a mark-as-done control is tapped, since those click handlers call it without a null
     * check.
     */
    public MaintenancePresenter presenter;
    private ImageView facilityIcon;
    private ImageView orangeVIcon;
    private CheckBox responsibleCheckBox;
    private CheckBox handlingCheckBox;
    private CheckBox providerCheckBox;
    private CheckBox vaadCheckBox;
    private CheckBox buildingTenantsCheckBox;
    private EditText doneNote;
    private TextView markAsDoneButton;
    private TextView cancelButton;
    private Context context;
    /**
     * onCreate sets at most one of maintenance and workOrder, and every handler below checks
     * maintenance first.
     */
    private TaskSummary maintenance;
    private Task workOrder;
    private String facilityAndAction;
    private String date;
    private String buildingAddress;
    /**
     * Recipient type names indexed by checkbox position. They are loaded in onViewCreated and, for
     * service calls, extended with a second array so that positions 4 and 5 exist.
     */
    private String[] personnelTypes = null;

    public CloseMaintenanceTaskFragment() {
    }

    public CloseMaintenanceTaskFragment(MaintenancePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Adds the type at position order to the task's list if it is absent and removes it if
     * present, so two calls with the same order cancel out. For example, order 1 on an empty list
     * adds personnelTypes[1], and the next tap on that box removes it again. A null list is
     * created first. For a TaskSummary the same list object is also assigned to the parent task's
     * tags, so later toggles change both.
     */
    private void toggleSelectedType(final int order) {
        String type = personnelTypes[order];
        if (maintenance != null) {
            if (maintenance.labels == null) {
                maintenance.labels = new ArrayList<>();
            }
            int index = maintenance.labels.indexOf(type);
            if (index > -1) {
                // Removing by the found index deletes exactly one matching entry.
                maintenance.labels.remove(index);
            } else {
                maintenance.labels.add(type);
            }
            if (maintenance.parentTask != null) {
                maintenance.parentTask.tags = maintenance.labels;
            }
        } else if (workOrder != null) {
            if (workOrder.tags == null) {
                workOrder.tags = new ArrayList<>();
            }
            int index = workOrder.tags.indexOf(type);
            if (index > -1) {
                workOrder.tags.remove(index);
            } else {
                workOrder.tags.add(type);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        facilityAndActionView = getView().findViewById(R.id.tvFacilityAndAction);
        buildingAddressView = getView().findViewById(R.id.tvBuildingAddress);
        dateView = getView().findViewById(R.id.tvDate);
        orangeVIcon = getView().findViewById(R.id.ivOrangeV);
        facilityIcon = getView().findViewById(R.id.ivFacilityIcon);
        markAsDoneButton = getView().findViewById(R.id.tvMarkAsDone);
        responsibleCheckBox = getView().findViewById(R.id.cbResponsible);
        handlingCheckBox = getView().findViewById(R.id.cbHandling);
        providerCheckBox = getView().findViewById(R.id.cbProvider);
        vaadCheckBox = getView().findViewById(R.id.cbVaad);
        buildingTenantsCheckBox = getView().findViewById(R.id.cbBuildingTenants);
        doneNote = getView().findViewById(R.id.etDoneNote);
        cancelButton = getView().findViewById(R.id.tvCancel);
        String iconName = "";
        String defaultIcon = "";

        if (maintenance != null) {
            buildingAddress = maintenance.getBuildingAddress();
            facilityAndAction = maintenance.isServiceCall ?
                    maintenance.serviceCallData.description :
                    (maintenance.getFacilityName() + " - " + maintenance.getTaskTypeName());
            date = maintenance.getFormattedDate();
            iconName = maintenance.getIconName();
            defaultIcon = maintenance.getDefaultIcon();
            facilityAndActionView.setText(facilityAndAction);
            buildingAddressView.setText(buildingAddress);
            dateView.setText(date);
        } else if (workOrder != null) {
            buildingAddress = workOrder.buildingAddress;
            facilityAndAction =
                (workOrder.serviceCall ? workOrder.service.serviceCallData.description
                : (workOrder.getFacilityName() + " - " + workOrder.getTaskTypeName()));
            date = workOrder.getDateText();
            iconName = workOrder.getIconName();
            defaultIcon = workOrder.getDefaultIcon();
            facilityAndActionView.setText(facilityAndAction);
            buildingAddressView.setText(buildingAddress);
            dateView.setText(date);
        }
        // getIdentifier returns 0 when no drawable has the given name. In that case the task's own
        // icon name is replaced by its default icon name: an icon name with no matching drawable
        // yields 0, and the default icon is looked up instead.
        int identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (identifier == 0) {
            identifier = context.getResources().getIdentifier(defaultIcon, "drawable", context.getPackageName());
        }
        facilityIcon.setImageResource(identifier);
        // Must be loaded before the preselection below, which indexes into it.
        personnelTypes = getResources().getStringArray(R.array.maintenance_personnel_types);
        // The tags are this dialog's choices alone: the same task opened again (after a cancel or
        // a failed close) starts from the boxes as they are drawn, not from the tags left behind,
        // which the toggles below would turn off while their boxes show checked.
        if (maintenance != null && maintenance.labels != null) {
            maintenance.labels.clear();
        } else if (workOrder != null && workOrder.tags != null) {
            workOrder.tags.clear();
        }
        // Service calls append the second array's types and start with the handling and
        // responsible boxes checked. Other tasks hide the two boxes whose positions come from that
        // extra array.
        if ((maintenance != null && maintenance.isServiceCall) || (workOrder != null && workOrder.serviceCall)) {
            String[] checkBoxTypes = getResources().getStringArray(R.array.service_call_checkbox_send_msg_to_types);
            personnelTypes = ArrayUtils.concatArrays(new String[][]{personnelTypes, checkBoxTypes});
            // setChecked does not run the click listeners, which are attached only further down
            // anyway. The matching type is therefore toggled by hand after each box: positions 1
            // and then 0, leaving the list with two entries.
            handlingCheckBox.setChecked(true);
            toggleSelectedType(1);
            responsibleCheckBox.setChecked(true);
            toggleSelectedType(0);
        } else {
            vaadCheckBox.setVisibility(View.INVISIBLE);
            buildingTenantsCheckBox.setVisibility(View.INVISIBLE);
        }
        markAsDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one of the two blocks below can run, because onCreate never sets both fields. The
                // note also goes to the parent task so both objects carry it.
                if (maintenance != null) {
                    maintenance.note = String.valueOf(doneNote.getText());
                    if (maintenance.parentTask != null) {
                        maintenance.parentTask.doneNote = String.valueOf(doneNote.getText());
                    }
                    // dismiss runs as soon as the presenter call returns.
                    presenter.completeTask(maintenance, getString(R.string.close_maintenance_task_success_msg));
                    dismiss();
                }
                if (workOrder != null) {
                    workOrder.doneNote = String.valueOf(doneNote.getText());
                    presenter.closeTask(workOrder, getString(R.string.close_maintenance_task_success_msg));
                    dismiss();
                }
            }
        });
        // A second way to complete a TaskSummary. Unlike the mark-as-done button, it does nothing
        // for a full Task and does not copy the note to the parent task.
        orangeVIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maintenance != null) {
                    maintenance.note = String.valueOf(doneNote.getText());
                    presenter.completeTask(maintenance, getString(R.string.close_maintenance_task_success_msg));
                    dismiss();
                }
            }
        });
        // Each box passes its fixed position in personnelTypes. The checked state itself is not
        // read, because toggling presence keeps the list in step with every tap.
        responsibleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedType(0);
            }
        });

        handlingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedType(1);
            }
        });

        providerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedType(2);
            }
        });

        // Positions 4 and 5 exist only in the array extended for service calls, the case where
        // these two boxes are shown.
        if (vaadCheckBox != null) {
            vaadCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectedType(4);
                }
            });
        }

        if (buildingTenantsCheckBox != null) {
            buildingTenantsCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectedType(5);
                }
            });
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service call starts with two tags, so more than two means a recipient was
                // added. A typed note, or a list that long, asks for confirmation; otherwise the
                // dialog closes at once. Unticking a preselected box on its own therefore falls
                // through to dismiss.
                if (String.valueOf(doneNote.getText()).length() > 0
                        || (maintenance != null && maintenance.labels != null && maintenance.labels.size() > 2)
                        || (workOrder != null && workOrder.tags != null && workOrder.tags.size() > 2)) {
                    AppUtils.showConfirmDialog(getActivity(), getString(R.string.generic_cancel_action_title),
                            getString(R.string.generic_sure_without_changes_msg), getString(R.string.generic_yes), getString(R.string.generic_no),
                            CloseMaintenanceTaskFragment.this);
                } else {
                    dismiss();
                }
            }
        });

        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());
    }

    /**
     * Yes in the cancel confirmation closes this dialog. Any tags already toggled on the task
     * object stay as they are.
     */
    @Override
    public void onPositiveClicked() {
        dismiss();
    }

    /**
     * No keeps this dialog open with its current input.
     */
    @Override
    public void onNegativeClicked() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for the drawable lookups in onViewCreated, which runs later in the fragment
        // lifecycle.
        context = getContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // The summary key is tried first, and the full task is read only when the summary
                // is absent. A failed cast is caught and logged, leaving both fields null so that
                // no task text is shown.
                maintenance = (TaskSummary) bundle.getSerializable("MAINTENANCE");
                if (maintenance == null) {
                    workOrder = (Task) bundle.getSerializable(MaintenanceTaskFragment.KEY_FULL_MAINTENANCE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Started with callbacks that ignore every result, so nothing in this dialog depends on
        // its outcome.
        OxsManager.initialize( context,
                true,
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests a window without a title bar so that the inflated layout fills the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_close_maintenance_task, container, false);
        getArguments();
        return view;
    }
}
