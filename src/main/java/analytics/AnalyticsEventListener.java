package analytics;

import android.os.Bundle;

/**
 * Receives analytics events by name together with their parameters.
 */
public interface AnalyticsEventListener {
    /**
     * Implementations shown here read every key of the parameters bundle.
     */
    void onEvent(String name, Bundle parameters);
}
