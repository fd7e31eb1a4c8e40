/*
 * A dialog that shows app and SDK build text and offers two icons, one to delete the log file and
 * one to switch the shared static OxsUtils.adminMode. onCreateView removes the window title and
 * inflates the layout. onViewCreated then binds the views, stores the context and fills the
 * labels. onClick sends a tap on either icon to the matching action. Switching admin mode off
 * happens at once, while switching it on goes through a password dialog whose buttons answer
 * later, after onClick has returned.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

/**
 * Shows build details, deletes the log file and toggles OxsUtils.adminMode, which is
 * displayed as ADMIN MODE.
 */
public class AboutFragment extends DialogFragment implements View.OnClickListener {
    /**
     * adminModeView is rewritten after every toggle, both in onClick and in the dialog's OK
     * handler, so the label follows OxsUtils.adminMode.
     */
    TextView infoView, adminModeView;
    ImageView deleteLogButton, adminModeButton;
    /**
     * Set in onViewCreated; promptAdminPassword builds its dialog and input field from it, so the
     * prompt can only work after the view exists.
     */
    Context context;

    /**
     * The toast's text depends only on the boolean from OxsUtils.deleteLogFile: true picks the
     * success string and false the error string.
     */
    private void deleteLog() {
        boolean deleteResult = OxsUtils.deleteLogFile();
        Toast.makeText(
                getContext(),
                getString(deleteResult ? R.string.log_delete_success : R.string.log_delete_error),
                Toast.LENGTH_LONG
        ).show();
    }

    private String buildVersionInfo() {
        String info = "";
        // The build fields are fixed text. Only the two URL lines read OxsUtils, and they read it
        // each time this runs.
        info += "Version: 1.1.224\n";
        info += "package id: com.example.manager_app\n";
        // The double newline leaves a blank line between the app block and the SDK block.
        info += "BUILD_TYPE: release\n\n";

        info += "ACME SDK: \n";
        info += "Version: null\n";
        info += "package id: com.example.core\n";
        info += "BUILD_TYPE: release\n";
        info += "BASE_URL: " + OxsUtils.BASE_URL + "\n";
        info += "API_URL: " + OxsUtils.apiPath + "\n";

        return info;
    }

    /**
     * Builds and shows a dialog with a password field. Nothing changes until the user presses OK
     * or Cancel.
     */
    private void promptAdminPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter Acme Admin Password");

        // Set up the input
        final EditText input = new EditText(context);
        // Adding the password variation to plain text input hides the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();
                // Toggles only on an exact, case-sensitive match. onClick calls this only while
                // adminMode is false, so a match normally turns admin mode on.
                if (password.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                    OxsUtils.adminMode = !OxsUtils.adminMode;
                    // The label and the toast both read the flag after the toggle, so they show
                    // the new value.
                    adminModeView.setText("ADMIN MODE: " + OxsUtils.adminMode);
                    Toast.makeText(
                            getContext(),
                            "ADMIN MODE: " + OxsUtils.adminMode,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(
                            getContext(),
                            "WRONG PASSWORD",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog and leaves admin mode as it was.
                dialog.cancel();
            }
        });

        builder.show();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        infoView = view.findViewById(R.id.tvInfo);
        deleteLogButton = view.findViewById(R.id.ivDeleteLog);
        deleteLogButton.setOnClickListener(this);
        adminModeButton = view.findViewById(R.id.ivAdminMode);
        adminModeButton.setOnClickListener(this);
        adminModeView = view.findViewById(R.id.tvAdminMode);

        infoView.setText(buildVersionInfo());

        // Shows the static flag as it stands when the view is built.
        adminModeView.setText("ADMIN MODE: " + OxsUtils.adminMode);
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onClick(View view) {
        // Clicks from views other than the two icons match no case and do nothing.
        switch (view.getId()) {
            case R.id.ivDeleteLog:
                deleteLog();
                break;
            case R.id.ivAdminMode:
                // When admin mode is on, one tap turns it off with no password. Turning it on
                // always goes through promptAdminPassword.
                if (OxsUtils.adminMode) {
                    OxsUtils.adminMode = !OxsUtils.adminMode;
                    adminModeView.setText("ADMIN MODE: " + OxsUtils.adminMode);
                    Toast.makeText(
                            getContext(),
                            "ADMIN MODE: " + OxsUtils.adminMode,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    promptAdminPassword();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the window content is set, so it is called here, before
        // the layout is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.about_layout, container);
    }
}
