/*
 * Lists a task budget's expenses in a RecyclerView, with one row per expense showing its cost and
 * name. Each row's menu icon opens an edit-and-delete popup, and the choice is forwarded to a
 * BudgetItemListener set by the host, together with the row's current adapter position. The
 * adapter works on the list it is given rather than a copy, so clear and addItems change the
 * caller's list, while setItems swaps in a different one. Each of these three calls redraws every
 * row.
 */
package il.co.lordezo.manager_app;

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

import java.util.List;

import app.billing.Task;
import app.billing.Task.Budget.Expense;

public class MaintenanceBudgetAdapter extends RecyclerView.Adapter<MaintenanceBudgetAdapter.BudgetItemViewHolder> {

    private List<Expense> items;
    /**
     * Must be set with setListener before a menu choice is made, since the popup handler calls it
     * without a null check.
     */
    private BudgetItemListener listener;
    Context context;

    public MaintenanceBudgetAdapter(List<Task.Budget.Expense> items, Context context) {
        this.context = context;
        this.items = items;
    }

    /**
     * Declared as an inner, non-static class so that each holder can reach the adapter's context,
     * items and listener.
     */
    public class BudgetItemViewHolder extends RecyclerView.ViewHolder {
        private TextView amountText;
        private TextView nameText;
        private ImageView menuButton;

        public BudgetItemViewHolder(final View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.tvExpenseAmount);
            nameText = itemView.findViewById(R.id.tvExpenseName);
            menuButton = itemView.findViewById(R.id.ivMenu);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View v) {
                    // A new popup is built on each tap and anchored to the row's menu icon.
                    PopupMenu popup = new PopupMenu(context, menuButton);
                    popup.inflate(R.menu.action_options_edit_and_delete_menu);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit:
                                    // getAdapterPosition is read when the choice is made, so it
                                    // reflects rows moved or removed after this holder was bound.
                                    listener.onEditItem(items.get(getAdapterPosition()), getAdapterPosition());
                                    break;
                                case R.id.delete:
                                    listener.onDeleteItem(getAdapterPosition());
                                    break;
                            }
                            // Returning false reports the menu click as not consumed.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    @Override
    public BudgetItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_maintenance_budget_list_item, parent, false);
        return new BudgetItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BudgetItemViewHolder holder, final int position) {
        Expense currentExpense = items.get(position);
        // itemCost is shown through toString, so it must be non-null for every expense.
        holder.amountText.setText(currentExpense.itemCost.toString());
        holder.nameText.setText(currentExpense.itemName);
    }

    public void setListener(BudgetItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<Expense> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference itself, so later clear and addItems calls act on newList rather than
     * on the list passed earlier.
     */
    public void setItems(List<Expense> newList) {
        items = newList;
        notifyDataSetChanged();
    }

    /**
     * Only onEditItem and onDeleteItem are called from this adapter.
     */
    public interface BudgetItemListener {
        void onExpenseAdded(Task.Budget.Expense item);

        void onEditItem(Task.Budget.Expense item, int position);

        void onDeleteItem(int position);

        void onExpenseEdited(Task.Budget.Expense item);
    }
}
