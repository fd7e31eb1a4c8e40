/*
 * ResultReceiver that forwards each result to a pluggable Receiver; results that arrive while no
 * receiver is set are dropped, not queued.
 */
package callbacks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the results of the BLE service (passed to it as the "LISTENER" extra) back to the
 * receiver set here, on the given handler's thread.
 */
public class BleConnectReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public BleConnectReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Can be replaced or cleared with null at any time. Set it before starting the service, or
     * early results are lost.
     */
    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
