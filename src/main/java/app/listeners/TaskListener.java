package app.listeners;

import app.billing.Task2;

public interface TaskListener {
    void onTaskClosed();
    void onTaskCompleted(Task2 task);
    void onServiceCallSaved();
}
