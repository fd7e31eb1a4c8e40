/*
 * Single-method link from a screen to its host activity, carrying a loading flag.
 */
package app.listeners;

/**
 * The host activity of the screens; a screen calls setLoading(true) to have it reload (the home screen's pull to refresh).
 */
public interface FragmentInteractionListener {
    void setLoading(boolean loading);
}
