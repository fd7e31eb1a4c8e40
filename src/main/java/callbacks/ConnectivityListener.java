/*
 * connected is true whenever NetworkState reports anything other than NONE.
 */
package callbacks;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean connected);
}
