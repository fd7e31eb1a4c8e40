/*
 * Shows a short message in a dialog without a title bar, with either an error or a normal
 * background, and closes it by itself after a set time. onCreateView reads the text, duration and
 * error flag from the arguments "TITLE", "COUNTER_MILL" and "IS_ERROR". onViewCreated, which runs
 * next, applies them and starts a CountDownTimer whose end dismisses the dialog. Pausing dismisses
 * it at once.
 */
package app.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import il.co.lordezo.manager_app.R;

public class MessageDialogFragment extends DialogFragment {
    private String message = "";
    private CountDownTimer countDownTimer;
    /**
     * Without the "COUNTER_MILL" key, getInt gives 0 and the timer ends almost at once. For
     * example, 2000 closes the dialog after about two seconds.
     */
    private int counterMillis = 0;
    private boolean isError = false;

    @Override
    public void onPause() {
        super.onPause();

        // The timer is cancelled first, so its onFinish cannot call dismiss() again later.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView messageText;
        LinearLayout topLinearLayout;

        messageText = (TextView) getView().findViewById(R.id.tvMessage);
        topLinearLayout = (LinearLayout) getView().findViewById(R.id.topLinearLayout);

        // The error flag only picks the background drawable. The text is the same either way.
        topLinearLayout.setBackgroundResource(isError ? R.drawable.ic_modal_x : R.drawable.ic_modal);
        messageText.setText(message);

        // Dismisses the dialog once the given time has passed
        countDownTimer = new CountDownTimer(counterMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                MessageDialogFragment.this.dismiss();
            }
        };

        countDownTimer.start();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before any content is added, so this call comes
        // before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.message_dialog_fragment_layout, container);
        Bundle bundle = getArguments();

        if (bundle != null) {
            try {
                // The "TITLE" argument holds the text shown as the message body.
                message = bundle.getString("TITLE");
                counterMillis = bundle.getInt("COUNTER_MILL");
                isError = bundle.getBoolean("IS_ERROR");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }
}
