/*
 * Holds a payee's address fields together with a bank account and a supplier list that are set
 * through setters after construction. The constructor keeps the JSON and creates an empty
 * TaskBatch, and it reads no address fields from the JSON itself.
 */
package app.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Payee implements Serializable {

    public String city,note,street,id;
    public int number,count = 0;
    public transient Integer openServiceCallCount;
    public transient JSONObject json;
    public transient TaskBatch structure;
    public transient List<TaskSummary> tasks;

    private transient BankAccount bankAccount;
    private transient List<Supplier> providers;

    public Payee(JSONObject object){

        json = object;

        structure = new TaskBatch();
    }

    public String describeAddress() {

        if(json == null)
            return "";

        // Example: street "Main", number 5, note "rear" and city "X" give "Main 5 (rear), X"; with
        // number 0 the number is dropped but the space stays, giving "Main  (rear), X".
        String note = this.note == null || this.note.equals("") ? "" : " ("+this.note+")";

        return this.number == 0
                ? street +" "+note+", "+city
                : street +" "+number+note+", "+city;
    }

    //Setters
    //region
    public void setBankAccount(BankAccount account){

       // Accounts with no id are ignored, so any account already set is kept.
       if(account == null || account.accountId == null)
           return;

        bankAccount = account;
    }

    public void setProviders(List<Supplier> providers) {

        // A null list never replaces an existing one; it becomes an empty list only when none has
        // been set yet.
        if(providers == null && this.providers != null)
            return;

        this.providers = providers == null ? new ArrayList<>() : providers;
    }
    //endregion

    //Getters
    //region
    public BankAccount getBankAccount() {

        return bankAccount;
    }

    public List<Supplier> getProviders() {
        return providers;
    }
    //endregion
}
