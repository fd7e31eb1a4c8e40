/*
 * At startup, passes to l_2.u() first a key string, then an attributes map, then this Application.
 * The map's "user_email" holds the saved manager email, or "NOT SIGNED IN YET" when none is saved.
 * Any exception is swallowed so startup continues.
 */
package il.co.lordezo.manager_app;

import android.app.Application;

import il.co.lordezo.core.OxsUtils;

import io.quarara.l_2;

import java.util.HashMap;

public class OxsManagerApplication extends Application {

    @Override
    public void onCreate () {
        super.onCreate();

        try {
            l_2.u().z("YOUR_QUARARA_LICENSE_KEY");

            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put("user_email", OxsUtils.loadString(this, OxsUtils.managerEmailKey, "NOT SIGNED IN YET"));
            l_2.u().m(attributes);

            l_2.u().F(this);
        } catch (Exception e) {
            // unused
        }
    }
}
