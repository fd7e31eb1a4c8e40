/*
 * Reads one property's JSON: it keeps the property's name and type and turns the "apartments"
 * array into Invoice objects. It then deletes that array from the JSON object it was given. The
 * remaining summary fields are read into locals and stored in no field.
 */
package app.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Property implements Serializable {

    public String name;
    public int type;
    public transient List<Invoice> apartments;

    public Property(String name, JSONObject propertyJson, int propertyType) {

        // With null JSON, name, type and apartments all keep their defaults.
        if(propertyJson == null)
            return;

        this.name = name;

        // Set before parsing so the apartments receive the property type
        this.type = propertyType;

        apartments = parseApartments(propertyJson.optJSONArray("apartments"));

        //Remove the parsed apartments from the source JSON
        try {
            // This changes the caller's object: after construction propertyJson no longer has an
            // "apartments" key.
            propertyJson.remove("apartments");
        }catch (Exception e){

        }


        String debt = propertyJson.optString("debt");
        String destination = propertyJson.optString("destination");
        String inDebt = propertyJson.optString("inDebt");
        String paid = propertyJson.optString("paid");
        String debtPercent = propertyJson.optString("debtPrecent");
        String paidPercent = propertyJson.optString("paidPrecent");
        String totalApartments = propertyJson.optString("totalApartments");
        JSONArray specialPaymentsInfo = propertyJson.optJSONArray("specialPaymentsLabels");
    }

    private List<Invoice> parseApartments(JSONArray apartmentsJson) {

        // Returns null for a missing array; each entry is passed through optJSONObject, and
        // Invoice reads fields from it directly, so every entry must be a JSON object.
        if(apartmentsJson == null)
            return null;

        List<Invoice> parsed = new ArrayList<>();
        for (int i = 0; i < apartmentsJson.length(); i++) {
            parsed.add(new Invoice(type, apartmentsJson.optJSONObject(i)));
        }

        return parsed;
    }
}
