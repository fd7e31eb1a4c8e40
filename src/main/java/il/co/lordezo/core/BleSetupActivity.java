/*
 * Runs the screen for registering a new remote Bluetooth device or editing one passed in by the
 * launching intent, and hands the result back through setResult and the static DeviceListener.
 * onStart chooses the mode: a RemoteDevice in the intent means edit mode; otherwise a new enabled
 * device is created and a sampling job is scheduled, whose reports reach onEvent (MAC address) and
 * onSuccess (rssi). The scan button goes through requestBluetooth and then startScan, which opens
 * the device and arms a 10-second timeout. That timeout is cancelled by an RSSI report, an error
 * or onDestroy; if it fires, a retry dialog repeats the click. The action button validates the
 * name, copies the form into the shared device field through buildDevice, and finishes with result
 * 102 (register) or 103 (edit); the delete menu item finishes with 104.
 */
package il.co.lordezo.core;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import bluetooth.BleConstants;
import callbacks.ApiCallback;
import callbacks.DeviceListener;
import il.co.lordezo.core.ble.BleDeviceConfig;
import il.co.lordezo.core.ble.RegionJobService;
import il.co.lordezo.core.views.PercentageView;
import il.co.lordezo.manager_app.R;
import network.ApiError;
import network.TenantFragment;
import remote.RemoteDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ApiCallback so that an OxsManager initialized with this activity delivers its reports
 * to onSuccess, onError and onEvent below.
 */
public class BleSetupActivity extends AppCompatActivity implements ApiCallback, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Context context;
    /**
     * Intent extra key under which the caller passes a Serializable RemoteDevice; its presence
     * switches the screen into edit mode.
     */
    public static String REMOTE_TO_EDIT_KEY = "OXS_REMOTE_TO_EDIT";
    public static String extraKey = "";
    /**
     * Static, so it is shared by every instance and stays set after the activity finishes; set it
     * through setDeviceListener before launching, and it is notified next to each setResult.
     */
    private static DeviceListener deviceListener;

    private EditText nameEdit;
    private AppCompatSpinner deviceSpinner;
    private TextView macAddressView;
    private SwitchCompat enabledSwitch;
    private TextView detailView;
    private Button actionButton;
    private Button scanButton;
    private Button tenantButton;
    private ProgressBar progressBar;
    private TextView rssiView;
    private PercentageView percentageView;
    private ArrayList<String> deviceNames;
    private OxsManager bleManager;
    BleDebugReceiver receiver = null;

    /**
     * Last reported signal strength, written by onSuccess or setRssi and copied into the device by
     * buildDevice; it stays 0 until a report arrives.
     */
    private int rssi = 0;
    /**
     * Null until onStart runs, then either the device being edited or a new one; buildDevice
     * changes this same object in place.
     */
    private RemoteDevice device = null;
    /**
     * Set in onStart; decides whether the action button saves an edit or registers a new device.
     */
    private boolean editMode = false;
    /**
     * Type string currently picked in the spinner; it stays empty if the spinner never gets an
     * adapter.
     */
    private String selectedItem = "";
    private String macAddress = "";
    /**
     * Non-null only while a scan timeout is pending; cancelTimeout and showTimeoutDialog reset it
     * to null.
     */
    private Handler timeoutHandler;
    private LinearLayout progressLayout;

    @Override
    public void onSuccess(JSONObject json) {
        // optString gives an empty string when "rssi" is absent, so a success report without a
        // signal value returns early and leaves the progress views shown and the timeout armed.
        // For example, "-67" is shown as text and stored as -67.
        String rssi = json.optString("rssi");
        if(rssi.isEmpty()) return;
        rssiView.setText(rssi);
        this.rssi = Integer.valueOf(rssi);
        progressBar.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        cancelTimeout();
    }

    @Override
    public void onError(ApiError error) {
        cancelTimeout();
    }

    @Override
    public void onEvent(JSONObject json) {
        // The address is always stored, but it is shown only while the field is empty, so an
        // edited device's address or the first reported one is not replaced by later events.
        macAddress = json.optString("macAddress");
        if(macAddressView.getText().toString() == null || macAddressView.getText().toString().equals("")) {
            macAddressView.setText(macAddress);
        }
    }

    private class BleDebugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs from the 10-second delayed post. Retry re-runs onClick with the same scan button view,
     * so the whole Bluetooth check and scan repeat; Cancel only dismisses the dialog.
     */
    private void showTimeoutDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setMessage(getString(R.string.timeout_message));

        builder.setPositiveButton(getString(R.string.retry),
                (dialog, which) -> onDialogRetry(view, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), BleSetupActivity::onCancelClicked);
        AlertDialog dialog = builder.create();
        dialog.show();
        progressBar.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        // The delayed runnable has already fired, so dropping the handler lets the next scan start
        // with a fresh one.
        timeoutHandler = null;
    }

    public static void setDeviceListener(DeviceListener listener) {
        deviceListener = listener;
    }

    /**
     * Reads the device type names from the config under its device type key; on a null or empty
     * array no adapter is set and deviceNames may stay null, so fillFields then skips the
     * selection.
     */
    private void loadSpinnerItems() {
        JSONArray deviceItems = BleDeviceConfig.accessor
                .getArray(BleDeviceConfig.accessor.getDeviceTypeKey());
        if(deviceItems != null) {
            deviceNames = OxsUtils.stringsFromJson(deviceItems);
            if(deviceNames != null && deviceNames.size() >0){
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames);
                deviceSpinner.setAdapter(adapter);
            }
        }
    }

    private void showTenantDialog() {
        TenantFragment tenantFragment = new TenantFragment();
        tenantFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_theme);
        tenantFragment.show(getSupportFragmentManager(), "OxsTenantFragment");
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    /**
     * Safe to call from BLE callback threads: the toast is posted to the main looper, and nothing
     * happens when the context is null.
     */
    private void postToast(Context context, String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        if(context == null) return;
        handler.post(() -> {
            showToastMessage(context, msg);
        });
    }

    /**
     * Shows the progress views and re-initializes the manager, but opens the device and arms the
     * timeout only when device is set; onStart always sets it. Any exception is swallowed, which
     * leaves the progress views visible.
     */
    private void startScan(View view) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            // Re-initializes the manager with this activity as its callback, so the activity's
            // onSuccess and onError can cancel the timeout.
            bleManager = OxsManager.initialize(this, true, this);
            if(device != null) {
                // This callback only shows toasts for status and errors; signal values arrive
                // through its onEvent and are handed to onRssiUpdate.
                bleManager.openBluetoothDevice(context, device, 2, "devicesList", new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if(json != null) {
                            try {
                                String status = json.optString("status");
                                postToast(context, status);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if(error != null) {
                            postToast(context, error.message);
                        }
                    }

                    // In this callback the "rssi" field arrives through onEvent;
                    // optInt yields 0 when it is absent.
                    @Override
                    public void onEvent(JSONObject json) {
                        if(json != null) {
                            try {
                                int rssi = json.optInt("rssi");
                                onRssiUpdate(rssi);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // If no RSSI report cancels it first, the retry dialog appears after 10000 ms,
                // that is 10 seconds.
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(() -> showTimeoutDialog(view), 10000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removes every pending post on the handler and then nulls it, so repeated calls do nothing.
     */
    private void cancelTimeout() {
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * The retry dialog is closed before the click is replayed, so a second timeout can open a new
     * dialog.
     */
    private void onDialogRetry(View view, DialogInterface dialog, int which) {
        dialog.cancel();
        onClick(view);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes into the existing device object, so fields the form does not touch, such as the id
     * that delete uses, are kept. The close and open commands are always "0x00" and "0x01". On an
     * exception it logs and returns the device partly updated.
     */
    private RemoteDevice buildDevice() {
        try{
            device.name = nameEdit.getText().toString();
            device.active = enabledSwitch.isChecked();
            device.deviceType = selectedItem;
            device.closeCommand = "0x00";
            device.openCommand = "0x01";
            device.rssi = rssi;
            device.percent = percentageView.getPercentValue();
            device.address = macAddressView.getText().toString();
            device.detail = detailView.getText().toString();
        }catch (Exception e){
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".createOxsRemoteDevice() Exception: " +
                    e.getMessage());
        }
        return device;
    }

    /**
     * An empty name puts an error on the field and returns false, which stops both saving and
     * registering.
     */
    private boolean validateName() {
        boolean isValidName = false;
        try {
            if (nameEdit.getText().toString() == null || nameEdit.getText().toString().equals("")) {
                nameEdit.setError(getString(R.string.name_required));
            } else {
                isValidName = true;
            }
        } catch (Exception ex) {
            isValidName = false;
        }
        return isValidName;
    }

    /**
     * Copies a device into the form; a null active flag leaves the switch off, and the RSSI is
     * shown as text, so an unscanned new device shows "0".
     */
    private void fillFields(RemoteDevice device) {
        if(device == null) return;
        nameEdit.setText(device.name);
        macAddressView.setText(device.address);
        detailView.setText(device.detail);
        rssiView.setText(String.valueOf(device.rssi));
        enabledSwitch.setChecked(Boolean.TRUE.equals(device.active));
        percentageView.setPercentValue(device.percent);
        // deviceNames is loaded in onCreate, so it exists by onStart unless the accessor gave no
        // items. A type missing from the list gives index -1.
        if(deviceNames != null) {
            int index = indexOfItem(deviceNames, device.deviceType);
            deviceSpinner.setSelection(index);
        }
    }

    /**
     * Both dialog buttons share one listener and only the positive button acts: it returns result
     * 104 with the device id, notifies the listener and finishes. No just closes the dialog.
     */
    private void confirmDelete(String deviceId) {
        try {
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == AlertDialog.BUTTON_POSITIVE) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("MANAGER_BLE_SETUP_DEVICE_ID_KEY", deviceId);
                        setResult(104, returnIntent);
                        if(deviceListener != null) {
                            deviceListener.onDeleted(deviceId);
                        }
                        finish();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.confirm_delete))
                    .setPositiveButton(getString(R.string.yes), deleteListener)
                    .setNegativeButton(getString(R.string.no), deleteListener).show();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doDeleteDevice() Exception: " +
                    e.getMessage());
        }
    }

    /**
     * Only runs in edit mode; returns the updated device with result code 103.
     */
    private void saveEdit() {
        try {
            if(!validateName()) return;
            RemoteDevice device = buildDevice();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("MANAGER_BLE_SETUP_RESULT_KEY", device);
            setResult(103, returnIntent);
            if(deviceListener != null) {
                deviceListener.onEdited(device);
            }
            finish();
        }catch (Exception e){
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doEditDevice() Exception: " +
                    e.getMessage());
        }
    }

    /**
     * May be called from a BLE callback thread, so each step is posted to the main looper and runs
     * in this order: cancel the timeout, store the value, show it, then hide both progress views.
     */
    private void onRssiUpdate(Integer rssi){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if(context == null) return;
        mainHandler.post(() -> stopTimeoutCallback());
        mainHandler.post(() -> setRssi(rssi));
        mainHandler.post(() -> showRssi(rssi));
        mainHandler.post(() -> hideProgress());
        mainHandler.post(() -> hideProgressLayout());
    }

    /**
     * Returns the new device with result code 102 after the same name check as saveEdit.
     */
    private void registerNewDevice() {
        try {
            if(!validateName()){
                return;
            }
            RemoteDevice device = buildDevice();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("MANAGER_BLE_SETUP_RESULT_KEY", device);
            setResult(102, returnIntent);
            if(deviceListener != null) {
                deviceListener.onRegistered(device);
            }
            finish();
        }catch (Exception e){
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doRegisterNewDevice() Exception: " +
                    e.getMessage());
        }
    }

    /**
     * Does nothing until onCreate has set the manager. On a successful Bluetooth LE check it turns
     * logging on and starts the scan. Error code 10 opens the system prompt to enable Bluetooth
     * with request code 10, and any other error is shown as a toast.
     */
    private void requestBluetooth(View view) {
        if(bleManager == null) return;
        bleManager.checkBluetoothLe(this, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                bleManager.loggingEnabled = true;
                startScan(view);
            }

            @Override
            public void onError(ApiError error) {
                bleManager.loggingEnabled = false;
                if(error != null) {
                    if(error.code == 10) {
                        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(btIntent, 10);
                    }else {
                        postToast(context, error.message);
                    }
                }
            }

            @Override
            public void onEvent(JSONObject json) {

            }
        });
    }

    /**
     * Returns -1 when the type is not in the list, including a null type when the list holds no
     * null.
     */
    private int indexOfItem(ArrayList<String> deviceNames, String deviceType) {
        return deviceNames.indexOf(deviceType);
    }

    private void stopTimeoutCallback() {
        cancelTimeout();
    }

    private void setRssi(Integer rssi){
        this.rssi = rssi;
    }

    private void showRssi(Integer rssi) {
        rssiView.setText(String.valueOf(rssi));
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void hideProgressLayout() {
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Dispatches on the clicked view's id; the timeout dialog's retry also comes through here with
     * the scan button.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.action_button) {
            if(editMode) {
                saveEdit();
            }else {
                registerNewDevice();
            }
        }else if (viewId == R.id.tenant_button) {
            showTenantDialog();
        }else if (viewId == R.id.scan_button) {
            requestBluetooth(view);
        }
    }

    private static void showToastMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_setup);
        // Tints the status bar with the app's status_bar color.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar));
        context = this;

        nameEdit = findViewById(R.id.name_edit);
        deviceSpinner = findViewById(R.id.device_spinner);
        // The type spinner is editable only when OxsUtils.adminMode is set.
        deviceSpinner.setEnabled(OxsUtils.adminMode);
        deviceSpinner.setOnItemSelectedListener(this);
        macAddressView = findViewById(R.id.mac_address);
        detailView = findViewById(R.id.detail);
        rssiView = findViewById(R.id.rssi);
        enabledSwitch = findViewById(R.id.enabled_switch);
        progressBar = findViewById(R.id.progress_bar);
        TextView tenantLabel = findViewById(R.id.tenant_label);
        progressLayout = findViewById(R.id.progress_layout);
        percentageView = findViewById(R.id.percentage_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionButton = findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(this);
        tenantButton = findViewById(R.id.tenant_button);
        tenantButton.setOnClickListener(this);

        // Passing this activity as the callback routes the sampling job's MAC address and RSSI
        // reports to onEvent and onSuccess.
        bleManager = OxsManager.initialize(context, true, this);
        // Asks for BLUETOOTH_ADMIN with request code 10 when it is not granted; the rest of setup
        // goes on either way.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 10);
        }
        // Loaded here, before onStart calls fillFields, so the device's type can be selected in
        // the spinner.
        loadSpinnerItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ble_setup, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears a pending timeout so the retry dialog is not shown after the activity is
        // destroyed.
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The id check keeps other adapter views from changing the selected type.
        if (adapterView.getId() == R.id.device_spinner) {
            selectedItem = (String) adapterView.getItemAtPosition(position);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.delete) {
            // A device without an id still reaches confirmDelete; its null id is then passed on as
            // the result.
            if(device != null) {
                confirmDelete(device.id);
            }
        }

        // Returns true for every item, so the menu selection is treated as handled even when it is
        // not delete.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each resume registers a new receiver instance, and each pause unregisters the current
        // one, so registrations stay paired.
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Listens for the app-defined "ACTION_BLE_DEBUG" broadcast through the OxsUtils helper.
        filter.addAction("ACTION_BLE_DEBUG");
        receiver = new BleDebugReceiver();
        OxsUtils.registerAppReceiver(this, receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The device is read from the launching intent on the first start only, so coming back
        // to the screen (from the Bluetooth prompt, say) keeps what was typed and scanned.
        if(device != null) return;
        Intent extraIntent = getIntent();
        if(extraIntent != null) {
            extraIntent.getStringExtra(extraKey);
            device = (RemoteDevice )extraIntent.getSerializableExtra(REMOTE_TO_EDIT_KEY);
        }
        // Edit mode exactly when the intent carried a device.
        editMode = device != null;
        if(device == null) {
            // A new device starts enabled; fillFields below copies this into the switch.
            device = new RemoteDevice();
            device.active = true;
            // Only a new device triggers sampling, because its address and signal are still
            // unknown.
            scheduleSampling();
        }
        fillFields(device);
    }

    /**
     * A new device's MAC address and signal come from the region job in sampling mode: it reports
     * them through OxsManager's message handler to this screen (onEvent, then onSuccess), and the
     * handler then cancels the app's jobs. The job writes to the common settings' writeableUUID.
     */
    private void scheduleSampling() {
        // When there is no config, the service UUID extra is put as null.
        JSONObject settings = BleDeviceConfig.accessor.getConfig();
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("autoConnect", false);
        extras.putString(BleConstants.EXTRA_SERVICE_UUID, settings == null ? null : settings.optString("writeableUUID"));
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 with an override deadline of 0 lets it run as soon as possible; scheduling the
        // same id again replaces any pending job with that id.
        scheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, RegionJobService.class))
                .setOverrideDeadline(0).setExtras(extras).build());
    }
}
