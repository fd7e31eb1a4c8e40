/*
 * Called with each device the scan reports; scan failures use the inherited onError.
 */
package callbacks;

import com.polidea.rxandroidble2.RxBleDevice;

public interface BleScanCallback extends ErrorCallback {
    void onScanResult(RxBleDevice device);
}
