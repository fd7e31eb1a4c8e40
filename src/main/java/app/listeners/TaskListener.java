/*
 * Tells a screen that a task was closed or completed, or a service call saved.
 */
package app.listeners;

import app.billing.TaskSummary;

public interface TaskListener {
    void onTaskClosed();
    void onTaskCompleted(TaskSummary task);
    void onServiceCallSaved();
}
