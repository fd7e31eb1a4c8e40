/*
 * Parses a remote JSON configuration into one inner object per feature section, each built from
 * its named sub-object of the input. Most sections keep an enable flag and the body text of their
 * message. A missing section falls back to enabled false and a message built from string resources
 * through the outer instance; a section that is present but has no "message" gets an empty body.
 * Payment types are parsed separately into a list. The inner classes are non-static, so they can
 * only be created through an AppConfig, whose context they reach when falling back.
 */
package config;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import il.co.lordezo.manager_app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private Context context;
    public LogoutConfig logout;
    public PaymentsConfig payments;
    public OxsRemoteConfig oxsRemote;
    public CompanySettingsConfig companySettings;
    public List<PaymentType> paymentTypes;
    public OxsProvidersConfig oxsProviders;
    public BuildingPropertiesConfig buildingProperties;
    public MaintenanceConfig maintenance;
    public ServiceCallsConfig serviceCalls;

    public AppConfig(Context context, JSONObject config) {
        // A null config returns at once, leaving context and every section field null, so callers
        // must null-check each section before use.
        if (config == null) {
            return;
        }

        // Context must be set before the sections below are built, because any section missing
        // from config calls buildDefaultMessage, which reads it.
        this.context = context;
        this.logout = new LogoutConfig(config.optJSONObject("logout"));
        this.payments = new PaymentsConfig(config.optJSONObject("payments"));
        new RedirectConfig(config.optJSONObject("redirect"));
        this.oxsRemote = new OxsRemoteConfig(config.optJSONObject("oxsRemote"));
        this.companySettings = new CompanySettingsConfig(config.optJSONObject("companySettings"));
        new BeaconNotificationConfig(config.optJSONObject("beaconNotificationData"));
        // Unlike the sections, this stays null rather than defaulting when the array is missing or
        // empty.
        this.paymentTypes = parsePaymentTypes(config.optJSONArray("paymentTypes"));
        this.oxsProviders = new OxsProvidersConfig(config.optJSONObject("oxsProviders"));
        this.buildingProperties = new BuildingPropertiesConfig(config.optJSONObject("buildingProperties"));
        this.maintenance = new MaintenanceConfig(config.optJSONObject("maintenance"));
        this.serviceCalls = new ServiceCallsConfig(config.optJSONObject("serviceCalls"));

    }

    // Fallback message built from string resources when a section is missing.
    private JSONObject buildDefaultMessage() {
        JSONObject messages = new JSONObject();
        // If a put fails, the stack trace is printed and the partly filled object is still
        // returned.
        try {
            messages.put("title", this.context.getString(R.string.TITLE));
            messages.put("body", this.context.getString(R.string.BODY));
            messages.put("positive", this.context.getString(R.string.POSITIVE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Returns null, not an empty list, for a missing or empty array, so callers see the same null
     * in both cases.
     */
    private List<PaymentType> parsePaymentTypes(JSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return null;
        }

        List<PaymentType> paymentTypes = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw and is skipped, so an
            // array like [{...}, 5, {...}] yields two entries and the list can be shorter than the
            // array.
            try {
                PaymentType pt = new PaymentType(arr.getJSONObject(i));
                paymentTypes.add(pt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return paymentTypes;
    }

    /**
     * Service calls section, with enabled taken from "shouldEnableServiceCalls". optBoolean gives
     * false when the key is absent, so {"message":{...}} alone yields enabled false while still
     * keeping the message body.
     */
    public class ServiceCallsConfig {
        public boolean enabled;
        public String body;

        public ServiceCallsConfig(JSONObject config) {
            JSONObject messages;
            if (config == null) {
                this.enabled = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.enabled = config.optBoolean("shouldEnableServiceCalls");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        /**
         * Only "body" is stored, and optString returns "" when it is absent, so body is never null
         * once the constructor has run.
         */
        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Maintenance section, read like the others with the key "shouldEnableMaintenance"; for
     * {"shouldEnableMaintenance":true} without a message, enabled is true and body is empty.
     */
    public class MaintenanceConfig {
        public boolean enabled;
        public String body;

        public MaintenanceConfig(JSONObject config) {
            JSONObject messages;
            if (config == null) {
                this.enabled = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.enabled = config.optBoolean("shouldEnableMaintenance");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Building properties section keyed by "shouldEnableBuildingProperties"; an absent section
     * falls back to the resource message, so body then holds the BODY string rather than empty
     * text.
     */
    public class BuildingPropertiesConfig {
        public boolean enabled;
        public String body;

        public BuildingPropertiesConfig(JSONObject config) {
            JSONObject messages;
            if (config == null) {
                this.enabled = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.enabled = config.optBoolean("shouldEnableBuildingProperties");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Providers section keyed by "shouldEnableOxsProviders", with the same fallback and empty-body
     * rules as the other sections.
     */
    public class OxsProvidersConfig {
        public boolean enabled;
        public String body;

        public OxsProvidersConfig(JSONObject config) {
            JSONObject messages;
            if (config == null) {
                this.enabled = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.enabled = config.optBoolean("shouldEnableOxsProviders");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Beacon notification section; unlike the others it has no fields, and its message reads a
     * "subTitle" key besides title, body and positive.
     */
    public class BeaconNotificationConfig {

        public BeaconNotificationConfig(JSONObject config) {
            JSONObject messages;
            if (config == null) {
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                config.optBoolean("enableNotification");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                return;
            }
            messages.optString("title");
            messages.optString("subTitle");
            messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Company settings section keyed by "shouldEnableCompanySettings", with the same fallback and
     * empty-body rules.
     */
    public class CompanySettingsConfig {
        public boolean enabled;
        public String body;

        public CompanySettingsConfig(JSONObject config) {
            JSONObject messages;
            if (config == null) {
                this.enabled = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.enabled = config.optBoolean("shouldEnableCompanySettings");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Remote section keyed by "shouldEnableOxsRemote", which also nests an invite section.
     */
    public class OxsRemoteConfig {
        public boolean enabled;
        public String body;
        public OxsRemoteInviteConfig inviteConfig;

        public OxsRemoteConfig(JSONObject config) {
            // When the section is absent, inviteConfig stays null; it is built only when the
            // section exists.
            if (config == null) {
                this.enabled = false;
                applyMessage(AppConfig.this.buildDefaultMessage());
            } else {
                this.enabled = config.optBoolean("shouldEnableOxsRemote");
                JSONObject messages = config.optJSONObject("message");
                applyMessage(messages);
                // A present section without "oxsRemoteInvite" still gets an invite object, built
                // from the resource fallback with enabled false, so inviteConfig is null only when
                // the whole section is absent.
                JSONObject invite = config.optJSONObject("oxsRemoteInvite");
                this.inviteConfig = new OxsRemoteInviteConfig(invite);
            }
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }

        /**
         * Invite section keyed by "shouldEnableOxsRemoteInvite"; as an inner class of
         * OxsRemoteConfig, it can only be created through one.
         */
        public class OxsRemoteInviteConfig {
            public boolean enabled;
            public String body;

            public OxsRemoteInviteConfig(JSONObject config) {
                JSONObject messages;
                if (config == null) {
                    this.enabled = false;
                    // AppConfig.this reaches the outermost instance across both nesting levels for
                    // the fallback message.
                    messages = AppConfig.this.buildDefaultMessage();
                } else {
                    this.enabled = config.optBoolean("shouldEnableOxsRemoteInvite");
                    messages = config.optJSONObject("message");
                }

                applyMessage(messages);
            }

            private void applyMessage(JSONObject messages) {
                if (messages == null) {
                    this.body = "";
                    return;
                }
                messages.optString("title");
                this.body = messages.optString("body");
                messages.optString("positive");
            }
        }
    }

    /**
     * Redirect section; it holds no fields and reads "shouldRedirect", its message and
     * "redirectTo" from a present section.
     */
    public class RedirectConfig {

        public RedirectConfig(JSONObject config) {
            if (config == null) {
                applyMessage(AppConfig.this.buildDefaultMessage());
            } else {
                config.optBoolean("shouldRedirect");
                JSONObject messages = config.optJSONObject("message");
                applyMessage(messages);
                config.optString("redirectTo");
            }
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                return;
            }
            messages.optString("title");
            messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Payments section keyed by "enablePayments", not by a "shouldEnable..." key like most others.
     */
    public class PaymentsConfig {
        public boolean enabled;
        public String body;

        public PaymentsConfig(JSONObject config) {
            JSONObject messages = null;

            if (config == null) {
                this.enabled = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.enabled = config.optBoolean("enablePayments");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                this.body = "";
                return;
            }
            messages.optString("title");
            this.body = messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * Logout section; its only field is forceLogout, which is false both when the section is
     * absent and when the key is missing.
     */
    public class LogoutConfig {
        public boolean forceLogout;

        public LogoutConfig(JSONObject config) {
            JSONObject messages = null;

            if (config == null) {
                this.forceLogout = false;
                messages = AppConfig.this.buildDefaultMessage();
            } else {
                this.forceLogout = config.optBoolean("forceLogout");
                messages = config.optJSONObject("message");
            }

            applyMessage(messages);
        }

        private void applyMessage(JSONObject messages) {
            if (messages == null) {
                return;
            }
            messages.optString("title");
            messages.optString("body");
            messages.optString("positive");
        }
    }

    /**
     * One entry of the paymentTypes array, keeping its description and typeId.
     */
    public class PaymentType {
        public String description;
        public int typeId;

        PaymentType(JSONObject paymentType) {
            // A null object leaves description null and typeId 0.
            if (paymentType == null) {
                return;
            }

            this.description = paymentType.optString("description");
            paymentType.optString("resourceUrl");
            paymentType.optBoolean("isActive");
            // optInt falls back to 0 when the key is missing, so a missing typeId reads the same
            // as an explicit 0.
            this.typeId = paymentType.optInt("typeId");
        }
    }
}
