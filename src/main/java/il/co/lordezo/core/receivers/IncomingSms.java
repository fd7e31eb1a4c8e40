/*
 * Receives SMS Retriever broadcasts and hands a one-time code, or a timeout, to an optional
 * listener. onReceive checks the action and status; on success, extractCode finds the first line
 * holding either of two localized words and keeps the digits from the later of them on. A receiver
 * built with the no-argument constructor only logs.
 */
package il.co.lordezo.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import il.co.lordezo.core.OxsUtils;

import il.co.lordezo.manager_app.R;

public class IncomingSms extends BroadcastReceiver {

    public interface SmsCodeListener {
        void onCodeReceived(String code);
        void onFailure(String msg);
    }

    private SmsCodeListener listener;
    public IncomingSms() {
    }

    public IncomingSms(SmsCodeListener listener) {
        this.listener = listener;
    }


    /**
     * Returns an empty string rather than null when no line matches or an exception is thrown, for
     * example on a null message.
     */
    private String extractCode(Context context, String msg){

        try{
            // Both words and each line are lowercased, so matching ignores case.
            String codeWord = context.getString(R.string.smsCodeWord).toLowerCase();
            String expirationWord = context.getString(R.string.smsExpirationWord).toLowerCase();
            String[] lines = msg.split("\n");
            if ( null != lines && lines.length > 0 )
            {
                for (int i=0; i < lines.length; i++)
                {
                    if (lines[i].toLowerCase().contains(codeWord) || lines[i].toLowerCase().contains(expirationWord) )
                    {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".findCodeFromMessage(): found code line: " + lines[i]);
                        String lowerLine = lines[i].toLowerCase();
                        int index;
                        // Picks whichever word occurs later, and a missing word's -1 never wins.
                        // If the code word were "code", the line "Your code is 4821" would give
                        // the substring "code is 4821" and then "4821".
                        index = lowerLine.lastIndexOf(codeWord)>lowerLine.lastIndexOf(expirationWord)?lowerLine.lastIndexOf(codeWord):lowerLine.lastIndexOf(expirationWord);
                        return lowerLine.substring(index).replaceAll("\\D+","");
                    }
                }

            }
        }
        catch (Exception e)
        {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".findCodeFromMessage() Exception: " + e.getMessage());

        }
        return "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onReceive(): action: " + action);


        // Any other action is ignored.
        if (action.equals(SmsRetriever.SMS_RETRIEVED_ACTION)) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // Statuses other than SUCCESS and TIMEOUT fall through and are ignored.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onReceive(): status: SUCCESS: " + message);
                    // Extract the one-time code from the message.

                    String code = extractCode(context, message);
                    // extractCode never returns null, so the listener receives an empty string
                    // when no code was found.
                    if ( null != listener && null != code ) {
                        listener.onCodeReceived(code);
                    }

                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out.
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onReceive(): status: TIMEOUT");
                    if ( null != listener ) {
                        listener.onFailure("status: TIMEOUT");
                    }
                    break;
            }
        }
    }
}
