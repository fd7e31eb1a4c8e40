/*
 * A screen for writing a new Task.Comment or editing an existing one. onCreate reads the task's
 * display fields and an optional "log" comment from the arguments; when none is usable, it creates
 * a new comment stamped with the current time. onViewCreated fills the header views, preloads the
 * comment's text and asks for the keyboard. Pressing save copies the typed text into the comment
 * and hands it to the listener, as an update when it has an id or as an addition when it does not.
 * It then pops the back stack. onCreate also calls OxsManager.initialize, whose callbacks do
 * nothing.
 */
package app.ui;

import android.content.Context;
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.billing.Task;
import app.listeners.LogListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import callbacks.ApiCallback;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import network.ApiError;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SpecificLogFragment extends Fragment implements View.OnClickListener {
    private Context context;
    /**
     * These header views show the strings read from the arguments in onCreate.
     */
    private TextView facilityView, taskNumberView, addressView, dateView, logTimeView, logDateView;
    private ImageView iconView;
    private FloatingActionButton saveButton;
    private EditText logInput;
    private String buildingAddress;
    private String facilityTitle;
    private String taskDate;
    private String facilityIconName;
    private String taskNumber;
    /**
     * Never null once onCreate has finished, because onCreate creates a fresh comment whenever
     * none was loaded.
     */
    private Task.Comment log;
    /**
     * Public, so it can be assigned directly when the no-argument constructor was used.
     */
    public LogListener listener;

    /**
     * Leaves listener null. It must be assigned through the public field before save is pressed.
     */
    public SpecificLogFragment() {
    }

    /**
     * saveLog calls listener, so listener must be set before the save button is pressed.
     */
    public SpecificLogFragment(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Overwrites the comment's text with the field's current content. A non-null id decides
     * between updateLog and addLog. The back navigation runs right after the listener call
     * returns.
     */
    private void saveLog() {
        log.text = logInput.getText().toString();
        if (log.id != null) {
            listener.updateLog(log);
        } else {
            listener.addLog(log);
        }
        navigateBack();
    }

    private void loadLog(Serializable log) {
        if (log != null) {
            // The cast assumes the "log" argument is a Task.Comment. Any other type throws here,
            // the exception is caught in onCreate, and onCreate starts a new comment instead.
            this.log = (Task.Comment) log;
        } else {
            // A new comment is stamped with the current time, for example in the form
            // yyyy-MM-dd'T'HH:mm:ss.SSS followed by a numeric zone offset such as +0200.
            Date date = Calendar.getInstance().getTime();
            // The ICU SimpleDateFormat uses the device's default time zone for both the fields and
            // the offset.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            this.log = new Task.Comment();
            this.log.createdAt = dateFormat.format(date);
        }
    }

    private void updateTitle() {
        getActivity().setTitle(getString(R.string.detailed_maintenance_logs_title));
    }

    public void navigateBack() {
        // popBackStackImmediate removes this screen synchronously, before saveLog returns.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        facilityView = getView().findViewById(R.id.tvFacilityAndAction);
        taskNumberView = getView().findViewById(R.id.tvTaskNumber);
        addressView = getView().findViewById(R.id.tvBuildingAddress);
        dateView = getView().findViewById(R.id.tvDate);
        iconView = getView().findViewById(R.id.ivFacilityICon);
        saveButton = getView().findViewById(R.id.fabSaveLog);
        logTimeView = getView().findViewById(R.id.tvLogTime);
        logDateView = getView().findViewById(R.id.tvLogDate);
        logInput = getView().findViewById(R.id.etLog);
        // Text is preloaded only for a comment that already has some. A new comment starts blank.
        if (log != null && log.text != null) {
            logInput.setText(log.text);
        }
        logInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes an implicit request for the keyboard, not a forced one.
        imm.showSoftInput(logInput, InputMethodManager.SHOW_IMPLICIT);


        //loads facility icon
        int iconId = context.getResources().getIdentifier(facilityIconName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and that 0 is passed on
        // unchanged.
        iconView.setImageResource(iconId);

        addressView.setText(buildingAddress);
        facilityView.setText(facilityTitle);
        dateView.setText(taskDate);
        // log is set by onCreate: the one passed in, or a new comment.
        logTimeView.setText(log.formatTime());
        logDateView.setText(log.formatDate());
        // The task number row is hidden when no taskNumber argument was given.
        if (taskNumber != null)
            taskNumberView.setText(taskNumber);
        else taskNumberView.setVisibility(View.GONE);
        saveButton.setOnClickListener(this);
        updateTitle();
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabSaveLog:
                // Disabled before saving so a second tap cannot save the same comment again before
                // the screen is popped.
                saveButton.setClickable(false);
                saveLog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onViewCreated, which resolves the facility icon through it.
        context = getContext();
        Bundle args = getArguments();
        if (args != null) {
            try {
                buildingAddress = args.getString("buildingAddress");
                facilityTitle = args.getString("facilityTitle");
                taskDate = args.getString("taskDate");
                facilityIconName = args.getString("facilityIconName");
                taskNumber = args.getString("taskNumber");
                // Keys missing from the bundle leave their fields null. A "log" value of the wrong
                // type throws in loadLog and lands in the catch below.
                loadLog(args.getSerializable("log"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without arguments, or with a "log" argument that failed the cast, a new comment is written.
        if (log == null) {
            loadLog(null);
        }
        //init core
        OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject info) {
            }

            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onEvent(JSONObject info) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot so the fragment manager attaches the view itself.
        View rootView = inflater.inflate(R.layout.fragment_specific_maintenance_log, container, false);
        final Bundle args = getArguments();
        return rootView;
    }
}
