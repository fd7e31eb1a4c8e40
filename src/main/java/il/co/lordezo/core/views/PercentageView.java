/*
 * Shows an integer in a text view, with decrease and increase buttons that step it by one; the
 * text view is the only store of the value. The constructor inflates the layout and makes this
 * view the click listener of both buttons. onClick parses the current text, checks the bound and
 * writes the new number back. Child views are found once and then served from viewCache.
 */
package il.co.lordezo.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Objects;

import il.co.lordezo.manager_app.R;

/**
 * Helper class to work with a percentage display whose buttons raise and lower the value.
 *
 */
public final class PercentageView extends RelativeLayout implements View.OnClickListener {

    /**
     * Maps view id to view and is created on first use; a null lookup result is stored but looked
     * up again next time, since get then returns null.
     */
    private HashMap viewCache;

    public final void setPercentValue(int newValue) {
        TextView textView = (TextView) this.findCachedViewById(R.id.percent_text_view);
        textView.setText(String.valueOf(newValue));
    }

    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final int getPercentValue() {
        TextView textView = (TextView) this.findCachedViewById(R.id.percent_text_view);
        // Throws NumberFormatException if the text is not an integer.
        return Integer.parseInt(textView.getText().toString());
    }

    @Override
    public void onClick(View v) {
        // value stays between 0 and 10
        if (getPercentValue() > 0) {
            if (Objects.equals(v, this.findCachedViewById(R.id.decrease_button))) {
                setPercentValue(getPercentValue() - 1);
            }
        }

        if (getPercentValue() < 10) {
            if (Objects.equals(this.findCachedViewById(R.id.increase_button), v)) {
                setPercentValue(getPercentValue() + 1);
            }
        }

    }

    public PercentageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        View view = LayoutInflater.from(context).inflate(R.layout.percentage_layout, this);
        view.findViewById(R.id.increase_button).setOnClickListener(this);
        view.findViewById(R.id.decrease_button).setOnClickListener(this);
    }
}
