/*
 * Builds the JSON body of an SMS payment request for one invoice. The body holds a "list" with a
 * single entry and sets "type" to "payment". That entry carries the apartment id, the first paying
 * entity's name and mobile phone, and a payment link made from the bill id and the payer id.
 */
package app.billing;

import app.api.ApiPaths;

import il.co.lordezo.core.OxsUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentRequest implements Serializable {
    public String billId;
    public transient Invoice invoice;


    public PaymentRequest(String billId, Invoice apartment) {

        // With a null or empty bill id or a null invoice, both fields stay null; toJson reads
        // invoice before its try block, so only requests built with both values can be serialized.
        if(billId == null || apartment == null || billId.equals(""))
            return;

        this.billId = billId;
        this.invoice = apartment;
    }

    public JSONObject toJson(){

        List<Invoice.PayingEntity> payingEntities = invoice.getPayingEntities();

        // Returns null when there are no paying entities; only the first entity is sent, even when
        // several exist.
        if(payingEntities == null || payingEntities.size() == 0)
            return null;

        Invoice.PayingEntity payingEntity = payingEntities.get(0);

        try {

            JSONObject object = new JSONObject();
            JSONArray list = new JSONArray();

            JSONObject entry = new JSONObject();
            entry.put("apartment",invoice.id);
            entry.put("name",payingEntity.payer.firstName);
            entry.put("mobilePhone",payingEntity.payer.mobilePhone);
            entry.put("link", OxsUtils.mapToWebHost(OxsUtils.BASE_URL + ApiPaths.vaadPaymentPath
                    + "/" + billId + "/" + payingEntity.payer.id));
            entry.put("method",new JSONArray(new String[]{"sms"}));

            // The array is put before the entry is added; the object holds that same array, so the
            // entry still appears in the output.
            object.put("list",list);
            object.put("type","payment");
            list.put(entry);

            return object;

        }catch (Exception e){
            return null;
        }
    }
}
