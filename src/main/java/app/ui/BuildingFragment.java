/*
 * Shows one building's hub screen, a set of rows (tenants, payments, service calls, maintenance
 * plans, smart building, properties, providers) where each row replaces the content frame with a
 * detail fragment. The building (a Payee) and its extra data (a Property) come from the arguments
 * in onViewCreated, which then starts several asynchronous requests through coreManager. Their
 * callbacks write results into the shared building object and into previousYear, and the click
 * handlers later read them. onAttach creates coreManager, onCreate sets context, preferences and
 * the receiver, onViewCreated binds views and loads data, and onResume/onPause register and
 * unregister the receiver.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import il.co.lordezo.core.DevicesFragment;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.MainActivity;
import il.co.lordezo.manager_app.R;

import app.billing.BankAccount;
import app.billing.BuildingInfo;
import app.billing.FormCategory;
import app.billing.Payee;
import app.billing.Property;
import app.billing.Supplier;
import app.billing.TaskBatch;
import app.listeners.FragmentInteractionListener;
import config.AppConfig;
import network.ApiError;
import callbacks.AccountInfoCallback;
import callbacks.ApiCallback;
import callbacks.BuildingDetailsCallback;
import callbacks.BuildingPropertiesCallback;
import callbacks.ErrorCallback;
import callbacks.LoadPropertiesCallback;
import callbacks.OpenCallCounterCallback;
import callbacks.ProviderUpdateCallback;
import callbacks.ServiceCallsCallback;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BuildingFragment extends Fragment implements View.OnClickListener,BuildingPropertiesFragment.PropertiesChangedListener {
    /**
     * Argument keys: BUILDING_KEY holds the Payee and BUILDING_EXTRA_DATA_KEY the extra Property.
     * openFragment also reuses BUILDING_KEY to hand the building on to the fragment it opens.
     */
    public static String BUILDING_KEY = "A_BUILDING";
    public static String BUILDING_EXTRA_DATA_KEY = "A_BUILDING_EXTRA_DATA";

    /**
     * building is the one Payee object that every fetch callback writes into and every click
     * handler reads from. It stays null when the fragment has no arguments. previousYear stays
     * null until fetchPaymentPerYear supplies it.
     */
    private Payee building;
    private Property extraData, previousYear;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only reacts
     * while the fragment is resumed.
     */
    private BuildingReceiver receiver;
    /**
     * The first four layouts are shown or hidden by updateLayoutVisibility. paymentsLayout is also
     * set by updatePaymentsVisibility, which runs earlier in onViewCreated, so when the config has
     * a payments entry the config decides in onResume.
     */
    private ConstraintLayout paymentsLayout;
    private ConstraintLayout serviceCallsLayout;
    private ConstraintLayout maintenanceLayout;
    private ConstraintLayout buildingPropertiesLayout;
    private ConstraintLayout buildingProvidersLayout;
    /**
     * Set in onCreate from getContext() and used for permissions, preferences, toasts and the
     * receiver.
     */
    private Context context;
    /**
     * Set in onAttach. Attaching to a context that is not a FragmentInteractionListener throws
     * instead.
     */
    private FragmentInteractionListener listener;
    private OxsManager coreManager;
    /**
     * malfunctionsButton's label gets the open service call count appended by
     * fetchMalfunctionsCount.
     */
    private Button malfunctionsButton, maintenancePlansButton;
    /**
     * The default shared preferences. openMalfunctions reads the malfunction type filter from
     * them.
     */
    private SharedPreferences preferences;

    /**
     * Collects only the four permissions not yet granted. If any are missing it requests them with
     * code 1, and the answer arrives in onRequestPermissionsResult. If all are already granted it
     * opens the device list directly. For example, if only fine location is missing, the request
     * holds that single permission.
     */
    private void requestBluetoothPermissions() {
        final int BLE_PERMISSION_REQUEST = 1;
        int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int bluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH);
        int adminBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
        List<String> permissionList = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.BLUETOOTH);
        }

        if (adminBluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        if (!permissionList.isEmpty()) {
            // toArray fills the exactly-sized array it is given and returns it.
            String[] permissions = new String[permissionList.size()];
            requestPermissions(permissionList.toArray(permissions), BLE_PERMISSION_REQUEST);
        } else {
            // building must be non-null here; its id is handed to the device list.
            openOxsRemoteList(building.id);
        }
    }

    /**
     * Gets the number of open service calls for the building.
     */
    private void fetchMalfunctionsCount() {
        if (building != null) {
            // The result is kept in building.openServiceCallCount. On error nothing changes, and
            // the button keeps its previous label.
            coreManager.getOpenServiceCallCounter(building.id, new OpenCallCounterCallback() {
                @Override
                public void onError(ApiError error) {
                }

                @Override
                public void onSuccess(Integer result) {
                    // Checked again inside the callback because the answer arrives asynchronously,
                    // after the outer check.
                    if (building != null) {
                        // Update the count to the building object
                        building.openServiceCallCount = result;
                        // Update the UI
                        if (isAdded()) {
                            // getString needs the fragment to be attached, hence the isAdded guard
                            // above. A result of 3 produces the malfunctions label followed by "
                            // (3)".
                            malfunctionsButton.setText(getString(R.string.building_fragment_malfunctions) + " ("
                                    + building.openServiceCallCount.toString() + ")");
                        }
                    }
                }
            });
        }
    }

    /**
     * Updates the building's bank account.
     */
    private void fetchBankAccount(final String buildingId) {
        // Without a manager no request is made, and the building keeps whatever bank account it
        // had.
        if (coreManager == null) {
            return;
        }

        // Errors are ignored. openBuildingProperties later reads the account through
        // getBankAccount.
        coreManager.getAccountInfo(buildingId, new AccountInfoCallback() {
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onSuccess(BankAccount result) {
                if (building != null) {
                    building.setBankAccount(result);
                }
            }
        });
    }

    /**
     * Loads the selected building's data from the provided argument.
     */
    private void loadBuildingData() {
        // Called from onViewCreated, so it runs again whenever the view is recreated, for example
        // when Back returns from a detail fragment.
        Bundle args = getArguments();

        // Without arguments nothing is loaded and building stays null.
        if (args != null) {
            // Any exception here, such as a failed cast, is printed, and the fetches after the
            // failing step are not started.
            try {
                extraData = (Property) args.getSerializable(BUILDING_EXTRA_DATA_KEY);
                // Assigned before the fetches because fetchMalfunctionsCount reads the building
                // field rather than taking a parameter.
                building = (Payee) args.getSerializable(BUILDING_KEY);
                // Fetch building malfunction and open tickets count
                fetchMalfunctionsCount();
                // Fetch building summary
                fetchBuildingSummary(building.id);
                // Fetch building bank account
                fetchBankAccount(building.id);
                // Fetch building extra properties
                fetchBuildingExtraProperties(building.id);
                // Fetch building providers
                fetchBuildingProviders(OxsUtils.session.getCompanyId(), building.id);
                // Set the building id for payment initiation
                OxsUtils.buildingIdKey = building.id;
                // Fetch the payments of the previous year
                int currentYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
                // The current year is read as a four-digit number and one is subtracted, so if the
                // format yields year Y the payments of Y - 1 are requested.
                fetchPaymentPerYear(building.id, currentYear - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips the network when the arguments already hold a payments Property. putArgument stores
     * one there after the first success, so a later reload on the same arguments reuses it. The
     * cached value is taken regardless of the year asked for.
     */
    private void fetchPaymentPerYear(final String buildingId, final int year) {

        if (coreManager == null) {
            return;
        }

        Property payments = getSerializableArgument(BuildingPropertiesFragment.KEY_BUILDING_PAYMENTS, Property.class);
        if (payments != null) {
            // Property has already been fetched
            previousYear = payments;
            return;
        }

        // Fetch property
        coreManager.getApartment(buildingId, year, new BuildingDetailsCallback() {
            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR,
                        getClass().getName() + ".fetchBuildingPaymentPerYear().onError(): " + error.message);
                // Failures and successes are both reported to OxsManager's status listeners, with
                // the unused side passed as null.
                OxsManager.notifyStatusListeners(null, error);
            }

            @Override
            public void onSuccess(Property result) {
                OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                        getClass().getName() + ".fetchBuildingPaymentPerYear().onSuccess()");
                previousYear = result;
                OxsManager.notifyStatusListeners(previousYear, null);
                // Stores the result in this fragment's own arguments so the cache check above
                // finds it next time.
                putArgument(BuildingPropertiesFragment.KEY_BUILDING_PAYMENTS, result);
            }
        });
    }

    /**
     * The supplier list is stored with setProviders and read when the providers row is clicked.
     */
    private void fetchBuildingProviders(String apiClientKey, String buildingId) {
        // Errors are only logged, and no provider list is stored on failure.
        coreManager.getBuildingProviders(apiClientKey, buildingId, new ProviderUpdateCallback() {
            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR,
                        getClass().getName() + ".fetchBuildingProviders().onError(): " + error.message);
            }

            @Override
            public void onSuccess(List<Supplier> providers) {
                if (building != null) {
                    building.setProviders(providers);
                }
            }
        });
    }

    private void fetchBuildingExtraProperties(String buildingId) {
        if (coreManager == null) {
            return;
        }

        // Errors are ignored. onPropertiesChanged writes the same building.structure.items field,
        // so whichever result arrives last is kept.
        coreManager.getOxsBuildingExtraProperties(buildingId, new LoadPropertiesCallback() {
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onSuccess(List<FormCategory> result) {
                // When building.structure is null, the property list is dropped rather than stored.
                if (building != null && building.structure != null) {
                    building.structure.items = result;
                }
            }
        });
    }

    private void fetchBuildingSummary(String buildingId) {
        // Without a manager the summary is never requested.
        if (coreManager == null) {
            return;
        }

        // The result lands in building.structure.summary; it is dropped when structure is null.
        // Errors are ignored.
        coreManager.getBuildingProperties(buildingId, new BuildingPropertiesCallback() {
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onSuccess(BuildingInfo result) {
                if (building != null && building.structure != null) {
                    building.structure.summary = result;
                }
            }
        });
    }

    /**
     * Needs context to be set, which is why onCreate assigns context before calling this.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The cast to T is unchecked because generics are erased, so a value of the wrong type is not
     * caught here; it fails with ClassCastException where the caller assigns it. type is not used
     * in the body; it only fixes T. A missing key or missing arguments yields null.
     */
    private <T> T getSerializableArgument(String key, Class<T> type) {
        Bundle args = getArguments();

        if (args != null) {
            try {
                return (T) args.getSerializable(key);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Checks for Bluetooth and BLE support, asks to enable Bluetooth if it is
     * disabled and requests the needed permissions otherwise.
     */
    private boolean checkBluetoothSupport() {
        // The three failure cases (no adapter, Bluetooth off, no BLE) each return false without
        // requesting permissions. Only an enabled adapter with BLE support goes on to
        // requestBluetoothPermissions and returns true.
        final int BLUETOOTH_REQUEST_CODE = 10;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device DOES NOT support Bluetooth
            Toast
                    .makeText(context, getString(R.string.bluetooth_not_supported_on_device), Toast.LENGTH_LONG)
                    .show()
            ;
            OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                    getClass().getName() + ".handleBluetoothHardware(): This device does not support Bluetooth!");
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is currently disabled
            OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                    getClass().getName() + ".handleBluetoothHardware(): Bluetooth is currently disabled!");
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer returns in onActivityResult, which matches this request code as the
            // literal 10.
            startActivityForResult(enableBluetooth, BLUETOOTH_REQUEST_CODE);
            return false;
        } else {
            // BL is enabled on device. Check if device supports BLE
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // BL currently enabled but BLE is NOT supported on device
                Toast
                        .makeText(context, getString(R.string.bluetooth_ble_not_supported_on_device), Toast.LENGTH_LONG)
                        .show()
                ;
                OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                        getClass().getName() + ".handleBluetoothHardware(): BLE is not supported on this device!");
                return false;
            }
        }
        // Reached only when the adapter is enabled and BLE is supported.
        requestBluetoothPermissions();
        return true;
    }

    /**
     * Shows the Payments layout only when the user info allows payments.
     */
    private void updatePaymentsVisibility() {
        // Missing user info counts as no payments, so the payments row is hidden.
        boolean hasPayment = (OxsManager.getUserInfo() != null && OxsManager.getUserInfo().hasPayments());
        paymentsLayout.setVisibility(hasPayment ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the visibility of the layouts from
     * {@link OxsManager#appConfig OxsManager.appConfig}.
     */
    private void updateLayoutVisibility() {
        // With no config loaded, every layout keeps its current visibility. A section whose config
        // entry is null is also left as it is.
        if (OxsManager.appConfig == null) {
            return;
        }

        if (OxsManager.appConfig.maintenance != null) {
            maintenanceLayout.setVisibility(OxsManager.appConfig.maintenance.enabled ? View.VISIBLE : View.GONE);
        }

        if (OxsManager.appConfig.serviceCalls != null) {
            serviceCallsLayout.setVisibility(OxsManager.appConfig.serviceCalls.enabled ? View.VISIBLE : View.GONE);
        }

        if (OxsManager.appConfig.payments != null) {
            paymentsLayout.setVisibility(OxsManager.appConfig.payments.enabled ? View.VISIBLE : View.GONE);
        }

        if (OxsManager.appConfig.buildingProperties != null) {
            buildingPropertiesLayout.setVisibility(OxsManager.appConfig.buildingProperties.enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void initCoreManager() {
        // The callbacks do nothing. What matters is the returned manager, which every fetch and
        // open method uses.
        coreManager = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onSuccess(JSONObject body) {
            }

            @Override
            public void onEvent(JSONObject result) {
            }
        });
    }

    private void openPayments() {
        // Opens payments only when the user's payments state is 0 and payments are enabled in
        // appConfig. Otherwise the configured payments body is shown in a dialog; without a
        // payments entry (config not loaded yet, or none in it) payments count as disabled and the
        // config's default message is shown.
        AppConfig.PaymentsConfig payments = OxsManager.appConfig != null ? OxsManager.appConfig.payments : null;
        if (OxsManager.getUserInfo() != null && OxsManager.getUserInfo().getPaymentsState() == 0 && payments != null && payments.enabled) {
            // Loading payments fragment

            Bundle args = new Bundle();
            // extraData may be null, in which case the target fragment receives a null value under
            // this key.
            args.putSerializable(BuildingPaymentsFragment.KEY_TENANTS, extraData);

            if (building != null) {
                args.putString(BuildingPaymentsFragment.KEY_BUILDING_NAME, building.describeAddress());
            }

            if (previousYear != null) {
                // Add previous year's Property - could be that none exists
                args.putSerializable(BuildingPaymentsFragment.KEY_TENANTS_PREVIOUS_YEAR, previousYear);
            }

            Fragment paymentsFragment = new BuildingPaymentsFragment();
            paymentsFragment.setArguments(args);
            // replace plus addToBackStack means Back pops the payments fragment and recreates this
            // fragment's view, which reruns onViewCreated and loadBuildingData.
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, paymentsFragment)
                    .addToBackStack("BuildingPaymentFragment")
                    .commit();
        } else {
            // Showing the configured payments message
            AppUtils.showMessageDialogFromActivity(getActivity(),
                    payments != null ? payments.body : getString(R.string.BODY), 4000, true);
        }
    }

    /**
     * Nothing opens while structure is null.
     */
    private void openBuildingProperties(TaskBatch structure) {
        if (structure == null) {
            return;
        }

        // Any exception while building the arguments or committing is logged, and nothing opens.
        try {
            Bundle args = new Bundle();
            args.putSerializable(BuildingPropertiesFragment.KEY_BUILDING_STRUCTURE, structure);
            // The bank account may still be null if fetchBankAccount has not answered. The
            // literal key must match the one the properties fragment reads.
            args.putSerializable("BUILDING_BANK_ACCOUNT", building.getBankAccount());
            args.putString(BuildingPropertiesFragment.KEY_BUILDING_ID, building.id);

            // Passes this fragment as its PropertiesChangedListener, so onPropertiesChanged receives
            // its updates.
            Fragment buildingPropertiesFragment = new BuildingPropertiesFragment(this);
            buildingPropertiesFragment.setArguments(args);
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, buildingPropertiesFragment)
                    .addToBackStack("BuildingPropertiesFragment")
                    .commit();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                    getClass().getName() + ".loadBuildingPropertiesFragment() Exception: " + e.getMessage());
        }
    }

    /**
     * Opens a new fragment passing the provided data.
     *
     * @param fragment The fragment to open.
     * @param tag      The tag of the fragment.
     * @param key      The key used to add the data (value) to the fragment arguments.
     * @param data     The data to pass to the new fragment.
     */
    private void openFragment(Fragment fragment, String tag, String key, Object data) {
        // data must be Serializable; the cast throws ClassCastException otherwise, and nothing
        // here catches it. The ArrayLists passed by the service call callbacks satisfy this.
        Bundle args = new Bundle();
        args.putSerializable(key, (Serializable) data);
        // The field building is sent alongside the data. The callbacks' list holds the Payee they
        // received, which may be a different object.
        args.putSerializable(BUILDING_KEY, building);
        fragment.setArguments(args);
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(tag)
                .commit();
    }

    private void openMaintenancePlans() {
        // The query asks for page 1 with buildRequestQuery's non-malfunction settings (false, no
        // types).
        String requestQuery = AppUtils.buildRequestQuery(false, null) + "&page=1";
        ServiceCallsCallback callback = new ServiceCallsCallback() {
            @Override
            public void onSuccess(Payee building, int page) {
                // The Payee handed to this callback shadows the field, and it alone goes into the
                // one-element list.
                List<Payee> buildings = new ArrayList<>();
                // Add the building to the newly created list
                buildings.add(building);
                // Initialize the fragment with the calculated page.
                MaintenanceFragment fragment = new MaintenanceFragment(false, page);
                openFragment(fragment, "MaintenanceFragment", MaintenanceFragment.BUILDINGS_KEY, buildings);
            }

            @Override
            public void onError(ApiError error) {
                // On failure the layout visibility is re-applied from the current config and the
                // error is logged. Nothing opens.
                updateLayoutVisibility();
                OxsUtils.log(OxsUtils.LogLevel.ERROR,
                        getClass().getName() + ".fetchBuildingData().onError(): " + error.message);
            }
        };
        coreManager.getServiceCallsForBuilding(building.id, requestQuery, false, callback);
    }

    /**
     * The parameter named debts holds the building's Supplier list.
     */
    private void openBuildingProviders(List<Supplier> debts) {
        // Nothing opens until fetchBuildingProviders has stored a list.
        if (debts == null) {
            return;
        }

        try {
            Bundle args = new Bundle();
            // The literal key must match the one BuildingProvidersFragment reads. A list type that
            // is not Serializable makes the cast throw, which the catch below logs.
            args.putSerializable("oxsBuildingProviders", (Serializable) debts);

            Fragment providersFragment = new BuildingProvidersFragment();
            providersFragment.setArguments(args);
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, providersFragment)
                    .addToBackStack("OxsBuildingProvidersFragment")
                    .commit();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                    getClass().getName() + ".loadOxsBuildingProvidersFragment() Exception: " + e.getMessage());
        }
    }

    /**
     * Loads the DevicesFragment.
     */
    private void openOxsRemoteList(String buildingId) {
        try {
            OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".loadOxsRemoteListFragment()");
            Bundle args = new Bundle();
            // The building id is passed under this literal key, spelled exactly as written.
            args.putString("BUIDING_ID", buildingId);

            // Errors reported by the device list are shown as a message dialog with the error's
            // own message.
            Fragment devicesFragment = new DevicesFragment(new ErrorCallback() {
                @Override
                public void onError(ApiError error) {
                    AppUtils.showMessageDialogFromActivity(getActivity(), error.message, 2000, true);
                }
            });

            devicesFragment.setArguments(args);
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, devicesFragment)
                    .addToBackStack("OxsRemoteListFragment")
                    .commit();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                    getClass().getName() + ".loadOxsRemoteListFragment() Exception: " + e.getMessage());
        }
    }

    private void openMalfunctions() {
        // types stays null when preferences are unavailable, and that null is passed on to
        // buildRequestQuery.
        String types = null;
        if (preferences != null) {
            // The preference is stored as a string and parsed here, defaulting to "0". A
            // non-numeric value makes Integer.valueOf throw NumberFormatException, which is not
            // caught.
            int type = Integer.valueOf(preferences.getString(
                    getString(R.string.app_prefs_key_malfunctions_types), "0"));
            // "0" maps to "open", "1" to "close", and any other number, such as 2, to
            // "open,close".
            switch (type) {
                case 0:
                    types = "open";
                    break;
                case 1:
                    types = "close";
                    break;
                default:
                    types = "open,close";
                    break;
            }
        }

        String requestQuery = AppUtils.buildRequestQuery(true, types) + "&page=1";
        // After adding page 1, the query is passed with context through AppUtils.addHandlingParam.
        requestQuery = AppUtils.addHandlingParam(context, requestQuery);

        ServiceCallsCallback callback = new ServiceCallsCallback() {
            @Override
            public void onSuccess(Payee building, int page) {
                List<Payee> buildings = new ArrayList<>();
                // Add the building to the newly created list
                buildings.add(building);
                // Initialize the fragment with the calculated page.
                MaintenanceFragment fragment = new MaintenanceFragment(true, page);
                openFragment(fragment, "MaintenanceFragment", MaintenanceFragment.BUILDINGS_KEY, buildings);
            }

            @Override
            public void onError(ApiError error) {
                updateLayoutVisibility();
                OxsUtils.log(OxsUtils.LogLevel.ERROR,
                        getClass().getName() + ".fetchBuildingData().onError(): " + error.message);
            }
        };

        coreManager.getServiceCallsForBuilding(building.id, requestQuery, false, callback);
    }

    /**
     * Writes into the existing arguments bundle, so the value stays with this fragment instance.
     * With no arguments it does nothing, and a value that is not Serializable has its cast
     * exception printed.
     */
    private void putArgument(String key, Object value) {
        Bundle args = getArguments();

        if (args != null) {
            try {
                args.putSerializable(key, (Serializable) value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openTenants() {
        Bundle args = new Bundle();
        // extraData, the Property read from the arguments, becomes the tenants list source, and it
        // may be null.
        args.putSerializable(TenantsFragment.tenantsKey, extraData);

        if (building != null) {
            args.putString(TenantsFragment.buildingNameKey, building.describeAddress());
        }

        Fragment tenantsFragment = new TenantsFragment();
        tenantsFragment.setArguments(args);
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, tenantsFragment)
                .addToBackStack("TenantsFragment")
                .commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // failures here are swallowed.
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1 is BLE_PERMISSION_REQUEST from requestBluetoothPermissions. A denied entry shows
            // the permission error dialog; the device list opens once, when all were granted.
            case 1: {
                // An empty permissions array, which is what an interrupted request delivers,
                // counts as not granted.
                boolean granted = permissions.length > 0;
                // The loop stops at the first denial, so the dialog shows at most once. For
                // example, results [GRANTED, DENIED, GRANTED] log one grant, show the dialog at
                // index 1, end the loop, and leave the device list unopened.
                for (int i = 0, length = permissions.length; i < length && granted; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                                getClass().getName() + ". PERMISSION_DENIED");
                        AppUtils.showMessageDialogFromActivity(getActivity(),
                                getString(R.string.permission_error),
                                2000, true);
                    } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                                getClass().getName() + ". PERMISSION_GRANTED");
                    }
                }
                if (granted) {
                    openOxsRemoteList(building.id);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Titles the activity with the building's address. The title is left unchanged when no
        // building was loaded.
        if (building != null) {
            getActivity().setTitle(building.describeAddress());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.pushConfigAction);
        // Registered on every resume and paired with the unregister in onPause.
        OxsUtils.registerAppReceiver(context, receiver, filter);
        // Re-applies the config on every resume, which overrides updatePaymentsVisibility's choice
        // for payments when the config has a payments entry.
        updateLayoutVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the building state lives in the arguments and in the fetched
        // objects.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each section binds four views (button, title or layout, icon, arrow) to this one
        // listener, and onClick maps them to a single action.
        super.onViewCreated(view, savedInstanceState);
        // Setup the on-click listeners for the 'Arrow-buttons'
        getView().findViewById(R.id.btnTenants).setOnClickListener(this);
        getView().findViewById(R.id.Tenants).setOnClickListener(this);
        getView().findViewById(R.id.imageViewTenants).setOnClickListener(this);
        getView().findViewById(R.id.imageViewTenantsArrow).setOnClickListener(this);

        getView().findViewById(R.id.btnPayments).setOnClickListener(this);
        paymentsLayout = getView().findViewById(R.id.PaymentsLayout);
        paymentsLayout.setOnClickListener(this);
        getView().findViewById(R.id.imageViewPayments).setOnClickListener(this);
        getView().findViewById(R.id.imageViewPaymentsArrow).setOnClickListener(this);

        malfunctionsButton = getView().findViewById(R.id.btnMalfunctions);
        malfunctionsButton.setOnClickListener(this);
        serviceCallsLayout = getView().findViewById(R.id.ServiceCallsLayout);
        serviceCallsLayout.setOnClickListener(this);
        getView().findViewById(R.id.imageViewMalfunctions).setOnClickListener(this);
        getView().findViewById(R.id.imageViewMalfunctionsArrow).setOnClickListener(this);

        maintenancePlansButton = getView().findViewById(R.id.btnMaintenancePlans);
        maintenancePlansButton.setOnClickListener(this);
        maintenanceLayout = getView().findViewById(R.id.MaintenanceLayout);
        maintenanceLayout.setOnClickListener(this);
        getView().findViewById(R.id.imageViewMaintenance).setOnClickListener(this);
        getView().findViewById(R.id.imageViewMaintenanceArrow).setOnClickListener(this);

        getView().findViewById(R.id.btnSmartBuilding).setOnClickListener(this);
        getView().findViewById(R.id.SmartBuilding).setOnClickListener(this);
        getView().findViewById(R.id.imageViewSmartBuilding).setOnClickListener(this);
        getView().findViewById(R.id.imageViewSmartBuildingArrow).setOnClickListener(this);

        getView().findViewById(R.id.btnBuildingProperties).setOnClickListener(this);
        buildingPropertiesLayout = getView().findViewById(R.id.BuildingPropertiesLayout);
        buildingPropertiesLayout.setOnClickListener(this);
        getView().findViewById(R.id.imageViewBuildingProperties).setOnClickListener(this);
        getView().findViewById(R.id.imageViewBuildingPropertiesArrow).setOnClickListener(this);

        getView().findViewById(R.id.btnBuildingProviders).setOnClickListener(this);
        buildingProvidersLayout = getView().findViewById(R.id.BuildingProvidersLayout);
        buildingProvidersLayout.setOnClickListener(this);
        getView().findViewById(R.id.imageViewBuildingProviders).setOnClickListener(this);
        getView().findViewById(R.id.imageViewBuildingProvidersArrow).setOnClickListener(this);

        // Runs before onResume, so updateLayoutVisibility can still change the payments row
        // afterwards.
        updatePaymentsVisibility();

        // Logging user activity
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());

        // Start loading the building data to display to the user

        loadBuildingData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10 is BLUETOOTH_REQUEST_CODE from checkBluetoothSupport.
        if (requestCode == 10) { // Bluetooth
            // Only RESULT_CANCELED counts as a refusal; any other result code is treated as
            // Bluetooth enabled and moves on to the permission request.
            if (resultCode == Activity.RESULT_CANCELED) {
                // User did NOT enable Bluetooth
                OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                        getClass().getName() + ".onActivityResult() User did NOT enable Bluetooth");
                AppUtils.showMessageDialogFromActivity(getActivity(),
                        getString(R.string.bluetooth_not_enabled_on_device),
                        2000, true);
            } else {
                // User enabled Bluetooth
                OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                        getClass().getName() + ".onActivityResult() User enabled Bluetooth");
                requestBluetoothPermissions();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement FragmentInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener"
            );
        }

        // Runs on every attach, before onCreate assigns the context field.
        initCoreManager();
    }

    @Override
    public void onClick(View view) {
        // Each case group lists the four view ids of one row. The smart-building row starts the
        // Bluetooth chain, whose boolean result is not used here.
        switch (view.getId()) {
            case R.id.btnTenants:
            case R.id.imageViewTenants:
            case R.id.imageViewTenantsArrow:
            case R.id.Tenants:
                openTenants();
                break;
            case R.id.btnPayments:
            case R.id.imageViewPayments:
            case R.id.imageViewPaymentsArrow:
            case R.id.PaymentsLayout:
                openPayments();
                break;
            case R.id.btnMalfunctions:
            case R.id.imageViewMalfunctions:
            case R.id.imageViewMalfunctionsArrow:
            case R.id.ServiceCallsLayout:
                openMalfunctions();
                break;
            case R.id.btnMaintenancePlans:
            case R.id.imageViewMaintenance:
            case R.id.imageViewMaintenanceArrow:
            case R.id.MaintenanceLayout:
                openMaintenancePlans();
                break;
            case R.id.btnSmartBuilding:
            case R.id.imageViewSmartBuilding:
            case R.id.imageViewSmartBuildingArrow:
            case R.id.SmartBuilding:
                checkBluetoothSupport();
                break;
            case R.id.btnBuildingProperties:
            case R.id.imageViewBuildingProperties:
            case R.id.imageViewBuildingPropertiesArrow:
            case R.id.BuildingPropertiesLayout:
                // building must be non-null here. openBuildingProperties handles a null structure.
                openBuildingProperties(building.structure);
                break;
            case R.id.btnBuildingProviders:
            case R.id.imageViewBuildingProviders:
            case R.id.imageViewBuildingProvidersArrow:
            case R.id.BuildingProvidersLayout:
                // A null list from getProviders is ignored by openBuildingProviders.
                openBuildingProviders(building.getProviders());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be assigned before getPreferences, which reads it.
        context = getContext();
        preferences = getPreferences();
        // Create a BuildingReceiver
        receiver = new BuildingReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_a_building, container, false);
    }

    /**
     * Called back by BuildingPropertiesFragment. It stores results the same way
     * fetchBuildingExtraProperties does and drops them when structure is null.
     */
    @Override
    public void onPropertiesChanged(List<FormCategory> result) {
        if (building != null && building.structure != null) {
            building.structure.items = result;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Updates the layouts' visibility when MainActivity broadcasts its action.
     */
    class BuildingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // Intents that are null or have no action are ignored. The action is read once and
            // assigned inside the condition.
            if (intent != null && (action = intent.getAction()) != null) {
                // Because this is an inner class, the call reaches this fragment's
                // updateLayoutVisibility and re-applies the current config.
                if (action.equals(MainActivity.pushConfigAction)) {
                    updateLayoutVisibility();
                }
            }
        }
    }
}
