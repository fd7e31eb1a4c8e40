/*
 * Drives the maintenance and service-call screens through their UI: opening lists from the
 * buildings hub or the drawer, filtering, paging, opening a task and its sections, editing and
 * closing. Static helpers wrap the waits: screen waits for a fragment of a type that has a view,
 * list waits for rows, row and shows search view trees for text, and numbers reads the task
 * numbers in display order. Backend results are checked through the API with call and task. tasks
 * and deletedOnServer change the backend's private task map by reflection to set up edge cases.
 * Every step waits with waitFor, because answers arrive on the main looper asynchronously.
 */
package il.co.lordezo.manager_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.AppStart.answered;
import static stubs.AppStart.call;
import static stubs.AppStart.dialog;
import static stubs.AppStart.launch;
import static stubs.AppStart.shown;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.billing.TaskSummary;
import app.ui.MaintenanceFilterFragment;
import app.ui.MaintenanceFragment;
import app.ui.MaintenanceTaskFragment;
import stubs.AppStart;

/** The task-list and task-screen jobs (J15, J16), run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    /** Each test starts on the seeded backend and leaves a fresh one to the tests after it. */
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    /**
     * Logged-in launch, returned once the seeded building appears. Most tests start here.
     */
    static Activity home() throws Exception {
        storeSession("manager@portal.example", "manager123");
        Activity main = launch();
        waitFor("the buildings", () -> texts(main).stream().anyMatch(t -> t.contains("הרצל 12")));
        return main;
    }

    static View screen(Activity main, Class<?> type) throws InterruptedException {
        // Checks both the type and the view, since a fragment can be the shown one before its view
        // has been created.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).getView() != null);
        return shown(main).getView();
    }

    static void click(View v) throws InterruptedException {
        // performClick returns false when the view has no click handler, so a click on a view that
        // does nothing fails the test here.
        assertTrue(v.performClick());
        waitFor("the click", () -> true);
    }

    /**
     * Presses back, then waits until the screen of type to is shown with its view.
     */
    static void back(Activity main, Class<?> to) throws InterruptedException {
        main.onBackPressed();
        screen(main, to);
    }

    /** The day that many days from today, in this pattern. */
    static String day(int days, String pattern) {
        // Uses the default time zone and, through SimpleDateFormat(pattern), the default locale.
        // For example, day(5, "yyyy-MM-dd") gives the date five days after today in that form.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    /** A day picked on the calendar, days from today. */
    static void pick(CalendarView calendar, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Reads the date-change listener from the view's mDelegate field by reflection and calls
        // it as a tapped day would.
        CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // Calendar.MONTH is zero-based, which matches the month that onSelectedDayChange takes.
        l.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    static void select(View spinner, String value) throws InterruptedException {
        Spinner s = (Spinner) spinner;
        for (int i = 0; i < s.getCount(); i++) {
            // Compares items with equals against a String, so only an adapter that holds strings
            // can match. The first equal item is selected, and a value not offered fails with an
            // AssertionError that names it.
            if (value.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                waitFor("the selection", () -> true);
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    /** The row of the list that shows this text; null if none shows it. */
    static View row(RecyclerView list, String text) {
        // Only the child views that currently exist are searched, so a row scrolled out of the
        // list is not found and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean shows(View v, String text) {
        // Depth-first search through the view tree. The !found in the loop condition stops it at
        // the first match.
        boolean found = v instanceof TextView && ((TextView) v).getText().toString().contains(text);
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = shows(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /** One field of each shown row, joined by spaces. */
    static String column(RecyclerView list, int field) {
        // Each row adds a space and its field text, and trim removes the leading space, so rows
        // 2001 and 2002 give "2001 2002". Every row must have the field as a TextView, or the cast
        // fails.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(' ').append(((TextView) list.getChildAt(i).findViewById(field)).getText());
        }
        return b.toString().trim();
    }

    static String numbers(RecyclerView list) {
        return column(list, R.id.tvTaskNumber);
    }

    static RecyclerView list(Activity main) throws InterruptedException {
        // Reads the list from the shown MaintenanceFragment and waits for at least one row, so an
        // empty list keeps waiting until waitFor stops.
        RecyclerView list = screen(main, MaintenanceFragment.class).findViewById(R.id.rvMaintenance);
        waitFor("the rows", () -> list.getChildCount() > 0);
        return list;
    }

    static RecyclerView openFromHub(Activity main, String building, int button) throws Exception {
        // Taps the building's row in the hub list, then the given button (malfunctions or
        // maintenance plans) on the building screen.
        click(row(screen(main, app.ui.BuildingsFragment.class).findViewById(R.id.rvBuildings), building));
        click(screen(main, app.ui.BuildingFragment.class).findViewById(button));
        return list(main);
    }

    static Fragment openRow(Activity main, RecyclerView list, String text, Class<?> type) throws Exception {
        click(row(list, text));
        screen(main, type);
        return shown(main);
    }

    static JSONObject task(String number) throws Exception {
        // The path fixes building bld1, so only tasks of that building can be read this way.
        return call("GET", "/maintenanceService/task/" + number + "/building/bld1", null).getJSONObject("data");
    }

    interface Check {
        boolean holds(JSONObject task) throws Exception;
    }

    /** The task as the backend returns it, once the check holds. */
    static JSONObject saved(String number, Check check) throws InterruptedException {
        // The one-element array lets the lambda hand out the last task it fetched. Checked
        // exceptions are rethrown unchecked because the waitFor condition cannot throw them.
        JSONObject[] last = {null};
        waitFor("task " + number + " on the backend", () -> {
            try {
                last[0] = task(number);
                return check.holds(last[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return last[0];
    }

    /** The stand-in backend's tasks by id, to change one under the app. */
    static Map<String, JSONObject> tasks() throws Exception {
        // The map is keyed by task id, for example tsk2001. Editing or removing its entries
        // changes what the backend answers afterwards.
        return ReflectionHelpers.getField(AppStart.backend().store(), "tasks");
    }

    /** The task is deleted on the server (as by another manager), so the app's next save of it fails. */
    static void deletedOnServer(String number) throws Exception {
        // Matches on the taskNumber field, not on the map's id keys.
        tasks().values().removeIf(t -> number.equals(t.optString("taskNumber")));
    }

    /** The message dialog with this text, once it shows. */
    static void messageShown(Activity main, String text) throws InterruptedException {
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // The dialog's text is carried in its TITLE argument, so the match is on that argument and
        // must be exact.
        waitFor(text, () -> fm.findFragmentByTag("MessageDialogFragment") != null
                && text.equals(fm.findFragmentByTag("MessageDialogFragment").requireArguments().getString("TITLE")));
    }

    /** The message dialog with this text, once it shows; then until it has closed. */
    static void message(Activity main, String text) throws InterruptedException {
        messageShown(main, text);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // Waits until no fragment with the dialog's tag is left.
        waitFor("the message to close", () -> fm.findFragmentByTag("MessageDialogFragment") == null);
    }

    /**
     * Opens the filter through the toolbar's filter action and returns it once its view exists.
     */
    static MaintenanceFilterFragment openFilter(Activity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        screen(main, MaintenanceFilterFragment.class);
        return (MaintenanceFilterFragment) shown(main);
    }

    static void apply(Activity main, View filter, RecyclerView list, String rows) throws Exception {
        // Applies with the filter's button. It then waits until the list screen is back and shows
        // exactly these numbers in this order.
        click(filter.findViewById(R.id.ivFilterVBtn));
        waitFor(rows, () -> shown(main) instanceof MaintenanceFragment && numbers(list).equals(rows));
    }

    @Test
    public void j15_buildingCallsFilterCloseAndOpen() throws Exception {
        Activity main = home();
        RecyclerView list = openFromHub(main, "הרצל 12", R.id.btnMalfunctions);
        // By default the building's list holds only its open calls, 2001 and 2002.
        assertEquals("2001 2002", numbers(list));

        View filter = openFilter(main).getView();
        // Ticking the closed status adds the closed call 2003 after the open ones.
        click(filter.findViewById(R.id.clCloseStatus));
        apply(main, filter, list, "2001 2002 2003");

        // a change closed without applying is dropped: the refresh and the filter keep both statuses
        filter = openFilter(main).getView();
        click(filter.findViewById(R.id.clCloseStatus));
        click(filter.findViewById(R.id.tvTitle));
        SwipeRefreshLayout swipe = screen(main, MaintenanceFragment.class).findViewById(R.id.swipe_container);
        // The swipe's listener is called directly, found by reflection. After the refresh the list
        // must still follow the last applied filter.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor("the refresh", () -> !swipe.isRefreshing());
        assertEquals("2001 2002 2003", numbers(list));
        filter = openFilter(main).getView();
        assertTrue(((CheckBox) filter.findViewById(R.id.cbStatusClose)).isChecked());

        // dates: a from date after the to date shows the screen's error and drops the to date
        click(filter.findViewById(R.id.cbDates));
        CalendarView calendar = filter.findViewById(R.id.calendarView);
        click(filter.findViewById(R.id.clFromDate));
        // The from date is yesterday and the to date two days ago, so the to date falls before the
        // from date: the error dialog opens and the to date is emptied.
        pick(calendar, -1);
        click(filter.findViewById(R.id.clToDate));
        pick(calendar, -2);
        Fragment error = dialog(main, "MessageDialogFragment");
        assertEquals(main.getString(R.string.filter_to_dates_range_not_valid_msg), error.getArguments().getString("TITLE"));
        assertEquals("", ((TextView) filter.findViewById(R.id.tvToDate)).getText().toString());
        click(filter.findViewById(R.id.clToDate));
        pick(calendar, 0);
        // With the to date set to today, only 2001 falls between yesterday and today.
        apply(main, filter, list, "2001");

        filter = openFilter(main).getView();
        // Cleaning the filter goes back to the default of open calls, 2001 and 2002.
        click(filter.findViewById(R.id.cleanFilterBtn));
        apply(main, filter, list, "2001 2002");

        // closing a call from the list, in a dialog opened again after a cancel
        click(row(list, "2002").findViewById(R.id.ivCloseTask));
        // Cancel closes the dialog and leaves the row. When the dialog opens again, both notify
        // boxes are ticked by default.
        click(dialog(main, "CloseMaintenanceTaskDialogFragment").getView().findViewById(R.id.tvCancel));
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        waitFor("the dialog to close", () -> fm.findFragmentByTag("CloseMaintenanceTaskDialogFragment") == null);
        click(row(list, "2002").findViewById(R.id.ivCloseTask));
        View close = dialog(main, "CloseMaintenanceTaskDialogFragment").getView();
        assertTrue(((CheckBox) close.findViewById(R.id.cbHandling)).isChecked() && ((CheckBox) close.findViewById(R.id.cbResponsible)).isChecked());
        ((EditText) close.findViewById(R.id.etDoneNote)).setText("הנורה הוחלפה");
        // Mark as done saves the status close, the note, and a notify list taken from the ticked
        // boxes in the order handling, responsible. The row then leaves the list.
        click(close.findViewById(R.id.tvMarkAsDone));
        waitFor("the row to go", () -> numbers(list).equals("2001"));
        JSONObject closed = task("2002");
        assertEquals("close", closed.getJSONObject("status").getString("value"));
        assertEquals("הנורה הוחלפה", closed.getString("doneNote"));
        assertEquals("[\"handling\",\"responsible\"]", closed.getJSONArray("notify").toString());

        openRow(main, list, "2001", MaintenanceTaskFragment.class);
        // The task screen must show the number of the row that was tapped.
        assertEquals("2001", ((TextView) shown(main).getView().findViewById(R.id.tvTaskNumber)).getText().toString());
    }

    @Test
    public void j15_companyListsNextPageKeepsTheHandlerFilter() throws Exception {
        storeSession("manager@portal.example", "manager123");
        JSONObject handler = new JSONObject().put("handling", new JSONObject().put("_id", "usr1").put("name", "דנה לוי"));
        // Adds 21 service calls in bld2, each with usr1 as its handler. Together with 2001 they
        // make 22 calls for the list below.
        for (int i = 0; i < 21; i++) {
            call("POST", "/maintenanceService/task", new JSONObject().put("buildingId", "bld2").put("isServiceCall", true)
                    .put("serviceCallData", new JSONObject().put("description", "call " + i))
                    .put("personnel", new JSONObject().put("handling", new JSONArray().put(handler))));
        }
        Context app = ApplicationProvider.getApplicationContext();
        // The preference is written before the launch, so the app reads it when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.app_prefs_key_service_calls_provider_display), "0").commit();
        Activity main = home();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_maintenance, 0);
        // The company-wide maintenance list covers every building, in the order 1001, 1003, 1002.
        assertEquals("1001 1003 1002", numbers(list(main)));

        // the manager's calls: 21 new ones and 2001, on two pages
        drawer.getMenu().performIdentifierAction(R.id.nav_serviceCalls, 0);
        // Waits for one of the new calls to show, so the list read next is the service calls, not
        // the maintenance list still on screen.
        waitFor("the calls", () -> shown(main).getView() != null && shows(shown(main).getView(), "call "));
        RecyclerView calls = list(main);
        // The first page holds 20 calls. Scrolling far down asks for the next page, which adds the
        // remaining 2, making 22.
        assertEquals(20, calls.getAdapter().getItemCount());
        calls.scrollBy(0, 100000);
        waitFor("the next page", () -> calls.getAdapter().getItemCount() > 20);
        assertEquals(22, calls.getAdapter().getItemCount());
    }

    @Test
    public void j16_taskScreenSectionsUpdateAndClose() throws Exception {
        Activity main = home();
        RecyclerView list = openFromHub(main, "הרצל 12", R.id.btnMaintenancePlans);
        // The building's maintenance plans are 1001 and 1002.
        assertEquals("1001 1002", numbers(list));
        Fragment task = openRow(main, list, "מעלית", MaintenanceTaskFragment.class);
        String date = ((TextView) task.getView().findViewById(R.id.tvDate)).getText().toString();
        assertTrue(texts(main).containsAll(Arrays.asList("מעלית - בדיקה תקופתית", "הרצל 12 (A), תל אביב", date)));
        Object[][] sections = {{R.id.clStatus, ServiceCallDetailsFragment.class}, {R.id.clDocuments, MaintenancePhotosDocumentsFragment.class},
            {R.id.clLogs, MaintenanceLogsFragment.class}, {R.id.clPersonnel, MaintenancePersonnelFragment.class},
            {R.id.clBudget, MaintenanceBudgetFragment.class}};
        // Each section row opens its own fragment, and back returns to the task screen every time.
        for (Object[] section : sections) {
            click(task.getView().findViewById((int) section[0]));
            screen(main, (Class<?>) section[1]);
            back(main, MaintenanceTaskFragment.class);
        }

        // update through the details: the maintenance view (J17) shows number, instructions, reminder and date
        click(task.getView().findViewById(R.id.clStatus));
        View details = screen(main, ServiceCallDetailsFragment.class);
        assertEquals("1001", ((TextView) details.findViewById(R.id.tvDetailsTaskNum)).getText().toString());
        assertEquals("לבדוק בלמים ודלתות אחת לחודש", ((TextView) details.findViewById(R.id.tvInstruction)).getText().toString());
        assertEquals("יום לפני", ((TextView) details.findViewById(R.id.tvDetailsReminder)).getText().toString());
        assertEquals(date, ((TextView) details.findViewById(R.id.tvDetailsDate)).getText().toString());
        // The first fab tap switches the details into editing, and the second saves.
        click(details.findViewById(R.id.fabIcon));
        select(details.findViewById(R.id.spinnerReminder), "שבוע לפני");
        pick(details.findViewById(R.id.calendarView), 5);
        click(details.findViewById(R.id.fabIcon));
        screen(main, MaintenanceTaskFragment.class);
        // Polls the backend until the execution date starts five days ahead. The week-before
        // reminder is stored as "7".
        JSONObject updated = saved("1001", t -> t.getString("executionDate").startsWith(day(5, "yyyy-MM-dd")));
        assertEquals("7", updated.getJSONObject("reminder").getString("reminder"));
        back(main, MaintenanceFragment.class);
        // Back on the list, the row shows the new date in the list's dd.MM.yyyy form.
        assertTrue(shows(row(list, "מעלית"), day(5, "dd.MM.yyyy")));

        // close from the task screen: the backend closes it and the list drops it
        task = openRow(main, list, "מעלית", MaintenanceTaskFragment.class);
        click(task.getView().findViewById(R.id.btnCloseTask));
        // Marking as done with the dialog's defaults closes 1001 on the backend, and the list
        // keeps only 1002.
        click(dialog(main, "CloseMaintenanceTaskDialogFragment").getView().findViewById(R.id.tvMarkAsDone));
        waitFor("the list", () -> shown(main) instanceof MaintenanceFragment && numbers(list).equals("1002"));
        assertEquals("close", task("1001").getJSONObject("status").getString("value"));
    }

    @Test
    public void j15_companyCallsUndatedLastAndNextPageAfterAFailure() throws Exception {
        storeSession("manager@portal.example", "manager123");
        // Removed before launch, so the app first loads 2001 without a creation date.
        tasks().get("tsk2001").remove("createdAt");
        Activity main = home();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_serviceCalls, 0);
        // newest first across the buildings; the call without a creation date goes last
        assertEquals("2004 2002 2001", numbers(list(main)));

        // the next page fails once (the backend loses the company), then the next scroll asks for it again
        for (int i = 0; i < 21; i++) {
            call("POST", "/maintenanceService/task", new JSONObject().put("buildingId", "bld2").put("isServiceCall", true)
                    .put("serviceCallData", new JSONObject().put("description", "call " + i)));
        }
        drawer.getMenu().performIdentifierAction(R.id.nav_serviceCalls, 0);
        waitFor("the calls", () -> shown(main).getView() != null && shows(shown(main).getView(), "call "));
        RecyclerView calls = list(main);
        Map<String, JSONObject> companies = ReflectionHelpers.getField(AppStart.backend().store(), "companies");
        // Without the company the backend fails the next-page request. answered() lets that failed
        // answer arrive, and the list keeps its 20 rows.
        JSONObject company = companies.remove("cmp1");
        calls.scrollBy(0, 100000);
        answered();
        assertEquals(20, calls.getAdapter().getItemCount());
        companies.put("cmp1", company);
        // With the company restored, scrolling up and down again asks for the page once more. The
        // total is 24: the 21 new calls plus 2004, 2002 and 2001.
        calls.scrollBy(0, -100000);
        calls.scrollBy(0, 100000);
        waitFor("the next page", () -> calls.getAdapter().getItemCount() > 20);
        assertEquals(24, calls.getAdapter().getItemCount());
    }

    @Test
    public void j16_callWithoutDateShownAndPassedWhole() throws Exception {
        Activity main = home();
        JSONObject stored = tasks().get("tsk2001");
        stored.remove("createdAt");
        // The edits go into the backend's stored task after launch, so the building list and the
        // task screen both read the changed data.
        stored.getJSONObject("personnel").put("responsible", new JSONArray()
                .put(new JSONObject().put("responsible", new JSONObject().put("_id", "usr1").put("name", "דנה לוי"))));
        RecyclerView list = openFromHub(main, "הרצל 12", R.id.btnMalfunctions);
        // A call without a creation date shows an empty date field.
        assertEquals("", ((TextView) row(list, "2001").findViewById(R.id.tvDate)).getText().toString());
        // tapped, then the app goes to the background before the task comes: back in it, the task is open
        row(list, "2001").performClick();
        // The activity is stopped before the task's answer arrives. answered() delivers the answer
        // while it is stopped, and start and resume follow, so the screen must still end on the
        // task after the answer lands in the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        answered();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        screen(main, MaintenanceTaskFragment.class);
        Fragment task = shown(main);
        assertEquals("", ((TextView) task.getView().findViewById(R.id.tvDate)).getText().toString());

        // the screen's arguments, the call and its full task with handler and responsible, can be parcelled
        Parcel parcel = Parcel.obtain();
        // Round trip through a Parcel. The class loader is set so that TaskSummary can be
        // deserialized, and the handler and responsible added above must survive the trip.
        task.requireArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle passed = Bundle.CREATOR.createFromParcel(parcel);
        passed.setClassLoader(TaskSummary.class.getClassLoader());
        TaskSummary call = (TaskSummary) passed.getSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE);
        assertEquals("דנה לוי", call.parentTask.personnel.handling.get(0).party.name);
        assertEquals("דנה לוי", call.responsibles.get(0).name);
    }

    @Test
    public void j16_failedUpdateShowsItsError() throws Exception {
        Activity main = home();
        Fragment task = openRow(main, openFromHub(main, "הרצל 12", R.id.btnMaintenancePlans), "מעלית", MaintenanceTaskFragment.class);
        click(task.getView().findViewById(R.id.clStatus));
        View details = screen(main, ServiceCallDetailsFragment.class);
        click(details.findViewById(R.id.fabIcon));
        pick(details.findViewById(R.id.calendarView), 5);
        // The task is deleted after editing has begun and before the save. The save then fails,
        // the task screen shows the server's "Task not found" in a message dialog, and the
        // progress holder is hidden again.
        deletedOnServer("1001");
        click(details.findViewById(R.id.fabIcon));
        View screen = screen(main, MaintenanceTaskFragment.class);
        assertTrue(dialog(main, "MessageDialogFragment").requireArguments().getString("TITLE").contains("Task not found"));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarHolder).getVisibility());
    }
}
