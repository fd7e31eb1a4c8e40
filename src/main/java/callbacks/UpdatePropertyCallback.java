/*
 * Success passes the result as a plain String; failures use the inherited onError.
 */
package callbacks;

public interface UpdatePropertyCallback extends ErrorCallback {
    void onSuccess(String result);
}
