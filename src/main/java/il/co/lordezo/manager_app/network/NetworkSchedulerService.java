/*
 * Shows a long toast whenever a ConnectivityReceiver reports lost connectivity while this job
 * runs. The receiver is built in onCreate, registered in onStartJob and unregistered in onStopJob.
 * onStopJob therefore depends on a prior onStartJob, since unregistering a receiver that is not
 * registered throws IllegalArgumentException.
 */
package il.co.lordezo.manager_app.network;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import il.co.lordezo.manager_app.R;

import callbacks.ConnectivityListener;

public class NetworkSchedulerService extends JobService implements ConnectivityListener {

    private static final String logTag = NetworkSchedulerService.class.getSimpleName();

    private ConnectivityReceiver connectivityReceiver;

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(logTag, "onStopJob");
        unregisterReceiver(connectivityReceiver);
        // Returning true asks the scheduler to reschedule the job.
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(logTag, "onStartJob" + connectivityReceiver);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true marks the job as still running, so the receiver stays registered after
        // this method returns.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Log.i(logTag, "Service created");
        // Created here with this service as its listener so it exists before onStartJob registers
        // it.
        connectivityReceiver = new ConnectivityReceiver(this);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only a lost connection is reported; regaining one shows nothing.
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), getString(R.string.network_connectivity_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only logs the call; the service is not recreated after being killed.
     *
     * @param intent application intent
     * @param flags flags
     * @param startId the start ID
     *
     * @return the start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand");

        return Service.START_NOT_STICKY;
    }
}
