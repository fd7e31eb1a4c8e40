/*
 * Hands RemoteMessage objects straight to MyFirebaseMessagingService and follows what they cause:
 * posted notifications, the activity a tapped notification opens, the DataUpdateIntentService run
 * that MainActivity starts, and the config and token values in the OxsUtils preferences.
 * tapNotificationOf chains these steps in the order a device takes them. It records each service
 * result in results by wrapping the receiver that MainActivity passes. Each test stores a session
 * and launches first, so the opened activity finds a logged-in user. managerOnBackend reads the
 * backend's private user map to see which token the app registered.
 */
package il.co.lordezo.manager_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.answered;
import static stubs.AppStart.backend;
import static stubs.AppStart.launch;
import static stubs.AppStart.shown;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.service.notification.StatusBarNotification;
import android.view.Menu;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.LogRecord;
import app.ui.MaintenanceTaskFragment;
import config.ConfigFixtures;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.network.MyFirebaseMessagingService;
import il.co.lordezo.manager_app.services.DataUpdateIntentService;
import stubs.AppStart;
import stubs.backend.Store;

/** J26: push messages handed to the messaging service as the system would, from a logged-in start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Application context used for the notification manager, the preferences, and the shadow that
     * records started activities and services.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Builds the data of a task alert: type, title and body for the notification, plus buildingId
     * and taskNumber naming the task. For example, MALFUNCTION, bld1, 2001 gives the title "New
     * MALFUNCTION" and the body "Task 2001".
     */
    private static RemoteMessage taskPush(String type, String building, String task) {
        return new RemoteMessage.Builder("server").addData("type", type).addData("title", "New " + type)
                .addData("body", "Task " + task).addData("buildingId", building).addData("taskNumber", task).build();
    }

    /** What DataUpdateIntentService hands back to MainActivity. */
    private final List<LogRecord> results = new ArrayList<>();

    /** Posts the push, taps its notification and runs the service MainActivity starts; the activity it opened. */
    private Activity tapNotificationOf(RemoteMessage push) throws Exception {
        // The service must post exactly one notification, with the title and body taken from the
        // push's data fields.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] posted = manager.getActiveNotifications();
        // The count is one even on a second tap in the same test, because the earlier notification
        // is cancelled below.
        assertEquals(1, posted.length);
        Notification n = posted[0].getNotification();
        assertEquals(push.getData().get("title"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(push.getData().get("body"), n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent only records the activity start in the shadow; no activity is
        // created until the test builds one.
        n.contentIntent.send();
        manager.cancel(posted[0].getId()); // tapped, an auto-cancel notification goes away
        // the system gets the intent parcelled, as a device hands it on
        Parcel parcel = Parcel.obtain();
        // Rebuilding the intent from the parcel means MainActivity sees only extras that survive
        // marshalling. An extra that can't be parcelled would throw here.
        shadowOf(app).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // setup takes the new MainActivity through create, start and resume with the rebuilt
        // intent.
        Activity main = Robolectric.buildActivity(MainActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // the service's answer comes after the start's (its home screen would cover the task's)
        answered();
        // MainActivity must have started DataUpdateIntentService.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(DataUpdateIntentService.class.getName(), work.getComponent().getClassName());
        // The original receiver is kept and the extra is replaced with a receiver that records the
        // LogRecord and then forwards the same code and bundle, so MainActivity still gets the
        // result.
        ResultReceiver toMain = work.getParcelableExtra("receiver");
        work.putExtra("receiver", new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                results.add((LogRecord) data.getSerializable("data"));
                toMain.send(code, data);
            }
        });
        // Counting first makes waitFor see this tap's result rather than one left from an earlier
        // tap in the same test.
        int before = results.size();
        // Robolectric does not run a started service by itself, so the service is created and
        // given its command here, with startId 1.
        Robolectric.buildService(DataUpdateIntentService.class, work).create().startCommand(0, 1);
        waitFor("the service's result", () -> results.size() > before);
        return main;
    }

    @Rule
    public final TestRule fresh = AppStart.freshApp();

    @Test
    public void tappedTaskNotificationOpensTheTaskScreen() throws Exception {
        storeSession("manager@portal.example", "manager123");
        launch();
        // A known service call in bld1 opens MaintenanceTaskFragment, which shows the call's
        // description from the seeded data.
        Activity main = tapNotificationOf(taskPush("MALFUNCTION", "bld1", "2001"));
        waitFor("the service call's screen", () -> shown(main) instanceof MaintenanceTaskFragment
                && texts(main).contains("נזילה בחדר המדרגות"));

        // a push that also carries the app's config
        String config = new JSONObject(ConfigFixtures.sampleJson).getJSONObject("data").toString();
        // Copies the data of a maintenance task in bld2 and adds configData. The tap must still
        // end on the task screen, so the config carried along does not take over the navigation.
        Activity again = tapNotificationOf(new RemoteMessage.Builder("server").setData(taskPush("MAINTENANCE", "bld2", "1003").getData())
                .addData("configData", config).build());
        waitFor("the maintenance task's screen", () -> shown(again) instanceof MaintenanceTaskFragment);
    }

    @Test
    public void notificationForAnUnknownTaskOpensNoTaskScreen() throws Exception {
        storeSession("manager@portal.example", "manager123");
        launch();
        // For task 9999, which the backend does not have, the service returns a record with no
        // details and a note that contains the server's "Task not found".
        Activity main = tapNotificationOf(taskPush("MALFUNCTION", "bld1", "9999"));
        // Index 0 is this test's only result, since it taps once.
        LogRecord result = results.get(0);
        assertNull(result.details);
        assertTrue(result.note, result.note.contains("Task not found"));
        // Without a task to open, MainActivity stays on the buildings list.
        waitFor("the buildings", () -> texts(main).stream().anyMatch(t -> t.contains("הרצל 12")));
        assertFalse(shown(main) instanceof MaintenanceTaskFragment);
    }

    @Test
    public void newTokenIsStoredAndSentAtTheNextStart() throws Exception {
        storeSession("manager@portal.example", "manager123");
        // Two token refreshes before any launch. The old-token key keeps the first token, while
        // the launch sends the latest one.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-2");
        assertEquals("fcm-token-1", OxsUtils.loadString(app, OxsUtils.oldAppTokenKey, ""));

        launch();
        // The flag is read with true as its default, so waiting for false means the app stored
        // false after sending, not just that the key is absent.
        waitFor("the token sent", () -> !OxsUtils.loadBoolean(app, OxsUtils.appTokenRefreshedKey, true));
        JSONArray apps = managerOnBackend().getJSONArray("mobileApps");
        // The newest registration is read from the end of the manager's mobileApps array, and it
        // must hold the second token.
        assertEquals("fcm-token-2", apps.getJSONObject(apps.length() - 1).getString("token"));
    }

    @Test
    public void silentConfigMessagePostsNoNotification() throws Exception {
        storeSession("manager@portal.example", "manager123");
        Activity main = launch();
        // the start's own config request answered first: its answer would undo the push
        answered();
        JSONObject config = new JSONObject(ConfigFixtures.sampleJson).getJSONObject("data");
        config.getJSONObject("mobileAppConfig").getJSONObject("maintenance").put("shouldEnableMaintenance", false);
        // isSilent is "true" while a title is present. The title alone must not post a
        // notification, yet the config is still applied and maintenance hides in the drawer.
        RemoteMessage push = new RemoteMessage.Builder("server").addData("isSilent", "true").addData("title", "t")
                .addData("configData", config.toString()).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        waitFor("the drawer update", () -> !menu.findItem(R.id.nav_maintenance).isVisible());
        // The shadow's count of posted notifications must be zero.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @SuppressWarnings("unchecked")
    private static JSONObject managerOnBackend() throws Exception {
        Field users = Store.class.getDeclaredField("users");
        users.setAccessible(true);
        for (JSONObject u : ((Map<String, JSONObject>) users.get(backend().store())).values()) {
            if ("manager@portal.example".equals(u.optString("email"))) {
                return u;
            }
        }
        throw new AssertionError("no manager on the backend");
    }
}
