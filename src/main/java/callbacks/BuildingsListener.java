/*
 * Marker interface with no methods; implementing it adds no behaviour by itself.
 */
package callbacks;

public interface BuildingsListener {
}
