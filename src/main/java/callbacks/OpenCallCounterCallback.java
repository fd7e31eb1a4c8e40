/*
 * The count arrives boxed as an Integer, so implementations may have to handle null.
 */
package callbacks;

public interface OpenCallCounterCallback extends ErrorCallback {
    void onSuccess(Integer count);
}
