/*
 * Builds a serializable holder from a JSON object's _id and name; missing keys give empty strings,
 * and a null object leaves both null.
 */
package app.billing;

import java.io.Serializable;

import org.json.JSONObject;

public class Profession implements Serializable {
    public String id;
    public String name;

    public Profession(JSONObject json) {
        if (json == null) {
            return;
        }

        this.id = json.optString("_id");
        this.name = json.optString("name");
        json.optInt("professionType");
    }

    public Profession() {

    }
}
