/*
 * Holds a form category read from JSON: its id, name, checked flag and list of fields. Each field
 * is an inner FormField with an id, key, value and checked flag. A FormField can also be built
 * directly from a key and a value.
 */
package app.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormCategory implements Serializable {

    public String id, name;
    public boolean checked;
    public List<FormField> fields;

    public FormCategory(){

    }

    public FormCategory(JSONObject formCatJson){

        if(formCatJson != null) {

            id = formCatJson.optString("_id");
            this.name = formCatJson.optString("category");
            checked = formCatJson.optBoolean("checked");
            fields = parseFields(formCatJson.optJSONArray("fields"));
        }
    }

    private List<FormField> parseFields(JSONArray fieldsJson){

        // Returns null rather than an empty list when the array is missing or empty, so callers
        // must null-check fields; a non-object entry comes through optJSONObject as null, and
        // FormField leaves that field's values unset.
        if(fieldsJson == null || fieldsJson.length() == 0)
            return null;

        try {

            List<FormField> list = new ArrayList<>();
            for (int i = 0; i < fieldsJson.length(); i++) {
                list.add(new FormField(fieldsJson.optJSONObject(i)));
            }

            return list;

        }catch (Exception e){

        }

        return null;
    }

    public class FormField implements Serializable {

        public String id,key,value;
        public boolean checked;

        public FormField(String key,String value){

            this.key = key;
            this.value = value;

        }

        public FormField(JSONObject fieldJson){

            if(fieldJson != null) {
                id = fieldJson.optString("_id");
                key = fieldJson.optString("key");
                value = fieldJson.optString("value");
                checked = fieldJson.optBoolean("checked");
            }
        }
    }
}
