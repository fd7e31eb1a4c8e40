/*
 * Shows a one-button alert whose title, message and button label come from the fragment arguments
 * "TITLE", "MESSAGE" and "BUTTON_TEXT". onCreate reads these before onCreateDialog builds the
 * dialog. The title is a custom TextView drawn in the primary colour with white text. The button
 * only dismisses the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import il.co.lordezo.manager_app.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * These empty defaults stay only when there are no arguments. A missing key makes getString
     * return null, which replaces the default.
     */
    private String title = "";
    private String message = "";
    private String buttonText = "";

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog is gone when the host screen resumes, rather
        // than shown again.
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The local TextView shadows the title field, so this.title is the text read from the
        // arguments. Padding is in pixels, and the size 20 is in scale-independent pixels.
        TextView title = new TextView(getContext());
        title.setText(this.title);
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
        title.setTextColor(Color.WHITE);

        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.oxs_manager_icon)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            try {
                title = bundle.getString("TITLE");
                message = bundle.getString("MESSAGE");
                buttonText = bundle.getString("BUTTON_TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
