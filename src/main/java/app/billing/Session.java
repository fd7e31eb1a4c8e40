/*
 * Holds login state parsed from server JSON replies: the constructor keeps the reply as root and
 * extracts the company id and token, updateUserData later replaces root and derives the user name
 * and terms text, and setData parses a company reply into nested CompanyDetails and ContactDetails
 * objects. Only the non-transient fields (companyId, token, termsOfUse, userName) survive Java
 * serialization; the parsed JSON, company and lists come back null.
 */
package app.billing;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Serializable {
    private String companyId;
    public transient JSONObject root;
    public transient JSONObject responseData;
    public transient CompanyDetails company;
    public transient List<Payee> companies;
    public transient List<Supplier> suppliers;
    public transient List<Profession> professions;
    private String token;
    public String termsOfUse;
    public String userName;

    /**
     * The argument must contain data.user, since a missing data or user object makes the chained
     * optJSONObject calls return null and the constructor throw NullPointerException; missing leaf
     * keys just give empty strings.
     */
    public Session(Context ctx, JSONObject jsonObject) {
        if (this.root == null) {
            this.root = jsonObject;

            this.companyId = this.root.optJSONObject("data").optJSONObject("user").optString("companyId");
            this.token = this.root.optJSONObject("data").optString("token");
        }
    }

    /**
     * Reads data.termsOfUse.user from root, returning an empty string when root, data or
     * termsOfUse is absent; any exception is swallowed into the same empty result.
     */
    private String getTermsOfUse() {
        try {
            if (this.root == null) {
                return "";
            }

            JSONObject data = this.root.optJSONObject("data");
            if (data != null) {
                JSONObject terms = data.optJSONObject("termsOfUse");
                if (terms != null) {
                    return terms.optString("user");
                }
            }
        } catch (Exception e){
        }
        return "";
    }

    public String getCompanyId() {
        return this.companyId;
    }

    public String getToken() {
        return token;
    }

    public void setData(JSONObject response) {
        if (response == null) {
            return;
        }
        // A reply with no data object yields a CompanyDetails whose fields, contactDetails
        // included, stay null.
        responseData = response.optJSONObject("data");
        company = new CompanyDetails(responseData);
    }

    public void updateUserData(JSONObject root) {
        this.root = root;
        this.userName = this.root.optJSONObject("data").optString("name");
        // Must run after root is replaced above, because getTermsOfUse reads this.root; the new
        // root also needs a data object or the name lookup throws NullPointerException.
        this.termsOfUse = getTermsOfUse();
    }

    /**
     * Being a non-static inner class, each instance holds a reference to its enclosing Session;
     * logo is read by the constructor but not written by toJson.
     */
    public class CompanyDetails implements Serializable {
        public String id;
        public String name;
        public String address;

        public transient ContactDetails contactDetails;
        public String logo;

        public CompanyDetails(JSONObject data) {
            if (data == null) {
                return;
            }

            this.id = data.optString("_id");
            this.name = data.optString("name");
            this.address = data.optString("address");
            this.contactDetails = new ContactDetails(data.optJSONObject("contactDetails"));
            this.logo = data.optString("logo");
        }

        public class ContactDetails implements Serializable {
            public ContactDetails(JSONObject data) {
                if (data == null) {
                    return;
                }
                this.email = data.optString("email");
                this.fax = data.optString("fax");
                this.mobilePhone = data.optString("mobilePhone");
                this.phone = data.optString("phone");
            }

            public String email;
            public String fax;
            public String mobilePhone;
            public String phone;

            /**
             * org.json's put removes the key for a null value, so fields left null are absent,
             * e.g. only email set gives an object with just "email".
             */
            public JSONObject toJson() {
                JSONObject data = new JSONObject();
                try {
                    data.put("email", this.email);
                    data.put("fax", this.fax);
                    data.put("mobilePhone", this.mobilePhone);
                    data.put("phone", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return data;
            }
        }

        public JSONObject toJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("name", this.name);
                data.put("_id", this.id);
                data.put("address", this.address);
                // contactDetails is null when the constructor received a null object, and only
                // JSONException is caught here, so this call needs it set.
                data.put("contactDetails", contactDetails.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }
    }
}
