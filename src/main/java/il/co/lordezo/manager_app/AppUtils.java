/*
 * Static helpers for the app's screens: remote image loading, building and amending service-call
 * query strings, end-of-day and end-of-month times, and launching WhatsApp, e-mail and dialog
 * fragments. Nothing is kept between calls, and each helper builds its own HTTP client, intent or
 * dialog. The dialog helpers pack their inputs into a Bundle under fixed string keys and show the
 * fragment under a fixed tag. They swallow any exception, so a failure shows nothing.
 * buildRequestQuery uses endOfMonth, which finishes through endOfDay.
 */
package il.co.lordezo.manager_app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.ui.AlertDialogFragment;
import app.ui.MessageDialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class AppUtils {
    /**
     * A null context or view, or a null or empty URL, is rejected before any network work. A new
     * OkHttp client and Picasso instance are built on each call, and the interceptor passes each
     * request on unchanged.
     */
    public static void loadImage(Context context, String logo, ImageView imageView) {
        if (context == null)
            throw new IllegalArgumentException("No context Provided");
        else if (logo == null || logo.equals(""))
            throw new IllegalArgumentException("No url Provided");
        else if (imageView == null)
            throw new IllegalArgumentException("No imageView Provided");

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest = chain.request().newBuilder().build();
                return chain.proceed(newRequest);
            }
        }).build();

        Picasso picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(client)).build();

        picasso.load(logo).into(imageView);
    }

    /**
     * Returns null for a null argument. Otherwise it returns the path, adding the signed-in user's
     * id as a handling parameter when the stored display preference is 0. The parameter is joined
     * with '&', so the path must already hold a query: 'calls?status=open' becomes
     * 'calls?status=open&handling=' followed by the id.
     */
    public static String addHandlingParam(Context context, String path) {
        if (context == null || path == null)
            return null;

        String result = path;

        OxsManager.initialize(context, true, null);
        // The preference is stored as a string and defaults to "1", which leaves the path
        // unchanged. A stored value that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        Integer handling = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.app_prefs_key_service_calls_provider_display), "1"));

        if (handling == 0)
            result += "&handling=" + OxsManager.getUserInfo().getUserId();

        return result;
    }

    public static String formatDate(java.util.Date date) {
        if (date == null)
            return "";

        // Dates print as two-digit day, two-digit month and four-digit year, separated by slashes,
        // in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(date);
    }

    /**
     * A null status becomes "open". Non-providers get calls in ascending execution-date order up
     * to this month's end: false and null give "status=open&sortBy=executionDate&order=1&dateEnd="
     * plus the month's last day as yyyy-MM-dd. Providers get the newest created first: true and
     * "closed" give "status=closed&sortBy=createdAt&order=-1&type=sc".
     */
    public static String buildRequestQuery(boolean isServiceCallsProvider, String status) {
        status = (status == null ? "open" : status);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String query = "status=" + status;

        if (!isServiceCallsProvider)
            query += "&sortBy=executionDate&order=1&dateEnd=" + sdf.format(endOfMonth(new Date()));
        else
            query += "&sortBy=createdAt&order=-1&type=sc";

        return query;
    }

    public static Date endOfDay(Date date) {
        if (date == null)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Zeroing the milliseconds makes the result 23:59:59.000 of the same day in the default
        // time zone, the day's last whole second.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);

        return calendar.getTime();
    }

    public static Date endOfMonth(Date date) {
        if (date == null)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // This is the number of days in the date's month, e.g. 30 for April, or 28 or 29 for
        // February depending on the year. The date moves to that last day before endOfDay sets its
        // last second.
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, actualMaximum);

        return AppUtils.endOfDay(calendar.getTime());
    }

    /**
     * Every path that does not launch WhatsApp shows one toast. An invalid phone falls through to
     * the caller's appsToInstallErrorMsg, and so does any exception other than
     * ActivityNotFoundException while the link is built, such as a null message title in
     * URLEncoder.encode.
     */
    public static void openWhatsApp(Context context, String phoneNumber, String messageTitle, String appsToInstallErrorMsg ) {
        Toast toast;

        if (AppUtils.isValidPhone(phoneNumber)) {

            context.getPackageManager();

            Intent waIntent = new Intent(Intent.ACTION_VIEW);

            try {
                String normalizedPhoneNumber = OxsUtils.normalizePhone(phoneNumber);
                String url = "https://api.whatsapp.com/send?phone=" + normalizedPhoneNumber + "&text=" + URLEncoder.encode(messageTitle, "UTF-8");
                // Pinning the package keeps the link from opening in a browser. Without the app
                // installed, startActivity throws ActivityNotFoundException.
                waIntent.setPackage("com.whatsapp");
                waIntent.setData(Uri.parse(url));
                context.startActivity(waIntent);
                return;

            } catch (ActivityNotFoundException e) {//if Whatsapp is not installed
                toast = Toast.makeText(context, context.getString(R.string.no_supported_app_installed_error), Toast.LENGTH_LONG);
                toast.show();
                return;
            } catch (Exception ignored) {
            }
        }

        toast = Toast.makeText(context, appsToInstallErrorMsg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean isValidPhone(String phone) {
        // Only the length and the literal text "null" are tested, not the digits: "12345678" fails
        // as too short, and any nine or more characters pass.
        if (phone == null || phone.equals("") || phone.equals("null") || phone.length() <= 8)
            return false;

        return true;
    }

    /**
     * The amount typed in the field: 0 when it is blank, and null, with the field marked, when it
     * is no number.
     */
    public static Double typedAmount(EditText field) {
        String typed = field.getText().toString();
        try {
            // Only zero-length text counts as blank. A field of spaces reaches Double.valueOf,
            // which trims it to nothing and throws, so the field is marked. Exponent forms pass:
            // "1e3" gives 1000.0.
            return typed.isEmpty() ? 0 : Double.valueOf(typed);
        } catch (NumberFormatException e) {
            field.setError(field.getContext().getString(R.string.field_must_be_filled_error));
            return null;
        }
    }

    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The message travels as the dialog's TITLE, together with the countdown in milliseconds and
     * the error flag.
     */
    public static void showMessageDialogFromActivity(FragmentActivity activity, String message, int millSecondsToCount, boolean isError) {
        if (activity == null)
            return;

        try {
            Bundle args = new Bundle();
            args.putString("TITLE", message);
            args.putInt("COUNTER_MILL", millSecondsToCount);
            args.putBoolean("IS_ERROR", isError);

            MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
            messageDialogFragment.setArguments(args);
            messageDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            messageDialogFragment.show(activity.getSupportFragmentManager(), "MessageDialogFragment");

        } catch (Exception e) {
        }
    }

    /**
     * Uses the same bundle and tag as showMessageDialogFromActivity, but shows the dialog through
     * a fragment manager the caller supplies.
     */
    public static void showMessageDialogFromFragment(FragmentManager fragmentManager, String message, int millSecondsToCount, boolean isError) {
        if (fragmentManager == null)
            return;

        try {
            Bundle args = new Bundle();
            args.putString("TITLE", message);
            args.putInt("COUNTER_MILL", millSecondsToCount);
            args.putBoolean("IS_ERROR", isError);

            MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
            messageDialogFragment.setArguments(args);
            messageDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            messageDialogFragment.show(fragmentManager, "MessageDialogFragment");
        } catch (Exception e) {
        }
    }

    public static void showTitleButtonDialog(FragmentActivity activity, String title, String button, String message) {
        if (activity == null)
            return;

        try {
            Bundle args = new Bundle();
            args.putString("TITLE", title);
            args.putString("MESSAGE", message);
            args.putString("BUTTON_TEXT", button);

            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            alertDialogFragment.setArguments(args);
            alertDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            alertDialogFragment.show(activity.getSupportFragmentManager(), "MessageDialogFragmentWithTitleAndButton");
        } catch (Exception e) {
        }
    }

    /**
     * The four keys are the ones ConfirmDialogFragment.onCreate reads, and the listener goes to
     * the constructor instead of the bundle. There is no null check here, so a null activity
     * throws inside the try and is swallowed.
     */
    public static void showConfirmDialog(FragmentActivity activity, String title, String body, String posButtonText, String negButtonText, ConfirmDialogFragment.ConfirmDialogListener listener) {
        try {
            Bundle args = new Bundle();
            args.putString("TITLE", title);
            args.putString("BODY", body);
            args.putString("POS_BTN_TEXT", posButtonText);
            args.putString("NEG_BTN_TEXT", negButtonText);

            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment(listener);
            confirmDialogFragment.setArguments(args);
            confirmDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            confirmDialogFragment.show(activity.getSupportFragmentManager(), "MessageDialogFragmentWithTitleAndPosAndNegButtons");
        } catch (Exception e) {
        }
    }

    /**
     * A null, empty or malformed address gets a toast instead of a mail. Otherwise a chooser opens
     * for a SENDTO intent with one recipient, and a null body is sent as empty text. Any exception
     * shows the no-address toast.
     */
    public static void sendEmail(Context context, String email, String subject, String text) {
        try
        {
            if (email == null || email.equals(""))
                Toast.makeText(context, context.getString(R.string.email_no_address_error), Toast.LENGTH_LONG).show();
            else if (!isValidEmail(email))
                Toast.makeText(context, context.getString(R.string.email_address_not_valid), Toast.LENGTH_LONG).show();
            else {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");

                context.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.email_no_address_error), Toast.LENGTH_LONG).show();
        }
    }

    public static void logActivity(Activity activity, String name) {
        if (activity == null)
            return;

        try {
            // The key "activity" is overwritten on each call, so crash reports carry the most
            // recent name.
            FirebaseCrashlytics.getInstance().setCustomKey("activity", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
