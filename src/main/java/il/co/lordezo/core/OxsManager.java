/*
 * Keeps one process-wide manager that holds the API client, the signed-in user, the feature
 * configuration and the listener lists, and offers callback-based wrappers for server requests and
 * Bluetooth LE scanning and opening. initialize must run first: it stores the application context,
 * builds the ApiClient, restores the saved user and cached configuration, and registers a
 * connectivity receiver that keeps the static connected flag current. Many request methods first
 * check userInfo and an appConfig feature switch, answer with code 0 and the switch's message when
 * it is off, and otherwise send the request and turn the JSON reply into model objects for the
 * caller's callback. login fills userInfo, OxsUtils.session and the stored keys, then reloads the
 * common configuration, which can raise a FORCE_LOGOUT event on the initialize callback; logout
 * clears that state locally. While offline, a few reads answer from cached JSON instead of the
 * network.
 */
package il.co.lordezo.core;

import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import network.ApiError;
import network.MetadataCallback;

import app.billing.BankAccount;
import app.billing.BuildingInfo;
import app.billing.FormCategory;
import app.billing.Payee;
import app.billing.Invoice;
import app.billing.PaymentRequest;
import app.billing.Property;
import app.billing.Session;
import app.billing.Supplier;
import app.billing.Task;
import app.billing.TaskSummary;

import app.api.ApiClient;
import app.api.ApiClient.ResponseCallback;
import app.api.ApiPaths;
import app.api.NetworkState;

import ble.BleClientHolder;

import remote.RemoteDevice;

import callbacks.AccountInfoCallback;
import callbacks.AddPropertyCallback;
import callbacks.ApiCallback;
import callbacks.BleScanCallback;
import callbacks.BuildingDetailsCallback;
import callbacks.BuildingListCallback;
import callbacks.BuildingPropertiesCallback;
import callbacks.BuildingsListener;
import callbacks.ConnectivityListener;
import callbacks.DevicesCallback;
import callbacks.ErrorCallback;
import callbacks.FileUploadCallback;
import callbacks.LoadPropertiesCallback;
import callbacks.LoginCallback;
import callbacks.OpenCallCounterCallback;
import callbacks.ProviderUpdateCallback;
import callbacks.RefreshListener;
import callbacks.ServiceCallsCallback;
import callbacks.TaskCallback;
import callbacks.UpdatePropertyCallback;

import config.AppConfig;
import config.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.disposables.Disposable;

import il.co.lordezo.manager_app.R;

public class OxsManager {

    /**
     * Runs on each connectivity broadcast. Any status other than NetworkState.NONE counts as
     * connected. The flag it writes decides whether getDeviceCommonSettings, loadCommonConfig and
     * getSharedDevices go to the network or read cached JSON, and registered connectivity
     * listeners then receive the same value.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkState.getStatus(context) != NetworkState.NONE;
            connected = isConnected;
            notifyConnectivityChanged(isConnected);
        }
    }
    /**
     * Stays null until initialize assigns it, so getInstance returns null before that. Being
     * volatile lets the unlocked first check in initialize see a fully built object.
     */
    private static volatile OxsManager instance = null;
    /**
     * Set only by the first initialize call, so a later call with another Context does not replace
     * it. Every request, resource string, stored value and the receiver registration go through
     * this context.
     */
    private static Context appContext;
    /**
     * Built once in setupOxs. Several methods check it and return without calling back when it is
     * null, while others report "oxsApi is null" with code -1.
     */
    public static ApiClient apiClient;
    public static String fileProviderAuthority = "";
    /**
     * Subscription of the latest startBleScan call; stopScan disposes it to end that scan.
     */
    private Disposable scanDisposable;
    /**
     * Null means nobody is signed in, and the feature checks then treat every gated feature as
     * disabled. It is set at startup from the saved company response or from buildUserJson,
     * replaced by login and cleared by logout.
     */
    private static UserSession userInfo;
    /**
     * Holds the feature switches, each with an enabled flag and a body text that becomes the error
     * message when the switch is off. It is filled from the cached config at startup and replaced
     * on each successful loadCommonConfig.
     */
    public static AppConfig appConfig;


    /**
     * Each listener list is created on its first add, so null means none has been registered; the
     * notify and remove methods check for null before use.
     */
    public static List<BuildingsListener> eventListeners;
    public static List<BuildingDetailsCallback> statusListeners;
    public static List<ConnectivityListener> connectivityListeners;
    public static boolean loggingEnabled = false;
    /**
     * Starts true, so until the first connectivity broadcast arrives the offline branches are not
     * taken and requests go to the network.
     */
    public static boolean connected = true;


    /**
     * Kept so release can unregister the same receiver object that setupOxs registered.
     */
    private static ConnectivityReceiver connectivityReceiver;
    /**
     * The app-wide callback handed to initialize. Unlike the per-call callbacks, it receives the
     * init result, the messages handled by messageHandler and the FORCE_LOGOUT event from
     * forceLogoutIfNeeded.
     */
    private static ApiCallback callback;

    /**
     * Fetched in setupOxs; messageHandler calls cancelAll on it, which cancels every job this app
     * has scheduled.
     */
    private static JobScheduler jobScheduler;

    /**
     * A single slot rather than a list; triggerRefresh calls it only when one is set.
     */
    public static RefreshListener refreshListener;
    /**
     * Connection subscription of the latest openBluetoothDevice call; startBleScan and each exit
     * of openBluetoothDevice dispose it.
     */
    Disposable connectDisposable = null;


    private OxsManager() {

        // Protect from the reflection API
        if (instance != null) {
            // initialize assigns instance only after this constructor returns, so the check passes
            // for that first construction and refuses any later one.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static OxsManager getInstance() {
        // Never creates the object; callers must have gone through initialize, or they get null.
        synchronized (OxsManager.class) {
            return instance;
        }
    }

    /**
     * Uses double-checked locking on the volatile instance, so setupOxs runs only once per
     * process. The stored callback is replaced on every call that passes one, even when the
     * instance already exists; a null one (callers that only need the manager) keeps it.
     */
    public static OxsManager initialize(Context context, boolean isLog, ApiCallback apiCallback) {
        if (instance == null) {
            synchronized (OxsManager.class) {
                if (instance == null) {
                    // The context is stored before setupOxs runs, because setupOxs reads the job
                    // scheduler, the files directory, resource strings and saved values through
                    // it.
                    appContext = context;
                    instance = new OxsManager();
                    setupOxs(isLog);
                }
            }

        }
        // The callback is stored only after setupOxs returns, so during the very first setup the
        // static callback still holds whatever an earlier call left, which is null in a fresh
        // process.
        if (apiCallback != null) {
            callback = apiCallback;
        }
        return instance;
    }

    public static UserSession getUserInfo() {
        return userInfo;
    }

    /**
     * A null JSON keeps the previous userInfo rather than clearing it. Only logout sets userInfo
     * to null.
     */
    private static void setUserInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        userInfo = new UserSession(json);
    }

    /**
     * Runs once, inside initialize's lock. It sets up logging and the ApiClient, restores the
     * user, loads the cached config, reports to the stored callback and registers the connectivity
     * receiver last.
     */
    private static void setupOxs(boolean enableLogging) {

        OxsUtils.initialized = enableLogging;
        OxsUtils.setBaseUrl();
        apiClient = new ApiClient();
        jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ContextWrapper contextWrapper = new ContextWrapper(appContext);
        File directory = contextWrapper.getFilesDir();
        // The log file lives in the app's private files directory under a name read from a string
        // resource.
        OxsUtils.logFilePath = directory.getAbsolutePath() + "/" + appContext.getString(R.string.oxs_throbles_log);
        OxsUtils.deviceInfo = OxsUtils.deviceInfoJson(appContext);
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, appContext.getClass().getName() + ".initOxs()");

        // A saved login response supplies the user under its data object; with nothing saved,
        // buildUserJson assembles a default user from the stored token and payer id.
        JSONObject json = OxsUtils.loadCompany(appContext);
        JSONObject userInfo;
        if (json != null) {
            userInfo = json.optJSONObject("data");
        } else {
            userInfo = buildUserJson();
        }
        setUserInfo(userInfo);
        JSONObject result = new JSONObject();
        // Config is loaded after the user, so both userInfo and appConfig are in place before any
        // feature-gated call can run.
        loadAppConfig();
        try {
            result.put(ApiError.MESSAGE_KEY, "Oxs object init");
            if (callback != null) {
                callback.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new ApiError(-1, e.getMessage()));
            }
        }
        registerConnectivityReceiver();
    }

    /**
     * A null request returns without any callback. The request body is the request's own JSON,
     * sent with PUT; an exception thrown while sending is only logged, so the callback hears
     * nothing in that case.
     */
    public void sendPaymentMessageToApartment(PaymentRequest paymentRequestObject, ApiCallback callback) {
        if (paymentRequestObject == null) {
            return;
        }
        try {
            apiClient.put(appContext, ApiPaths.messageToApartmentPath, paymentRequestObject.toJson(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, appContext.getClass().getName() + ".sendPaymentMessageToApartment().onResponse()");
                    callback.onSuccess(response);
                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".sendPaymentMessageToApartment().onError(): " + error.message);
                    callback.onError(error);
                }
            });
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".sendPaymentMessageToApartment() Exception: " + ex.getMessage());
        }
    }

    /**
     * Only unregisters the connectivity receiver. The instance and its static fields stay, so
     * connected keeps the last value the receiver wrote.
     */
    public void release() {
        unregisterConnectivityReceiver();
    }

    /**
     * Shapes a session JSON for startup when no login response is saved. The token and user id
     * come from stored values, and the third loadString argument is the value used when nothing is
     * stored. The first name, active flag and a role id of -1 are fixed. Putting null in org.json
     * removes the key, so allowedPaths ends up absent rather than null.
     */
    private static JSONObject buildUserJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(UserSession.companion.getTokenKey(), OxsUtils.loadString(appContext, OxsUtils.sessionTokenKey, "token"));
            JSONObject user = new JSONObject();
            user.put(UserSession.companion.getIdKey(), OxsUtils.loadString(appContext, OxsUtils.payerIdKey, "_id"));
            user.put(UserSession.companion.getFirstNameKey(), "firstName");
            user.put(UserSession.companion.getIsActiveKey(), true);
            user.put(UserSession.companion.getRoleIdKey(), -1);
            user.put(UserSession.companion.getAllowedPathsKey(), null);
            json.put(UserSession.companion.getUserKey(), user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
    }

    /**
     * Needs a signed-in user, the companySettings switch and company settings on the user;
     * otherwise the callback gets code 0 with the switch's body. The company JSON is sent with
     * POST to companiesAltPath, and a null JSON gives code -1 with the generic handling string.
     */
    public void editCompanyFullInfo(final Session.CompanyDetails company, final ApiCallback callback) {
        try {
            if (userInfo != null && appConfig.companySettings.enabled && userInfo.hasCompanySettings()) {
                JSONObject obj = company.toJson();
                if (obj == null) {
                    callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
                } else {
                    apiClient.post(appContext, ApiPaths.companiesAltPath, obj, new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onError(ApiError error) {
                            callback.onError(error);
                        }
                    });
                }
            } else {
                if (callback != null) {
                    callback.onError(new ApiError(0, appConfig.companySettings.body));
                }
            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".editCompanyFullInfo() Exception: " + ex.getMessage());
        }
    }

    /**
     * A non-null apartment goes to every listener's onSuccess; a null one sends the given error,
     * which may itself be null, to every listener's onError.
     */
    public static void notifyStatusListeners(Property apartment, ApiError error) {
        if (statusListeners == null) {
            return;
        }
        for (int i = 0; i < statusListeners.size(); i++) {
            BuildingDetailsCallback listener = statusListeners.get(i);
            if (apartment != null) {
                listener.onSuccess(apartment);
            } else {
                listener.onError(error);
            }
        }
    }

    /**
     * Sends an implicit broadcast that carries only the action. getProvidersByCompanyId uses it to
     * announce BROADCAST_PROVIDERS after the session's supplier list has been replaced.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        appContext.sendBroadcast(intent);
    }

    /**
     * Exceptions from dispose are swallowed. The handle is kept afterwards, and disposing an
     * RxJava Disposable a second time has no further effect.
     */
    public void stopScan() {
        try {
            if (scanDisposable != null) {
                scanDisposable.dispose();
            }
        } catch (Exception e) {

        }
    }

    //listener
    public boolean addStatusListener(BuildingDetailsCallback listener) {
        // Duplicates are allowed, so a listener added twice is notified twice, and each remove
        // drops only its first occurrence.
        if (statusListeners == null) {
            statusListeners = new ArrayList<>();
        }
        return statusListeners.add(listener);
    }

    //listener
    public boolean removeStatusListener(BuildingDetailsCallback listener) {
        if (statusListeners == null) {
            return false;
        }
        return statusListeners.remove(listener);
    }

    /**
     * Unlike most reads here, a null client still reaches the callback, with code -1. The whole
     * response, not its data object, is handed to BankAccount.
     */
    public void getAccountInfo(final String buildingId, final AccountInfoCallback callback) {
        if (apiClient == null) {
            callback.onError(new ApiError(-1, "oxsApi is null"));
        } else {
            // The account path is buildingsExtraPath/buildingId/account, and a disabled
            // buildingProperties setting answers with code 0.
            if (userInfo != null && appConfig.buildingProperties.enabled) {
                String urlPath = ApiPaths.buildingsExtraPath + "/" + buildingId + "/account";
                apiClient.get(appContext, urlPath, new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(new BankAccount(response));
                    }
                });
            } else {
                if (callback != null) {
                    callback.onError(new ApiError(0, appConfig.buildingProperties.body));
                }
            }
        }
    }

    /**
     * Called from ConnectivityReceiver with the freshly computed state. Listeners are called in
     * the order they were added.
     */
    public static void notifyConnectivityChanged(boolean connected) {
        if (connectivityListeners == null) {
            return;
        }
        for (int i = 0; i < connectivityListeners.size(); i++) {
            ConnectivityListener listener = connectivityListeners.get(i);
            listener.onConnectivityChanged(connected);
        }
    }

    public static void triggerRefresh() {
        if (refreshListener == null) {
            return;
        }
        refreshListener.onRefresh();
    }

    //user connectivity settings
    public boolean addConnectivityListener(ConnectivityListener listener) {
        if (connectivityListeners == null) {
            connectivityListeners = new ArrayList<>();
        }
        return connectivityListeners.add(listener);
    }

    //user connectivity settings
    public boolean removeConnectivityListener(ConnectivityListener listener) {
        if (connectivityListeners == null) {
            return false;
        }
        return connectivityListeners.remove(listener);
    }

    /**
     * The year comes from the device clock formatted as "yyyy", so with the clock in year Y the
     * path ends in /apartments/Y and the Property is tagged with Y. This uses buildingsPath,
     * whereas getApartment uses buildingsAltPath, and a null client returns without any callback.
     */
    public void getApartments(final String buildingId, final BuildingDetailsCallback callback) {
        if (apiClient == null) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
        Date date = new Date();
        final int currentYear = Integer.parseInt(dateFormat.format(date));
        String path = ApiPaths.buildingsPath + "/" + buildingId + "/apartments/" + currentYear;
        apiClient.get(appContext, path, new ApiClient.ResponseCallback() {
            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Property apartment = new Property(buildingId, response.optJSONObject("data"), currentYear);
                callback.onSuccess(apartment);
            }
        });
    }

    /**
     * The null-client check runs before the year check. The allowed range is from the fixed lower
     * bound up to the clock's year plus one; with the clock in year Y, Y+1 is accepted and Y+2
     * gets code -1 with a message naming Y+1 as the top.
     */
    public void getApartment(String buildingId, int fiscalYear, BuildingDetailsCallback callback) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
        Date date = new Date();
        final int currentYear = Integer.parseInt(dateFormat.format(date));
        if (apiClient == null) {
            callback.onError(new ApiError(-1, "oxsApi is null"));
        } else {
            if (fiscalYear >= 2018 && fiscalYear <= currentYear + 1) {
                String urlPath = ApiPaths.buildingsAltPath + "/" + buildingId + "/apartments/" + fiscalYear;
                apiClient.get(appContext, urlPath, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Property apartment = new Property(buildingId, response.optJSONObject("data"), fiscalYear);
                        callback.onSuccess(apartment);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
            } else {
                callback.onError(new ApiError(-1, "Year not in range. should be between 2018 and " + (currentYear + 1)));
            }
        }
    }


    /**
     * A null or empty device id or payer id fails with code -1 before any request. The body holds
     * eventType and openingType, and both ids go into the PUT path. callback may be null, as when
     * openBluetoothDevice reports an open.
     */
    public void deviceDidOpen(String deviceId, String payerId, int openingEventNum, String opener, final ApiCallback callback) {
        try {
            if (deviceId == null || deviceId.equals("") || payerId == null || payerId.equals("")) {
                if (callback != null) {
                    callback.onError(new ApiError(-1, "deviceId or payerId missing!"));
                }
            } else {
                JSONObject json = new JSONObject();
                json.put("eventType", openingEventNum);
                json.put("openingType", opener);
                apiClient.put(appContext, ApiPaths.deviceOpenedPath + "/" + deviceId + "/" + payerId, json, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });

            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".deviceDidOpen() Exception: " + ex.getMessage());
        }
    }

    /**
     * Listeners go into eventListeners. No method here iterates over that list.
     */
    public boolean addEventListener(BuildingsListener listener) {
        if (eventListeners == null) {
            eventListeners = new ArrayList<>();
        }
        return eventListeners.add(listener);
    }

    public boolean removeEventListener(BuildingsListener listener) {
        if (eventListeners == null) {
            return false;
        }
        return eventListeners.remove(listener);
    }

    //Start Scan Bluetooth
    public void startBleScan(final BleScanCallback callback) {
        try {
            scanDisposable = BleClientHolder.getClient(appContext)
                    .scanBleDevices(
                            new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                    .build(),
                            new ScanFilter.Builder()
                                    .build())
                    .subscribe(scanResult -> onScanResult(callback, scanResult), error -> onScanError(callback, error));
        } catch (Exception e) {
            if (connectDisposable != null) {
                connectDisposable.dispose();
            }
            if (callback != null) {
                callback.onError(new ApiError(-1, e.getMessage()));
            }
        }
    }

    /**
     * Runs on the main looper and expects a JSON string under "json" in the message bundle. A JSON
     * with a non-empty "rssi" goes to the initialize callback's onSuccess and cancels this app's
     * scheduled jobs; any other JSON goes to onEvent. Text that fails to parse is printed and
     * dropped.
     */
    public static Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                String message = msg.getData().getString("json");
                try {
                    JSONObject json = new JSONObject(message);
                    if (callback != null && !json.optString("rssi").isEmpty()) {
                        callback.onSuccess(json);
                        if (jobScheduler != null) {
                            jobScheduler.cancelAll();
                        }
                    } else if (callback != null) {
                        callback.onEvent(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    //Connect to Bluetooth
    public void openBluetoothDevice(final Context context, final RemoteDevice device, final int openingEventNum, final String opener, final ApiCallback callback) {
        // Opens a connection to the remote's MAC address, writes its command bytes to
        // characteristicUuid, then reports the open to the server. The handle is kept in
        // connectDisposable so every exit path can reach it; an attempt still waiting for an
        // answer is given up first, so a retry is not refused as "Already connected".
        try {
            if (connectDisposable != null) {
                connectDisposable.dispose();
            }

            // The device is looked up by the remote's MAC address through the shared BLE client.
            final RxBleDevice bleDevice = BleClientHolder.getClient(appContext).getBleDevice(device.address);
            if (bleDevice == null && callback != null) {
                callback.onError(new ApiError(-1, context.getString(R.string.oxs_connection_failure) + " " + device.address));
            }
            // One JSON object is shared by the RSSI step and the final success, so the result
            // passed to onSuccess carries both "rssi" and "status".
            final JSONObject json = new JSONObject();
            final byte[] bytes = device.getCommandBytes();
            // establishConnection(false) asks for a direct connection rather than auto-connect.
            // The RSSI is read first and sent to onEvent before the command bytes are written, and
            // take(1) ends the chain after the first completed write.
            connectDisposable = bleDevice.establishConnection(false)
                    .flatMapSingle((RxBleConnection connection) -> connection
                            .readRssi()
                            .doOnSuccess(rssi -> {
                                json.put("rssi", rssi);
                                if (callback != null) {
                                    callback.onEvent(json);
                                }
                            })
                            .flatMap(rssi -> connection.writeCharacteristic(UUID.fromString(device.characteristicUuid), bytes))).take(1L)
                    .subscribe(written -> {
                        // Disposing the connection subscription here closes the BLE link once the
                        // write has succeeded, before the open is reported and the caller is told.
                        if (connectDisposable != null) {
                            connectDisposable.dispose();
                        }
                        json.put("status", device.name + " " + appContext.getString(R.string.oxs_connected));
                        // The open is reported with the user id that login stored as the payer
                        // id. deviceDidOpen rejects an empty id and has a null callback here, so
                        // before a login the report is dropped without any sign.
                        deviceDidOpen(device.id, OxsUtils.loadString(context, OxsUtils.payerIdKey, ""), openingEventNum, opener, null);
                        if (callback != null) {
                            callback.onSuccess(json);
                        }
                    }, error -> {
                        // The link is released on failure too. An error whose message contains
                        // "Already connected" is not passed on; any other error is reported as a
                        // connection failure naming the device rather than with the raw error
                        // text.
                        if (connectDisposable != null) {
                            connectDisposable.dispose();
                        }
                        if (!error.getMessage().contains("Already connected")) {
                            if (callback != null) {
                                callback.onError(new ApiError(-1, context.getString(R.string.oxs_connection_failure) + " " + device.name));
                            }
                        }
                    });
        } catch (Exception ex) {
            if (connectDisposable != null) {
                connectDisposable.dispose();
            }
            if (callback != null) {
                callback.onError(new ApiError(-1, ex.getMessage()));
            }
        }
    }

    /**
     * Gated on the user having an apartments list instead of an appConfig switch, with code 0 and
     * the update_disabled string when not. The payer JSON is sent with POST to payerPath followed
     * by the payer id.
     */
    public void putPayerUpdate(String payerId, final Invoice.PayingEntity payer, final ApiCallback callback) {
        try {
            if (userInfo == null || !userInfo.hasApartmentsList()) {
                if (callback != null) {
                    callback.onError(new ApiError(0, appContext.getString(R.string.oxs_update_disabled)));
                }
            } else {
                JSONObject json = OxsUtils.payerToJson(payer);
                if (json == null) {
                    callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
                } else {
                    apiClient.post(appContext, ApiPaths.payerPath + "/" + payerId, json, new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onError(ApiError error) {
                            callback.onError(error);
                        }
                    });

                }
            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".putPayerUpdate() Exception: " + ex.getMessage());
        }
    }

    /**
     * Has no feature gate. The remote's JSON is sent with POST to deviceCommandPath followed by
     * the device id; exceptions are only logged.
     */
    public void putOxsRemote(RemoteDevice oxsRemote, String deviceId, final ApiCallback callback) {
        try {
            JSONObject json = OxsUtils.remoteDeviceToJson(oxsRemote);
            if (json == null) {
                callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
            } else {
                apiClient.post(appContext, ApiPaths.deviceCommandPath + "/" + deviceId, json, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });

            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".putOxsRemote() Exception: " + ex.getMessage());
        }
    }

    /**
     * buildingId is added to the remote's JSON before the PUT to devicePath, so the server
     * receives the device and its building in one body.
     */
    public void registerOxsRemote(String buildingId, RemoteDevice oxsRemote, final ApiCallback callback) {
        try {
            JSONObject json = OxsUtils.remoteDeviceToJson(oxsRemote);
            if (json == null) {
                callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
            } else {
                json.put("buildingId", buildingId);
                apiClient.put(appContext, ApiPaths.devicePath, json, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });

            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".registerOxsRemote() Exception: " + ex.getMessage());
        }
    }

    /**
     * The session's company id is added to the supplier JSON, so this relies on a login having
     * filled OxsUtils.session. On success the single returned supplier is wrapped in a list, and a
     * callback-less getProvidersByCompanyId is started; the caller's onSuccess fires before that
     * refresh rewrites the session cache and sends BROADCAST_PROVIDERS.
     */
    public void registerCompanyProvider(final Supplier supplier, final ProviderUpdateCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (supplier == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " oxsCompanyProvider"));
        } else {
            JSONObject json = supplier.toJson();
            if (json == null) {
                callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " obj"));
            } else {
                try {
                    json.put("companyId", OxsUtils.session.getCompanyId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                apiClient.put(appContext, ApiPaths.saveProviderPath, json, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        List<Supplier> providers = new ArrayList<>();
                        providers.add(new Supplier(response.optJSONObject("data")));
                        getProvidersByCompanyId(OxsUtils.session.getCompanyId(), null);
                        callback.onSuccess(providers);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
            }
        }
    }

    /**
     * Unlike getProvidersByCompanyId, this leaves the session's provider cache untouched.
     */
    public void getBuildingProviders(String oxsCompanyId, String buildingId, final ProviderUpdateCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (userInfo != null && appConfig.oxsProviders.enabled) {
            // The path carries both ids, for example getProvidersPath + "/c1/b1" for company c1
            // and building b1. A null response produces no callback at all.
            String path = ApiPaths.getProvidersPath + "/" + oxsCompanyId + "/" + buildingId;
            apiClient.get(appContext, path, new ApiClient.ResponseCallback() {
                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".getProvidersByCompanyId().onError(): " + error.message);
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(JSONObject response) {
                    if (response != null) {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, appContext.getClass().getName() + ".getBuildingProviders().onResponse()");
                        List<Supplier> providers = OxsUtils.providersFromJson(response.optJSONObject("data"));
                        if (callback != null) {
                            callback.onSuccess(providers);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(new ApiError(0, appConfig.oxsProviders.body));
            }
        }
    }

    public void getProvidersByCompanyId(String companyId, final ProviderUpdateCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (userInfo != null && appConfig.oxsProviders.enabled) {
            String path = ApiPaths.getProvidersPath + "/" + companyId;
            apiClient.get(appContext, path, new ApiClient.ResponseCallback() {
                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".getProvidersByCompanyId().onError(): " + error.message);
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // a (forced) logout may have ended the session while the request was on its way
                    if (response != null && OxsUtils.session != null) {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, appContext.getClass().getName() + ".getProvidersByCompanyId().onResponse()");
                        // Suppliers and professions are both parsed from the same data object and
                        // replace the session's earlier lists rather than merging with them.
                        OxsUtils.session.suppliers = OxsUtils.providersFromJson(response.optJSONObject("data"));
                        OxsUtils.session.professions = OxsUtils.professionsFromJson(response.optJSONObject("data"));
                        if (callback != null) {
                            callback.onSuccess(OxsUtils.session.suppliers);
                        }
                        // The broadcast goes out after the callback and also when callback is
                        // null, which is how registerCompanyProvider's refresh becomes visible.
                        sendBroadcastAction("BROADCAST_PROVIDERS");
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(new ApiError(0, appConfig.oxsProviders.body));
            }
        }
    }

    /**
     * Logs the device's name and MAC address under the BLE_SCAN tag and passes the RxBleDevice on;
     * the name can be null for devices that do not advertise one.
     */
    private static void onScanResult(final BleScanCallback callback, ScanResult scanResult) {
        RxBleDevice device = scanResult.getBleDevice();
        Log.d("BLE_SCAN", device.getName() + " - " + device.getMacAddress());

        if (callback != null) {
            callback.onScanResult(device);
        }
    }

    private static void onScanError(final BleScanCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new ApiError(-1, throwable.getMessage()));
        }
    }

    /**
     * Checks run in order: an empty building id, then null properties, then a null JSON from the
     * checklist, each giving code -1 with the missing field's name. The reply's data array goes
     * through parseCategories, so an empty array reaches the callback as null.
     */
    public void addOxsBuildingExtraProperties(String buildingId, final FormCategory properties, final AddPropertyCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (buildingId.equals("")) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " buildingId"));
        } else if (properties == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " oxsBuildingExtraProperties"));
        } else {
            JSONObject obj = OxsUtils.checklistToJson(properties);
            if (obj == null) {
                callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " obj"));
            } else {
                apiClient.put(appContext, ApiPaths.addPropertyPath + "/" + buildingId, obj, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(parseCategories(response.optJSONArray("data")));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
            }
        }
    }

    /**
     * Only the category id is checked for null or empty. Success hands over data as text, and
     * optString gives an empty string when data is absent.
     */
    public void deleteOxsBuildingExtraPropertiesCategory(String buildingId, String oxsBuildingExtraCategoryId, final UpdatePropertyCallback callback) {
        try {
            if (oxsBuildingExtraCategoryId == null || oxsBuildingExtraCategoryId.equals("")) {
                callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " categoryId"));
            } else {
                apiClient.delete(appContext, ApiPaths.deleteCategoryPath + "/" + buildingId + "/" + oxsBuildingExtraCategoryId, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response.optString("data"));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });

            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".deleteOxsBuildingExtraPropertiesCategory() Exception: " + ex.getMessage());
        }
    }


    /**
     * Login to OXS server.
     *
     * @param managerEmail User email
     * @param password     User password
     */
    public void login(String managerEmail, String password, final LoginCallback callback) {
        // The credentials go in a JSON body under loginEmail and loginPassword, sent with PUT to
        // loginPath. Exceptions while sending are only logged and the callback hears nothing.
        try {
            JSONObject login = new JSONObject();
            login.put("loginEmail", managerEmail);
            login.put("loginPassword", password);
            apiClient.put(appContext, ApiPaths.loginPath, login, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // userInfo is built from the response's data part, while Session takes the
                    // whole response; saveCompany stores that whole response, which setupOxs reads
                    // back on the next start.
                    setUserInfo(response.optJSONObject(UserSession.companion.getDataKey()));
                    OxsUtils.session = new Session(appContext, response);
                    OxsUtils.saveCompany(appContext, response);
                    String token = OxsUtils.session.getToken();
                    // The token and the related values are stored only when the session has a
                    // token. "authorization" and sessionTokenKey hold the same value, and logout
                    // clears both.
                    if (token != null) {
                        OxsUtils.sessionToken = token;
                        OxsUtils.saveString(appContext, OxsUtils.sessionTokenKey, token);
                        OxsUtils.saveString(appContext, "authorization", token);
                        OxsUtils.saveString(appContext, "companyId", OxsUtils.session.getCompanyId());
                        OxsUtils.saveString(appContext, OxsUtils.managerEmailKey, managerEmail);
                        OxsUtils.saveString(appContext, OxsUtils.payerIdKey, userInfo.getUserId());
                    }
                    // The config reload is only started here, so the caller's onSuccess usually
                    // runs before the new appConfig arrives and before any FORCE_LOGOUT event.
                    loadCommonConfig(0, null);
                    callback.onSuccess(OxsUtils.session);
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".login() Exception: " + ex.getMessage());
        }
    }

    /**
     * Clears the same stored keys that login writes. Afterwards userInfo is null, so every
     * feature-gated call fails with its configured message until the next login. The static
     * ApiClient is not cleared, only the session held in OxsUtils.session.
     */
    public void logout(final ApiCallback callback) {
        // Works purely locally with no server request, and the callback always gets
        // {"data":"logged out"} unless a step throws.
        try {
            userInfo = null;
            OxsUtils.session = null;

            // An empty object replaces the saved login response; if loadCompany returns it on the
            // next start, its missing data part gives setUserInfo a null, so userInfo stays null
            // instead of being rebuilt from defaults.
            OxsUtils.saveCompany(appContext, new JSONObject());
            OxsUtils.sessionToken = null;
            OxsUtils.saveString(appContext, OxsUtils.sessionTokenKey, "");
            OxsUtils.saveString(appContext, "authorization", "");
            OxsUtils.saveString(appContext, "companyId", "");
            OxsUtils.saveString(appContext, OxsUtils.managerEmailKey, "");
            OxsUtils.saveString(appContext, OxsUtils.payerIdKey, "");
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("data", "logged out");
                callback.onSuccess(json);
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(new ApiError(-1, ex.getMessage()));
            }
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".logout() Exception: " + ex.getMessage());
        }
    }

    /**
     * This API will update building extra property data.
     *
     * @param buildingId the building id.
     * @param property   the property data.
     */
    public void updateOxsBuildingExtraProperty(String buildingId, final FormCategory property, final LoadPropertiesCallback callback) {
        // The changed category is sent with POST to updatePropertiesPath followed by the building
        // id, and the reply's data array comes back through parseCategories.
        try {
            if (property == null) {
                callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " oxsBuildingExtraProperty"));
            } else {
                JSONObject obj = OxsUtils.checklistToJson(property);
                if (obj == null) {
                    callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + " obj"));
                } else {
                    apiClient.post(appContext, ApiPaths.updatePropertiesPath + "/" + buildingId, obj, new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            callback.onSuccess(parseCategories(response.optJSONArray("data")));
                        }

                        @Override
                        public void onError(ApiError error) {
                            callback.onError(error);
                        }
                    });

                }
            }
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".updateOxsBuildingExtraProperty() Exception: " + ex.getMessage());
        }
    }

    /**
     * A null or empty array gives null rather than an empty list. If building a category throws
     * partway, the categories parsed so far are returned; a failure on the third entry returns the
     * first two.
     */
    private List<FormCategory> parseCategories(JSONArray categories) {
        if (categories == null || categories.length() == 0) {
            return null;
        }
        List<FormCategory> props = new ArrayList<>();
        try {
            for (int i = 0; i < categories.length(); i++) {
                props.add(new FormCategory(categories.optJSONObject(i)));
            }
        } catch (Exception ex) {
        }
        return props;
    }

    public void loadBuildings(String companyId, BuildingListCallback callback) {
        if (apiClient == null) {
            return;
        }
        String url = ApiPaths.buildingsListPath + "/" + companyId;
        apiClient.get(appContext, url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // a (forced) logout may have ended the session while the request was on its way
                if (OxsUtils.session == null) return;
                // updateUserData runs before the company list is replaced. That list is what
                // attachItemsToGroup searches and what getServiceCallsForCompany fills with tasks.
                OxsUtils.session.updateUserData(json);
                OxsUtils.session.companies = OxsUtils.buildingsFromJson(json);
                // Each building load also refreshes the common config, with the same null callback
                // that login uses.
                loadCommonConfig(0, null);
                callback.onSuccess(OxsUtils.session.companies);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Both ids go into the DELETE path, device first and building second, and the raw reply is
     * passed on unchanged.
     */
    public void deleteOxsRemote(String deviceId, String buildingId, final ApiCallback callback) {
        if (apiClient == null) {
            return;
        }
        apiClient.delete(appContext, ApiPaths.deviceInfoPath + "/" + deviceId + "/" + buildingId, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Returns the raw company JSON without building a model object.
     */
    public void getCompanyById(String companyId, final ApiCallback callback) {
        if (apiClient == null) {
            return;
        }
        String url = ApiPaths.companiesPath + "/" + companyId;
        apiClient.get(appContext, url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Shares the buildingProperties switch with getBuildingProperties and getAccountInfo. A null
     * response is reported as "No Data" with code -1, and an empty category array arrives as null.
     */
    public void getOxsBuildingExtraProperties(String buildingId, final LoadPropertiesCallback callback) {
        if (apiClient == null) {
            callback.onError(new ApiError(-1, "oxsApi is null"));
        } else {
            if (userInfo != null && appConfig.buildingProperties.enabled) {
                String urlPath = ApiPaths.getExtraPropertiesPath + "/" + buildingId;
                apiClient.get(appContext, urlPath, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response == null) {
                            callback.onError(new ApiError(-1, "No Data"));
                            return;
                        }
                        callback.onSuccess(parseCategories(response.optJSONArray("data")));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });

            } else {
                if (callback != null) {
                    callback.onError(new ApiError(0, appConfig.buildingProperties.body));
                }
            }
        }
    }

    /**
     * A reply without a data object is delivered as a successful null, not as an error. Otherwise
     * data.properties, which may itself be missing, is passed to BuildingInfo.
     */
    public void getBuildingProperties(String buildingId, final BuildingPropertiesCallback callback) {
        if (apiClient == null) {
            callback.onError(new ApiError(-1, "oxsApi is null"));
        } else {
            if (userInfo != null && appConfig.buildingProperties.enabled) {
                String urlPath = ApiPaths.getPropertiesPath + "/" + buildingId;
                apiClient.get(appContext, urlPath, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONObject properties = data.optJSONObject("properties");
                            BuildingInfo buildingInfo = new BuildingInfo(properties);
                            callback.onSuccess(buildingInfo);
                        } else {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
            } else {
                if (callback != null) {

                    callback.onError(new ApiError(0, appConfig.buildingProperties.body));
                }
            }
        }
    }

    /**
     * Gated on the serviceCalls switch, with code 0 and the switch's body when it is off.
     */
    public void getOpenServiceCallCounter(String buildingId, final OpenCallCounterCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (userInfo == null || !appConfig.serviceCalls.enabled) {
            if (callback != null) {
                callback.onError(new ApiError(0, appConfig.serviceCalls.body));
            }
        } else {
            String path = "/maintenanceService/openServiceCallCounter/" + buildingId;
            apiClient.get(appContext, path, new ApiClient.ResponseCallback() {
                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // getInt also accepts a numeric string, so {"data":5} and {"data":"5"} both
                    // give 5. A missing or non-numeric value is printed and reported as a
                    // successful 0.
                    int counter = 0;
                    try {
                        counter = response.getInt("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(counter);
                }
            });
        }
    }

    /**
     * Filters containing "type=sc" are checked against the serviceCalls switch, any others against
     * maintenance. For building b1 and filters "type=sc&page=2" the URL is
     * maintenanceListPath?buildingId=b1&type=sc&page=2; empty filters give just ?buildingId=b1.
     */
    public void getServiceCallsForBuilding(String buildingId, String filters, final Boolean showAll, final ServiceCallsCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (!checkFeatureAvailable(filters.contains("type=sc"), callback)) {
            return;
        }
        String query = buildingId;
        if (filters.length() > 0) {
            query += "&" + filters;
        }
        String url = ApiPaths.maintenanceListPath + "?buildingId=" + query;
        apiClient.get(appContext, url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // optInt gives 0 when "pages" is missing. A null data array or a building absent
                // from the session's list both make owner null, which is reported as the generic
                // handling error.
                int pages = parsePageCount(json);
                Payee owner = attachItemsToGroup(json.optJSONArray("data"), buildingId, showAll);
                if (owner == null) {
                    callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
                    return;
                }
                callback.onSuccess(owner, pages);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The company's buildings are taken from the session when the request is sent, and the reply
     * adds tasks to those same Payee objects, so the session's list changes too. For company c1
     * and filters "type=mc" the URL is maintenanceListPath?companyId=c1&type=mc.
     */
    public void getServiceCallsForCompany(String companyId, String filters, final Boolean showAll, final BuildingListCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (!checkFeatureAvailable(filters.contains("type=sc"), callback)) {
            return;
        }
        List<Payee> owners = OxsUtils.session.companies;
        String query = companyId;
        if (filters.length() > 0) {
            query += "&" + filters;
        }
        String url = ApiPaths.maintenanceListPath + "?companyId=" + query;
        apiClient.get(appContext, url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                int pages = parsePageCount(json);
                groupAndAttach(json.optJSONArray("data"), owners, showAll);
                callback.onSuccessWithPages(owners, pages);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    private int parsePageCount(JSONObject response) {
        return response.optInt("pages");
    }

    /**
     * Tasks are grouped by their building id and then matched to each building's id.
     * Parsing finishes before any building is touched, so a parse failure skips the attach step
     * and leaves every building's items unchanged.
     */
    private void groupAndAttach(JSONArray tasks, List<Payee> buildings, Boolean showAll) {
        if (tasks == null) {
            return;
        }
        // Tasks for b1, b2 and b1 in that order give {b1: [first, third], b2: [second]}, keeping
        // each building's tasks in response order.
        Map<String, List<TaskSummary>> grouped = new HashMap<>();
        try {
            for (int i = 0; i < tasks.length(); i++) {
                TaskSummary task = new TaskSummary(tasks.optJSONObject(i));
                if (!grouped.containsKey(task.getBuildingId())) {
                    grouped.put(task.getBuildingId(), new ArrayList<TaskSummary>());
                }
                List<TaskSummary> list = grouped.get(task.getBuildingId());
                list.add(task);
            }
            attachGroupedItems(buildings, grouped, showAll);
        } catch (Exception ex) {
        }
    }

    /**
     * The matching building is found by comparing its id with buildingId in the session's
     * company list; a building missing from it gives null, as missing tasks do.
     */
    private Payee attachItemsToGroup(JSONArray tasks, String buildingId, Boolean showAll) {
        if (tasks == null) {
            return null;
        }
        Payee building = null;
        for (Payee bld : OxsUtils.session.companies) {
            if (bld.id.equals(buildingId)) {
                building = bld;
                break;
            }
        }
        if (building == null) {
            return null;
        }
        // When showAll is false, existing items are replaced. When it is true, new items are
        // appended to the ones already loaded. showAll must be non-null once tasks exists, because
        // !showAll unboxes it.
        if (building.tasks == null) {
            building.tasks = new ArrayList<>();
        } else if (!showAll) {
            building.tasks.clear();
        }
        for (int i = 0; i < tasks.length(); i++) {
            building.tasks.add(new TaskSummary(tasks.optJSONObject(i)));
        }
        return building;
    }

    /**
     * Every building ends with a non-null task list. With showAll false, every list is cleared
     * first, including buildings that have no tasks in this reply, so they end empty; with showAll
     * true, those keep what they had.
     */
    private void attachGroupedItems(List<Payee> buildings, Map<String, List<TaskSummary>> grouped, Boolean showAll) {
        for (Payee payee : buildings) {
            if (payee.tasks == null) {
                payee.tasks = new ArrayList<>();
            } else if (!showAll) {
                payee.tasks.clear();
            }
            if (grouped.get(payee.id) != null) {
                payee.tasks.addAll(grouped.get(payee.id));
            }
        }
    }

    /**
     * A task with a service is checked against the serviceCalls switch and one without against
     * maintenance. The update JSON is sent with POST to the task's path, and the reply is parsed
     * into a fresh Task for onTaskLoaded.
     */
    public void updateTask(final Task task, final TaskCallback callback) {
        if (!checkFeatureAvailable(task.service != null, callback)) {
            return;
        }
        JSONObject json = OxsUtils.taskUpdateJson(task);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            String path = "/maintenanceService/task/" + task.taskNumber;
            apiClient.post(appContext, path, json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Task result = new Task(response);
                    callback.onTaskLoaded(result);
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Gated on the task's serviceCall flag. The done payload is sent with POST to the close path,
     * and success gives only onDone without parsing the reply.
     */
    public void closeTask(final Task task, final TaskCallback callback) {
        if (!checkFeatureAvailable(task.serviceCall, callback)) {
            return;
        }
        JSONObject json = OxsUtils.taskDoneJson(task);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            String path = "/maintenanceService/task/close/" + task.taskNumber;
            apiClient.post(appContext, path, json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onDone();
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Same close path as closeTask, but starts from a TaskSummary and its isServiceCall flag,
     * using the summary's own payload builder.
     */
    public void closeTaskByRecord(final TaskSummary task, final TaskCallback callback) {
        if (!checkFeatureAvailable(task.isServiceCall, callback)) {
            return;
        }
        JSONObject json = OxsUtils.taskPayloadJson(task);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            String path = "/maintenanceService/task/close/" + task.taskNumber;
            apiClient.post(appContext, path, json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onDone();
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * The caller's JSON is sent as given with PUT to setMobileAppPath, with no feature gate;
     * exceptions while sending are only logged.
     */
    public void updateAppToken(JSONObject json, final ApiCallback callback) {
        try {
            apiClient.put(appContext, ApiPaths.setMobileAppPath, json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, appContext.getClass().getName() + ".updateAppToken().onResponse()");
                    callback.onSuccess(response);
                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".updateAppToken().onError(): " + error.message);
                    callback.onError(error);
                }
            });
        } catch (Exception ex) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, appContext.getClass().getName() + ".updateAppToken() Exception: " + ex.getMessage());
        }
    }

    /**
     * Uses the same gate as updateTask, builds a treatment payload from the whole Task and posts
     * it through postTask.
     */
    public void submitTaskDraft(final Task task, final TaskCallback callback) {
        if (!checkFeatureAvailable(task.service != null, callback)) {
            return;
        }
        JSONObject json = OxsUtils.treatmentJson(task);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            postTask(task.taskNumber, json, callback, false);
        }
    }

    public void getDeviceCommonSettings(final ResponseCallback callback) {
        if (apiClient == null) {
            return;
        }
        // Offline, the cached settings answer, or an error with code 0 if none was saved. Online,
        // the reply is cached before the callback runs, so the next offline call sees it.
        if (!connected) {
            JSONObject config = OxsUtils.loadCommonSettings(appContext);
            if (config != null) {
                callback.onSuccess(config);
            } else {
                callback.onError(new ApiError(0, "No Devices common settings data"));
            }
        } else {
            apiClient.get(appContext, ApiPaths.commonSettingsPath, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    OxsUtils.saveCommonSettings(appContext, json);
                    callback.onSuccess(json);
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * The submitTask methods share one pattern: check the feature for the given flag, build a
     * payload, add isServiceCall and post it through postTask. Here the builder gets only the
     * image list and building id, and the task number appears only in the path.
     */
    public void submitTaskImages(final boolean isServiceCall, String taskNumber, String buildingId, List<String> images, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        JSONObject json = OxsUtils.imagesPayloadJson(images, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            try {
                // JSONObject.put replaces an existing key, so the caller's flag wins over any
                // isServiceCall the builder may have set. A JSONException here is printed and the
                // post still goes out.
                json.put("isServiceCall", isServiceCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postTask(taskNumber, json, callback, false);
        }
    }

    public void submitTaskHandling(final boolean isServiceCall, List<Task.Assignment.Handling> handling, String taskNumber, String buildingId, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        // Unlike the image builder, this one also receives the task number, so it appears in both
        // the body and the path.
        JSONObject json = OxsUtils.handlingPayloadJson(handling, taskNumber, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            try {
                json.put("isServiceCall", isServiceCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postTask(taskNumber, json, callback, false);
        }
    }

    public void submitTaskProviders(final boolean isServiceCall, List<Task.Assignment.Provider> providers, String taskNumber, String buildingId, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        // The provider list is turned into the payload together with the task number and building
        // id, then flagged and posted like the other assignment updates.
        JSONObject json = OxsUtils.providerPayloadJson(providers, taskNumber, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            try {
                json.put("isServiceCall", isServiceCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postTask(taskNumber, json, callback, false);
        }
    }

    public void submitTaskResponsible(final boolean isServiceCall, List<Task.Assignment.Responsible> responsible, String taskNumber, String buildingId, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        // Same flow as the provider update, with the responsible list passed to its own payload
        // builder.
        JSONObject json = OxsUtils.responsiblePayloadJson(responsible, taskNumber, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            try {
                json.put("isServiceCall", isServiceCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postTask(taskNumber, json, callback, false);
        }
    }

    public void submitTaskTreatment(final boolean isServiceCall, String taskNumber, String buildingId, Task.Treatment treatment, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        // The treatment is built with the task number and building id. This differs from
        // submitTaskDraft, which builds its treatment payload from the whole Task.
        JSONObject json = OxsUtils.treatmentPayloadJson(treatment, taskNumber, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            try {
                json.put("isServiceCall", isServiceCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postTask(taskNumber, json, callback, false);
        }

    }

    public void submitTaskBudget(final boolean isServiceCall, String taskNumber, String buildingId, Task.Budget budget, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        // The budget payload built here is the same one postTaskExpenses builds, but it goes
        // through postTask, so the caller gets a parsed Task instead of onDone.
        JSONObject json = OxsUtils.budgetPayloadJson(budget, taskNumber, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            try {
                json.put("isServiceCall", isServiceCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postTask(taskNumber, json, callback, false);
        }
    }

    /**
     * Builds the same payload as submitTaskBudget but posts it to the expenses path and reports
     * only onDone.
     */
    public void postTaskExpenses(boolean isServiceCall, String taskNumber, String buildingId, Task.Budget budget, final TaskCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        JSONObject json = OxsUtils.budgetPayloadJson(budget, taskNumber, buildingId);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            String path = "/maintenanceService/task/expenses/" + taskNumber;
            apiClient.post(appContext, path, json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    callback.onDone();
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });

        }
    }

    /**
     * Both branches need a signed-in user. For example, serviceCall true with userInfo null gives
     * ApiError(0, serviceCalls.body) and false, while serviceCall false consults the maintenance
     * switch instead. With a null callback only false is returned.
     */
    private boolean checkFeatureAvailable(boolean serviceCall, ErrorCallback callback) {
        boolean available = false;
        ApiError error = null;
        if (serviceCall) {
            if (userInfo != null && appConfig.serviceCalls.enabled) {
                available = true;
            } else {
                error = new ApiError(0, appConfig.serviceCalls.body);
            }
        } else {

            if (userInfo != null && appConfig.maintenance.enabled) {
                available = true;
            } else {
                error = new ApiError(0, appConfig.maintenance.body);
            }
        }
        if (!available && callback != null) {
            callback.onError(error);
        }
        return available;
    }

    /**
     * The null-client check comes before the feature check here. For task t7, building b1 and
     * query "x=1" the URL is /maintenanceService/task/t7/building/b1?x=1; a null query adds no
     * "?".
     */
    public void getTaskForBuilding(String buildingId, String taskId, String query, boolean isServiceCall, final TaskCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        String url = "/maintenanceService/task/" + taskId + "/building/" + buildingId + (query != null ? "?" + query : "");
        apiClient.get(appContext, url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Task task = new Task(json);
                callback.onTaskLoaded(task);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Always checked against the serviceCalls switch. The company id goes into the payload, and
     * the created task comes back parsed through onTaskLoaded.
     */
    public void createTask(String companyId, Task task, final TaskCallback callback) {
        if (!checkFeatureAvailable(true, callback)) {
            return;
        }
        JSONObject json = OxsUtils.serviceCallToJson(companyId, task);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            apiClient.post(appContext, "/maintenanceService/task", json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Task result = new Task(response);
                    callback.onTaskLoaded(result);
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Every call in this class passes false for closeOnly, so each result comes back through
     * onTaskLoaded with the Task parsed from the reply.
     */
    private void postTask(String taskNumber, JSONObject payload, final TaskCallback callback, final boolean closeOnly) {
        String path = "/maintenanceService/task/" + taskNumber;
        apiClient.post(appContext, path, payload, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (closeOnly) {
                    callback.onDone();
                } else {
                    Task task = new Task(json);
                    callback.onTaskLoaded(task);
                }
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }


    /**
     * The upload path gets "/" + taskNumber only when taskNumber is non-null. isImage picks
     * onTaskFileUploaded over onFileUploaded. fileInfo is null when the response has no "data"
     * object.
     */
    public void uploadTaskFile(boolean isServiceCall, String taskNumber, String fileName, final boolean isImage, final String contents, final FileUploadCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        JSONObject json = OxsUtils.base64FileJson(fileName, contents);
        if (json == null) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_error_handling)));
        } else {
            String url = "/maintenanceService/task/file/upload" + (taskNumber != null ? "/" + taskNumber : "");
            apiClient.put(appContext, url, json, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    Task.FileInfo fileInfo = null;
                    try {
                        fileInfo = new Task.FileInfo(json.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (isImage) {
                        callback.onTaskFileUploaded(fileInfo);
                    } else {
                        callback.onFileUploaded(fileInfo);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });

        }
    }

    /**
     * The feature check comes before the null-client check, so a disabled feature is still
     * reported without a client. The query is appended as given and must bring its own separator,
     * for example "?type=sc" gives /maintenanceService/metadata?type=sc.
     */
    public void getTaskMetadata(boolean isServiceCall, String query, final MetadataCallback callback) {
        if (!checkFeatureAvailable(isServiceCall, callback)) {
            return;
        }
        if (apiClient == null) {
            return;
        }
        String url = "/maintenanceService/metadata" + query;
        apiClient.get(appContext, url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject result = json.optJSONObject("data");
                Task.Options options = new Task.Options(result);
                callback.onSuccess(options);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }


    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that is printed and ignored. The reference stays set, so a second release prints again.
     */
    private static void unregisterConnectivityReceiver() {
        try {
            if (connectivityReceiver != null) {
                appContext.unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Listens for the connectivity-change action; a new receiver object replaces the stored one,
     * which is fine because setupOxs is the only caller.
     */
    private static void registerConnectivityReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new ConnectivityReceiver();
            appContext.registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * buildingId is put straight into the path, e.g. 0 gives mobileAppConfigPath + "/0". login
     * and loadBuildings both pass 0 with a null callback, so the outcome only shows up through
     * appConfig and the cache.
     */
    void loadCommonConfig(int buildingId, final ResponseCallback callback) {
        if (apiClient == null) {
            return;
        }
        // Offline with a null callback, as login and loadBuildings pass, nothing happens and
        // appConfig keeps its current value.
        if (!connected) {
            JSONObject config = OxsUtils.loadMobileConfig(appContext);
            if (callback != null) {
                if (config != null) {
                    callback.onSuccess(config);
                } else {
                    callback.onError(new ApiError(0, "No common config data"));
                }
            }
        } else {
            String path = ApiPaths.mobileAppConfigPath + "/" + buildingId;
            apiClient.get(appContext, path, new ApiClient.ResponseCallback() {
                @Override
                public void onError(ApiError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // A null response gives no callback, and a response without data gives "No
                    // Data!" with code -1; in both cases appConfig stays unchanged.
                    if (response != null) {
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            if (callback != null) {
                                callback.onError(new ApiError(-1, "No Data!"));
                            }
                        } else {
                            // appConfig is replaced before the check below, so forceLogoutIfNeeded
                            // judges the config just received.
                            appConfig = new AppConfig(appContext, data.optJSONObject("mobileAppConfig"));
                            // The whole response is cached, not only the config object, which is
                            // the shape loadAppConfig expects at startup.
                            OxsUtils.saveMobileConfig(appContext, response);
                            forceLogoutIfNeeded(appConfig);
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                    }
                }
            });
        }
    }

    private static void loadAppConfig() {
        try {
            JSONObject config = OxsUtils.loadMobileConfig(appContext);
            if (config != null) {
                // The cached config is the full response saved in loadCommonConfig, so the object
                // sits under data.mobileAppConfig; with no cache yet it is the bundled sample.
                // Any failure while reading it leaves appConfig as it was.
                appConfig = new AppConfig(appContext, config.optJSONObject("data").optJSONObject("mobileAppConfig"));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on every config load that has forceLogout set, so the event can be sent more than once.
     * It goes to the app-wide callback from initialize as {"FORCE_LOGOUT":true} through onEvent.
     */
    private void forceLogoutIfNeeded(AppConfig config) {
        if (config != null && config.logout.forceLogout) {
            // Only the "authorization" entry is cleared. The session token key, userInfo and the
            // in-memory session stay as they are until logout runs.
            OxsUtils.saveString(appContext, "authorization", "");
            if (callback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("FORCE_LOGOUT", true);
                    callback.onEvent(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty or null ids fail with code -1 before anything else. Unlike the other gated calls,
     * every level of the invite config is checked for null, and a missing one gives "Invite config
     * not found" with code 0.
     */
    public void getOxsRemoteInviteLink(String payerId, String deviceId, final ApiCallback callback) {
        if (apiClient == null) {
            return;
        }
        if (payerId == null || payerId.equals("") || deviceId == null || deviceId.equals("")) {
            callback.onError(new ApiError(-1, appContext.getString(R.string.oxs_missing_fields) + "payerId or deviceId"));
        } else {
            if (userInfo == null || appConfig == null || appConfig.oxsRemote == null || appConfig.oxsRemote.inviteConfig == null) {
                if (callback != null) {
                    callback.onError(new ApiError(0, "Invite config not found"));
                }
            } else {
                if (!appConfig.oxsRemote.inviteConfig.enabled) {
                    if (callback != null) {
                        callback.onError(new ApiError(0, appConfig.oxsRemote.inviteConfig.body));
                    }
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("payerId", payerId);
                        json.put("deviceId", deviceId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(new ApiError(-1, "getOxsRemoteInviteLink() Error creating object"));
                        return;
                    }

                    // The body holds only the payer id and device id, sent with PUT to
                    // createRemoteLinkPath; the raw reply is passed on.
                    apiClient.put(appContext, ApiPaths.createRemoteLinkPath, json, new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onError(ApiError error) {
                            callback.onError(error);
                        }
                    });

                }
            }
        }
    }

    public void getSharedDevices(String buildingId, final DevicesCallback callback) {
        if (apiClient == null) {
            return;
        }
        // Offline, the cached device array and the stored share flag answer, defaulting the flag
        // to false; with no cached array the callback gets code 0.
        if (!connected) {
            JSONArray devices = OxsUtils.loadRemoteDevices(appContext);
            if (devices != null) {
                boolean shareOxsRemoteLink = OxsUtils.loadBoolean(appContext, OxsUtils.shareLinkKey, false);
                callback.onSuccess(OxsUtils.remoteDevicesFromJson(devices), shareOxsRemoteLink);
            } else {
                callback.onError(new ApiError(0, "No Devices "));
            }
        } else {
            if (userInfo != null && appConfig.oxsRemote.enabled) {
                String path = ApiPaths.devicesByBuildingPath + "/" + buildingId;
                apiClient.get(appContext, path, new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // The whole reply is cached first, then data.shareOxsRemoteLink and
                        // data.devicesId are read for the callback.
                        OxsUtils.saveRemoteDevices(appContext, json);
                        boolean shareOxsRemoteLink = json.optJSONObject("data").optBoolean("shareOxsRemoteLink");
                        JSONArray devices = json.optJSONObject("data").optJSONArray("devicesId");
                        callback.onSuccess(OxsUtils.remoteDevicesFromJson(devices), shareOxsRemoteLink);
                    }
                });

            } else {
                if (callback != null) {
                    callback.onError(new ApiError(0, appConfig.oxsRemote.body));
                }
            }
        }
    }


    /**
     * Checks run in order: an adapter exists, Bluetooth is on, then the BLE hardware feature is
     * present. Bluetooth being off is the only failure with code 10; the others use -1, and
     * success sends {"status":"success"}.
     */
    public void checkBluetoothLe(Context context, final ApiCallback callback) {
        try {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                if (callback != null) {
                    callback.onError(new ApiError(-1, context.getString(R.string.oxs_bleutooth_not_support)));
                }
            } else {
                boolean isEnabled = bluetoothAdapter.isEnabled();
                if (!isEnabled) {
                    if (callback != null) {
                        callback.onError(new ApiError(10, context.getString(R.string.oxs_bluetooth_off)));
                    }
                } else {
                    boolean isBleFeatureEnabled = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
                    if (isBleFeatureEnabled) {
                        if (callback != null) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("status", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onSuccess(json);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new ApiError(-1, context.getString(R.string.oxs_device_not_support_bluetooth)));
                        }
                    }
                }

            }

        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(new ApiError(-1, ex.getMessage()));
            }
        }
    }
}
