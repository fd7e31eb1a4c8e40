/*
 * Callbacks that hand a task comment back for editing, removal, update or addition.
 */
package app.listeners;

import app.billing.Task;

public interface LogListener {
    void onEdit(Task.Comment log);
    void onDelete(Task.Comment log);
    void updateLog(Task.Comment log);
    void addLog(Task.Comment log);
}
