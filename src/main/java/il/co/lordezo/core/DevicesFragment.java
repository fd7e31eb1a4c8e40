/*
 * Lists a building's shared remote devices, lets the user add, edit or delete them through
 * OxsManager API calls, and marks devices in range from a BLE scan. onCreate starts the OxsManager
 * service and builds adapterListener, which routes edit, register, stop and delete events to the
 * matching API method. onViewCreated loads the list for the building id from the arguments.
 * onStart fetches common device settings into BleDeviceConfig, onResume starts a scan 100 ms
 * later, and onDetach stops scanning. Each successful change reloads the list and reports an
 * event; load failures go to the optional ErrorCallback, which also closes the fragment.
 */
package il.co.lordezo.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import network.ApiError;

import il.co.lordezo.manager_app.R;

import org.json.JSONObject;

import app.api.ApiClient;

import callbacks.ApiCallback;
import callbacks.DeviceListener;
import callbacks.DevicesCallback;
import callbacks.ErrorCallback;
import callbacks.BleScanCallback;

import il.co.lordezo.core.ble.BleDeviceConfig;

import remote.RemoteDevice;

import com.polidea.rxandroidble2.RxBleDevice;

public class DevicesFragment extends Fragment implements ApiCallback, View.OnClickListener {

    /**
     * Set from OxsManager.initialize in onCreate; each method that uses it returns quietly when it
     * is null.
     */
    private OxsManager service;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Starts empty and is replaced by the list from each successful load; scan results change its
     * elements in place.
     */
    private List<RemoteDevice> devices = new ArrayList<>();
    /**
     * Rebuilt by showDevices. A scan result that arrives before the first load searches the
     * initial empty list, finds nothing and returns before touching adapter.
     */
    private DevicesAdapter adapter;
    /**
     * Only the one-argument constructor sets it; without it, list and settings failures are only
     * logged and the fragment stays open.
     */
    private ErrorCallback callback;
    private String buildingId;
    /**
     * adapterListener routes row and setup events to this fragment's API calls; deviceListener
     * holds the host activity from onAttach.
     */
    private DeviceListener adapterListener, deviceListener;

    /*
     * ===================================
     * Constructor
     * ===================================
     */

    @SuppressLint("ValidFragment")
    public DevicesFragment(ErrorCallback callback) {
        this.callback = callback;
    }

    public DevicesFragment() {
    }

    /*
     * ===================================
     * Private Methods
     * ===================================
     */

    private void reportDeviceEvent(String id, String buildingId, int type) {
        // Reports a device event with source "devicesList", and the outcome is only logged.
        // Callers here pass type 0 after register, 1 after edit and 3 after delete.
        try {
            if (service == null)
                return;
            service.deviceDidOpen(id, buildingId, type, "devicesList", new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".deviceDidOpen() onSuccess: " + response.toString());
                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".deviceDidOpen() onError: " + error.message);
                }

                @Override
                public void onEvent(JSONObject message) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".deviceDidOpen() onMessage: " + message.toString());
                }
            });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".deviceDidOpen() Exception: " + e.getMessage());
        }
    }

    /**
     * Stops the scan before opening BleSetupActivity and hands it adapterListener, whose events
     * run this fragment's API calls.
     */
    private void openBleSetupActivity() {
        try {
            stopConnections();
            Intent intent = new Intent(context, BleSetupActivity.class);
            BleSetupActivity.setDeviceListener(adapterListener);
            startActivity(intent);
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".loadBleSetupActivity() Exception: " + e.getMessage());
        }
    }

    /**
     * Deletes by id under OxsUtils.buildingIdKey. On success it toasts, reloads with this
     * fragment's buildingId and reports type 3 with that same buildingId. A null id does nothing.
     */
    private void deleteDevice(String id) {
        if (id == null)
            return;
        try {
            if (service != null)
                service.deleteOxsRemote(id, OxsUtils.buildingIdKey, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Toast.makeText(context, getString(R.string.deviceDeleted), Toast.LENGTH_LONG).show();
                        loadDevices(buildingId);
                        reportDeviceEvent(id, buildingId, 3);
                    }

                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(context, "OxsError: " + error.message, Toast.LENGTH_LONG).show();
                        OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doDeleteDevice() OxsError: " + error.message);
                    }

                    @Override
                    public void onEvent(JSONObject message) {
                        Toast.makeText(context, "Message: " + message.toString(), Toast.LENGTH_LONG).show();
                    }
                });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doDeleteDevice() Exception: " + e.getMessage());
        }
    }

    private void stopConnections() {
        if (service == null)
            return;
        service.stopScan();
    }

    /**
     * Sends the changed device under its own id; on success it reloads and reports type 1 with
     * OxsUtils.buildingIdKey.
     */
    private void editDevice(RemoteDevice device) {
        if (device == null)
            return;
        try {
            if (service != null)
                service.putOxsRemote(device, device.id, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Toast.makeText(context, getString(R.string.deviceEdited), Toast.LENGTH_LONG).show();
                        loadDevices(buildingId);
                        reportDeviceEvent(device.id, OxsUtils.buildingIdKey, 1);

                    }

                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(context, "OxsError: " + error.message, Toast.LENGTH_LONG).show();
                        OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doEditDevice() OxsError: " + error.message);
                    }

                    @Override
                    public void onEvent(JSONObject message) {
                        Toast.makeText(context, "Message: " + message.toString(), Toast.LENGTH_LONG).show();
                    }
                });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doEditDevice() Exception: " + e.getMessage());
        }
    }

    /**
     * Registers the device under OxsUtils.buildingIdKey; on success it reloads and reports type 0.
     */
    private void registerDevice(RemoteDevice device) {
        if (device == null)
            return;
        try {
            if (service != null)
                service.registerOxsRemote(OxsUtils.buildingIdKey, device, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Toast.makeText(context, getString(R.string.deviceRegistered), Toast.LENGTH_LONG).show();
                        loadDevices(buildingId);
                        reportDeviceEvent(device.id, OxsUtils.buildingIdKey, 0);

                    }

                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(context, "OxsError: " + error.message, Toast.LENGTH_LONG).show();
                        OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doRegisterNewDevice() OxsError: " + error.message);
                    }

                    @Override
                    public void onEvent(JSONObject message) {
                        Toast.makeText(context, "Message: " + message.toString(), Toast.LENGTH_LONG).show();
                    }
                });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doRegisterNewDevice() Exception: " + e.getMessage());
        }
    }

    /**
     * Each scan result is matched by MAC address against the loaded devices, and the first match
     * is set in range before the whole list is redrawn. Matching uses streams, so below API 24
     * (Build.VERSION_CODES.N) results are ignored, and inRange is only ever set to true here.
     */
    private void scanDevices() {
        if (service == null)
            return;
        service.startBleScan(new BleScanCallback() {
            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doScan() rxBleClient Exception: " + error.message);
            }

            @Override
            public void onScanResult(RxBleDevice scanResult) {
                if (scanResult == null)
                    return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    RemoteDevice device = devices.stream()
                            .filter(d -> matchesAddress(scanResult, d))
                            .findFirst()
                            .orElse(null);
                    if (device == null)
                        return;
                    device.inRange = true;
                    adapter.notifyDataSetChanged();
                }
            }

            private boolean matchesAddress(RxBleDevice scanResult, RemoteDevice device) {
                // An exact, case-sensitive string match; a device with a null address never
                // matches, since equals(null) is false.
                return scanResult.getMacAddress().equals(device.address);
            }
        });
    }

    /**
     * A null buildingId, as when the arguments lack "BUIDING_ID", skips loading and the list stays
     * empty.
     */
    private void loadDevices(String buildingId) {
        if (buildingId == null)
            return;
        try {
            if (service != null)
                service.getSharedDevices(buildingId, new DevicesCallback() {
                    @Override
                    public void onError(ApiError error) {
                        OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getDevicesByBuildingId() onError: " + error.message);
                        if (callback != null) {
                            // closeFragment runs only when a callback exists, right after the
                            // callback hears the error.
                            callback.onError(error);
                            closeFragment();
                        }
                    }

                    @Override
                    public void onSuccess(List<RemoteDevice> devices, boolean shareOxsRemoteLink) {
                        // A null list keeps the current devices and adapter.
                        if (devices == null)
                            return;
                        // The same list object is stored in both the shared OxsUtils.remoteDevices
                        // and here, so a scan marking a device in range changes both.
                        OxsUtils.remoteDevices = devices;
                        DevicesFragment.this.devices = devices;
                        showDevices();
                    }
                });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getDevicesByBuildingId() Exception: " + e.getMessage());
        }
    }

    private void loadCommonSettings() {
        try {
            if (service == null)
                return;
            service.getDeviceCommonSettings(new ApiClient.ResponseCallback() {
                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getDevicesCommonSettings() onError: " + error.message);
                    if (callback != null) {
                        callback.onError(error);
                        closeFragment();
                    }
                }

                @Override
                public void onSuccess(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".getDevicesCommonSettings() response: " + response);
                    // optJSONObject gives null when "data" is missing or not an object, and that
                    // null is what setConfig receives.
                    BleDeviceConfig.accessor.setConfig(response.optJSONObject("data"));
                }
            });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getDevicesCommonSettings() Exception: " + e.getMessage());
        }
    }

    /**
     * Creates a new adapter over the current list each time, so the RecyclerView must already be
     * found in onViewCreated; any failure is logged.
     */
    private void showDevices() {
        try {
            adapter = new DevicesAdapter(context, devices, adapterListener);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".setList() Exception: " + e.getMessage());
        }
    }

    /*
     * ===================================
     * Overrides
     * ===================================
     */


    @Override
    public void onSuccess(JSONObject response) {

    }

    @Override
    public void onEvent(JSONObject message) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DeviceListener; otherwise onAttach throws a RuntimeException.
        if (context instanceof DeviceListener) {
            deviceListener = (DeviceListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OxsRemoteAdminListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // The initialize callbacks are left empty; the results of this fragment's calls arrive
        // through their own callbacks.
        service = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onEvent(JSONObject message) {
            }
        });
        adapterListener = new DeviceListener() {
            @Override
            public void onEdited(RemoteDevice device) {
                editDevice(device);
            }

            @Override
            public void onRegistered(RemoteDevice device) {
                registerDevice(device);
            }

            @Override
            public void onStop(RemoteDevice device) {
                // A row tap comes here through the adapter, so tapping any valid row stops the
                // scan.
                stopConnections();
            }

            @Override
            public void onDeleted(String id) {
                deleteDevice(id);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        Bundle args = getArguments();
        if (args != null) {
            try {
                // The key must match exactly what the caller put in the arguments; otherwise
                // buildingId stays null and no list loads.
                buildingId = args.getString("BUIDING_ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        recyclerView = getView().findViewById(R.id.devicesRecycler);
        FloatingActionButton addDeviceButton = getView().findViewById(R.id.addDeviceButton);
        addDeviceButton.setOnClickListener(this);
        // The list loads only after recyclerView is found, because showDevices sets its adapter.
        loadDevices(buildingId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addDeviceButton)
            openBleSetupActivity();
    }

    @Override
    public void onError(ApiError error) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scan starts 100 ms after resume on the main thread, and each resume starts a new
        // scan through startBleScan.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scanDevices();
            }
        }, 100);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Scanning is stopped when the fragment leaves its host.
        stopConnections();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Common device settings are fetched on every onStart. A failure closes the fragment only when
        // an ErrorCallback was given.
        loadCommonSettings();
    }

    public void closeFragment() {
        // Pops the top back-stack entry; if the fragment is detached, getActivity() is null and
        // the resulting exception is logged.
        try {
            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".removeFragment() Exception: " + e.getMessage());
        }
    }
}
