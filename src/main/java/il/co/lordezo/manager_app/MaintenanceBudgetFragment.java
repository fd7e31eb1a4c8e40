/*
 * Shows one maintenance task's budget (header details, estimated amount, total cost and a list of
 * expenses) and lets the user add, edit or delete expenses, change the estimate, attach an invoice
 * file or post the expenses to a report. Each change is made to task.budget in memory first, then
 * recalculateTotal recomputes the total from the expense costs, then saveBudget sends the whole
 * budget through OxsManager. On success the server's budget replaces the local one, and the total
 * and list are redrawn from it. selectedExpenseIndex carries the chosen row from the adapter
 * callbacks to the later edit or delete step, and the addingInvoice and addingDocument flags carry
 * the chosen file kind from the menu to the upload callback.
 */
package il.co.lordezo.manager_app;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.ApiError;

import org.json.JSONObject;

import app.billing.Task;
import app.ui.MaintenanceTaskFragment;
import app.listeners.MaintenancePresenter;
import callbacks.ApiCallback;
import callbacks.FileUploadCallback;
import callbacks.TaskCallback;

import il.co.lordezo.core.ImagePickerDialog;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;

/**
 * The lint suppression covers the constructor that takes a presenter. The framework re-creates
 * fragments through the no-argument constructor, so anything a re-created instance needs must come
 * from the arguments Bundle, as onCreate reads it.
 */
@SuppressLint("ValidFragment")
public class MaintenanceBudgetFragment extends Fragment implements MaintenanceBudgetAdapter.BudgetItemListener, ConfirmDialogFragment.ConfirmDialogListener, FileUploadCallback, OxsManagerCustomSpinner.SpinnerSelectionListener {

    /**
     * Cached once in onCreate and used afterwards for resources, the content resolver and the
     * adapter.
     */
    private Context context;

    private TextView facilityActionText;
    private TextView taskNumberText;
    private TextView buildingAddressText;
    private TextView dateText;

    /**
     * Read from the arguments. Budget edits change task.budget in place, and a successful save
     * swaps in the server's budget object.
     */
    private Task task;

    private String facilityTitle;
    private String buildingAddress;
    private String facilityIconName;
    private String taskDate;

    /**
     * Row position saved by onEditItem or onDeleteItem before the editor or the confirm dialog
     * opens, and read later by onExpenseEdited or deleteExpense. Only one pending row is kept, so
     * a newer selection overwrites an older one.
     */
    private int selectedExpenseIndex;

    private FloatingActionButton addFab;
    private ImageView facilityIcon;
    private ImageView estimatedAmountButton;
    private TextView estimatedAmountText;
    private TextView costAmountText;
    /**
     * estimatedAmount follows expectedCost through each edit. costAmount is set only when the view
     * is built; later totals are shown straight from task.budget.totalCost.
     */
    private Double estimatedAmount;
    private Double costAmount;
    private EditText estimatedAmountEdit;
    private TextView notFoundText;

    /**
     * Chooses what the estimate button does: open the edit field, or parse and save its value.
     */
    private Boolean editingEstimate = false;

    /**
     * Read by addDocument to pick the list that receives an uploaded file. In this file they are
     * assigned only when the invoice item is tapped, which sets addingInvoice and clears
     * addingDocument.
     */
    private Boolean addingDocument = false;
    private Boolean addingInvoice = false;
    private RecyclerView costsList;
    private MaintenanceBudgetAdapter costAdapter;

    private View actionMenu;
    private View outOfMenuArea;
    private View addToExpensesReportItem;
    private View addInvoiceItem;
    private View addNewExpenseItem;

    private OxsManagerCustomSpinner spinner;
    private List<String> spinnerValues;
    private int spinnerPosition;
    private View spinnerParentView;

    /**
     * Created in onCreate. Each request passes its own TaskCallback, or this fragment as
     * FileUploadCallback, to receive its result.
     */
    private OxsManager requestService;

    public MaintenanceBudgetFragment(MaintenancePresenter presenter) {
    }

    public MaintenanceBudgetFragment() {
        // Required empty public constructor
    }


    /**
     * Only inflates the layout. Views are looked up in onViewCreated, once this root exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_maintenance_budget, container, false);

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        Bundle bundle = getArguments();
        if(bundle != null) {
            // If one read throws, the fields read after it stay null and the exception is only
            // printed.
            try {
                buildingAddress = bundle.getString(MaintenanceTaskFragment.KEY_BUILDING_ADDRESS);
                facilityTitle = bundle.getString(MaintenanceTaskFragment.KEY_FACILITY_TITLE);
                taskDate = bundle.getString(MaintenanceTaskFragment.KEY_TASK_DATE);
                facilityIconName = bundle.getString(MaintenanceTaskFragment.KEY_FACILITY_ICON_NAME);
                // The budget, personnel, taskNumber, buildingId and serviceCall used by the rest
                // of the fragment all come from this one deserialized object.
                task = (Task) bundle.getSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callbacks given here do nothing, because each request below carries its own
        // callback.
        requestService = OxsManager.initialize(context, true, new ApiCallback () {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onEvent(JSONObject result) {

            }
        });

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the root that onCreateView returned, which is the same view passed in
        // here.
        facilityActionText = getView().findViewById(R.id.tvFacilityAndAction);
        taskNumberText = getView().findViewById(R.id.tvTaskNumber);
        buildingAddressText = getView().findViewById(R.id.tvBuildingAddress);
        dateText = getView().findViewById(R.id.tvDate);
        addFab = getView().findViewById(R.id.fabIcon);
        facilityIcon = getView().findViewById(R.id.ivFacilityICon);
        estimatedAmountText = getView().findViewById(R.id.tvEstimatedAmount);
        costAmountText = getView().findViewById(R.id.tvCostAmount);
        estimatedAmountButton = getView().findViewById(R.id.ivEstimatedAmountBtn);
        estimatedAmountEdit = getView().findViewById(R.id.edEstimatedAmount);

        notFoundText = getView().findViewById(R.id.tvNotFoundMsg);
        costsList = getView().findViewById(R.id.rvCosts);

        actionMenu = getView().findViewById(R.id.menuActionInclude);
        outOfMenuArea = getView().findViewById(R.id.clOutOfMenuArea);
        addToExpensesReportItem = getView().findViewById(R.id.clAddToExpensesReport);
        addInvoiceItem = getView().findViewById(R.id.clAddInvoice);
        addNewExpenseItem = getView().findViewById(R.id.clAddNewExpense);


        if(task != null && task.serviceCall) {
        }

        // showActionMenu and hideActionMenu swap the menu and the FAB, so one of the two is
        // visible at a time.
        actionMenu.setVisibility(View.INVISIBLE);

        // Tapping outside the menu only closes it.
        outOfMenuArea.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                hideActionMenu();
            }
        });

        // Each menu item closes the menu first, so the FAB is back before its action starts.
        addToExpensesReportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionMenu();
                addToExpensesReport();
            }
        });

        // The flags are set before the dialog opens because the upload result arrives later
        // through the callback, and addDocument reads them then to pick the invoices list.
        addInvoiceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionMenu();
                addingInvoice = true;
                addingDocument = false;
                showFileDialog();
            }
        });

        // Passing null puts no "expense" entry in the editor's arguments, so the editor opens with
        // no existing item.
        addNewExpenseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionMenu();
                openExpenseEditor(null);
            }
        });


        // Only service calls show a task number; otherwise the view is removed from the layout.
        if(task.serviceCall) {
            taskNumberText.setText(task.taskNumber);
        } else {
            taskNumberText.setVisibility(View.GONE);
        }

        estimatedAmountEdit.setVisibility(View.INVISIBLE);

        // Resolves the drawable by its resource name. getIdentifier returns 0 when no drawable has
        // that name.
        int facilityIconID = context.getResources().getIdentifier(this.facilityIconName, "drawable", context.getPackageName());
        facilityIcon.setImageResource(facilityIconID);

        buildingAddressText.setText(buildingAddress);
        facilityActionText.setText(facilityTitle);
        dateText.setText(taskDate);

        // Amounts are shown with Double.toString, so 1500 shows as "1500.0". startEditEstimate
        // later parses this same text back with Double.valueOf.
        if (task != null) {
            estimatedAmount = task.budget.expectedCost;
            estimatedAmountText.setText(estimatedAmount.toString());

            costAmount = task.budget.totalCost;
            costAmountText.setText(costAmount.toString());
        }

        // One button both opens and commits the edit. editingEstimate decides which, and
        // startEditEstimate and finishEditEstimate flip it.
        estimatedAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editingEstimate) {
                    finishEditEstimate();
                } else {
                    startEditEstimate();
                }
            }
        });

        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionMenu();
            }
        });

        // The adapter is built only when expenses exist. If the list starts empty, refreshCostList
        // builds it after the first successful save.
        if(!setEmptyState(task.budget.expenses)) {
            setupCostList();
        }

        setToolbarTitle();

        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    /**
     * Returns true for a null or empty list and shows the not-found message in place of the list.
     * For example, an empty list hides the list, shows the message and returns true, so callers
     * skip building or refreshing the adapter.
     */
    private boolean setEmptyState(final List<Task.Budget.Expense> costs) {
        final boolean isEmpty = costs == null || costs.size() == 0;
        costsList.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        notFoundText.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);

        return isEmpty;
    }

    private void addToExpensesReport() {

        // Posts the budget as held in memory, including any change from a save that failed. Only
        // onDone shows feedback.
        requestService.postTaskExpenses(task.serviceCall, task.taskNumber, task.buildingId, task.budget, new TaskCallback() {
            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onDone() {
                AppUtils.showMessageDialogFromActivity(getActivity(), context.getString(R.string.maintenance_budget_add_to_expenses_report_success_msg), 2000, false);
            }

            @Override
            public void onTaskLoaded(Task maintenance) {

            }
        });
    }

    @Override
    public void onValueSelected(String value, int position) {

    }

    @Override
    public void onAdapterReady(ArrayAdapter<String> adapter) {

    }

    @Override
    public void onError(ApiError error) {

    }

    /**
     * Removes the row chosen in onDeleteItem. The visible list changes only when the save callback
     * calls refreshCostList.
     */
    private void deleteExpense() {
        // update service with expense not in list

        task.budget.expenses.remove(selectedExpenseIndex);

        // The total must be recomputed before saving, because saveBudget sends the budget as it
        // stands.
        this.recalculateTotal();

        saveBudget(getString(R.string.maintenance_budget_delete_expense_success_msg));
    }

    @SuppressLint("RestrictedApi")
    private void showActionMenu() {
        addFab.setVisibility(View.INVISIBLE);
        actionMenu.setVisibility(View.VISIBLE);
    }

    @SuppressLint("RestrictedApi")
    private void hideActionMenu() {
        addFab.setVisibility(View.VISIBLE);
        actionMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Posts to the main looper 100 ms later, so setItems or setupCostList run on the UI thread
     * even when the save callback arrives on another thread.
     */
    private void refreshCostList(final List<Task.Budget.Expense> costList) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(costAdapter != null) {
                    costAdapter.setItems(costList);
                } else {
                    // the list was empty before, so no adapter has been created yet
                    setupCostList();
                }
            }
        }, 100);
    }

    /**
     * The adapter is built over task.budget.expenses as it is at this moment. After a save
     * replaces budget, setItems hands it the new list.
     */
    private void setupCostList() {
        costAdapter = new MaintenanceBudgetAdapter(task.budget.expenses, context);
        costsList.setAdapter(costAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        costsList.setLayoutManager(layoutManager);

        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip some layout passes.
        costsList.setHasFixedSize(true);

        // Keeps up to 20 off-screen item views ready for reuse.
        costsList.setItemViewCacheSize(20);
        costsList.setDrawingCacheEnabled(true);
        costsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Registers this fragment as the adapter's BudgetItemListener.
        costAdapter.setListener(this);
    }

    /**
     * Adds or edits depending on whether expense is null. The editor receives the same header
     * values this screen shows, plus the task's providers.
     */
    private void openExpenseEditor(final Task.Budget.Expense expense) {
        Bundle bundle = new Bundle();

        bundle.putString("taskDate", taskDate);
        bundle.putString("facilityTitle", facilityTitle);
        bundle.putString("buildingAddress", buildingAddress);
        bundle.putString("facilityIconName", facilityIconName);

        if(task.serviceCall) {
            bundle.putString("taskNumber", task.taskNumber);
        }

        // The provider list's runtime type must be Serializable, or this cast throws
        // ClassCastException.
        bundle.putSerializable("providers", (Serializable) this.task.personnel.provider);

        if(expense != null) {
            bundle.putSerializable("expense", expense);
        }

        // The editor gets this fragment as a constructor argument. The transaction replaces this
        // screen in content_frame and goes on the back stack, so Back returns here and
        // onViewCreated runs again on the kept task field.
        Fragment fragment = new ExpenseFragment(this);
        fragment.setArguments(bundle);

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack("AddOrEditMaintenanceBudgetExpenseFragment")
                .commit();
    }

    @Override
    public void onExpenseAdded(final Task.Budget.Expense item) {
        // Appends at the end of the list, then the total is recomputed before the save.
        this.task.budget.expenses.add(item);

        this.recalculateTotal();

        saveBudget(getString(R.string.maintenance_budget_add_expense_success_msg));
    }

    /**
     * With a view, the position is kept only when the view's grandparent has the same id as
     * spinnerParentView. With a null view, the spinner is set back to the value at the kept
     * position, and any exception from that lookup is printed and ignored.
     */
    @Override
    public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String item) {
        if(view != null) {
            int viewID =  ((View) view.getParent().getParent()).getId();
            int spinnerID =  spinnerParentView.getId();
            if(viewID == spinnerID) {
                spinnerPosition = position;
            }
        } else {
            try {
                if(this.spinner != null) {
                    this.spinner.setPositionByValue(this.spinnerValues.get(spinnerPosition));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    @Override
    public void onEditItem(final Task.Budget.Expense item, final int position) {
        this.selectedExpenseIndex = position;
        openExpenseEditor(item);
    }

    @Override
    public void onDeleteItem(final int position) {
        // Deletion waits for confirmation. This fragment is the dialog's listener, so
        // onPositiveClicked runs deleteExpense with this index.
        selectedExpenseIndex = position;
        AppUtils.showConfirmDialog(getActivity(),
                getString(R.string.maintenance_budget_sure_to_delete_expense_msg),
                getString(R.string.maintenance_budget_sure_to_delete_expense_msg),
                getString(R.string.generic_yes),
                getString(R.string.generic_no),
                this);
    }

    @Override
    public void onPositiveClicked() {
        this.deleteExpense();
    }

    @Override
    public void onNegativeClicked() {

    }

    /**
     * Copies provider, itemName and itemCost into the stored expense instead of replacing it, so
     * its other fields are kept. get throws IndexOutOfBoundsException if the index is out of
     * range. When the slot is null, the save still runs, with the total unchanged.
     */
    @Override
    public void onExpenseEdited(final Task.Budget.Expense item) {

        if(task.budget.expenses.get(selectedExpenseIndex) != null) {
            task.budget.expenses.get(selectedExpenseIndex).provider = item.provider;
            task.budget.expenses.get(selectedExpenseIndex).itemName = item.itemName;
            task.budget.expenses.get(selectedExpenseIndex).itemCost = item.itemCost;

            this.recalculateTotal();
        }

        saveBudget(getString(R.string.maintenance_budget_edit_expense_success_msg));
    }

    /**
     * Both upload callbacks take the same path into addDocument.
     */
    @Override
    public void onTaskFileUploaded(Task.FileInfo file) {
        this.addDocument(file);
    }

    @Override
    public void onFileUploaded(Task.FileInfo file) {
        this.addDocument(file);
    }

    /**
     * Creates the target list on first use. For example, with invoices null and addingInvoice
     * true, a new list holding just this file is stored. When neither flag is set, the file goes
     * into no list, but the budget is still saved.
     */
    private void addDocument(final Task.FileInfo file) {

        if(addingDocument)  {
            if(task.budget.offers == null) {
                task.budget.offers = new ArrayList<>();
            }
            task.budget.offers.add(file);
        } else if(addingInvoice) {
            if(task.budget.invoices == null) {
                task.budget.invoices = new ArrayList<>();
            }
            task.budget.invoices.add(file);
        }

        saveBudget(getString(R.string.maintenance_budget_document_added_success_msg));
    }

    /**
     * Sends the whole budget, not just the change, so the server copy matches the local one after
     * each successful call.
     */
    private void saveBudget(final String successMsg) {
        requestService.submitTaskBudget(task.serviceCall, task.taskNumber, task.buildingId, this.task.budget, new TaskCallback() {
            @Override
            public void onError(ApiError error) {
                // The log line uses the label doUpdateBudget for this method.
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doUpdateBudget() Exception: " + error.message);
                // The budget keeps the change, which the next save sends whole: the list and the
                // total show it, and the user is told that this save failed.
                costAmountText.setText(task.budget.totalCost.toString());
                // When the list is now empty, setEmptyState has already hidden it, so the adapter
                // is not refreshed.
                if(!setEmptyState(task.budget.expenses)) {
                    refreshCostList(task.budget.expenses);
                }
                AppUtils.showMessageDialogFromActivity(getActivity(), error.message, 2000, true);
            }

            @Override
            public void onDone() {
            }

            @Override
            public void onTaskLoaded(final Task response) {
                // The server's budget goes into the task this screen was given, which the task
                // screen hands on again, so coming back shows what was saved.
                task.budget = response.budget;

                // Shows the server's total, which replaces the one recalculateTotal computed.
                costAmountText.setText(task.budget.totalCost.toString());

                // refresh costs
                if(!setEmptyState(task.budget.expenses)) {
                    refreshCostList(task.budget.expenses);
                }

                AppUtils.showMessageDialogFromActivity(getActivity(), successMsg, 2000, false);
            }
        });
    }

    /**
     * Sums itemCost over every expense and stores the result in the budget. For example, costs of
     * 100.0 and 250.5 give 350.5, and an empty list gives 0.
     */
    private void recalculateTotal() {
        double totalCost = 0;

        for(Task.Budget.Expense expense : this.task.budget.expenses) {
            totalCost += expense.itemCost;
        }

        this.task.budget.totalCost = totalCost;
    }

    private void startEditEstimate() {
        // Flipped first, so the next button tap goes to finishEditEstimate.
        editingEstimate = !editingEstimate;
        // Reads the amount back from the displayed text. Double.valueOf throws
        // NumberFormatException if that text is not a number, for example when it was never
        // filled.
        estimatedAmount = Double.valueOf(estimatedAmountText.getText().toString());

        // A zero estimate leaves the field empty instead of showing "0.0", so the user starts
        // typing on a blank field.
        if(estimatedAmount > 0) {
            estimatedAmountEdit.setText(estimatedAmount.toString());
        }

        estimatedAmountButton.setImageResource(R.drawable.ic_orange_v);
        estimatedAmountEdit.setVisibility(View.VISIBLE);
        estimatedAmountText.setVisibility(View.INVISIBLE);
        estimatedAmountEdit.requestFocus();

        // Shows the keyboard for the field that just got focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(estimatedAmountEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Parses the typed amount, stores it as expectedCost and saves the whole budget. A blank field
     * is a zero estimate, which startEditEstimate also leaves blank; input that is no number is
     * marked on the field, which stays open for editing.
     */
    private void finishEditEstimate() {
        Double typed = AppUtils.typedAmount(estimatedAmountEdit);
        // Returning early leaves editingEstimate true, so the next tap tries to parse again.
        if (typed == null) {
            return;
        }
        estimatedAmount = typed;
        // Flipped only after a successful parse, so the button goes back to edit mode only when a
        // value was accepted.
        editingEstimate = !editingEstimate;

        // Stored in the budget before saveBudget, because the save sends task.budget as it stands.
        task.budget.expectedCost = estimatedAmount;

        estimatedAmountText.setText(estimatedAmount.toString());

        estimatedAmountButton.setImageResource(R.drawable.ic_edit_grey);
        estimatedAmountText.setVisibility(View.VISIBLE);
        estimatedAmountEdit.setVisibility(View.INVISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard once the field is closed.
        imm.hideSoftInputFromWindow(estimatedAmountEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        saveBudget(getString(R.string.maintenance_budget_updated_estimated_amount_success_msg));
    }

    private void setToolbarTitle() {
        getActivity().setTitle(getString(R.string.detailed_maintenance_budget_title));
    }

    /**
     * Opens the picker. A null result is only logged, and any exception while building or showing
     * the dialog is logged and ignored.
     */
    private void showFileDialog() {
        try {
            ImagePickerDialog fileDialog = new ImagePickerDialog();

            fileDialog.setListener(new ImagePickerDialog.ImagePickerListener() {
                @Override
                public void onImagesPicked(Uri[] uris) {
                    if(uris!= null) {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + " onFinishDialogWithUri OK");
                        handleSelectedFiles(uris);
                    } else {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + " onFinishDialogWithUri null");
                    }
                }
            });

            fileDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            // Shown through the parent fragment manager under a fixed tag.
            fileDialog.show(getParentFragmentManager(), "FileDialogFragment");

        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".loadFileDialogFragment() Exception: " + e.getMessage());
        }
    }

    /**
     * Only the first selected Uri is used. A MIME type containing "image/", such as "image/jpeg",
     * goes to uploadImage; anything else, such as "application/pdf", goes to uploadFile with its
     * type.
     */
    private void handleSelectedFiles(final Uri[] uris) {
        if(uris != null && uris.length != 0) {
            String mimeType = context.getContentResolver().getType(uris[0]);
            String fileName = getFileName(context.getContentResolver(), uris[0]);
            if(mimeType.contains("image/")) {
                uploadImage(uris[0], fileName);
            } else {
                uploadFile(uris[0], fileName, mimeType);
            }
        }
    }

    /**
     * Uploads nothing when the display name is null or empty, or when the data URL could not be
     * built or came back empty. No message is shown in those cases.
     */
    private void uploadFile(final Uri uri, final String fileName, final String mimeType) {

        String fileDataUrl = null;

        if(fileName != null && !fileName.equals("")) {
            try {
                fileDataUrl = OxsUtils.uriToDataUrl(context, uri, mimeType);
            } catch(Exception e) {
                e.printStackTrace();
            }
            if(fileDataUrl != null && fileDataUrl.length() > 0) {

                requestService.uploadTaskFile(task.serviceCall, task.taskNumber, fileName, false, fileDataUrl, this);
            }
        }
    }

    /**
     * Decodes the image into a bitmap and passes it through OxsUtils.halveBitmap before encoding
     * it as a data URL.
     */
    private void uploadImage(final Uri uri, final String fileName) {

        Bitmap bitmap = null;
        try {
            // An IOException is only printed and leaves bitmap null. The code after the catch
            // still runs with that null.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String imageDataUrl = OxsUtils.bitmapToDataUrl(OxsUtils.halveBitmap(bitmap));

        // The true flag marks this upload as an image, and uploadFile passes false. This fragment
        // receives the result as the FileUploadCallback.
        requestService.uploadTaskFile(task.serviceCall, task.taskNumber, fileName,true, imageDataUrl, this);
    }

    /**
     * Queries the content Uri and reads the DISPLAY_NAME column of the first row. getColumnIndex
     * returns -1 when that column is absent. The cursor is closed before the name is returned.
     */
    private String getFileName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();

        String name = returnCursor.getString(nameIndex);
        returnCursor.close();

        return name;
    }
}
