/*
 * Edits or shows one FormCategory and its list of name/info fields. onCreateView loads the
 * category from the arguments or starts an empty one, and onViewCreated wires the views and
 * chooses the mode. The add button appends fields and builds the list adapter on first use. Save
 * classifies the result from the field count and the dirty flag, tells BuildingListener and pops
 * this screen off the back stack. Field deletions and edits come back from BuildingFieldsAdapter
 * and are applied to property.fields directly.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.adapters.BuildingFieldsAdapter;
import app.billing.FormCategory;
import app.listeners.FragmentInteractionListener;
import callbacks.ApiCallback;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;
import network.ApiError;

/**
 * Screen for one building form category. It shows the fields read-only when the category arrives
 * with a field list, and otherwise lets the user enter name/info pairs. Results go out through
 * BuildingListener.
 */
public class DetailedBuildingPropertyFragment extends Fragment implements View.OnClickListener,
        BuildingFieldsAdapter.OnFieldDeleteListener,
        BuildingFieldsAdapter.OnFieldChangeListener {
    /**
     * Bundle key that onCreateView reads the serialized FormCategory from.
     */
    public static String buildingExtraProperty = "BUILDING_EXTRA_PROPERTY";
    /**
     * May be null. Every notify method checks it, and refreshHost runs only inside that check, so
     * with no listener the screen stays open after save.
     */
    public BuildingListener listener;
    /**
     * This is set only in addField, and only when that call creates the field list. onClick uses
     * it to choose between added, changed, emptied and the error dialog.
     */
    private boolean dirty = false;
    private Context context;
    /**
     * Set in onCreateView and non-null from then on; its fields list may still be null.
     */
    private FormCategory property;
    private EditText categoryInput;
    private FloatingActionButton saveButton;
    private RecyclerView fieldsList;
    private ImageView addFieldButton;
    private EditText fieldNameInput;
    private EditText fieldInfoInput;
    /**
     * Null until setupFieldsList runs. In edit mode that happens on the first added field.
     */
    private BuildingFieldsAdapter fieldsAdapter;
    private FragmentInteractionListener host;

    /**
     * The system recreates fragments through this constructor, which leaves listener null until
     * onCreate restores it.
     */
    public DetailedBuildingPropertyFragment() {
    }

    @SuppressLint("ValidFragment")
    public DetailedBuildingPropertyFragment(BuildingListener listener) {
        this.listener = listener;
    }

    /**
     * Both inputs must be non-empty. The error goes on the name input when it is empty, otherwise
     * on the info input, so only one error shows at a time.
     */
    private boolean isInputValid() {
        // Name "Color" with empty info puts the error on the info input. An empty name puts it on
        // the name input whatever the info holds.
        EditText inputWithProblem = (fieldNameInput.getText().length() > 0) ? fieldInfoInput :
                fieldNameInput;
        if ((fieldNameInput.getText().length() > 0) && (fieldInfoInput.getText().length() > 0))
            return true;
        else {
            inputWithProblem.setError(getString(R.string.field_must_be_filled_error));
            return false;
        }
    }

    private void clearInputs() {
        fieldInfoInput.setText("");
        fieldNameInput.setText("");
        // Focus returns to the name input, ready for the next pair.
        fieldNameInput.requestFocus();
    }

    private void addField(String name, String info) {
        // FormField is an inner class, so each field is bound to this.property.
        FormCategory.FormField field = this.property.new FormField(name, info);

        // In view mode the list already exists, so dirty stays false. In edit mode the first add
        // sets it and later adds leave it set.
        if (property.fields == null) {
            dirty = true;
            property.fields = new ArrayList<>();
        }

        property.fields.add(field);

        // In edit mode no adapter exists yet. It has to be built here because the refresh call at
        // the end of this method dereferences fieldsAdapter.
        if (fieldsAdapter == null)
            setupFieldsList();
        clearInputs();
        // Full refresh so the appended field appears.
        fieldsAdapter.notifyDataSetChanged();
    }

    /**
     * Only the category id reaches the listener, not the object.
     */
    private void notifyEmptied(FormCategory property) {

        if (listener != null) {
            // Only the id is passed, since an emptied category carries no fields to report.
            listener.onPropertyEmptied(property.id);
            refreshHost();
        }
    }

    private void notifyAdded(FormCategory property) {
        // The name is taken from the category input at save time. It is written to this.property,
        // which is the same object that onClick passes in.
        this.property.name = String.valueOf(categoryInput.getText());

        if (listener != null) {
            // Reached only after fields were added in edit mode, where the name input is enabled.
            listener.onPropertyAdded(property);
            refreshHost();
        }
    }

    private void notifyChanged(FormCategory property) {
        if (listener != null) {
            // Changed, like emptied, is reached only from view mode, where the name input is
            // disabled, so the category keeps the name it arrived with.
            listener.onPropertyChanged(property);
            refreshHost();
        }
    }

    private void bindAddFieldClick() {
        addFieldButton.setOnClickListener(v -> onAddFieldClick(v));
    }

    private void onAddFieldClick(View view) {
        if (isInputValid())
            addField(String.valueOf(fieldNameInput.getText()), String.valueOf(fieldInfoInput.getText()));
    }

    /**
     * The field list stays hidden until the first field is added, which builds the adapter and
     * shows it.
     */
    private void setEditMode() {
        // Looked up again although onViewCreated already stored it, and hidden until
        // setupFieldsList shows it.
        fieldsList = getView().findViewById(R.id.rvProperFields);
        setViewVisible(fieldsList, false);
        setViewVisible(fieldNameInput, true);
        setViewVisible(fieldInfoInput, true);
        setViewVisible(addFieldButton, true);
        categoryInput.setEnabled(true);
    }

    /**
     * Needs property and property.fields to be non-null, since the adapter and the name both come
     * from them.
     */
    private void setViewMode() {
        setupFieldsList();
        categoryInput.setText(property.name);
        setViewVisible(fieldsList, true);
        setViewVisible(fieldNameInput, false);
        setViewVisible(fieldInfoInput, false);
        setViewVisible(addFieldButton, false);
        categoryInput.setEnabled(false);
    }

    /**
     * A new adapter is created on every call. The delete and change listeners are attached here so
     * each new adapter reports back to this fragment.
     */
    private void setupFieldsList() {
        fieldsList = getView().findViewById(R.id.rvProperFields);
        // The adapter gets the category's own fields list and its checked flag as they stand.
        fieldsAdapter = new BuildingFieldsAdapter(this.property.fields, context, this.property.checked);
        fieldsList.setAdapter(fieldsAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        fieldsList.setLayoutManager(layoutManager);
        // Tells RecyclerView that item changes do not alter its own size, which saves layout
        // passes.
        fieldsList.setHasFixedSize(true);

        setViewVisible(fieldsList, true);
        fieldsAdapter.setFieldDeleteListener(this);
        fieldsAdapter.setFieldChangeListener(this);
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            getView();
            view.setVisibility(visible ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        categoryInput = getView().findViewById(R.id.etCategory);

        saveButton = getView().findViewById(R.id.fabSave);
        // Only the save button uses this fragment as its click listener, and onClick filters on
        // its id.
        saveButton.setOnClickListener(this);

        // All views are looked up before the mode is chosen, because both mode methods touch them.
        this.fieldsList = getView().findViewById(R.id.rvProperFields);
        fieldNameInput = getView().findViewById(R.id.etFieldName);
        fieldInfoInput = getView().findViewById(R.id.etFieldInfo);
        addFieldButton = getView().findViewById(R.id.ivAddNewField);
        // Bound in both modes, although view mode hides the button.
        bindAddFieldClick();

        // View mode is used only when a category with a field list was passed. A missing category
        // (started empty in onCreateView) or a null list starts edit mode.
        if (property != null && property.fields != null) {
            setViewMode();
        } else {
            setEditMode();
        }
        // The screen is logged by the fragment's simple class name.
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    public void refreshHost() {
        // Pops synchronously, so this screen is gone before the notify method returns.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onDelete(int index) {
        List<FormCategory.FormField> fields = this.property.fields;
        // The index must lie within the list. Removing [a, b, c] at 1 leaves [a, c], and the full
        // refresh rebinds c at its new position.
        fields.remove(index);
        fieldsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement FragmentInteractionListener, otherwise attaching
        // throws.
        if (context instanceof FragmentInteractionListener) {
            host = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabSave) {
            // An empty category name only shows an error. A null field list makes the click do
            // nothing.
            if (categoryInput.getText().length() > 0) {
                if (property.fields != null) {
                    // A non-empty list is reported as added when dirty and as changed otherwise.
                    // An empty list shows a 3000 ms message when dirty and is reported emptied
                    // otherwise.
                    if (property.fields.size() > 0) {
                        // Edit mode with two added fields is dirty and reports added. View mode
                        // with three fields, one of them deleted, reports changed.
                        if (dirty) {
                            notifyAdded(this.property);
                        } else {
                            notifyChanged(this.property);
                        }
                    } else {
                        if (dirty) {
                            AppUtils.showMessageDialogFromActivity(getActivity(), getString(R.string.one_data_must_be_entered), 3000, true);
                        } else {
                            notifyEmptied(this.property);
                        }
                    }
                }
            } else {
                categoryInput.setError(getString(R.string.field_must_be_filled_error));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        // A fragment the system recreated has lost the listener its constructor got; the target
        // that the opening screen set is restored with it.
        if (listener == null && getTargetFragment() instanceof BuildingListener) {
            listener = (BuildingListener) getTargetFragment();
        }
        // All three callbacks are empty, so the outcome of the initialization is ignored here.
        OxsManager.initialize(this.context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject messages) {

            }

            @Override
            public void onError(ApiError apiError) {

            }

            @Override
            public void onEvent(JSONObject response) {

            }
        });
    }

    @Override
    public void onFieldChanged(int position, FormCategory.FormField field) {
        // The position must lie within property.fields.
        this.property.fields.set(position, field);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detailed_building_property, container, false);

        Bundle args = getArguments();
        // With no arguments, or no value under the key, a new empty category is started and
        // onViewCreated chooses edit mode.
        if (args != null) {
            // Read only when arguments exist; a missing key leaves property null for the check
            // below.
            this.property = (FormCategory) args.getSerializable(
                    buildingExtraProperty);
        }
        if (this.property == null) {
            this.property = new FormCategory();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the screen that opens this one, and also looked up as its target fragment
     * after recreation.
     */
    public interface BuildingListener {
        void onPropertyAdded(FormCategory property);

        void onPropertyEmptied(String id);

        void onPropertyChanged(FormCategory property);
    }
}
