package il.co.lordezo.manager_app;

import static il.co.lordezo.manager_app.TaskJobsTest.back;
import static il.co.lordezo.manager_app.TaskJobsTest.click;
import static il.co.lordezo.manager_app.TaskJobsTest.home;
import static il.co.lordezo.manager_app.TaskJobsTest.openFromHub;
import static il.co.lordezo.manager_app.TaskJobsTest.openRow;
import static il.co.lordezo.manager_app.TaskJobsTest.pick;
import static il.co.lordezo.manager_app.TaskJobsTest.row;
import static il.co.lordezo.manager_app.TaskJobsTest.shown;
import static il.co.lordezo.manager_app.TaskJobsTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import app.ui.MaintenanceTaskFragment;
import app.ui.SpecificLogFragment;
import stubs.AppStart;

/** The task-section jobs (J17 details, J18 logs, J19 personnel), run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskSectionsJobsTest {

    @Before
    @After
    public void freshBackend() throws Exception {
        new TaskJobsTest().freshBackend();
    }

    static Fragment section(Activity main, String list, String row, int section, Class<?> screen) throws Exception {
        RecyclerView rows = openFromHub(main, "הרצל 12", list.equals("calls") ? R.id.btnMalfunctions : R.id.btnMaintenancePlans);
        openRow(main, rows, row, MaintenanceTaskFragment.class);
        click(shown(main).getView().findViewById(section));
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(main)) && shown(main).getView() != null);
        return shown(main);
    }

    static void select(View spinner, String value) throws InterruptedException {
        Spinner s = (Spinner) spinner;
        for (int i = 0; i < s.getCount(); i++) {
            if (value.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                waitFor("the selection", () -> true);
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    static Intent started(Activity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getAction().equals(Intent.ACTION_CHOOSER) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    static void menu(int item) {
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    static void confirm(Activity main) throws Exception {
        click(TaskJobsTest.dialog(main, "MessageDialogFragmentWithTitleAndPosAndNegButtons").getView().findViewById(R.id.btnPositive));
    }

    static View writeLog(Activity main, String text) throws Exception {
        waitFor("the log editor", () -> shown(main) instanceof SpecificLogFragment && shown(main).getView() != null);
        ((EditText) shown(main).getView().findViewById(R.id.etLog)).setText(text);
        click(shown(main).getView().findViewById(R.id.fabSaveLog));
        waitFor("the logs", () -> shown(main) instanceof MaintenanceLogsFragment && shown(main).getView() != null);
        RecyclerView list = shown(main).getView().findViewById(R.id.rvLogs);
        waitFor("the log " + text, () -> row(list, text) != null);
        return row(list, text);
    }

    @Test
    public void j18_logsAddEditDelete() throws Exception {
        Activity main = home();
        View logs = section(main, "calls", "2002", R.id.clLogs, MaintenanceLogsFragment.class).getView();
        assertEquals(View.VISIBLE, logs.findViewById(R.id.tvNotFoundMsg).getVisibility());
        assertEquals(main.getString(R.string.service_call_logs_not_found_msg), ((TextView) logs.findViewById(R.id.tvNotFoundMsg)).getText().toString());

        click(logs.findViewById(R.id.fabAddLog));
        writeLog(main, "הוזמן חשמלאי");
        JSONObject added = TaskJobsTest.saved("2002", "bld1", t -> t.getJSONObject("treatment").getJSONArray("log").length() == 1)
                .getJSONObject("treatment").getJSONArray("log").getJSONObject(0);
        assertEquals("הוזמן חשמלאי", added.getString("text"));

        RecyclerView list = shown(main).getView().findViewById(R.id.rvLogs);
        click(row(list, "הוזמן חשמלאי").findViewById(R.id.ivMenu));
        menu(R.id.edit);
        View edited = writeLog(main, "החשמלאי החליף את הנורה");
        JSONObject log = TaskJobsTest.saved("2002", "bld1", t -> t.getJSONObject("treatment").getJSONArray("log").getJSONObject(0)
                .getString("text").equals("החשמלאי החליף את הנורה")).getJSONObject("treatment").getJSONArray("log").getJSONObject(0);
        assertEquals(added.getString("_id"), log.getString("_id"));

        click(edited.findViewById(R.id.ivMenu));
        menu(R.id.delete);
        confirm(main);
        TaskJobsTest.saved("2002", "bld1", t -> t.getJSONObject("treatment").getJSONArray("log").length() == 0);
        waitFor("the empty-state message", () -> shown(main).getView().findViewById(R.id.tvNotFoundMsg).getVisibility() == View.VISIBLE);
    }

    static String ids(JSONObject task, String type) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray list = task.getJSONObject("personnel").getJSONArray(type);
        for (int i = 0; i < list.length(); i++) {
            b.append(list.getJSONObject(i).getJSONObject(type).getString("_id")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void j19_personnelListAddDeleteAndContact() throws Exception {
        Activity main = home();
        View screen = section(main, "tasks", "מעלית", R.id.clPersonnel, MaintenancePersonnelFragment.class).getView();
        RecyclerView list = screen.findViewById(R.id.rvPersonnel);
        waitFor("the people", () -> list.getChildCount() == 3);
        assertEquals("Responsible דנה לוי Handler יוסי כהן Provider אלי מעליות", String.join(" ", texts(main)).replaceAll(".*?(Responsible)", "$1")
                .replaceAll(" (050|manager|tech|eli)\\S*", ""));

        View provider = row(list, "אלי מעליות");
        click(provider.findViewById(R.id.ivPhone));
        assertEquals("tel:050-3330001", started(main).getDataString());
        click(provider.findViewById(R.id.ivWhatsApp));
        assertTrue(started(main).getDataString().startsWith("https://api.whatsapp.com/send?phone=972503330001&text="));
        click(provider.findViewById(R.id.ivEmail));
        assertEquals("eli@portal.example", started(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // add a provider: type, then person
        click(screen.findViewById(R.id.fabAddPersonnel));
        waitFor("the new person screen", () -> shown(main) instanceof NewMaintenancePersonnelFragment && shown(main).getView() != null);
        View add = shown(main).getView();
        select(add.findViewById(R.id.spinnerPersonnelTypes), "Provider");
        select(add.findViewById(R.id.spinnerPersonnelList), "רון אינסטלציה");
        assertEquals("050-3330002", ((TextView) add.findViewById(R.id.tvPhone1)).getText().toString());
        click(add.findViewById(R.id.fabSavePersonnel));
        waitFor("the personnel", () -> shown(main) instanceof MaintenancePersonnelFragment && shown(main).getView() != null);
        assertEquals("prv1 prv2", ids(TaskJobsTest.saved("1001", "bld1", t -> ids(t, "provider").contains("prv2")), "provider"));
        RecyclerView people = shown(main).getView().findViewById(R.id.rvPersonnel);
        waitFor("the new provider", () -> people.getAdapter().getItemCount() == 4);
        people.scrollBy(0, 1000);
        waitFor("the new provider", () -> row(people, "רון אינסטלציה") != null);
        people.scrollBy(0, -1000);

        // delete the handler after confirmation
        click(row(people, "יוסי כהן").findViewById(R.id.ivMenu));
        menu(R.id.delete);
        confirm(main);
        JSONObject t = TaskJobsTest.saved("1001", "bld1", x -> ids(x, "handling").isEmpty());
        assertEquals("usr1", ids(t, "responsible"));
        waitFor("the handler to go", () -> row(people, "יוסי כהן") == null && people.getChildCount() == 3);
    }

    @Test
    public void j17_serviceCallDetailsShownAndEdited() throws Exception {
        Activity main = home();
        // a floor with an empty name, which the location options leave out
        Map<String, JSONObject> buildings = ReflectionHelpers.getField(AppStart.backend().store(), "buildings");
        JSONArray floors = new JSONArray().put(new JSONObject().put("_id", "flr0").put("name", ""));
        JSONArray seeded = buildings.get("bld1").getJSONArray("floors");
        for (int i = 0; i < seeded.length(); i++) {
            floors.put(seeded.get(i));
        }
        buildings.get("bld1").put("floors", floors);

        View details = section(main, "calls", "2001", R.id.clStatus, ServiceCallDetailsFragment.class).getView();
        assertTrue(texts(main).containsAll(Arrays.asList("נזילה בחדר המדרגות", "קומה 1", "אינסטלציה", "משאבת מים", "דחופה", "רחל אברהם")));
        View reporter = details.findViewById(R.id.clReporter);
        click(reporter.findViewById(R.id.ivPhone));
        assertEquals("tel:052-1110002", started(main).getDataString());
        click(reporter.findViewById(R.id.ivWhatsApp));
        Intent whatsApp = started(main);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("https://api.whatsapp.com/send?phone=972521110002&text="));
        click(reporter.findViewById(R.id.ivEmail));
        assertEquals("rachel@portal.example", started(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // edit: another reporter first (the picker's return redraws the form), then the other fields
        click(details.findViewById(R.id.fabIcon));
        click(reporter.findViewById(R.id.ivMenu));
        menu(R.id.delete);
        click(details.findViewById(R.id.clAddReporter));
        waitFor("the reporter picker", () -> shown(main) instanceof PersonnelOrReporterFragment && shown(main).getView() != null);
        View picker = shown(main).getView();
        select(picker.findViewById(R.id.spinnerTypes), "חברת ניהול");
        select(picker.findViewById(R.id.spinnerList), "יוסי כהן");
        click(picker.findViewById(R.id.fabSave));
        waitFor("the details", () -> shown(main) instanceof ServiceCallDetailsFragment && shown(main).getView() != null);
        View form = shown(main).getView();
        ((EditText) form.findViewById(R.id.etFullDescription)).setText("נזילה בקומת הגג");
        pick(form.findViewById(R.id.calendarView), 2);
        select(form.findViewById(R.id.flLocation).findViewById(R.id.spinner), "גג");
        select(form.findViewById(R.id.flFacilityType).findViewById(R.id.spinner), "חשמל");
        select(form.findViewById(R.id.flFacility).findViewById(R.id.spinner), "לוח חשמל");
        select(form.findViewById(R.id.flUrgency).findViewById(R.id.spinner), "רגילה");
        click(form.findViewById(R.id.fabIcon));
        waitFor("the task screen", () -> shown(main) instanceof MaintenanceTaskFragment);
        JSONObject saved = TaskJobsTest.saved("2001", "bld1", t -> t.getJSONObject("serviceCallData").getString("description").equals("נזילה בקומת הגג"));
        assertEquals("flr3", saved.getJSONObject("floorId").getString("_id"));
        assertEquals("fcat3", saved.getJSONObject("facilityCategory").getString("_id"));
        assertEquals("fac3", saved.getJSONObject("facility").getString("_id"));
        JSONObject data = saved.getJSONObject("serviceCallData");
        assertEquals("נזילה בקומת הגג", data.getString("description"));
        assertEquals(false, data.getBoolean("isPriority"));
        assertEquals("usr2", data.getJSONObject("reportedBy").getString("entityId"));
        assertEquals("company", data.getJSONObject("reportedBy").getString("entity"));
        assertTrue(saved.has("executionDate"));
    }
}
