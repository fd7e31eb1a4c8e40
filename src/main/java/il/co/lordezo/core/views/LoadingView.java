package il.co.lordezo.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import network.Layouts;

/**
 * Helper class to display a loading layout.
 *
 */

public final class LoadingView extends LinearLayout {
    public LoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root puts the loading layout inside this LinearLayout.
        inflater.inflate(Layouts.loading_layout, this);
    }
}
