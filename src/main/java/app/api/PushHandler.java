/*
 * Turns a push payload into a PushMessage and may replace the app-wide configuration from it.
 * loadMessage builds the message from the data map. If the message's configData parses to JSON
 * holding a "mobileAppConfig" object, loadMessage replaces OxsManager.appConfig with an AppConfig
 * built from that object and the handler's context. parseNotification sets title and body on the
 * current message, creating an empty one if there is none. Call order matters: loadMessage
 * replaces the whole message, so a notification parsed before it is lost, while one parsed after
 * it overrides the data's title and body.
 */
package app.api;

import android.content.Context;

import config.AppConfig;

import il.co.lordezo.core.OxsManager;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler implements Serializable {

    public static String dataKey = "data";
    private Context context;

    public PushHandler(Context context) {
        this.context = context;
    }

    /**
     * Transient, so a deserialized handler has a null message until loadMessage or
     * parseNotification runs.
     */
    public transient PushMessage message;

    public static class PushMessage implements Serializable {
        public static String OS_KEY = "os";
        public static String TYPE_KEY = "type";
        public static String URL_KEY = "url";
        public static String PRIORITY_KEY = "priority";
        public static String OBJECT_IDS_KEY = "oxsObjectIds";
        public static String TITLE_KEY = "title";
        public static String BODY_KEY = "body";
        public static String IS_SILENT_KEY = "isSilent";
        private static String SUB_TITLE_KEY = "subTitle";
        private static String ACTION_BUTTON_TEXT_KEY = "actionButtonText";
        private static String CANCEL_BUTTON_TEXT_KEY = "cancelButtonText";
        public static String CONFIG_DATA_KEY = "configData";
        public static String BUILDING_ID_KEY = "buildingId";
        public static String TASK_NUMBER_KEY = "taskNumber";

        public String os;
        public String type;
        public String url;
        public String priority;
        public String title;
        public String body;
        public boolean isSilent;
        public String configData;
        // applied when the push arrives; JSONObject is not Serializable, so it stays out of the intent
        public transient JSONObject mobileAppConfig;
        public String buildingId;
        public String taskNumber;

        public PushMessage() {

        }

        /**
         * With a null or empty map, every field keeps its default: null strings and isSilent
         * false. A missing key likewise leaves its field unset.
         */
        PushMessage(Map<String, String> data) {
            if (data != null && data.size() > 0) {
                if (data.containsKey(OS_KEY)) {
                    String osName = data.get(OS_KEY);
                }
                if (data.containsKey(TYPE_KEY)) {
                    type = data.get(TYPE_KEY);
                }
                if (data.containsKey(OBJECT_IDS_KEY)) {
                    String objectIds = data.get(OBJECT_IDS_KEY);
                }
                if (data.containsKey(URL_KEY)) {
                    String urlValue = data.get(URL_KEY);
                }
                if (data.containsKey(PRIORITY_KEY)) {
                    String priorityValue = data.get(PRIORITY_KEY);
                }
                if (data.containsKey(TITLE_KEY)) {
                    title = data.get(TITLE_KEY);
                }
                if (data.containsKey(BODY_KEY)) {
                    body = data.get(BODY_KEY);
                }
                // The comparison is case-sensitive, so "true" sets isSilent and "TRUE" or "1"
                // leaves it false.
                if (data.containsKey(IS_SILENT_KEY)) {
                    isSilent = data.get(IS_SILENT_KEY).equals("true");
                }
                if (data.containsKey(SUB_TITLE_KEY)) {
                    String subTitle = data.get(SUB_TITLE_KEY);
                }
                if (data.containsKey(ACTION_BUTTON_TEXT_KEY)) {
                    String actionButtonText = data.get(ACTION_BUTTON_TEXT_KEY);
                }
                if (data.containsKey(CANCEL_BUTTON_TEXT_KEY)) {
                    String cancelButtonText = data.get(CANCEL_BUTTON_TEXT_KEY);
                }
                if (data.containsKey(CONFIG_DATA_KEY)) {
                    // The raw string is kept even when parsing fails. In that case the stack trace
                    // is printed and mobileAppConfig stays null, so applyConfig later does
                    // nothing.
                    configData = data.get(CONFIG_DATA_KEY);
                    try {
                        mobileAppConfig = new JSONObject(configData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (data.containsKey(BUILDING_ID_KEY)) {
                    buildingId = data.get(BUILDING_ID_KEY);
                }
                if (data.containsKey(TASK_NUMBER_KEY)) {
                    taskNumber = data.get(TASK_NUMBER_KEY);
                }
            }
        }
    }

    private static class PushTag implements Serializable {
        PushTag(String tag, String value){}
    }

    /**
     * Builds a fresh message, replacing any earlier one, then applies its config straight away.
     */
    public void loadMessage(Map<String, String> data) {
        message = new PushMessage(data);
        applyConfig(message);
    }

    /**
     * A notification payload gives the message its title and body; without a data payload it is
     * the whole message.
     */
    public void parseNotification(String title, String body) {
        if (message == null) {
            message = new PushMessage();
        }
        message.title = title;
        message.body = body;
    }

    private void applyConfig(PushMessage message) {
        if (message == null) return;
        if (message.mobileAppConfig == null) return;
        // The expected configData shape is {"mobileAppConfig":{...}}. If the key is missing or not
        // an object, optJSONObject returns null and the current appConfig is left as it is.
        JSONObject data = message.mobileAppConfig.optJSONObject("mobileAppConfig");
        if (data == null) return;
        OxsManager.appConfig = new AppConfig(context, data);
    }

    public void createTask(String tag, String value){
        new PushTag(tag, value);
    }
}
