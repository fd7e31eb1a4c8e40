/*
 * Shared key strings whose value equals the constant's own name; the sender and the reader of a
 * device must use the same constants.
 */
package bluetooth;

/**
 * Extra keys of the intents and job parameters that carry a door device to the BLE services.
 */
public class BleConstants {
    public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
    public static final String EXTRA_SERVICE_UUID = "EXTRA_SERVICE_UUID";
    public static final String EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";
    public static final String EXTRA_DEVICE_PROPS = "EXTRA_DEVICE_PROPS";
}
