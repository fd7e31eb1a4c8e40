package app.listeners;

import app.billing.Task;
import app.billing.Task2;

public interface MaintenancePresenter {
    void completeTask(Task2 record, String message);
    void closeTask(Task task, String message);
    void updateTask(Task task, String message);
}
