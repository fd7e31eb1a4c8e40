/*
 * A single no-argument method, so a lambda can implement it.
 */
package callbacks;

public interface RefreshListener {
    void onRefresh();
}
