/*
 * Reads one apartment's billing record: its number, id and order index, its paying entities and,
 * for admin users only, a Payments breakdown of regular and special charges. PayingEntity, Payer
 * and the payment classes are inner classes, so each belongs to its enclosing object. The raw JSON
 * and the parsed collections are transient, so a serialized Invoice keeps only number, orderIndex
 * and id. After deserialization json is null, and the getters then report no data.
 */
package app.billing;

import android.text.format.DateFormat;

import il.co.lordezo.core.OxsManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Invoice implements Serializable {

    public transient JSONObject json;
    public transient List<PayingEntity> payingEntities;
    public transient Payments payments;
    public String number;
    public int orderIndex;
    public String id = "";

    public Invoice(int type, JSONObject apartmentJson) {

        // apartmentJson must be non-null, since every field is read from it directly; payments is
        // built from this same object rather than a nested key, and only when user info is loaded
        // and the user is an admin.
        number = "";
        this.json = apartmentJson;

        //Parse paying entities
        payingEntities = parsePayingEntities(apartmentJson.optJSONArray("payingEntities"));

        //Parse payments
        payments = OxsManager.getUserInfo() != null && OxsManager.getUserInfo().isAdmin()
                ? new Payments(apartmentJson,type)
                : null;

        number = apartmentJson.optString("number");
        id = apartmentJson.optString("_id");
        orderIndex = apartmentJson.optInt("orderIndex");

        int apartmentType = apartmentJson.optInt("type");
    }

    /**
     * Returns null when the array is missing and an empty list when it is empty; opt gives null
     * for an out-of-range index, which PayingEntity accepts and leaves at its defaults.
     */
    private List<PayingEntity> parsePayingEntities(JSONArray payingEntitiesJson) {

        if(payingEntitiesJson == null)
            return null;

        List<PayingEntity> entities = new ArrayList<>();
        for (int i = 0; i < payingEntitiesJson.length(); i++) {
            entities.add(new PayingEntity((JSONObject) payingEntitiesJson.opt(i)));
        }

        return entities;
    }

    public Payments getPayments() {
        return payments;
    }

    public String getNumber() {
        return json == null
                ? ""
                : number;
    }

    public int getOrderIndex() {
        // -1 marks an invoice that has no JSON, such as one restored from serialization.
        return json == null
                ? -1
                : orderIndex;
    }

    public List<PayingEntity> getPayingEntities(){
        return payingEntities;
    }

    /**
     * Returns "" when the number just repeats the order index; for example, orderIndex 4 with
     * number "4" gives "", while number "4a" is returned unchanged.
     */
    public String getDisplayNumber(){

        if(json == null)
            return "";

        String idx = String.valueOf(orderIndex);
        String num = number;

        return idx.equals(num) ? "" : num;
    }

    public class PayingEntity implements Serializable{

        public boolean isActive,isMain;
        public int payerType;
        public String id = "";
        public transient Payer payer;
        public String notes = "";

        public PayingEntity(JSONObject payingEntityJson){

            if(payingEntityJson == null)
                return;

            id = payingEntityJson.optString("_id");
            notes = payingEntityJson.optString("notes");
            isActive = payingEntityJson.optBoolean("isActive");
            isMain = payingEntityJson.optBoolean("isMain");
            payerType = payingEntityJson.optInt("payerType");
            payer = new Payer(payingEntityJson.optJSONObject("payer"));
        }

        public class Payer implements Serializable{

            public transient JSONObject contactDetails;
            /**
             * Only paymentToken and id start as ""; firstName, email and the phone fields stay
             * null unless the JSON supplies them.
             */
            public String firstName,email,mobilePhone,phone,paymentToken = "",id = "";
            public String webViewToken  = "";

            public Payer(JSONObject payerJson){

                if(payerJson == null)
                    return;

                id = payerJson.optString("_id");
                paymentToken = payerJson.optString("paymentToken");
                webViewToken = payerJson.optString("webViewToken");
                firstName = payerJson.optString("firstName");
                contactDetails = payerJson.optJSONObject("contactDetails");
                // email and both phone numbers are filled only from a "contactDetails" object and
                // stay null without one.
                if(contactDetails != null){
                    email = contactDetails.optString("email");
                    mobilePhone = contactDetails.optString("mobilePhone");
                    phone = contactDetails.optString("phone");
                }
            }
        }
    }

    public class Payments implements Serializable {

        public transient List<RegularPayment> regularPayments;
        public transient List<SpecialPayment> specialPayments;
        public String paid, debt, regularDebt, leftToPay;
        public int contractIndex;

        public Payments(JSONObject paymentsJson, int propertyOptionIndex) {

            if(paymentsJson == null)
                return;

            // contractIndex is the type passed to the Invoice constructor.
            contractIndex = propertyOptionIndex;

            //Parse data
            paid = paymentsJson.optString("paid");
            debt = paymentsJson.optString("debt");
            regularDebt = paymentsJson.optString("regularDebt");
            String specialDebt = paymentsJson.optString("specialDebt");
            leftToPay = paymentsJson.optString("leftToPay");

            //Parse RegularPayment payments
            JSONArray regularPaymentsJson = paymentsJson.optJSONArray("regularPayments");
            // regularPayments and specialPayments stay null, not empty, when their array is
            // missing or empty.
            if(regularPaymentsJson != null && regularPaymentsJson.length() > 0){
                regularPayments = new ArrayList<>();
                for(int i = 0; i < regularPaymentsJson.length();i++){
                    regularPayments.add(new RegularPayment(regularPaymentsJson.optJSONObject(i)));
                }
            }

            //Parse special payments
            JSONArray specialPaymentsJson = paymentsJson.optJSONArray("specialPayments");
            if(specialPaymentsJson != null && specialPaymentsJson.length() > 0){
                specialPayments = new ArrayList<>();
                for(int i = 0; i < specialPaymentsJson.length();i++){
                    specialPayments.add(new SpecialPayment(specialPaymentsJson.optJSONObject(i)));
                }
            }

        }

        public class RegularPayment implements Serializable{

            public int amount,debt;
            public String paymentDate;
            public boolean wasPaid,overdue;

            public RegularPayment(JSONObject regularPaymentJson){

                if(regularPaymentJson == null)
                    return;

                amount = regularPaymentJson.optInt("amount");
                debt = regularPaymentJson.optInt("debt");
                wasPaid = regularPaymentJson.optBoolean("wasPaid");
                boolean isKeva = regularPaymentJson.optBoolean("isKeva");
                boolean isLimitedKeva = regularPaymentJson.optBoolean("isLimitedKeva");
                boolean immediate = regularPaymentJson.optBoolean("immediate");
                String buildingId = regularPaymentJson.optString("buildingId");
                String apartmentId = regularPaymentJson.optString("apartmentId");
                String companyId = regularPaymentJson.optString("companyId");
                paymentDate = regularPaymentJson.optString("paymentDate");
                String paidOnDate = regularPaymentJson.optString("paidOnDate");
                new PaymentDetails(regularPaymentJson.optJSONObject("paymentDetails"));

                //Determine if payment is overdue
                overdue = isOverdue(paymentDate);
            }

            /**
             * Compares month numbers only, not years: a payment dated in month 3 while the current
             * month is 5 gives 3 <= 5, so it is due, and an unpaid due payment counts as overdue.
             */
            private boolean isOverdue(String paymentDate) {

                //Check if payment should be done before current date
                int due = 0; //1 when the payment month has been reached

                try {

                    // Only strings containing 'T' are parsed; anything else, including "", leaves
                    // due at 0, and so does any parse failure caught below.
                    if(paymentDate.indexOf('T') != -1){

                        // The pattern expects a literal ".000" millisecond part and a trailing
                        // 'Z', and reads the time in UTC.
                        SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
                        mdyFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        //Get payment date month
                        String paymentMonthText = (String) DateFormat.format("MM",mdyFormat.parse(paymentDate));
                        int paymentMonth = Integer.valueOf(paymentMonthText);

                        //Get current month
                        Calendar cal = Calendar.getInstance();
                        // Calendar.MONTH counts from 0, hence the +1 to match the 1-12 value
                        // parsed above.
                        int currentMonth = cal.get(Calendar.MONTH) + 1;

                        due = paymentMonth <= currentMonth
                                ? 1
                                : 0;
                    }

                }catch (Exception e){

                }

                // A payment marked as paid is never overdue.
                return due != 0 && !wasPaid;
            }

            public class PaymentDetails {

                public PaymentDetails(JSONObject paymentDetailsJson){

                    if(paymentDetailsJson == null)
                        return;

                    String datesRange = paymentDetailsJson.optString("datesRange");
                    String paymentType = paymentDetailsJson.optString("paymentType");
                    String paymentDate = paymentDetailsJson.optString("paymentDate");
                    String paidBy = paymentDetailsJson.optString("paidBy");


                }
            }
        }

        public class SpecialPayment{

            public int amount,debt;
            public boolean wasPaid;
            public String description;

            public SpecialPayment(JSONObject specialPaymentJson){

                if(specialPaymentJson == null)
                    return;

                wasPaid = specialPaymentJson.optBoolean("wasPaid");
                debt = specialPaymentJson.optInt("debt");
                int apartmentNumber = specialPaymentJson.optInt("apartmentNumber");
                amount = specialPaymentJson.optInt("amount");
                String companyId = specialPaymentJson.optString("companyId");
                String buildingId = specialPaymentJson.optString("buildingId");
                String apartmentId = specialPaymentJson.optString("apartmentId");
                String dateCreated = specialPaymentJson.optString("dateCreated");
                description = specialPaymentJson.optString("description");
                boolean immediate = specialPaymentJson.optBoolean("immediate");

            }
        }
    }
}
