/*
 * Confirms that NoOpCacheStore accepts record calls without failing and answers every check
 * permissively, with no directories.
 */
package app.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoOpCacheStoreTest {

    /** The no-op store lets every caller go ahead, records nothing and hands out no directory. */
    @Test
    public void allowsEverythingAndHoldsNoDirs() {
        CacheStore store = new NoOpCacheStore();
        store.recordEvent("s", 1, "tag", 2, 10L, 20L, true, 0, "kind", "{}");
        store.recordRequest("s", "GET", "localhost", "/x", "", 200, "");

        // The record calls above leave no trace that changes these answers.
        assertTrue(store.isAllowed("s"));
        assertTrue(store.isReady("s"));
        assertFalse(store.isBlocked("s"));
        CacheDirs dirs = store.getDirs("s");
        // getDirs returns an object rather than null, but every directory in it is null.
        assertNull(dirs.getFilesDir());
        assertNull(dirs.getCacheDir());
        assertNull(dirs.getLogDir());
    }
}
