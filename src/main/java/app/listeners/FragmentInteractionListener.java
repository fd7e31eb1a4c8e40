package app.listeners;

/**
 * The host activity of the screens, told when a screen starts or stops loading.
 */
public interface FragmentInteractionListener {
    void setLoading(boolean loading);
}
