/*
 * Robolectric tests that start the manager app from launch, go through a building's hub into the
 * device screens, and check both the UI and what the backend holds afterwards. DoorDevice objects
 * advertise over Bluetooth LE and record the bytes the app writes to them. The helpers build on
 * each other: hub stores a session and taps a building row, devices taps the hub's smart-building
 * row, and row finds list rows by their text. The backend is queried directly through AppStart's
 * call and backend, by listed and reported. The tests assume seeded data in which bld1 holds dev1
 * (the gate) and dev2 (the lobby door), and bld2 holds dev3 (the parking gate).
 */
package il.co.lordezo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.backend;
import static stubs.AppStart.call;
import static stubs.AppStart.launch;
import static stubs.AppStart.returnResult;
import static stubs.AppStart.startedForResult;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import il.co.lordezo.manager_app.R;
import stubs.AppStart;
import stubs.device.DoorDevice;

/** The devices screen (J23) and the setup and device-list screens (J24), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Wraps every test in AppStart's freshApp rule. Several tests delete or add backend devices,
     * yet each test expects the seeded devices when it starts.
     */
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    /**
     * Service UUID that every DoorDevice is built with. WRITE is the characteristic whose received
     * bytes the tests read back through written().
     */
    public static final String SERVICE = "bb420001-a943-6596-9fad-5e6a041bdd41";
    public static final String WRITE = "bb420002-a943-6596-9fad-5e6a041bdd41";
    /**
     * Each name and MAC has to match a seeded backend device: GATE is dev1 in bld1, LOBBY is dev2
     * in bld1, and PARKING is dev3 in bld2, going by the listed() calls below.
     */
    static final String GATE = "שער ראשי", GATE_MAC = "C4:7F:51:00:00:01";
    static final String LOBBY = "דלת לובי", LOBBY_MAC = "C4:7F:51:00:00:02";
    static final String PARKING = "שער חניון", PARKING_MAC = "C4:7F:51:00:00:03";
    /**
     * Addresses as shown on the building rows; the backend ids used with listed() are "bld1" and
     * "bld2".
     */
    static final String BLD1 = "הרצל 12", BLD2 = "הנשיא 5";

    /** The app started with the seeded manager's stored session, on the hub of the building at this address. */
    static Activity hub(String address) throws Exception {
        storeSession("manager@portal.example", "manager123");
        Activity main = launch();
        // The buildings list fills asynchronously, so the row is polled for. It is looked up again
        // for the click rather than reused from the lambda.
        waitFor("the buildings", () -> row(main, address) != null);
        row(main, address).performClick();
        // The hub counts as open once its SmartBuilding view exists; devices() clicks that same
        // view next.
        waitFor("the building's hub", () -> main.findViewById(R.id.SmartBuilding) != null);
        return main;
    }

    /** The hub's smart-building row tapped: the building's devices listed, this one among them. */
    public static Activity devices(String address, String device) throws Exception {
        Activity main = hub(address);
        main.findViewById(R.id.SmartBuilding).performClick();
        // Only the wanted device's row is waited for. Tests that need another row, such as GATE,
        // assume it has arrived with the same list.
        waitFor("the devices", () -> row(main, device) != null);
        return main;
    }

    /** The activity of this type that one started (not for a result), created and resumed. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next;
        do {
            // getNextStartedActivity removes each intent it returns, so intents for other classes,
            // or with no component, are dropped for good. A null ends the loop and fails the
            // assertNotNull below.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())));
        assertNotNull(next);
        // Robolectric does not run a started activity on its own; setup() creates, starts and
        // resumes one from the captured intent.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A screen that nothing in the app starts, started from its manifest entry. */
    static Activity startFromManifest(Class<? extends Activity> type) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName());
        // Resolving through the package manager fails the test if the manifest does not declare
        // the class, instead of building an activity the app could never start.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list row (a RecyclerView's child) that shows this text, or null. */
    public static View row(Activity a, String text) {
        // Breadth-first walk from the decor view. The list grows while it is read, so the index
        // loop visits every descendant.
        List<View> all = new ArrayList<>();
        all.add(a.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            // Substring match, so "Lobby door" would also be found when searching for "Lobby".
            // Only shown TextViews count.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
                // Climbs to the ancestor whose parent is the RecyclerView, which is the row that
                // owns the click handling and the deviceStatus view.
                while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) {
                    v = (View) v.getParent();
                }
                // The search stops at the first match. If that text lies outside any RecyclerView,
                // such as a title, the result is null even when a list row also shows the text.
                return v.getParent() instanceof RecyclerView ? v : null;
            }
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                    all.add(((ViewGroup) v).getChildAt(c));
                }
            }
        }
        return null;
    }

    /** Back to the hub and the devices list opened again, once the closed list's scan stopped (the one advertised to is then the new list's). */
    public static void listAgain(Activity main) throws InterruptedException {
        main.onBackPressed();
        waitFor("the hub", () -> main.findViewById(R.id.SmartBuilding) != null);
        // If the list were reopened while the old scan still ran, the next advertise could reach
        // the closed list, and the new list's in-range wait would time out.
        waitFor("the closed list's scan stopped", () -> DoorDevice.scans().isEmpty());
        main.findViewById(R.id.SmartBuilding).performClick();
    }

    /**
     * A missing row counts as out of range. Otherwise the row's deviceStatus view must be VISIBLE,
     * not merely present.
     */
    public static boolean inRange(Activity a, String name) {
        View row = row(a, name);
        return row != null && row.findViewById(R.id.deviceStatus).getVisibility() == View.VISIBLE;
    }

    /** The building's devices as the backend lists them now. */
    public static JSONArray listed(String building) throws Exception {
        // Reads data.devicesId from the backend's reply, an array of device objects each carrying
        // "_id", "name" and "deviceType".
        return call("GET", "/openoxs/byBuildingId/" + building, null).getJSONObject("data").getJSONArray("devicesId");
    }

    /**
     * Linear search by "_id". It returns null once the device is deleted, which the tests check
     * with assertNull.
     */
    static JSONObject listed(String building, String id) throws Exception {
        JSONArray all = listed(building);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** How many events of this type the backend holds for the device. */
    static long reported(String deviceId, int eventType) {
        // Counts matching entries in the backend's device events. The tests use type 1 after an
        // edit, 2 after an opening and 3 after a delete.
        try {
            return backend().store().deviceEvents().stream()
                    .filter(e -> e.optString("deviceId").equals(deviceId) && e.optInt("eventType") == eventType).count();
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the method can be called inside waitFor
            // lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * BUTTON_POSITIVE and similar constants pick the button on the latest AlertDialog. Idling the
     * main looper lets the work posted by the click run before the next assertion.
     */
    static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j23_devicesOfTheBuildingInRangeRegisteredEditedAndDeleted() throws Exception {
        // Built without advertising. advertise(1) is called only after the list is open, so the
        // list is the one that sees it.
        DoorDevice lobby = new DoorDevice("OXS-Lobby", LOBBY_MAC, -60, SERVICE, WRITE);
        Activity main = devices(BLD1, LOBBY);
        assertTrue(row(main, GATE) != null);
        // Only the lobby advertises, which is why the gate row stays out of range just below.
        lobby.advertise(1);
        waitFor("the lobby door in range", () -> inRange(main, LOBBY));
        assertFalse(inRange(main, GATE));

        // a device out of range does not open
        row(main, GATE).performClick();
        // A tap on an out-of-range row starts nothing for a result, so startedForResult gives
        // null.
        assertNull(startedForResult(main));

        // edit
        row(main, LOBBY).performClick();
        // A tap on an in-range row opens BleSetupActivity for a result, filled with the device's
        // stored name and MAC.
        Activity edit = startedForResult(main);
        assertTrue(edit instanceof BleSetupActivity);
        assertEquals(LOBBY, ((EditText) edit.findViewById(R.id.name_edit)).getText().toString());
        assertEquals(LOBBY_MAC, ((TextView) edit.findViewById(R.id.mac_address)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Lobby door");
        edit.findViewById(R.id.action_button).performClick();
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result back to main. The list's refresh and toast follow from
        // it.
        returnResult(edit, main);
        waitFor("the edited name", () -> row(main, "Lobby door") != null);
        assertEquals("Device saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Lobby door", listed("bld1", "dev2").getString("name"));
        assertEquals("דלת", listed("bld1", "dev2").getString("deviceType"));
        // The edit event reaches the backend asynchronously, so it is waited for rather than
        // asserted at once.
        waitFor("the edit reported", () -> reported("dev2", 1) > 0);

        // delete, from the list opened again
        listAgain(main);
        // The reopened list starts from scratch, so the lobby has to advertise again to show as in
        // range.
        lobby.advertise(1);
        waitFor("the lobby door in range", () -> inRange(main, "Lobby door"));
        row(main, "Lobby door").performClick();
        Activity delete = startedForResult(main);
        shadowOf(delete).clickMenuItem(R.id.delete);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(delete.isFinishing());
        returnResult(delete, main);
        // Waiting for the gate row as well means a list that is empty while reloading does not
        // pass as "deleted".
        waitFor("the device gone", () -> row(main, "Lobby door") == null && row(main, GATE) != null);
        assertEquals("Device deleted", ShadowToast.getTextOfLatestToast());
        assertNull(listed("bld1", "dev2"));
        waitFor("the delete reported", () -> reported("dev2", 3) > 0);

        // register: a name is required
        main.findViewById(R.id.addDeviceButton).performClick();
        // The add button starts the setup screen without asking for a result, so started() is used
        // and not startedForResult().
        Activity setup = started(main, BleSetupActivity.class);
        setup.findViewById(R.id.action_button).performClick();
        // An empty name sets an error on the field and keeps the screen open.
        assertEquals("A name is required", ((EditText) setup.findViewById(R.id.name_edit)).getError().toString());
        assertFalse(setup.isFinishing());
        ((EditText) setup.findViewById(R.id.name_edit)).setText("Side door");
        setup.findViewById(R.id.action_button).performClick();
        // No returnResult is called here; the new row must still reach main's list.
        waitFor("the new device", () -> row(main, "Side door") != null);
        assertEquals("Device registered", ShadowToast.getTextOfLatestToast());
        assertTrue(listed("bld1").toString().contains("\"Side door\""));
    }

    @Test
    public void j23_aNewDeviceKeepsItsTypedNameAfterTheBluetoothPrompt() throws Exception {
        // Never advertises. This test only checks that the typed name survives the Bluetooth
        // prompt.
        new DoorDevice("OXS-Gate", GATE_MAC, -58, SERVICE, WRITE);
        Activity main = devices(BLD1, GATE);
        main.findViewById(R.id.addDeviceButton).performClick();
        BleSetupActivity setup = started(main, BleSetupActivity.class);
        ((EditText) setup.findViewById(R.id.name_edit)).setText("Side door");
        // With the adapter off, tapping scan starts ACTION_REQUEST_ENABLE for a result instead of
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        setup.findViewById(R.id.scan_button).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(setup).getNextStartedActivityForResult().intent.getAction());
        // Bluetooth turned on in the prompt, and back to the screen
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Drives the pause, stop, restart, start and resume callbacks the screen gets around the
        // system prompt. The typed name has to outlast onRestart and onResume.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(setup);
        system.callActivityOnStop(setup);
        system.callActivityOnRestart(setup);
        system.callActivityOnStart(setup);
        system.callActivityOnResume(setup);
        assertEquals("Side door", ((EditText) setup.findViewById(R.id.name_edit)).getText().toString());
    }

    @Test
    public void j24_setupOpensTheDeviceReportsItAndRetriesWhenItDoesNotAnswer() throws Exception {
        DoorDevice gate = new DoorDevice("OXS-Gate", GATE_MAC, -58, SERVICE, WRITE);
        Activity main = devices(BLD1, GATE);
        gate.advertise(1);
        waitFor("the gate in range", () -> inRange(main, GATE));
        row(main, GATE).performClick();
        Activity setup = startedForResult(main);

        // Baseline count, so the wait below notices a new opening event from this tap and not the
        // earlier ones.
        long opened = reported("dev1", 2);
        setup.findViewById(R.id.scan_button).performClick();
        waitFor("the opening", () -> (GATE + " connected").equals(ShadowToast.getTextOfLatestToast()));
        // The displayed RSSI is the -58 the gate was built with.
        assertEquals("-58", ((TextView) setup.findViewById(R.id.rssi)).getText().toString());
        // The first write to the characteristic is the one-byte command {1}.
        assertArrayEquals(new byte[]{1}, gate.written().get(0));
        waitFor("the opening reported", () -> reported("dev1", 2) > opened);

        // SILENT makes the gate stop answering. Advancing the main looper's clock by 10 seconds
        // then lets the timeout fire and show the retry dialog.
        gate.answer = DoorDevice.Answer.SILENT;
        setup.findViewById(R.id.scan_button).performClick();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals("The device did not answer in time.", ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // The unanswered attempt added no entry to written().
        assertEquals(1, gate.written().size());
        // Switched back to ACCEPTS before tapping retry, so the retried write is recorded and
        // written() grows to 2.
        gate.answer = DoorDevice.Answer.ACCEPTS;
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the second opening", () -> gate.written().size() == 2);
    }

    @Test
    public void j24_deviceListFromItsManifestEntryDeletesAndRegisters() throws Exception {
        DoorDevice parking = new DoorDevice("OXS-Parking", PARKING_MAC, -62, SERVICE, WRITE);
        Activity main = devices(BLD2, PARKING);
        parking.advertise(1);
        waitFor("the parking gate in range", () -> inRange(main, PARKING));
        // Started from its manifest entry, not by the devices screen. It gets its data only from
        // the broadcast below.
        Activity list = startFromManifest(OxsRemoteListActivity.class);
        // the list arrives with the update it listens for (the list the devices screen holds)
        list.sendBroadcast(new Intent("DEVICE_LIST_UPDATED_KEY").setPackage(list.getPackageName()));
        waitFor("the list", () -> inRange(list, PARKING));

        row(list, PARKING).performClick();
        // This list starts the edit screen for a result itself and receives the returned result
        // through returnResult.
        Activity delete = startedForResult(list);
        shadowOf(delete).clickMenuItem(R.id.delete);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(delete, list);
        waitFor("the deletion", () -> "Device deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(listed("bld2", "dev3"));

        list.findViewById(R.id.addDeviceButton).performClick();
        // Unlike main's add button, the list's add button starts the setup screen for a result.
        Activity add = startedForResult(list);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Garage");
        add.findViewById(R.id.action_button).performClick();
        returnResult(add, list);
        waitFor("the new device", () -> row(list, "Garage") != null);
        assertEquals("Device registered", ShadowToast.getTextOfLatestToast());
        assertTrue(listed("bld2").toString().contains("\"Garage\""));
    }

    @Test
    public void j24_tenantGateListOpensAGateInRangeAndSharesItsLink() throws Exception {
        DoorDevice gate = new DoorDevice("OXS-Gate", GATE_MAC, -55, SERVICE, WRITE);
        // Opening the hub selects bld1. The tenant list started next shows that building's gates.
        hub(BLD1);
        Activity gates = startFromManifest(TenantOxsRemoteListActivity.class);
        waitFor("the gates", () -> row(gates, GATE) != null);
        gate.advertise(1);
        waitFor("the gate in range", () -> row(gates, GATE).findViewById(R.id.isInRange).isShown());
        long opened = reported("dev1", 2);
        // A tap on the gate name opens the gate directly, with no setup screen in between.
        row(gates, GATE).findViewById(R.id.gateName).performClick();
        waitFor("the opening", () -> (GATE + " connected").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new byte[]{1}, gate.written().get(0));
        waitFor("the opening reported", () -> reported("dev1", 2) > opened);

        row(gates, GATE).findViewById(R.id.shareGate).performClick();
        // One-element array so the lambda can store the chooser intent it finds.
        Intent[] chooser = new Intent[1];
        waitFor("the share sheet", () -> {
            Intent next = shadowOf(gates).getNextStartedActivity();
            // Keeps the first ACTION_CHOOSER intent. Other started intents are consumed and
            // ignored.
            chooser[0] = next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : chooser[0];
            return chooser[0] != null;
        });
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the link is that intent's
        // EXTRA_TEXT.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        // Fetches the shared link over HTTP with java.net.URL. The page it returns must name the
        // gate.
        String page = new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains(GATE));
    }

    @Test
    public void j24_tenantGateListClosedByTheSystemStopsItsScan() throws Exception {
        new DoorDevice("OXS-Gate", GATE_MAC, -55, SERVICE, WRITE);
        hub(BLD1);
        // Keeps the ActivityController so the test can drive pause, stop and destroy as the system
        // would.
        ActivityController<TenantOxsRemoteListActivity> gates = Robolectric.buildActivity(TenantOxsRemoteListActivity.class,
                new Intent().setClassName(RuntimeEnvironment.getApplication(), TenantOxsRemoteListActivity.class.getName())).setup();
        waitFor("the gates", () -> row(gates.get(), GATE) != null);
        // The scan has to be running first; otherwise the empty check after destroy would prove
        // nothing.
        waitFor("its scan", () -> !DoorDevice.scans().isEmpty());
        gates.pause().stop().destroy();
        waitFor("the scan stopped", () -> DoorDevice.scans().isEmpty());
    }
}
