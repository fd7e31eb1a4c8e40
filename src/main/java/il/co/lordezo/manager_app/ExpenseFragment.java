/*
 * Lets the user add or edit one budget expense of a maintenance task and hands it to a
 * BudgetItemListener. onCreate reads the header strings, the expense and the provider list from
 * the arguments, and loadExpense picks add or edit mode. onViewCreated binds the views, fills the
 * fields from that expense and builds the provider spinner with a prompt row first. Tapping save
 * disables the button and runs saveExpense, which writes the fields into expense, calls the
 * listener and pops the back stack. The expense, the providers list and selectedProvider carry
 * state from one step to the next.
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

import androidx.fragment.app.Fragment;

import app.billing.Task;
import app.ui.MaintenanceSpinnerAdapter;
import callbacks.ApiCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import il.co.lordezo.core.OxsManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import network.ApiError;

import org.json.JSONObject;

public class ExpenseFragment extends Fragment implements View.OnClickListener{
    private String buildingAddress;
    private String facilityIconName;
    private String facilityTitle;
    private String taskNumber;
    private String taskDate;
    /**
     * Filled from the "providers" argument; spinner position p stands for providers.get(p - 1)
     * because of the prompt row.
     */
    private List<Task.Assignment.Provider> providers;
    private Context context;
    private TextView buildingAddressText;
    private TextView facilityAndActionText;
    private TextView taskNumberText;
    private TextView dateText;
    private View providerContainer;
    private ImageView facilityIconView;
    private EditText expenseAmountEdit;
    private EditText expenseNameEdit;
    private OxsManagerCustomSpinner providerSpinner;
    private FloatingActionButton saveButton;
    public MaintenanceBudgetAdapter.BudgetItemListener callback;
    /**
     * Null until a provider row other than the prompt is selected; saveExpense copies it into
     * expense.provider whatever its value.
     */
    private Task.Contact selectedProvider;
    private Task.Budget.Expense expense;
    private boolean isEditing = false;

    /**
     * The listener is held only in this field and is not put into the argument bundle.
     */
    public ExpenseFragment(MaintenanceBudgetAdapter.BudgetItemListener callback){
        this.callback = callback;
    }

    /**
     * Used when the system recreates the fragment; callback then stays null.
     */
    public ExpenseFragment(){}

    /**
     * Copies the typed name, the typed amount and the chosen provider into expense. An existing
     * expense is reported through onExpenseEdited and a new one through onExpenseAdded. A blank amount
     * is a zero cost, which onViewCreated also shows blank; one that is no number is marked on its
     * field, and the save button can be tapped again.
     */
    private void saveExpense(){
        Double cost = AppUtils.typedAmount(expenseAmountEdit);
        if (cost == null) {
            saveButton.setClickable(true);
            return;
        }
        expense.itemName = expenseNameEdit.getText().toString();
        expense.itemCost = cost;
        expense.provider = selectedProvider;
        if(isEditing){
            callback.onExpenseEdited(expense);
        }
        else{
            callback.onExpenseAdded(expense);
        }
        // popBackStackImmediate removes this screen at once, so the save button stays unclickable.
        returnToPrevious();
    }

    /**
     * Builds the spinner labels: the choose-provider prompt at position 0, then each provider's
     * contact name in list order. With no providers only the prompt is returned; two providers
     * give three labels, where label 2 is providers.get(1).
     */
    private List<String> buildProviderNames(){
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.maintenance_budget_expense_choose_provider_title));
        if(providers == null || providers.isEmpty()){
            return names;
        }
        for(int i = 0; i < providers.size(); i++){
            names.add(providers.get(i).contact.name);
        }
        return names;
    }

    /**
     * A null argument means a new, empty expense. Otherwise the given expense is edited, and
     * isEditing routes the save to onExpenseEdited.
     */
    private void loadExpense(Serializable expenseSerializable){
        if(expenseSerializable != null){
            // We are editing an existing expense
            isEditing = true;
            expense = (Task.Budget.Expense) expenseSerializable;
        }
        else{
            // We are adding a new expense
            isEditing = false;
            expense = new Task.Budget.Expense();
        }
    }

    /**
     * index has already been shifted past the prompt row by the caller, so it runs from 0 to
     * providers.size() - 1.
     */
    private void selectProvider(int index){
        selectedProvider = providers.get(index).contact;
    }

    private void updateTitle(){
        Activity act = getActivity();
        act.setTitle(getString(R.string.detailed_maintenance_budget_title));
    }

    /**
     * popBackStackImmediate runs the pop synchronously, so the fragment is gone before this
     * returns.
     */
    public void returnToPrevious(){
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        // getView() returns the layout inflated by onCreateView at this point.
        taskNumberText = (TextView) getView().findViewById(R.id.tvTaskNumber);
        facilityAndActionText = (TextView) getView().findViewById(R.id.tvFacilityAndAction);
        buildingAddressText = (TextView) getView().findViewById(R.id.tvBuildingAddress);
        dateText = (TextView) getView().findViewById(R.id.tvDate);
        facilityIconView = (ImageView) getView().findViewById(R.id.ivFacilityICon);
        saveButton = (FloatingActionButton) getView().findViewById(R.id.fabSaveExpense);
        providerSpinner =(OxsManagerCustomSpinner) getView().findViewById(R.id.spinnerProvider);
        expenseAmountEdit = (EditText) getView().findViewById(R.id.etExpenseAmount);
        expenseNameEdit = (EditText) getView().findViewById(R.id.etExpenseName);
        providerContainer = getView().findViewById(R.id.clProvider);
        // A tap anywhere on the provider row opens the spinner's dropdown.
        providerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                providerSpinner.performClick();
            }
        });

        // Only a positive cost is shown: a cost of 0.0 leaves the field empty, while 12.5 shows as
        // "12.5".
        if(expense != null){
            if(expense.itemCost != null){
                if(expense.itemCost > 0){
                    expenseAmountEdit.setText(expense.itemCost.toString());
                }
            }
            if(expense.itemName != null){
                expenseNameEdit.setText(expense.itemName);
            }
        }


        // getIdentifier finds the drawable named by the facilityIconName argument and returns 0
        // when none has that name.
        int resourceId = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
        facilityIconView.setImageResource(resourceId);
        buildingAddressText.setText(buildingAddress);
        facilityAndActionText.setText(facilityTitle);
        dateText.setText(taskDate);
        saveButton.setOnClickListener(this);
        // With no task number the view is hidden rather than left empty.
        if(taskNumber != null){
            taskNumberText.setText(taskNumber);
        }
        else{
            taskNumberText.setVisibility(View.GONE);
        }
        List<String> providerNames = buildProviderNames();
        try {
            // No initial position (-1) is set, and the same providerNames list backs the adapter;
            // the cast holds because buildProviderNames always builds an ArrayList.
            providerSpinner.setupWithData(context, -1, providerNames, new MaintenanceSpinnerAdapter(context, (ArrayList<String>)providerNames,0), new OxsManagerCustomSpinner.SpinnerSelectionListener() {
                @Override
                public void onAdapterReady(ArrayAdapter<String> adapter) {

                }

                @Override
                public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String value) {
                    // The prompt row leaves any earlier pick in place.
                    if(position == 0){
                        return;
                    }
                    selectProvider(position - 1);
                }

                @Override
                public void onValueSelected(String value, int position) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // For an existing expense the spinner moves to the row whose label equals the stored
            // provider's name.
            if(expense.provider != null)
            if(expense.provider.name != null){
                providerSpinner.setPositionByValue(expense.provider.name);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        updateTitle();
        Activity act = getActivity();
        AppUtils.logActivity(act, getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        int id =  v.getId();
        // The button is disabled before saving so a second tap cannot report the same expense
        // twice; saveExpense enables it again only when the amount is rejected.
        if(id  == R.id.fabSaveExpense){
            saveButton.setClickable(false);
            saveExpense();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager adds the view.
        View mainLayout = inflater.inflate(
                R.layout.fragment_specific_maintenance_budget_expense,
                container,
                false
        );

        return mainLayout;
    }
    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // context is kept for onViewCreated, which uses it for resources and the spinner adapter.
        context = getContext();
        Bundle args = getArguments();
        // Without arguments loadExpense is never called and expense stays null, so onViewCreated
        // fills no fields.
        if(args != null){
            try{
                buildingAddress = args.getString("buildingAddress");
                facilityTitle = args.getString("facilityTitle");
                taskDate = args.getString("taskDate");
                facilityIconName = args.getString("facilityIconName");
                taskNumber = args.getString("taskNumber");
                // A missing "expense" key puts the screen in add mode through loadExpense.
                Serializable expenseSerializable = args.getSerializable("expense");
                loadExpense(expenseSerializable);
                // Any exception while reading arguments is printed, and the fields read before it
                // keep their values.
                providers = (List<Task.Assignment.Provider>) args.getSerializable("providers");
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
        // OxsManager is initialized each time this fragment is created.
        OxsManager.initialize(context, true, apiCallback);
    }
}
