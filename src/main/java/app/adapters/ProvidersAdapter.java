/*
 * Shows suppliers as rows of company name and contact name, and hands the supplier at a tapped row
 * to the listener. Filtering keeps the suppliers whose company or contact name contains the typed
 * text, ignoring case. performFiltering builds the result from allProviders, and publishResults
 * swaps it into providers and rebinds every row.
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

import app.billing.Supplier;

/**
 * Filterable supplier list. The filter rewrites the adapter's own copy of the caller's list, while
 * allProviders holds the copy every filter pass starts from.
 */
public class ProvidersAdapter extends RecyclerView.Adapter<ProvidersAdapter.ProviderViewHolder> implements Filterable {

    public interface OnProviderClickListener {
        void onProviderClick(Supplier provider);
    }

    private OnProviderClickListener listener;
    /**
     * The reference is final but its contents change with each filter pass; it is null only when
     * the constructor received null.
     */
    private final List<Supplier> providers;
    private List<Supplier> allProviders = null;

    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        private TextView companyNameText, contactNameText;

        public ProviderViewHolder(View itemView) {
            super(itemView);

            companyNameText = (TextView) itemView.findViewById(R.id.companyName);
            contactNameText = (TextView) itemView.findViewById(R.id.contactName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The supplier is read at tap time, so the filtered entry at that row is
                        // reported.
                        listener.onProviderClick((providers.get(getAdapterPosition())));
                    }
                }
            });
        }
    }


    public ProvidersAdapter(List<Supplier> providers, Context context) {
        // Two separate copies are needed: publishResults clears providers, which would otherwise
        // also empty the list every later pass starts from.
        this.providers = providers != null ? new ArrayList<>(providers) : null;

        if (providers != null){
            allProviders = new ArrayList<>(providers);
        }
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        Supplier provider = providers.get(position);
        holder.companyNameText.setText(provider.companyName);
        holder.contactNameText.setText(provider.name);
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.provider_list_item_layout, parent, false);

        return new ProviderViewHolder(view);
    }

    public void setListener(OnProviderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return providers != null ? providers.size() : 0;
    }


    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Supplier> filterList = new ArrayList<>();
            // Null or empty text restores every supplier.
            if (constraint == null || constraint.length() == 0) {
                filterList.addAll(allProviders);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Supplier provider : allProviders) {
                    // Because && binds tighter than ||, a supplier matches when either non-null
                    // name contains the pattern; "acme" matches company "ACME Ltd" whatever the
                    // contact name is.
                    if (provider.companyName != null && provider.companyName.toLowerCase().contains(filterPattern) ||
                         provider.name != null && provider.name.toLowerCase().contains(filterPattern)) {
                        filterList.add(provider);
                    }
                }
            }

            FilterResults result = new FilterResults();
            result.values = filterList;
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A guard only; performFiltering itself always returns a non-null list.
            if (results.values == null){
                return;
            }

            providers.clear();
            providers.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
