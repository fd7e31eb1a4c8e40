/*
 * Drives the background scan path under Robolectric. A job is scheduled for RegionJobService and
 * started by hand the way the system would start it. The work that job enqueues is captured by the
 * WorkQueue shadow and handed straight to BLEJobIntentService.onHandleWork. DoorDevice objects
 * advertise, record what is written to them and expose the active scan callbacks. Each test then
 * checks the writes, the result codes that reached a ResultReceiver, or whether the job finished
 * and asked to run again. setUp clears the captured work and JobIntentService's static enqueuer
 * map before every test, because both outlive a single test in one process.
 */
package il.co.lordezo.core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.startedForResult;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import bluetooth.BleConstants;
import androidx.core.app.JobIntentService;

import il.co.lordezo.core.BleSetupActivity;
import il.co.lordezo.core.DevicesTest;
import il.co.lordezo.manager_app.R;
import stubs.device.DoorDevice;

/** The background scan (J25): RegionJobService scheduled, BLEJobIntentService's work run against the door stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegionJobTest.WorkQueue.class)
public class RegionJobTest {
    /**
     * j25 expects this address in the setup screen's address field and as the last device stored
     * for bld1.
     */
    static final String MAC = "C4:7F:51:00:00:09"; // a device no building has yet
    /**
     * Shared with DevicesTest, so these doors expose the same service and write characteristic as
     * the devices there. WRITE is also what every work intent here passes as the service-UUID
     * extra.
     */
    static final String SERVICE = DevicesTest.SERVICE, WRITE = DevicesTest.WRITE;

    /** The system's job queue keeps the work a JobIntentService is handed; Robolectric's drops it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Filled in enqueue order. runJob always hands over index 0, so without the clear in setUp
         * an earlier test's intent would be run instead.
         */
        static final List<Intent> work = new ArrayList<>();

        /**
         * Records the intent and then delegates, so the shadow still registers the job; runJob
         * relies on that when it reads pending job 2.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This scheduler is backed by the shadow, which is what lets getPendingJob and
     * getAllPendingJobs show what the app scheduled.
     */
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    @Before
    public void setUp() throws Exception {
        // the system's queue and JobIntentService's enqueuer (with its scheduler) belong to one process
        WorkQueue.work.clear();
        // JobIntentService caches one enqueuer per component in this static map, and each enqueuer
        // keeps the JobScheduler it was built with. Clearing the map makes the next enqueue build
        // a fresh enqueuer against this test's scheduler.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * Schedules job 1 with autoConnect and the write UUID in its extras. The override deadline
     * only gives the JobInfo the constraint its builder requires, since runJob starts the job
     * directly.
     */
    private void schedule(boolean autoConnect) {
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("autoConnect", autoConnect);
        extras.putString(BleConstants.EXTRA_SERVICE_UUID, WRITE);
        scheduler.schedule(new JobInfo.Builder(1, new ComponentName(app, RegionJobService.class))
                .setOverrideDeadline(1000).setExtras(extras).build());
    }

    /** What the system does: starts the scheduled region job, then hands the BLE service the work the job enqueued. */
    private RegionJobService runJob() {
        // Job 1 must already be pending, either from schedule() or from the app. Otherwise job is
        // null and getId throws.
        JobInfo job = scheduler.getPendingJob(1);
        RegionJobService service = Robolectric.setupService(RegionJobService.class);
        // Only the job id and extras are filled in; the extras are how autoConnect and the UUID
        // reach onStartJob.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Fails unless the region job enqueued its work as job 2 for BLEJobIntentService.
        assertEquals(BLEJobIntentService.class.getName(), scheduler.getPendingJob(2).getService().getClassName());
        // Runs the first captured intent on a new service directly, not through JobIntentService's
        // own worker.
        Robolectric.setupService(BLEJobIntentService.class).onHandleWork(WorkQueue.work.get(0));
        return service;
    }

    @Test
    public void j25_regionJobSamplesTheDeviceAndTheRegisteredDeviceHoldsItsAddressAndOpens() throws Exception {
        DoorDevice door = new DoorDevice("OXS-Gate", MAC, -60, SERVICE, WRITE);
        Activity main = DevicesTest.devices("הרצל 12", "שער ראשי");
        // the devices screen scans too: the service's scan is the one that starts after it
        waitFor("the devices screen's scan", () -> !DoorDevice.scans().isEmpty());
        // Snapshot of the screen's callbacks; a callback outside this set can only belong to the
        // service's scan.
        Set<ScanCallback> before = DoorDevice.scans();
        main.findViewById(R.id.addDeviceButton).performClick();
        BleSetupActivity setup = DevicesTest.started(main, BleSetupActivity.class);
        runJob(); // the sampling job the setup screen scheduled for a new device
        waitFor("the service's scan", () -> !before.containsAll(DoorDevice.scans()));
        // The first of these ten advertisements at -60 is enough to show the address.
        door.advertise(10);
        waitFor("the address", () -> ((TextView) setup.findViewById(R.id.mac_address)).getText().toString().equals(MAC));
        // 20 samples are averaged (the 21st only ends the sampling), truncated towards zero
        door.rssi = -71;
        door.advertise(11);
        // Worked numbers: ten samples at -60 and ten at -71 sum to -1310. Divided by 20 that is
        // -65.5, which truncates to -65; the eleventh advertisement at -71 ends the sampling.
        waitFor("the signal", () -> ((TextView) setup.findViewById(R.id.rssi)).getText().toString().equals("-65"));
        // The sampling run also writes the single byte 1 to the door. This is the first of the two
        // writes the end of the test counts.
        assertArrayEquals(new byte[]{1}, door.written().get(0));
        // under Robolectric the result reaches the handler on the BLE thread, which cancels the jobs after showing it
        waitFor("the app's jobs cancelled", () -> scheduler.getAllPendingJobs().isEmpty());

        ((EditText) setup.findViewById(R.id.name_edit)).setText("Side gate");
        setup.findViewById(R.id.action_button).performClick();
        waitFor("the new device", () -> DevicesTest.row(main, "Side gate") != null);
        // The saved device is appended at the end of bld1's list, carrying the address the scan
        // found.
        JSONArray listed = DevicesTest.listed("bld1");
        assertEquals(MAC, listed.getJSONObject(listed.length() - 1).getString("address"));

        // opened from the list shown again, as j24 opens a seeded device
        DevicesTest.listAgain(main);
        // One advertisement is enough for the reshown list to mark the device in range.
        door.advertise(1);
        waitFor("the new device in range", () -> DevicesTest.inRange(main, "Side gate"));
        DevicesTest.row(main, "Side gate").performClick();
        startedForResult(main).findViewById(R.id.scan_button).performClick();
        // The second write, after the one made during sampling.
        waitFor("the opening", () -> door.written().size() == 2);
    }

    @Test
    public void autoConnectOpensOnlyADeviceNamedInTheListAndStrongerThanTheThreshold() throws Exception {
        DoorDevice headphones = new DoorDevice("Headphones", "11:22:33:44:55:66", -40, SERVICE, WRITE);
        // Starts at -70, which the first idle period shows is not enough to be opened.
        DoorDevice door = new DoorDevice("OXS-Gate", MAC, -70, SERVICE, WRITE);
        List<Integer> codes = new ArrayList<>();
        // Posts results to the main looper, so they arrive only when that looper runs, either
        // idled here or inside waitFor.
        ResultReceiver listener = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) { codes.add(code); }
        };
        Robolectric.setupService(BLEJobIntentService.class)
                .onHandleWork(new Intent().putExtra("LISTENER", listener).putExtra(BleConstants.EXTRA_SERVICE_UUID, WRITE));
        headphones.advertise(1);
        door.advertise(1);
        // Gives any result 500 ms of main-looper time. None must arrive: the headphones are the
        // stronger device but their name does not qualify, and -70 is too weak.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(codes.isEmpty());
        // One step stronger, at -69, is enough. This places the threshold between -70, which is
        // refused, and -69, which is accepted.
        door.rssi = -69;
        door.advertise(1);
        waitFor("the result", () -> !codes.isEmpty());
        // Exactly one result, code 1, and the write goes only to the door.
        assertEquals(List.of(1), codes);
        assertTrue(headphones.written().isEmpty());
        assertArrayEquals(new byte[]{1}, door.written().get(0));
    }

    @Test
    public void autoConnectConnectsOnceThoughTheDeviceIsHeardAgainWhileConnecting() throws Exception {
        DoorDevice door = new DoorDevice("OXS-Gate", MAC, -50, SERVICE, WRITE);
        List<Integer> codes = new ArrayList<>();
        ResultReceiver listener = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) { codes.add(code); }
        };
        Robolectric.setupService(BLEJobIntentService.class)
                .onHandleWork(new Intent().putExtra("LISTENER", listener).putExtra(BleConstants.EXTRA_SERVICE_UUID, WRITE));
        // Three advertisements arrive while the first connection may still be under way.
        door.advertise(3);
        waitFor("the result", () -> !codes.isEmpty());
        // Leaves time for any late duplicate result or write to show up before counting.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(List.of(1), codes);
        assertEquals(1, door.written().size());
    }

    @Test
    public void newWorkStopsTheScanThatEarlierWorkLeftRunning() throws Exception {
        new DoorDevice("Headphones", "11:22:33:44:55:66", -40, SERVICE, WRITE); // the phone's Bluetooth on; nothing qualifies
        BLEJobIntentService service = Robolectric.setupService(BLEJobIntentService.class);
        Intent work = new Intent().putExtra(BleConstants.EXTRA_SERVICE_UUID, WRITE);
        service.onHandleWork(work);
        waitFor("the first scan", () -> !DoorDevice.scans().isEmpty());
        Set<ScanCallback> first = DoorDevice.scans();
        // Same service instance, so the scan from the first call is still running when the second
        // starts.
        service.onHandleWork(work);
        waitFor("the new scan", () -> !first.containsAll(DoorDevice.scans()));
        // Disjoint, not merely a new callback: every callback from the first call must have been
        // stopped.
        waitFor("the earlier scan stopped", () -> Collections.disjoint(first, DoorDevice.scans()));
    }

    @Test
    public void aRefusedConnectionIsReportedWithCode2AndTheJobAsksToRunAgain() throws Exception {
        DoorDevice door = new DoorDevice("OXS-Gate", MAC, -50, SERVICE, WRITE);
        // The door refuses the connection, so the job must end with nothing written.
        door.answer = DoorDevice.Answer.REFUSES;
        schedule(true);
        RegionJobService job = runJob();
        door.advertise(1);
        waitFor("the job's end", () -> shadowOf(job).getIsJobFinished());
        // The job asks to be rescheduled rather than ending as finished.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(door.written().isEmpty());
    }
}
