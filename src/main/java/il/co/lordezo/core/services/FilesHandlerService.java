/*
 * Takes an intent's "message" extra, waits three seconds on the service's worker thread, then
 * sends the same intent as a local broadcast with action "any_key" and a "broadcastMessage" extra
 * holding the echoed text.
 */
package il.co.lordezo.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Service that echoes the received message back as a local broadcast after a short pause.
 */
public class FilesHandlerService extends IntentService {
    public FilesHandlerService() {
        super("FilesHandlerService");
        // With redelivery off, an intent cut off by process death is not delivered again.
        setIntentRedelivery(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String text = intent.getStringExtra("message");
        intent.setAction("any_key");

        SystemClock.sleep(3000);    // 3 seconds

        String echoedMsg = "IntentService after a pause of 3 seconds echoes " + text;

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent.putExtra("broadcastMessage", echoedMsg));
    }
}
