package il.co.lordezo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import config.ConfigFixtures;
import il.co.lordezo.core.ble.BleDeviceConfig;
import app.billing.FormCategory;
import app.billing.Invoice;
import app.billing.Payee;
import app.billing.Profession;
import app.billing.Session;
import app.billing.Supplier;
import app.billing.Task;
import app.billing.TaskSummary;
import remote.RemoteDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-------------------------------------------------------
public class OxsUtils {
	//=================================================================================================
	public static String logTag = "APP_CORE";

	/**
	 * Stays empty until setBaseUrl runs; setApiPath logs BASE_URL plus apiPath, so its log line
	 * shows the full address only when setBaseUrl was called first.
	 */
	public static String BASE_URL = "";

	//
	public static String apiPath = "/mobile/api";

	//
	public static String sessionTokenKey = "KEY_SESSION_TOKEN";
	public static String sessionToken = "SESSION_TOKEN";
	public static String managerEmailKey = "MANAGER_EMAIL";
	//

	public static String oldAppTokenKey = "OLD_APP_TOKEN";
	public static String appTokenKey = "APP_TOKEN";
	public static String appTokenRefreshedKey = "APP_TOKEN_WAS_REFRESHED";

	public static boolean initialized = false;

	//
	public static String payerIdKey = "KEY_PAYER_ID";

	//
	public static String buildingIdKey = "BUILDING_ID";

	//
	public static String fileNameKey = "fileName";

	//
	public static String base64Key = "base64str";

	//
	public static List<RemoteDevice> remoteDevices;
	/**
	 * Shared static state that this class declares but never assigns; deviceInfoJson builds a
	 * device description but returns it rather than storing it here.
	 */
	public static JSONObject deviceInfo;
	public static BleDeviceConfig bleDeviceConfig;
	public static Session session;

	/**
	 * On by default, but log() writes to a file only when logFilePath is also non-null.
	 */
	static boolean fileLoggingEnabled = true;
	/**
	 * Null until something in the package sets it; while it is null, log() writes only to logcat
	 * and deleteLogFile returns false because the File constructor throws on null.
	 */
	static String logFilePath;
	/**
	 * Selects which android.util.Log method log() uses; the file output ignores the level.
	 */
	public enum LogLevel { INFO, DEBUG, ERROR }

	/**
	 * Reassigned on every save and load call with the same private "application_preferences" file,
	 * so it just holds the handle from the most recent call.
	 */
	private static SharedPreferences prefs;
	//
	public static String
	devicesListKey = "OXS_REMOTE_DEVICES_LIST",
	shareLinkKey = "shareOxsRemoteLink",
	commonSettingsKey = "OXS_REMOTE_COMMON_SETTINGS",
	mobileConfigKey = "OXS_MOBILE_CONFIG"
	;
	public static boolean adminMode = false;
	//=================================================================================================
	public static Date addMinutes(Date date, int minutes) {
		// Calendar handles rollover in the default time zone: adding 90 to 23:00 gives 00:30 on
		// the next day, and a negative count moves backwards.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();
	}
	//----------------------------------------------------------------------------------
	public static void saveCompany(Context context, JSONObject jsonCompany) {
		// A null company returns early, so any previously stored company stays in place.
		if(jsonCompany == null) return;
		// Stored under the same "COMPANY_OBJECT" key that loadCompany reads.
		try { saveString(context, "COMPANY_OBJECT", jsonCompany.toString()); }
		catch (Exception e) {}
	}

	//----------------------------------------------------------------------------------
	public static String bitmapToDataUrl(Bitmap bitmap) {

		// A null bitmap and a failed encoding both yield "", so callers cannot tell the two cases
		// apart.
		if(bitmap == null) return "";
		try {
			// create a new ByteArrayOutputStream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// compress the bitmap into the ByteArrayOutputStream
			int quality = 80; // adjust the quality as needed (0-100)
			// JPEG has no alpha channel, so transparent areas are lost; quality 80 trades size for
			// fidelity.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

			// get the byte array from the ByteArrayOutputStream
			byte[] b = baos.toByteArray();

			// encode the bytes into a base64 string
			String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

			// create the data URL
			String dataUrl = "data:image/jpeg;base64," + encodedImage;
            // Base64.DEFAULT wraps the output with a newline every 76 characters, so the data URL
            // may contain line breaks after the "data:image/jpeg;base64," prefix.
            return dataUrl;
		}
		catch (Exception e) {}
        // Reached only when compress or encoding throws.
        return "";
	}

	//----------------------------------------------------------------------------------
	public static void saveMobileConfig(Context context, JSONObject jsonData) {
		// A null config is ignored; loadMobileConfig reads this key back and falls back to a
		// bundled sample when nothing is stored.
		if(jsonData == null) return;
		try { saveString(context, OxsUtils.mobileConfigKey, jsonData.toString()); }
		catch (Exception e) {}
	}

	//----------------------------------------------------------------------------------
	public static boolean hasCamera(Context context) {
		// FEATURE_CAMERA refers to a rear-facing camera, so a device with only a front camera
		// reports false.
		final PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Builds the payload for creating a service call from a task. task.service must be non-null:
	 * it is dereferenced directly, and the resulting NullPointerException is not a JSONException,
	 * so it escapes this method.
	 */
	public static JSONObject serviceCallToJson(String companyId, Task task) {
		JSONObject payload = new JSONObject();
		// A null task gives an empty object, not null.
		if(task == null) return payload;
		try {
			payload.put("buildingId", task.buildingId);
			payload.put("companyId", companyId);
			payload.put("isServiceCall", task.serviceCall);
			payload.put("platform", task.service.getPlatformName());
			// serviceCallDataJson turns null call data into an empty object, so the key is always
			// present.
			payload.put("serviceCallData", OxsUtils.serviceCallDataJson(task.service.serviceCallData));
			// stringsToJsonArray maps a null image list to [], so "images" is always sent.
			payload.put("images", OxsUtils.stringsToJsonArray(task.images));
			// various
			if(task.service.facility != null)
				if(task.service.facility.id != null && !"null".equals(task.service.facility.id))
					payload.put("facilityId", task.service.facility.id);
			// As with the facility above, an id is sent only when it is neither Java null nor the
			// literal text "null"; otherwise the key is left out of the payload.
			if(task.service.facilityCategoryRef != null)
				if(task.service.facilityCategoryRef.id != null && !"null".equals(task.service.facilityCategoryRef.id))
					payload.put("facilityCategory", task.service.facilityCategoryRef.id);
			// Passed through unchanged, in whatever form the task holds it.
			if(task.executionDate != null)
				payload.put("executionDate", task.executionDate);
			if(task.service.floor != null)
				if(task.service.floor.id != null && !"null".equals(task.service.floor.id))
					payload.put("floorId", task.service.floor.id);
			// personnelToJson iterates all three assignment lists, so each of them must be
			// non-null.
			if(task.personnel != null)
				payload.put("personnel", OxsUtils.personnelToJson(task.personnel));

		} catch (JSONException e) { e.printStackTrace(); }
		// After a JSONException the keys written before the failure are still returned.
		return payload;
	}

	/**
	 * Builds a Payee from its own JSON and then overwrites fields. optString gives "" and optInt
	 * gives 0 for missing keys, and optInt converts numeric strings, so "number":"12" becomes 12.
	 * The "enterance" value is stored in note. A null input makes optString throw, and that is
	 * caught, so the result is null.
	 */
	public static Payee buildingFromJson(JSONObject jsonBld) {
		try {
			Payee bld = new Payee(jsonBld);
			bld.id = jsonBld.optString("_id");
			int comissionPayer = jsonBld.optInt("comissionPayer");
			bld.city = jsonBld.optString("city");
			bld.street = jsonBld.optString("street");
			bld.number = jsonBld.optInt("number");
			bld.note = jsonBld.optString("enterance");
			String code = jsonBld.optString("code");
			bld.count = jsonBld.optInt("openServiceCallsCounter");
			return bld;
		} catch (Exception e) { return null; }
	}

	//----------------------------------------------------------------------------------
	public static List<Payee> buildingsFromJson(JSONObject object) {
		if(object == null) return null;
		try {
			JSONObject
				data = object.getJSONObject("data");
			// getJSONObject throws instead of returning null, so a missing "data" or "buildings"
			// ends up in the catch and also returns null.
			if(data == null) return null;
			JSONArray buildings = data.getJSONArray("buildings");
			if(buildings == null) return null;
			List<Payee> buildingsList = new ArrayList<Payee>();
			int count = buildings.length();
			// A building that fails to parse is added as a null entry, but an element that is not
			// a JSON object makes the cast throw, and then the whole result is null.
			for (int i = 0; i < count; i++) { JSONObject jsonBld = (JSONObject) buildings.get(i); buildingsList.add(buildingFromJson(jsonBld)); }
			return buildingsList;
		} catch (Exception e) { return null; }
	}

	//----------------------------------------------------------------------------------
	public static List<Supplier> providersFromJson(JSONObject object) {
		if(object == null) return null;
		try {
			JSONArray providers = object.optJSONArray("providers");
			// A missing or empty array gives null rather than an empty list; callers must handle
			// both.
			if(providers == null || providers.length() == 0) return null;
			List<Supplier> providersList = new ArrayList<Supplier>();
			for (int i = 0; i < providers.length(); i++)
				providersList.add(new Supplier(providers.optJSONObject(i)));
			return providersList;
		} catch (Exception e) { return null; }
	}

	//----------------------------------------------------------------------------------
	public static List<Profession> professionsFromJson(JSONObject object) {
		if(object == null) return null;
		try {
			JSONArray professions = object.optJSONArray("professions");
			// Same rules as providersFromJson: a missing or empty "professions" array gives null,
			// and non-object elements reach the constructor as null.
			if(professions == null || professions.length() == 0) return null;
			List<Profession> professionsList = new ArrayList<Profession>();
			for (int i = 0; i < professions.length(); i++)
				professionsList.add(new Profession(professions.optJSONObject(i)));
			return professionsList;
		} catch (Exception e) { return null; }
	}
	//----------------------------------------------------------------------------------
	public static RemoteDevice remoteDeviceFromJson(JSONObject json) {
		// Copies each field only when its key is present, so absent keys keep RemoteDevice's
		// defaults. The casts are strict: a threshold sent as the string "-70", or a timeout sent
		// as 2.5, throws ClassCastException, and the whole device becomes null. A null json also
		// ends in null.
		try {
			RemoteDevice device = new RemoteDevice();
			if(json.has(RemoteDevice.ownerIdKey)) device.ownerId = (String)json.get(RemoteDevice.ownerIdKey);
			if(json.has(RemoteDevice.idKey)) device.id = (String)json.get(RemoteDevice.idKey);
			if(json.has(RemoteDevice.nameKey)) device.name = (String)json.get(RemoteDevice.nameKey);
			if(json.has(RemoteDevice.activeKey)) device.active = (Boolean)json.get(RemoteDevice.activeKey);
			if(json.has(RemoteDevice.addressKey)) device.address = (String)json.get(RemoteDevice.addressKey);
			if(json.has(RemoteDevice.serviceUuidKey)) device.serviceUuid = (String)json.get(RemoteDevice.serviceUuidKey);
			if(json.has(RemoteDevice.characteristicUuidKey)) device.characteristicUuid = (String)json.get(RemoteDevice.characteristicUuidKey);
			if(json.has(RemoteDevice.accessCodeKey)) device.accessCode = (String)json.get(RemoteDevice.accessCodeKey);
			if(json.has(RemoteDevice.buildingIdKey)) device.buildingId = (String)json.get(RemoteDevice.buildingIdKey);
			if(json.has(RemoteDevice.locationKey)) device.location = (String)json.get(RemoteDevice.locationKey);
			if(json.has(RemoteDevice.deviceTypeKey)) device.deviceType = (String)json.get(RemoteDevice.deviceTypeKey);
			if(json.has(RemoteDevice.signalThresholdKey)) device.signalThreshold = (Integer)json.get(RemoteDevice.signalThresholdKey);
			if(json.has(RemoteDevice.openDurationKey)) device.openDuration = (Integer)json.get(RemoteDevice.openDurationKey);
			if(json.has(RemoteDevice.openCommandKey)) device.openCommand = (String)json.get(RemoteDevice.openCommandKey);
			if(json.has(RemoteDevice.closeCommandKey)) device.closeCommand = (String)json.get(RemoteDevice.closeCommandKey);
			if(json.has(RemoteDevice.scanTimeoutKey)) device.scanTimeout = (Integer)json.get(RemoteDevice.scanTimeoutKey);
			if(json.has(RemoteDevice.connectTimeoutKey)) device.connectTimeout = (Integer)json.get(RemoteDevice.connectTimeoutKey);

			// optString returns "" when the key is absent, so version and imageUrl are set even
			// when the server omits them.
			device.version = json.optString(RemoteDevice.versionKey);
			String modifiedAt = json.optString(RemoteDevice.modifiedAtKey);
			String createdAt = json.optString(RemoteDevice.createdAtKey);
			String description = json.optString(RemoteDevice.descriptionKey);
			// sortOrder must arrive as a JSON integer that fits in an int to pass the Integer
			// cast.
			if(json.has(RemoteDevice.sortOrderKey)) device.sortOrder = (Integer)json.get(RemoteDevice.sortOrderKey);
			device.imageUrl = json.optString(RemoteDevice.imageUrlKey);
			return device;
		} catch (Exception e) { return null; }
	}
	//----------------------------------------------------------------------------------
	public static List<RemoteDevice> remoteDevicesFromJson(JSONArray jsonDevices) {
		try {
			// A null or empty array gives null, not an empty list.
			if(jsonDevices == null || jsonDevices.length() == 0) return null;
			List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
			for (int i = 0; i < jsonDevices.length(); i++) {
				// A device that fails remoteDeviceFromJson is kept as a null entry, while a
				// non-object element makes this cast throw and turns the whole result into null.
				JSONObject jsonDevice = (JSONObject)jsonDevices.get(i);
				devices.add(OxsUtils.remoteDeviceFromJson(jsonDevice));
			}
			return devices;
		} catch (Exception e) { return null; }
	}
	//----------------------------------------------------------------------------------
	public static JSONObject remoteDeviceToJson(RemoteDevice device) {
		try {
			JSONObject json = new JSONObject();
			json.put(RemoteDevice.nameKey, device.name);
			json.put(RemoteDevice.activeKey, device.active);
			json.put(RemoteDevice.addressKey, device.address);
			json.put(RemoteDevice.serviceUuidKey, device.serviceUuid);
			json.put(RemoteDevice.characteristicUuidKey, device.characteristicUuid);
			json.put(RemoteDevice.accessCodeKey, device.accessCode);
			json.put(RemoteDevice.buildingIdKey, device.buildingId);
			json.put(RemoteDevice.locationKey, device.location);
			json.put(RemoteDevice.deviceTypeKey, device.deviceType);
			json.put(RemoteDevice.signalThresholdKey, device.signalThreshold);
			json.put(RemoteDevice.openDurationKey, device.openDuration);
			json.put(RemoteDevice.openCommandKey, device.openCommand);
			json.put(RemoteDevice.closeCommandKey, device.closeCommand);
			json.put(RemoteDevice.scanTimeoutKey, device.scanTimeout);
			json.put(RemoteDevice.connectTimeoutKey, device.connectTimeout);
			json.put(RemoteDevice.versionKey, device.version);
			json.put(RemoteDevice.sortOrderKey, device.sortOrder);
			json.put(RemoteDevice.imageUrlKey, device.imageUrl);
			return json;
		} catch (Exception e) { return null; }
	}
	//=================================================================================================
	public static JSONArray stringsToJsonArray(List<String> list) {
		JSONArray array = new JSONArray();
		// A null list gives an empty array, so callers can always nest the result.
		if(list == null) return array;
		for(String item : list) array.put(item);
		return array;
	}
	//--------------------------------------------------------------------------
	public static ArrayList<String> stringsFromJson(JSONArray array) {
		ArrayList<String> result = new ArrayList<String>();
		// The array must be non-null: the resulting NullPointerException is not caught here.
		// getString converts numbers to text, and a JSONException partway through returns the
		// strings read so far.
		try { for(int i=0; i<array.length(); i++) result.add(array.getString(i)); }
		catch (JSONException e) { e.printStackTrace(); }
		return result;
	}
	//--------------------------------------------------------------------------
	private static JSONObject serviceCallDataJson(Task.Service.ServiceCallData data) {
		// A null data object gives {}. The model's priority is sent as "isPriority", and the
		// reporter is nested under "reportedBy".
		JSONObject jsonData = new JSONObject();
		if(data == null) return jsonData;
		try {
			jsonData.put("description", data.description);
			jsonData.put("isPriority", data.priority);
			jsonData.put("reportedBy", OxsUtils.reporterToJson(data.reporter));
		} catch (JSONException e) { e.printStackTrace(); }
		return jsonData;
	}

	//----------------------------------------------------------------------------------
	public static JSONObject checklistToJson(FormCategory fc) {
		// Unlike the other converters, a null category gives null. Otherwise the result has the
		// form {"data":{"category","checked","fields":[...],"_id"}}.
		if(fc == null) return null;
		JSONObject jsonChecklist = new JSONObject();
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("category", fc.name);
			jsonData.put("checked", fc.checked);
			List<FormCategory.FormField> fields = fc.fields;
			// The category's own _id is written only inside this branch, so a category with no
			// fields is sent without it.
			if(fields != null && fields.size() > 0) {
				JSONArray jsonFields = new JSONArray();
				for (int i = 0; i < fields.size(); i++) {
					FormCategory.FormField field = fields.get(i);
					JSONObject jsonField = new JSONObject();
					jsonField.put("_id", field.id);
					jsonField.put("key", field.key);
					jsonField.put("value", field.value);
					jsonField.put("checked", field.checked);
					// Each field is stored at its list index, so the array order matches
					// fc.fields.
					jsonFields.put(i, jsonField);
				}
				jsonData.put("fields", jsonFields);
				jsonData.put("_id", fc.id);
			}
			jsonChecklist.put("data", jsonData);
		} catch (JSONException e) { e.printStackTrace(); }
		return jsonChecklist;
	}
	//--------------------------------------------------------------------------
	private static JSONObject personnelToJson(Task.Assignment assignment) {
		// All three assignment lists must be non-null. Each list is sent as an array under a
		// singular key ("handling", "provider", "responsible"), which the standalone payload
		// builders below also use.
		JSONObject personnel = new JSONObject();
		JSONArray handling = new JSONArray(), providers = new JSONArray(), responsibles = new JSONArray();
		try {
			for(Task.Assignment.Handling h : assignment.handling) handling.put(OxsUtils.handlingToJson(h));
			for(Task.Assignment.Provider p : assignment.provider) providers.put(OxsUtils.providerToJson(p));
			for(Task.Assignment.Responsible r : assignment.responsible) responsibles.put(OxsUtils.responsibleToJson(r));
			personnel.put("handling", handling);
			personnel.put("provider", providers);
			personnel.put("responsible", responsibles);
		} catch (JSONException e) { e.printStackTrace(); }
		return personnel;
	}
	//--------------------------------------------------------------------------
	private static JSONObject handlingToJson(Task.Assignment.Handling handling) {
		// Produces
		// {"handling":{"name","email","_id","phone"},"hasReminder":...,"notifications":[...]};
		// handling.party must be non-null, because the resulting NullPointerException escapes this
		// method.
		JSONObject handlingJson = new JSONObject();
		try {
			JSONObject jsonHandling = new JSONObject();
			jsonHandling.put("name", handling.party.name);
			jsonHandling.put("email", handling.party.email);
			jsonHandling.put("_id", handling.party.id);
			jsonHandling.put("phone", handling.party.phone);
			handlingJson.put("handling", jsonHandling);
			handlingJson.put("hasReminder", handling.reminder);
			handlingJson.put("notifications", stringsToJsonArray(handling.notifications));
		} catch (JSONException e) { e.printStackTrace(); }
		return handlingJson;
	}
	//--------------------------------------------------------------------------
	private static JSONObject providerToJson(Task.Assignment.Provider provider) {
		// Same shape as handlingToJson, wrapped under "provider" and read from provider.contact
		// instead of a party; contact must be non-null.
		JSONObject providerJson = new JSONObject();
		try {
			JSONObject json = new JSONObject();
			json.put("name", provider.contact.name);
			json.put("email", provider.contact.email);
			json.put("_id", provider.contact.id);
			json.put("phone", provider.contact.phone);
			providerJson.put("provider", json);
			providerJson.put("hasReminder", provider.reminder);
			providerJson.put("notifications", stringsToJsonArray(provider.notifications));
		} catch (JSONException e) { e.printStackTrace(); }
		return providerJson;
	}
	//--------------------------------------------------------------------------
	private static JSONObject responsibleToJson(Task.Assignment.Responsible responsible) {
		// Same shape again, wrapped under "responsible" and read from responsible.party.
		JSONObject responsibleJson = new JSONObject();
		try {
			JSONObject json = new JSONObject();
			json.put("name", responsible.party.name);
			json.put("email", responsible.party.email);
			json.put("_id", responsible.party.id);
			json.put("phone", responsible.party.phone);
			responsibleJson.put("responsible", json);
			responsibleJson.put("hasReminder", responsible.reminder);
			responsibleJson.put("notifications", stringsToJsonArray(responsible.notifications));
		} catch (JSONException e) { e.printStackTrace(); }
		return responsibleJson;
	}
	//--------------------------------------------------------------------------
	// returns null when no contact is given
	private static JSONObject contactToJson(Task.Contact contact) {
		// Used by budgetToJson for expense providers; it writes the same four fields as the
		// personnel converters, without a wrapper key.
		JSONObject json = null;
		if (contact != null) {
			try {
				json = new JSONObject();
				json.put("name", contact.name);
				json.put("email", contact.email);
				json.put("_id", contact.id);
				json.put("phone", contact.phone);
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return json;
	}
	//--------------------------------------------------------------------------
	private static JSONObject reporterToJson(Task.Service.ServiceCallData.Reporter reporter) {
		// A null reporter gives {}. Optional fields are omitted rather than sent as null.
		JSONObject rep = new JSONObject();
		if(reporter == null) return rep;
		try {
			rep.put("entity", reporter.entity);
			rep.put("entityId", reporter.entityId);
			// The apartment is sent only as a pair: if either the id or the number is null, both
			// are left out.
			if(reporter.apartmentId != null && reporter.apartmentNumber != null) {
				rep.put("apartmentId", reporter.apartmentId);
				rep.put("apartmentNumber", reporter.apartmentNumber);
			}
			if(reporter.name != null) rep.put("name", reporter.name);
			if(reporter.phone != null) rep.put("phone", reporter.phone);
			if(reporter.email != null) rep.put("email", reporter.email);
		} catch (JSONException e) { e.printStackTrace(); }
		return rep;
	}
	//--------------------------------------------------------------------------
	private static JSONObject fileToJson(Task.FileInfo fileInfo) {
		// fileInfo must be non-null, because the NullPointerException is not caught.
		JSONObject fileJson = new JSONObject();
		try {
			// A null or empty id is left out, so {"description","path","ext"} is sent without
			// "_id".
			if(fileInfo.id != null && fileInfo.id.length() > 0) fileJson.put("_id", fileInfo.id);
			fileJson.put("description", fileInfo.description);
			fileJson.put("path", fileInfo.path);
			fileJson.put("ext", fileInfo.ext);
		} catch (JSONException e) { e.printStackTrace(); }
		return fileJson;
	}
	//=================================================================================================
	public static JSONObject budgetPayloadJson(Task.Budget budget, String taskNumber, String buildingId) {
		// Produces {"buildingId","budget":{...}}. The budget must be non-null, because
		// budgetToJson dereferences it outside its JSONException handler.
		JSONObject budgetObject = new JSONObject();
		try {
			budgetObject.put("buildingId", buildingId);
			budgetObject.put("budget", budgetToJson(budget));
		}
		catch (JSONException e) { e.printStackTrace(); }
		return budgetObject;
	}
	//--------------------------------------------------------------------------
	public static JSONObject handlingPayloadJson(List<Task.Assignment.Handling> handlings, String taskNumber, String buildingId) {
		JSONObject payload = new JSONObject();
		JSONArray array = new JSONArray();
		// A null list returns {} without even a buildingId. Otherwise the result is
		// {"buildingId","personnel":{"handling":[...]}}, so only this one personnel list is sent.
		if(handlings != null) {
			for (Task.Assignment.Handling h : handlings) array.put(OxsUtils.handlingToJson(h));
			try {
				payload.put("buildingId", buildingId);
				JSONObject personnelObject = new JSONObject();
				personnelObject.put("handling", array);
				payload.put("personnel", personnelObject);

			} catch (JSONException e) { e.printStackTrace(); }
		}
		return payload;
	}
	//--------------------------------------------------------------------------
	public static JSONObject imagesPayloadJson(List<String> images, String buildingId) {
		// A null image list is sent as an empty array.
		JSONObject payload = new JSONObject();
		try {
			payload.put("buildingId", buildingId);
			payload.put("images", stringsToJsonArray(images));
		} catch (JSONException e) { e.printStackTrace(); }
		return payload;
	}
	//--------------------------------------------------------------------------
	public static JSONObject providerPayloadJson(List<Task.Assignment.Provider> providers, String taskNumber, String buildingId) {
		JSONObject payload = new JSONObject();
		JSONArray array = new JSONArray();
		// Mirrors handlingPayloadJson, putting the converted providers under personnel.provider; a
		// null list gives {}.
		if(providers != null) {
			for (Task.Assignment.Provider p : providers) array.put(OxsUtils.providerToJson(p));
			try {
				payload.put("buildingId", buildingId);
				JSONObject personnelObject = new JSONObject();
				personnelObject.put("provider", array);
				payload.put("personnel", personnelObject);

			} catch (JSONException e) { e.printStackTrace(); }
		}
		return payload;
	}
	//--------------------------------------------------------------------------
	public static JSONObject responsiblePayloadJson(List<Task.Assignment.Responsible> responsible, String taskNumber, String buildingId) {
		JSONObject payload = new JSONObject();
		JSONArray array = new JSONArray();
		// Mirrors handlingPayloadJson, putting the converted list under personnel.responsible; a
		// null list gives {}.
		if(responsible != null) {
			for (Task.Assignment.Responsible p : responsible) array.put(OxsUtils.responsibleToJson(p));
			try {
				payload.put("buildingId", buildingId);
				JSONObject personnelObject = new JSONObject();
				personnelObject.put("responsible", array);
				payload.put("personnel", personnelObject);

			} catch (JSONException e) { e.printStackTrace(); }
		}
		return payload;
	}
	//--------------------------------------------------------------------------
	public static JSONObject treatmentPayloadJson(Task.Treatment treatment, String taskNumber, String buildingId) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("buildingId", buildingId);
			// treatmentToJson needs a non-null treatment whose log and files lists are non-null.
			payload.put("treatment", OxsUtils.treatmentToJson(treatment));
		} catch (JSONException e) { e.printStackTrace(); }
		return payload;
	}
	//--------------------------------------------------------------------------
	public static JSONObject taskUpdateJson(Task task) {
		// The task must be non-null. Unlike serviceCallToJson, service is optional here, and
		// without it no service fields are sent.
		JSONObject updateJson = new JSONObject();
		try {
			updateJson.put("buildingId", task.buildingId);
			updateJson.put("taskNumber", task.taskNumber);
			updateJson.put("executionDate", task.executionDate);
			updateJson.put("isServiceCall", task.serviceCall);
			// A reminder whose text is the literal "null" is skipped. A Java null text passes this
			// test, but put then drops the key, leaving only the label.
			if(task.reminder != null && !"null".equals(task.reminder.text)) {
				JSONObject reminderJson = new JSONObject();
				reminderJson.put("label", task.reminder.label);
				reminderJson.put("reminder", task.reminder.text);
				updateJson.put("reminder", reminderJson);
			}
			if(task.service != null) {
				updateJson.put("serviceCallData", OxsUtils.serviceCallDataJson(task.service.serviceCallData));
				// A null id passes this check, but put with a null value removes the key, so the
				// result matches serviceCallToJson's stricter test.
				if(task.service.facility != null && !"null".equals(task.service.facility.id)) updateJson.put("facilityId", task.service.facility.id);
				if(task.service.facilityCategoryRef != null && !"null".equals(task.service.facilityCategoryRef.id)) updateJson.put("facilityCategory", task.service.facilityCategoryRef.id);
				if(task.service.floor != null && !"null".equals(task.service.floor.id)) updateJson.put("floorId", task.service.floor.id);
			}
		} catch (JSONException e) { e.printStackTrace(); }
		return updateJson;
	}
	//=================================================================================================
	public static JSONObject treatmentJson(Task task) {
		// The task and its treatment must be non-null; the result is
		// {"treatment","buildingId","isServiceCall"}.
		JSONObject updateJson = new JSONObject();
		try {
			updateJson.put("treatment", OxsUtils.treatmentToJson(task.treatment));
			updateJson.put("buildingId", task.buildingId);
			updateJson.put("isServiceCall", task.serviceCall);
		} catch (JSONException e) { e.printStackTrace(); }
		return updateJson;
	}
	//--------------------------------------------------------------------------
	private static JSONObject treatmentToJson(Task.Treatment treatment) {
		JSONObject treatmentJson = new JSONObject();
		JSONArray log = new JSONArray(), files = new JSONArray();
		try {
			// Each log entry becomes {"_id","createdAt","createdBy","text"}, with the model's
			// author sent as "createdBy".
			for (Task.Comment entry : treatment.log) {
				JSONObject json = new JSONObject();
				json.put("_id", entry.id);
				json.put("createdAt", entry.createdAt);
				json.put("createdBy", entry.author);
				json.put("text", entry.text);
				log.put(json);
			}
			treatmentJson.put("log", log);
			for (Task.FileInfo fi : treatment.files) files.put(fileToJson(fi));
			treatmentJson.put("files", files);
		} catch (JSONException e) { e.printStackTrace(); }
		return treatmentJson;
	}
	//=================================================================================================
	public static JSONObject payerToJson(Invoice.PayingEntity payingEntity) {
		// Any exception, including a null payingEntity, gives null instead of a partial object.
		// The nested "payer" object is written only when a payer exists.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("_id", payingEntity.id);
			json.put("notes", payingEntity.notes);
			json.put("isActive", payingEntity.isActive);
			json.put("isMain", payingEntity.isMain);
			json.put("payerType", payingEntity.payerType);
			Invoice.PayingEntity.Payer payer = payingEntity.payer;
			if (payer != null) {
				JSONObject contactDetails, payerJson = new JSONObject();
				payerJson.put("_id", payer.id);
				payerJson.put("paymentToken", payer.paymentToken);
				payerJson.put("webViewToken", payer.webViewToken);
				payerJson.put("firstName", payer.firstName);
				// contactDetails is already a JSONObject and is nested as is; when it is null, the
				// key is left out.
				if((contactDetails = payer.contactDetails) != null) payerJson.put("contactDetails", contactDetails);
				json.put("payer", payerJson);
			}
		} catch (Exception e) { return null; }
		return json;
	}
	//=================================================================================================
	private static JSONObject budgetToJson(Task.Budget budget) {
		JSONObject budgetJson = new JSONObject();
		JSONArray invoices = new JSONArray(), offers = new JSONArray(), expenses = new JSONArray();
		try {
			// The model's totalCost is sent as "totalTaskCost". The invoices, offers and expenses
			// lists must all be non-null.
			budgetJson.put("expectedCost", budget.expectedCost);
			budgetJson.put("totalTaskCost", budget.totalCost);
			for (Task.FileInfo fi : budget.invoices) invoices.put(fileToJson(fi));
			budgetJson.put("invoices", invoices);
			for (Task.FileInfo fi : budget.offers) offers.put(fileToJson(fi));
			budgetJson.put("offers", offers);
			for (Task.Budget.Expense expense : budget.expenses) {
				JSONObject json = new JSONObject();
				json.put("_id", expense.id);
				json.put("itemName", expense.itemName);
				json.put("itemCost", expense.itemCost);
				Task.Contact p = expense.provider;
				// An expense's provider is sent only when both the provider and its id are
				// non-null; otherwise the expense has only _id, itemName and itemCost.
				if (p != null && p.id != null) json.put("provider", OxsUtils.contactToJson(expense.provider));
				expenses.put(json);
			}
			budgetJson.put("expenses", expenses);
			budgetJson.put("expectedCost", budget.expectedCost);
			budgetJson.put("totalTaskCost", budget.totalCost);
		} catch (JSONException e) { e.printStackTrace(); }
		return budgetJson;
	}
	//=================================================================================================
	public static JSONObject loadMobileConfig(Context context) {
		try {
			// A stored value that is missing or empty falls back to ConfigFixtures.sampleJson;
			// stored text that cannot be parsed gives null.
			String cached = OxsUtils.loadString(context, mobileConfigKey, "");
			String jsonText = (cached == null || cached.equals("")) ? ConfigFixtures.sampleJson:cached;
			return new JSONObject(jsonText);
		}
		catch (Exception e) { return null; }
	}
	//----------------------------------------------------------------------------------
	public static JSONObject loadCompany(Context context) {
		try {
			// When nothing is stored, the default "" fails to parse and the method returns null.
			String cached = OxsUtils.loadString(context, "COMPANY_OBJECT", "");
			return new JSONObject(cached);
		}
		catch (Exception e) { return null; }
	}
	//----------------------------------------------------------------------------------
	public static String mapToWebHost(String host) {
		// Worked example: "devapi.host" contains "api.", so it becomes "devwww.host"; it then
		// contains "dev", so "devwww" becomes "dev", giving "dev.host". The dev branch is tested
		// first, so a host containing both "dev" and "stg" gets only the dev replacement. A null
		// host is returned as null.
		if(host != null && host.contains("api.")) host = host.replace("api.", "www.");
		if(host != null && host.contains("dev")) host = host.replace("devwww", "dev");
		else if(host != null && host.contains("stg")) host = host.replace("stgwww", "stg");
		return host;
	}
	//----------------------------------------------------------------------------------
	public static void setApiPath(boolean oxsRemote) {
		// true selects "/api" and false selects "/mobile/api"; the log shows the complete address
		// only if setBaseUrl ran first.
		OxsUtils.apiPath = oxsRemote ?  "/api":"/mobile/api";
		Log.i(logTag, "OxsUtils.API_URL: " + BASE_URL + apiPath);
	}
	//----------------------------------------------------------------------------------
	public static void setBaseUrl() {
		// The system property oxs.baseUrl, when set, points the app at another server.
		OxsUtils.BASE_URL = System.getProperty("oxs.baseUrl", "https://api.portal.example");
		// When the system property is unset, the built-in default is used.
		Log.i(logTag, "OxsUtils.BASE_URL: " + BASE_URL);
	}
	//----------------------------------------------------------------------------------
	public static void saveBoolean(Context context, String key, boolean value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a loadBoolean right after sees the new value.
		prefs = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	/**
	 * A missing key gives the default; a key stored with another type makes SharedPreferences
	 * throw ClassCastException, which is not caught here.
	 */
	public static boolean loadBoolean(Context context, String key, boolean defaultBoolean) {
		prefs = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultBoolean);
	}
	//----------------------------------------------------------------------------------
	public static void saveString(Context context, String key, String value) {
		prefs = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}
	/**
	 * Load helpers in this class pass "" as the default and test for it, so "" and a missing key
	 * are handled the same way.
	 */
	public static String loadString(Context context, String key, String defaultString) {
		prefs = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
		return prefs.getString(key, defaultString);
	}
	//----------------------------------------------------------------------------------
	public static SimpleDateFormat isoDateFormat() { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"); }

	/**
	 * Each call returns a new formatter because SimpleDateFormat is not thread-safe; both
	 * formatters use the device's default time zone.
	 */
	public static SimpleDateFormat displayDateFormat() { return new SimpleDateFormat("dd.MM.yyyy"); }

/**
 * Turns a timestamp string into day.month.year text. On API 26 and above it is parsed as an
 * Instant; older devices use isoDateFormat. Null, empty or unparsable input gives "", and the day
 * shown depends on the device's time zone.
 */
public static String formatDate(String date) {
	if(date != null && !date.equals(""))
		try {
			Date res;
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				res = Date.from(Instant.parse(date));
				return displayDateFormat().format(res);
			}
			else {
				try {
					res = isoDateFormat().parse(date);
					return displayDateFormat().format(res);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {}
	return "";
}
	//=================================================================================================
	// parses "yyyy-MM-ddTHH:mm:ss..." and shifts UTC ("Z") times to local time
	public static Date parseDate(String date) {
		Date parsed = null;
		// Null and empty input give null, as does any string without a "T" separator.
		if(date != null && date != "null" && date != "") {
			boolean addOffset = date.contains("Z");
			String[] split = date.split("T");
			if(split.length > 1 && split[0] != null && split[0] != "null" && split[1] != null && split[1] != "null") {
				// Keeps the date and the first 8 characters of the time (HH:mm:ss), dropping
				// fractions and zone. The time part must have at least 8 characters, because
				// substring throws otherwise and only ParseException is caught.
				String myDate = split[0] + " " + split[1].substring(0,8);
				try { parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(myDate); }
				catch (ParseException e) { e.printStackTrace(); }
				finally { if(parsed != null && addOffset) parsed = OxsUtils.addMinutes(parsed, OxsUtils.timezoneOffsetMinutes()); }
			}
		}
		// Example: at UTC+3, a time part of "09:00:00.000Z" is read as 09:00 local and then
		// shifted by 180 minutes, giving 12:00 local time. Without a "Z" anywhere in the string,
		// no shift is applied.
		return parsed;
	}
	//----------------------------------------------------------------------------------
	public static int timezoneOffsetMinutes() {
		Date now = new Date();
		// getTimezoneOffset gives minutes from local time to UTC, which is negative east of UTC,
		// so negating it gives the local minus UTC offset: UTC+2 yields -120 and returns 120. It
		// uses the current moment's daylight-saving state, not that of the date being parsed.
		return now.getTimezoneOffset() * -1;
	}
	//----------------------------------------------------------------------------------
	public static String normalizePhone(String phone) {
		// Input matching the pattern (an optional "+", a first digit 1 to 9, 2 to 15 digits in
		// total) is returned unchanged. Anything else is reduced to its digits, and a result of
		// exactly 10 digits loses its first digit and gains a "972" prefix, so a dashed 10-digit
		// number starting with 0 becomes 12 digits. A null phone throws.
		if(!Pattern.matches("^\\+?[1-9]\\d{1,14}$",phone)) {
			phone = phone.replaceAll("\\D","");
			if(phone.length() == 10) phone = "972" + phone.substring(1, phone.length());
		}
		// Logs the normalized number at debug level, under the class name as tag.
		Log.d(OxsUtils.class.getName(), phone);
		return phone;
	}
	//----------------------------------------------------------------------------------
	public static boolean containsAnyIgnoreCase(String[] keywords, String text) {
		// Case-insensitive substring test. An empty keyword matches any text. A null keyword
		// throws inside the loop, is caught, and gives false unless an earlier keyword already
		// matched.
		if(keywords != null && keywords.length != 0 && text != null) {
			try {
				for(String keyword : keywords)
					if(text.toLowerCase().contains(keyword.toLowerCase())) return true;
			} catch (Exception e) { e.printStackTrace(); }
		}
		return false;
	}
	//----------------------------------------------------------------------------------
	private static byte[] readAllBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Reads in 1024-byte chunks until read returns -1, collecting everything in memory.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1)
			outputStream.write(buffer, 0, bytesRead);
		return outputStream.toByteArray();
	}
	public static JSONObject base64FileJson(String path, String base64) {
		// Produces {"fileName": path, "base64str": base64}, using the key fields declared above.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(fileNameKey, path);
			jsonObject.put(base64Key, base64);
		} catch (JSONException e) { e.printStackTrace(); }
		return jsonObject;
	}
	//----------------------------------------------------------------------------------
	public static String uriToDataUrl(Context context, Uri uri, String mimeType) {
		// The mime type is used as given. A null stream leaves the body empty, giving
		// "data:<mime>;base64,", while an exception gives "" instead.
		String encodedUrl = "";
		try {
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			if(inputStream != null) {
				byte[] base64bytes = OxsUtils.readAllBytes(inputStream);
				if(base64bytes != null)
					encodedUrl = Base64.encodeToString(base64bytes, 0, base64bytes.length, Base64.DEFAULT);
			}
		}
		catch (Exception e) { return ""; }
		return "data:" + mimeType + ";base64," + encodedUrl;
	}
	//----------------------------------------------------------------------------------
	public static void sendBroadcastExtra(Context context, String broadcastAction, String extra) {
		// Sends an implicit broadcast whose string extra is stored under "extra"; the action
		// string is what a receiver's IntentFilter must match.
		Intent broadcast = new Intent();
		broadcast.putExtra("extra", extra);
		broadcast.setAction(broadcastAction);
		context.sendBroadcast(broadcast);
	}
	//----------------------------------------------------------------------------------
	/** Registers a receiver of the app's own broadcasts, not exported, as Android 13 and later require it to say. */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the overload
		// without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	//----------------------------------------------------------------------------------
	static String osVersionInfo() {
		// Keeps the first "major.minor": "8.1.0" becomes "8.1", and a release without a dot, such
		// as "11", stays as is and parses to 11.0. A non-numeric release makes parseDouble throw,
		// which deviceInfoJson catches.
		String version = (Build.VERSION.RELEASE).replaceAll("(\\d+[.]\\d+)(.*)", "$1");
		double osvd = Double.parseDouble(version);
		double
				JELLY_BEAN = 4.1, KITKAT = 4.4,
				LOLLIPOP = 5.0, MARSHMALLOW = 6.0, NOUGAT = 7.0, OREO = 8.0, PIE = 9.0,
				ANDROID_10 = 10.0, ANDROID_11 = 11.0, ANDROID_12 = 12.0;
		// Checked top to bottom against upper bounds: 9.0 is not below 9.0 but is below 10.0, so
		// it is "Pie"; 11.0 gives "android 11", and 12 or higher gives "Unsupported".
		String codeName = osvd >= JELLY_BEAN && osvd < KITKAT ? "Jelly Bean" :
				osvd < LOLLIPOP ? "Kit Kat" :
						osvd < MARSHMALLOW ? "Lollipop" :
								osvd < NOUGAT ? "Marshmallow" :
										osvd < OREO ? "Nougat" :
												osvd < PIE ? "Oreo" :
														osvd < ANDROID_10 ? "Pie" :
																osvd < ANDROID_11 ? "android 10" :
																		osvd < ANDROID_12 ? "android 11" :
																				"Unsupported";
		// The result looks like "Pie v9.0, API Level: 28".
		String info = codeName + " v" + osvd + ", API Level: " + Build.VERSION.SDK_INT;
		return info;
	}
	//----------------------------------------------------------------------------------
	static String appVersionName(Context context) {
		try {
			// Looks up this app's own package with no extra flags; if the lookup fails, the method
			// returns "".
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	//----------------------------------------------------------------------------------
	public static void log(LogLevel level, String text) {
		try {
			// A null level throws inside the switch, and the catch-all reports it to logcat.
			switch (level) {
				case INFO:
					Log.i(logTag, text);
					break;
				case DEBUG:
					Log.d(logTag, text);
					break;
				case ERROR:
					Log.e(logTag, text);
					break;
			}
			if(fileLoggingEnabled) {
				Date now = new Date();
				// Uses a 12-hour clock with no AM/PM marker, so morning and evening entries share
				// the same hour numbers.
				String dateString = new SimpleDateFormat("MMM d yyyy hh.mm.ss").format(now);
				String s;
				if(OxsUtils.logFilePath != null) {
					// Opens the file in append mode and closes it on each call, so each line reads
					// "<timestamp>-> text" and entries accumulate until deleteLogFile runs.
					BufferedWriter writer = new BufferedWriter(new FileWriter(OxsUtils.logFilePath, true));
					writer.write(dateString + "-> ");
					s = text + "\n";
					writer.write(s);
					writer.flush(); writer.close();
				}
			}
		} catch (IOException e) { Log.e(OxsUtils.logTag, e.getMessage()); }
		catch (Exception ee) { Log.e(OxsUtils.logTag, ee.getMessage()); }
	}
	//----------------------------------------------------------------------------------
	public static boolean deleteLogFile() {
		// Returns false for a null path (the exception is caught) and also when the file does not
		// exist.
		try { return new File(OxsUtils.logFilePath).delete(); }
		catch(Exception e) { return false; }
	}
	//----------------------------------------------------------------------------------
	public static Bitmap halveBitmap(Bitmap source) {
		Bitmap out = null;
		int frameWidth = source.getWidth(), frameHeight = source.getHeight();
		// Integer division rounds down: 101x75 becomes 50x37. A side of 1 becomes 0, and
		// createScaledBitmap then throws IllegalArgumentException, which is not caught. The true
		// flag requests filtered scaling.
		out = Bitmap.createScaledBitmap(source, frameWidth / 2, frameHeight / 2, true);
		return out;
	}
	//----------------------------------------------------------------------------------
	public static JSONObject deviceInfoJson(Context context) {
		// If osVersionInfo or appVersionName throws, infoJson is still null and the method returns
		// null. A later failure returns the fields written so far. Either way, the error is
		// logged.
		JSONObject infoJson = null;
		try {
			String osversion = osVersionInfo();
			String appversion = appVersionName(context);
			infoJson = new JSONObject();
			infoJson.put("deviceType", "android");
			infoJson.put("osVersionInfo", osversion);
			infoJson.put("appVersionInfo", appversion);
			infoJson.put("deviceModel", android.os.Build.MODEL);
			infoJson.put("deviceManufacturer", android.os.Build.MANUFACTURER);

			boolean isPhone = true;
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = telephonyManager.getPhoneType();
			switch (phoneType)
			{
				case (TelephonyManager.PHONE_TYPE_CDMA): break;
				case (TelephonyManager.PHONE_TYPE_GSM): break;
				// Only PHONE_TYPE_NONE clears the flag; GSM, CDMA and any other type count as a
				// phone.
				case (TelephonyManager.PHONE_TYPE_NONE): isPhone = false; break;
				default: break;
			}
			infoJson.put("isPhone", isPhone);
		} catch (Exception e) {
			log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".getAppVersionObject() Exception: " + e.getMessage());
		}
		return infoJson;
	}


	//----------------------------------------------------------------------------------
	public static JSONArray loadRemoteDevices(Context context) {
		try {
			// Reads the array text written by saveRemoteDevices; when nothing is stored, "" fails
			// to parse and the method returns null.
			String cached = OxsUtils.loadString(context, OxsUtils.devicesListKey, "");
			return new JSONArray(cached);
		}
		catch (Exception e) { return null; }
	}
	//----------------------------------------------------------------------------------
	public static void saveRemoteDevices(Context context, Object obj) {
		try {
			// Expects {"data":{"devicesId":[...],"shareOxsRemoteLink":bool}}. A non-JSONObject
			// argument throws ClassCastException, which is swallowed. A missing "data" or
			// "devicesId" returns before anything is stored, leaving the previous list in place.
			JSONObject result = (JSONObject)obj;
			JSONObject data = result.optJSONObject("data");
			if(data == null) return;
			JSONArray devices = data.optJSONArray("devicesId");
			if(devices == null) return;
			String devicesList = devices.toString();
			OxsUtils.saveString(context, OxsUtils.devicesListKey, devicesList);
			boolean shareLink = data.optBoolean(OxsUtils.shareLinkKey); // if not existing - returns false
			OxsUtils.saveBoolean(context, OxsUtils.shareLinkKey, shareLink);
			// Called only after both the list and the share flag have been stored.
			OxsManager.triggerRefresh();
		}
		catch (Exception e) { ; }
	}
	//----------------------------------------------------------------------------------
	public static void saveCommonSettings(Context context, JSONObject jsonData) {
		// A null settings object is ignored, keeping the previous stored value; loadCommonSettings
		// reads the same key.
		if(jsonData == null) return;
		try { saveString(context, OxsUtils.commonSettingsKey, jsonData.toString()); }
		catch (Exception e) {}
	}
	//----------------------------------------------------------------------------------
	public static JSONObject loadCommonSettings(Context context) {
		try {
			// When nothing is stored, "" fails to parse and the method returns null.
			String cached = OxsUtils.loadString(context, OxsUtils.commonSettingsKey, "");
			return new JSONObject(cached);
		}
		catch (Exception e) { return null; }
	}

	/**
	 * A null task gives {}. task.facility must be non-null, because the resulting
	 * NullPointerException is not a JSONException and escapes this method.
	 */
	public static JSONObject taskDoneJson(Task task) {
		JSONObject payload = new JSONObject();
		new JSONArray();
		if(task != null) {
			try {
				payload.put("buildingId", task.buildingId);
				payload.put("companyId", task.companyId);
				payload.put("facilityId", task.facility.id);
				payload.put("doneNote", task.doneNote);
				JSONArray notify = OxsUtils.stringsToJsonArray(task.tags);
				payload.put(TaskSummary.notifyKey, notify);
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return payload;
	}

	/**
	 * When a parent task exists, its doneNote and tags take precedence over the summary's own note
	 * and labels. The summary itself must be non-null.
	 */
	public static JSONObject taskPayloadJson(TaskSummary task) {
		JSONObject payload = new JSONObject();
		new JSONArray();
		try {
			payload.put("buildingId", task.getBuildingId());
			payload.put("companyId", task.getCompanyId());
			payload.put("facilityId", task.getFacilityId());
			payload.put(TaskSummary.doneNoteKey, task.parentTask != null ? task.parentTask.doneNote : task.note);
			JSONArray notify = OxsUtils.stringsToJsonArray(task.parentTask != null ? task.parentTask.tags : task.labels);
			payload.put(TaskSummary.notifyKey, notify);
		} catch (JSONException e) { e.printStackTrace(); }
		return payload;
	}
	//----------------------------------------------------------------------------------
}
//=================================================================================================
