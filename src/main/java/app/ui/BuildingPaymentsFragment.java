/*
 * Lists a building's apartments with this year's and last year's invoices and offers payment
 * actions for each apartment. onCreate creates the API client. onCreateView reads the building
 * objects from the arguments and sorts both apartment lists by order index, and onViewCreated
 * builds the adapter from them. Tapping an apartment's status opens a dialog: its first option
 * opens a credit-payment web screen, and its second asks the API client to send a payment message.
 * From onResume to onPause a status listener is registered with the client, and each update
 * replaces the adapter's apartments.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ApartmentPaymentAdapter;
import app.billing.Invoice;
import app.billing.PaymentRequest;
import app.billing.Property;

import callbacks.ApiCallback;
import callbacks.BuildingDetailsCallback;
import callbacks.BuildingPaymentsView;

import il.co.lordezo.core.BuildingWebFragment;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import java.util.Comparator;
import java.util.List;

import app.listeners.FragmentInteractionListener;

import network.ApiError;

import org.json.JSONObject;

public class BuildingPaymentsFragment extends Fragment implements BuildingPaymentsView {
    /**
     * Argument keys: two serializable Property objects, for the current and the previous year, and
     * the title string.
     */
    public static String KEY_TENANTS = "TENANTS";
    public static String KEY_TENANTS_PREVIOUS_YEAR = "TENANTS_PAYMENTS_PREVIOUS_YEAR";
    public static String KEY_BUILDING_NAME = "BUILDING_NAME";

    private FragmentInteractionListener listener;
    private Context context;
    private RecyclerView tenantsList;
    private Property building;
    private Property previousYearBuilding;
    private List<Invoice> tenants;
    private List<Invoice> previousYearTenants;
    private ApartmentPaymentAdapter tenantsAdapter;
    private Invoice selectedTenant; // The selected tenant from "Payments" screen
    /**
     * Inflated once and returned again by later onCreateView calls, so the same view is reused
     * when the fragment comes back from the back stack.
     */
    public View rootView;
    private String buildingName;
    private BuildingDetailsCallback paymentsCallback;
    private OxsManager apiClient;

    private void setupTenantsList () {
        // Needs tenants and previousYearTenants already set by onCreateView. Either may be null if
        // the arguments were missing or reading them threw.
        this.tenantsAdapter = new ApartmentPaymentAdapter(tenants, previousYearTenants, this.context);
        this.tenantsList.setAdapter(this.tenantsAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.context);
        this.tenantsList.setLayoutManager(layoutManager);
        this.tenantsList.setHasFixedSize(true);

        // Set cache
        this.tenantsList.setItemViewCacheSize(20);
        this.tenantsList.setDrawingCacheEnabled(true);
        this.tenantsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Set click listener
        this.tenantsAdapter.setListener(new ApartmentPaymentAdapter.OnPaymentClickListener() {

            // Save for future use.
            @Override
            public void onItemClick(Invoice tenant) {
                selectedTenant = tenant;
            }

            // Show options dialog for every tenant.
            @Override
            public void onStatusClick(Invoice tenant) {
                showPaymentOptions(tenant);
            }
        });
    }

    private void sendPaymentMessage (Invoice tenant) {
        // Without an API client or an apartment, nothing is sent and no message is shown.
        if (this.apiClient == null) {
            return;
        }

        if (tenant != null) {
            // building.name serves as the building identifier here and in openCreditPayment.
            PaymentRequest request = new PaymentRequest(building.name, tenant);
            this.apiClient.sendPaymentMessageToApartment(request, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Inside the callback, this refers to the anonymous ApiCallback, so the logged
                    // class name is the callback's, not the fragment's.
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onApartmentSelectedToSendPaymentMessage().onSuccess()");
                    Toast.makeText(context, context.getString(R.string.send_payment_message_to_payer_success), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(ApiError error) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".onApartmentSelectedToSendPaymentMessage().onError(): " + error.message);
                    Toast.makeText(context, context.getString(R.string.send_payment_message_to_payer_error) + ": " + error.message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onEvent(JSONObject response) {

                }
            });
        }
    }

    private void openCreditPayment(Invoice tenant) {
        try {
            // A missing apartment or building shows a toast instead of opening the web screen. Any
            // other exception while building the transaction is only logged.
            if (tenant == null || this.building == null) {
                Toast.makeText(context, getString(R.string.payment_error_no_data), Toast.LENGTH_LONG).show();
                return;
            }

            OxsUtils.log(OxsUtils.LogLevel.DEBUG, this.getClass().getName() + ".onPaymentSelected()");

            Bundle args = new Bundle();
            args.putSerializable("OXS_BUILDING_APARTMENT", tenant);
            args.putString("OXS_BUILDING_ID", this.building.name);

            // Replacing content_frame and adding to the back stack lets Back return to this list,
            // where onCreateView reuses rootView.
            Fragment webViewFragment = new BuildingWebFragment(this);
            webViewFragment.setArguments(args);
            this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, webViewFragment).addToBackStack("OxsManagerCreditPaymentForTenantFragment").commit();
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, this.getClass().getName() + ".onPaymentSelected() Exception: " + e.getMessage());
        }
    }

    private void showPaymentOptions(Invoice tenant) {

        final Bundle bundle = new Bundle();
        bundle.putString("TITLE", this.getString(R.string.select_payment_method_dialog_title));

        final PaymentOptionsFragment fragment = new PaymentOptionsFragment();

        fragment.setArguments(bundle);
        fragment.setListener(new PaymentOptionsFragment.PaymentSelectionListener() {
            @Override
            public void select(int selectedIndex) {
                // Option 0 opens the credit payment and option 1 sends the message. Any other
                // index is ignored.
                if (selectedIndex == 0) {
                    openCreditPayment(tenant);
                } else if (selectedIndex == 1) {
                    sendPaymentMessage(tenant);
                }
            }
        });

        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        fragment.show(this.getActivity().getSupportFragmentManager(), "PaymentsOptionsDialogFragment");
    }

    /**
     * The WebView callbacks are required by BuildingPaymentsView and do nothing here.
     */
    @Override
    public void onPageLoaded(WebView view, String url) {}

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removes the listener added in the matching onResume. Exceptions, such as from a null
            // client, are swallowed so they cannot escape onPause.
            this.apiClient.removeStatusListener(this.paymentsCallback);
        } catch (Exception ignore) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(this.buildingName);

        // Listen for changes.
        this.paymentsCallback = new BuildingDetailsCallback() {
            @Override
            public void onSuccess(Property building) {
                // Each update replaces all rows with building.apartments from the update. If the
                // adapter has not been set up yet, the update is dropped.
                if (tenantsAdapter != null) {
                    tenantsAdapter.clearApartments();
                    tenantsAdapter.addApartments(building.apartments);
                }
            }

            @Override
            public void onError(ApiError apiError) { }
        };
        this.apiClient.addStatusListener(paymentsCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tenants list
        this.tenantsList = (RecyclerView) this.getView().findViewById(R.id.rvTenants);
        this.setupTenantsList();

        AppUtils.logActivity(this.getActivity(), this.getClass().getSimpleName());
    }

    @Override
    public void onPageError(WebView view, WebResourceRequest req, WebResourceError rerr) {}


    @Override
    public void onWebViewReady(WebView window) {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.getContext();
        // Initialize the API client.
        this.apiClient = OxsManager.initialize(this.context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onEvent(JSONObject details) {

            }
        });
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With the view reused, a later call keeps the old child views but still reads and sorts
        // the arguments again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_building_payments, container, false);
        }

        Bundle args = this.getArguments();
        if (args != null) {
            try {
                this.building = (Property) args.getSerializable(KEY_TENANTS);
                this.previousYearBuilding = (Property) args.getSerializable(KEY_TENANTS_PREVIOUS_YEAR);
                this.buildingName = args.getString(KEY_BUILDING_NAME);
                // Do sorting
                this.tenants = this.building.apartments;
                // Sorts the lists inside the deserialized Property objects in place by
                // getOrderIndex, so adapter positions follow that order.
                this.tenants.sort(Comparator.comparing(Invoice::getOrderIndex));
                this.previousYearTenants = this.previousYearBuilding.apartments;
                this.previousYearTenants.sort(Comparator.comparing(Invoice::getOrderIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
    }
}
