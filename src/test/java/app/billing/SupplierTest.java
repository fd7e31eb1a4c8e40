/*
 * Round-trips Supplier through JSON. One test parses a provider object from a list reply and
 * writes it back with toJson; the other writes a blank new supplier.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SupplierTest {

    /** A provider from the providers list reply is read by the model and written back for a save. */
    @Test
    public void providerFromReplyRoundTrips() throws Exception {
        JSONObject reply = new JSONObject("{\"status\":1,\"data\":{\"providers\":[{\"_id\":\"p1\",\"name\":\"Dani\","
                + "\"email\":\"\",\"phone\":\"0501234567\",\"isActive\":true,\"totalRank\":4,\"companyName\":\"Aqua\","
                + "\"professionId\":\"pr1\",\"bankDetails\":{\"bank\":\"12\",\"branch\":\"600\",\"account\":\"1234\"}}]}}");
        Supplier supplier = new Supplier(reply.getJSONObject("data").getJSONArray("providers").getJSONObject(0));

        // toString joins the company name and the name with " - ".
        assertEquals("Aqua - Dani", supplier.toString());
        assertEquals("0501234567", supplier.getPhone());
        // An empty email string is read as null, and the absent telephone is read as null too.
        assertNull(supplier.getEmail());
        assertNull(supplier.getTelephone());

        JSONObject saved = supplier.toJson();
        assertEquals("p1", saved.getString("_id"));
        assertEquals(4, saved.getInt("totalRank"));
        assertEquals("600", saved.getJSONObject("bankDetails").getString("branch"));
        // A null telephone is left out of the written object rather than written as null.
        assertFalse(saved.has("telephone"));
        // isNew is written even when it is false, as it is for a parsed supplier.
        assertFalse(saved.getBoolean("isNew"));
    }

    /** A new provider without bank details is written whole, its isNew flag and an empty bankDetails included. */
    @Test
    public void newProviderWithoutBankDetails() throws Exception {
        Supplier supplier = new Supplier();
        supplier.isNew = true;
        JSONObject saved = supplier.toJson();
        // Missing bank details still produce an empty bankDetails object rather than no key at
        // all.
        assertEquals(0, saved.getJSONObject("bankDetails").length());
        assertTrue(saved.getBoolean("isNew"));
    }
}
