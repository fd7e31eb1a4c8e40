/*
 * Receives the form categories on success; errors come through the inherited onError.
 */
package callbacks;

import java.util.List;

import app.billing.FormCategory;

public interface AddPropertyCallback extends ErrorCallback {
    void onSuccess(List<FormCategory> categories);
}
