/*
 * Reads one Android system property by running the getprop binary and returning its first output
 * line.
 */
package io.quarara;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class SystemProperties {
  private static final String COMMAND = "/system/bin/getprop";

  public static String getSystemProperty(final String name) {
    Process process = null;
    BufferedReader reader = null;

    try {
      // Stderr is merged into stdout, so an error message printed by the command would be returned
      // as the value.
      process = new ProcessBuilder().command(COMMAND, name).redirectErrorStream(true).start();
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      // This is null if the command printed nothing, and any exception also yields null after
      // logging.
      return reader.readLine();
    } catch (final Exception e) {
      Log.e(
          "QuararaIO", String.format("Failed to read property %s from %s", name, COMMAND), e);
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // Ignore exception.
        }
      }

      if (process != null) {
        process.destroy();
      }
    }
  }
}
