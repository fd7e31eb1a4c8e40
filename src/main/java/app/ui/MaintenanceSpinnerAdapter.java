/*
 * An ArrayAdapter of strings that draws both the closed spinner and its dropdown rows with one
 * custom row layout. isEnabled reports a single position as not selectable.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import il.co.lordezo.manager_app.R;

import java.util.ArrayList;

public class MaintenanceSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Compared in isEnabled. A value outside the item range, such as -1, leaves every row enabled.
     */
    private int disabledPosition;

    public MaintenanceSpinnerAdapter(Context context, ArrayList<String> items, int disabledPosition) {
        // Resource id 0 is passed because initView inflates its own row layout and does not use
        // the default one.
        super(context, 0, items);
        this.disabledPosition = disabledPosition;
    }

    @SuppressLint("ResourceAsColor")
    private View initView(int position, View convertView, ViewGroup parent) {
        View currentItemView;
        // Reuses the recycled row when one is given and inflates a new one only when convertView
        // is null.
        if (convertView == null) {
            currentItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.maintenance_custom_spinner_row, parent, false);
        } else {
            currentItemView = convertView;
        }

        TextView nameText = currentItemView.findViewById(R.id.text_view_name);
        String item = getItem(position);


        // A null item keeps whatever text the recycled row already showed.
        if (item != null)
            nameText.setText(item);

        return currentItemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        return position != disabledPosition;
    }
}
