/*
 * Calls OxsManager directly against a BackendServer started for each test, covering login,
 * buildings, tasks, app config, switched-off features, door devices and logout. Each asynchronous
 * call's callback puts its result or ApiError into an AtomicReference. await spins the main
 * looper, where Volley delivers, until that reference is set. OxsManager is one per process, so
 * setUp initializes it again and points OxsUtils at the new server every time. Events passed to
 * the listener's onEvent collect in events.
 */
package il.co.lordezo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.billing.Payee;
import app.billing.Session;
import app.billing.Task;
import callbacks.ApiCallback;
import callbacks.BuildingListCallback;
import callbacks.DevicesCallback;
import callbacks.LoginCallback;
import callbacks.TaskCallback;
import config.AppConfig;
import network.ApiError;
import remote.RemoteDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/** The manager's jobs through OxsManager against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class OxsManagerTest {
    private BackendServer server;
    private OxsManager oxs;
    /**
     * Filled only by the listener's onEvent; the force-logout test reads it.
     */
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the OS for any free port, and baseUrl() reports the one chosen.
        server = BackendServer.start(0);
        // Set before OxsUtils.setBaseUrl() is called below.
        System.setProperty("oxs.baseUrl", server.baseUrl());
        // The listener ignores onSuccess and onError; only its events are recorded.
        oxs = OxsManager.initialize(ApplicationProvider.getApplicationContext(), false, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) { }
            @Override public void onError(ApiError error) { }
            @Override public void onEvent(JSONObject event) { events.add(event); }
        });
        // the manager is one per process: point it at this test's server
        OxsUtils.setBaseUrl();
        OxsUtils.setApiPath(true);
    }

    @After
    public void tearDown() {
        // Stopped after each test, because setUp starts a new server every time.
        server.stop();
    }

    @Test
    public void loginStoresTokenCompanyAndSessionAndRejectsWrongPassword() {
        ApiError refused = (ApiError) await(login("wrong-password"));
        // A refused login arrives as an ApiError with code -1, and the server's message is kept in
        // message.
        assertEquals(-1, refused.code);
        assertTrue(refused.message, refused.message.contains("Wrong e-mail or password"));

        Session session = (Session) await(login("manager123"));
        assertEquals("cmp1", session.getCompanyId());
        assertFalse(session.getToken().isEmpty());
        // The Session is the same instance kept in OxsUtils.session, and its token is copied to
        // OxsUtils.sessionToken.
        assertSame(session, OxsUtils.session);
        assertEquals(session.getToken(), OxsUtils.sessionToken);
        assertEquals("usr1", OxsManager.getUserInfo().getUserId());
    }

    @Test
    public void buildingsOfTheCompanyAreListed() {
        await(login("manager123"));
        List<?> buildings = (List<?>) await(buildings());
        assertEquals(2, buildings.size());
        Payee first = (Payee) buildings.get(0);
        assertEquals("bld1", first.id);
        assertEquals(2, first.count);
        // The delivered list is the very one stored as the session's companies.
        assertSame(buildings, OxsUtils.session.companies);
    }

    @Test
    public void taskIsFetchedUpdatedAndClosed() {
        await(login("manager123"));
        Task task = (Task) await(fetchTask());
        task.service.serviceCallData.description = "Leak fixed in the stairwell";
        // Sends the locally edited description. The callback's onTaskLoaded gives a Task back.
        assertTrue(await(taskCall(cb -> oxs.updateTask(task, cb))) instanceof Task);
        task.doneNote = "Pipe replaced";
        // closeTask answers through onDone, which taskCall records as "done".
        assertEquals("done", await(taskCall(cb -> oxs.closeTask(task, cb))));

        // Fetched again, so the asserts below check what the backend stored and not the local
        // object.
        Task later = (Task) await(fetchTask());
        assertEquals("Leak fixed in the stairwell", later.service.serviceCallData.description);
        assertEquals("Pipe replaced", later.doneNote);
        assertNotEquals(task.status.label, later.status.label);
    }

    @Test
    public void appConfigIsReadAndForceLogoutReachesTheEventMethod() {
        await(login("manager123"));
        AtomicReference<Object> out = new AtomicReference<>();
        oxs.loadCommonConfig(0, responseCallback(out));
        // The raw response reaches the callback, and OxsManager.appConfig is filled from it.
        assertTrue(((JSONObject) await(out)).has("data"));
        AppConfig config = OxsManager.appConfig;
        assertTrue(config.serviceCalls.enabled);
        // No event is sent while the backend's force-logout flag is off.
        assertTrue(events.isEmpty());

        server.store().setForceLogout(true);
        // a caller that only needs the manager (AppUtils.addHandlingParam) leaves the listener in place
        OxsManager.initialize(ApplicationProvider.getApplicationContext(), false, null);
        // Cleared because await waits for a non-null value; the old response would otherwise
        // return at once.
        out.set(null);
        oxs.loadCommonConfig(0, responseCallback(out));
        await(out);
        // Each load replaces appConfig with a new object.
        assertNotSame(config, OxsManager.appConfig);
        assertFalse(events.isEmpty());
        assertTrue(events.get(0).optBoolean("FORCE_LOGOUT"));
    }

    @Test
    public void switchedOffFeatureAnswersLocallyWithItsConfigMessage() throws Exception {
        // appConfig is static and shared by every test in the process, so it is saved here and
        // restored in finally.
        AppConfig saved = OxsManager.appConfig;
        try {
            OxsManager.appConfig = new AppConfig(RuntimeEnvironment.getApplication(), new JSONObject(
                    "{\"serviceCalls\":{\"shouldEnableServiceCalls\":false,\"message\":{\"body\":\"Calls are off\"}}}"));
            // The switched-off section answers with code 0, which tells this local refusal apart
            // from server errors, which carry -1 here.
            ApiError off = (ApiError) await(taskCall(cb -> oxs.getTaskForBuilding("bld1", "2001", null, true, cb)));
            assertEquals(0, off.code);
            assertEquals("Calls are off", off.message);
            // a section the config leaves out is off, with the app's own message
            ApiError missing = (ApiError) await(taskCall(cb -> oxs.getTaskForBuilding("bld1", "1002", null, false, cb)));
            assertEquals(0, missing.code);
            assertEquals(RuntimeEnvironment.getApplication().getString(il.co.lordezo.manager_app.R.string.BODY), missing.message);
        } finally {
            OxsManager.appConfig = saved;
        }
    }

    @Test
    public void doorDevicesAreReadWithTheServerKeysAndOpenWithTheirCommand() {
        await(login("manager123"));
        AtomicReference<Object> out = new AtomicReference<>();
        AtomicReference<Boolean> share = new AtomicReference<>();
        oxs.getSharedDevices("bld1", new DevicesCallback() {
            @Override public void onSuccess(List<RemoteDevice> devices, boolean shareLink) { share.set(shareLink); out.set(devices); }
            @Override public void onError(ApiError error) { out.set(error); }
        });
        List<?> devices = (List<?>) await(out);
        assertEquals(2, devices.size());
        // shareLink is the callback's second argument, delivered next to the device list.
        assertTrue(share.get());
        RemoteDevice gate = (RemoteDevice) devices.get(0);
        assertEquals("dev1", gate.id);
        assertEquals("C4:7F:51:00:00:01", gate.address);
        // The threshold and active flag are read from the backend's keys for dev1.
        assertEquals(Integer.valueOf(-80), gate.signalThreshold);
        assertTrue(gate.active);
        // Command bytes are {1}, the same byte DevicesTest sees written to the gate.
        assertEquals(1, gate.getCommandBytes().length);
        assertEquals(1, gate.getCommandBytes()[0]);
    }

    @Test
    public void requestWithoutTokenEndsInError() {
        await(login("manager123"));
        // Logging out with a null callback. The next request then fails with code -1 and a "Not
        // logged in" message.
        oxs.logout(null);
        ApiError error = (ApiError) await(buildings());
        assertEquals(-1, error.code);
        assertTrue(error.message, error.message.contains("Not logged in"));
    }

    private AtomicReference<Object> login(String password) {
        AtomicReference<Object> out = new AtomicReference<>();
        oxs.login("manager@portal.example", password, new LoginCallback() {
            @Override public void onSuccess(Session session) { out.set(session); }
            @Override public void onError(ApiError error) { out.set(error); }
        });
        return out;
    }

    private AtomicReference<Object> buildings() {
        AtomicReference<Object> out = new AtomicReference<>();
        oxs.loadBuildings("cmp1", new BuildingListCallback() {
            @Override public void onSuccess(List<Payee> buildings) { out.set(buildings); }
            // Both success paths store the same list, and the page count is ignored.
            @Override public void onSuccessWithPages(List<Payee> buildings, int pages) { out.set(buildings); }
            @Override public void onError(ApiError error) { out.set(error); }
        });
        return out;
    }

    private AtomicReference<Object> fetchTask() {
        // Used for both reads in the task test, so the second fetch returns the same task the
        // first one changed.
        return taskCall(cb -> oxs.getTaskForBuilding("bld1", "2001", "metaData=true", true, cb));
    }

    /**
     * Lets taskCall wrap any OxsManager method that takes a TaskCallback.
     */
    private interface TaskJob { void run(TaskCallback callback); }

    private static AtomicReference<Object> taskCall(TaskJob job) {
        AtomicReference<Object> out = new AtomicReference<>();
        job.run(new TaskCallback() {
            @Override public void onTaskLoaded(Task task) { out.set(task); }
            // onDone carries no value, so the marker "done" stands in; await needs something
            // non-null.
            @Override public void onDone() { out.set("done"); }
            @Override public void onError(ApiError error) { out.set(error); }
        });
        return out;
    }

    private static ApiClient.ResponseCallback responseCallback(AtomicReference<Object> out) {
        return new ApiClient.ResponseCallback() {
            @Override public void onSuccess(JSONObject response) { out.set(response); }
            @Override public void onError(ApiError error) { out.set(error); }
        };
    }

    /** Runs the main looper (where Volley delivers) until the callback has answered. */
    static Object await(AtomicReference<Object> out) {
        // Stops waiting after 15 seconds; assertNotNull then fails with "no answer".
        long end = System.currentTimeMillis() + 15000;
        while (out.get() == null && System.currentTimeMillis() < end) {
            // Runs the callbacks Volley has posted. The 5 ms sleep gives Volley's network threads
            // time to finish the request.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertNotNull("no answer", out.get());
        return out.get();
    }
}
