/*
 * Runs the app's entry flows under Robolectric: launching MainActivity with and without a stored
 * session, logging in through LoginActivity, logging out from the drawer footer or through a
 * logout the server forces, and using every drawer item. Each test begins from the state the
 * freshApp rule resets. A test that needs a logged-in user stores a session with storeSession
 * before it calls launch. Backend answers arrive on the main looper asynchronously, so every check
 * that depends on them polls with waitFor. The logout checks read the static OxsUtils.session and
 * the stored authorization string. The login result reaches the launching activity only through
 * returnResult.
 */
package il.co.lordezo.manager_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.answered;
import static stubs.AppStart.launch;
import static stubs.AppStart.returnResult;
import static stubs.AppStart.shown;
import static stubs.AppStart.startedForResult;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ui.AboutFragment;
import app.ui.BuildingsFragment;
import app.ui.CompanyInfoFragment;
import app.ui.MaintenanceFragment;
import app.ui.PaymentSettingsFragment;
import app.ui.ProvidersFragment;
import config.ConfigFixtures;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.network.MyFirebaseMessagingService;
import stubs.AppStart;

/** The start, login, logout and drawer jobs, each run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * The rule resets the app between tests, so a stored session or a backend flag from one test
     * does not reach the next. j3 still clears setForceLogout itself in a finally block, so that
     * even a failed assertion cannot leave it set.
     */
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    /**
     * Seeded account that storeSession pairs with the password manager123, so the tests can skip
     * the login screen.
     */
    private static final String EMAIL = "manager@portal.example";
    /**
     * A building name from the seeded data. Its appearance in any view text is the sign that the
     * buildings list has loaded.
     */
    private static final String BUILDING = "הרצל 12";

    /**
     * Matches with contains rather than equals, so a row whose text carries the name with more
     * around it still counts.
     */
    private static boolean showsBuildings(Activity home) {
        return texts(home).stream().anyMatch(t -> t.contains(BUILDING));
    }

    @Test
    public void j1_startOpensLoginOrHome() throws Exception {
        // With no stored session, MainActivity at once starts LoginActivity for a result instead
        // of showing home.
        Activity main = launch();
        assertTrue(startedForResult(main) instanceof LoginActivity);

        // With a session stored, the second launch starts no login activity and goes straight to
        // home.
        storeSession(EMAIL, "manager123");
        Activity home = launch();
        assertNull(startedForResult(home));
        // The list loads asynchronously, so the test waits for the building's text before it
        // checks which fragment is shown.
        waitFor("the buildings", () -> showsBuildings(home));
        assertTrue(shown(home) instanceof BuildingsFragment);
    }

    @Test
    public void j2_login() throws Exception {
        Activity main = launch();
        // startedForResult returns the LoginActivity that main launched, so both activities are
        // live: the login screen is driven while main's drawer menu is checked.
        Activity login = startedForResult(main);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Company info stays hidden until a user is logged in. The same menu object is checked
        // again at the end, once login has made the item visible.
        assertFalse(menu.findItem(R.id.nav_company_info).isVisible());
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        // With both fields empty, the click only sets field errors: a required-field error on the
        // email and an invalid-password error on the password.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertEquals("/mobile/api", OxsUtils.apiPath);

        email.setText(EMAIL);
        password.setText("wrong");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A wrong password reaches the server, and its error text comes back as a toast. The login
        // activity stays open for another try.
        waitFor("the server's error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        password.setText("manager123");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A correct login finishes LoginActivity with RESULT_OK. returnResult hands that result to
        // main, which then loads the buildings.
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        returnResult(login, main);
        waitFor("the buildings", () -> showsBuildings(main));
        // The item becomes visible in the same Menu instance read before the login, so the drawer
        // is updated in place.
        assertTrue(menu.findItem(R.id.nav_company_info).isVisible());
    }

    @Test
    public void j3_logoutFromFooterAndForced() throws Exception {
        storeSession(EMAIL, "manager123");
        Activity main = launch();
        // Waiting for the buildings makes sure the session is in use before the logout.
        waitFor("the buildings", () -> showsBuildings(main));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation so that the footer button is in place for the
        // click. Logout empties the stored authorization, which loadString then returns as ""
        // (here the default), nulls the session and starts login again.
        main.findViewById(R.id.btnLogOut).performClick();
        assertEquals("", OxsUtils.loadString(main, "authorization", ""));
        assertNull(OxsUtils.session);
        assertTrue(startedForResult(main) instanceof LoginActivity);

        // From this point every backend answer reports a forced logout. The finally block turns
        // this off again even when an assertion fails.
        AppStart.backend().store().setForceLogout(true);
        try {
            storeSession(EMAIL, "manager123");
            Activity forced = launch();
            // Launched with a stored session, the app learns of the forced logout from a backend
            // answer. It then drops the session and the stored authorization and starts login.
            waitFor("the forced logout", () -> OxsUtils.session == null);
            Activity login = startedForResult(forced);
            assertTrue(login instanceof LoginActivity);
            assertEquals("", OxsUtils.loadString(forced, "authorization", ""));

            // a login while the server still forces the logout: the config's answer ends the session before the buildings'
            ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
            ((EditText) login.findViewById(R.id.password)).setText("manager123");
            login.findViewById(R.id.email_sign_in_button).performClick();
            // the main thread one task at a time, so that the result is back before the config's answer, as on a device
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Runs main-looper tasks one at a time, sleeping 5 ms whenever the looper is idle,
            // until login finishes or 30000 ms pass. Running the whole queue at once could deliver
            // the config answer before the login result, which would reverse the order this part
            // checks.
            for (long end = System.currentTimeMillis() + 30000; !login.isFinishing() && System.currentTimeMillis() < end; ) {
                if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
            }
            // The login result reaches forced first. answered() then lets the pending config
            // answer arrive, and that answer ends the new session, so the session is null again
            // and login is started once more.
            returnResult(login, forced);
            answered();
            assertNull(OxsUtils.session);
            assertTrue(startedForResult(forced) instanceof LoginActivity);
        } finally {
            // Turns the forced logout off even when the test fails above.
            AppStart.backend().store().setForceLogout(false);
        }
    }

    @Test
    public void j4_drawerOpensEachScreenAndFollowsFlags() throws Exception {
        storeSession(EMAIL, "manager123");
        Activity main = launch();
        waitFor("the buildings", () -> showsBuildings(main));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        Menu menu = drawer.getMenu();

        // Pairs each drawer item id with the fragment class it must show. Service calls and
        // maintenance both map to MaintenanceFragment, so the wait also needs a new fragment
        // instance (shown != before), not only the class. Home comes last, so the loop ends back
        // on the buildings.
        Object[][] items = {{R.id.nav_serviceCalls, MaintenanceFragment.class}, {R.id.nav_maintenance, MaintenanceFragment.class},
            {R.id.nav_company_info, CompanyInfoFragment.class}, {R.id.nav_app_setting, PaymentSettingsFragment.class},
            {R.id.nav_company_providers, ProvidersFragment.class}, {R.id.nav_home, BuildingsFragment.class}};
        for (Object[] item : items) {
            // Every item in the table must be visible for this manager before it is tapped.
            assertTrue(menu.findItem((int) item[0]).isVisible());
            Fragment before = shown(main);
            menu.performIdentifierAction((int) item[0], 0);
            // item[1] + "" turns the class into its string form for the waitFor label.
            waitFor(item[1] + "", () -> shown(main) != before && ((Class<?>) item[1]).isInstance(shown(main)));
        }
        // About opens as a dialog fragment found by its tag, not as the screen that shown returns.
        menu.performIdentifierAction(R.id.nav_about, 0);
        waitFor("the about dialog", () -> ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("AboutDialogFragment") instanceof AboutFragment);

        // A config push that turns service calls off hides that item (after any config answer of the app's own, which would undo it).
        answered();
        // Takes the data object of the sample config and switches service calls off. It then
        // delivers the config through the messaging service as a configData push, and the service
        // applies it to the open menu.
        JSONObject config = new JSONObject(ConfigFixtures.sampleJson).getJSONObject("data");
        config.getJSONObject("mobileAppConfig").getJSONObject("serviceCalls").put("shouldEnableServiceCalls", false);
        RemoteMessage push = new RemoteMessage.Builder("server").addData("configData", config.toString()).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        waitFor("the menu update", () -> !menu.findItem(R.id.nav_serviceCalls).isVisible());
        // Only the service-calls item hides. Maintenance stays visible, so each item follows its
        // own flag.
        assertTrue(menu.findItem(R.id.nav_maintenance).isVisible());

        // A user without the company-settings permission does not see company info.
        storeSession("tech@portal.example", "tech123");
        // The menu is checked straight after launch, without waiting for any screen: for this user
        // company info is already hidden while home stays visible.
        Activity tech = launch();
        NavigationView techDrawer = tech.findViewById(R.id.nav_view);
        assertFalse(techDrawer.getMenu().findItem(R.id.nav_company_info).isVisible());
        assertTrue(techDrawer.getMenu().findItem(R.id.nav_home).isVisible());
    }
}
