/*
 * A dialog with two payment choices, each shown as a label and a floating button: credit card
 * reports 0 and send payment text reports 1. onCreateView reads the title from the "TITLE"
 * argument, and onViewCreated shows it, wires every clickable view and relabels the choices from
 * OxsManager.appConfig.paymentTypes. Any click passes the choice to the PaymentSelectionListener
 * when one is set and then dismisses the dialog. The dialog also dismisses itself in onPause.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import config.AppConfig;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import java.util.List;

public class PaymentOptionsFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set through setListener before the dialog is used. It may stay null, and the choice is then
     * lost.
     */
    PaymentSelectionListener listener;
    FloatingActionButton payNowButton;
    FloatingActionButton sendLinkButton;
    TextView creditCardView;
    TextView sendTextView;

    /**
     * Starts empty so the title view gets text even when no TITLE argument is supplied.
     */
    private String title = "";

    /**
     * Walks the configured payment types. typeId 0 relabels the credit-card row and typeId 1
     * relabels the send-text row, while other ids are ignored. A later entry with the same id
     * overwrites an earlier one. A null or empty description falls back to the string resource;
     * for example, {typeId 1, description ""} gives the send-text row
     * payment_method_send_payment_text. With no config or an empty list, the labels keep their
     * layout text.
     */
    private void updateLabels() {
        if (OxsManager.appConfig != null) {
            if (OxsManager.appConfig.paymentTypes != null && OxsManager.appConfig.paymentTypes.size() != 0) {
                List<AppConfig.PaymentType> paymentTypes = OxsManager.appConfig.paymentTypes;
                for (int i = 0; i < paymentTypes.size(); i++) {
                    AppConfig.PaymentType type = paymentTypes.get(i);
                    switch (type.typeId) {
                        case 0:
                            creditCardView.setText(type.description == null || type.description.equals("") ?
                                    getString(R.string.payment_method_credit_card) : type.description);
                            break;
                        case 1:
                            sendTextView.setText(type.description == null || type.description.equals("") ?
                                    getString(R.string.payment_method_send_payment_text) : type.description);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog does not come back when the screen returns from the
        // background.
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        creditCardView = (TextView) getView().findViewById(R.id.tvPaymentMethodCreditCard);
        creditCardView.setOnClickListener(this);
        sendTextView = (TextView) getView().findViewById(R.id.tvPaymentMethodSendText);
        sendTextView.setOnClickListener(this);
        payNowButton = (FloatingActionButton) getView().findViewById(R.id.fabPayNow);
        payNowButton.setOnClickListener(this);
        sendLinkButton = (FloatingActionButton) getView().findViewById(R.id.fabSendLinkToPayer);
        sendLinkButton.setOnClickListener(this);
        updateLabels();

        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    public void setListener(PaymentSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabPayNow:
            case R.id.tvPaymentMethodCreditCard:
                // With no listener set the selection is dropped, but dismiss() below still runs for
                // every click.
                if (listener != null)
                    listener.select(0);
                break;
            // The send-link button and the send-text label both report selection 1.
            case R.id.fabSendLinkToPayer:
            case R.id.tvPaymentMethodSendText:
                if (listener != null)
                    listener.select(1);
                break;
        }
        // Runs for every click, including ids that match no case.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.payments_options_layout, container);
        final Bundle args = getArguments();
        if (args != null) {
            try {
                // Bundle.getString gives null when TITLE is absent, which replaces the empty
                // default.
                title = args.getString("TITLE");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    /**
     * The selection passed is 0 for credit card or 1 for send payment text.
     */
    public interface PaymentSelectionListener {
        void select(int selection);
    }
}
