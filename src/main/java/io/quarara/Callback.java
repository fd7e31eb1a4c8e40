package io.quarara;

/**
 * A callback.
 * @param <E> indicates the type of error that can be expected.
 * @param <T> indicates the type of result to be returned.
 */
public interface Callback<E extends Error, T> {
    /**
     * ApiResource passes either an error with a null result, or a null error with a result.
     */
    void onResult(E error, T result);
}
