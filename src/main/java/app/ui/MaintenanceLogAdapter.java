/*
 * Binds a list of Task.Comment entries to rows that show date, time and text. Tapping a row
 * switches between a short and an expanded text view. Each row's menu hands its entry to a
 * LogListener for edit or delete. The adapter keeps the list reference it is given: clearLogs and
 * addLogs change that list in place, and setLogs swaps in another. Each of them redraws every row
 * through notifyDataSetChanged, so no per-item animations run.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.Task;

import il.co.lordezo.manager_app.R;

import java.util.List;

import app.listeners.LogListener;

public class MaintenanceLogAdapter extends RecyclerView.Adapter<MaintenanceLogAdapter.LogViewHolder> {
    /**
     * This is the caller's own list object, not a copy. Changes made here are seen by the caller,
     * and the caller's changes are seen here.
     */
    private List<Task.Comment> logs;
    /**
     * This stays null until setListener is called.
     */
    private LogListener actionListener;
    Context context;

    public MaintenanceLogAdapter(List<Task.Comment> logs, Context context) {
        this.context = context;
        this.logs = logs;
    }

    public void clearLogs() {
        // This empties the list the caller passed in, so the caller also sees it empty afterwards.
        this.logs.clear();
        notifyDataSetChanged();
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {

        /**
         * The views are looked up once per holder, and the listeners are attached once. Binding a
         * new entry only changes texts and visibility.
         */
        private TextView dateText;
        private TextView logText;
        private TextView logTimeText;
        private TextView longerLogText;
        private View selectedLayout;
        private ImageView menuButton;

        public LogViewHolder (View itemView){
            super(itemView);
            dateText = itemView.findViewById(R.id.tvDate);
            logTimeText = itemView.findViewById(R.id.tvLogTime);
            logText = itemView.findViewById(R.id.tvLog);
            longerLogText = itemView.findViewById(R.id.tvLongerLog);
            selectedLayout = itemView.findViewById(R.id.itemWrapper);
            menuButton = itemView.findViewById(R.id.ivMenu);

            // Toggles between the short and the expanded log text
            selectedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is read at click time, so the text follows the current list rather
                    // than the list as it was when the row was bound. A row whose list just changed
                    // has no position until it is bound again, and the tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if(logText.getVisibility() == View.VISIBLE){
                        longerLogText.setVisibility(View.VISIBLE);
                        logText.setVisibility(View.GONE);
                        longerLogText.setText(logs.get(getAdapterPosition()).text);
                    }else{
                        logText.setVisibility(View.VISIBLE);
                        logText.setText(logs.get(getAdapterPosition()).text);
                        longerLogText.setVisibility(View.GONE);
                    }
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View v) {
                    // A new PopupMenu is built on every tap and anchored to the row's menu button.
                    // The context field is used because the holder has no context of its own.
                    PopupMenu popup = new PopupMenu(context, menuButton);
                    popup.inflate(R.menu.action_options_edit_and_delete_menu);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only edit and delete are handled. The menu expects setListener to
                            // have been called before it is used. A row without a position (its
                            // list just changed) has no entry to act on.
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return false;
                            }
                            switch (item.getItemId()) {
                                case R.id.edit:
                                    actionListener.onEdit(logs.get(getAdapterPosition()));
                                    break;
                                case R.id.delete:
                                    actionListener.onDelete(logs.get(getAdapterPosition()));
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                }
            });
        }
    }

    @Override
    public MaintenanceLogAdapter.LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_maintenance_log_list_item, parent, false);
        return new MaintenanceLogAdapter.LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MaintenanceLogAdapter.LogViewHolder holder, int position) {
        // The date and time strings come from the entry's own formatDate and formatTime.
        Task.Comment log = logs.get(position);
        holder.dateText.setText(log.formatDate());
        holder.logTimeText.setText(log.formatTime());
        holder.logText.setText(log.text);
        // A recycled row may have been expanded for another entry: it starts short again.
        holder.logText.setVisibility(View.VISIBLE);
        holder.longerLogText.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // The count always comes from the list currently held, so it follows setLogs and any
        // change made by the caller.
        return logs.size();
    }

    public void setLogs(List<Task.Comment> logs) {
        // Only the reference is replaced. Later calls to clearLogs and addLogs act on this new
        // list, not on the one given to the constructor.
        this.logs = logs;
        notifyDataSetChanged();
    }

    public void addLogs(List<Task.Comment> logs) {
        // The entries are appended to the end of the held list, in their given order. Duplicates
        // are kept.
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    public void setListener(LogListener listener) {
        this.actionListener = listener;
    }
}
