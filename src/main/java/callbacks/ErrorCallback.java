/*
 * Shared failure hook that the result callbacks here extend, so each has onError.
 */
package callbacks;

import network.ApiError;

public interface ErrorCallback {
    void onError(ApiError error);
}
