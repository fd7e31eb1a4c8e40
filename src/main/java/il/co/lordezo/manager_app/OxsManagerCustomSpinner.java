/*
 * Spinner that reports selections to a single SpinnerSelectionListener along with the selected
 * row's string. setupWithData stores the listener, makes the spinner its own item-selected
 * listener and installs an adapter over the given list. It keeps that list in items so that
 * onItemSelected and setPositionByValue can turn positions back into strings. It may be called
 * again with a new list, and the listener gets onAdapterReady each time an adapter is installed.
 */
package il.co.lordezo.manager_app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import androidx.core.content.ContextCompat;

public class OxsManagerCustomSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener  {

    private SpinnerSelectionListener listener;
    private int adapterLayout = R.layout.maintenance_custom_spinner_row;
    private ArrayAdapter<String> adapter = null;
    private Context context;
    private List<String> items;


    public OxsManagerCustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setup(Context context, int arrowBackgroundColor, SpinnerSelectionListener listener){
        init(context, listener);
        // Only a positive value is used as a color resource id, so a value such as -1 keeps the
        // current tint.
        if(arrowBackgroundColor > 0) setBackgroundTintList(ContextCompat.getColorStateList(this.context, arrowBackgroundColor));
    }

    public void setupWithData(Context context, int arrowBackgroundColor, List<String> data, ArrayAdapter<String> adapter, SpinnerSelectionListener listener)throws Exception{
        setup(context, arrowBackgroundColor, listener);
        // A null adapter keeps the stored one, which setAdapterData then reuses or replaces.
        if(adapter != null)
            this.adapter = adapter;
        setAdapterData(data);
    }
    public void init(Context context, SpinnerSelectionListener listener){
        this.context = context;
        this.setOnItemSelectedListener(this);
        this.listener = listener;
    }

    @Override
    public int getSelectedItemPosition() {
        return super.getSelectedItemPosition();
    }

    //interface for custom callback and methods
    public interface SpinnerSelectionListener{
        public void onSpinnerItemSelected(AdapterView<?> parent, View view, int position, String value);
        public void onNothingSelected(AdapterView<?> parent);
        public void onValueSelected(String value, int position);
        public void onAdapterReady(ArrayAdapter<String> adapter);

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(listener != null){
            // The position indexes items directly, so items must line up with the adapter's rows;
            // with no items the value is an empty string.
            String selectedItem = items != null? items.get(position) : "";
            listener.onSpinnerItemSelected(parent, view, position, selectedItem);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if(listener != null)
            listener.onNothingSelected(parent);
    }

    public void setAdapterData(List<String> data)throws Exception{
        // A null or empty list throws before anything changes, leaving items and the shown adapter
        // as they were.
        if(data == null || data.size() <= 0) throw new Exception("No Data Provided for adapter");

        items = data;
        // A supplied adapter not yet shown is used. An adapter already shown was built for an
        // earlier list, so one is made for this list and its rows match items.
        if(adapter == null || adapter == getAdapter()) adapter = new ArrayAdapter<String>(context, adapterLayout, items);
        setAdapter(adapter);
        if(listener != null) listener.onAdapterReady(adapter);
    }

    public void setAdapterLayout(int layout){
        this.adapterLayout = layout;
    }
    public void setArrowBackgroundColor(int color){
        setBackgroundTintList(ContextCompat.getColorStateList(context, color));
    }
    public void setPosition(int position){setSelection(position);}

    public void setPositionByValue(String value)throws Exception{
        // Throws when value is null; otherwise selects the first equal entry in items and notifies
        // onValueSelected, and no match leaves the selection unchanged. items must already be set.
        if(value == "" || value == null) throw new Exception("No value Provided");

        for(int i = 0; i < items.size(); i++){
            if(value.equals(items.get(i))){
                setSelection(i);
                if(listener != null)
                    listener.onValueSelected(value, i);
                return;
            }
        }
    }
    /**
     * false maps to GONE, not INVISIBLE, so the hidden spinner gives up its layout space.
     */
    public void setVisibility(boolean visible){
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        setVisibility(newVisibility);
    }
}
