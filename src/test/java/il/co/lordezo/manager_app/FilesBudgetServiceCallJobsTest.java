/*
 * Drives the app under Robolectric from a stored session through three jobs on maintenance task
 * 1001 and on new service calls: the task's photos and documents, its budget, and the service-call
 * form with its pickers, camera and calendar. Each test reaches its screen through the drawer and
 * lists with small helpers that click, type and poll until a fragment shows or a list has laid
 * out. It then checks the screen, and reads the backend's JSON through call() to confirm what was
 * saved. The system's parts are played by the test: picker and camera results are handed back
 * through the shadow activity, and download requests are fetched and announced by broadcast. The
 * activity kept in main is set before each test and shared by every helper.
 */
package il.co.lordezo.manager_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.answered;
import static stubs.AppStart.call;
import static stubs.AppStart.dialog;
import static stubs.AppStart.launch;
import static stubs.AppStart.shown;
import static stubs.AppStart.storeSession;
import static stubs.AppStart.texts;
import static stubs.AppStart.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.ui.BuildingFragment;
import app.ui.MaintenanceFragment;
import app.ui.MaintenanceTaskFragment;
import stubs.AppStart;

/**
 * A task's photos and documents (J20), its budget (J21) and a new service call (J22), run from the app's start against
 * the stand-in backend. The picker's, camera's and download manager's parts are played as the system plays them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the task sections' lists need the room
public class FilesBudgetServiceCallJobsTest {

    /**
     * The maintenance row's title for task 1001; openSection finds the task's row by this text.
     */
    private static final String ELEVATOR = "מעלית - בדיקה תקופתית"; // task 1001
    /**
     * The launched activity; every helper looks views up in it and reads its started intents, so
     * it must be set before any test step runs.
     */
    private Activity main;

    /** Each test starts on the seeded backend and leaves a fresh one to the tests after it. */
    @Rule
    public final TestRule fresh = AppStart.freshApp();

    /**
     * Storage and the file provider's cache are reset before launch, so the app sees this test's
     * directories from its first use of them.
     */
    @Before
    public void home() throws Exception {
        // shared storage as on a device, Downloads under its root (Robolectric keeps the two apart)
        Path storage = Files.createTempDirectory("storage");
        // External storage and its public directory are set to the same temp folder, so the
        // download manager's destinations and the provider's roots share one tree.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Download destinations under the public directory therefore land where file(), download()
        // and the content resolver can all reach them.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // a fresh process: the file provider finds its roots anew
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Stores the session before launch, so the app opens past sign-in and goes straight to the
        // buildings.
        storeSession("manager@portal.example", "manager123");
        main = launch();
        // The buildings list holding this address shows that the session was accepted and the
        // first screen has its data.
        waitFor("the buildings", () -> texts(main).stream().anyMatch(t -> t.contains("הרצל 12")));
    }

    /**
     * Waits until the fragment reported by AppStart.shown is of this class and has built its view,
     * so that later findViewById calls find its widgets.
     */
    private void screen(Class<?> type) throws InterruptedException {
        // The class's simple name only labels the wait.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).getView() != null);
    }

    /**
     * Fails at once if the view has no click listener, because performClick then returns false.
     */
    private void click(int id) throws InterruptedException {
        assertTrue(main.findViewById(id).performClick());
        // The condition already holds, so this wait passes on its first check; any settling it
        // gives comes from waitFor itself.
        waitFor("the click", () -> true);
    }

    /**
     * Sets the text directly, so text watchers run but no key events are sent.
     */
    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** The row of the list showing this text (any row for null), once the list shows its data; null if none. */
    private View row(int list, String text) {
        // Returns null while the list is missing or still has adapter changes or a layout pending.
        // A poll therefore never matches, or misses, a row that is about to change.
        RecyclerView rv = main.findViewById(list);
        // Because of this, a null result may mean "not laid out yet", and callers that wait for a
        // row to go also wait for another row to be present.
        if (rv == null || rv.hasPendingAdapterUpdates() || rv.isLayoutRequested()) {
            return null;
        }
        // Only the attached children are searched, so rows scrolled off screen are not found; the
        // class's screen size leaves room for the task lists.
        for (int i = 0; i < rv.getChildCount(); i++) {
            // A null text matches the first child, which j22 uses to get any photo row.
            if (text == null || find(rv.getChildAt(i), text) != null) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view under this one that shows the text; null if none. */
    private static View find(View v, String text) {
        // The check is depth-first: a TextView whose text contains the string is returned before
        // its children are looked at.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        View found = null;
        // The loop stops at the first match, and a view that is not a group has no children to
        // search.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /**
     * Counts the adapter's items, including rows not laid out; it throws if the list is absent or
     * has no adapter yet.
     */
    private int count(int list) {
        return ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount();
    }

    /** Picks an entry of a row's popup menu. */
    private void menu(View row, int item) {
        // Opening the row's menu button lets the shadow record the popup, and the latest popup is
        // then taken as this row's.
        row.findViewById(R.id.ivMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item's listener is called directly with the item found by id, as a tap on that
        // entry would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private void confirm() throws InterruptedException {
        // The confirmation dialog is found by this fragment name, and its positive button is
        // pressed.
        dialog(main, "MessageDialogFragmentWithTitleAndPosAndNegButtons").requireView().findViewById(R.id.btnPositive).performClick();
    }

    private void message(int id) throws InterruptedException {
        // Delegates to TaskJobsTest.messageShown with the resolved string, so these tests check
        // messages the same way as the task tests.
        TaskJobsTest.messageShown(main, main.getString(id));
    }

    private void select(Spinner spinner, int position) throws InterruptedException {
        // Selecting by position posts the listener's work, so the wait lasts until the spinner has
        // laid out again. In these forms position 0 is left unchosen, as the picker tests show.
        spinner.setSelection(position);
        waitFor("the selection", () -> !spinner.isLayoutRequested());
    }

    private Spinner spinner(int section) {
        // Each form section holds its own spinner under the same id, so the lookup starts from the
        // section's container.
        return main.findViewById(section).findViewById(R.id.spinner);
    }

    /** Opens a section of task 1001 from the maintenance list. */
    private void openSection(int section, Class<?> type) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_maintenance, 0);
        // Waits for the row first: clicking before the list has laid out would find no row.
        waitFor("the task", () -> row(R.id.rvMaintenance, ELEVATOR) != null);
        row(R.id.rvMaintenance, ELEVATOR).performClick();
        screen(MaintenanceTaskFragment.class);
        // The section's tile on the task screen opens that section's fragment.
        click(section);
        screen(type);
    }

    /** A file the user has, offered through the app's file provider as a picker hands it back. */
    private Uri file(String name, byte[] bytes) throws Exception {
        // The file is written under the app's external pictures folder, which the provider's
        // configured paths have to cover; otherwise getUriForFile throws.
        File f = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Files.write(f.toPath(), bytes);
        // The authority must match the provider the app declares. The resulting content URI is
        // what a picker hands back, so the app reads it through its content resolver.
        return FileProvider.getUriForFile(main, "il.co.lordezo.manager_app.fileprovider", f);
    }

    /**
     * A solid-colour bitmap of the given size compressed at quality 90, giving real JPEG bytes
     * that decode as an image.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps a row of the open picker dialog; returns the picker it started. */
    private ShadowActivity.IntentForResult tapPicker(int row) throws InterruptedException {
        // Taps a row of the FileDialogFragment, which starts the matching gallery, document or
        // camera intent for a result.
        dialog(main, "FileDialogFragment").requireView().findViewById(row).performClick();
        // Returns null if the tap started nothing, and a later .intent then throws.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Picks this item in the picker the row starts, as the system hands it back. */
    private void pick(int row, Uri item) throws InterruptedException {
        // Hands back RESULT_OK with the item as the intent's data, as the system does when an item
        // is picked.
        shadowOf(main).receiveResult(tapPicker(row).intent, Activity.RESULT_OK, new Intent().setData(item));
    }

    /** Does the download manager's part: fetches the n-th request into its destination and tells the app. */
    private Intent download(int n) throws Exception {
        // Plays the download manager. The request's index n is also the id broadcast back, so
        // requests count from zero in the order the app enqueued them.
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits until request n exists, so download(1) waits for a second request.
        waitFor("the download", () -> shadowOf(dm).getRequestCount() > n);
        DownloadManager.Request request = shadowOf(dm).getRequest(n);
        // The destination is a file URI under the temp storage set up before the test.
        File to = new File(shadowOf(request).getDestination().getPath());
        // The parent folders may not exist yet in a fresh temp storage, and the write would fail
        // without them.
        to.getParentFile().mkdirs();
        // The request's URI is read with plain URL streams, so the backend must answer at the
        // address the app asked for.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(to.toPath(), in.readAllBytes());
        }
        // The completion broadcast carries the id the app got from enqueue, so its receiver can
        // find the file and start the view or share intent.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) n));
        // The intent the app starts after the broadcast is returned to the caller.
        return started();
    }

    private Intent started() throws InterruptedException {
        // Peeks until an intent appears, then pops it, so each call returns the next intent in the
        // order started.
        waitFor("an intent to the system", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private JSONObject task1001() throws Exception {
        // Reads the task straight from the backend, so assertions check what was saved and not
        // what the screen shows.
        return call("GET", "/maintenanceService/task/1001/building/bld1", null).getJSONObject("data");
    }

    /**
     * Joins the files' descriptions with single spaces and trims the last one. For example, two
     * files give "a b", and an empty array gives "".
     */
    private static String names(JSONArray files) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            out.append(files.getJSONObject(i).getString("description")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void j20_photosAndDocuments() throws Exception {
        // Three documents are seeded: a facility file, the budget's invoice and the treatment's
        // report. The single photo belongs to the facility and not to the task's images.
        openSection(R.id.clDocuments, MaintenancePhotosDocumentsFragment.class);
        waitFor("the documents", () -> row(R.id.rvDocuments, "elevator-manual.txt") != null);
        assertNotNull(row(R.id.rvDocuments, "חשבונית 1001.txt"));
        assertNotNull(row(R.id.rvDocuments, "דוח בדיקה.txt"));
        assertEquals(1, count(R.id.rvPhotos)); // the facility's photo

        // a photo from the gallery and a file from the documents picker, each uploaded into its list
        click(R.id.fabIcon);
        // Picks from the gallery. The upload adds a second photo on screen, while the task's own
        // images go from zero to one.
        pick(R.id.pickGalleryText, file("leak.jpg", jpeg(40, 60)));
        message(R.string.maintenance_budget_photo_added_success_msg);
        waitFor("the photo", () -> count(R.id.rvPhotos) == 2);
        assertEquals(1, task1001().getJSONArray("images").length());
        click(R.id.fabIcon);
        // A document from the files picker joins the treatment's files after the seeded report, in
        // upload order.
        pick(R.id.pickFileText, file("offer.pdf", "%PDF-1.4 offer".getBytes(StandardCharsets.UTF_8)));
        message(R.string.maintenance_document_added_success_msg);
        waitFor("the document", () -> row(R.id.rvDocuments, "offer.pdf") != null);
        assertEquals("דוח בדיקה.txt offer.pdf", names(task1001().getJSONObject("treatment").getJSONArray("files")));
        assertEquals(2, count(R.id.rvPhotos));

        // a document is downloaded, then opened or shared through the file provider
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // Tapping a document starts download 0; the view intent comes only after the completion
        // broadcast.
        row(R.id.rvDocuments, "דוח בדיקה.txt").performClick();
        Intent view = download(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent's URI is opened through the content resolver, proving the downloaded
        // file is readable there.
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("דוח בדיקת מעלית"));
        }
        // Share starts download 1 and wraps the send intent in a chooser, so the send intent is
        // read from EXTRA_INTENT.
        menu(row(R.id.rvDocuments, "offer.pdf"), R.id.share);
        Intent send = download(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("offer.pdf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // the uploaded photo, shown from the server, is shared and opened
        RecyclerView photos = main.findViewById(R.id.rvPhotos);
        // Waits until both photo rows exist and the second has decoded its image, because sharing
        // needs the loaded bitmap.
        waitFor("the photo's image", () -> photos.getChildCount() == 2
                && ((ImageView) photos.getChildAt(1).findViewById(R.id.ivPhoto)).getDrawable() instanceof BitmapDrawable);
        // The photo share goes out without a download, so started() is read at once.
        menu(photos.getChildAt(1), R.id.share);
        Intent sharePhoto = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", sharePhoto.getType());
        assertNotNull(sharePhoto.getParcelableExtra(Intent.EXTRA_STREAM));
        photos.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        Intent openPhoto = started();
        assertEquals(Intent.ACTION_VIEW, openPhoto.getAction());
        // Opening a photo views it through a MediaStore URI.
        assertEquals(MediaStore.AUTHORITY, openPhoto.getData().getAuthority());

        // both are deleted after confirmation
        menu(photos.getChildAt(1), R.id.delete);
        confirm();
        message(R.string.maintenance_delete_photo_success_msg);
        waitFor("the photo to go", () -> count(R.id.rvPhotos) == 1);
        assertEquals(0, task1001().getJSONArray("images").length());
        menu(row(R.id.rvDocuments, "offer.pdf"), R.id.delete);
        confirm();
        message(R.string.maintenance_delete_document_success_msg);
        // The present manual row proves the list has laid out again, so the absent offer row is
        // gone and not just pending.
        waitFor("the document to go", () -> row(R.id.rvDocuments, "elevator-manual.txt") != null
                && row(R.id.rvDocuments, "offer.pdf") == null);
        // Only the seeded report is left among the treatment's files.
        assertEquals("דוח בדיקה.txt", names(task1001().getJSONObject("treatment").getJSONArray("files")));
    }

    @Test
    public void j20_unreadableFileIsRefused() throws Exception {
        openSection(R.id.clDocuments, MaintenancePhotosDocumentsFragment.class);
        // All three seeded documents must be listed before the failing pick, so the later count of
        // three shows nothing was added.
        waitFor("the documents", () -> count(R.id.rvDocuments) == 3);
        // Deleting through the provider removes the file behind the URI, so the app gets a URI
        // that cannot be read.
        Uri gone = file("gone.pdf", new byte[0]);
        main.getContentResolver().delete(gone, null, null);
        click(R.id.fabIcon);
        pick(R.id.pickFileText, gone);
        waitFor("the error", () -> main.getString(R.string.error_uploading_file).equals(ShadowToast.getTextOfLatestToast()));
        // Neither the list nor the backend gains the unreadable file.
        waitFor("the list", () -> count(R.id.rvDocuments) == 3 && row(R.id.rvDocuments, "gone.pdf") == null);
        assertEquals("דוח בדיקה.txt", names(task1001().getJSONObject("treatment").getJSONArray("files")));
    }

    @Test
    public void j20_failedDeletesAreShownAndKeepTheFiles() throws Exception {
        openSection(R.id.clDocuments, MaintenancePhotosDocumentsFragment.class);
        click(R.id.fabIcon);
        pick(R.id.pickGalleryText, file("leak.jpg", jpeg(40, 60)));
        message(R.string.maintenance_budget_photo_added_success_msg);
        // The photo upload must finish before the task is removed, so the delete hits a photo that
        // was really saved.
        waitFor("the photo and the invoice", () -> count(R.id.rvPhotos) == 2 && row(R.id.rvDocuments, "חשבונית 1001.txt") != null);
        // After TaskJobsTest.deletedOnServer removes task 1001, each delete request fails.
        TaskJobsTest.deletedOnServer("1001");

        // the uploaded photo and the budget's invoice: each delete fails, is told, and leaves the file
        menu(((RecyclerView) main.findViewById(R.id.rvPhotos)).getChildAt(1), R.id.delete);
        confirm();
        // Each failure shows exactly one toast, so the counts of one and then two tell the two
        // errors apart.
        waitFor("the error", () -> ShadowToast.shownToastCount() == 1);
        menu(row(R.id.rvDocuments, "חשבונית 1001.txt"), R.id.delete);
        confirm();
        waitFor("the error", () -> ShadowToast.shownToastCount() == 2);
        // The invoice's failed delete shows error_uploading_file, the latest toast.
        assertEquals(main.getString(R.string.error_uploading_file), ShadowToast.getTextOfLatestToast());

        // back on the task screen, the task still holds both
        ((FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate();
        screen(MaintenanceTaskFragment.class);
        click(R.id.clDocuments);
        screen(MaintenancePhotosDocumentsFragment.class);
        // Reopening the section still lists the uploaded photo and the invoice.
        waitFor("the files", () -> count(R.id.rvPhotos) == 2 && row(R.id.rvDocuments, "חשבונית 1001.txt") != null);
    }

    @Test
    public void j20_j21_answersAfterTheScreenIsLeft() throws Exception {
        // a document deleted, and the budget added to the expenses report, each left before the answer
        openSection(R.id.clDocuments, MaintenancePhotosDocumentsFragment.class);
        // The report is the treatment's only file, so deleting it leaves the treatment with none.
        waitFor("the documents", () -> row(R.id.rvDocuments, "דוח בדיקה.txt") != null);
        menu(row(R.id.rvDocuments, "דוח בדיקה.txt"), R.id.delete);
        // The back stack is popped right after confirming, before the answer arrives.
        confirm();
        ((FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate();
        // Lets the pending answer arrive after the screen is gone; the test then expects the task
        // screen and no failure.
        AppStart.answered();
        screen(MaintenanceTaskFragment.class);
        // The delete still reached the backend even though its screen was left.
        assertEquals(0, task1001().getJSONObject("treatment").getJSONArray("files").length());

        click(R.id.clBudget);
        screen(MaintenanceBudgetFragment.class);
        click(R.id.fabIcon);
        // Adding the budget to the expenses report is left the same way, and its answer must not
        // move away from the task screen.
        main.findViewById(R.id.clAddToExpensesReport).performClick();
        ((FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate();
        AppStart.answered();
        screen(MaintenanceTaskFragment.class);
    }

    @Test
    public void j21_budget() throws Exception {
        // The seeded expenses sum to 820 and the estimate is 1500; the totals below are traced
        // from these.
        openSection(R.id.clBudget, MaintenanceBudgetFragment.class);
        waitFor("the expenses", () -> row(R.id.rvCosts, "שמן הידראולי") != null);
        TextView estimate = main.findViewById(R.id.tvEstimatedAmount);
        TextView total = main.findViewById(R.id.tvCostAmount);
        assertEquals("1500.0", estimate.getText().toString());

        // The pen button first opens the estimate for editing, and the second click saves what was
        // typed.
        click(R.id.ivEstimatedAmountBtn);
        type(R.id.edEstimatedAmount, "1750");
        click(R.id.ivEstimatedAmountBtn);
        message(R.string.maintenance_budget_updated_estimated_amount_success_msg);
        assertEquals("1750.0", estimate.getText().toString());
        assertEquals(1750, task1001().getJSONObject("budget").getDouble("expectedCost"), 0);

        // a new expense with its provider
        click(R.id.fabIcon);
        click(R.id.clAddNewExpense);
        screen(ExpenseFragment.class);
        type(R.id.etExpenseName, "צבע");
        type(R.id.etExpenseAmount, "90");
        // Provider position 1 is the first real provider, because position 0 is the spinner's
        // unchosen entry.
        select(main.findViewById(R.id.spinnerProvider), 1);
        click(R.id.fabSaveExpense);
        screen(MaintenanceBudgetFragment.class);
        message(R.string.maintenance_budget_add_expense_success_msg);
        waitFor("the new row", () -> row(R.id.rvCosts, "צבע") != null);
        // The total adds the new cost to the seeded sum: 820 + 90 = 910.
        assertEquals("910.0", ((TextView) main.findViewById(R.id.tvCostAmount)).getText().toString());

        // edited
        menu(row(R.id.rvCosts, "צבע"), R.id.edit);
        screen(ExpenseFragment.class);
        // Editing opens the form with the saved provider already selected.
        assertEquals("אלי מעליות", ((Spinner) main.findViewById(R.id.spinnerProvider)).getSelectedItem());
        type(R.id.etExpenseAmount, "95");
        click(R.id.fabSaveExpense);
        screen(MaintenanceBudgetFragment.class);
        message(R.string.maintenance_budget_edit_expense_success_msg);
        // The edited amount shows as 95.0, and the backend total becomes 820 + 95 = 915.
        waitFor("the edited row", () -> row(R.id.rvCosts, "95.0") != null);
        JSONObject budget = task1001().getJSONObject("budget");
        assertEquals(915, budget.getDouble("totalTaskCost"), 0);
        // Seeded expenses take indices 0 and 1, so the added one is at index 2.
        JSONObject added = budget.getJSONArray("expenses").getJSONObject(2);
        assertEquals("צבע", added.getString("itemName"));
        assertEquals(95, added.getDouble("itemCost"), 0);
        assertEquals("prv1", added.getJSONObject("provider").getString("_id"));
        // the saves sent each expense back under its own id
        assertEquals("exp1", budget.getJSONArray("expenses").getJSONObject(0).getString("_id"));

        // deleted after confirmation
        menu(row(R.id.rvCosts, "צבע"), R.id.delete);
        confirm();
        message(R.string.maintenance_budget_delete_expense_success_msg);
        // Waiting also for a seeded row rules out a list that is only mid-layout.
        waitFor("the row to go", () -> row(R.id.rvCosts, "שמן הידראולי") != null && row(R.id.rvCosts, "צבע") == null);
        assertEquals("820.0", ((TextView) main.findViewById(R.id.tvCostAmount)).getText().toString());
        assertEquals(2, task1001().getJSONObject("budget").getJSONArray("expenses").length());

        // an invoice from the documents picker
        click(R.id.fabIcon);
        // The invoice entry opens the file dialog, and its files row starts the documents picker.
        click(R.id.clAddInvoice);
        pick(R.id.pickFileText, file("invoice-77.pdf", "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8)));
        message(R.string.maintenance_budget_document_added_success_msg);
        // The new invoice follows the seeded one in the budget's invoices.
        assertEquals("חשבונית 1001.txt invoice-77.pdf", names(task1001().getJSONObject("budget").getJSONArray("invoices")));

        // back on the task screen, the budget and the documents show what was saved
        ((FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate();
        screen(MaintenanceTaskFragment.class);
        click(R.id.clBudget);
        screen(MaintenanceBudgetFragment.class);
        // The reopened budget shows the saved estimate and total, so both came back from the
        // backend.
        assertEquals("1750.0", ((TextView) main.findViewById(R.id.tvEstimatedAmount)).getText().toString());
        assertEquals("820.0", ((TextView) main.findViewById(R.id.tvCostAmount)).getText().toString());
        ((FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate();
        screen(MaintenanceTaskFragment.class);
        click(R.id.clDocuments);
        screen(MaintenancePhotosDocumentsFragment.class);
        // Budget invoices are listed among the section's documents too.
        waitFor("the invoice", () -> row(R.id.rvDocuments, "invoice-77.pdf") != null);
    }

    @Test
    public void j21_blankAmountsAndAFailedSave() throws Exception {
        openSection(R.id.clBudget, MaintenanceBudgetFragment.class);
        waitFor("the expenses", () -> row(R.id.rvCosts, "שמן הידראולי") != null);

        // a cleared estimate is a zero one
        click(R.id.ivEstimatedAmountBtn);
        // Saving an empty estimate stores zero, not an error.
        type(R.id.edEstimatedAmount, "");
        click(R.id.ivEstimatedAmountBtn);
        message(R.string.maintenance_budget_updated_estimated_amount_success_msg);
        assertEquals(0, task1001().getJSONObject("budget").getDouble("expectedCost"), 0);

        // an amount that is no number is marked on the form; a blank one is a zero cost
        click(R.id.fabIcon);
        click(R.id.clAddNewExpense);
        screen(ExpenseFragment.class);
        type(R.id.etExpenseName, "ניקיון");
        // A lone dot is not a number; the form marks the field and stays open.
        type(R.id.etExpenseAmount, ".");
        click(R.id.fabSaveExpense);
        assertEquals(main.getString(R.string.field_must_be_filled_error), ((EditText) main.findViewById(R.id.etExpenseAmount)).getError().toString());
        // A blank amount saves as a zero cost, and the new expense is at index 2.
        type(R.id.etExpenseAmount, "");
        click(R.id.fabSaveExpense);
        screen(MaintenanceBudgetFragment.class);
        message(R.string.maintenance_budget_add_expense_success_msg);
        assertEquals(0, task1001().getJSONObject("budget").getJSONArray("expenses").getJSONObject(2).getDouble("itemCost"), 0);

        // a failed save is told, and the list shows the budget that the next save sends
        waitFor("the new row", () -> row(R.id.rvCosts, "ניקיון") != null);
        // With the task removed, the delete fails with the backend's message. The row still leaves
        // the list, which is the budget the next save sends.
        TaskJobsTest.deletedOnServer("1001");
        menu(row(R.id.rvCosts, "ניקיון"), R.id.delete);
        confirm();
        TaskJobsTest.message(main, "Task not found");
        waitFor("the row to go", () -> row(R.id.rvCosts, "ניקיון") == null && row(R.id.rvCosts, "שמן הידראולי") != null);
    }

    /** Opens the reporter or personnel picker from the new call's form, picks a type and an entry, and returns. */
    private void choose(int add, int type, int entry) throws InterruptedException {
        // Opens the picker from the given tile or button and selects a type. An entry above 0 is
        // then selected and saved, and the form is back; with entry 0 the picker stays open for
        // the caller.
        click(add);
        screen(PersonnelOrReporterFragment.class);
        select(main.findViewById(R.id.spinnerTypes), type);
        if (entry > 0) {
            select(main.findViewById(R.id.spinnerList), entry);
            click(R.id.fabSave);
            screen(ServiceCallFragment.class);
        }
    }

    private void deleteReporter() {
        // Removes the current reporter through the reporter card's popup menu.
        menu(main.findViewById(R.id.clReporter), R.id.delete);
    }

    private String reporter() {
        // Reads the name shown on the reporter card.
        return ((TextView) main.findViewById(R.id.clReporter).findViewById(R.id.tvPersonnelName)).getText().toString();
    }

    private String shownText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void j22_newServiceCallInAPickedBuilding() throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_serviceCalls, 0);
        screen(MaintenanceFragment.class);
        click(R.id.fabAddServiceCall);
        screen(ServiceCallFragment.class);
        // Saving before a building is picked is refused with the building message.
        click(R.id.fabSave);
        message(R.string.service_call_building_is_a_must_field_msg);

        // the building, then its places and facilities from the backend; the user reports by default
        select(spinner(R.id.flAddress), 1);
        waitFor("the metadata", () -> main.findViewById(R.id.clReporter).getVisibility() == View.VISIBLE);
        assertEquals("דנה לוי", reporter());
        // The location spinner holds its unchosen entry and the places; position 2 is the place
        // saved later as flr3.
        assertEquals(3, spinner(R.id.flLocation).getCount());
        select(spinner(R.id.flLocation), 2);
        select(spinner(R.id.flFacilityType), 1);
        select(spinner(R.id.flFacility), 2);

        // personnel: a handler and a provider, then the handler taken off
        choose(R.id.clAddPersonnel, 2, 2);
        choose(R.id.btnAddPersonnel, 3, 2);
        waitFor("the personnel", () -> row(R.id.rvPersonnel, "רון אינסטלציה") != null && row(R.id.rvPersonnel, "יוסי כהן") != null);
        // Removing the handler leaves only the provider; the saved call has no handling entries
        // and prv2 as its provider.
        menu(row(R.id.rvPersonnel, "יוסי כהן"), R.id.delete);
        waitFor("the handler to go", () -> row(R.id.rvPersonnel, "רון אינסטלציה") != null && row(R.id.rvPersonnel, "יוסי כהן") == null);

        // no reporter is refused; a payer, then a typed-in reporter instead
        deleteReporter();
        type(R.id.etFullDescription, "דלת הכניסה לא ננעלת");
        // With no reporter the save is refused, even though a description is typed.
        click(R.id.fabSave);
        message(R.string.service_call_reported_by_is_a_must_field_msg);
        // A reporter of type 2, entry 1, replaces the empty card.
        choose(R.id.clAddReporter, 2, 1);
        assertEquals("משה כהן", reporter());
        deleteReporter();
        // Type 3 with entry 0 shows fields for a reporter typed in by hand, saved with entity
        // "public".
        choose(R.id.btnAddReporter, 3, 0);
        type(R.id.etExternalReporterName, "שכן מהבניין");
        type(R.id.etExternalReporterPhone, "04-1234567");
        type(R.id.etExternalReporterEmail, "neighbour@portal.example");
        click(R.id.fabSave);
        screen(ServiceCallFragment.class);
        // The picker round trips keep the location chosen earlier.
        assertEquals("גג", spinner(R.id.flLocation).getSelectedItem());

        // the date picked on the calendar
        click(R.id.clDestinationDate);
        CalendarView calendar = main.findViewById(R.id.calendarView);
        // The listener the fragment set is read out of the calendar's delegate and called
        // directly, as a tap on a day would call it.
        CalendarView.OnDateChangeListener picked = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // Months count from 0, so month 0 is shown as 01 in the day.month.year text.
        picked.onSelectedDayChange(calendar, 2027, 0, 5);
        assertEquals("05.01.2027", shownText(R.id.tvDetailsDate));

        // a photo from the camera, which the user allowed and which writes where it is told
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.btnAddPhoto);
        // On this form the dialog hides the files row and offers only photos.
        assertEquals(View.GONE, dialog(main, "FileDialogFragment").requireView().findViewById(R.id.pickFileText).getVisibility());
        Intent capture = tapPicker(R.id.takePhotoText).intent;
        // The camera writes to the URI the app passed in EXTRA_OUTPUT; the test writes a JPEG
        // there.
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(30, 50));
        }
        // The result carries no data, because the photo is already at the output URI.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // The row's progress overlay hides once the upload finishes; the saved call then holds one
        // image.
        waitFor("the uploaded photo", () -> row(R.id.rvPhotos, null) != null
                && row(R.id.rvPhotos, null).findViewById(R.id.clProgressBarBackground).getVisibility() != View.VISIBLE);

        click(R.id.fabSave);
        message(R.string.service_call_saved_success);
        screen(MaintenanceFragment.class);
        // Saving returns to the calls list, which shows the new call's description.
        waitFor("the new call", () -> row(R.id.rvMaintenance, "דלת הכניסה לא ננעלת") != null);

        JSONArray calls = call("GET", "/maintenanceService/list?companyId=cmp1&type=sc", null).getJSONArray("data");
        // The new call is expected first in the company's list, numbered 2005.
        JSONObject call = calls.getJSONObject(0);
        assertEquals("2005", call.getString("taskNumber"));
        assertEquals("bld1", call.getJSONObject("buildingId").getString("_id"));
        assertEquals("flr3", call.getJSONObject("floorId").getString("_id"));
        assertEquals("fcat2", call.getJSONObject("facilityCategory").getString("_id"));
        assertEquals("fac3", call.getJSONObject("facilityId").getString("_id"));
        // Only the prefix of the execution date is checked.
        assertTrue(call.getString("executionDate").startsWith("2027-01-0"));
        JSONObject data = call.getJSONObject("serviceCallData");
        assertEquals("דלת הכניסה לא ננעלת", data.getString("description"));
        assertFalse(data.getBoolean("isPriority"));
        JSONObject reporter = data.getJSONObject("reportedBy");
        assertEquals("public", reporter.getString("entity"));
        assertEquals("שכן מהבניין", reporter.getString("name"));
        assertEquals("04-1234567", reporter.getString("phone"));
        JSONObject personnel = call.getJSONObject("personnel");
        // The handler taken off the form is absent from the saved personnel.
        assertEquals(0, personnel.getJSONArray("handling").length());
        assertEquals("prv2", personnel.getJSONArray("provider").getJSONObject(0).getJSONObject("provider").getString("_id"));
        assertEquals(1, call.getJSONArray("images").length());
    }

    /** The new call's form from the drawer, in the first building, once its metadata is in. */
    private void newCallInFirstBuilding() throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_serviceCalls, 0);
        // Shares the way to the form with a building picked and its metadata loaded.
        screen(MaintenanceFragment.class);
        click(R.id.fabAddServiceCall);
        screen(ServiceCallFragment.class);
        select(spinner(R.id.flAddress), 1);
        waitFor("the metadata", () -> main.findViewById(R.id.clReporter).getVisibility() == View.VISIBLE);
    }

    /** Saved in the picker without a type or an entry (or with one picked under another type), nothing is added. */
    @Test
    public void j22_pickersSavedWithoutAChoice() throws Exception {
        newCallInFirstBuilding();
        // Type 1 is chosen for personnel but no entry, so the save leaves the add tile still
        // shown.
        choose(R.id.clAddPersonnel, 1, 0);
        click(R.id.fabSave);
        screen(ServiceCallFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.clAddPersonnel).getVisibility());

        deleteReporter();
        choose(R.id.clAddReporter, 0, 0); // no type
        click(R.id.fabSave);
        screen(ServiceCallFragment.class);
        choose(R.id.clAddReporter, 1, 0); // a type, no entry
        click(R.id.fabSave);
        screen(ServiceCallFragment.class);
        // An entry picked under one type is dropped when the type changes, so the save adds no
        // reporter.
        choose(R.id.clAddReporter, 2, 0); // the third payer, then the users' type
        select(main.findViewById(R.id.spinnerList), 3);
        select(main.findViewById(R.id.spinnerTypes), 1);
        click(R.id.fabSave);
        screen(ServiceCallFragment.class);
        // After all three empty saves the reporter card stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.clReporter).getVisibility());
    }

    @Test
    public void j22_failedPhotoUploadIsShownAndDropped() throws Exception {
        newCallInFirstBuilding();
        // AppStart.resetBackend runs after the form has its metadata, so only the upload fails.
        AppStart.resetBackend(); // the network is gone
        click(R.id.btnAddPhoto);
        pick(R.id.pickGalleryText, file("leak.jpg", jpeg(40, 60)));
        message(R.string.error_uploading_file);
        // The failed photo is removed from the strip, leaving it empty.
        waitFor("the strip to empty", () -> count(R.id.rvPhotos) == 0);
    }

    /** The service calls of the second building, opened from its row on the home screen. */
    private void buildingCalls() throws Exception {
        // Finds the address text inside the home screen, then climbs to its row, the child whose
        // parent is the list. Clicking the row fires its listener, which the text view lacks.
        View building = find(main.findViewById(R.id.content_frame), "הנשיא 5");
        // Throws if the text is not on screen, since building is then null.
        while (!(building.getParent() instanceof RecyclerView)) {
            building = (View) building.getParent();
        }
        building.performClick();
        screen(BuildingFragment.class);
        // The building's service-calls tile opens the calls list filtered to this building.
        click(R.id.ServiceCallsLayout);
        screen(MaintenanceFragment.class);
    }

    @Test
    public void j22_newServiceCallInTheBuildingShown() throws Exception {
        buildingCalls();
        // Call 2004 marks the building's list as loaded.
        waitFor("the building's calls", () -> row(R.id.rvMaintenance, "2004") != null);
        click(R.id.fabAddServiceCall);
        screen(ServiceCallFragment.class);
        waitFor("the form", () -> main.findViewById(R.id.clReporter).getVisibility() == View.VISIBLE);
        // Opened from a building, the form hides the address spinner and shows that building's
        // address as text.
        assertEquals(View.GONE, main.findViewById(R.id.flAddress).getVisibility());
        assertTrue(shownText(R.id.tvAddress).startsWith("הנשיא 5"));
        // Urgency position 1 saves the call with isPriority true.
        select(spinner(R.id.flUrgency), 1);

        click(R.id.fabSave);
        // A missing description is refused; the reporter already defaults to the signed-in user.
        message(R.string.service_call_description_is_a_must_field_msg);
        type(R.id.etFullDescription, "השער לא נפתח");
        click(R.id.fabSave);
        message(R.string.service_call_saved_success);
        waitFor("the new call", () -> row(R.id.rvMaintenance, "השער לא נפתח") != null);

        JSONObject call = call("GET", "/maintenanceService/list?buildingId=bld2&type=sc", null).getJSONArray("data").getJSONObject(0);
        assertEquals("השער לא נפתח", call.getJSONObject("serviceCallData").getString("description"));
        assertTrue(call.getJSONObject("serviceCallData").getBoolean("isPriority"));
        // The default reporter is saved as a company entity with the user's id.
        assertEquals("company", call.getJSONObject("serviceCallData").getJSONObject("reportedBy").getString("entity"));
        assertEquals("usr1", call.getJSONObject("serviceCallData").getJSONObject("reportedBy").getString("entityId"));
    }

    @Test
    public void j22_screenLeftBeforeTheFormLoads() throws Exception {
        buildingCalls();
        // back before the form's metadata has come: the form does not open over the building
        main.findViewById(R.id.fabAddServiceCall).performClick();
        main.onBackPressed();
        // The late answer must not push the form over the building screen.
        answered();
        screen(BuildingFragment.class);

        // the app sent to the background while it loads: back in it, the form is open
        click(R.id.ServiceCallsLayout);
        screen(MaintenanceFragment.class);
        main.findViewById(R.id.fabAddServiceCall).performClick();
        // Stopping the activity before the answer and starting it again afterwards checks that the
        // form still opens once the app is back.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        answered();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        screen(ServiceCallFragment.class);
    }
}
