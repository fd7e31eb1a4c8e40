/*
 * Turns a task record in JSON into plain Serializable objects and derives display text from them.
 * The JSON constructor reads the object under "data" and hands each subtree to a nested type. Each
 * nested type reads its own keys with the opt* getters, so an absent key leaves a default value
 * instead of throwing. When the record is flagged as a service call, a Service (itself a Task
 * subclass) is built from the same data object and stored in the service field, and most text
 * getters then switch to its values. Options, kept in metaData, holds the choice lists that
 * getPriorityLabel and setReminder look values up in.
 */
package app.billing;

import android.graphics.Bitmap;
import android.icu.text.SimpleDateFormat;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.TaskSummary.Facility;
import app.billing.TaskSummary.FacilityCategory;
import app.billing.TaskSummary.TaskStatus;
import app.billing.TaskSummary.TaskType;
import il.co.lordezo.core.OxsUtils;

public class Task implements Serializable {

    public String buildingId;
    public String buildingAddress;
    public String companyId;
    /**
     * Only getIconName reads this, and its mobileIcon takes precedence over the facility's icon.
     */
    private FacilityCategory facilityCategory;
    public Facility facility;
    public TaskType taskType;
    /**
     * Raw strings from the "images" array. The JSON constructor always sets a list, empty when the
     * key is missing, but the no-arg constructor leaves it null.
     */
    public List<String> images;
    public Treatment treatment;
    public Budget budget;
    public Reminder reminder;
    public Assignment personnel;
    /**
     * Holds whatever OxsUtils.parseDate returns for the "executionDate" string;
     * getExecutionDateText and getDateText treat null as no date and give an empty string.
     */
    public Date executionDate;
    public String doneNote;
    public TaskStatus status;
    public String taskNumber;
    public Options metaData;
    public List<String> tags;
    /**
     * Boxed, but null only on a Task from the no-arg constructor, since optBoolean yields false
     * for a missing key.
     */
    public Boolean serviceCall;

    /**
     * Leaves every field null. Service's constructors go through this one implicitly, so the Task
     * fields inherited by a Service stay unset and its data lives in its own fields.
     */
    public Task() {
    }


    /**
     * A null argument or a missing "data" object returns early and leaves every field null,
     * service included.
     */
    public Task(JSONObject taskJson) {
        if (taskJson == null) {
           return;
        }
        // Kept in the transient taskData field, so the raw JSON is reachable after construction
        // but is not serialized.
        taskData = taskJson.optJSONObject("data");
        if (taskData == null) {
            return;
        }
        String id = taskData.optString("_id");
        // Facility, category, type, treatment, budget, reminder, personnel, status and metaData
        // are each given a new object here even when their key is missing, so getFacilityName,
        // getTaskTypeName and getTitle can dereference them without a null check.
        facility = new Facility(taskData.optJSONObject("facilityId"));
        facilityCategory = new FacilityCategory(taskData.optJSONObject("facilityCategory"));
        taskType = new TaskType(taskData.optJSONObject("taskType"));
        setBuilding(taskData.optJSONObject("buildingId"));
        setCompany(taskData.optJSONObject("companyId"));
        // setImages replaces images with a fresh list on each call.
        setImages(taskData.optJSONArray("images"));
        treatment = new Treatment(taskData.optJSONObject("treatment"));
        budget = new Budget(taskData.optJSONObject("budget"));
        reminder = new Reminder(taskData.optJSONObject("reminder"));
        personnel = new Assignment(taskData.optJSONObject("personnel"));
        setExecutionDate(taskData.optString("executionDate"));
        doneNote = taskData.optString("doneNote");
        status = new TaskStatus(taskData.optJSONObject("status"));
        taskNumber = taskData.optString("taskNumber");
        metaData = new Options(taskData.optJSONObject("metaData"));
        setDoneDate(taskData.optString("doneDate"));
        // optBoolean gives false for a missing key, so only an explicit true value builds a
        // Service below.
        serviceCall = taskData.optBoolean("isServiceCall");
        if (serviceCall != null && serviceCall) {
            // The Service reads taskData, not taskJson, so its keys (serviceCallData, floorId,
            // platform, createdAt) sit at the same level as this task's own fields.
            service = new Service(taskData);
        }
    }

    /**
     * A missing building object leaves both buildingId and buildingAddress null; a present object
     * with missing keys gives empty strings, as optString does.
     */
    private void setBuilding(JSONObject bldJson) {
        if(bldJson == null) {
            return;
        }
        buildingId = bldJson.optString("_id");
        buildingAddress = bldJson.optString("address");
    }

    /**
     * A missing company object leaves companyId null rather than empty.
     */
    private void setCompany(JSONObject comJson) {
        if(comJson == null) {
            return;
        }
        companyId = comJson.optString("_id");
    }

    private void setDoneDate(String dateStr) {
        Date date = OxsUtils.parseDate(dateStr);
    }

    private void setExecutionDate(String dateStr) {
        executionDate = OxsUtils.parseDate(dateStr);
    }

    /**
     * An element that getString rejects is logged and skipped instead of aborting the loop, so the
     * rest of the array is still read.
     */
    private void setImages(JSONArray photos) {
        images = new ArrayList<>();
        if(photos == null) {
            return;
        }
        for (int i = 0; i < photos.length(); i++) {
            try {
                images.add(photos.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Holds the service-call details built from the same data object as its owning Task. The owner
     * keeps it in the service field rather than being replaced by it.
     */
    public static class Service extends Task {

        public Date createdAt;
        public Platform platform;
        public FacilityCategory facilityCategoryRef;
        public Floor floor;
        public ServiceCallData serviceCallData;

        /**
         * Private inner (non-static) class, so each Platform keeps a reference to its enclosing
         * Service.
         */
        private class Platform implements Serializable {
            public String name;


            /**
             * Default name used when a Service is built from a reporter rather than from JSON.
             */
            public Platform() {
                this.name = "managerApp";
            }

            /**
             * Only the "platform" key is kept; a null object leaves the name null.
             */
            public Platform(JSONObject platformJson) {
                if (platformJson != null) {
                    platformJson.optString("label");
                    this.name = platformJson.optString("platform");
                }
            }
        }

        public static class Floor implements Serializable {
            public String id;
            public String name;


            /**
             * Id-only form; name stays null.
             */
            public Floor(String id) {
                if (id != null) {
                    this.id = id;
                }
            }

            public Floor(JSONObject floorJson) {
                if (floorJson != null) {
                    id = floorJson.optString("_id");
                    name = floorJson.optString("name");
                }
            }
        }

        /**
         * Inside Service this nested type hides the imported FacilityCategory entity, so
         * facilityCategoryRef is this type, not the one Task.facilityCategory uses.
         */
        public static class FacilityCategory implements Serializable {
            public String id;
            public String name;


            /**
             * Id-only form; name stays null, so getFacilityCategoryName returns null for it rather
             * than an empty string.
             */
            public FacilityCategory(String id) {
                if (id != null) {
                    this.id = id;
                }
            }

            public FacilityCategory(JSONObject facJson) {
                if (facJson != null) {
                    id = facJson.optString("_id");
                    name = facJson.optString("name");
                    facJson.optString("mobileIcon");
                }
            }
        }

        private class Creator implements Serializable {

            public Creator(JSONObject creatorJson) {
                if (creatorJson != null) {
                    creatorJson.optString("_id");
                    creatorJson.optString("firstName");
                    creatorJson.optString("lastName");
                }
            }
        }

        public static class ServiceCallData implements Serializable {
            public String description;
            public Reporter reporter;
            public Boolean priority;

            /**
             * Leaves description and priority null, so getTitle returns null for a call built this
             * way.
             */
            public ServiceCallData(Reporter reporter) {
                this.reporter = reporter;
            }

            /**
             * A missing object leaves all three fields null. Otherwise priority is false when
             * "isPriority" is absent, and reporter is always created, with null fields when
             * "reportedBy" is missing.
             */
            public ServiceCallData(JSONObject scdJson) {
                if (scdJson != null) {
                    description = scdJson.optString("description");
                    priority = scdJson.optBoolean("isPriority");
                    reporter = new Reporter(scdJson.optJSONObject("reportedBy"));
                }
            }

            /**
             * Flat copy of whoever reported the call. The Resident and Contact constructors take
             * entity from the caller; the JSON constructor reads it from the object.
             */
            public static class Reporter implements Serializable {
                public String entityId;
                public String name;
                public String phone;
                public String mobilePhone;
                public String email;
                public String entity;
                public String apartmentId;
                public String apartmentNumber;

                /**
                 * A null resident leaves every field null, entity included, even though entity was
                 * passed in.
                 */
                public Reporter(Resident resident, String entity) {
                    if (resident != null) {
                        this.entityId = resident.id;
                        this.name = resident.name;
                        this.phone = resident.phone;
                        this.mobilePhone = resident.mobilePhone;
                        this.email = resident.email;
                        this.entity = entity;
                        this.apartmentId = resident.apartmentId;
                        this.apartmentNumber = resident.apartmentNumber;
                    }
                }

                /**
                 * A contact has no mobile phone or apartment, so those fields stay null and
                 * getContactPhone falls back to phone.
                 */
                public Reporter(Contact contact, String entity) {
                    if (contact != null) {
                        this.entityId = contact.id;
                        this.name = contact.name;
                        this.phone = contact.phone;
                        this.email = contact.email;
                        this.entity = entity;
                    }
                }

                public Reporter(JSONObject reporterJson) {
                    if (reporterJson != null) {
                        entityId = reporterJson.optString("entityId");
                        name = reporterJson.optString("name");
                        phone = reporterJson.optString("phone");
                        mobilePhone = reporterJson.optString("mobilePhone");
                        email = reporterJson.optString("email");
                        entity = reporterJson.optString("entity");
                        apartmentId = reporterJson.optString("apartmentId");
                        apartmentNumber = reporterJson.optString("apartmentNumber");
                    }
                }

                /**
                 * Prefers mobilePhone, then phone, and returns an empty string when neither has
                 * characters. For example, a reporter read from JSON without a "mobilePhone" key
                 * gets an empty mobilePhone from optString, fails the length test and returns
                 * phone.
                 */
                public String getContactPhone() {
                    String p = "";
                    if (mobilePhone != null && mobilePhone != "null" && mobilePhone.length() > 0) {
                        p = mobilePhone;
                    }
                    else if (phone != null && phone != "null" && phone.length() > 0) {
                        p = phone;
                    }
                    return p;
                }
            }
        }

        /**
         * For a call made from a reporter: platform gets its default name, and no floor, category
         * or creation date is set, so getFloorName and getDateText return empty strings for it.
         */
        public Service(ServiceCallData.Reporter reporter) {
            this.platform = new Platform();
            this.serviceCallData = new ServiceCallData(reporter);
        }

        /**
         * Every nested constructor called here accepts a null object, so missing keys leave empty
         * parts rather than failing; taskJson itself must be non-null.
         */
        public Service(JSONObject taskJson) {
            this.platform = new Platform(taskJson.optJSONObject("platform"));
            this.serviceCallData = new ServiceCallData(taskJson.optJSONObject("serviceCallData"));
            this.floor = new Floor(taskJson.optJSONObject("floorId"));
            this.facilityCategoryRef = new FacilityCategory(taskJson.optJSONObject("facilityCategory"));
            new Creator(taskJson.optJSONObject("createdBy"));
            setCreatedAt(taskJson.optString("createdAt"));
        }

        private void setCreatedAt(String dateStr) {
            createdAt = OxsUtils.parseDate(dateStr);
        }

        /**
         * Null when platform is null or was read from a missing "platform" object.
         */
        public String getPlatformName() {
            if (platform != null) {
                return platform.name;
            }
            return null;
        }


    }

    /**
     * Same fallback icon name that getIconName ends on.
     */
    public String getDefaultIcon() {
        return "ic_other";
    }

    /**
     * Plain tasks, and calls without serviceCallData, get an empty string.
     */
    public String getDescription() {
        String desc = "";

        if (service != null) {
            if (service.serviceCallData != null) {
                if (service.serviceCallData.description != "null") {
                    desc = service.serviceCallData.description;
                }
            }
        }

        return desc;
    }

    /**
     * Formats as day.month.year with Android's DateFormat; an unset executionDate gives an empty
     * string.
     */
    public String getExecutionDateText() {
        String dateTxt = "";

        if (executionDate != null) {
            dateTxt = (String) DateFormat.format ("dd.MM.yyyy", executionDate);
        }

        return dateTxt;
    }

    /**
     * An empty icon string counts as absent, so a category whose mobileIcon is "" falls through to
     * the facility icon, and then to the fallback.
     */
    public String getIconName() {
        if (facilityCategory != null) {
            // use the category icon
            if (facilityCategory.mobileIcon != null && facilityCategory.mobileIcon.length() > 0) {
                return facilityCategory.mobileIcon;
            }
        }

        // use the facility icon if available
        if (facility != null) {
            if (facility.mobileIcon != null && facility.mobileIcon.length() > 0) {
                return facility.mobileIcon;
            }
        }

        // fall back on 'other'
        return "ic_other";
    }

    /**
     * Assumes facility is set, which the JSON constructor ensures whenever the data object exists;
     * getTitle relies on this for every task.
     */
    public String getFacilityName() {
       return facility.name;
    }

    /**
     * Reads the service call's own category, not this task's facilityCategory, and returns an
     * empty string for plain tasks.
     */
    public String getFacilityCategoryName() {
        if (service != null) {
            if (service.facilityCategoryRef != null) {
                return service.facilityCategoryRef.name;
            }
        }
        return "";
    }

    /**
     * Empty for plain tasks or calls without a floor; a floor object with no "name" key gives an
     * empty string through optString.
     */
    public String getFloorName() {
        if (service != null) {
            if (service.floor != null) {
                return service.floor.name;
            }
        }
        return "";
    }

    /**
     * Service calls show their creation date and other tasks the execution date, or an empty
     * string when that date is missing. Uses the same dotted format as getExecutionDateText.
     */
    public String getDateText() {
        String dateTxt = "";

        Date date = null;
        if (service != null) {
            date = service.createdAt;
        } else {
            if (executionDate != null) {
                date = executionDate;
            } else {
                return "";
            }
        }

        if (date != null) {
            dateTxt = (String) DateFormat.format ("dd.MM.yyyy", date);
        }

        return dateTxt;
    }


    /**
     * The facility-and-type title is built first for every task, so facility and taskType must be
     * non-null even for service calls. For example, names "Pump" and "Repair" give "Pump -
     * Repair"; a service call then replaces it with its description.
     */
    public String getTitle() {
        String title = getFacilityName() + " - " + getTaskTypeName();
        if (service != null) {
            title = service.serviceCallData.description;
        }
        return title;
    }

    /**
     * Picks the label of the first priority option whose boolean value equals the call's priority
     * flag. Options are sorted by value string in Options, so the match order is stable. Returns
     * an empty string when nothing matches, there is no service call or no priority options.
     */
    public String getPriorityLabel() {
        String l = "";
        if (service != null && service.serviceCallData != null && metaData != null && metaData.getPriorities() != null) {
            List<Option> options = metaData.getPriorities();
            for (Option option : options) {
                // parseBoolean is true only for "true" in any case, so a value such as "1" or
                // "yes" matches a call that is not urgent. Example: with options sorted
                // "false","true" and priority true, the first option fails and the second's label
                // is returned.
                boolean optionVal = Boolean.parseBoolean(option.value);
                // A call whose priority was never set counts as not urgent.
                boolean priorityVal = Boolean.TRUE.equals(service.serviceCallData.priority);
                if (optionVal == priorityVal) {
                    l = option.label;
                    break;
                }
            }
        }
        return l;
    }

    public String getTaskTypeName() {
        return taskType.name;
    }

    /**
     * Exact, case-sensitive match against one fixed label literal. A missing status or label
     * counts as not closed.
     */
    public boolean isClosed() {
        if(status != null) {
            if (status.label != null) {
                return status.label.equals("סגורה");
            }
        }
        return false;
    }

    // Copies the reminder option with the given label into this task's reminder
    public void setReminder(String label) {
        // Precondition: label must match a reminder option. findOption returns null otherwise, and
        // the assignments below would then throw a NullPointerException; metaData must also come
        // from JSON so that its reminders list exists.
        Option option = metaData.findOption(label);
        // text takes the option's value, mirroring Reminder, which reads the "reminder" key into
        // text.
        reminder.text = option.value;
        reminder.label = option.label;
    }

    public static class FileInfo implements Serializable {
        public String id;
        public String path;
        public String description;
        public String ext;

        public FileInfo() {
        }

        /**
         * A null object leaves all four fields null; missing keys give empty strings.
         */
        public FileInfo(JSONObject fileObject) {
            if (fileObject == null) {
                return;
            }
            if (fileObject.optString("_id") != null) {
                id = fileObject.optString("_id");
            }
            path = fileObject.optString("path");
            description = fileObject.optString("description");
            ext = fileObject.optString("ext");
        }
    }


    public static class Comment implements Serializable {
        public String id;
        public String author;
        public String text;
        public String createdAt;

        public Comment() {
        }

        /**
         * createdAt stays text, so formatDate and formatTime work on whatever string remains after
         * the step below.
         */
        public Comment(JSONObject commentJson) {
            if (commentJson == null) {
                return;
            }
            id = commentJson.optString("_id");
            text = commentJson.optString("text");
            author = commentJson.optString("createdBy");
            createdAt = commentJson.optString("createdAt");
            // A value containing "Z" is parsed and rewritten with a numeric offset (pattern Z) in
            // the device's default time zone, so formatDate and formatTime then show local date
            // and time. Any other string, or one parseDate returns null for, is kept as received.
            if(createdAt != null && createdAt.contains("Z")) {
                Date date = OxsUtils.parseDate(createdAt);
                if(date!= null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    createdAt = dateFormat.format(date);
                }
            }
        }

        /**
         * Splits at "T" and then at "-", so parts Y, M, D give "D.M.Y". A one-character month or
         * year gets a leading zero, e.g. month "3" becomes "03", but the day is never padded.
         * Returns null when the date part has fewer than three pieces, and createdAt must be
         * non-null.
         */
        public String formatDate(){
            String [] dTime = createdAt.split("T");

            if(dTime.length > 0){
                String [] date = dTime[0].split("-");
                if(date.length > 2){
                    String yyyy = date[0].length() < 2 ? "0" + date[0] : date[0];
                    String mm = date[1].length() < 2 ? "0" +date[1] :date[1];
                    String dd = date[2];
                    return dd + "." +  mm +"."+ yyyy;
                }

            }

            return null;
        }

        /**
         * Returns the first five characters after "T", i.e. HH:mm from an HH:mm:ss time, or null
         * when there is no "T". The time part must have at least five characters or substring
         * throws.
         */
        public String formatTime(){
            String [] dTime = createdAt.split("T");

            if(dTime.length > 1 && dTime[1] != null){
                return dTime[1].substring(0,5);
            }

            return null;
        }
    }


    public static class Assignment implements Serializable {
        public List<Handling> handling;
        public List<Responsible> responsible;
        public List<Provider> provider;

        /**
         * Starts with three empty lists. The JSON constructor given a null object instead leaves
         * all three null, so callers must allow for both.
         */
        public Assignment() {
            handling = new ArrayList<>();
            responsible = new ArrayList<>();
            provider = new ArrayList<>();
        }


        /**
         * Each parse helper replaces its list, so with a non-null object all three lists exist
         * afterwards, empty when their key is missing.
         */
        public Assignment(JSONObject assignJson) {
            if (assignJson == null) {
                return;
            }
            parseHandling(assignJson.optJSONArray("handling"));
            parseResponsible(assignJson.optJSONArray("responsible"));
            parseProviders(assignJson.optJSONArray("provider"));
        }

        private void parseHandling(JSONArray handlingJson) {
            handling = new ArrayList<>();

            if (handlingJson == null) {
                return;
            }
            for (int i = 0; i < handlingJson.length(); i++) {
                try {
                    // An entry that is not a JSON object makes getJSONObject throw; it is logged
                    // and skipped, as in the two sibling parsers.
                    Handling hdl = new Handling(handlingJson.getJSONObject(i));
                    handling.add(hdl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseProviders(JSONArray providersJson) {
            provider = new ArrayList<>();

            if (providersJson == null) {
                return;
            }
            for (int i = 0; i < providersJson.length(); i++) {
                try {
                    Provider p = new Provider(providersJson.getJSONObject(i));
                    provider.add(p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseResponsible(JSONArray responsibleJSON) {
            responsible = new ArrayList<>();

            if (responsibleJSON == null) {
                return;
            }
            for (int i = 0; i < responsibleJSON.length(); i++) {
                try {
                    Responsible res = new Responsible(responsibleJSON.getJSONObject(i));
                    responsible.add(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public static class Responsible implements Serializable {
            public boolean reminder;
            public List<String> notifications;
            public ResponsibleParty party;

            public Responsible() {
            }

            /**
             * Entries built in code default to a reminder with push and email notifications; the
             * party-based constructor below uses the same defaults.
             */
            public Responsible(String id, String name, String phone, String email) {
                this.party = new ResponsibleParty(id, name, phone, email);
                reminder = true;
                notifications = new ArrayList<>();
                notifications.add("push");
                notifications.add("email");
            }

            public Responsible(ResponsibleParty party) {
                this.party = party;
                reminder = true;
                notifications = new ArrayList<>();
                notifications.add("push");
                notifications.add("email");
            }

            /**
             * reminder is false when "hasReminder" is missing. The person's details sit under the
             * nested "responsible" key.
             */
            public Responsible(JSONObject responsibleJSON) {
                if (responsibleJSON == null) {
                    return;
                }

                reminder = responsibleJSON.optBoolean("hasReminder");
                parseNotifications(responsibleJSON.optJSONArray("notifications"));

                party = new ResponsibleParty(responsibleJSON.optJSONObject("responsible"));
            }

            private void parseNotifications(JSONArray notJson) {
                notifications = new ArrayList<>();

                if (notJson == null) {
                    return;
                }
                for (int i = 0; i < notJson.length(); i++) {
                    try {
                        notifications.add(notJson.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public static class ResponsibleParty implements Serializable {
                public String id;
                public String name;
                public String phone;
                public String email;

                public ResponsibleParty(String id, String name, String phone, String email) {
                    this.id = id;
                    this.name = name;
                    this.phone = phone;
                    this.email = email;
                }

                public ResponsibleParty(JSONObject partyJson) {
                    if (partyJson == null) {
                        return;
                    }
                    id = partyJson.optString("_id");
                    name = partyJson.optString("name");
                    phone = partyJson.optString("phone");
                    email = partyJson.optString("email");
                }
            }
        }

        public static class Provider implements Serializable {
            public boolean reminder;
            public List<String> notifications;
            public Contact contact;

            public Provider() {
            }

            /**
             * Unlike Responsible and Handling, providers built in code get no reminder and a null
             * notifications list.
             */
            public Provider(String id, String name, String phone, String email) {
                this.contact = new Contact(id, name, phone, email);
                reminder = false;
            }

            public Provider(Contact contact) {
                this.contact = contact;
                reminder = false;
            }

            /**
             * Contact details are read from the nested "provider" key; notifications become an
             * empty list when that array is missing.
             */
            public Provider(JSONObject providerJson) {
                if (providerJson == null) {
                    return;
                }

                reminder = providerJson.optBoolean("hasReminder");
                parseNotifications(providerJson.optJSONArray("notifications"));
                contact = new Contact(providerJson.optJSONObject("provider"));
            }

            private void parseNotifications(JSONArray notJson) {
                notifications = new ArrayList<>();

                if (notJson == null) {
                    return;
                }
                for (int i = 0; i < notJson.length(); i++) {
                    try {
                        notifications.add(notJson.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public static class Handling implements Serializable {
            public boolean reminder;
            public List<String> notifications;
            public HandlerParty party;

            public Handling() {
            }

            /**
             * Same defaults as Responsible: reminder on, with push and email notifications.
             */
            public Handling(String id, String name, String phone, String email) {
                this.party = new HandlerParty(id, name, phone, email);
                reminder = true;
                notifications = new ArrayList<>();
                notifications.add("push");
                notifications.add("email");
            }

            public Handling(HandlerParty party) {
                this.party = party;
                reminder = true;
                notifications = new ArrayList<>();
                notifications.add("push");
                notifications.add("email");
            }

            /**
             * The handler's details are nested under "handling" inside each entry.
             */
            public Handling(JSONObject handlingJSON) {
                if (handlingJSON == null) {
                    return;
                }

                reminder = handlingJSON.optBoolean("hasReminder");
                parseNotifications(handlingJSON.optJSONArray("notifications"));

                party = new HandlerParty(handlingJSON.optJSONObject("handling"));
            }

            private void parseNotifications(JSONArray notJson) {
                notifications = new ArrayList<>();

                if (notJson == null) {
                    return;
                }
                for (int i = 0; i < notJson.length(); i++) {
                    try {
                        notifications.add(notJson.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public static class HandlerParty implements Serializable {
                public String id;
                public String name;
                public String phone;
                public String email;

                public HandlerParty(String id, String name, String phone, String email) {
                    this.id = id;
                    this.name = name;
                    this.phone = phone;
                    this.email = email;
                }

                public HandlerParty(JSONObject handlingJSON) {
                    if (handlingJSON == null) {
                        return;
                    }
                    id = handlingJSON.optString("_id");
                    name = handlingJSON.optString("name");
                    phone = handlingJSON.optString("phone");
                    email = handlingJSON.optString("email");
                }
            }
        }
    }


    /**
     * Inner (non-static) class, so it can only be created with an enclosing Task and keeps a
     * reference to it. setReminder overwrites both fields from a reminder option.
     */
    public class Reminder implements Serializable {
        public String label;
        public String text;

        public Reminder(JSONObject remJson) {
            if (remJson == null) {
                return;
            }
            label = remJson.optString("label");
            text = remJson.optString("reminder");
        }
    }


    public static class Budget implements Serializable {
        public Double totalCost;
        public Double expectedCost;
        public List<FileInfo> invoices;
        public List<FileInfo> offers;
        public List<Expense> expenses;

        /**
         * A null object leaves every field null. optDouble gives NaN for a missing or non-numeric
         * cost, so totalCost and expectedCost must be tested with isNaN rather than against null.
         */
        public Budget(JSONObject budgetJSON) {
            if(budgetJSON == null) {
                return;
            }
            totalCost = budgetJSON.optDouble("totalTaskCost");
            expectedCost = budgetJSON.optDouble("expectedCost");
            parseInvoices(budgetJSON.optJSONArray("invoices"));
            parseOffers(budgetJSON.optJSONArray("offers"));
            parseExpenses(budgetJSON.optJSONArray("expenses"));
        }

        private void parseInvoices(JSONArray invJSON) {
            invoices = new ArrayList<>();

            if(invJSON == null) {
                return;
            }
            for(int i = 0 ; i < invJSON.length() ; i++) {
                try {
                    FileInfo f = new FileInfo(invJSON.getJSONObject(i));
                    invoices.add(f);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseOffers(JSONArray offersJSON) {
            offers = new ArrayList<>();

            if(offersJSON == null) {
                return;
            }
            for(int i = 0 ; i < offersJSON.length() ; i++) {
                try {
                    FileInfo f = new FileInfo(offersJSON.getJSONObject(i));
                    offers.add(f);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public static class Expense implements Serializable {
            public Contact provider;
            public String id;
            public String itemName;
            public String note;
            public Double itemCost;

            /**
             * Starts with a zero cost and an empty provider, so a new expense has a numeric cost
             * and a non-null provider before any field is filled.
             */
            public Expense () {
                itemCost = 0.0;
                provider = new Contact();
            }

            /**
             * "note" is not read; itemCost is NaN when the key is missing. The server's "_id" is
             * kept, so a save sends each expense back under its own id.
             */
            public Expense(JSONObject expObj) {
                if (expObj == null) {
                    return;
                }
                id = expObj.optString("_id", null);
                itemCost = expObj.optDouble("itemCost");
                itemName = expObj.optString("itemName");
                provider = new Contact(expObj.optJSONObject("provider"));
            }
        }


        /**
         * Always replaces expenses with a new list, so a repeated call discards earlier entries.
         */
        public void parseExpenses(JSONArray expJson) {
            expenses = new ArrayList<>();

            if(expJson == null) {
                return;
            }
            for(int i = 0 ; i < expJson.length() ; i++) {
                try {
                    Expense e = new Expense(expJson.getJSONObject(i));
                    expenses.add(e);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static class Contact implements Serializable {
        public String id;
        public String name;
        public String phone;
        public String email;

        public Contact() {
        }

        public Contact(String id, String name, String phone, String email) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.email = email;
        }

        /**
         * A null object leaves every field null; missing keys give empty strings.
         */
        public Contact(JSONObject contactJson) {
            if (contactJson == null) {
                return;
            }
            id = contactJson.optString("_id");
            name = contactJson.optString("name");
            phone = contactJson.optString("phone");
            email = contactJson.optString("email");
            boolean connected = contactJson.optBoolean("connectedToBuilding");
        }
    }

    /**
     * Carries the same fields Reporter copies, including mobile phone and apartment, which Contact
     * lacks.
     */
    public static class Resident implements Serializable {
        public String id;
        public String name;
        public String phone;
        public String mobilePhone;
        public String email;

        public String apartmentId;
        public String apartmentNumber;

        public Resident() {
        }

        public Resident(JSONObject residentJson) {
            if (residentJson == null) {
                return;
            }
            id = residentJson.optString("_id");
            name = residentJson.optString("name");
            phone = residentJson.optString("phone");
            mobilePhone = residentJson.optString("mobilePhone");
            email = residentJson.optString("email");

            apartmentNumber = residentJson.optString("apartmentNumber");
            apartmentId = residentJson.optString("apartmentId");
        }
    }

    public static class NamedRef implements Serializable {
        private String id;
        private String name;

        public NamedRef() {
        }

        /**
         * A null object leaves id and name null. Neither can be changed after construction.
         */
        public NamedRef(JSONObject objJson) {
            if (objJson != null) {
                id = objJson.optString("_id");
                name = objJson.optString("name");
            }
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }
    }


    public static class Option implements Serializable, Comparable<Option> {
        private String value;
        private String label;

        public Option() {
        }

        public Option(JSONObject optJson) {

            if (optJson != null) {
                value = optJson.optString("value");
                label = optJson.optString("label");
            }
        }

        /**
         * Orders by value string lexicographically, e.g. "false" before "true" and "10" before
         * "2". An Option from the no-arg constructor has a null value and cannot be compared.
         */
        @Override
        public int compareTo(Option other) {
            return value.compareTo(other.value);
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Detail implements Serializable {
        private String id;
        private String name;
        private String phone;
        private String email;
        private String address;
        private int type;

        public Detail(int type, String id, String name, String phone, String email, String address) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.address = address;
            this.type = type;
        }

        /**
         * Replaces a null address with an empty string for display; getPhone and getEmail do the
         * same, while getName returns the raw value.
         */
        public String getAddress() {
            String str = "";
            if (address != null && address != "null") {
                str = address;
            }
            return str;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            String str = "";
            if (phone != null && phone != "null") {
                str = phone;
            }
            return str;
        }

        public String getEmail() {
            String str = "";
            if (email != null && email != "null") {
                str = email;
            }
            return str;
        }

        public int getType() {
            return type;
        }

        public String getId() {
            return id;
        }
    }

    public static class Attachment implements Serializable {

        private Bitmap bitmap;

        private String url;

        private String path;

        private int size;

        private String name;

        private Boolean primary = false;

        /**
         * File-backed form with path, size and url; primary stays false.
         */
        public Attachment(String name, String path, int size, String url) {
            this.path = path;
            this.name = name;
            this.size = size;
            this.url = url;
        }

        /**
         * In-memory bitmap form, marked primary; path and url stay null and size is 0.
         */
        public Attachment(String name, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.name = name;
            this.primary = true;
        }

        /**
         * Url-only form, also marked primary; no bitmap, path or size.
         */
        public Attachment(String name, String url) {
            this.url = url;
            this.name = name;
            this.primary = true;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }

        public Boolean isPrimary() {
            return primary;
        }

        public String getPath() {
            return path;
        }
    }


    public static class Options implements Serializable {
        private List<Option> frequencies;
        private List<Option> statuses;
        private List<Option> reminders;
        private List<Option> priorities;
        private List<NamedRef> actions;
        private List<NamedRef> facilityCategories;
        private List<NamedRef> facilities;
        private List<NamedRef> floors;
        private List<Contact> providers;
        private List<Contact> users;
        private List<Option> reporterTypes;
        private List<Resident> payers;

        public Options() {
        }

        /**
         * The parse helpers return an empty list for a missing array, so after this constructor
         * every list is non-null. The no-arg constructor and a null object leave them all null,
         * and findOption then throws.
         */
        public Options(JSONObject optsJson) {
            if (optsJson != null) {
                frequencies = parseOptions(optsJson.optJSONArray("frequency"));
                statuses = parseOptions(optsJson.optJSONArray("status"));
                reminders = parseOptions(optsJson.optJSONArray("reminder"));
                priorities = parseOptions(optsJson.optJSONArray("priority"));
                // Sorted by Option.compareTo: values "true","false" as sent become "false","true".
                Collections.sort(priorities);
                actions = parseNamedRefs(optsJson.optJSONArray("actions"));
                facilityCategories = parseNamedRefs(optsJson.optJSONArray("facilityCategories"));
                facilities = parseNamedRefs(optsJson.optJSONArray("facilities"));
                floors = parseNamedRefs(optsJson.optJSONArray("floors"));
                providers = parseContacts(optsJson.optJSONArray("providers"));
                users = parseContacts(optsJson.optJSONArray("users"));
                reporterTypes = parseOptions(optsJson.optJSONArray("reporterTypes"));
                // Gives the same order as Option.compareTo, written as an explicit comparator.
                Collections.sort(reporterTypes, new Comparator<Option>() {
                    @Override
                    public int compare(Option o1, Option o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                payers = parseResidents(optsJson.optJSONArray("payers"));
            }

        }

        /**
         * The four parse helpers share one pattern: a new list on every call, an empty list for a
         * missing array, and any entry that getJSONObject rejects logged and skipped.
         */
        private List<NamedRef> parseNamedRefs(JSONArray refsJson) {
            List<NamedRef> namedRefs = new ArrayList<>();

            if (refsJson == null) {
                return namedRefs;
            }

            for (int i = 0; i < refsJson.length(); i++) {
                try {
                    NamedRef ndr = new NamedRef(refsJson.getJSONObject(i));
                    namedRefs.add(ndr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return namedRefs;
        }

        private List<Resident> parseResidents(JSONArray resJson) {
            List<Resident> resds = new ArrayList<>();

            if (resJson == null) {
                return resds;
            }

            for (int i = 0; i < resJson.length(); i++) {
                try {
                    Resident resd = new Resident(resJson.getJSONObject(i));
                    resds.add(resd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return resds;
        }

        private List<Contact> parseContacts(JSONArray contJson) {
            List<Contact> conts = new ArrayList<>();

            if (contJson == null) {
                return conts;
            }

            for (int i = 0; i < contJson.length(); i++) {
                try {
                    Contact cnt = new Contact(contJson.getJSONObject(i));
                    conts.add(cnt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return conts;
        }

        private List<Option> parseOptions(JSONArray typesJSON) {
            List<Option> types = new ArrayList<>();

            if (typesJSON == null) {
                return types;
            }

            for (int i = 0; i < typesJSON.length(); i++) {
                try {
                    Option opt = new Option(typesJSON.getJSONObject(i));
                    types.add(opt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return types;
        }

        /**
         * Linear search of the reminder options only, by exact label; returns the first match, or
         * null when none matches. reminders must be non-null, so this Options must have been built
         * from a JSON object.
         */
        public Option findOption(String label) {
            Option option = null;
            for (Option opt : reminders) {
                if (opt.label.equals(label)) {
                    option = opt;
                    break;
                }
            }
            return option;
        }

        /**
         * These getters return the internal lists themselves, so changes made by a caller show up
         * in this Options.
         */
        public List<NamedRef> getFacilities() {
            return facilities;
        }

        public List<NamedRef> getFacilityCategories() {
            return facilityCategories;
        }

        public List<NamedRef> getFloors() {
            return floors;
        }

        public List<Resident> getPayers() {
            return payers;
        }

        public List<Option> getPriorities() {
            return priorities;
        }

        public List<Contact> getProviders() {
            return providers;
        }

        public List<Option> getReminders() {
            return reminders;
        }

        public List<Option> getReporterTypes() {
            return reporterTypes;
        }

        public List<Contact> getUsers() {
            return users;
        }
    }


    /**
     * Inner class of Task. Its Facility is the nested Treatment.Facility, which shadows the
     * imported TaskSummary.Facility inside this class, so the field holds photos, documents and
     * instructions rather than the task's facility.
     */
    public class Treatment implements Serializable {

        public List<FileInfo> files;
        public List<Comment> log;
        public Facility facility;

        /**
         * A null object leaves files, log and facility null; otherwise all three exist, with empty
         * lists for missing arrays.
         */
        public Treatment(JSONObject trJson) {
            if (trJson == null) {
                return;
            }
            parseFiles(trJson.optJSONArray("files"));
            parseLog(trJson.optJSONArray("log"));
            facility = new Facility(trJson.optJSONObject("facility"));
        }

        private void parseFiles(JSONArray fileJson) {
            files = new ArrayList<>();
            if (fileJson == null) {
                return;
            }
            for (int i = 0; i < fileJson.length(); i++) {
                try {
                    FileInfo f = new FileInfo(fileJson.getJSONObject(i));
                    files.add(f);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseLog(JSONArray logObject) {
            log = new ArrayList<>();

            if (logObject == null) {
                return;
            }

            for (int i = 0; i < logObject.length(); i++) {
                try {
                    // Each log entry becomes a Comment, whose createdAt may be rewritten to local
                    // time as it is built.
                    Comment comment = new Comment(logObject.getJSONObject(i));
                    log.add(comment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public class Facility implements Serializable {
            public List<String> photos;
            public List<String> documents;
            public String instructions;

            /**
             * A null object leaves photos and documents null; a present object always gets both
             * lists, empty when their arrays are missing.
             */
            public Facility(JSONObject facObject) {
                if (facObject == null) {
                    return;
                }
                String id = facObject.optString("_id");

                instructions = facObject.optString("instructions");

                documents = parseStrings(facObject.optJSONArray("facilityDocuments"));

                photos = parseStrings(facObject.optJSONArray("facilityPhotos"));
            }

            private List<String> parseStrings(JSONArray strJSon) {
                List<String> strings = new ArrayList<>();

                if (strJSon == null) {
                    return strings;
                }

                for (int i = 0; i < strJSon.length(); i++) {
                    try {
                        strings.add(strJSon.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return strings;
            }
        }
    }

    /**
     * Transient: dropped when a Task is serialized, so a deserialized Task has taskData null while
     * its parsed fields survive.
     */
    public transient JSONObject taskData;
    /**
     * Non-null only when the JSON constructor saw "isServiceCall" true; the getters use its
     * presence to tell service calls from plain tasks.
     */
    public Service service;
}
