/*
 * Runs the main screen: a navigation drawer whose items swap fragments into one content frame,
 * backed by the shared OxsManager service and the session kept in OxsUtils.session. On create it
 * checks the stored authorization and either opens the login screen or restores the stored company
 * and requests its full details, buildings and providers; a successful login (request code 100)
 * runs the same requests. Push data found in the launch intent goes to DataUpdateIntentService,
 * whose result comes back through a ResultReceiver and may open a task screen. Lifecycle methods
 * keep isInBackground current and pair the connectivity listener and config receiver between
 * resume and pause; the flag blocks home-screen transactions while the activity is not in the
 * foreground.
 */
package il.co.lordezo.manager_app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.network.NetworkSchedulerService;
import il.co.lordezo.manager_app.services.DataUpdateIntentService;

import app.api.ApiPaths;
import app.api.PushHandler;
import app.billing.Payee;
import app.billing.Session;
import app.billing.Supplier;
import app.billing.Task;
import app.billing.TaskSummary;
import app.listeners.FragmentInteractionListener;
import app.listeners.TaskListener;
import app.tickets.TicketType;
import app.ui.AboutFragment;
import app.ui.BuildingsFragment;
import app.ui.CompanyInfoFragment;
import app.ui.LogRecord;
import app.ui.MaintenanceFragment;
import app.ui.MaintenanceTaskFragment;
import app.ui.PaymentSettingsFragment;
import app.ui.ProvidersFragment;

import callbacks.ApiCallback;
import callbacks.ConnectivityListener;
import callbacks.BuildingListCallback;
import callbacks.DeviceListener;
import callbacks.ProviderUpdateCallback;

import network.ApiError;

import remote.RemoteDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener, the default ApiCallback given to OxsManager (which carries
 * forced-logout events), the FragmentInteractionListener that screens use to ask for reloads, and
 * a DeviceListener whose device callbacks only log.
 */
public class MainActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener,
		ApiCallback, FragmentInteractionListener, DeviceListener {
	
	/**
	 * Tag for the Android log, used only when a fragment transaction fails in showFragment; other
	 * messages go through OxsUtils.log.
	 */
	private static String logTag = "MANAGER_MAIN";
	
	private Context context;
	ConnectivityListener connectivityCallback;
	/**
	 * isConnected follows the last connectivity callback; isInBackground starts true, turns false
	 * only in onCreate, onStart and onResume, and showHomeFragment does nothing while it is true.
	 */
	boolean isConnected, isInBackground = true;
	
	/**
	 * Set to null in onDestroy after release, so the fetch helpers and lifecycle methods check it
	 * for null before use.
	 */
	private OxsManager coreService;

	private AlphaAnimation fadeInAnimation, fadeOutAnimation;
	/**
	 * Overlay shown while service-call or maintenance data loads; showProgress fades it in and
	 * out.
	 */
	private FrameLayout progressHolder;
	private TextView accountNameView, accountEmailView;
	private CircleImageView drawerAvatar;

	/**
	 * Delivers the data-update service's result on the Handler it was built with; onCreate builds
	 * that Handler on the main thread, so onReceiveResult can open fragments directly.
	 */
	private class DownloadResultReceiver extends ResultReceiver {
		public DownloadResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			
			// Both handled codes read a LogRecord stored under "data"; code 200 opens the matching
			// ticket screen, 201 is only logged, and any other code is ignored.
			LogRecord log = (LogRecord) resultData.getSerializable("data");
			switch (resultCode) {
			case 200: {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, DownloadResultReceiver.class.getName() + 
						".onReceiveResult() DOWNLOAD_DATA_SUCCESS for type: " + log.title);
				handleNotificationTicket(log);
			} break; // case DOWNLOAD_DATA_SUCCESS
				case 201: {
					OxsUtils.log(OxsUtils.LogLevel.DEBUG, DownloadResultReceiver.class.getName() + 
							".onReceiveResult() DOWNLOAD_DATA_ERROR: " + log.note + "  for type: " + log.title);
				} break; // case DOWNLOAD_DATA_ERROR
			} // switch (resultCode)
		}
	}

	/**
	 * Created in onCreate before any push data is handled, then sent along with every data-update
	 * request.
	 */
	private DownloadResultReceiver downloadReceiver;
	private SharedPreferences preferences;
	/**
	 * Broadcast action that makes ConfigChangeReceiver recompute the drawer menu while the
	 * activity is resumed.
	 */
	public static String pushConfigAction = "PUSH_MOBILE_APP_CONFIG";

	
	// //////////////////////////////////////////////
	// Fragment Loaders and showers
	// //////////////////////////////////////////////
	
	private void showFragment(Fragment fragment, String name, String extraKey, Object extraData) {
		// Puts extraData under extraKey in a fresh argument bundle; the cast means extraData must
		// be Serializable or null, otherwise a ClassCastException is thrown before any transaction
		// starts.
		Bundle bundle = new Bundle();
		
		bundle.putSerializable(extraKey, (Serializable) extraData);
		fragment.setArguments(bundle);

		// The fragment replaces the content frame and goes on the back stack under name, so back
		// returns to the previous screen; a commit after the state is saved throws
		// IllegalStateException, which is logged and the screen is simply not shown.
		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(name).commit();
		} catch (IllegalStateException e) {
			Log.e(logTag, e.getMessage());
		}
	}
	
	private void showHomeFragment(List<Payee> data) {
		// Buildings can arrive after the activity left the foreground; returning here keeps a
		// fragment commit from running after the state is saved.
		if (isInBackground) return;

		Bundle bundle = new Bundle();
		bundle.putSerializable(BuildingsFragment.BUILDINGS_EXTRA, (Serializable) data);

		Fragment fragment = new BuildingsFragment();
		fragment.setArguments(bundle);
		// Any existing home fragment is removed in its own transaction before the new one replaces
		// the frame under the same tag, and neither goes on the back stack, so back never returns
		// to an older home list.
		BuildingsFragment f = (BuildingsFragment) getSupportFragmentManager().findFragmentByTag("HOME_FRAGMENT");
		if (f != null) getSupportFragmentManager().beginTransaction().remove(f).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "HOME_FRAGMENT").commit();
	}
	
	private void loadMaintenanceData() {
		showProgress(true);

		// Maintenance query: buildRequestQuery(false, null) with no status filter, always asking
		// for the first page; the page given to onSuccessWithPages is passed on to
		// MaintenanceFragment.
		String query = AppUtils.buildRequestQuery(false, null);
		query = query + "&page=1";
		coreService.getServiceCallsForCompany(OxsUtils.session.getCompanyId(), query, false, new BuildingListCallback() {
			// Only the paged success callback acts on this request; onSuccess is empty.
			@Override
			public void onSuccess(List<Payee> buildings) {
			}

			@Override
			public void onSuccessWithPages(List<Payee> buildings, int page) {
				showProgress(false);
				MaintenanceFragment maintenanceFragment = new MaintenanceFragment(false, page);
				showFragment(maintenanceFragment, "MaintenanceFragment", MaintenanceFragment.BUILDINGS_KEY, buildings);
			}

			@Override
			public void onError(ApiError error) {
				// The overlay is hidden on both outcomes; errors are only logged and the current
				// screen stays.
				showProgress(false);
				OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData()." +
						"onError(): " + error.message);
			}
		});
	}
	
	private void loadServiceCallsData() {
		showProgress(true);

		// Without preferences the status filter stays null and the type stays 0.
		String statusQuery = null;
		int malfunctionsType = 0;
		if (preferences != null) {
			// A missing key reads as "0"; "0" gives "open", "1" gives "close", and anything else,
			// such as "2" (the most clampMalfunctionsType allows), gives "open,close".
			malfunctionsType = Integer.valueOf(preferences.getString(getString(R.string.app_prefs_key_malfunctions_types), "0"));
			statusQuery = malfunctionsType == 0 ? "open" : malfunctionsType == 1 ?
					"close" : "open,close";
		}

		// Example: with a stored "1" the query is buildRequestQuery(true, "close") followed by
		// "&page=1", then passed with the context through AppUtils.addHandlingParam.
		String query = AppUtils.buildRequestQuery(true, statusQuery) + "&page=1";
		query = AppUtils.addHandlingParam(context, query);

		coreService.getServiceCallsForCompany(OxsUtils.session.getCompanyId(), query, false, new BuildingListCallback() {
			@Override
			public void onSuccess(List<Payee> buildings) {
			}

			@Override
			public void onSuccessWithPages(List<Payee> buildings, int page) {
				showProgress(false);
				// Differs from loadMaintenanceData only in its query and in the true flag passed
				// to the same fragment class.
				MaintenanceFragment serviceCallsFragment = new MaintenanceFragment(true, page);
				showFragment(serviceCallsFragment, "MaintenanceFragment", MaintenanceFragment.BUILDINGS_KEY, buildings);
			}

			@Override
			public void onError(ApiError error) {
				showProgress(false);
				OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData()." +
						"onError(): " + error.message);
			}
		});
	}



	// //////////////////////////////////////////////
	// Utilities
	// //////////////////////////////////////////////

	private void showProgress(boolean show) {
		// Each call builds a new 200 ms alpha animation and attaches it before changing
		// visibility, so showing fades from 0 to 1 and hiding fades from 1 to 0.
		if (show) { // Fade in animation.
			fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(200);
			progressHolder.setAnimation(fadeInAnimation);
			progressHolder.setVisibility(View.VISIBLE);
		} else { // Fade out animation.
			fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(200);
			progressHolder.setAnimation(fadeOutAnimation);
			progressHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the stored "authorization" string is null or empty; the value is read twice, once
	 * for each test.
	 */
	private boolean isNotLoggedIn() {
		return OxsUtils.loadString(context, "authorization","") == null
			|| OxsUtils.loadString(context, "authorization","") .equals("");
	}
	
	private void startDataUpdateService(PushHandler.PushMessage record) {
		// A null record starts nothing; the intent carries the push message and downloadReceiver,
		// through which the result returns to onReceiveResult.
		if (record != null) {
			Intent dataUpdateIntent = new Intent(this, DataUpdateIntentService.class);

			dataUpdateIntent.putExtra(DataUpdateIntentService.PUSH_DATA_EXTRA, record);
			dataUpdateIntent.putExtra("receiver", downloadReceiver);

			startService(dataUpdateIntent);
		}
	}

	/** make sure stored malfunctionsType is not higher than 2. **/
	private void clampMalfunctionsType() {
		// Runs in onCreate right after preferences are created, so loadServiceCallsData never
		// reads a value above 2; for example, a stored "5" is rewritten as "2", while "0" to "2"
		// stay as they are.
		if (preferences != null) {
			int malfunctionsType = Integer.valueOf(preferences.getString(getString(R.string.app_prefs_key_malfunctions_types), "0"));
			if (malfunctionsType > 2) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(getString(R.string.app_prefs_key_malfunctions_types), "2");
				editor.apply();
			}
		}
	}

	/**
	* Request the needed permissions that are not granted yet.
	*/
	private void requestPermissions() {
		// Each permission is checked on its own so that only the missing ones are requested, all
		// together in one request.
		int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int permissionCheckCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		int permissionCheckFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheckBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
		int permissionCheckBluetoothAdmin = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
		int permissionCheckNetwork = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

		List<String> requiredPermissions = new ArrayList<String>();

		if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.CAMERA);

		if (permissionCheckCoarseLocation != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheckBluetooth != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.BLUETOOTH);
		if (permissionCheckBluetoothAdmin != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
		if (permissionCheckNetwork != PackageManager.PERMISSION_GRANTED) requiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);

		// Nothing is requested when every permission is already granted; request code 1 is the one
		// onRequestPermissionsResult checks.
		if (!requiredPermissions.isEmpty()) {
			String[] tmpList = requiredPermissions.toArray(new String[requiredPermissions.size()]);
			ActivityCompat.requestPermissions(this, tmpList, 1);
		}
	}

	private void sendAppToken() {
		// Sends only when the service exists and the stored refreshed-token flag is true.
		if(coreService == null) return;
		boolean haveFreshToken = OxsUtils.loadBoolean(this, OxsUtils.appTokenRefreshedKey, false);
		if(!haveFreshToken) return;
		
		// Body shape: {"user": manager email, "mobileData": {"newToken", "oldToken", "app": device
		// info}}; a JSONException is only printed, and the partly filled object is still sent.
		JSONObject parentObject = new JSONObject();
		try {
			parentObject.put("user", OxsUtils.loadString(context, OxsUtils.managerEmailKey, ""));
			JSONObject data = new JSONObject();
			data.put("newToken", OxsUtils.loadString(context, OxsUtils.appTokenKey, ""));
			data.put("oldToken", OxsUtils.loadString(context, OxsUtils.oldAppTokenKey, ""));
			data.put("app", OxsUtils.deviceInfoJson(context));
			parentObject.put("mobileData", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		coreService.updateAppToken(parentObject, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".constructApplicationObjectAndSend()." +
						"onSuccess(): " + result.toString());
				// Clearing the flag keeps later calls from sending again; on error it stays true,
				// so the next call from onCreate or a successful login tries again.
				OxsUtils.saveBoolean(context, OxsUtils.appTokenRefreshedKey, false);
			}
			@Override
			public void onError(ApiError error) {
				OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".constructApplicationObjectAndSend()." +
						"onError(): " + error.message);
			}
			@Override
			public void onEvent(JSONObject result) {
			}
		});
	}
	
	private Session loadStoredCompany() {
		// Returns null when no company is stored, which onCreate treats as a reason to open login.
		JSONObject data = OxsUtils.loadCompany(context);
		
		if (data == null) return null;
		
		return new Session(this, data);
	}
	
	private void updateDrawerHeader(Session apiClient) {
		// Without a session or its root data both header lines are blanked, as happens after
		// logout.
		if (apiClient == null || apiClient.root == null) {
			accountEmailView.setText("");
			accountNameView.setText("");
		} else {
			accountNameView.setText(apiClient.userName);
			// The email line is first set from termsOfUse and then replaced by the stored manager
			// email whenever loadString returns non-null.
			accountEmailView.setText(apiClient.termsOfUse);
			String userEmail = OxsUtils.loadString(context, OxsUtils.managerEmailKey, "");
			if (userEmail != null) accountEmailView.setText(userEmail);
		}
	}
	
	/**
	 * Opens the task screen on the back stack; the TaskListener given to it ignores completion,
	 * closing and saving.
	 */
	private void showMaintenanceTask(Task maintenanceDetails) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(MaintenanceTaskFragment.KEY_FULL_MAINTENANCE, maintenanceDetails);
		
		Fragment fragment = new MaintenanceTaskFragment(new TaskListener() {
			@Override
			public void onTaskCompleted(TaskSummary task) {
			}

			@Override
			public void onTaskClosed() {
			}

			@Override
			public void onServiceCallSaved() {
			}
		});
		fragment.setArguments(bundle);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("MaintenanceTaskFragment").commit();
	}

	private void logout() {
		// The core service's logout runs first so the header refresh and the authorization check
		// see its effect; without a service only those two steps run.
		if (coreService != null) coreService.logout(this);
		updateDrawerHeader(OxsUtils.session);
		// Login opens only if the stored authorization is empty after logout runs.
		boolean notLoggedIn = isNotLoggedIn();
		if (notLoggedIn) launchLogin();
	}

	private void loadCompanyLogo(Session.CompanyDetails companyDetails) {
		if (companyDetails != null && companyDetails.logo != null) {
			// The URL is BASE_URL + logosPath + "/" + logo, so a logo "a.png" ends in "/a.png";
			// the app icon shows while it loads, and nothing loads when details or logo are null.
			String logoUrl = OxsUtils.BASE_URL + ApiPaths.logosPath + "/" + companyDetails.logo;
			Picasso.get().load(logoUrl).placeholder(R.mipmap.oxs_manager_icon_round)
					.into(drawerAvatar);
		}
	}
	
	private void fetchBuildings() {
		// Needs both the service and a session, because the company id comes from the session.
		if(coreService == null || OxsUtils.session == null) return;
		coreService.loadBuildings(OxsUtils.session.getCompanyId(), new BuildingListCallback() {
			@Override
			public void onSuccess(List<Payee> buildings) {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".fetchBuildingsData()" +
					".onSuccess()");

				// The header, the home screen and any receiver of the broadcast get the same list;
				// showHomeFragment may skip while in the background, but the broadcast still goes
				// out.
				updateDrawerHeader(OxsUtils.session);
				showHomeFragment(buildings);

				// broadcast buildings payees.
				Intent intent = new Intent();
				// The list must be Serializable to travel in this extra, the same key
				// BuildingsFragment reads from its arguments.
				intent.putExtra(BuildingsFragment.BUILDINGS_EXTRA, (Serializable) buildings);
				intent.setAction("BROADCAST_BUILDINGS");
				sendAppBroadcast(intent);
			}

			@Override
			public void onSuccessWithPages(List<Payee> buildings, int page) {
			}

			@Override
			public void onError(ApiError error) {
				OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingsData()." +
						"onError(): " + error.message);
			}
		});
	}

	private void fetchCompanyProviders() {
		if(coreService == null || OxsUtils.session == null) return;
		coreService.getProvidersByCompanyId(OxsUtils.session.getCompanyId(), new ProviderUpdateCallback() {
			@Override
			public void onSuccess(List<Supplier> providers) {
				// Stored on the shared session, where showCompanyServiceProviders reads it; on
				// error the previous list, or null, stays.
				OxsUtils.session.suppliers = providers;
			}

			@Override
			public void onError(ApiError error) {
				OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchCompanyProviders()" +
						".onError(): " + error.message);
			}
		});
	}

	private void fetchCompanyFullInfo(String companyId) {
		// Skips when the service is gone or the company id is null or empty.
		if (coreService == null || companyId == null || companyId.equals("")) return;

		coreService.getCompanyById(companyId, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".getCompanyFullInfo()." +
						"onSuccess()");
				// a (forced) logout may have ended the session while the request was on its way
				if (OxsUtils.session == null) return;
				// setData refreshes the session first, so the logo is loaded from the updated
				// company details.
				OxsUtils.session.setData(result);
				loadCompanyLogo(OxsUtils.session.company);
			}
			@Override
			public void onError(ApiError error) {
				OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getCompanyFullInfo()." +
						"onError(): " + error.message);
			}
			@Override
			public void onEvent(JSONObject result) {
			}
		});
	}

	private SharedPreferences createPreferences() {
		// Default shared preferences, where the malfunctions type setting is kept as a string.
		return PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	/** handle opening the app by a click on a notification. **/
	private void handleNotificationClick(Bundle extras) {
		try {
			OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".handleNotificationClick()");
			// A notification either carries a ready PushMessage under dataKey or the same fields
			// as separate string extras; in the second case the message is rebuilt from type, url,
			// priority and body.
			PushHandler handler = new PushHandler(this.context);

			PushHandler.PushMessage data = (PushHandler.PushMessage) extras.get(PushHandler.dataKey);
			if (data != null) {
				handler.message = data;
			} else {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".handleNotificationClick() data is null");
				handler.message = new PushHandler.PushMessage();

				extras.getString(PushHandler.PushMessage.OS_KEY);
				handler.message.type = extras.getString(PushHandler.PushMessage.TYPE_KEY);
				handler.message.url = extras.getString(PushHandler.PushMessage.URL_KEY);
				handler.message.priority = extras.getString(PushHandler.PushMessage.PRIORITY_KEY);
				handler.message.body = extras.getString(PushHandler.PushMessage.BODY_KEY);
			}

			OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".handleNotificationClick() data is OK");
			// Only a message with a non-empty type starts the data-update service; others are
			// logged and dropped.
			if (handler.message.type == null || handler.message.type.equals("")) {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".handleNotificationClick() " +
						"data.type == null");
			} else {
				startDataUpdateService(handler.message);
			}
		} catch (Exception e) {
			// Any failure, such as a value under dataKey that is not a PushMessage, is logged and
			// the click is otherwise ignored.
			OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".handleNotificationClick() " +
					"Exception: " + e.getMessage());
		}
	}

	private void handleNotificationTicket(LogRecord log) {
		// Called with the service's LogRecord, whose title holds the ticket type and details the
		// task to show.
		if (log == null) return;
		OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".handleNotificationTicket() " +
				"handling type: " + log.title + ", with id: " + log.time);
		// Maintenance and malfunction tickets open the same task screen; other titles, and either
		// type without details, do nothing.
		if (log.title.equals(TicketType.MAINTENANCE.toString())) {
			if (log.details == null) return;
			showMaintenanceTask(log.details);
		} else if (log.title.equals(TicketType.MALFUNCTION.toString())) {
			if (log.details == null) return;
			showMaintenanceTask(log.details);
		}
	}

	private void updateMenuVisibility() {
		// Each item shows only when user info exists and its own condition holds: company settings
		// for company info, and the appConfig enabled flags for service calls, maintenance and
		// providers. It runs in onCreate, after a successful login and on each config broadcast.
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		Menu navMenu = navigationView.getMenu();

		navMenu.findItem(R.id.nav_company_info).setVisible(OxsManager.getUserInfo() != null
				&& OxsManager.getUserInfo().hasCompanySettings());
		navMenu.findItem(R.id.nav_serviceCalls).setVisible(OxsManager.getUserInfo() != null
				&& OxsManager.appConfig.serviceCalls.enabled);
		navMenu.findItem(R.id.nav_maintenance).setVisible(OxsManager.getUserInfo() != null
				&& OxsManager.appConfig.maintenance.enabled);
		navMenu.findItem(R.id.nav_company_providers).setVisible(OxsManager.getUserInfo() != null
				&& OxsManager.appConfig.oxsProviders.enabled);
	}

	// //////////////////////////////////////////////
	// Life cycle Code! @onCreate, @onDestroy, @onPause, @onResume..
	// //////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Views, context and preferences are set first because the steps below read them;
		// clampMalfunctionsType needs preferences to exist.
		progressHolder = (FrameLayout) findViewById(R.id.progressBarHolder);
		context = this;
		isInBackground = false;
		preferences = createPreferences();
		clampMalfunctionsType();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		
		// The toggle draws the toolbar's drawer icon; syncState matches that icon to whether the
		// drawer is open now.
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// A null tint list keeps the menu icons in their own colors.
		navigationView.setItemIconTintList(null);

		// Logout is reachable from both the footer button and its text.
		ImageButton btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
		btnLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		TextView txtLogOut = (TextView) findViewById(R.id.footerItemLogoutText);
		txtLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		View headerView = navigationView.getHeaderView(0);
		// Header views stay null when the navigation view has no header; updateDrawerHeader and
		// loadCompanyLogo write to them.
		if(headerView != null) {
			accountNameView = (TextView)headerView.findViewById(R.id.accountName);
			accountEmailView = (TextView)headerView.findViewById(R.id.accountEMail);
			drawerAvatar = (CircleImageView) headerView.findViewById(R.id.ivLogoInDrawer);
		}

		// Created here but registered only in onResume and unregistered in onPause.
		configReceiver = new ConfigChangeReceiver();

		/* Initialize application services **/

		coreService = OxsManager.initialize(this, true, this);
		coreService.setFileProviderAuthority("il.co.lordezo.manager_app.fileprovider");
		// Screens initialize OxsManager with callbacks of their own; this activity takes the
		// callback back after each, so events such as a forced logout still reach it.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
				OxsManager.initialize(MainActivity.this, true, MainActivity.this);
			}
		}, true);

		/* Initialize User related stored info **/
		
		if (isNotLoggedIn()) {
			launchLogin();
		} else {
			// With stored authorization the API path is set and the stored company becomes the
			// session; its details, buildings and providers are then requested one after another
			// without waiting for each other.
			OxsUtils.initialized = true;
			OxsUtils.setApiPath(true);
			OxsUtils.session = loadStoredCompany();

			if(OxsUtils.session != null) {
				fetchCompanyFullInfo(OxsUtils.session.getCompanyId());
				fetchBuildings();
				fetchCompanyProviders();
			} else {
				// Stored authorization without a stored company still sends the user to login.
				launchLogin();
			}
		}

		// These run whether or not login was opened; sendAppToken returns early unless a refreshed
		// token is waiting.
		requestPermissions();
		sendAppToken();
		updateMenuVisibility();

		// Created before handleNotificationClick() below, because startDataUpdateService() passes
		// this receiver to the service; creating it later would send a null receiver.
		downloadReceiver = new DownloadResultReceiver(new Handler());
		
		// Extras in the launch intent are treated as possible notification data.
		if (getIntent() != null) {
			OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onCreate() intent is OK");
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onCreate() has extras");
				handleNotificationClick(extras);
			} else {
				OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onCreate() extras is NULL !!!");
			}
		} else {
			OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onCreate() intent is NULL !!!");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release the service field becomes null, so callbacks that arrive later skip it.
		isInBackground = true;
		try {
			if (coreService != null) {
				coreService.release();
				coreService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes what onResume registered; unregisterReceiver throws when the receiver is not
		// registered, and the catch absorbs that.
		isInBackground = true;
		try {
			if (coreService != null) coreService.removeConnectivityListener(connectivityCallback);
			if (configReceiver != null) unregisterReceiver(configReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each result is only logged; a denied permission changes nothing else here.
		if (requestCode == 1) {
			for (int i = 0, len = permissions.length; i < len; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ". PERMISSION_DENIED");
				} else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ". PERMISSION_GRANTED");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new listener replaces the field on each resume, so onPause removes the one added here.
		isInBackground = false;
		
		if (coreService != null) {
			connectivityCallback = new ConnectivityListener() {
				@Override
				public void onConnectivityChanged(boolean connected) {
					// A lost connection shows a toast; a restored one calls onNetworkAvailable.
					if (connected) {
						isConnected = true;
						MainActivity.this.onNetworkAvailable();
					} else {
						isConnected = false;
						MainActivity.this.showNetworkError();
					}
				}
			};
			coreService.addConnectivityListener(connectivityCallback);
		}

		// Paired with the unregister in onPause, so config pushes refresh the menu only while
		// resumed.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(pushConfigAction);
		OxsUtils.registerAppReceiver(this, configReceiver, intentFilter);

		// The network job tells the user when the connection is lost. It is scheduled on every
		// resume because a device's sampling cancels all the app's jobs (job ids: 0 this one, 1 the
		// region job, 2 the BLE work).
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Scheduling id 0 again replaces any pending job with that id instead of adding a second
		// one.
		scheduler.schedule(new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			// Clearing after super drops everything the superclass saved, fragment state included,
			// so a recreated activity restores no screens and follows onCreate's own flow.
			outState.clear();
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isInBackground = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isInBackground = true;
	}

	// //////////////////////////////////////////////
	// INTERFACE callbacks.
	// //////////////////////////////////////////////

	@Override
	@SuppressLint("NewApi")
	public boolean onNavigationItemSelected(MenuItem item) {
		// With no session every item is ignored, but the drawer still closes and the item is
		// reported as handled.
		if (OxsUtils.session != null) {
			switch (item.getItemId()) {
			case R.id.nav_home:
				// Home uses the session's companies list instead of fetching buildings again.
				showHomeFragment(OxsUtils.session.companies);
				break;

			case R.id.nav_serviceCalls:
				loadServiceCallsData();
				break;

			case R.id.nav_maintenance:
				loadMaintenanceData();
				break;

			case R.id.nav_company_info:
				showCompanyInfo();
				break;

			case R.id.nav_about:
				showAboutDialog();
				break;

			case R.id.nav_app_setting:
				showAppSettings();
				break;

			case R.id.nav_company_providers:
				showCompanyServiceProviders();
				break;
			}
		}
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onSuccess(JSONObject result) {
		OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onSuccess(): " + result.toString());
	}

	@Override
	public void onError(ApiError error) {
		OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".onError(): " + error.message);
	}

	@Override
	public void onEvent(JSONObject event) {
		// optBoolean reads a missing FORCE_LOGOUT as false, so only a true value logs out.
		if (event != null && event.optBoolean("FORCE_LOGOUT")) logout();
	}

	@Override
	public void onStop(RemoteDevice device) {
		// The device callbacks below only log.
		OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onDeviceSelectedToTest()");
	}

	@Override
	public void onEdited(RemoteDevice device) {
		OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onDeviceEdited()");
	}

	@Override
	public void onDeleted(String deviceNumber) {
		OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onDeviceDeleted(): " + deviceNumber);
	}

	@Override
	public void onRegistered(RemoteDevice device) {
		OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onDeviceRegistered()");
	}

	// //////////////////////////////////////////////
	// MENU activities launchers!
	// //////////////////////////////////////////////

	private void showAboutDialog() {
		// Shown as a dialog over the current screen, not in the content frame.
		DialogFragment aboutFragment = new AboutFragment();
		aboutFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
		aboutFragment.show(getSupportFragmentManager(), "AboutDialogFragment");
	}

	private void showAppSettings() {
		PaymentSettingsFragment paymentFragment = new PaymentSettingsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The settings screen is tagged "my_preference_fragment" and goes on the back stack.
		ft.replace(R.id.content_frame, paymentFragment, "my_preference_fragment");
		ft.addToBackStack("appSettingsFragment");
		ft.commit();
	}

	private void showCompanyInfo() {
		Bundle bundle = new Bundle();
		// Passes the session's company details; onNavigationItemSelected only calls this when a
		// session exists.
		bundle.putSerializable("DATA", OxsUtils.session.company);
		
		Fragment fragment = new CompanyInfoFragment();
		fragment.setArguments(bundle);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("CompanyInfoFragment").commit();
	}
	
	private void showCompanyServiceProviders() {
		// A missing provider list only adds a toast; the screen still opens with a null extra.
		if (OxsUtils.session.suppliers == null)
			Toast.makeText(this.context, this.getString(R.string.company_service_providers_empty), Toast.LENGTH_LONG).show();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable(ProvidersFragment.PROVIDERS_EXTRA, (Serializable) OxsUtils.session.suppliers);
		
		Fragment fragment = new ProvidersFragment();
		fragment.setArguments(bundle);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("CompanyServiceProvidersFragment").commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the request code used by launchLogin. Only RESULT_OK reloads company data and
		// sends the app token.
		if (requestCode == 100) {
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this.context, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
			} else if (resultCode == RESULT_OK) {
				Toast.makeText(this.context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
				// OxsManager is initialized again with this activity before the requests, which
				// read the company id straight from OxsUtils.session, so login must have set the
				// session by now.
				OxsManager.initialize(this, true, this);
				updateMenuVisibility();
				fetchCompanyFullInfo(OxsUtils.session.getCompanyId());
				fetchBuildings();
				fetchCompanyProviders();
				sendAppToken();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStackImmediate();
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// An open drawer takes the back press and closes; only a closed drawer passes it to the
		// default handling.
		if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
		else super.onBackPressed();
	}

	private void launchLogin() {
		try {
			OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".launchLogin()");
			Intent intent = new Intent(this.context, LoginActivity.class);
			// Request code 100 routes the login result to onActivityResult.
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".launchLogin() " +
					"Exception: " + e.getMessage());
		}
	}

	@Override
	public void setLoading(boolean loading) {
		// Reloads buildings and providers when a screen asks to load (the home screen's pull to refresh).
		if (loading) {
			fetchBuildings();
			fetchCompanyProviders();
		}
	}

	private void onNetworkAvailable() {

	}

	private void showNetworkError() {
		// Called from the connectivity listener each time the connection is lost.
		Toast.makeText(this, getString(R.string.network_connectivity_error), Toast.LENGTH_LONG)
				.show();
	}

	private void sendAppBroadcast(Intent intent) {
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(this.context.getPackageName());
		this.context.sendBroadcast(intent);
	}

	/**
	 * Null until onCreate; onPause checks it before unregistering.
	 */
	private ConfigChangeReceiver configReceiver;

	/**
	 * Recomputes drawer visibility when pushConfigAction arrives; null intents, null actions and
	 * other actions are ignored.
	 */
	class ConfigChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (action != null) {
					if (action.equals(pushConfigAction)) updateMenuVisibility();
				}
			}
		}
	}
}
