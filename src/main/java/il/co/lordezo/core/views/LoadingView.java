/*
 * Inflates loading_layout into itself in the constructor, so declaring it in an XML layout shows
 * the loading content with no further calls.
 */
package il.co.lordezo.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import il.co.lordezo.manager_app.R;

/**
 * Helper class to display a loading layout.
 *
 */

public final class LoadingView extends LinearLayout {
    public LoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.loading_layout, this);
    }
}
