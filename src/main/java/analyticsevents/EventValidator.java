/*
 * Static name rules run before events and user properties reach the measurement API. Every check
 * reduces to isValidName, and sanitizeParams removes null-valued entries from the Bundle it is
 * given.
 */
package analyticsevents;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Name checks that AnalyticsManager runs before it hands events and user properties to the measurement API.
 * The served play-services-measurement-api keeps its own checks internal; these are the plain rules on names.
 */
public final class EventValidator {
    private EventValidator() {
    }

    /** A name starts with a letter and holds letters, digits and '_' only. */
    public static boolean isValidName(String name) {
        // The first code point must be a letter. "a1_b" passes, while "1ab", "_a" and "" fail.
        if (name == null || name.isEmpty() || !Character.isLetter(name.codePointAt(0))) {
            return false;
        }
        // The loop steps by charCount, so a character outside the basic plane is tested once as a
        // whole code point and not as two surrogate halves.
        for (int i = 0; i < name.length(); i += Character.charCount(name.codePointAt(i))) {
            int c = name.codePointAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the name decides; origin is not consulted.
     */
    public static boolean isValidUserProperty(String origin, String name) {
        return isValidName(name);
    }

    /** Every parameter key is a valid name. */
    public static boolean isValidParams(String name, Bundle params) {
        for (String key : params.keySet()) {
            if (!isValidName(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the event name is checked here; params are judged separately by isValidParams.
     */
    public static boolean isValidEvent(String origin, String name, Bundle params) {
        return isValidName(name);
    }

    /** Drops the parameters that hold no value. */
    public static void sanitizeParams(String origin, String name, Bundle params) {
        // The keys are copied first, so removing entries does not disturb the iteration over the
        // Bundle's own key set.
        for (String key : new ArrayList<>(params.keySet())) {
            if (params.get(key) == null) {
                params.remove(key);
            }
        }
    }
}
