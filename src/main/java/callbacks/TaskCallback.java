/*
 * onTaskLoaded carries the Task, onDone reports completion without data, and failures use onError.
 */
package callbacks;

import app.billing.Task;

public interface TaskCallback extends ErrorCallback {
    void onTaskLoaded(Task task);
    void onDone();
}
