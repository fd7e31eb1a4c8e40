package app.res.layout;

// Compiled resource ID.
public final class LayoutIds {
    /**
     * A compile-time constant, so its value is inlined wherever it is referenced.
     */
    public static final int resId = 2130969290;
}
