/*
 * Backs a filterable RecyclerView of Invoice rows. tenants is the caller's list and is what rows
 * index. allTenants is a private master copy that clear and addAll keep in step with it. The
 * filter scans allTenants off the main thread, then publishResults replaces the contents of
 * tenants and refreshes.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.manager_app.R;

import java.util.ArrayList;
import java.util.List;

import app.billing.Invoice;

/**
 * One row per apartment: its number and the main payer's name. Filtering, clear and addAll rewrite
 * the caller's list in place, so a row position always indexes that list; allTenants holds every
 * apartment the filter starts from.
 */
public class TenantAdapter extends RecyclerView.Adapter<TenantAdapter.TenantViewHolder> implements Filterable {

    /**
     * Only a position is reported. The caller can read it from its own list, because filtering
     * rewrites that same list.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;
    /**
     * The caller's list, cleared and refilled in place. May be null, which shows no rows and makes
     * the update methods skip it.
     */
    private final List<Invoice> tenants;
    /**
     * Every apartment, independent of the current filter, so a narrower search can be widened
     * again.
     */
    private final List<Invoice> allTenants = new ArrayList<>();

    public class TenantViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText, nameText;

        public TenantViewHolder(View itemView) {
            super(itemView);
            numberText = (TextView) itemView.findViewById(R.id.tvApartmentNumber);
            nameText = (TextView) itemView.findViewById(R.id.tvTenantName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public TenantAdapter(List<Invoice> tenants, Context context) {
        this.tenants = tenants;
        // Snapshot of the caller's list at construction. Later edits to that list made outside
        // this adapter do not reach the filter source.
        if (tenants != null) {
            allTenants.addAll(tenants);
        }
    }

    /**
     * The entity with payerType 1 is the main one, else the first; "" when there is none.
     */
    private static String mainPayerName(Invoice tenant) {
        List<Invoice.PayingEntity> entities = tenant.getPayingEntities();
        if (entities == null || entities.isEmpty()) {
            return "";
        }
        // The first entity is the default. The loop replaces it with the first entity whose
        // payerType is 1. Entities of types 2 then 1 give the second; types 2 then 3 give the
        // first.
        Invoice.PayingEntity main = entities.get(0);
        for (Invoice.PayingEntity entity : entities) {
            if (entity.payerType == 1) {
                main = entity;
                break;
            }
        }
        // A missing payer or first name yields "", so binding and filtering never see null here.
        return main.payer != null && main.payer.firstName != null ? main.payer.firstName : "";
    }

    @Override
    public void onBindViewHolder(TenantViewHolder holder, int position) {
        Invoice tenant = tenants.get(position);
        holder.numberText.setText(tenant.getNumber());
        holder.nameText.setText(mainPayerName(tenant));
    }

    @Override
    public TenantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tenant_list_item_layout, parent, false);
        return new TenantViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return tenants != null ? tenants.size() : 0;
    }

    /**
     * Both lists are emptied, so a later filter cannot bring old rows back.
     */
    public void clear() {
        allTenants.clear();
        if (tenants != null) {
            tenants.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * New rows go into both the master copy and the shown list.
     */
    public void addAll(List<Invoice> newTenants) {
        if (newTenants == null) {
            return;
        }
        allTenants.addAll(newTenants);
        if (tenants != null) {
            tenants.addAll(newTenants);
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread, so
     * only publishResults touches the shown list.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive match on the apartment number or the main payer's name; an empty
            // constraint brings back every apartment.
            List<Invoice> filterList = new ArrayList<>();
            // Lower-cased and trimmed: " A3 " becomes "a3", which matches apartment "12A3" or a
            // payer name containing "a3".
            String pattern = constraint == null ? "" : constraint.toString().toLowerCase().trim();
            for (Invoice tenant : allTenants) {
                if (pattern.isEmpty()
                        || tenant.getNumber().toLowerCase().contains(pattern)
                        || mainPayerName(tenant).toLowerCase().contains(pattern)) {
                    filterList.add(tenant);
                }
            }
            FilterResults result = new FilterResults();
            result.values = filterList;
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (tenants != null) {
                tenants.clear();
                // The list object is kept and refilled rather than replaced, so the caller's
                // reference shows the filtered rows too.
                tenants.addAll((List) results.values);
                notifyDataSetChanged();
            }
        }
    };
}
