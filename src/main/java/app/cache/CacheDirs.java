package app.cache;

import java.io.File;

/**
 * File locations handed out by a cache store.
 */
public interface CacheDirs {
    /**
     * The no-op store returns null from every getter here, so callers must handle null.
     */
    File getFilesDir();
    File getCacheDir();
    File getExternalDir();
    File getTempDir();
    File getLogDir();
    File getDataDir();
}
