/*
 * Models a supplier record read from and written back to JSON: the JSON constructor copies each
 * known key with org.json's opt defaults, the getters and toJson treat null, empty and the literal
 * string "null" as no value, and toJson writes the record back with those optional keys dropped.
 * BankDetails nests bank, branch and account, and clearBankDetails swaps in an all-null instance
 * so the next toJson writes an empty bankDetails object.
 */
package app.billing;

import java.io.Serializable;

import org.json.JSONObject;

public class Supplier implements Serializable {
    public String id;
    public String name;
    public String email;
    public String phone;

    public String getEmail() {
        // Collapses null, empty and "null" into a single null result, e.g. "" or "null" gives null
        // while "a@b" is returned unchanged; getPhone and getTelephone apply the same rule to
        // their own fields.
        if (this.email != null && this.email.length() > 0 && !"null".equals(this.email)) {
            return this.email;
        }
        return null;
    }

    public String getPhone() {
        if (this.phone != null && this.phone.length() > 0 && !"null".equals(this.phone)) {
            return this.phone;
        }
        return null;
    }

    public String getTelephone() {
        if (this.telephone != null && this.telephone.length() > 0 && !"null".equals(this.telephone)) {
            return this.telephone;
        }
        return null;
    }

    public String createdAt;
    public boolean isActive;
    public int totalRank;
    public int priceRank;
    public int qualityRank;
    public int counter;
    public String type;
    public String companyName;
    public String companyIdNumber;
    public String professionId;

    public String telephone;
    public String city;
    public String street;
    public String number;
    public BankDetails bankDetails;

    /**
     * Never set by the JSON constructor, so parsed suppliers start false; toJson always writes it.
     */
    public boolean isNew = false;

    public class BankDetails implements Serializable {
        public String bank;
        public String branch;
        public String account;

        public BankDetails(JSONObject bankDetails) {
            // optString never returns null, so the null test only matters for a null object; a
            // bank of "null" nulls all three fields, e.g. bank "null" with branch "12" gives a
            // null branch, while a missing bank key gives empty strings.
            if (bankDetails == null || bankDetails.optString("bank") == null || bankDetails.optString("bank").equals("null")) {
                this.bank = null;
                this.account = null;
                this.branch = null;
            } else {
                this.bank = bankDetails.optString("bank");
                this.branch = bankDetails.optString("branch");
                this.account = bankDetails.optString("account");
            }
        }

        /**
         * Leaves all three fields null, so toJson writes no bank keys and clearBankDetails yields
         * an empty bankDetails object.
         */
        public BankDetails() {

        }
    }

    public Supplier() {

    }

    /**
     * Missing keys give "" for strings and 0 or false for numbers and flags; bankDetails is always
     * built here, unlike the no-argument constructor, which leaves it null.
     */
    public Supplier(JSONObject obj) {
        if (obj == null) {
            return;
        }
        this.id = obj.optString("_id");
        this.name = obj.optString("name");
        this.email = obj.optString("email");
        this.phone = obj.optString("phone");
        this.createdAt = obj.optString("createdAt");
        this.isActive = obj.optBoolean("isActive");
        this.totalRank = obj.optInt("totalRank");
        this.priceRank = obj.optInt("priceRank");
        this.qualityRank = obj.optInt("qualityRank");
        this.counter = obj.optInt("counter");
        this.type = obj.optString("type");
        this.companyName = obj.optString("companyName");
        this.companyIdNumber = obj.optString("companyIdNumber");
        this.professionId = obj.optString("professionId");
        if (obj.has("professionName")) {
            obj.optString("professionName");
        }
        this.telephone = obj.optString("telephone");
        this.city = obj.optString("city");
        this.street = obj.optString("street");
        this.number = obj.optString("number");
        this.bankDetails = new BankDetails(obj.optJSONObject("bankDetails"));
    }

    public void clearBankDetails() {
        this.bankDetails = new BankDetails();
    }

    @Override
    public String toString() {
        // E.g. companyName "X" and name "Y" give "X - Y"; a null or empty companyName gives name
        // alone, which may itself be null.
        if (this.companyName != null && !this.companyName.equals("")) {
            return this.companyName + " - " + this.name;
        }
        return this.name;
    }

    /**
     * telephone, number, companyIdNumber, professionId and the bank fields are left out when null,
     * empty or "null". The other fields are always put. Any exception is swallowed. A null
     * bankDetails is written as {}.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // put drops the key when the value is null, so a null id, name, email or other string
            // is absent from the result rather than written as null.
            result.put("_id", this.id);
            result.put("name", this.name);
            result.put("email", this.email);
            result.put("phone", this.phone);
            result.put("createdAt", this.createdAt);
            result.put("isActive", this.isActive);
            result.put("totalRank", this.totalRank);
            result.put("priceRank", this.priceRank);
            result.put("qualityRank", this.qualityRank);
            result.put("counter", this.counter);
            result.put("type", this.type);
            result.put("companyName", this.companyName);
            if (this.telephone != null && !this.telephone.equals("") && !this.telephone.equals("null")) {
                result.put("telephone", this.telephone);
            }
            result.put("city", this.city);
            result.put("street", this.street);

            if (this.number != null && !this.number.equals("") && !this.number.equals("null")) {
                result.put("number", this.number);
            }
            if (this.companyIdNumber != null && !this.companyIdNumber.equals("") && !this.companyIdNumber.equals("null")) {
                result.put("companyIdNumber", this.companyIdNumber);
            }
            if (this.professionId != null && !this.professionId.equals("") && !this.professionId.equals("null")) {
                result.put("professionId", this.professionId);
            }

            // bankJson is always added, holding only the usable bank fields; e.g. bank "10" with
            // account "" and a null branch yields an object with just "bank".
            JSONObject bankJson = new JSONObject();
            if (this.bankDetails != null && this.bankDetails.bank != null && !this.bankDetails.bank.equals("") && !this.bankDetails.bank.equals("null")) {
                bankJson.put("bank", this.bankDetails.bank);
            }
            if (this.bankDetails != null && this.bankDetails.account != null && !this.bankDetails.account.equals("") && !this.bankDetails.account.equals("null")) {
                bankJson.put("account", this.bankDetails.account);
            }
            if (this.bankDetails != null && this.bankDetails.branch != null && !this.bankDetails.branch.equals("") && !this.bankDetails.branch.equals("null")) {
                bankJson.put("branch", this.bankDetails.branch);
            }
            result.put("bankDetails", bankJson);
            result.put("isNew", this.isNew);
        } catch (Exception e) {
            // ignore
        }
        return result;
    }
}
