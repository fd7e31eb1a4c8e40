/*
 * Success brings one Payee together with a page count; errors use onError.
 */
package callbacks;

import app.billing.Payee;

public interface ServiceCallsCallback extends ErrorCallback {
    void onSuccess(Payee building, int pages);
}
