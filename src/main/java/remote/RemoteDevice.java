/*
 * Carries one device's server record plus the scan state used by the screens, and turns the
 * record's open command into the bytes to write. The static key strings name the JSON fields the
 * record is read from and written to. Because the class is Serializable, every field survives
 * serialization except bleDevice, which is transient and comes back null.
 */
package remote;

import com.google.android.gms.common.util.Hex;
import com.polidea.rxandroidble2.RxBleDevice;

import java.io.Serializable;

/**
 * A door device (gate, door, parking) opened over Bluetooth, as the devices list sends it. The
 * JSON key of each field is named like the field; the id comes under "_id".
 */
public class RemoteDevice implements Serializable {
    public static String ownerIdKey = "ownerId";
    public static String idKey = "_id";
    public static String nameKey = "name";
    public static String activeKey = "active";
    public static String addressKey = "address";
    public static String serviceUuidKey = "serviceUuid";
    public static String characteristicUuidKey = "characteristicUuid";
    public static String accessCodeKey = "accessCode";
    public static String buildingIdKey = "buildingId";
    public static String locationKey = "location";
    public static String deviceTypeKey = "deviceType";
    public static String signalThresholdKey = "signalThreshold";
    public static String openDurationKey = "openDuration";
    public static String openCommandKey = "openCommand";
    public static String closeCommandKey = "closeCommand";
    public static String scanTimeoutKey = "scanTimeout";
    public static String connectTimeoutKey = "connectTimeout";
    public static String versionKey = "version";
    public static String modifiedAtKey = "modifiedAt";
    public static String createdAtKey = "createdAt";
    public static String descriptionKey = "description";
    public static String sortOrderKey = "sortOrder";
    public static String imageUrlKey = "imageUrl";

    public String ownerId;
    public String id;
    public String name;
    public Boolean active;
    /** The MAC address. */
    public String address;
    public String serviceUuid;
    public String characteristicUuid;
    public String accessCode;
    public String buildingId;
    public String location;
    public String deviceType;
    public Integer signalThreshold;
    public Integer openDuration;
    public String openCommand;
    public String closeCommand;
    public Integer scanTimeout;
    public Integer connectTimeout;
    public String version;
    public Integer sortOrder;
    public String imageUrl;

    // state of the setup and list screens, not sent to the server
    public boolean inRange;
    public int rssi;
    public int percent;
    public String detail;
    public transient RxBleDevice bleDevice;

    /**
     * The bytes written to open the device: openCommand as hex with every "0x" removed, or the
     * single byte 1 when there is no command.
     */
    public byte[] getCommandBytes() {
        // A null or empty command gives the single default byte 1, never an empty write.
        if (openCommand == null || openCommand.equals("")) {
            return new byte[]{1};
        }
        // Every "0x" is removed before the hex is parsed, so "0x010x02" becomes "0102" and gives
        // the two bytes 1 and 2.
        return Hex.stringToBytes(openCommand.replace("0x", ""));
    }
}
