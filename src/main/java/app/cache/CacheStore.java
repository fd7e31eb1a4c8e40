/*
 * Contract for a store in which every call takes a secret string. It covers permission, readiness
 * and blocking checks, lookup of cache directories, and recording of events, requests, timings and
 * flags.
 */
package app.cache;

public interface CacheStore {

    boolean isAllowed(String secret);

    CacheDirs getDirs(String secret);

    void recordEvent(String secret, int type, String tag, int key, long started,
                     long ended, boolean hasResult, int result,
                     String kind, String payload);

    void recordRequest(String secret, String verb, String host, String path,
                       String query, int status, String body);

    void recordTiming(String secret, String subject, long ts);

    void recordFlag(String secret, String key, String tag, boolean on);

    boolean isReady(String secret);

    boolean isBlocked(String secret);
}
