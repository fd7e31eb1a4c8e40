/*
 * Delivers one Property on success; failures use the inherited onError method.
 */
package callbacks;

import app.billing.Property;

public interface BuildingDetailsCallback extends ErrorCallback {
    void onSuccess(Property property);
}
