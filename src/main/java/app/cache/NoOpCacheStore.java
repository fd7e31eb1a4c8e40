/*
 * Implements CacheStore with no state. The checks report allowed, ready and not blocked for any
 * secret, every record method discards its arguments, and getDirs returns a CacheDirs whose every
 * getter returns null.
 */
package app.cache;

import java.io.File;

/**
 * Store that caches nothing; every operation degrades to a silent no-op.
 */
public final class NoOpCacheStore implements CacheStore {

    /**
     * Stateless, so one shared instance serves every secret.
     */
    private static final CacheDirs noOpDirs = new NoOpCacheDirs();

    @Override
    public boolean isAllowed(String secret) {
        return true;
    }

    @Override
    public CacheDirs getDirs(String secret) {
        // Callers get a null File from every getter on this object and must handle that before
        // using a path.
        return noOpDirs;
    }

    @Override
    public void recordEvent(String secret, int type, String tag, int key, long started, long ended, boolean hasResult, int result, String kind, String payload) {
    }

    @Override
    public void recordRequest(String secret, String verb, String host, String path, String query, int status, String body) {
    }

    @Override
    public void recordTiming(String secret, String subject, long ts) {
    }

    @Override
    public void recordFlag(String secret, String key, String tag, boolean on) {
    }

    @Override
    public boolean isReady(String secret) {
        return true;
    }

    @Override
    public boolean isBlocked(String secret) {
        return false;
    }

    /**
     * Each getter returns null rather than a real directory.
     */
    private static final class NoOpCacheDirs implements CacheDirs {
        @Override
        public File getFilesDir() {
            return null;
        }

        @Override
        public File getCacheDir() {
            return null;
        }

        @Override
        public File getExternalDir() {
            return null;
        }

        @Override
        public File getTempDir() {
            return null;
        }

        @Override
        public File getLogDir() {
            return null;
        }

        @Override
        public File getDataDir() {
            return null;
        }
    }
}
