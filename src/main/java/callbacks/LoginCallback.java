/*
 * Receives the Session on a successful login; failures come through the inherited onError.
 */
package callbacks;

import app.billing.Session;

public interface LoginCallback extends ErrorCallback {
    void onSuccess(Session session);
}
