/*
 * Drives the app under Robolectric from its home screen into one maintenance task's sections
 * (service-call details, logs and personnel). It checks both what those screens show and what the
 * backend store holds afterwards. Each test opens its section through section(), acts on the
 * views, then reads the stored task back with saved(), passing a predicate that picks out the
 * expected save. The static helpers wrap gestures that repeat. menu() and confirm() act on
 * whichever popup or dialog was opened last, so each must come right after the click that opened
 * it. Some tests change the backend store by reflection before the screens load from it.
 */
package il.co.lordezo.manager_app;

import static il.co.lordezo.manager_app.TaskJobsTest.click;
import static il.co.lordezo.manager_app.TaskJobsTest.column;
import static il.co.lordezo.manager_app.TaskJobsTest.home;
import static il.co.lordezo.manager_app.TaskJobsTest.openFromHub;
import static il.co.lordezo.manager_app.TaskJobsTest.openRow;
import static il.co.lordezo.manager_app.TaskJobsTest.pick;
import static il.co.lordezo.manager_app.TaskJobsTest.row;
import static il.co.lordezo.manager_app.TaskJobsTest.saved;
import static il.co.lordezo.manager_app.TaskJobsTest.screen;
import static il.co.lordezo.manager_app.TaskJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.dialog;
import static stubs.AppStart.started;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import app.ui.MaintenanceTaskFragment;
import app.ui.SpecificLogFragment;
import stubs.AppStart;

/** The task-section jobs (J17 details, J18 logs, J19 personnel), run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskSectionsJobsTest {

    /**
     * The rule wraps every test, so each one starts from AppStart.freshApp rather than from the
     * screens and data an earlier test left behind.
     */
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    /**
     * Opens the "הרצל 12" hub list chosen by list, opens the task row whose text is row, taps the
     * section view on the task screen, and returns the root view of the fragment of class type.
     * Callers start from that section already on screen.
     */
    static View section(Activity main, int list, String row, int section, Class<?> type) throws Exception {
        openRow(main, openFromHub(main, "הרצל 12", list), row, MaintenanceTaskFragment.class);
        click(screen(main, MaintenanceTaskFragment.class).findViewById(section));
        return screen(main, type);
    }

    /** The intent handed to the system; a chooser's own intent. */
    /** Dial, WhatsApp and email of a contact row hand its number and address to the system. */
    static void contact(Activity main, View row, String phone, String whatsApp, String email) throws Exception {
        // Each icon is tapped and its intent checked before the next tap, so every assertion reads
        // the intent that its own icon started.
        click(row.findViewById(R.id.ivPhone));
        // The action is read with a peek, which leaves the dial intent queued for started(main) to
        // read its data string.
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).peekNextStartedActivity().getAction());
        assertEquals("tel:" + phone, started(main).getDataString());
        click(row.findViewById(R.id.ivWhatsApp));
        Intent chat = started(main);
        assertEquals("com.whatsapp", chat.getPackage());
        // The WhatsApp number is the phone's digits with 972 in place of the leading zero, as in
        // 052-1110002 becoming 972521110002. Only the prefix is compared because a text parameter
        // follows.
        assertTrue(chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=" + whatsApp + "&text="));
        click(row.findViewById(R.id.ivEmail));
        assertEquals(email, started(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Fires the listener of the most recently shown popup menu with the item found by id, so a
     * menu must already have been opened by a row's ivMenu tap.
     */
    static void menu(int item) {
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    /**
     * Presses the positive button of the dialog looked up by that name. The delete menu items open
     * this dialog before anything is removed.
     */
    static void confirm(Activity main) throws Exception {
        click(dialog(main, "MessageDialogFragmentWithTitleAndPosAndNegButtons").getView().findViewById(R.id.btnPositive));
    }

    @Test
    public void j17_serviceCallDetailsShownAndEdited() throws Exception {
        Activity main = home();
        // the building has a floor with an empty name, which the location options leave out
        Map<String, JSONObject> buildings = ReflectionHelpers.getField(AppStart.backend().store(), "buildings");
        // The new floor array holds the unnamed floor first and then every seeded floor, so the
        // location choice made later still resolves to flr3.
        JSONArray floors = new JSONArray().put(new JSONObject().put("_id", "flr0").put("name", ""));
        JSONArray seeded = buildings.get("bld1").getJSONArray("floors");
        for (int i = 0; i < seeded.length(); i++) {
            floors.put(seeded.get(i));
        }
        buildings.get("bld1").put("floors", floors);

        // Opens task 2001 from the malfunctions list through its status view, which leads to the
        // details screen.
        View details = section(main, R.id.btnMalfunctions, "2001", R.id.clStatus, ServiceCallDetailsFragment.class);
        // containsAll checks that every field value is present somewhere among the screen's texts,
        // in any order.
        assertTrue(texts(main).containsAll(Arrays.asList("נזילה בחדר המדרגות", "קומה 1", "אינסטלציה", "משאבת מים", "דחופה", "רחל אברהם")));
        View reporter = details.findViewById(R.id.clReporter);
        contact(main, reporter, "052-1110002", "972521110002", "rachel@portal.example");

        // edit: the reporter first (the picker's return redraws the form), then the other fields
        click(details.findViewById(R.id.fabIcon));
        // The existing reporter is deleted through its row menu before clAddReporter opens the
        // picker for a new one.
        click(reporter.findViewById(R.id.ivMenu));
        menu(R.id.delete);
        click(details.findViewById(R.id.clAddReporter));
        View picker = screen(main, PersonnelOrReporterFragment.class);
        // The type spinner is set before the person spinner, so the person list offers people of
        // the chosen type.
        select(picker.findViewById(R.id.spinnerTypes), "חברת ניהול");
        select(picker.findViewById(R.id.spinnerList), "יוסי כהן");
        click(picker.findViewById(R.id.fabSave));
        // The form is looked up again instead of reusing details, because the return from the
        // picker redraws it.
        View form = screen(main, ServiceCallDetailsFragment.class);
        // the picked user has a landline only, which dial and WhatsApp take
        contact(main, form.findViewById(R.id.clReporter), "050-5551002", "972505551002", "tech@portal.example");
        ((EditText) form.findViewById(R.id.etFullDescription)).setText("נזילה בקומת הגג");
        // The same 2 is passed to TaskJobsTest.day at the end, and the saved executionDate must
        // start with that yyyy-MM-dd text.
        pick(form.findViewById(R.id.calendarView), 2);
        select(form.findViewById(R.id.flLocation).findViewById(R.id.spinner), "גג");
        select(form.findViewById(R.id.flFacilityType).findViewById(R.id.spinner), "חשמל");
        select(form.findViewById(R.id.flFacility).findViewById(R.id.spinner), "לוח חשמל");
        select(form.findViewById(R.id.flUrgency).findViewById(R.id.spinner), "רגילה");
        // The second fabIcon tap saves the edit, and the app goes back to the task screen that
        // screen() then finds.
        click(form.findViewById(R.id.fabIcon));
        screen(main, MaintenanceTaskFragment.class);
        // The predicate on the new description makes saved() return the stored call from this
        // edit, not the one seeded earlier.
        JSONObject call = saved("2001", t -> t.getJSONObject("serviceCallData").getString("description").equals("נזילה בקומת הגג"));
        assertEquals("flr3", call.getJSONObject("floorId").getString("_id"));
        assertEquals("fcat3", call.getJSONObject("facilityCategory").getString("_id"));
        assertEquals("fac3", call.getJSONObject("facility").getString("_id"));
        // The urgency chosen at the spinner above is stored as isPriority false.
        assertFalse(call.getJSONObject("serviceCallData").getBoolean("isPriority"));
        JSONObject by = call.getJSONObject("serviceCallData").getJSONObject("reportedBy");
        // Joins entity, entityId and name into one string, so a single assertion covers all three.
        // The management-company type picked earlier is stored as entity "company" with id usr2.
        assertEquals("company usr2 יוסי כהן", by.getString("entity") + " " + by.getString("entityId") + " " + by.getString("name"));
        assertTrue(call.getString("executionDate").startsWith(TaskJobsTest.day(2, "yyyy-MM-dd")));
    }

    @Test
    public void j17_reporterWithoutMobileShowsAndDialsTheLandline() throws Exception {
        Activity main = home();
        // the server sends the reporter's missing mobile number as the text null
        Map<String, JSONObject> tasks = ReflectionHelpers.getField(AppStart.backend().store(), "tasks");
        tasks.get("tsk2002").getJSONObject("serviceCallData").getJSONObject("reportedBy").put("mobilePhone", "null");
        // Opens task 2002 on its details screen and keeps the reporter row whose phone fields are
        // then checked.
        View reporter = section(main, R.id.btnMalfunctions, "2002", R.id.clStatus, ServiceCallDetailsFragment.class).findViewById(R.id.clReporter);
        // The reporter row is tapped before the texts are read. The landline must then appear, and
        // the literal text null must appear nowhere.
        click(reporter);
        assertTrue(texts(main).contains("050-5551001"));
        assertFalse(texts(main).contains("null"));
        // With no usable mobile number, both dial and WhatsApp take the landline: 050-5551001 for
        // dial and 972505551001 for WhatsApp.
        contact(main, reporter, "050-5551001", "972505551001", "manager@portal.example");
    }

    /**
     * The caller must already have opened the log editor, either through fabAddLog or through a
     * row's edit item. The helper types the text, saves, waits until the logs list shows a row
     * with that text and returns that row.
     */
    static View writeLog(Activity main, String text) throws Exception {
        View editor = screen(main, SpecificLogFragment.class);
        ((EditText) editor.findViewById(R.id.etLog)).setText(text);
        click(editor.findViewById(R.id.fabSaveLog));
        RecyclerView list = screen(main, MaintenanceLogsFragment.class).findViewById(R.id.rvLogs);
        waitFor("the log " + text, () -> row(list, text) != null);
        return row(list, text);
    }

    /**
     * Reads the stored task's treatment.log array. A task without it makes the JSON call throw.
     */
    static JSONArray logs(JSONObject task) throws Exception {
        return task.getJSONObject("treatment").getJSONArray("log");
    }

    @Test
    public void j18_logsAddEditDelete() throws Exception {
        Activity main = home();
        // Task 2002 starts with no logs, so the empty-state view is visible and shows the string
        // resource's text.
        View logs = section(main, R.id.btnMalfunctions, "2002", R.id.clLogs, MaintenanceLogsFragment.class);
        TextView empty = logs.findViewById(R.id.tvNotFoundMsg);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.service_call_logs_not_found_msg), empty.getText().toString());

        click(logs.findViewById(R.id.fabAddLog));
        writeLog(main, "הוזמן חשמלאי");
        // Waits until exactly one log is stored and keeps it, so that its _id can be compared
        // after the edit.
        JSONObject log = logs(saved("2002", t -> logs(t).length() == 1)).getJSONObject(0);
        assertEquals("הוזמן חשמלאי", log.getString("text"));

        // the task screen hands the saved log on: edited after coming back, it stays one log
        TaskJobsTest.back(main, MaintenanceTaskFragment.class);
        click(screen(main, MaintenanceTaskFragment.class).findViewById(R.id.clLogs));
        RecyclerView again = screen(main, MaintenanceLogsFragment.class).findViewById(R.id.rvLogs);
        waitFor("the log", () -> row(again, "הוזמן חשמלאי") != null);
        // The row is taken from the reopened list, so the edit starts from the log that the task
        // screen handed on.
        click(row(again, "הוזמן חשמלאי").findViewById(R.id.ivMenu));
        menu(R.id.edit);
        View edited = writeLog(main, "החשמלאי החליף את הנורה");
        JSONArray after = logs(saved("2002", t -> logs(t).getJSONObject(0).getString("text").equals("החשמלאי החליף את הנורה")));
        // Joins the first log's _id with the array length, as in "<id> 1", so one assertion shows
        // that the edit kept the same id and added no second log.
        assertEquals(log.getString("_id") + " 1", after.getJSONObject(0).getString("_id") + " " + after.length());

        click(edited.findViewById(R.id.ivMenu));
        menu(R.id.delete);
        confirm(main);
        // Waits until the stored log array is empty before looking at the screen.
        saved("2002", t -> logs(t).length() == 0);
        View list = screen(main, MaintenanceLogsFragment.class);
        // isShown also needs every parent to be visible, so this waits for the message to be
        // actually on screen.
        waitFor("the empty-state message", () -> list.findViewById(R.id.tvNotFoundMsg).isShown());
    }

    @Test
    public void j18_expandedLogDeletedWhileItsRowIsTapped() throws Exception {
        Activity main = home();
        // The elevator task in the maintenance-plans list is used because it has two logs, so one
        // row remains after the deletion.
        View logs = section(main, R.id.btnMaintenancePlans, "מעלית", R.id.clLogs, MaintenanceLogsFragment.class);
        RecyclerView list = logs.findViewById(R.id.rvLogs);
        waitFor("the logs", () -> row(list, "נפתחה בדיקה חודשית") != null);
        View first = row(list, "נפתחה בדיקה חודשית");
        // Tapping the wrapper expands the first log before it is deleted.
        click(first.findViewById(R.id.itemWrapper));
        click(first.findViewById(R.id.ivMenu));
        menu(R.id.delete);
        confirm(main);

        // the row is tapped just as the list takes the backend's answer, before it is laid out again
        Object before = ReflectionHelpers.getField(list.getAdapter(), "logs");
        long end = System.currentTimeMillis() + 30000;
        while (ReflectionHelpers.getField(list.getAdapter(), "logs") == before && System.currentTimeMillis() < end) {
            // Stepping one task at a time stops the loop just after the adapter takes the new
            // list, before the layout pass that follows it.
            ShadowLooper.runMainLooperOneTask();
            Thread.sleep(5);
        }
        // Clicks the row view captured before the deletion while the adapter already holds the new
        // data and no layout has run yet.
        first.findViewById(R.id.itemWrapper).performClick();

        // the row left shows the other log, not the expanded text of the deleted one
        waitFor("the log to go", () -> list.getChildCount() == 1 && !list.isLayoutRequested());
        assertTrue(texts(main).contains("הטכנאי תיאם הגעה"));
        assertFalse(texts(main).contains("נפתחה בדיקה חודשית"));
    }

    /**
     * Collects the _id of the object nested under the same key in each entry of personnel.type and
     * returns them space-separated, as in "prv1 prv2". An empty list gives "".
     */
    static String ids(JSONObject task, String type) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray list = task.getJSONObject("personnel").getJSONArray(type);
        for (int i = 0; i < list.length(); i++) {
            b.append(' ').append(list.getJSONObject(i).getJSONObject(type).getString("_id"));
        }
        return b.toString().trim();
    }

    @Test
    public void j19_personnelListAddDeleteAndContact() throws Exception {
        Activity main = home();
        View screen = section(main, R.id.btnMaintenancePlans, "מעלית", R.id.clPersonnel, MaintenancePersonnelFragment.class);
        RecyclerView list = screen.findViewById(R.id.rvPersonnel);
        // The elevator task starts with three people, and the rows come in the order responsible,
        // handler, provider.
        waitFor("the people", () -> list.getChildCount() == 3);
        // column() joins each visible row's text from the given view in row order, which is what
        // the two expected strings rely on.
        assertEquals("Responsible Handler Provider", column(list, R.id.tvPersonnelType));
        assertEquals("דנה לוי יוסי כהן אלי מעליות", column(list, R.id.tvPersonnelName));
        contact(main, row(list, "אלי מעליות"), "050-3330001", "972503330001", "eli@portal.example");

        // add a provider: type, then person
        click(screen.findViewById(R.id.fabAddPersonnel));
        View add = screen(main, NewMaintenancePersonnelFragment.class);
        select(add.findViewById(R.id.spinnerPersonnelTypes), "Provider");
        select(add.findViewById(R.id.spinnerPersonnelList), "רון אינסטלציה");
        // Once a person is chosen, the form shows that person's phone in tvPhone1.
        assertEquals("050-3330002", ((TextView) add.findViewById(R.id.tvPhone1)).getText().toString());
        click(add.findViewById(R.id.fabSavePersonnel));
        // Waits until prv2 is stored. The joined ids then show that prv1 was kept and the new
        // provider was added after it.
        assertEquals("prv1 prv2", ids(saved("1001", t -> ids(t, "provider").contains("prv2")), "provider"));
        RecyclerView people = screen(main, MaintenancePersonnelFragment.class).findViewById(R.id.rvPersonnel);
        // The adapter count confirms the fourth person before scrolling, because the new row lies
        // below the visible rows.
        waitFor("the new provider", () -> people.getAdapter().getItemCount() == 4);
        people.scrollBy(0, 1000);
        waitFor("the new provider", () -> row(people, "רון אינסטלציה") != null);
        // Scrolling back lays out the handler row again for the delete below.
        people.scrollBy(0, -1000);

        // delete the handler after confirmation
        click(row(people, "יוסי כהן").findViewById(R.id.ivMenu));
        menu(R.id.delete);
        confirm(main);
        // Deleting the handler empties the handling list while responsible keeps usr1.
        assertEquals("usr1", ids(saved("1001", t -> ids(t, "handling").isEmpty()), "responsible"));
        waitFor("the handler to go", () -> people.getAdapter().getItemCount() == 3 && row(people, "יוסי כהן") == null);
        TaskJobsTest.back(main, MaintenanceTaskFragment.class);
        click(screen(main, MaintenanceTaskFragment.class).findViewById(R.id.clPersonnel));
        RecyclerView again = screen(main, MaintenancePersonnelFragment.class).findViewById(R.id.rvPersonnel);
        waitFor("the people", () -> again.getChildCount() > 0);
        // The list opened again from the task screen shows the saved state: the handler is gone
        // and the new provider is last.
        assertEquals("דנה לוי אלי מעליות רון אינסטלציה", column(again, R.id.tvPersonnelName));
    }

    /**
     * Runs the add path from the personnel screen, and the list spinner is set only after the type
     * spinner.
     */
    static void addPerson(Activity main, String type, String name) throws Exception {
        click(screen(main, MaintenancePersonnelFragment.class).findViewById(R.id.fabAddPersonnel));
        View add = screen(main, NewMaintenancePersonnelFragment.class);
        select(add.findViewById(R.id.spinnerPersonnelTypes), type);
        select(add.findViewById(R.id.spinnerPersonnelList), name);
        click(add.findViewById(R.id.fabSavePersonnel));
    }

    @Test
    public void j19_failedSavesAreShownAndChangeNothing() throws Exception {
        Activity main = home();
        View screen = section(main, R.id.btnMaintenancePlans, "מעלית", R.id.clPersonnel, MaintenancePersonnelFragment.class);
        RecyclerView list = screen.findViewById(R.id.rvPersonnel);
        waitFor("the people", () -> list.getChildCount() == 3);
        // Once task 1001 is deleted on the server, every save below gets the error text that
        // TaskJobsTest.message checks.
        TaskJobsTest.deletedOnServer("1001");

        // a provider and a responsible added, the handler deleted: each save fails with the server's error
        addPerson(main, "Provider", "רון אינסטלציה");
        TaskJobsTest.message(main, "Task not found");
        addPerson(main, "Responsible", "יוסי כהן");
        TaskJobsTest.message(main, "Task not found");
        RecyclerView people = screen(main, MaintenancePersonnelFragment.class).findViewById(R.id.rvPersonnel);
        click(row(people, "יוסי כהן").findViewById(R.id.ivMenu));
        menu(R.id.delete);
        confirm(main);
        TaskJobsTest.message(main, "Task not found");
        // After three failed saves, the list must still hold the original three people in their
        // original order.
        waitFor("the people as saved", () -> people.getAdapter().getItemCount() == 3
                && column(people, R.id.tvPersonnelName).equals("דנה לוי יוסי כהן אלי מעליות"));

        TaskJobsTest.back(main, MaintenanceTaskFragment.class);
        click(screen(main, MaintenanceTaskFragment.class).findViewById(R.id.clPersonnel));
        RecyclerView again = screen(main, MaintenancePersonnelFragment.class).findViewById(R.id.rvPersonnel);
        waitFor("the people", () -> again.getChildCount() > 0);
        // The list opened again still has three rows, so none of the failed saves was stored.
        assertEquals(3, again.getAdapter().getItemCount());
        assertEquals("Responsible Handler Provider", column(again, R.id.tvPersonnelType));
        assertEquals("דנה לוי יוסי כהן אלי מעליות", column(again, R.id.tvPersonnelName));
    }
}
