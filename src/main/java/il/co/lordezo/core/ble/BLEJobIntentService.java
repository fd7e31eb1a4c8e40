/*
 * Scans for Bluetooth LE devices whose names match a configured list and writes a payload to a
 * suitable one, reporting progress through the ResultReceiver passed in the start intent.
 * onHandleWork copies the extras into fields, loadDeviceProps builds the payload and the name
 * list, and startScan feeds each result to onScanResult. Without auto connect, onScanResult first
 * averages twenty RSSI samples; with it, it connects as soon as the signal beats the threshold.
 * connect writes the payload and routes the outcome to onConnected or onConnectFailed, and both of
 * those stop the scan. The UUID, props, name list and result JSON are static, so every instance
 * shares them and they outlive one piece of work.
 */
package il.co.lordezo.core.ble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.UUID;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.util.Hex;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import il.co.lordezo.manager_app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import ble.BleClientHolder;
import bluetooth.BleConstants;
import il.co.lordezo.core.OxsUtils;

public class BLEJobIntentService extends JobIntentService {
    private static String serviceUuid;
    private static String deviceProps;
    private static String[] remoteDeviceNames;
    private ResultReceiver resultReceiver = null;
    /**
     * Running count and sum of RSSI samples in non-auto mode; both go back to zero after each
     * average, so the next round starts fresh.
     */
    private int sampleCount = 0;
    private int rssiSum = 0;
    private boolean turnOn = false;
    private boolean autoConnect = true;
    private Disposable scanSubscription = null;
    /**
     * The JSON built at the first matching scan result holds the MAC address and later the
     * averaged RSSI. It survives until a successful connect reports and clears it, and while it is
     * non-null no further code 3 message is sent.
     */
    private static JSONObject resultJson = null;
    byte[] payload = null;
    /**
     * Auto connect happens only for a signal stronger than this value in dBm: -65 connects, while
     * -70 or -75 is ignored.
     */
    int rssiThreshold = -70;

    @SuppressLint("CheckResult")
    private void connect(RxBleDevice device) {
        // true is RxAndroidBle's auto-connect flag, so the link waits for the device instead of
        // failing fast. take(1) ends the subscription after the first write result, which also
        // closes the connection.
        device.establishConnection(true)
                .flatMapSingle(connection -> {
                    return this.writePayload(connection);
                })
                .take(1L)
                .subscribe(bytes -> {
                            this.onConnected(bytes);
                        },
                        error -> {
                            // Errors from the link, from the write, or from a malformed or null
                            // serviceUuid thrown inside writePayload all arrive here.
                            this.onConnectFailed(error);
                        }
                );
    }

    private void startScan() {
        // A scan from earlier work still running is stopped before the new one replaces it.
        if (this.scanSubscription != null) {
            this.scanSubscription.dispose();
        }
        // Low-latency mode, every-match callbacks and an empty filter report all nearby
        // advertisements repeatedly, so name matching and repeated RSSI samples are left to
        // onScanResult.
        this.scanSubscription = BleClientHolder.getClient(this)
                .scanBleDevices(
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build(),
                        new ScanFilter.Builder().build()
                )
                .subscribe(scanResult -> {
                            this.onScanResult(scanResult);
                        }
                );
    }

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs one fixed job id per service class, and 2 is that id here.
        JobIntentService.enqueueWork(context, BLEJobIntentService.class, 2, work);
    }

    private void loadDeviceProps() {
        if (deviceProps != null && !deviceProps.equals("")) {
            // Hex.stringToBytes needs bare hex digits, so every "0x" is stripped first: "0x0102"
            // becomes the bytes {1, 2}. A null or empty props string falls back to the single byte
            // 1.
            payload = Hex.stringToBytes(deviceProps.replace("0x", ""));
        } else {
            payload = new byte[]{1};
        }

        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".initDeviceProps() " + payload[0]);
        // load remote device names from configuration if any
        JSONArray remoteDeviceNamesJson = BleDeviceConfig.accessor.getArray(BleDeviceConfig.accessor.getRemoteNamesKey());
        if (remoteDeviceNamesJson != null) {
            // A configured array overrides the bundled resource list; getArray returns null when
            // no config is set or the key is absent or not an array.
            remoteDeviceNames = OxsUtils.stringsFromJson(remoteDeviceNamesJson).toArray(new String[0]);
        } else {
            remoteDeviceNames = this.getResources().getStringArray(R.array.remoteDeviceNames);
        }

    }

    private Single<byte[]> writePayload(RxBleConnection connection) {
        // The UUID from the service-UUID extra is used as the characteristic that is written.
        return connection.writeCharacteristic(UUID.fromString(serviceUuid), payload);
    }

    private void onConnected(byte[] bytes) {

        Log.d(OxsUtils.logTag, String.valueOf(bytes));
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            // Code 1 carries the accumulated JSON, or "{}" when auto connect never built one.
            bundle.putString("json", resultJson != null ? resultJson.toString() : "{}");
            resultReceiver.send(1, bundle);
            OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", "CONNECTED :-)");
            // Cleared only when a receiver exists, so that the next non-auto run builds fresh JSON
            // and sends code 3 again.
            resultJson = null;
        }
        if (this.scanSubscription != null) {
            this.scanSubscription.dispose();
        }
    }


    private void onConnectFailed(Throwable error) {
        Log.d(OxsUtils.logTag, error.getMessage());
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("DATA", error.getMessage());
            // Code 2 carries the error message under "DATA", which RegionJobService logs.
            resultReceiver.send(2, bundle);
            OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", "FAILED TO CONNECT !!!");
        }
        if (this.scanSubscription != null) {
            this.scanSubscription.dispose();
        }
    }

    private void onScanResult(ScanResult scanResult) throws JSONException {
        RxBleDevice device = scanResult.getBleDevice();
        if (null != device) {
            String deviceName = device.getName();
            Log.d(OxsUtils.logTag, "Name: " + deviceName);
            Log.d(OxsUtils.logTag, "MAC: " + device.getMacAddress());
            // Names are matched case-insensitively against the list, and nameless devices are
            // skipped.
            if (null != deviceName && OxsUtils.containsAnyIgnoreCase(remoteDeviceNames, deviceName)) {
                OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", "Name: " + deviceName);
                OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", "MAC: " + device.getMacAddress());
                final int rssi = scanResult.getRssi();
                Log.d(OxsUtils.logTag, "RSSI: " + rssi);
                OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", "Rssi: " + rssi);

                // Code 3 is sent once, at the first matching result, with the MAC address; later
                // results find the JSON non-null and skip this.
                if (!autoConnect && resultJson == null) {
                    resultJson = new JSONObject();
                    resultJson.put("macAddress", device.getMacAddress());
                    Bundle bundle = new Bundle();
                    bundle.putString("json", resultJson.toString());
                    resultReceiver.send(3, bundle);
                }

                // without auto connect, collect RSSI samples and report their average before connecting
                if (autoConnect && rssi > this.rssiThreshold) {
                    // The scan stops here, as after sampling, so later results start no second
                    // connection.
                    connect(device);
                    this.scanSubscription.dispose();
                } else if (!autoConnect && this.sampleCount < 20) {
                    this.sampleCount++;
                    this.rssiSum += rssi;
                } else {

                    // With auto connect, a result at or below the threshold lands here and is
                    // ignored.
                    if (!autoConnect) {
                        // This is reached only once sampleCount is 20, so the divisor is never
                        // zero. Integer division truncates toward zero, so a sum of -1301 gives
                        // -65. The connection goes to the device of the twenty-first result.
                        resultJson.put("rssi", this.rssiSum / this.sampleCount);
                        this.rssiSum = 0;
                        this.sampleCount = 0;
                        connect(device);
                        this.scanSubscription.dispose();
                    }
                }

            }

        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onHandleIntent()");
            this.resultReceiver = intent.getParcelableExtra("LISTENER");

            // Both flags default to true when the extra is missing.
            this.turnOn = intent.getBooleanExtra("TURN_ON", true);
            this.autoConnect = intent.getBooleanExtra("AUTO_CONNECT", true);
            intent.getStringExtra(BleConstants.EXTRA_DEVICE_ID);
            serviceUuid = intent.getStringExtra(BleConstants.EXTRA_SERVICE_UUID);
            intent.getStringExtra(BleConstants.EXTRA_DEVICE_TYPE);
            deviceProps = intent.getStringExtra(BleConstants.EXTRA_DEVICE_PROPS);
            // Must run after deviceProps is set and before the scan, because onScanResult reads
            // the name list and connect writes the payload.
            loadDeviceProps();

            // With TURN_ON false, the work only reloads props and starts no scan.
            if (this.turnOn) {
                this.startScan();
            }
        }
    }
}
