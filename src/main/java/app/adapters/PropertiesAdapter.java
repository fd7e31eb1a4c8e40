/*
 * Backs a RecyclerView of FormCategory rows over a list the caller owns. Binding shows only each
 * category's name. A row tap and the delete icon report through PropertyItemListener, and the
 * caller then edits the list and notifies the adapter itself.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.manager_app.R;

import java.util.List;

import app.billing.FormCategory;

/**
 * One row per extra-property category, showing its name. The list is the caller's own, so the
 * caller changes it in place and notifies. A row tap hands over the category, the delete icon its
 * position.
 */
public class PropertiesAdapter extends RecyclerView.Adapter<PropertiesAdapter.PropertyViewHolder> {

    public interface PropertyItemListener {
        void onItemClick(FormCategory property);
        void onItemDelete(int position);
    }

    private PropertyItemListener listener;
    /**
     * This is the caller's list reference, not a copy. A null list is allowed and shows no rows.
     */
    private final List<FormCategory> properties;

    public class PropertyViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;

        public PropertyViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvPropertyName);
            ImageView deleteImage = (ImageView) itemView.findViewById(R.id.ivDeleteProperty);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The tapped row is looked up by its position at click time.
                        listener.onItemClick(properties.get(getAdapterPosition()));
                    }
                }
            });
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Only the position is reported, so the listener must remove the entry
                        // from the shared list and notify the adapter.
                        listener.onItemDelete(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * The context argument is not kept.
     */
    public PropertiesAdapter(List<FormCategory> properties, Context context) {
        this.properties = properties;
    }

    @Override
    public void onBindViewHolder(PropertyViewHolder holder, int position) {
        holder.nameText.setText(properties.get(position).name);
    }

    @Override
    public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.building_property_list_item, parent, false);
        return new PropertyViewHolder(view);
    }

    public void setItemListener(PropertyItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return properties != null ? properties.size() : 0;
    }
}
