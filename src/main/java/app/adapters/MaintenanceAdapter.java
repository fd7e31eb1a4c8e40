/*
 * Backs a RecyclerView of TaskSummary rows. The adapter keeps its own list, which is filled by the
 * constructor, setItems or addItems. onBindViewHolder maps each summary to icon, description,
 * address, date, images flag and number. Click handlers read the holder's position at click time
 * and hand that row's item to the ItemListener.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.manager_app.R;

import java.util.ArrayList;
import java.util.List;

import app.billing.TaskSummary;

/**
 * Rows of maintenance tasks or service calls. A row tap and the close button go to the
 * ItemListener; service-call rows also show the call number.
 */
public class MaintenanceAdapter extends RecyclerView.Adapter<MaintenanceAdapter.TaskViewHolder> {

    public interface ItemListener {
        void onCloseClicked(TaskSummary item);

        void onItemClicked(TaskSummary item);
    }

    /**
     * The listener may stay null, and clicks are then ignored.
     */
    private ItemListener listener;
    private final List<TaskSummary> items = new ArrayList<>();
    /**
     * Fixed at construction. In this mode the task number is shown and the overdue red is never
     * applied.
     */
    private final boolean serviceCallMode;
    /**
     * Used only for resource lookups in onBindViewHolder.
     */
    Context context;

    public class TaskViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView, imagesView, closeButton;
        private TextView descriptionText, addressText, dateText, numberText;

        public TaskViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivFacilityIcon);
            imagesView = (ImageView) itemView.findViewById(R.id.ivHasImages);
            closeButton = (ImageView) itemView.findViewById(R.id.ivCloseTask);
            descriptionText = (TextView) itemView.findViewById(R.id.tvFacilityAndAction);
            addressText = (TextView) itemView.findViewById(R.id.tvBuildingAddress);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            numberText = (TextView) itemView.findViewById(R.id.tvTaskNumber);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it points at the current
                    // row. NO_POSITION, which is reported while the row is being removed or
                    // rebound, is skipped.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemClicked(items.get(getAdapterPosition()));
                    }
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onCloseClicked(items.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    /**
     * The items are copied, so later changes to the caller's list show only through setItems.
     */
    public MaintenanceAdapter(List<TaskSummary> items, Context context, boolean serviceCallMode) {
        // The items are copied into the adapter's own list, so clear and setItems never touch the
        // caller's list.
        this.context = context;
        this.serviceCallMode = serviceCallMode;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_maintenance_list_item, parent, false);
        return new TaskViewHolder(view);
    }

    /**
     * The icon is looked up by drawable name, falling back to the default icon. Overdue dates are
     * shown in red.
     */
    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        TaskSummary item = items.get(position);
        // getIdentifier returns 0 when no drawable has that name. A summary whose icon name
        // matches no drawable falls back to the name from getDefaultIcon.
        int icon = context.getResources().getIdentifier(item.getIconName(), "drawable", context.getPackageName());
        if (icon == 0) {
            icon = context.getResources().getIdentifier(item.getDefaultIcon(), "drawable", context.getPackageName());
        }
        holder.iconView.setImageResource(icon);
        holder.descriptionText.setText(item.getDescription());
        holder.addressText.setText(item.getBuildingAddress());
        holder.dateText.setText(item.getFormattedDate());
        // An overdue maintenance task is red. The same overdue flag on a service-call row stays
        // dark gray.
        holder.dateText.setTextColor(item.overdue && !serviceCallMode ? Color.RED : Color.DKGRAY);
        holder.imagesView.setVisibility(item.hasImages ? View.VISIBLE : View.GONE);
        // The number is always bound but is visible only in service-call mode.
        holder.numberText.setText(item.taskNumber);
        holder.numberText.setVisibility(serviceCallMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows, and addItems sends a single change notification.
     */
    public void setItems(List<TaskSummary> newItems) {
        items.clear();
        addItems(newItems);
    }

    /**
     * A null list adds nothing but still triggers a full refresh.
     */
    public void addItems(List<TaskSummary> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
