package callbacks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the BLE service's results (codes 1 connected, 2 failed, 3 MAC found) back to the one
 * who started it: the service gets it as the "LISTENER" extra and calls send(code, bundle), which
 * ends in the receiver set here, run on the given handler's thread.
 */
public class BleConnectReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public BleConnectReceiver(Handler handler) {
        super(handler);
    }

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
