/*
 * Builds a read-only, serializable view of one task from its JSON object for list rows. The
 * constructor reads every section once; nested objects become small holder classes, handlings and
 * responsibles become lists, and the dates set executionDate, createdAt and overdue. Getters then
 * derive row text: the icon name, the date string by task kind, and the description.
 */
package app.billing;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import il.co.lordezo.core.OxsUtils;

/**
 * Task summary parsed from a task JSON object. overdue is computed once, at parse time.
 */
public class TaskSummary implements Serializable {
    /**
     * Non-final statics, shared by all instances.
     */
    public static String doneNoteKey = "doneNote";
    public static String notifyKey = "notify";

    /**
     * optString gives "" when the key is missing.
     */
    public String taskNumber;
    public boolean isServiceCall;

    public Task.Service.ServiceCallData serviceCallData;

    public TaskBuilding building;
    public TaskCompany company;
    public Facility facility;
    public FacilityCategory facilityCategory;
    public TaskStatus status;
    public TaskType taskType;

    public Date executionDate;
    public Date createdAt;

    public boolean overdue = false;
    public Task parentTask = null;

    public boolean hasImages = false;

    public List<String> labels;
    public String note;

    /**
     * obj must not be null. The nested objects shown here are built even for missing keys, so
     * building, company, facility, facilityCategory, status and taskType are never null, though
     * their fields may be.
     */
    public TaskSummary(JSONObject obj) {
        obj.optString("_id");

        // optJSONObject returns null for a missing or non-object value, and each holder
        // constructor then leaves all its fields null.
        company = new TaskCompany(obj.optJSONObject("companyId"));
        building = new TaskBuilding(obj.optJSONObject("buildingId"));
        facility = new Facility(obj.optJSONObject("facility"));
        facilityCategory = new FacilityCategory(obj.optJSONObject("facilityCategory"));
        status = new TaskStatus(obj.optJSONObject("status"));
        taskType = new TaskType(obj.optJSONObject("taskType"));
        taskNumber = obj.optString("taskNumber");
        // This also sets overdue against the clock at construction. The flag is not refreshed
        // later.
        setExecutionDate(obj.optString("executionDate"));
        setCreatedAt(obj.optString("createdAt"));

        // handlingKey and responsibleKey are declared further down, but as static fields they are
        // set when the class loads, before any constructor runs.
        parseHandlings(obj.optJSONArray(handlingKey));
        parseResponsibles(obj.optJSONArray(responsibleKey));
        serviceCallData = new Task.Service.ServiceCallData(obj.optJSONObject("serviceCallData"));
        // Defaults to false when the key is missing.
        isServiceCall = obj.optBoolean("isServiceCall");

        JSONArray images = obj.optJSONArray("images");
        // True only for a present, non-empty images array.
        hasImages = images != null && images.length() > 0;

    }

    private void setCreatedAt(String date) {
        this.createdAt = OxsUtils.parseDate(date);
    }

    /**
     * A null parse result leaves executionDate null and overdue false.
     */
    private void setExecutionDate(String date) {
        Date dt = OxsUtils.parseDate(date);
        if (dt != null) {
            // The current time at construction is compared with the parsed date.
            Date today = new Date();
            // Strictly after, so a task dated earlier today is already overdue.
            this.overdue = today.after(dt);
            this.executionDate = dt;
        }
    }

    public static String handlingKey = "handling";

    /**
     * Filled by parseHandlings, one entry per object in the "handling" array.
     */
    public List<Task.Assignment.Handling.HandlerParty> handlings;

    /**
     * The list is always non-null. An entry that is not an object is logged and skipped, and the
     * rest are kept.
     */
    private void parseHandlings(JSONArray arr) {
        this.handlings = new ArrayList<Task.Assignment.Handling.HandlerParty>();
        if (arr == null) {
            return;
        }

        for (int i = 0; i < arr.length(); i++) {
            try {
                this.handlings.add(new Task.Assignment.Handling.HandlerParty(arr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String responsibleKey = "responsible";
    public List<Task.Assignment.Responsible.ResponsibleParty> responsibles;

    /**
     * Same rule as parseHandlings: the list is never null, and bad entries are skipped.
     */
    private void parseResponsibles(JSONArray arr) {
        responsibles = new ArrayList<Task.Assignment.Responsible.ResponsibleParty>();
        if (arr == null) {
            return;
        }

        for (int i = 0; i < arr.length(); i++) {
            try {
                responsibles.add(new Task.Assignment.Responsible.ResponsibleParty(arr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Non-static inner class, so each instance carries a reference to its TaskSummary.
     */
    public class TaskBuilding implements Serializable {
        public String id;
        public String address;

        public TaskBuilding(JSONObject json) {
            if (json == null) {
                return;
            }
            // When the object exists, missing keys give "", so id and address are null only when
            // the whole object was missing.
            this.id = json.optString("_id");
            this.address = json.optString("address");
        }
    }

    public class TaskCompany implements Serializable {
        public String id;

        public TaskCompany(JSONObject json) {
            if (json == null) {
                return;
            }
            this.id = json.optString("_id");
            json.optString("name");
        }
    }

    /**
     * Static, so it can be built without a TaskSummary and serialized on its own.
     */
    public static class Facility implements Serializable {
        public String name;
        public String id;
        public String mobileIcon;

        /**
         * A null id leaves id null. name and mobileIcon always stay null here.
         */
        public Facility(String id) {
            if (id != null) {
                this.id = id;
            }
        }

        public Facility(JSONObject json) {
            if (json == null) {
                return;
            }
            this.id = json.optString("_id");
            this.name = json.optString("name");
            // A JSON null under mobileIcon comes back from optString as the string "null", which
            // getIconName treats as no icon.
            this.mobileIcon = json.optString("mobileIcon");
        }
    }

    public static class TaskStatus implements Serializable {
        public String label;

        public TaskStatus(JSONObject json) {
            if (json == null) {
                return;
            }
            this.label = json.optString("label");
            json.optString("frequency");
        }
    }

    public static class TaskType implements Serializable {
        public String name;

        public TaskType(JSONObject json) {
            if (json == null) {
                return;
            }
            json.optString("_id");
            this.name = json.optString("name");
        }

    }

    public static class FacilityCategory implements Serializable {
        public String mobileIcon;

        public FacilityCategory(JSONObject json) {
            if (json == null) {
                return;
            }
            json.optString("_id");
            json.optString("name");
            this.mobileIcon = json.optString("mobileIcon");
        }
    }

    public String getBuildingId() {
        // building is always created by the constructor, so only its fields can be null.
        return this.building.id;
    }

    public String getBuildingAddress() {
        return this.building.address;
    }


    public String getCompanyId() {
        return this.company.id;
    }

    public String getDefaultIcon() {
        // Name of the drawable used whenever no icon name is usable.
        return "ic_other";
    }

    /**
     * Priority: a non-empty category icon first, then the facility icon unless it is empty or
     * "null", otherwise "ic_other".
     */
    public String getIconName() {
        // Example: a category icon "" with a facility icon "ic_lift" gives "ic_lift". The facility
        // icon "null" gives "ic_other".
        if (this.facilityCategory != null && this.facilityCategory.mobileIcon != null && this.facilityCategory.mobileIcon.length() > 0) {
            return this.facilityCategory.mobileIcon;
        }

        if (this.facility == null || this.facility.mobileIcon == null || this.facility.mobileIcon.length() <= 0 || "null".equals(this.facility.mobileIcon)) {
            return getDefaultIcon();
        }

        return this.facility.mobileIcon;
    }

    public String getFacilityId() {
        return this.facility.id;
    }

    public String getFacilityName() {
        return this.facility.name;
    }

    /**
     * Service calls show the creation date, and other tasks the execution date. The format has a
     * zero-padded day and month and a four-digit year, separated by dots. Returns "" when that
     * date is missing.
     */
    public String getFormattedDate() {
        Date dt;
        if (this.isServiceCall) {
            dt = this.createdAt;
        } else if (executionDate == null) {
            return "";
        } else {
            dt = this.executionDate;
        }
        // A service call without a createdAt also yields "". Example: the fifth day of the third
        // month formats as 05.03 followed by the four-digit year.
        return dt == null ? "" : (String) DateFormat.format("dd.MM.yyyy", dt);
    }

    public String getTaskTypeName() {
        return this.taskType.name;
    }

    /**
     * Other tasks read "facility name - task type name". Service calls use the call description
     * instead, with "" when serviceCallData is null or the description is "null".
     */
    public String getDescription() {
        // Built first but used only for other tasks. A facility "Pool" with task type "Cleaning"
        // reads "Pool - Cleaning".
        String result = this.getFacilityName() + " - " + getTaskTypeName();
        if (this.isServiceCall) {
            if (this.serviceCallData == null) {
                return "";
            }
            result = this.serviceCallData.description;
            if ("null".equals(result)) {
                result = "";
            }
        }
        return result;
    }
}
