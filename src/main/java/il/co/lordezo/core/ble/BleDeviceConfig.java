/*
 * Holds one process-wide JSON configuration and the key names used to read it, all as static
 * state. The nested accessor is a single shared instance that forwards to those statics, and a
 * setConfig call replaces the config for every reader.
 */
package il.co.lordezo.core.ble;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BleDeviceConfig {

    private static JSONObject cachedConfig = null;
    private static String deviceTypeKey = "deviceType";
    private static String remoteNamesKey = "oxsRemoteDeviceNames";
    private static String openValueKey = "openValue";
    private static String closeValueKey = "closeValue";
    public static final DeviceConfigAccessor accessor = new DeviceConfigAccessor();

    public static final JSONObject getConfig() {
        return BleDeviceConfig.cachedConfig;
    }

    public static final void setConfig(JSONObject config) {
        BleDeviceConfig.cachedConfig = config;
    }

    public static final String getDeviceTypeKey() {
        return BleDeviceConfig.deviceTypeKey;
    }

    public static final String getRemoteNamesKey() {
        return BleDeviceConfig.remoteNamesKey;
    }

    /**
     * Its private constructor leaves the static accessor field as the only instance.
     */
    public static final class DeviceConfigAccessor {

        private DeviceConfigAccessor() {
        }

        public final JSONObject getConfig() {
            return BleDeviceConfig.getConfig();
        }

        public final void setConfig(JSONObject config) {
            BleDeviceConfig.setConfig(config);
        }

        public final String getDeviceTypeKey() {
            return BleDeviceConfig.getDeviceTypeKey();
        }

        public final String getRemoteNamesKey() {
            return BleDeviceConfig.getRemoteNamesKey();
        }

        public final JSONArray getArray(String key) {
            // Returns null when no config has been set or when the key is missing or not an array,
            // and callers then use their own default.
            return getConfig() == null ? null : getConfig().optJSONArray(key);
        }
    }
}
