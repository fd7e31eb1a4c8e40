/*
 * Stand-in for the door device (a gate, door or parking barrier opened over Bluetooth LE), hardware
 * this machine lacks. It lives on Robolectric's Bluetooth shadows, so the app's own code reaches it
 * through the real RxAndroidBle2: it advertises its name, MAC address and signal strength to the
 * scans that are running, accepts a connection (or stays silent, or refuses it), offers one service
 * with a writable characteristic, answers a signal-strength read and records the bytes written.
 * Making one also puts the phone in the state a user would: Bluetooth and location on, the
 * Bluetooth and location permissions granted, and a fresh Bluetooth client for the app.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import ble.BleClientHolder;
import stubs.AppStart;

/**
 * Each device installs a connection interceptor on its address. At connect time, connecting()
 * reads the answer field to pick the outcome: ACCEPTS notifies a connection, REFUSES reports
 * GATT_FAILURE with a disconnected state, and SILENT reports nothing. Every intercepted GATT is
 * kept, given the current rssi and the one service, so written() can collect the latest bytes
 * written on each. advertise() builds the payload as a single complete-local-name field with its
 * length byte first, and makes each result's timestamp distinct by adding the loop index.
 */
public final class DoorDevice {

    /** How the device answers a connection. */
    public enum Answer { ACCEPTS, SILENT, REFUSES }

    public final String name;
    public final String address;
    public int rssi;
    public Answer answer = Answer.ACCEPTS;
    private final BluetoothGattService service;
    private final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();

    public DoorDevice(String name, String address, int rssi, String serviceUuid, String characteristicUuid) throws Exception {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // the app keeps one client per process; a new phone gets a new one
        AppStart.clear(BleClientHolder.class, "client");

        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    /**
     * The scans running on the phone now: the app asks for a scan to start or stop, and Bluetooth's
     * own thread does it a moment later.
     */
    public static Set<ScanCallback> scans() {
        return new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /**
     * Sends this many advertisements to the running scans (running the main looper until one
     * starts), on the main thread as Android delivers scan results; the caller runs the main
     * looper on.
     */
    public void advertise(int times) throws InterruptedException {
        AppStart.waitFor("a running scan", () -> !scans().isEmpty());
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[n.length + 2];
        adv[0] = (byte) (n.length + 1);
        adv[1] = 0x09; // complete local name
        System.arraycopy(n, 0, adv, 2, n.length);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Handler main = new Handler(Looper.getMainLooper());
        for (ScanCallback scan : scans()) {
            for (int i = 0; i < times; i++) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos() + i);
                main.post(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    private void connecting(BluetoothGatt gatt) {
        connections.add(gatt);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setRssi(rssi);
        shadow.addDiscoverableService(service);
        if (answer == Answer.ACCEPTS) {
            shadow.notifyConnection(address);
        } else if (answer == Answer.REFUSES) {
            shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** The bytes written to the device, one entry a connection that wrote. */
    public List<byte[]> written() {
        List<byte[]> out = new ArrayList<>();
        for (BluetoothGatt gatt : connections) {
            byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
            if (bytes != null) {
                out.add(bytes);
            }
        }
        return out;
    }
}
