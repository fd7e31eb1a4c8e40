/*
 * Turns a building's JSON description into nested objects for display: maintenance schedule,
 * managers, insurance, notes, collection balances, contract, images and entrance codes. The
 * constructor hands each sub-object, possibly null, to its section's constructor. Each section
 * starts from its own defaults and fills in only what is present. Sections are inner classes, so
 * every instance is tied to its BuildingInfo, and Collection's three starting-balance classes add
 * their sums into the enclosing Collection's total.
 */
package app.billing;

import il.co.lordezo.core.OxsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingInfo implements Serializable {

    public WeeklyMaintenance weeklyMaintenance;
    public Management management;
    public Insurance insurance;
    public Notes notes;
    public Collection collection;
    public Contract contract;
    public List<Image> images;
    public EntranceCode entranceCode;

    public BuildingInfo(JSONObject buildingInfo){

        // With null input every section field stays null; with an object, every section is still
        // created even when its key is missing, because optJSONObject then yields null and each
        // section constructor accepts null.
        if(buildingInfo != null) {

            String id = buildingInfo.optString("_id");
            String address = buildingInfo.optString("address");
            int type = buildingInfo.optInt("type");
            weeklyMaintenance = new WeeklyMaintenance(buildingInfo.optJSONObject("weeklyMaintenance"));
            management = new Management(buildingInfo.optJSONObject("management"));
            insurance = new Insurance(buildingInfo.optJSONObject("insurance"));
            notes = new Notes(buildingInfo.optJSONObject("notes"));
            collection = new Collection(buildingInfo.optJSONObject("collection"));
            contract = new Contract(buildingInfo.optJSONObject("contract"));
            images = parseImages(buildingInfo.optJSONArray("images"));
            entranceCode = new EntranceCode(buildingInfo.optJSONObject("buildingEntranceCode"));
        }
    }

    /**
     * An exception ends the loop but keeps the images already added, so a bad entry at index 2 of
     * 5 returns the first two; a null array gives an empty list.
     */
    private List<Image> parseImages(JSONArray imagesJson){

        List<Image> list = new ArrayList<>();

        try {

            if(imagesJson != null){

                for(int i = 0; i < imagesJson.length();i++){
                    list.add(new Image(imagesJson.getJSONObject(i)));
                }
            }

        }catch (Exception e){

        }

        return list;
    }

    public class WeeklyMaintenance implements Serializable {

        public String text = "";
        ArrayList<Object> weekDays;

        public WeeklyMaintenance(JSONObject weeklyMaintenance){

            // weekDays is created before the null check, so it is never null, even when the
            // section is missing.
            weekDays  = new ArrayList<>();
            if(weeklyMaintenance == null)
                return;

            //Parse
            String startFrom = weeklyMaintenance.optString("startFrom");
            int weeklyTiming = weeklyMaintenance.optInt("weeklyTiming");
            // Display text comes from the "string" key; optString gives "" when it is absent.
            this.text = weeklyMaintenance.optString("string");
            JSONArray weekDays = weeklyMaintenance.optJSONArray("weekDays");

            if(weekDays != null)
                parseWeekDays(weekDays);

        }

        private void parseWeekDays(JSONArray weekDaysJson) {

            if(weekDaysJson == null)
                return;

            // Each entry is read as a JSON object; a JSONException on one entry is logged and the
            // loop goes on with the next.
            for(int i = 0; i < weekDaysJson.length();i++){
                try {
                    weekDays.add(new WeekDay((JSONObject) weekDaysJson.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public String getText() {
            return text;
        }

        public class WeekDay implements Serializable {

            public WeekDay(JSONObject weekDayJson) {

                if(weekDayJson == null)
                    return;

                String label = weekDayJson.optString("label");
                boolean selected = weekDayJson.optBoolean("active");
                int value = weekDayJson.optInt("value");

            }
        }
    }

    public class Management  implements Serializable {

        public String description;
        public ArrayList<Manager> managers;

        public Management(JSONObject management){

            description = "";
            managers = new ArrayList<>();
            // An empty JSON object is treated like a missing one, leaving description as "" and
            // the manager list empty.
            if(management == null || management.length() == 0)
                return;

            //Read description
            description = management.optString("string");

            //Parse managers
            JSONArray managersJson = management.optJSONArray("managers");
            parseManagers(managersJson);

        }

        private void parseManagers(JSONArray managersJson) {

            // optJSONArray returns null for a missing or non-array "managers" value, which leaves
            // the list empty.
            if(managersJson == null)
                return;

            for(int i = 0; i < managersJson.length();i++){
                try {
                    managers.add(new Manager((JSONObject) managersJson.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public String getDescription() {
            return description;
        }

        public class Manager implements Serializable {

            public String name;

            public Manager(JSONObject manager) {

                if(manager == null)
                    return;

                //Parsing
                String id = manager.optString("_id");
                // The manager's display name comes from "label"; name stays null when the manager
                // object itself is null.
                this.name = manager.optString("label");
                String value = manager.optString("user");
            }
        }
    }

    public class Insurance  implements Serializable {

        public String description,policyNumber,price,startDate,endDate;
        public ArrayList<Cover> covers;

        public Insurance(JSONObject insurance){

            description = "";
            policyNumber = "";
            price = "";
            description = "";
            startDate = "";
            endDate = "";
            covers = new ArrayList<>();

            // As with Management, an empty object keeps every string at "" and the cover list
            // empty.
            if(insurance == null || insurance.length() == 0)
                return;

            //Read description
            description = insurance.optString("string");

            //Parse other fields
            policyNumber = insurance.optString("policyNumber");
            price = insurance.optString("price");
            startDate = insurance.optString("insuranceStartDate");
            endDate = insurance.optString("insuranceEndDate");

            //Get covers
            JSONArray coversJson = insurance.optJSONArray("covers");
            parseCovers(coversJson);
        }

        private void parseCovers(JSONArray coversJson) {

            if(coversJson == null)
                return;

            for(int i = 0; i < coversJson.length();i++){
                try {
                    covers.add(new Cover((JSONObject) coversJson.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Builds one line per active cover, each ending in a newline; for example, covers A
         * (active), B (inactive) and C (active) give "A\nC\n". A null or empty list gives "".
         */
        public String getActiveCovers(){

            String text = "";
            if(covers == null || covers.size() == 0)
                return text;

            for(int i = 0; i < covers.size();i++){
                if(covers.get(i).active)
                    text += covers.get(i).label + "\n";

            }

            return text;
        }

        public String getDescription() {
            return description;
        }

        public class Cover implements Serializable {

            public String label;
            /**
             * Defaults to false, so a cover built from null is never listed as active.
             */
            public boolean active = false;

            public Cover(JSONObject cover) {

                if(cover == null)
                    return;

                //Parsing
                String id = cover.optString("_id");
                active = cover.optBoolean("active");
                int value = cover.optInt("value");
                label = cover.optString("label");
            }
        }
    }

    public class Notes  implements Serializable {

        public String text;
        public ArrayList<Note> noteList;

        public Notes(JSONObject notes){

            this.text = "";
            this.noteList = new ArrayList<>();

            // An empty notes object is handled like a missing one: text "" and no notes.
            if(notes == null || notes.length() == 0)
                return;

            //Read text
            this.text = notes.optString("string");

            //Parse notes
            JSONArray notesJson =  notes.optJSONArray("noteArray");
            parseNotes(notesJson);

        }

        private void parseNotes(JSONArray notesJson) {

            if(notesJson == null)
                return;

            for(int i = 0; i < notesJson.length();i++){
                try {
                    // A JSONException on one note is logged and the remaining notes are still
                    // read.
                    noteList.add(new Note((JSONObject) notesJson.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public String getText() {
            return text;
        }

        public class Note implements Serializable {

            public String value;

            public Note(JSONObject note) {

                if(note == null)
                    return;

                //Parsing
                String id = note.optString("_id");
                value = note.optString("value");
                String date = note.optString("date");
            }
        }
    }

    public class Collection  implements Serializable {

        private String firstCollectionDate;
        public BankAtStart bankAtStart;
        public ChecksAtStart checksAtStart;
        public CashAtStart cashAtStart;
        /**
         * Sum of the three starting balances; it stays 0 until the balance objects below are
         * built.
         */
        public int total;

        public Collection(JSONObject collection){

            // When the section is missing, the date stays "" and total stays 0, while the three
            // balance fields remain null.
            firstCollectionDate = "";
            total = 0;

            if(collection == null)
                return;

            String desc = collection.optString("string");
            firstCollectionDate = collection.optString("firstCollectionDate");

            // Each balance constructor adds its sum to total as it runs; for example, bank 1000,
            // checks 250 and no cash object give a total of 1250, and a balance without "sum" adds
            // 0.
            bankAtStart = new BankAtStart(collection.optJSONObject("bankAtStart"));
            checksAtStart = new ChecksAtStart(collection.optJSONObject("checksAtStart"));
            cashAtStart = new CashAtStart(collection.optJSONObject("cashAtStart"));
        }

        public class BankAtStart implements Serializable {

            public int sum;
            public String date;

            public BankAtStart(JSONObject bankAtStartJson){

                if(bankAtStartJson == null)
                    return;

                date = bankAtStartJson.optString("date");
                sum = bankAtStartJson.optInt("sum");
                // Inner class, so this updates the enclosing Collection's total.
                total += sum;
            }
        }

        public class ChecksAtStart implements Serializable {

            public int sum;
            public String date;

            public ChecksAtStart(JSONObject checksAtStartJson){

                if(checksAtStartJson == null)
                    return;

                date = checksAtStartJson.optString("date");
                sum = checksAtStartJson.optInt("sum");
                total += sum;
            }
        }

        public class CashAtStart implements Serializable {

            public int sum;
            public String date;

            public CashAtStart(JSONObject cashAtStartJson){

                if(cashAtStartJson == null)
                    return;

                date = cashAtStartJson.optString("date");
                sum = cashAtStartJson.optInt("sum");
                total += sum;
            }
        }

        public String getFirstCollectionDate() {

            // An empty date is returned as it is, so formatting is only tried on a non-empty
            // value.
            return firstCollectionDate.equals("")
                    ? firstCollectionDate
                    : OxsUtils.formatDate(firstCollectionDate);
        }
    }

    public class Contract  implements Serializable {

        public String text,startDate,endDate;
        public Reminder reminder;
        public List<Document> documents;

        public Contract(JSONObject contract){

            text = "";
            // A missing contract sets only text; startDate, endDate, reminder and documents stay
            // null, so callers must check them.
            if(contract == null)
                return;

            text = contract.optString("string");
            reminder = new Reminder(contract.optJSONObject("reminder"));
            startDate = contract.optString("contractStartDate");
            endDate = contract.optString("contractEndDate");

            JSONArray documentsJsonArray = contract.optJSONArray("documents");
            // documents is only assigned here, so it is non-null exactly when the contract object
            // exists.
            documents = parseDocuments(documentsJsonArray);
        }

        private List<Document> parseDocuments(JSONArray documentsJsonArray) {

            List<Document> list = new ArrayList<>();

            // A missing or empty array gives an empty list; each entry is read with optString, so
            // non-string entries arrive as their string form.
            if(documentsJsonArray == null || documentsJsonArray.length() == 0)
                return list;

            for(int i = 0; i < documentsJsonArray.length();i++){
                list.add(new Document(documentsJsonArray.optString(i)));
            }

            return list;
        }

        public class Reminder  implements Serializable {

            public String label;

            public Reminder(JSONObject reminder){

                label = "";

                if(reminder == null)
                    return;

                // label stays "" when the reminder object is missing.
                label = reminder.optString("label");

                int value = reminder.optInt("value");
            }
        }

        public class Document  implements Serializable {

            public Document(String documentJson){

            }
        }
    }

    public class Image  implements Serializable {

        public Image(JSONObject image){

            if(image == null)
                return;

            String description = image.optString("description");
            String id = image.optString("_id");
            String imageName = image.optString("image");

        }
    }

    public class EntranceCode  implements Serializable {

        public ArrayList<Code> codes;
        public String text;

        public EntranceCode(JSONObject entranceCode){

            // codes and text get their defaults before the null check, so neither is null for a
            // missing section.
            codes  = new ArrayList<>();
            this.text = "";

            if(entranceCode == null)
                return;

            //Parse
            String description = entranceCode.optString("notes");
            // As in the other sections, the display text comes from "string".
            this.text = entranceCode.optString("string");
            JSONArray codesJson = entranceCode.optJSONArray("codes");

            if(codesJson != null)
                parseCodes(codesJson);
        }

        private void parseCodes(JSONArray codesJson) {

            if(codesJson == null)
                return;

            for(int i = 0; i < codesJson.length();i++){
                try {
                    // A JSONException on one code is logged and the loop goes on with the next.
                    codes.add(new Code((JSONObject) codesJson.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public String getText() {
            return text;
        }

        public class Code  implements Serializable {

            public String key,value;

            public Code(JSONObject codeJson){

                if(codeJson == null)
                    return;

                // key and value stay null when the code object is null.
                key = codeJson.optString("key");
                value = codeJson.optString("value");
            }

        }
    }
}
