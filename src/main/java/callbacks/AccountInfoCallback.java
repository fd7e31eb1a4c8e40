/*
 * Result callback for a bank account lookup; failures come through the inherited onError.
 */
package callbacks;

import app.billing.BankAccount;

public interface AccountInfoCallback extends ErrorCallback {
    void onSuccess(BankAccount account);
}
