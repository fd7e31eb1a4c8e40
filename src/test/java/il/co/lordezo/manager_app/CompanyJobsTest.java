/*
 * Drives four screens of the company menu from a logged-in launch, checking each change both on
 * screen and in the backend data read through AppStart.call. home() waits for the session's
 * suppliers and company, then for BuildingsFragment. That fragment replaces whatever shows once it
 * loads, so a screen opened earlier would vanish. open() taps a drawer item and waits for the
 * fragment type. rows() turns the provider list into "company / contact" lines and can click one
 * of them. provider() finds a provider in the backend so that saved edits can be checked there.
 */
package il.co.lordezo.manager_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.call;
import static stubs.AppStart.launch;
import static stubs.AppStart.shown;
import static stubs.AppStart.started;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.AboutFragment;
import app.ui.BuildingsFragment;
import app.ui.CompanyInfoFragment;
import app.ui.MaintenanceFragment;
import app.ui.PaymentSettingsFragment;
import app.ui.ProviderFragment;
import app.ui.ProvidersFragment;
import il.co.lordezo.core.OxsUtils;
import stubs.AppStart;

/** J11-J14: company providers, company info, about and app settings, each run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    private static FragmentActivity home() throws Exception {
        storeSession("manager@portal.example", "manager123");
        FragmentActivity main = (FragmentActivity) launch();
        // These static session fields are filled from the backend after launch; the provider
        // screens read them.
        waitFor("the company's providers", () -> OxsUtils.session.suppliers != null && OxsUtils.session.company != null);
        // The buildings' home screen, once loaded, replaces whatever shows; wait for it first.
        waitFor("the buildings", () -> shown(main) instanceof BuildingsFragment);
        return main;
    }

    /**
     * performIdentifierAction runs the item as a tap would, and the wait makes the returned
     * fragment the requested type.
     */
    private static Fragment open(FragmentActivity main, int item, Class<?> type) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(main)));
        return shown(main);
    }

    /**
     * Returns the first of cmp1's providers whose companyName matches exactly, or null. Callers
     * call getString on the result straight away, so a missing provider fails with a
     * NullPointerException.
     */
    private static JSONObject provider(String companyName) throws Exception {
        JSONArray all = call("GET", "/sapakim/getProviders/cmp1", null).getJSONObject("data").getJSONArray("providers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("companyName").equals(companyName)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Submit is false, so the list filters as it would while the user types.
     */
    private static void search(FragmentActivity main, String text) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    /** The rows' "company / contact" texts; a row whose company is `tap` is clicked. */
    private static String rows(FragmentActivity main, String tap) {
        // Only rows currently attached to the RecyclerView are read. Each row ends with a newline,
        // so a lone match reads as "X / Y\n". A tap of null clicks nothing, since equals(null) is
        // false.
        RecyclerView list = main.findViewById(R.id.rvProviders);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String company = ((TextView) list.getChildAt(i).findViewById(R.id.companyName)).getText().toString();
            out.append(company).append(" / ").append(((TextView) list.getChildAt(i).findViewById(R.id.contactName)).getText()).append("\n");
            if (company.equals(tap)) {
                list.getChildAt(i).performClick();
            }
        }
        return out.toString();
    }

    @Test
    public void j11_companyProviders() throws Exception {
        FragmentActivity main = home();
        open(main, R.id.nav_company_providers, ProvidersFragment.class);
        waitFor("the rows", () -> rows(main, null).contains("מעליות אלי בע\"מ / אלי מעליות"));

        search(main, "שי");
        // The search leaves one row, whose company name is empty; the next line taps it by passing
        // "".
        waitFor("the search", () -> rows(main, null).equals(" / שי תיקונים\n"));
        rows(main, "");
        waitFor("the provider", () -> shown(main) instanceof ProviderFragment);
        EditText company = main.findViewById(R.id.etCompanyName);
        Spinner professions = main.findViewById(R.id.spinnerProfessionList);
        assertEquals("050-3330004", ((EditText) main.findViewById(R.id.etContactMobilePhone)).getText().toString());
        waitFor("its profession", () -> "אינסטלטור".equals(professions.getSelectedItem()));
        // The form opens read-only; the first save-button click below switches it to editing.
        assertFalse(company.isEnabled());

        main.findViewById(R.id.ivCallProviderCell).performClick();
        assertEquals("tel:050-3330004", started(main).getData().toString());
        main.findViewById(R.id.ivEMailProvider).performClick();
        Intent email = started(main);
        assertArrayEquals(new String[] {"shai@portal.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.email_subject_company_provider) + " " + OxsUtils.session.company.name,
                email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Edit: an empty company name is refused; with one, the change reaches the backend and the list.
        main.findViewById(R.id.fabSaveProvider).performClick();
        assertTrue(company.isEnabled());
        main.findViewById(R.id.fabSaveProvider).performClick();
        // The second click, with the name still empty, sets an error and leaves the form editable.
        assertEquals(main.getString(R.string.service_provider_error_missing_company), company.getError().toString());
        assertTrue(company.isEnabled());
        company.setText("שי שירותים");
        professions.setSelection(1);
        // The selection reaches the spinner asynchronously, so this waits for it.
        waitFor("the choice", () -> "חשמלאי".equals(professions.getSelectedItem()));
        main.findViewById(R.id.fabSaveProvider).performClick();
        waitFor("the list", () -> shown(main) instanceof ProvidersFragment);
        waitFor("the reload", () -> rows(main, null).contains("שי שירותים / שי תיקונים"));
        // Spinner position 1 is stored on the backend as professionId prf2.
        assertEquals("prf2", provider("שי שירותים").getString("professionId"));

        // Add one: it is created on the backend, the list reloads with it and a search finds it.
        main.findViewById(R.id.fabAddProvider).performClick();
        waitFor("the new provider", () -> shown(main) instanceof ProviderFragment);
        ((EditText) main.findViewById(R.id.etCompanyName)).setText("גנן ירוק");
        ((EditText) main.findViewById(R.id.etContactName)).setText("דוד");
        main.findViewById(R.id.fabSaveProvider).performClick();
        waitFor("the reload", () -> rows(main, null).contains("גנן ירוק / דוד"));
        // The contact name is saved under the backend's name field.
        assertEquals("דוד", provider("גנן ירוק").getString("name"));
        search(main, "ירוק");
        waitFor("the search", () -> rows(main, null).equals("גנן ירוק / דוד\n"));

        // Found by search, the saved provider shows its saved profession; back, the whole list shows again.
        search(main, "שי שירותים");
        waitFor("the search", () -> rows(main, null).equals("שי שירותים / שי תיקונים\n"));
        rows(main, "שי שירותים");
        waitFor("the provider", () -> shown(main) instanceof ProviderFragment);
        Spinner saved = main.findViewById(R.id.spinnerProfessionList);
        waitFor("its profession", () -> "חשמלאי".equals(saved.getSelectedItem()));
        main.onBackPressed();
        int all = call("GET", "/sapakim/getProviders/cmp1", null).getJSONObject("data").getJSONArray("providers").length();
        // Worked split: "a / b\nc / d\n".split("\n") has length 2, because Java drops trailing
        // empty strings. The row count therefore equals the number of providers the backend holds.
        waitFor("the whole list", () -> rows(main, null).split("\n").length == all);

        // Opened before the professions have come, a provider with a profession still shows its form.
        OxsUtils.session.professions = null;
        rows(main, "שי שירותים");
        waitFor("the provider", () -> shown(main) instanceof ProviderFragment);
        assertEquals("שי שירותים", ((EditText) main.findViewById(R.id.etCompanyName)).getText().toString());
    }

    @Test
    public void j12_companyInfo() throws Exception {
        FragmentActivity main = home();
        open(main, R.id.nav_company_info, CompanyInfoFragment.class);
        // Pairs of view id name and expected text, looked up through getIdentifier so one loop can
        // check each value and that the field is read-only.
        String[][] fields = {{"etMobilePhone", "050-5550002"}, {"etExtraPhone", "03-5550003"},
            {"etEMail", "office@portal.example"}, {"etFax", "03-5550001"}};
        for (String[] f : fields) {
            EditText field = main.findViewById(main.getResources().getIdentifier(f[0], "id", main.getPackageName()));
            assertEquals(f[0], f[1], field.getText().toString());
            assertFalse(field.isEnabled());
        }
        ImageView logo = main.findViewById(R.id.ivLogo);
        waitFor("the logo", () -> logo.getDrawable() instanceof BitmapDrawable);
        // The logo arrives asynchronously, so this waits for a bitmap first; the decoded logo is
        // 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        main.findViewById(R.id.ivCallMobile).performClick();
        assertEquals("tel:050-5550002", started(main).getData().toString());
        main.findViewById(R.id.ivCallExtraPhone).performClick();
        assertEquals("tel:03-5550003", started(main).getData().toString());
        main.findViewById(R.id.ivEMail).performClick();
        assertArrayEquals(new String[] {"office@portal.example"}, started(main).getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The first click enables editing and the second saves and locks the fields again.
        main.findViewById(R.id.fabEditCompanyInfo).performClick();
        EditText fax = main.findViewById(R.id.etFax);
        fax.setText("03-5559999");
        main.findViewById(R.id.fabEditCompanyInfo).performClick();
        assertFalse(fax.isEnabled());
        // The message dialog is the sign that the save has finished; only then is the backend
        // read.
        waitFor("the save", () -> main.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment") != null);
        JSONObject saved = call("GET", "/companies/cmp1", null).getJSONObject("data").getJSONObject("contactDetails");
        assertEquals("03-5559999", saved.getString("fax"));
        // Fields left alone keep their values after the save.
        assertEquals("050-5550002", saved.getString("mobilePhone"));
        assertEquals("office@portal.example", saved.getString("email"));
    }

    @Test
    public void j13_about() throws Exception {
        FragmentActivity main = home();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        waitFor("the about dialog", () -> main.getSupportFragmentManager().findFragmentByTag("AboutDialogFragment") instanceof AboutFragment);
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AboutDialogFragment");
        TextView info = about.getDialog().findViewById(R.id.tvInfo);
        // The text is printed as the assertion's message, so a failure shows what the dialog
        // actually contains.
        assertTrue(info.getText().toString(), info.getText().toString().contains("BASE_URL: " + AppStart.backend().baseUrl() + "\nAPI_URL: " + OxsUtils.apiPath));

        // The app's start has already written this log file, so it exists before the delete.
        File log = new File(main.getFilesDir(), main.getString(R.string.oxs_throbles_log));
        assertTrue(log.exists());
        about.getDialog().findViewById(R.id.ivDeleteLog).performClick();
        assertFalse(log.exists());
        assertEquals(main.getString(R.string.log_delete_success), ShadowToast.getTextOfLatestToast());

        about.getDialog().findViewById(R.id.ivAdminMode).performClick();
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("guess");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "WRONG PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(OxsUtils.adminMode);
        assertEquals("ADMIN MODE: false", ((TextView) about.getDialog().findViewById(R.id.tvAdminMode)).getText().toString());
    }

    @Test
    public void j14_appSettings() throws Exception {
        FragmentActivity main = home();
        PaymentSettingsFragment settings = (PaymentSettingsFragment) open(main, R.id.nav_app_setting, PaymentSettingsFragment.class);
        // These are the three preference summaries before any change.
        waitFor("the summaries", () -> texts(main).containsAll(List.of("Open", "All", "Show")));

        RecyclerView list = settings.getListView();
        // Finds the malfunctions-types row by its title and clicks it to open the choice dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString()
                    .equals(main.getString(R.string.prefs_malfunctions_types_title))) {
                list.getChildAt(i).performClick();
            }
        }
        // The tag the androidx preference fragment uses for its dialog fragment.
        String tag = "androidx.preference.PreferenceFragment.DIALOG";
        waitFor("the choices", () -> settings.getParentFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment choice = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag(tag);
        ListView entries = ((AlertDialog) choice.getDialog()).getListView();
        assertEquals(3, entries.getCount());
        assertEquals("Open and closed", entries.getItemAtPosition(2));
        // Picking entry 1 stores the value "1" and changes the summary to Closed.
        entries.performItemClick(null, 1, 1);
        waitFor("the summary", () -> texts(main).contains("Closed"));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.app_prefs_key_malfunctions_types), null));
        // A setting this screen does not show, written while it is open, leaves it as it is.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("other_setting", "x").commit();
        assertTrue(texts(main).containsAll(List.of("Closed", "All", "Show")));

        // The service-call list now asks the backend for closed calls only.
        open(main, R.id.nav_serviceCalls, MaintenanceFragment.class);
        // 2003 is the only closed call in the data; the other numbers must not appear.
        waitFor("the closed call", () -> String.join(" ", texts(main)).contains("2003"));
        String shown = String.join(" ", texts(main));
        assertFalse(shown, shown.contains("2001") || shown.contains("2002") || shown.contains("2004"));
        // Reopening the settings shows the stored choice, so it survives leaving the screen.
        open(main, R.id.nav_app_setting, PaymentSettingsFragment.class);
        waitFor("the kept choice", () -> texts(main).containsAll(List.of("Closed", "All", "Show")));
    }
}
