/*
 * Receives the device list and a flag from the same reply; errors use onError.
 */
package callbacks;

import java.util.List;

import remote.RemoteDevice;

public interface DevicesCallback extends ErrorCallback {
    void onSuccess(List<RemoteDevice> devices, boolean shareOxsRemoteLink);
}
