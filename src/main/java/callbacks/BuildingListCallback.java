/*
 * Two success forms: a plain list, or a list with a page count for paged results.
 */
package callbacks;

import java.util.List;

import app.billing.Payee;

public interface BuildingListCallback extends ErrorCallback {
    void onSuccess(List<Payee> buildings);
    void onSuccessWithPages(List<Payee> buildings, int pages);
}
