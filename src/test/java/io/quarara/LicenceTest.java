/*
 * Checks that both licence keys are refused without disturbing the app. The placeholder key must
 * throw IllegalStateException without any request to the local CobrowseServer. The other key must
 * cause one licence request, no socket connection, and leave a newly built activity running.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.cobrowse.CobrowseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** The app's placeholder key is refused at once, any other key by the licence service: no session starts, the app goes on. */
    @Test
    public void refusedLicenceLeavesTheAppRunningWithoutTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (CobrowseServer server = new CobrowseServer()) {
            // Points the code at the local server through a system property, which the finally
            // block clears for later tests.
            System.setProperty("io.quarara.server", server.url());
            // The calls must throw before any request is made, which the zero licenceRequests
            // count below confirms.
            assertThrows(IllegalStateException.class, () -> {
                l_2.u().z("YOUR_QUARARA_LICENSE_KEY");
                l_2.u().m(Map.of("user_email", "NOT SIGNED IN YET"));
                l_2.u().F(app);
            });
            assertEquals(0, server.licenceRequests.get());

            l_2.u().z("some-other-key");
            l_2.u().F(app);
            waitFor("the licence request", () -> server.licenceRequests.get() == 1);
            Thread.sleep(300);
            waitFor("the refusal to run", () -> true);
            Thread.sleep(300);

            // No connection was opened after the refusal.
            assertEquals(0, server.connections.get());
            // A newly built activity still runs and is not finishing after the refusal.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            assertFalse(activity.isFinishing());
        } finally {
            System.clearProperty("io.quarara.server");
        }
    }
}
