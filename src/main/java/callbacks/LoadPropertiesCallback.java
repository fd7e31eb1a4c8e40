/*
 * Same shape as AddPropertyCallback: form categories on success, ApiError on failure.
 */
package callbacks;

import java.util.List;

import app.billing.FormCategory;

public interface LoadPropertiesCallback extends ErrorCallback {
    void onSuccess(List<FormCategory> categories);
}
