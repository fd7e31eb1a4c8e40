/*
 * Checks that versions registered with Firebase's component runtime end up in the user agent from
 * UserAgentPublisher, which joins name/version pairs with spaces. The runtime is built with the
 * application Context, a fixed entry, an entry computed from the Context, and VersionInfoImpl's
 * component. One more version is then added through VersionStore after the build.
 */
package app.version;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionComponentsTest {

    /** Version components registered in Firebase's component runtime come back joined in the user agent. */
    @Test
    public void registeredVersionsReadBack() {
        // Registered as a component because componentFor's lambda reads getPackageName from this
        // Context.
        Context context = ApplicationProvider.getApplicationContext();
        // Runnable::run makes the runtime's executor run its tasks inline on the test thread.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(VersionComponents.entryFor("fixed", "1.0"))
                .addComponent(VersionComponents.componentFor("app", Context::getPackageName))
                .addComponent(VersionInfoImpl.component())
                .build();
        // Added after build(), so the agent must include versions registered later, not only those
        // present when the runtime was built.
        VersionStore.getInstance().registerVersion("late", "2");

        String agent = runtime.get(UserAgentPublisher.class).getUserAgent();

        // Compared as sets because the order of the built-in entries is not asserted; only the
        // late entry's position is checked, below.
        assertEquals(Set.of("fixed/1.0", "app/" + context.getPackageName(), "late/2"),
                Set.copyOf(Arrays.asList(agent.split(" "))));
        // lastIndexOf(' ') + 1 takes the final token, so "fixed/1.0 app/pkg late/2" gives
        // "late/2".
        assertEquals("late/2", agent.substring(agent.lastIndexOf(' ') + 1));
    }
}
