/*
 * A serializable record that pairs a note, time and title with a Task.
 */
package app.ui;

import app.billing.Task;

import java.io.Serializable;

public class LogRecord implements Serializable {
  public String note, time, title;
  public Task details;
}
