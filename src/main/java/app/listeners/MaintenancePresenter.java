/*
 * Actions a maintenance screen delegates: completing a task summary, or closing or updating a full
 * task, each with a message.
 */
package app.listeners;

import app.billing.Task;
import app.billing.TaskSummary;

public interface MaintenancePresenter {
    void completeTask(TaskSummary record, String message);
    void closeTask(Task task, String message);
    void updateTask(Task task, String message);
}
