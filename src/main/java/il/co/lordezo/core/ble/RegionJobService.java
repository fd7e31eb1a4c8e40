/*
 * Runs as a scheduled job that starts BLEJobIntentService with a result listener and turns its
 * result codes into job completion. onStartJob builds the listener on the manager's message
 * handler and copies the job's extras into the BLE intent through launchBleService. It then
 * returns true, so the job stays open until the listener calls jobFinished. Success and scan-time
 * data are dispatched to the manager's handler, and both success and failure end the job with a
 * reschedule request. The ApiCallback methods only log.
 */
package il.co.lordezo.core.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;

import network.ApiError;

import callbacks.ApiCallback;
import callbacks.BleConnectReceiver;

import bluetooth.BleConstants;

import org.json.JSONObject;

public class RegionJobService extends JobService implements ApiCallback {
    OxsManager coreInstance;
    BleConnectReceiver bleListener = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onStartJob()");
        OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", this.getClass().getName() + ".onStartJob()");

        coreInstance = OxsManager.getInstance();

        bleListener = new BleConnectReceiver(coreInstance.messageHandler);
        bleListener.setReceiver(new BleConnectReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 1:
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onStartJob().onReceiveResult() RESULT_OK");
                        if (resultData != null) {
                            Message msg = coreInstance.messageHandler.obtainMessage();
                            msg.setData(resultData);
                            // dispatchMessage runs the handler's handling at once on this thread
                            // instead of queuing, so the bundle is processed before jobFinished
                            // runs.
                            coreInstance.messageHandler.dispatchMessage(msg);
                        }
                        break;

                    case 2:
                        String message = "";
                        if (null != resultData && resultData.containsKey("DATA")) {
                            message = resultData.getString("DATA");
                        }
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onStartJob().onReceiveResult() RESULT_FAILED: " + message);
                        break;
                    // Code 3 forwards the MAC-address bundle but returns early, which keeps the
                    // job open for a later code 1 or 2.
                    case 3:
                        Message msg = coreInstance.messageHandler.obtainMessage();
                        msg.setData(resultData);
                        coreInstance.messageHandler.dispatchMessage(msg);
                        return;

                    default:
                        // Unknown codes neither forward data nor finish the job.
                        return;
                }
                // true asks JobScheduler to reschedule, so each success or failure leads to
                // another run under the job's backoff policy.
                RegionJobService.this.jobFinished(params, true);
            }
        });
        // start the BLE service
        launchBleService(this,true, params, this.bleListener);

        // true tells JobScheduler that work continues asynchronously; the job counts as running
        // until the listener calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onStopJob()");
        OxsUtils.sendBroadcastExtra(this, "ACTION_BLE_DEBUG", this.getClass().getName() + ".onStopJob()");
        // false means a job stopped early by the system is not rescheduled.
        return false;
    }


    private static void launchBleService(Context context, boolean turnOn, JobParameters params, BleConnectReceiver listener) {
        // Without parameters there are no extras to copy, so nothing starts.
        if (params == null) return;
        try {
            Intent bleIntent = new Intent(context, BLEJobIntentService.class);
            bleIntent.putExtra("LISTENER", listener);
            bleIntent.putExtra("TURN_ON", turnOn);
            // getBoolean yields false when the job has no "autoConnect" extra, so the BLE service
            // then samples RSSI before connecting, even though its own default is true.
            bleIntent.putExtra("AUTO_CONNECT", params.getExtras().getBoolean("autoConnect"));
            bleIntent.putExtra(BleConstants.EXTRA_DEVICE_TYPE, params.getExtras().getString(BleConstants.EXTRA_DEVICE_TYPE));
            bleIntent.putExtra(BleConstants.EXTRA_DEVICE_ID, params.getExtras().getString(BleConstants.EXTRA_DEVICE_ID));
            bleIntent.putExtra(BleConstants.EXTRA_SERVICE_UUID, params.getExtras().getString(BleConstants.EXTRA_SERVICE_UUID));
            bleIntent.putExtra(BleConstants.EXTRA_DEVICE_PROPS, params.getExtras().getString(BleConstants.EXTRA_DEVICE_PROPS));
            // From Android O on, background service starts are restricted, so the work is queued
            // through JobIntentService instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(bleIntent);
            } else {
                BLEJobIntentService.enqueueWork(context, bleIntent);
            }
        } catch (Exception e) {
            // Any exception here, such as null job extras, is only logged.
            OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".launchBLEIntentService() Exception: " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".OxsListener.onSuccess(): " + data);
    }

    @Override
    public void onError(ApiError error) {
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".OxsListener.onError(): " + error.message);
    }

    @Override
    public void onEvent(JSONObject data) {
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".OxsListener.onMessage(): " + data);
    }

}
