/*
 * Shows form fields as rows with a fixed name and an editable value, and writes typed text
 * straight back into that row's FormField. Each edit then goes to the change listener, and a tap
 * on the delete icon goes to the delete listener, both by adapter position; the adapter removes
 * nothing itself. readOnly is applied on every bind, disabling the editor and hiding the delete
 * icon.
 */
package app.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.manager_app.R;

import java.util.Collections;
import java.util.List;

import app.billing.FormCategory;

public final class BuildingFieldsAdapter extends RecyclerView.Adapter<BuildingFieldsAdapter.FieldViewHolder> {

    /**
     * The caller's list as passed, or null; it is used only to decide what fields points to.
     */
    private final List<FormCategory.FormField> sourceFields;
    private final boolean readOnly;
    /**
     * Either listener may be null, and the matching event is then dropped.
     */
    private OnFieldDeleteListener deleteListener;
    private OnFieldChangeListener changeListener;

    /**
     * Rows are read from here. It is the same list object as sourceFields when that is non-null,
     * so edits land in the caller's objects.
     */
    private List<? extends FormCategory.FormField> fields;

    /**
     * The unchecked cast keeps the caller's own list, not a copy. A null argument leaves the list
     * returned by Collections.emptyList() in place.
     */
    public BuildingFieldsAdapter(List<? extends FormCategory.FormField> fields, Context context, boolean readOnly) {
        super();
        this.sourceFields = (List<FormCategory.FormField>) fields;
        this.readOnly = readOnly;
        this.fields = Collections.emptyList();
        if (this.sourceFields != null) {
            this.fields = this.sourceFields;
        }
    }


    /**
     * Key and value are read at bind time, and an earlier edit is already stored in the field, so
     * a rebind shows the edited text.
     */
    @Override 
    public void onBindViewHolder(FieldViewHolder holder, int position) {
        String key = this.fields.get(position).key;
        String value = this.fields.get(position).value;
        holder.setReadOnly(this.readOnly);
        holder.bindField(key, value);
    }

    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.building_proper_fields_list_item, parent, false);
        return new FieldViewHolder(view);
    }

    public final void setFieldChangeListener(OnFieldChangeListener listener) {
        this.changeListener = listener;
    }

    public final void setFieldDeleteListener(OnFieldDeleteListener listener) {
        this.deleteListener = listener;
    }


    @Override
    public int getItemCount() {
        return this.fields.size();
    }


    public interface OnFieldDeleteListener {
        void onDelete(int position);
    }


    public interface OnFieldChangeListener {
        void onFieldChanged(int position, FormCategory.FormField formField);
    }


    public final class FieldViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private EditText infoEdit;
        private ImageView deleteImage;
        private View rootView;
        /**
         * Kept so the next bind can detach it; since each bind removes the old watcher before
         * adding one, a holder has at most one watcher attached.
         */
        private TextWatcher infoWatcher;

        public FieldViewHolder(View v) {
            super(v);
            rootView = v;
            nameText = v.findViewById(R.id.etFieldName);
            infoEdit = this.rootView.findViewById(R.id.etFieldInfo);
            deleteImage = this.rootView.findViewById(R.id.deleteImg);
            v.setOnClickListener(this);
            this.deleteImage.setOnClickListener(this);
        }

        public final void setReadOnly(boolean readOnly) {
            // Invisible keeps the icon's space, so the rows stay aligned in read-only mode.
            this.deleteImage.setVisibility(readOnly ? View.INVISIBLE : View.VISIBLE);
            this.infoEdit.setEnabled(!readOnly);
        }

        public final void bindField(String key, String value) {
            this.nameText.setText(key);
            // The previous bind's watcher goes first, so setText reports nothing and each edit is
            // reported once.
            this.infoEdit.removeTextChangedListener(this.infoWatcher);
            this.infoEdit.setText(value);
            this.infoEdit.addTextChangedListener(this.infoWatcher = new TextWatcher() {

                @Override 
                public void afterTextChanged(Editable editable) {
                    // The position is read when the text changes, not captured at bind time, so a
                    // recycled holder writes into the field it currently shows.
                    FormCategory.FormField formField = fields.get(getAdapterPosition());
                    formField.value = String.valueOf(editable);
                    if (changeListener != null) {
                        // The listener receives the same object that was just updated, not a copy.
                        changeListener.onFieldChanged(getAdapterPosition(), fields.get(getAdapterPosition()));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        @Override 
        public void onClick(View v) {
            // Row taps also reach this method, because the row view uses this listener, but only
            // the delete icon acts.
            if (v.getId() == this.deleteImage.getId()) {
                if (deleteListener != null) {
                    deleteListener.onDelete(getAdapterPosition());
                }
            }
        }
    }
}
