/*
 * Receives the BuildingInfo on success; errors use the inherited onError method.
 */
package callbacks;

import app.billing.BuildingInfo;

public interface BuildingPropertiesCallback extends ErrorCallback {
    void onSuccess(BuildingInfo buildingInfo);
}
