package il.co.lordezo.manager_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.AppStart.launch;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.ui.MaintenanceFilterFragment;
import app.ui.MaintenanceFragment;
import app.ui.MaintenanceTaskFragment;
import il.co.lordezo.core.OxsUtils;
import stubs.AppStart;
import stubs.backend.BackendServer;

/** The task-list and task-screen jobs (J15, J16), run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    private static final String EMAIL = "manager@portal.example";

    /** Each test starts on the seeded backend and leaves a fresh one behind for the next. */
    @Before
    @After
    public void freshBackend() throws Exception {
        Field f = AppStart.class.getDeclaredField("backend");
        f.setAccessible(true);
        if (f.get(null) != null) {
            ((BackendServer) f.get(null)).stop();
            f.set(null, null);
        }
    }

    static Fragment shown(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Sends a request to the stand-in backend as the logged-in manager; returns its data. */
    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("authorization", OxsUtils.loadString(ApplicationProvider.getApplicationContext(), "authorization", ""));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONObject task(String number, String building) throws Exception {
        return call("GET", "/maintenanceService/task/" + number + "/building/" + building, null).getJSONObject("data");
    }

    interface Check {
        boolean holds(JSONObject task) throws Exception;
    }

    /** The task as the backend returns it, once the check holds. */
    static JSONObject saved(String number, String building, Check check) throws InterruptedException {
        JSONObject[] last = {null};
        waitFor("task " + number + " on the backend", () -> {
            try {
                last[0] = task(number, building);
                return check.holds(last[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return last[0];
    }

    /** The row of the list that shows this text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static Activity home() throws Exception {
        storeSession(EMAIL, "manager123");
        Activity main = launch();
        waitFor("the buildings", () -> texts(main).stream().anyMatch(t -> t.contains("הרצל 12")));
        return main;
    }

    static RecyclerView openFromDrawer(Activity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitFor("the list", () -> shown(main) instanceof MaintenanceFragment && shown(main).getView() != null);
        RecyclerView list = shown(main).getView().findViewById(R.id.rvMaintenance);
        waitFor("the rows", () -> list.getChildCount() > 0);
        return list;
    }

    static Fragment dialog(Activity main, String tag) throws InterruptedException {
        waitFor(tag, () -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(View v) throws InterruptedException {
        assertTrue(v.performClick());
        waitFor("the click", () -> true);
    }

    /** A day picked on the calendar, days from today. */
    static void pick(CalendarView calendar, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        l.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    static RecyclerView openFromHub(Activity main, String building, int button) throws Exception {
        RecyclerView buildings = ((ViewGroup) shown(main).getView()).findViewById(R.id.rvBuildings);
        click(row(buildings, building));
        waitFor("the building", () -> shown(main) != null && shown(main).getView() != null && shown(main).getView().findViewById(button) != null);
        click(shown(main).getView().findViewById(button));
        waitFor("the list", () -> shown(main) instanceof MaintenanceFragment && shown(main).getView() != null);
        RecyclerView list = shown(main).getView().findViewById(R.id.rvMaintenance);
        waitFor("the rows", () -> list.getChildCount() > 0);
        return list;
    }

    static String numbers(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.tvTaskNumber)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    static MaintenanceFilterFragment openFilter(Activity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        waitFor("the filter", () -> shown(main) instanceof MaintenanceFilterFragment);
        return (MaintenanceFilterFragment) shown(main);
    }

    static void apply(Activity main, MaintenanceFilterFragment filter, RecyclerView list, String rows) throws Exception {
        click(filter.getView().findViewById(R.id.ivFilterVBtn));
        waitFor(rows, () -> shown(main) instanceof MaintenanceFragment && numbers(list).equals(rows));
    }

    @Test
    public void j15_buildingCallsFilterCloseAndOpen() throws Exception {
        Activity main = home();
        RecyclerView list = openFromHub(main, "הרצל 12", R.id.btnMalfunctions);
        assertEquals("2001 2002", numbers(list));

        // open and closed calls
        MaintenanceFilterFragment filter = openFilter(main);
        click(filter.getView().findViewById(R.id.clCloseStatus));
        apply(main, filter, list, "2001 2002 2003");

        // a change closed without applying is dropped: the refresh and the filter keep both statuses
        filter = openFilter(main);
        click(filter.getView().findViewById(R.id.clCloseStatus));
        click(filter.getView().findViewById(R.id.tvTitle));
        waitFor("the list", () -> shown(main) instanceof MaintenanceFragment);
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(shown(main).getView().findViewById(R.id.swipe_container), "mListener");
        refresh.onRefresh();
        waitFor("the refresh", () -> !((SwipeRefreshLayout) shown(main).getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals("2001 2002 2003", numbers(list));
        filter = openFilter(main);
        assertTrue(((CheckBox) filter.getView().findViewById(R.id.cbStatusClose)).isChecked());

        // a date range: a from date after the to date shows the screen's error and drops the to date
        click(filter.getView().findViewById(R.id.cbDates));
        CalendarView calendar = filter.getView().findViewById(R.id.calendarView);
        click(filter.getView().findViewById(R.id.clFromDate));
        pick(calendar, -1);
        click(filter.getView().findViewById(R.id.clToDate));
        pick(calendar, -2);
        Fragment error = dialog(main, "MessageDialogFragment");
        assertEquals(main.getString(R.string.filter_to_dates_range_not_valid_msg), error.getArguments().getString("TITLE"));
        assertEquals("", ((TextView) filter.getView().findViewById(R.id.tvToDate)).getText().toString());
        click(filter.getView().findViewById(R.id.clToDate));
        pick(calendar, 0);
        apply(main, filter, list, "2001");

        // clear: open calls, no dates
        filter = openFilter(main);
        click(filter.getView().findViewById(R.id.cleanFilterBtn));
        apply(main, filter, list, "2001 2002");

        // closing a call from the list
        click(row(list, "2002").findViewById(R.id.ivCloseTask));
        Fragment close = dialog(main, "CloseMaintenanceTaskDialogFragment");
        ((EditText) close.getView().findViewById(R.id.etDoneNote)).setText("הנורה הוחלפה");
        click(close.getView().findViewById(R.id.tvMarkAsDone));
        waitFor("the row to go", () -> numbers(list).equals("2001"));
        JSONObject closed = task("2002", "bld1");
        assertEquals("close", closed.getJSONObject("status").getString("value"));
        assertEquals("הנורה הוחלפה", closed.getString("doneNote"));
        assertEquals("[\"handling\",\"responsible\"]", closed.getJSONArray("notify").toString());

        // a row opens its task
        click(row(list, "2001"));
        waitFor("the task", () -> shown(main) instanceof MaintenanceTaskFragment && shown(main).getView() != null);
        assertEquals("2001", ((TextView) shown(main).getView().findViewById(R.id.tvTaskNumber)).getText().toString());
    }

    static void back(Activity main, Class<?> to) throws InterruptedException {
        main.onBackPressed();
        waitFor("back to " + to.getSimpleName(), () -> to.isInstance(shown(main)) && shown(main).getView() != null);
    }

    static Fragment openRow(Activity main, RecyclerView list, String text, Class<?> screen) throws Exception {
        click(row(list, text));
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(main)) && shown(main).getView() != null);
        return shown(main);
    }

    @Test
    public void j16_taskScreenSectionsUpdateAndClose() throws Exception {
        Activity main = home();
        RecyclerView list = openFromHub(main, "הרצל 12", R.id.btnMaintenancePlans);
        assertEquals("1001 1002", numbers(list));
        Fragment screen = openRow(main, list, "מעלית", MaintenanceTaskFragment.class);
        String date = ((TextView) screen.getView().findViewById(R.id.tvDate)).getText().toString();
        assertTrue(texts(main).containsAll(java.util.Arrays.asList("מעלית - בדיקה תקופתית", "הרצל 12 (A), תל אביב", date)));
        Object[][] sections = {{R.id.clStatus, ServiceCallDetailsFragment.class}, {R.id.clDocuments, MaintenancePhotosDocumentsFragment.class},
            {R.id.clLogs, MaintenanceLogsFragment.class}, {R.id.clPersonnel, MaintenancePersonnelFragment.class},
            {R.id.clBudget, MaintenanceBudgetFragment.class}};
        for (Object[] section : sections) {
            click(shown(main).getView().findViewById((int) section[0]));
            waitFor(section[1] + "", () -> ((Class<?>) section[1]).isInstance(shown(main)) && shown(main).getView() != null);
            back(main, MaintenanceTaskFragment.class);
        }

        // update: a new date from the details screen reaches the backend and the list
        click(shown(main).getView().findViewById(R.id.clStatus));
        waitFor("the details", () -> shown(main) instanceof ServiceCallDetailsFragment && shown(main).getView() != null);
        View details = shown(main).getView();
        // the maintenance view (J17): number, instructions, reminder and date
        assertEquals("1001", ((TextView) details.findViewById(R.id.tvDetailsTaskNum)).getText().toString());
        assertEquals("לבדוק בלמים ודלתות אחת לחודש", ((TextView) details.findViewById(R.id.tvInstruction)).getText().toString());
        assertEquals("יום לפני", ((TextView) details.findViewById(R.id.tvDetailsReminder)).getText().toString());
        assertEquals(date, ((TextView) details.findViewById(R.id.tvDetailsDate)).getText().toString());
        click(details.findViewById(R.id.fabIcon));
        TaskSectionsJobsTest.select(details.findViewById(R.id.spinnerReminder), "שבוע לפני");
        pick(details.findViewById(R.id.calendarView), 5);
        click(details.findViewById(R.id.fabIcon));
        waitFor("the task screen", () -> shown(main) instanceof MaintenanceTaskFragment);
        Calendar in5 = Calendar.getInstance();
        in5.add(Calendar.DAY_OF_MONTH, 5);
        String newDate = new java.text.SimpleDateFormat("dd.MM.yyyy").format(in5.getTime());
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(in5.getTime());
        JSONObject updated = saved("1001", "bld1", t -> t.getString("executionDate").startsWith(day));
        assertEquals("7", updated.getJSONObject("reminder").getString("reminder"));
        back(main, MaintenanceFragment.class);
        assertTrue(shows(row(list, "מעלית"), newDate));

        // close from the task screen: the backend closes it and the list drops it
        screen = openRow(main, list, "מעלית", MaintenanceTaskFragment.class);
        click(screen.getView().findViewById(R.id.btnCloseTask));
        Fragment close = dialog(main, "CloseMaintenanceTaskDialogFragment");
        click(close.getView().findViewById(R.id.tvMarkAsDone));
        waitFor("the list", () -> shown(main) instanceof MaintenanceFragment && numbers(list).equals("1002"));
        assertEquals("close", task("1001", "bld1").getJSONObject("status").getString("value"));
    }

    @Test
    public void j15_nextPageKeepsTheHandlerFilter() throws Exception {
        storeSession(EMAIL, "manager123");
        JSONObject handler = new JSONObject().put("handling", new JSONObject().put("_id", "usr1").put("name", "דנה לוי"));
        for (int i = 0; i < 21; i++) {
            call("POST", "/maintenanceService/task", new JSONObject().put("buildingId", "bld2").put("isServiceCall", true)
                    .put("serviceCallData", new JSONObject().put("description", "call " + i))
                    .put("personnel", new JSONObject().put("handling", new JSONArray().put(handler))));
        }
        Context app = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.app_prefs_key_service_calls_provider_display), "0").commit();
        Activity main = home();
        RecyclerView list = openFromDrawer(main, R.id.nav_serviceCalls);
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() > 20);
        assertEquals(22, list.getAdapter().getItemCount());
    }
}
