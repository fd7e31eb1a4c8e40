/*
 * Runs the building-management screens end to end under Robolectric. Each test stores a session,
 * launches the app, and drives the buildings list, building hub, tenants, payments, properties and
 * providers screens by tapping views, typing into search boxes and fields, and answering system
 * requests. Assertions check both what the screens show and, through call, what the backend
 * stored. The helpers share the launched activity in main and idle the main looper after actions,
 * while waitFor polls conditions that depend on background replies. The fresh rule gives each test
 * a reseeded backend, so no test depends on another's edits.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.call;
import static stubs.AppStart.dialog;
import static stubs.AppStart.launch;
import static stubs.AppStart.shown;
import static stubs.AppStart.started;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.Payee;
import config.ConfigFixtures;
import il.co.lordezo.core.BuildingWebFragment;
import il.co.lordezo.core.DevicesFragment;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.manager_app.R;
import il.co.lordezo.manager_app.network.MyFirebaseMessagingService;
import stubs.AppStart;

/** The buildings jobs J5-J10, each run from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BuildingJobsTest {

    /**
     * The two seeded building names, used to tell which buildings a list currently shows.
     */
    private static final String B1 = "הרצל 12", B2 = "הנשיא 5";
    /**
     * Set by home; every helper reads views and fragments through it, so home must run first in
     * each test.
     */
    private Activity main;

    /** Each test starts on the seeded backend and leaves a fresh one to the tests after it. */
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    private FragmentManager fm() {
        return ((FragmentActivity) main).getSupportFragmentManager();
    }

    /**
     * Matches substrings over every text AppStart.texts collects from the activity, so part of a
     * row's text is enough.
     */
    private boolean shows(String text) {
        return texts(main).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * The credentials are stored before launch so the app opens already signed in, and the first
     * building's name appearing marks the list as loaded.
     */
    private void home(String email, String password) throws Exception {
        storeSession(email, password);
        main = launch();
        waitFor("the buildings", () -> shows(B1));
    }

    /**
     * A click runs its listener at once, but work posted to the main looper runs only on idle, so
     * each tap is followed by one.
     */
    private void tap(int id) throws Exception {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs the main looper's pending tasks, so posted UI work is finished before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scrolling first makes the RecyclerView bind the row; the view holder can appear only after a
     * layout pass, hence the wait.
     */
    private View row(int list, int position) throws InterruptedException {
        RecyclerView rv = main.findViewById(list);
        rv.scrollToPosition(position);
        waitFor("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks a row, waits until the shown fragment is of the expected class, and returns it cast
     * so its arguments can be read.
     */
    private <T extends Fragment> T open(int list, int position, Class<T> screen) throws Exception {
        row(list, position).performClick();
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(main)));
        return screen.cast(shown(main));
    }

    /** Opens the building's hub and waits for the data it hands to its screens. */
    private void hub(int position) throws Exception {
        // The hub's arguments hold the building object it was opened for. Its summary, items and
        // providers fill in through separate loads, and screens opened before then would see
        // missing data.
        Bundle args = open(R.id.rvBuildings, position, BuildingFragment.class).getArguments();
        Payee b = (Payee) args.getSerializable(BuildingFragment.BUILDING_KEY);
        waitFor("the building's data", () -> b.structure.summary != null && b.structure.items != null && b.getProviders() != null);
    }

    private <T extends Fragment> T hubRow(int id, Class<T> screen) throws Exception {
        tap(id);
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(main)));
        return screen.cast(shown(main));
    }

    private void back() {
        // Pops synchronously, so the previous fragment is back before idle runs its follow-up
        // work.
        fm().popBackStackImmediate();
        idle();
    }

    /**
     * Idles first so the options menu and its search action are built before the query is set.
     */
    private void search(String query) {
        idle();
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /** Answers the app's next permission request as the system's dialog does; returns how many were asked. */
    private int answerPermissions(int... results) {
        Intent asked;
        // Skips started activities until the permission request, because other intents, such as
        // the Bluetooth enable request peeked in j6, can sit ahead of it in the queue.
        do {
            asked = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction()));
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] grants = results;
        // A single result is applied to every requested permission, so answerPermissions(0) grants
        // all of them. Several results are used as given, one per permission in order. 0 is
        // PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        if (results.length == 1) {
            grants = new int[names.length];
            java.util.Arrays.fill(grants, results[0]);
        }
        // Echoes the asked names back with the results, matched by index, as the result of that
        // same intent.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
        idle();
        return names.length;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Checks the buildings list: the per-building counters, search narrowing, that search covers
     * the full list after returning from a building and after a pull-to-refresh, and that opening
     * a row titles the hub with its name.
     */
    @Test
    public void j5_buildingsSearchRefreshAndOpen() throws Exception {
        home("manager@portal.example", "manager123");
        // Each row's counter shows that building's service calls in the seed, two and one.
        assertEquals("2", text(row(R.id.rvBuildings, 0), R.id.tvCounter));
        assertEquals("1", text(row(R.id.rvBuildings, 1), R.id.tvCounter));
        search("הנשיא");
        waitFor("the search", () -> !shows(B1));
        // Back from a building opened from the narrowed list, the whole list is there to search.
        hub(0);
        back();
        search("הרצל");
        waitFor("the second search", () -> !shows(B2) && shows(B1));
        search("");
        waitFor("all buildings", () -> shows(B1) && shows(B2));

        // A new service call in bld2; pull-to-refresh shows its count, and search still covers the reloaded list.
        call("POST", "/maintenanceService/task", new JSONObject().put("buildingId", "bld2").put("isServiceCall", true));
        // Keeps the shown list fragment and then refreshes it as a pull gesture would; waiting for
        // a different instance shows that the reload replaced the screen.
        Fragment before = shown(main);
        ((BuildingsFragment) before).onRefresh();
        waitFor("the reload", () -> shown(main) != before && shows(B2));
        // The new service call raises the second building's counter from 1 to 2.
        assertEquals("2", text(row(R.id.rvBuildings, 1), R.id.tvCounter));
        search("הרצל");
        waitFor("the search after the reload", () -> !shows(B2));
        search("");
        waitFor("all buildings after the reload", () -> shows(B1) && shows(B2));

        open(R.id.rvBuildings, 1, BuildingFragment.class);
        assertTrue(main.getTitle().toString().startsWith(B2));
    }

    /**
     * Checks the hub: the open calls count, that each row is visible and opens its own screen
     * filtered to this building, the Bluetooth and permission path into the device screen, and
     * that a config push hides the maintenance row while the hub is open.
     */
    @Test
    public void j6_hubCountsRowsAndScreens() throws Exception {
        home("manager@portal.example", "manager123");
        hub(0);
        // (2) is the first building's open service calls, the same number as its list counter.
        waitFor("the open calls count", () -> shows("(2)"));
        int[] rows = {R.id.Tenants, R.id.PaymentsLayout, R.id.ServiceCallsLayout, R.id.MaintenanceLayout, R.id.SmartBuilding,
            R.id.BuildingPropertiesLayout, R.id.BuildingProvidersLayout};
        for (int id : rows) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        hubRow(R.id.Tenants, TenantsFragment.class);
        back();
        hubRow(R.id.PaymentsLayout, BuildingPaymentsFragment.class);
        back();
        // Service calls and maintenance both open MaintenanceFragment and are told apart by the
        // entries shown; the absence of the second building's name shows the filter.
        hubRow(R.id.ServiceCallsLayout, MaintenanceFragment.class);
        waitFor("this building's service calls", () -> shows("2001") && shows("2002") && !shows(B2));
        back();
        hubRow(R.id.MaintenanceLayout, MaintenanceFragment.class);
        waitFor("this building's tasks", () -> shows("מעלית") && shows("משאבת מים") && !shows(B2));
        back();
        hubRow(R.id.BuildingPropertiesLayout, BuildingPropertiesFragment.class);
        back();
        hubRow(R.id.BuildingProvidersLayout, BuildingProvidersFragment.class);
        back();

        // Smart building (the app's own start-up request answered first): Bluetooth switched on when
        // asked, all four permissions granted: one device screen.
        answerPermissions(0);
        tap(R.id.SmartBuilding);
        // Peeks rather than takes the intent, so it stays queued, and answerPermissions later
        // skips past it to the permission request.
        Intent enable = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Sets the adapter's state to match the OK result delivered next.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        // The second request asks for four permissions together, and all of them are granted here.
        assertEquals(4, answerPermissions(0, 0, 0, 0));
        waitFor("the device screen", () -> shown(main) instanceof DevicesFragment);
        // Two back-stack entries: the hub and the device screen above it.
        assertEquals(2, fm().getBackStackEntryCount());
        back();

        // A config push that turns maintenance off hides its row on the open hub.
        JSONObject config = new JSONObject(ConfigFixtures.sampleJson).getJSONObject("data");
        // Starts from the sample config and flips a single switch, so only maintenance changes.
        config.getJSONObject("mobileAppConfig").getJSONObject("maintenance").put("shouldEnableMaintenance", false);
        // Delivers the message straight to the messaging service, with the config JSON under
        // configData.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("server").addData("configData", config.toString()).build());
        waitFor("the config", () -> main.findViewById(R.id.MaintenanceLayout).getVisibility() == View.GONE);
        // Service calls stay visible, so the switch hides maintenance alone although both rows
        // open the same screen class.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ServiceCallsLayout).getVisibility());
    }

    /**
     * Checks the role and failure rules. A technician is refused payments with the config's
     * message and cannot edit apartments, a denied permission keeps the hub with an error, and
     * with no config loaded the payments tap falls back to a string resource.
     */
    @Test
    public void j6_rulesForOtherUsersAndRefusedPermissions() throws Exception {
        // A user without the payments role gets the config's message instead of the payments screen,
        // and sees apartments without the edit button.
        home("tech@portal.example", "tech123");
        hub(0);
        tap(R.id.PaymentsLayout);
        // The dialog's TITLE argument carries the message text, and this one comes from the config
        // fixture.
        assertEquals("אין הרשאת תשלומים", dialog(main, "MessageDialogFragment").getArguments().getString("TITLE"));
        dialog(main, "MessageDialogFragment").dismiss();
        idle();
        assertTrue(shown(main) instanceof BuildingFragment);
        hubRow(R.id.Tenants, TenantsFragment.class);
        open(R.id.rvTenants, 0, ApartmentFragment.class);
        // isShown is false when the edit button or any of its ancestors is hidden, so the check
        // holds whichever way the screen hides it.
        assertFalse(main.findViewById(R.id.fabEditContact).isShown());
        back();
        back();

        // A refused permission shows the error and opens no device screen.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Device support and an enabled adapter are set before the tap, unlike the enable-request
        // path in j6.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        answerPermissions(0);
        tap(R.id.SmartBuilding);
        // Only the second of the four permissions is denied, which is enough to keep the device
        // screen closed.
        answerPermissions(0, -1, 0, 0);
        assertEquals(main.getString(R.string.permission_error),
                ((DialogFragment) fm().findFragmentByTag("MessageDialogFragment")).getArguments().getString("TITLE"));
        assertTrue(shown(main) instanceof BuildingFragment);

        // Payments tapped while the app has no config (not loaded yet): the config's default message.
        dialog(main, "MessageDialogFragment").dismiss();
        idle();
        // Clearing the static config makes the tap happen as if no config had loaded yet.
        OxsManager.appConfig = null;
        tap(R.id.PaymentsLayout);
        assertEquals(main.getString(R.string.BODY), dialog(main, "MessageDialogFragment").getArguments().getString("TITLE"));
        assertTrue(shown(main) instanceof BuildingFragment);
    }

    /**
     * Checks the tenants search, the apartment's payer fields and contact intents, and editing the
     * main payer so that the change is stored on that payer only.
     */
    @Test
    public void j7_tenantsSearchCallEmailAndEdit() throws Exception {
        home("manager@portal.example", "manager123");
        hub(0);
        hubRow(R.id.Tenants, TenantsFragment.class);
        search("יעל");
        waitFor("the search", () -> shows("יעל מזרחי") && !shows("משה כהן"));
        open(R.id.rvTenants, 0, ApartmentFragment.class);
        assertEquals("יעל מזרחי", ((EditText) main.findViewById(R.id.etName)).getText().toString());
        back();
        // After coming back from an apartment, a new search must again cover all apartments, not
        // the previous result.
        search("משה");
        waitFor("a search over all apartments again", () -> shows("משה כהן") && !shows("יעל מזרחי"));
        search("");
        waitFor("all apartments", () -> shows("משה כהן") && shows("דוד פרץ"));

        // Apartment 2: its main payer (the owner, payerType 1) in the fields, the tenant (2) below, each with its type.
        open(R.id.rvTenants, 1, ApartmentFragment.class);
        assertEquals("רחל אברהם", ((EditText) main.findViewById(R.id.etName)).getText().toString());
        assertEquals("(Owner)", ((TextView) main.findViewById(R.id.tvTenantType)).getText().toString());
        assertTrue(shows("אבי שוכר (Tenant)"));
        tap(R.id.ivCallTenantMobile);
        // started takes the activity the tap launched, here a dialer intent, which needs no call
        // permission.
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:052-1110002", dial.getData().toString());
        tap(R.id.ivEMailTenant);
        assertEquals("rachel@portal.example", started(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The same button switches the screen into edit mode and, when tapped again, saves and
        // returns to the list.
        tap(R.id.fabEditContact);
        ((EditText) main.findViewById(R.id.etName)).setText("רחל לוי");
        ((EditText) main.findViewById(R.id.etMobile)).setText("052-9999999");
        tap(R.id.fabEditContact);
        waitFor("the list with the saved payer", () -> shown(main) instanceof TenantsFragment && shows("רחל לוי"));
        // Reads the backend's current-year apartments to confirm what the save wrote.
        JSONObject apt = call("GET", "/buildings/bld1/apartments/" + java.time.Year.now().getValue() + "", null).getJSONObject("data").getJSONArray("apartments").getJSONObject(1);
        JSONObject payer = apt.getJSONArray("payingEntities").getJSONObject(0).getJSONObject("payer");
        assertEquals("רחל לוי", payer.getString("firstName"));
        assertEquals("052-9999999", payer.getJSONObject("contactDetails").getString("mobilePhone"));
        // The tenant payer in the second slot is unchanged, so the save touched only the main
        // payer.
        assertEquals("אבי שוכר", apt.getJSONArray("payingEntities").getJSONObject(1).getJSONObject("payer").getString("firstName"));
    }

    /**
     * Checks the payment rows (status icon, debt matching the backend, main payer's name), the
     * credit card path to the web payment page and its reload after another screen, and the SMS
     * path, including a reply that arrives after the screen is left.
     */
    @Test
    public void j8_paymentsStatusCardAndSms() throws Exception {
        home("manager@portal.example", "manager123");
        hub(0);
        hubRow(R.id.PaymentsLayout, BuildingPaymentsFragment.class);
        waitFor("the rows", () -> shows("1. משה כהן"));
        // getCreatedFromResId tells which drawable was set, and the first apartment shows the paid
        // icon.
        assertEquals(R.drawable.ic_payed, shadowOf(((ImageView) row(R.id.rvTenants, 0).findViewById(R.id.ivPaymentStatus)).getDrawable()).getCreatedFromResId());
        View apt2 = row(R.id.rvTenants, 1);
        // Apartment 2's overdue months add up to the debt the backend holds for it.
        JSONObject apt12 = call("GET", "/buildings/bld1/apartments/" + java.time.Year.now().getValue(), null).getJSONObject("data")
                .getJSONArray("apartments").getJSONObject(1);
        assertEquals(apt12.getString("regularDebt"), text(apt2, R.id.tvMonthlyDebtsAmounts));
        // named after its main payer (the owner), whom the payment page below is for
        assertEquals("2. רחל אברהם", text(apt2, R.id.tvApartment));

        apt2.findViewById(R.id.ivPaymentStatus).performClick();
        // Each row's status icon opens the options dialog, and the method chosen there decides the
        // next step.
        dialog(main, "PaymentsOptionsDialogFragment").getView().findViewById(R.id.tvPaymentMethodCreditCard).performClick();
        waitFor("the payment page", () -> shown(main) instanceof il.co.lordezo.core.BuildingWebFragment);
        String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(AppStart.backend().baseUrl() + "/tenant/vaadPayment/bld1/pyr12", url);
        // The shadow WebView only records the address, so the page is fetched directly to check
        // that it answers 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // a drawer screen on top, then back: the page's view is made anew, for the same address
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_company_info, 0);
        waitFor("the company details", () -> !(shown(main) instanceof BuildingWebFragment));
        back();
        waitFor("the payment page again", () -> shown(main) instanceof BuildingWebFragment);
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        back();

        row(R.id.rvTenants, 2).findViewById(R.id.ivPaymentStatus).performClick();
        dialog(main, "PaymentsOptionsDialogFragment").getView().findViewById(R.id.tvPaymentMethodSendText).performClick();
        waitFor("the reply", () -> main.getString(R.string.send_payment_message_to_payer_success).equals(ShadowToast.getTextOfLatestToast()));
        // outbox holds the messages the backend was asked to send; the first is for the third
        // apartment, with its payer's phone and a payment link for that payer.
        JSONObject sent = AppStart.backend().store().outbox.get(0);
        assertEquals("apt13", sent.getString("apartment"));
        assertEquals("052-1110003", sent.getString("mobilePhone"));
        assertEquals(AppStart.backend().baseUrl() + "/tenant/vaadPayment/bld1/pyr13", sent.getString("link"));

        // Sent, then the screen left before the reply: the reply's toast still shows.
        int toasts = ShadowToast.shownToastCount();
        // The toast count was taken just before this second send, so the wait below needs a new
        // toast, not the earlier one with the same text.
        row(R.id.rvTenants, 2).findViewById(R.id.ivPaymentStatus).performClick();
        dialog(main, "PaymentsOptionsDialogFragment").getView().findViewById(R.id.tvPaymentMethodSendText).performClick();
        back();
        waitFor("the reply", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.send_payment_message_to_payer_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the properties screen: the seeded categories, the entrance code and insurance
     * dialogs, adding a category with a validated field, updating a field and deleting a category,
     * each confirmed against the backend.
     */
    @Test
    public void j9_propertiesDialogsAndCategories() throws Exception {
        home("manager@portal.example", "manager123");
        hub(0);
        hubRow(R.id.BuildingPropertiesLayout, BuildingPropertiesFragment.class);
        assertTrue(texts(main).containsAll(List.of("חוזה ניהול", "ביטוח רכוש משותף", "חדר מדרגות", "גינה")));
        tap(R.id.etEntranceCodes);
        // The dialog's MESSAGE argument lists each code after its name, with two tabs between
        // them.
        assertTrue(dialog(main, "MessageDialogFragmentWithTitleAndButton").getArguments().getString("MESSAGE").contains("לובי\t\t1234#"));
        dialog(main, "MessageDialogFragmentWithTitleAndButton").dismiss();
        idle();
        tap(R.id.etInsurance);
        assertTrue(dialog(main, "MessageDialogFragmentWithTitleAndButton").getArguments().getString("MESSAGE").contains("POL-7781"));
        dialog(main, "MessageDialogFragmentWithTitleAndButton").dismiss();
        idle();

        // A new category with one field; a field without its value shows the error.
        tap(R.id.fabAddNewProperty);
        waitFor("the editor", () -> shown(main) instanceof DetailedBuildingPropertyFragment);
        ((EditText) main.findViewById(R.id.etCategory)).setText("מחסן");
        ((EditText) main.findViewById(R.id.etFieldName)).setText("מפתח");
        // The first add, without a value, sets the error on the value box; the second add, with
        // the value filled in, goes through.
        tap(R.id.ivAddNewField);
        assertEquals(main.getString(R.string.field_must_be_filled_error), ((EditText) main.findViewById(R.id.etFieldInfo)).getError().toString());
        ((EditText) main.findViewById(R.id.etFieldInfo)).setText("אצל הוועד");
        tap(R.id.ivAddNewField);
        tap(R.id.fabSave);
        waitFor("the new category", () -> shown(main) instanceof BuildingPropertiesFragment && shows("מחסן"));
        // The new category is appended third, after the two seeded ones.
        JSONObject added = call("GET", "/buildingStructure/getExtraProperties/bld1", null).getJSONArray("data").getJSONObject(2);
        assertEquals("מחסן", added.getString("category"));
        assertEquals("אצל הוועד", added.getJSONArray("fields").getJSONObject(0).getString("value"));

        // Update a value of "גינה".
        open(R.id.rvBuildingProperties, 1, DetailedBuildingPropertyFragment.class);
        ((EditText) row(R.id.rvProperFields, 0).findViewById(R.id.etFieldInfo)).setText("ידנית");
        tap(R.id.fabSave);
        // Polls the backend, because the save completes asynchronously.
        waitFor("the update", () -> "ידנית".equals(uncheckedValue()));

        // Delete "חדר מדרגות" after the confirmation.
        row(R.id.rvBuildingProperties, 0).findViewById(R.id.ivDeleteProperty).performClick();
        // The delete goes ahead only after the confirmation alert's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> !shows("חדר מדרגות"));
        assertEquals(2, call("GET", "/buildingStructure/getExtraProperties/bld1", null).getJSONArray("data").length());
    }

    /**
     * Reads the first field value of the second category, turning checked exceptions into
     * AssertionError so the call can run inside waitFor's lambda.
     */
    private static String uncheckedValue() {
        try {
            return call("GET", "/buildingStructure/getExtraProperties/bld1", null).getJSONArray("data").getJSONObject(1)
                    .getJSONArray("fields").getJSONObject(0).getString("value");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks the providers screen: which contact actions each provider shows and the intents they
     * start, after one provider is first reduced to a landline.
     */
    @Test
    public void j10_buildingProvidersActions() throws Exception {
        home("manager@portal.example", "manager123");
        // prv2 keeps only a landline: no e-mail action, and call and WhatsApp use the landline.
        JSONObject prv2 = new JSONObject().put("_id", "prv2").put("name", "רון אינסטלציה").put("telephone", "03-3330002");
        // Saves the provider straight to the backend before the hub loads, so the screen reads the
        // changed record.
        call("PUT", "/sapakim/saveProvider", prv2);
        hub(0);
        hubRow(R.id.BuildingProvidersLayout, BuildingProvidersFragment.class);
        View eli = row(R.id.rvProviders, 0), ron = row(R.id.rvProviders, 1);
        eli.findViewById(R.id.clMain).performClick();
        assertTrue(shows("מעליות אלי בע\"מ - אלי מעליות") && shows("רון אינסטלציה"));
        for (int id : new int[] {R.id.ivPhone, R.id.ivWhatsApp, R.id.ivEmail}) {
            assertEquals(View.VISIBLE, eli.findViewById(id).getVisibility());
            assertEquals(id == R.id.ivEmail ? View.GONE : View.VISIBLE, ron.findViewById(id).getVisibility());
        }
        ron.findViewById(R.id.ivPhone).performClick();
        assertEquals("tel:03-3330002", started(main).getData().toString());
        eli.findViewById(R.id.ivPhone).performClick();
        assertEquals("tel:050-3330001", started(main).getData().toString());
        eli.findViewById(R.id.ivEmail).performClick();
        assertEquals("eli@portal.example", started(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        eli.findViewById(R.id.ivWhatsApp).performClick();
        Intent wa = started(main);
        assertEquals("com.whatsapp", wa.getPackage());
        // The WhatsApp link carries the mobile number in international form, with the dashes
        // dropped and the leading zero replaced by the 972 country code.
        assertTrue(wa.getData().toString().startsWith("https://api.whatsapp.com/send?phone=972503330001"));
    }
}
