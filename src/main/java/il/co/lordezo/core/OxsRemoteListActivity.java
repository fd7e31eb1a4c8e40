/*
 * Shows the remote devices of the building named by OxsUtils.buildingIdKey, working through an
 * OxsManager client. onCreate wires the views, creates the client and loads the shared BLE
 * settings into BleDeviceConfig.accessor. The add button opens BleSetupActivity with the deviceId
 * taken from the launching intent, and the result code it returns picks a server call: 102
 * registers, 103 edits and 104 deletes. Each successful call shows a toast, reloads the list
 * through getSharedDevices and reports an event with scenario 0, 1 or 3. The list is also rebuilt
 * when the DEVICE_LIST_UPDATED_KEY broadcast arrives, read from the static OxsUtils.remoteDevices;
 * the receiver is registered only between onResume and onPause.
 */
package il.co.lordezo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import callbacks.ApiCallback;
import callbacks.DeviceListener;
import callbacks.DevicesCallback;
import il.co.lordezo.core.ble.BleDeviceConfig;
import il.co.lordezo.manager_app.R;
import network.ApiError;
import remote.RemoteDevice;

import org.json.JSONObject;

/**
 * The ApiCallback methods implemented here are empty; the activity is passed as that callback to
 * OxsManager.initialize.
 */
public class OxsRemoteListActivity extends AppCompatActivity implements ApiCallback, View.OnClickListener {

    /**
     * Key under which onStart reads deviceId from the launching intent; it is public static so
     * callers can use it when building that intent.
     */
    public static String extraKey = "";

    private OxsManager client;
    private Context context;
    /**
     * Replaced whole by a server result or by OxsUtils.remoteDevices, and each replacement is
     * shown through a new adapter in showDevices.
     */
    private List<RemoteDevice> devices = new ArrayList<>();
    /**
     * Read from the launching intent in onStart and forwarded unchanged to BleSetupActivity.
     */
    private String deviceId;
    /**
     * Last device read from a BleSetupActivity result for registration or editing.
     */
    RemoteDevice selectedDevice;
    DeviceListReceiver receiver;
    private FloatingActionButton addDeviceButton;
    private RecyclerView recyclerView;

    // Report a device event
    private void reportDeviceEvent(String deviceId, String buildingId, int scenario) {
        try {
            if (client == null) {
                return;
            }

            // Reports the event with the source label "devicesList"; all three callbacks only log,
            // so a failed report has no visible effect.
            client.deviceDidOpen(deviceId, buildingId, scenario, "devicesList", new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".deviceDidOpen() onSuccess: " + response.toString());
                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".deviceDidOpen() onError: " + error.message);
                }

                @Override
                public void onEvent(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".deviceDidOpen() onMessage: " + response.toString());
                }
            });
        } catch (Exception e) {
            // Uses context, which is set in onCreate.
            OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".deviceDidOpen() Exception: " + e.getMessage());
        }
    }

    // Open BLE activity
    private void openBleSetup() {
        try {
            // Request code 101 is the only one onActivityResult acts on.
            Intent intent = new Intent(OxsRemoteListActivity.this, BleSetupActivity.class);
            intent.putExtra(BleSetupActivity.extraKey, deviceId);
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".loadBleSetupActivity() Exception: " + e.getMessage());
        }
    }

    private void deleteDevice(String deviceId) {
        if (deviceId != null) {
            try {
                if (client != null) {
                    // Both the delete and the following reload use the building key from
                    // OxsUtils.buildingIdKey, not a value passed in.
                    client.deleteOxsRemote(deviceId, OxsUtils.buildingIdKey, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Toast.makeText(context, getString(R.string.deviceDeleted), Toast.LENGTH_LONG).show();
                            // The reload and the event report are both started from the success
                            // callback, and neither waits for the other.
                            loadDevices(OxsUtils.buildingIdKey);
                            // Scenario 3 marks a deletion; edit uses 1 and registration uses 0.
                            reportDeviceEvent(deviceId, OxsUtils.buildingIdKey, 3);
                        }

                        @Override
                        public void onEvent(JSONObject response) {
                            Toast.makeText(context, "Message: " + response.toString(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(ApiError error) {
                            Toast.makeText(context, "OxsError: " + error.message, Toast.LENGTH_LONG).show();
                            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doDeleteDevice() OxsError: " + error.message);
                        }
                    });
                }
            } catch (Exception e) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".doDeleteDevice() Exception: " + e.getMessage());
            }
        }
    }

    private void editDevice(RemoteDevice entity) {
        if (entity != null) {
            try {
                if (client != null) {
                    // The device is sent to the server keyed by its own id.
                    client.putOxsRemote(entity, entity.id, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Toast.makeText(context, getString(R.string.deviceUpdated), Toast.LENGTH_LONG).show();
                            loadDevices(OxsUtils.buildingIdKey);
                            reportDeviceEvent(entity.id, OxsUtils.buildingIdKey, 1);
                        }

                        @Override
                        public void onEvent(JSONObject response) {
                            Toast.makeText(context, "Message: " + response.toString(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(ApiError error) {
                            Toast.makeText(context, "OxsError: " + error.message, Toast.LENGTH_LONG).show();
                            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doEditDevice() OxsError: " + error.message);
                        }
                    });
                }
            } catch (Exception e) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".doEditDevice() Exception: " + e.getMessage());
            }
        }
    }

    // Register device
    private void registerDevice(RemoteDevice entity) {
        if (entity != null) {
            try {
                if (client != null) {
                    // The new device is registered under the current building key, and the list is
                    // reloaded only after the server confirms.
                    client.registerOxsRemote(OxsUtils.buildingIdKey, entity, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Toast.makeText(context, getString(R.string.deviceRegistered), Toast.LENGTH_LONG).show();
                            loadDevices(OxsUtils.buildingIdKey);
                            reportDeviceEvent(entity.id, OxsUtils.buildingIdKey, 0);
                        }

                        @Override
                        public void onEvent(JSONObject response) {
                            Toast.makeText(context, "Message: " + response.toString(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(ApiError error) {
                            Toast.makeText(context, "OxsError: " + error.message, Toast.LENGTH_LONG).show();
                            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doRegisterNewDevice() OxsError: " + error.message);
                        }
                    });
                }
            } catch (Exception e) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".doRegisterNewDevice() Exception: " + e.getMessage());
            }
        }
    }

    private void loadDevices(String buildingId) {
        if (buildingId != null) {
            try {
                if (client != null) {
                    // A null deviceList leaves the current display unchanged, and errors are only
                    // logged.
                    client.getSharedDevices(buildingId, new DevicesCallback() {
                        @Override
                        public void onSuccess(List<RemoteDevice> deviceList, boolean shareOxsRemoteLink) {
                            if (deviceList != null) {
                                // Also kept in the static OxsUtils.remoteDevices, which the
                                // broadcast receiver reads when it refreshes the list.
                                OxsUtils.remoteDevices = deviceList;
                                devices = deviceList;
                                showDevices();
                            }
                        }

                        @Override
                        public void onError(ApiError error) {
                            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getDevicesByBuildingId() onError: " + error.message);
                        }
                    });
                }
            } catch (Exception e) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".getDevicesByBuildingId() Exception: " + e.getMessage());
            }
        }
    }

    // Load BLE Settings.
    private void loadCommonSettings() {
        try {
            if (client == null) {
                return;
            }

            client.getDeviceCommonSettings(new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".getDevicesCommonSettings() response: " + response);
                    // optJSONObject returns null when "data" is missing or is not an object, and
                    // that null is passed on to setConfig.
                    JSONObject data = response.optJSONObject("data");
                    BleDeviceConfig.accessor.setConfig(data);
                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getDevicesCommonSettings() onError: " + error.message);
                }
            });
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".getDevicesCommonSettings() Exception: " + e.getMessage());
        }
    }

    private void showDevices() {
        try {
            // A new adapter is built on every refresh. Its listener methods are all empty, so row
            // actions reported through them change nothing here.
            DevicesAdapter adapter = new DevicesAdapter(context, devices, new DeviceListener() {
                @Override
                public void onDeleted(String deviceId) {

                }

                @Override
                public void onEdited(RemoteDevice device) {

                }

                @Override
                public void onRegistered(RemoteDevice device) {

                }

                @Override
                public void onStop(RemoteDevice device) {

                }
            });
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            // The layout manager is also set again on every refresh.
            recyclerView.setLayoutManager(layoutManager);
            // Optimize RecyclerView by declaring it has fixed size elements
            recyclerView.setHasFixedSize(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".setList() Exception: " + e.getMessage());
        }
    }

    /**
     * These ApiCallback methods belong to the activity itself; it receives them from
     * OxsManager.initialize and ignores them.
     */
    @Override
    public void onSuccess(JSONObject response) { }

    @Override
    public void onEvent(JSONObject response) { }

    @Override
    public void onError(ApiError error) { }

    /**
     * Inner class, so it reads and replaces the activity's devices field directly.
     */
    class DeviceListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Only the DEVICE_LIST_UPDATED_KEY action is handled.
                if (action != null && action.equals("DEVICE_LIST_UPDATED_KEY") && devices != null) {
                    // Takes the shared list that loadDevices or other code last stored in
                    // OxsUtils.remoteDevices.
                    devices = OxsUtils.remoteDevices;
                    showDevices();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check request code
        if (requestCode == 101) {
            // Check result code for add remote device.
            if (resultCode == 102) {
                // The setup activity returns the device as a Serializable extra under this key,
                // and it is cast back to RemoteDevice.
                selectedDevice = (RemoteDevice) intent.getSerializableExtra("MANAGER_BLE_SETUP_RESULT_KEY");
                registerDevice(selectedDevice);
            }

            // Check result code for edit remote device
            else if (resultCode == 103) {
                selectedDevice = (RemoteDevice) intent.getSerializableExtra("MANAGER_BLE_SETUP_RESULT_KEY");
                editDevice(selectedDevice);
            }

            // Check result code for delete remote device
            else if (resultCode == 104) {
                // Deletion needs only the id, sent under its own extra key.
                String deviceId = intent.getStringExtra("MANAGER_BLE_SETUP_DEVICE_ID_KEY");
                deleteDevice(deviceId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes
        setResult(100);
        // Result code 100 goes back to whoever started this activity.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The add button is the only view given this listener.
        if (id == R.id.addDeviceButton) {
            openBleSetup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxs_remote_list);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar)); // Status bar color
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        receiver = new DeviceListReceiver();
        recyclerView = findViewById(R.id.devicesList);
        addDeviceButton = findViewById(R.id.addDeviceButton);
        addDeviceButton.setOnClickListener(this);
        setSupportActionBar(toolbar);
        // This activity is passed as the client's callback; the returned client is null-checked by
        // every server call above.
        client = OxsManager.initialize(context, true, this); // Init OxsManager
        // Common BLE settings are fetched once per creation, not on each resume.
        loadCommonSettings(); // Load BLE Commands settings
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (receiver != null) {
                // Pairs with the registration in onResume. If the receiver was never registered,
                // unregisterReceiver throws IllegalArgumentException, which is caught here.
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("DEVICE_LIST_UPDATED_KEY");
            // Registered through the OxsUtils helper with a filter for the single list-update
            // action.
            OxsUtils.registerAppReceiver(this, receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent != null) {
            // Read again on every start, so deviceId follows the current launching intent.
            deviceId = intent.getStringExtra(extraKey);
        }
    }
}
