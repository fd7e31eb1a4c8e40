package il.co.lordezo.manager_app;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.ApiCallback;
import callbacks.LoginCallback;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;

import java.util.ArrayList;
import java.util.List;

import network.ApiError;

import app.billing.Session;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements ApiCallback, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is set in onCreate. attemptLogin does nothing while it is still null.
     */
    private OxsManager authService;

    // UI references.
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    ImageView userIcon;
    ImageView passwordIcon;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        context = LoginActivity.this;

        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        userIcon = (ImageView) findViewById(R.id.iconUser);
        passwordIcon = (ImageView) findViewById(R.id.iconPassword);

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    userIcon.setImageResource(R.drawable.ic_userfocus);
                else
                    userIcon.setImageResource(R.drawable.ic_user);
            }
        });

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the Enter key on a hardware keyboard, so it starts login the same
                // way Done does.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    passwordIcon.setImageResource(R.drawable.ic_passwordfocus);
                else
                    passwordIcon.setImageResource(R.drawable.ic_password);
            }
        });

        Button signInButton = (Button) findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The ApiCallback methods on this class are empty. Login results arrive through the
        // LoginCallback passed in attemptLogin.
        authService = OxsManager.initialize(this, true, this);
    }

    /**
     * Each call replaces the previous suggestion list for the email field.
     */
    private void populateEmailAdapter(List<String> emails) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, emails);

        emailField.setAdapter(adapter);
    }


    /**
     * Shows an error on every field that fails and focuses the last one. login is called only
     * when both fields pass.
     */
    private void attemptLogin() {
        if (authService == null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            // The email is checked after the password, so when both fail, focus ends on the email
            // field.
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // cancel is set only together with focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {

            // These OxsUtils settings are made before login runs, and they stay set if the login
            // then fails.
            OxsUtils.initialized = true;
            OxsUtils.setApiPath(true);

            authService.login(email, password, new LoginCallback() {
                @Override
                public void onError(ApiError error) {
                    // Inside the callback, getClass() names the anonymous LoginCallback class, not
                    // LoginActivity.
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".attemptLogin().onError() : " + error.message);
                    showLoginError(error.message);
                }

                @Override
                public void onSuccess(Session session) {
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".attemptLogin().onSuccess()");
                    // set state upon success
                    setResult(Activity.RESULT_OK);
                    // The result is set before finish, so the calling activity receives RESULT_OK.
                    finish();
                }

            });
        }
    }

    /**
     * Any text containing "@" passes, so "a@" is accepted.
     */
    private boolean isEmailValid(String email) {
        //TODO: Replace this with your own logic
        return email.contains("@");
    }

    /**
     * This method displays a log in failure message to log in screen
     *
     * @param reason the server's error message, shown when there is one
     */
    private void showLoginError(String reason) {
        try {
            // A failure to show the toast is logged and not thrown.
            Toast.makeText(context, reason != null ? reason : getString(R.string.login_failed), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".logInFailed() Exception: " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(JSONObject response) {
        // unused
    }

    @Override
    public void onError(ApiError error) {
        // unused
    }

    @Override
    public void onEvent(JSONObject response) {
        // unused
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Column positions follow ProfileQuery.projection, and onLoadFinished reads them by index.
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(Profile.CONTENT_URI,
                        Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.projection,

                // Select only email addresses.
                Contacts.Data.MIMETYPE +
                        " = ?", new String[]{Email.CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // unused
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the adapter gets an
        // empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        populateEmailAdapter(emails);
    }


    /**
     * ADDRESS is the position of Email.ADDRESS in projection. It must change if the projection
     * order changes.
     */
    private interface ProfileQuery {
        String[] projection = {
                Email.ADDRESS,
                Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }
}
