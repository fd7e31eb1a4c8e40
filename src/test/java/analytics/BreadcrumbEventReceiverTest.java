/*
 * Checks that BreadcrumbEventReceiver, used through its AnalyticsEventReceiver interface, forwards
 * events only after a breadcrumb handler is registered.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbEventReceiverTest {

    /** An analytics event reaches the registered breadcrumb handler as "$A$:" + JSON; one before it is dropped. */
    @Test
    public void eventBecomesBreadcrumb() {
        BreadcrumbEventReceiver receiver = new BreadcrumbEventReceiver();
        AnalyticsEventReceiver listener = receiver;
        Bundle params = new Bundle();
        params.putString("method", "email");
        // This event is sent before any handler exists, so it must be neither kept nor replayed
        // later.
        listener.onEvent("early", params);

        List<String> crumbs = new ArrayList<>();
        receiver.registerBreadcrumbHandler(crumbs::add);
        listener.onEvent("login", params);

        // The breadcrumb is the event name plus its bundle as JSON after the "$A$:" prefix, and
        // there is exactly one entry for the one event.
        assertEquals(List.of("$A$:{\"name\":\"login\",\"parameters\":{\"method\":\"email\"}}"), crumbs);
    }
}
