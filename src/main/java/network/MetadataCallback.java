/*
 * A callback that receives Task.Options on success and reports failures through ErrorCallback.
 */
package network;

import app.billing.Task;
import callbacks.ErrorCallback;

public interface MetadataCallback extends ErrorCallback {
    void onSuccess(Task.Options options);
}
