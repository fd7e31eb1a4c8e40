/*
 * Holds one bank account read from a server response whose fields sit under a "data" object. The
 * JSON constructor copies each string field and uses an empty string when its key is absent. The
 * getters return an empty string for any field left null.
 */
package app.billing;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccount implements Serializable {

    public String accountId;
    /**
     * The inner "data" object, kept as received.
     */
    public JSONObject json;

    private String accountOwner;
    private String ownerIdNumber;
    private String accountNumber;
    private String bankName;
    private String branchName;
    private int approvalStatus;

    public BankAccount(){}

    public BankAccount(JSONObject bankAccountJson) {

        if(bankAccountJson != null) {

            try {

                json = bankAccountJson.getJSONObject("data");
                // getString throws if "_id" is missing; the catch below then leaves every later
                // field unset, so the string getters return "" and approvalStatus stays 0.
                accountId = json.getString("_id");

                String key = "accountOwner";
                accountOwner = json.has(key) ? json.getString(key) : "";

                key = "ownerIdNumber";
                ownerIdNumber = json.has(key) ? json.getString(key) : "";

                key = "accountNumber";
                accountNumber = json.has(key) ? json.getString(key) : "";

                key = "bank";
                bankName = json.has(key) ? json.getString(key) : "";

                key = "branch";
                branchName = json.has(key) ? json.getString(key) : "";

                key = "isApproved";
                // approvalStatus keeps its default of 0 when "isApproved" is absent.
                if(json.has(key))
                    approvalStatus = json.getInt(key);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //Getters
    //region
    public String getAccountNumber() {
        return accountNumber == null || accountNumber == "null" ? "" : accountNumber;
    }

    public String getAccountOwner() {
        return accountOwner == null || accountOwner == "null" ? "" : accountOwner;
    }

    public String getBankName() {
        return bankName == null || bankName == "null" ? "" : bankName;
    }

    public String getBranchName() {
        return branchName == null || branchName == "null" ? "" : branchName;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public String getOwnerIdNumber() {
        return ownerIdNumber == null || ownerIdNumber == "null" ? "" : ownerIdNumber;
    }
    //endregion
}
