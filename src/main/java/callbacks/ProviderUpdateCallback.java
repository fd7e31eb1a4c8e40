/*
 * Receives the updated Supplier list on success; errors use the inherited onError.
 */
package callbacks;

import java.util.List;

import app.billing.Supplier;

public interface ProviderUpdateCallback extends ErrorCallback {
    void onSuccess(List<Supplier> providers);
}
