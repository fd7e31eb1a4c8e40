package app.res.drawable;

// Compiled resource ID.
public final class DrawableIds {
    /**
     * A compile-time constant, so its value is inlined wherever it is referenced.
     */
    public static final int resId = 2131230829;
}
