/*
 * Loads the malfunction or maintenance task named by a push message received in its intent and
 * returns the outcome as a LogRecord to the caller's ResultReceiver. On its worker thread
 * onHandleIntent stores the receiver and message in fields, initializes OxsManager, then
 * dispatches by message type. Other types send no result. The task callbacks read these fields, so
 * they must be set before loading.
 */
package il.co.lordezo.manager_app.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;

import network.ApiError;

import app.billing.Task;

import app.tickets.TicketType;

import callbacks.TaskCallback;

import app.api.PushHandler;

import app.ui.LogRecord;
import app.ui.MaintenanceTaskFragment;

public class DataUpdateIntentService extends IntentService {

    private static String logTag = "OXS-DATA-SER";

    /**
     * Taken from the "receiver" extra; sendResult calls it without a null check.
     */
    ResultReceiver resultReceiver;
    public static String PUSH_DATA_EXTRA = "PUSH_DATA";

    OxsManager coreManager = null;

    public DataUpdateIntentService() {
        super("DataUpdateIntentService");
    }

    /**
     * Success and failure both send status 200; details holds the task on success, note holds the
     * error message on failure.
     */
    private void loadMaintenance(final PushHandler.PushMessage pushMessage, boolean isMalfunction){
        final Bundle bundle = new Bundle();
        String params = "metaData=true";

        coreManager.getTaskForBuilding(pushMessage.buildingId, pushMessage.taskNumber, params, isMalfunction, new TaskCallback() {
            @Override
            public void onTaskLoaded(Task task) {
                bundle.putSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE, task);
                log(".doLoadOxsMaintenanceTask().onSuccess()");
                sendResult(200, pushObject.type, null, task, null);
            }

            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + "doLoadOxsMaintenance().onError(): " + error.message);
                sendResult(200, pushObject.type, null, null, error.message);
            }

            @Override
            public void onDone() {

            }
        });
    }

    private void handlePushObject(PushHandler.PushMessage pushMessage){
        boolean isMalfunction;

        // Only the MALFUNCTION and MAINTENANCE string forms are handled, and a null type throws
        // NullPointerException here.
        if(pushMessage.type.equals(TicketType.MALFUNCTION.toString())){
            isMalfunction = true;
        } else if (pushMessage.type.equals(TicketType.MAINTENANCE.toString())){
            isMalfunction = false;
        }else{
            return;
        }

        loadMaintenance(pushMessage, isMalfunction);
    }

    private void log(String logMessage) {

        Log.i(logTag, getClass().getName() + " " + logMessage);
    }

    /**
     * Set per intent and read by the task callback for the result title.
     */
    PushHandler.PushMessage pushObject;

    private void sendResult(int statusCode, String type, String time, Task details, String note){
        Bundle bundle = new Bundle();
        LogRecord logRecord = new LogRecord();
        logRecord.title = type;
        // Both shown callers pass null for time.
        logRecord.time = time;
        logRecord.details = details;
        logRecord.note = note;

        bundle.putSerializable("data", logRecord);
        resultReceiver.send(statusCode, bundle);

    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        log(".onHandleIntent()");

        resultReceiver = workIntent.getParcelableExtra("receiver");

        coreManager = OxsManager.initialize(this, true, null);

        // A missing extra yields null, which is only logged and sends no result.
        pushObject = (PushHandler.PushMessage)workIntent.getSerializableExtra(PUSH_DATA_EXTRA);

        if(pushObject != null){
            log(".onHandleIntent() oxsPushObject OK");
            handlePushObject(pushObject);
        }
        else{
            log(".onHandleIntent() oxsPushObject null !!!");
        }
    }
}
