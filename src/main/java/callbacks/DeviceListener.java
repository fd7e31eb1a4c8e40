/*
 * Deletion reports only the id, while the other events pass the whole RemoteDevice.
 */
package callbacks;

import remote.RemoteDevice;

public interface DeviceListener {
    void onStop(RemoteDevice device);
    void onEdited(RemoteDevice device);
    void onRegistered(RemoteDevice device);
    void onDeleted(String deviceId);
}
