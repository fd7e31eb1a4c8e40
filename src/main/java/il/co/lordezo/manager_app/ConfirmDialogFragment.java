/*
 * A two-button confirmation dialog: onCreate copies the title, body and button labels from the
 * arguments, and onViewCreated binds them to the views. A click on either button calls the
 * matching listener method and then dismisses. The listener comes through the constructor, and the
 * dialog closes whenever the fragment pauses.
 */
package il.co.lordezo.manager_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    private TextView titleView;
    private TextView bodyView;
    private Button negativeButton;
    private Button positiveButton;

    private String title = "";
    private String body = "";
    private String positiveText = "";
    private String negativeText = "";

    /**
     * Set only by the constructor; both button clicks call it, so it must be non-null before
     * either is tapped.
     */
    private ConfirmDialogListener listener;

    public ConfirmDialogFragment(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog never outlasts the screen going to the background,
        // and in that case no choice reaches the listener.
        dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = requireView().findViewById(R.id.tvTitle);
        bodyView = requireView().findViewById(R.id.tvBody);
        negativeButton = requireView().findViewById(R.id.btnNegative);
        positiveButton = requireView().findViewById(R.id.btnPositive);

        titleView.setText(title);
        bodyView.setText(body);
        negativeButton.setText(negativeText);
        positiveButton.setText(positiveText);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClicked();
                dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositiveClicked();
                dismiss();
            }
        });
        AppUtils.logActivity(getActivity(), ConfirmDialogFragment.class.getSimpleName());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            try {
                // onCreate runs before the views are bound, so these values are what onViewCreated
                // shows. getString returns null for a missing key, replacing the empty default.
                title = args.getString("TITLE");
                body = args.getString("BODY");
                positiveText = args.getString("POS_BTN_TEXT");
                negativeText = args.getString("NEG_BTN_TEXT");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature has to be requested before the window's content is set, so it is
        // done here ahead of inflation; the layout carries its own title view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_fragment_message_with_title_body_posetive_btn_negetive_btn, container, false);
        getArguments();

        return view;
    }

    /**
     * Exactly one of these fires per button click, and the dialog is dismissed right after.
     */
    public interface ConfirmDialogListener {

        void onPositiveClicked();
        void onNegativeClicked();

    }

}
