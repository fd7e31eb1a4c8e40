/*
 * Runs the app's background receivers and services by hand after a logged-in launch, and observes
 * them only through toasts, a listener and local broadcasts. The network job is started as
 * JobScheduler would start it. The SMS receiver is fed broadcasts shaped like Play services' own,
 * and the files service is taken from the shadow's queue of started services. JUnit applies the
 * freshApp rule around each test, including the @Before launch. main is kept so the network test
 * can pause the launched screen.
 */
package il.co.lordezo.manager_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.launch;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import il.co.lordezo.core.receivers.IncomingSms;
import il.co.lordezo.core.services.FilesHandlerService;
import il.co.lordezo.manager_app.network.NetworkSchedulerService;

import stubs.AppStart;

/** J27: the background pieces, each run the way the system runs it once the app has started logged in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void startLoggedIn() throws Exception {
        // The session is stored before launch so that the app starts logged in and schedules its
        // jobs.
        storeSession("manager@portal.example", "manager123");
        main = launch();
    }

    private Activity main;

    @Rule
    public final TestRule fresh = AppStart.freshApp();

    @Test
    public void networkJobTellsTheUserWhenConnectivityIsLost() throws Exception {
        // the app's start scheduled it; run as the system runs a due job
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(NetworkSchedulerService.class.getName())).findFirst().get();
        // Only create() runs here. onStartJob then gets null parameters, so this passes only while
        // the service does not read them.
        JobService service = (JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
        assertTrue("job keeps running", service.onStartJob(null));
        // the user leaves the app, whose own screen stops listening
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        // A baseline count, so toasts shown during startup do not matter.
        int shown = ShadowToast.shownToastCount();
        connectivity(false);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.network_connectivity_error), ShadowToast.getTextOfLatestToast());
        connectivity(true);
        // Only the loss of connectivity shows a toast.
        assertEquals("regaining the network shows nothing", shown + 1, ShadowToast.shownToastCount());
        // For JobService, returning true from onStopJob asks the system to reschedule the job.
        assertTrue("asks to be rescheduled", service.onStopJob(null));
    }

    @Test
    public void smsRetrieverCodeAndTimeoutReachTheListener() {
        List<String> heard = new ArrayList<>();
        // Each callback is recorded as text, so their order and contents can be compared with one
        // list.
        IncomingSms sms = new IncomingSms(new IncomingSms.SmsCodeListener() {
            @Override public void onCodeReceived(String code) { heard.add("code " + code); }
            @Override public void onFailure(String msg) { heard.add("failure " + msg); }
        });
        // Registered with the same send permission that smsRetrieved broadcasts with; without it
        // the receiver would not get these broadcasts.
        app.registerReceiver(sms, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);

        smsRetrieved(CommonStatusCodes.SUCCESS, "Welcome\nYour CODE: 12-34\nBye");
        smsRetrieved(CommonStatusCodes.SUCCESS, "Nothing to see here");
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        // Worked cases: the first message yields the code 1234. A message with no code still calls
        // onCodeReceived, with an empty code. TIMEOUT carries no message and reaches onFailure
        // instead.
        assertEquals(Arrays.asList("code 1234", "code ", "failure status: TIMEOUT"), heard);
    }

    @Test
    public void filesServiceEchoesItsMessageAsALocalBroadcast() throws Exception {
        List<Intent> echoed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { echoed.add(intent); }
        }, new IntentFilter("any_key"));

        // Under Robolectric, startService only queues the intent. The next two lines take it back,
        // build the service from it and deliver start id 1.
        app.startService(new Intent(app, FilesHandlerService.class).putExtra("message", "hello"));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FilesHandlerService.class, started).create().startCommand(0, 1);
        // The echo may not come at once, so waitFor polls until the local broadcast arrives.
        waitFor("the echo", () -> !echoed.isEmpty());
        assertEquals("IntentService after a pause of 3 seconds echoes hello", echoed.get(0).getStringExtra("broadcastMessage"));
        assertEquals("hello", echoed.get(0).getStringExtra("message"));
    }

    private void connectivity(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network means disconnected. Connected is a Wi-Fi network in the CONNECTED
        // state.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast makes registered receivers read the active network again. Idling the main
        // looper runs them before the caller's asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Play services broadcasts when the SMS Retriever gets a message or gives up. */
    private void smsRetrieved(int status, String message) {
        // The status code is wrapped in a Status, which is the form the receiver reads it in.
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        // sent by a holder of the SEND permission, which Robolectric matches by the permission named here
        app.sendBroadcast(message == null ? intent : intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message),
                SmsRetriever.SEND_PERMISSION);
        // Delivers the broadcast before the next one is sent, so the listener hears the three
        // messages in order.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
