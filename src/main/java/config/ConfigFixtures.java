/*
 * Holds one canned server response as a JSON string literal. Its data.mobileAppConfig object
 * carries every section key that AppConfig reads, each with a message object and its enable flag,
 * plus a two-entry paymentTypes array. Message and description values are Hebrew text, and the
 * redirect message has an empty title and body. The other keys of data sit beside mobileAppConfig
 * and are not part of that config.
 */
package config;

/**
 * Has no methods or instance state; the field is public and static and is read directly as
 * ConfigFixtures.sampleJson.
 */
public class ConfigFixtures {

    /**
     * The string is the whole response, with "status" and "data" at the top, so it must be parsed
     * and the "data" and then "mobileAppConfig" objects taken before passing to AppConfig; given
     * the root, AppConfig would find none of its sections and fall back everywhere. Traced through
     * AppConfig, it gives payments.enabled true, logout.forceLogout false, every shouldEnable flag
     * true, and two payment types with typeId 0 and 1. The oxsRemote section has no
     * "oxsRemoteInvite", so its inviteConfig is built from the resource fallback with enabled
     * false.
     */
    public static String sampleJson = "{\n" +
            "  \"status\": 1,\n" +
            "  \"data\": {\n" +
            "    \"mobileAppConfig\": {\n" +
            "      \"logout\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"חיבור למערכת\",\n" +
            "          \"body\": \"נא התחבר שנית\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"forceLogout\": false\n" +
            "      },\n" +
            "      \"payments\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"תשלומים\",\n" +
            "          \"body\": \"אין הרשאת תשלומים\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"enablePayments\": true\n" +
            "      },\n" +
            "      \"redirect\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"\",\n" +
            "          \"body\": \"\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldRedirect\": false,\n" +
            "        \"redirectTo\": \"\"\n" +
            "      },\n" +
            "      \"oxsRemote\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"בניין חכם\",\n" +
            "          \"body\": \"בית חכם...בקרוב\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldEnableOxsRemote\": true\n" +
            "      },\n" +
            "      \"companySettings\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"הגדרות\",\n" +
            "          \"body\": \"אין הרשאת שינוי הגדרות\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldEnableCompanySettings\": true\n" +
            "      },\n" +
            "      \"buildingProperties\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"מאפייני בניין\",\n" +
            "          \"body\": \"אין הרשאת מאפייני בניין\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldEnableBuildingProperties\": true\n" +
            "      },\n" +
            "      \"maintenance\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"אחזקה\",\n" +
            "          \"body\": \"אין הרשאת אחזקה\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldEnableMaintenance\": true\n" +
            "      },\n" +
            "      \"serviceCalls\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"קריאות שירות\",\n" +
            "          \"body\": \"אין הרשאת קריאות שירות\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldEnableServiceCalls\": true\n" +
            "      },\n" +
            "      \"oxsProviders\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"ספקים\",\n" +
            "          \"body\": \"אין הרשאת ספקים\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"shouldEnableOxsProviders\": true\n" +
            "      },\n" +
            "      \"beaconNotificationData\": {\n" +
            "        \"message\": {\n" +
            "          \"title\": \"פתיחת דלת OXS\",\n" +
            "          \"subTitle\": \"פתיחת דלת\",\n" +
            "          \"body\": \"לחץ על מנת לפתוח\",\n" +
            "          \"positive\": \"אישור\"\n" +
            "        },\n" +
            "        \"enableNotification\": true\n" +
            "      },\n" +
            "      \"paymentTypes\": [\n" +
            "        {\n" +
            "          \"isActive\": true,\n" +
            "          \"description\": \"כרטיס אשראי\",\n" +
            "          \"resourceUrl\": \"some_url\",\n" +
            "          \"typeId\": 0\n" +
            "        },\n" +
            "        {\n" +
            "          \"isActive\": true,\n" +
            "          \"description\": \"שלח דרישת תשלום בהודעת טקסט\",\n" +
            "          \"resourceUrl\": \"some_url_2\",\n" +
            "          \"typeId\": 1\n" +
            "        }\n" +
            "      ]\n" +
            "    },\n" +
            "    \"deviceType\": [\n" +
            "      \"חנייה\",\n" +
            "      \"דלת\"\n" +
            "    ],\n" +
            "    \"isEnabled\": true,\n" +
            "    \"oxsRemoteDeviceNames\": [\n" +
            "      \"oxs\"\n" +
            "    ],\n" +
            "    \"openValue\": \"0x01\",\n" +
            "    \"closeValue\": \"0x00\",\n" +
            "    \"writeableUUID\": \"bb420002-a943-6596-9fad-5e6a041bdd41\",\n" +
            "    \"readableUUID\": \"bb420001-a943-6596-9fad-5e6a041bdd41\",\n" +
            "    \"_id\": \"5c358fb22dbb88dc9d15f446\",\n" +
            "    \"scanInterval\": 90,\n" +
            "    \"deviceEventTypes\": [\n" +
            "      {\n" +
            "        \"typeId\": 0,\n" +
            "        \"description\": \"הוספת יחידה לבניין\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"typeId\": 1,\n" +
            "        \"description\": \"בדיקת יחידה קיימת\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"typeId\": 2,\n" +
            "        \"description\": \"פתיחה\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"typeId\": 3,\n" +
            "        \"description\": \"יחידה נמחקה\"\n" +
            "      }\n" +
            "    ]\n" +
            "  }\n" +
            "}";
}
