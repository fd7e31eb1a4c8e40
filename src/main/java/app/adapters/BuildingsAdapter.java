/*
 * Lists payees by address with an optional counter, and filters them by address text. The
 * constructor snapshots the given list into allBuildings, and every filter pass starts from that
 * snapshot. publishResults clears and refills buildings, which is the caller's own list, so
 * filtering changes that list. Whether counters show is read once from preferences at
 * construction.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.manager_app.R;

import java.util.ArrayList;
import java.util.List;

import app.billing.Payee;

public class BuildingsAdapter extends RecyclerView.Adapter<BuildingsAdapter.BuildingViewHolder> implements Filterable {
    
    public interface OnBuildingClickListener {
        void onBuildingClick(Payee building);
    }

    private OnBuildingClickListener listener;
    private final List<Payee> buildings;

    /**
     * The unfiltered snapshot; it stays null when the constructor receives null.
     */
    private List<Payee> allBuildings = null;
    private SharedPreferences prefs;
    /**
     * False unless the preference parses to 0.
     */
    private boolean showCounter;
    Context context;

    public class BuildingViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText, counterText;

        public BuildingViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvBuildingName);
            counterText = (TextView) itemView.findViewById(R.id.tvCounter);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                    	// The building is read at tap time, so after filtering the tap yields the
                    	// filtered entry at that row.
                    	listener.onBuildingClick(buildings.get(getAdapterPosition()));
                    }                    
                }
            });
        }
    }

    public BuildingsAdapter(List<Payee> buildings, Context context) {
    	this.context = context;
        this.buildings = buildings;

        if (buildings != null){
            allBuildings = new ArrayList<>(buildings);
        }

        prefs = getPreferences();
        if (prefs == null) {
            return;
        }

        // The preference holds a number as a string. A missing value defaults to "0", which gives
        // showCounter true, while "1" hides every counter. A non-numeric string makes
        // Integer.valueOf throw NumberFormatException here.
        int display_counter_type = Integer.valueOf(prefs.getString(context.getString(R.string.app_prefs_key_service_calls_counter_display), "0"));
        showCounter = display_counter_type == 0;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onBindViewHolder(BuildingViewHolder holder, int position) {
    	Payee building = buildings.get(position);    	
        holder.nameText.setText(building.describeAddress());
        holder.counterText.setText(String.valueOf(building.count));

        // INVISIBLE keeps the counter's space, so names stay aligned whether or not a count shows.
        if (!showCounter || building.count == 0) {
            holder.counterText.setVisibility(View.INVISIBLE);
        } else {
            // recycled holders may have hidden the counter before
            holder.counterText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public BuildingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            		.inflate(R.layout.buildings_list_item_layout, parent, false);
            
        return new BuildingViewHolder(view);
    }    

    public void setListener(OnBuildingClickListener listener) {
    	this.listener = listener;
    }
    
	
	@Override
	public int getItemCount() {
		return buildings != null ? buildings.size() : 0;
	}

	@Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * By the Filter contract performFiltering runs on a worker thread and publishResults on the UI
     * thread, so only publishResults touches the displayed list.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Payee> filterList = new ArrayList<>();
            // Null or empty text restores the full snapshot.
            if (constraint == null || constraint.length() == 0) {
                filterList.addAll(allBuildings);
            } else {
                // The pattern is lowercased and trimmed, so "  Main " matches an address such as
                // "12 MAIN St".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Payee building : allBuildings) {
                    if (building.describeAddress() != null && building.describeAddress().toLowerCase().contains(filterPattern)) {
                        filterList.add(building);
                    }
                }
            }

            FilterResults result = new FilterResults();
            result.values = filterList;
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // When the constructor received no list, there is nothing to refill.
            if (buildings != null){
                buildings.clear();
                buildings.addAll((List) results.values);
                notifyDataSetChanged();
            }
        }
    };
}
