/*
 * The app's start on this machine (a stand-in for a device): starts the stand-in backend
 * (stubs.backend.BackendServer), points the app at it with the setting oxs.baseUrl, and launches
 * the app under Robolectric from its own manifest - the Application, then the launcher activity
 * and any activity that one starts for a result. Run as a test:
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the first screen's visible texts and writes target/app-start.png. The job tests use
 * the same helpers (launch, waitFor, texts).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import com.android.volley.RequestQueue;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.api.RequestQueueHolder;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.R;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static BackendServer backend;

    /** Stops the stand-in backend, so that the next start begins on the seed data again. */
    public static void resetBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Each test on the seed data, with what its start left under way dropped after it. */
    public static TestRule freshApp() {
        return new ExternalResource() {
            @Override
            protected void before() {
                resetBackend();
            }

            @Override
            protected void after() {
                try {
                    end();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                resetBackend();
            }
        };
    }

    /** The stand-in backend, started once per run; the setting points the app at it. */
    public static BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        }
        System.setProperty("oxs.baseUrl", backend.baseUrl());
        return backend;
    }

    /**
     * A fresh start of the app process: the requests a previous start left under way are dropped and
     * its singletons cleared, then the launcher activity of the manifest is created and resumed.
     */
    public static Activity launch() throws Exception {
        backend();
        end();
        // A real new process starts every static field at its initial value. Here only the fields
        // named in these lines are reset, so any other static state of the app carries over from
        // earlier launches in the same run.
        clear(OxsManager.class, "instance");
        clear(RequestQueueHolder.class, "instance");
        // a new process has no connectivity listeners yet and counts as online until told otherwise
        OxsManager.connectivityListeners = null;
        OxsManager.connected = true;
        OxsUtils.session = null;
        OxsUtils.apiPath = "/mobile/api";
        Context app = ApplicationProvider.getApplicationContext();
        // The system creates the manifest's providers in every new process. Here they are created
        // only once per application Context, because of the installedFor check.
        installProviders(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    private static Context installedFor;

    /** The manifest's content providers (Picasso's among them), which the system starts with the app. */
    private static void installProviders(Context app) throws Exception {
        if (installedFor == app) {
            return;
        }
        installedFor = app;
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /**
     * The app activity that this one started for a result, created and resumed; null if none. The
     * system's own requests (runtime permissions) are skipped.
     */
    public static Activity startedForResult(Activity from) throws Exception {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(from).getNextStartedActivityForResult();
            if (next == null) {
                return null;
            }
        } while (next.intent.getComponent() == null);
        Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it, as the system does. */
    public static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** A stored session for this user, as a login (OxsManager.login) leaves it on the device. */
    public static void storeSession(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + "/api/user/login").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(new JSONObject().put("loginEmail", email).put("loginPassword", password).toString()
                .getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        Context app = ApplicationProvider.getApplicationContext();
        OxsUtils.saveCompany(app, reply);
        String token = reply.getJSONObject("data").getString("token");
        OxsUtils.saveString(app, OxsUtils.sessionTokenKey, token);
        OxsUtils.saveString(app, "authorization", token);
        OxsUtils.saveString(app, "companyId", reply.getJSONObject("data").getJSONObject("user").getString("companyId"));
        OxsUtils.saveString(app, OxsUtils.managerEmailKey, email);
        OxsUtils.saveString(app, OxsUtils.payerIdKey, reply.getJSONObject("data").getJSONObject("user").getString("_id"));
    }

    /** The screen shown in the main activity's content frame. */
    public static Fragment shown(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The dialog shown under this tag, once it shows. */
    public static DialogFragment dialog(Activity main, String tag) throws InterruptedException {
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        waitFor(tag, () -> fm.findFragmentByTag(tag) != null);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** The intent the activity handed the system last, the one inside when it is a chooser. */
    public static Intent started(Activity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    /** Sends a request to the stand-in backend's API as the logged-in user; returns its reply. */
    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("authorization", OxsUtils.loadString(ApplicationProvider.getApplicationContext(), "authorization", ""));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main thread (and its clock) until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round moves the main thread's clock 50 ms while only about 20 ms of real time
            // passes, so delayed posts fire sooner than they would on a device.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The texts shown on the activity's window, top to bottom; empty fields show their hint. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
                t = "[" + ((EditText) v).getHint() + "]";
            }
            if (t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window at 480x800 into a PNG. */
    public static void shot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The app's process ends: requests still under way go with it, so no late answer lands in the next test. */
    public static void end() throws Exception {
        RequestQueue queue = queue();
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
    }

    /**
     * Runs the main looper until every request the app has sent is answered, the requests those
     * answers send included (Volley finishes a request after its answer is handled), as a user who
     * lets the screen load before using it.
     */
    public static void answered() throws Exception {
        RequestQueue queue = queue();
        if (queue == null) {
            return;
        }
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue);
        waitFor("the app's requests answered", () -> {
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /** The app's one request queue, or null before its first request. */
    private static RequestQueue queue() throws Exception {
        Field holder = RequestQueueHolder.class.getDeclaredField("instance");
        holder.setAccessible(true);
        if (holder.get(null) == null) {
            return null;
        }
        Field queue = RequestQueueHolder.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(holder.get(null));
    }

    public static void clear(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The start: the app's first screen, its texts printed and drawn to target/app-start.png. */
    @Test
    public void start() throws Exception {
        Activity screen = launch();
        Activity next;
        while ((next = startedForResult(screen)) != null) {
            screen = next;
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Backend (stand-in): " + backend().baseUrl());
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        for (String t : texts(screen)) {
            System.out.println("  " + t);
        }
        shot(screen, "target/app-start.png");
        System.out.println("Drawn to target/app-start.png");
    }
}
