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

/**
 * One-button dialog with a custom title view. The button only closes the dialog.
 */
public class AlertDialogFragment extends DialogFragment {
    private String title = "";
    private String message = "";
    private String buttonText = "";

    @Override
    public void H1() {
        super.H1();
        M2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog Q2(Bundle savedInstanceState) {
        TextView title = new TextView(C0());
        title.setText(this.title);
        // Padding is in pixels, so its on-screen size varies with screen density.
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setBackgroundColor(Q0().getColor(R.color.colorPrimary, null));
        title.setTextColor(Color.WHITE);

        return new AlertDialog.Builder(v0())
                .e(title)
                .i(message)
                .f(R.mipmap.oxs_manager_icon)
                .n(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .a();
    }

    @Override
    public void r1(Bundle savedInstanceState) {
        super.r1(savedInstanceState);
        Bundle bundle = A0();

        // Any missing key sets its field to null, replacing the empty default.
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
