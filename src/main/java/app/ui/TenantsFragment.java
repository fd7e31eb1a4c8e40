/*
 * A searchable list of a building's apartments, held as Invoice objects. onCreateView reads the
 * Property and the building name from the arguments and keeps a copy of the apartments sorted by
 * order index. onViewCreated builds the adapter over that copy. Tapping a row records it as
 * selectedTenant and opens ApartmentFragment with the whole list and the tapped index. When
 * ApartmentFragment saves, save sends the payer update through the manager obtained in onCreate,
 * and on success fetchBuildingData reloads the apartments into buildingData and the adapter. The
 * host activity must implement FragmentInteractionListener.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TenantAdapter;
import app.billing.Invoice;
import app.billing.Property;
import app.listeners.FragmentInteractionListener;

import callbacks.ApiCallback;
import callbacks.BuildingDetailsCallback;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import network.ApiError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists a building's apartments. It also serves as ApartmentFragment's TenantSaveListener, so
 * edits made there come back through save.
 */
public class TenantsFragment extends Fragment implements ApartmentFragment.TenantSaveListener {
    private RecyclerView tenantsView;

    /**
     * Set in onAttach, which throws when the host activity does not implement the interface.
     */
    private FragmentInteractionListener listener;
    private List<Invoice> tenants;
    private Property buildingData;
    private Context context;
    private TenantAdapter tenantAdapter;
    /**
     * Set when a row is tapped. save reads its id when sending the payer update.
     */
    private Invoice selectedTenant;
    private OxsManager buildingService;
    private String buildingName;

    /**
     * Argument key for the building name, which onResume shows as the activity title.
     */
    public static String buildingNameKey = "BUILDING_NAME";
    /**
     * Argument key for the serialized Property whose apartments fill the list.
     */
    public static String tenantsKey = "TENANTS";

    /**
     * Kept across view recreations: onCreateView inflates the layout only the first time and
     * returns the same view afterwards.
     */
    public View rootView;

    private void fetchBuildingData(String buildingUid) {
        // buildingService comes from OxsManager.initialize in onCreate. If that returned null, this
        // reload does nothing.
        if (buildingService == null) {
            return;
        }

        // On success the apartments are sorted, stored on the Property held by this fragment and
        // loaded into the adapter in place of its old contents. On error the failure is only
        // logged.
        buildingService.getApartments(buildingUid, new BuildingDetailsCallback() {
            @Override
            public void onSuccess(Property buildingData) {
                // Inside the anonymous callback, getClass() names the callback class, not
                // TenantsFragment, so the log line shows that name.
                OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".fetchBuildingData().onSuccess()");
                //update building tenants, sorted by order index as on the first load; kept as the
                //building's list too, which a later view of this screen starts from
                if (buildingData.apartments != null) buildingData.apartments.sort(Comparator.comparing(Invoice::getOrderIndex));
                TenantsFragment.this.buildingData.apartments = buildingData.apartments;
                tenantAdapter.clear();
                tenantAdapter.addAll(buildingData.apartments);
            }

            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData().onError(): " + error.message);
            }
        });

    }

    private void setupRecyclerView() {
        // Uses tenants read from the arguments and context set in onCreate. tenants is null if the
        // arguments were missing or unreadable.
        tenantAdapter = new TenantAdapter(tenants, context);
        tenantsView.setAdapter(tenantAdapter);
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(context);

        tenantsView.setLayoutManager(rvLayoutManager);

        // Fixed size tells RecyclerView that content changes do not resize the list itself. Up to
        // 20 off-screen row views are kept cached.
        tenantsView.setHasFixedSize(true);
        tenantsView.setItemViewCacheSize(20);
        tenantsView.setDrawingCacheEnabled(true);
        tenantsView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(tenantsView.getContext(),
                rvLayoutManager.getOrientation());
        // Replaces the decoration's default divider with divider_shape.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.divider_shape));
        tenantsView.addItemDecoration(dividerItemDecoration);

        tenantAdapter.setOnItemClickListener(new TenantAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Stored for save, which sends this tenant's id.
                selectedTenant = tenants.get(position);
                // Passes the whole tenants list, so ApartmentFragment receives every apartment
                // together with the tapped index.
                openApartment(tenants, position);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title comes back after returning from ApartmentFragment.
        getActivity().setTitle(buildingName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tenantsView = (RecyclerView) getView().findViewById(R.id.rvTenants);
        setupRecyclerView();
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }


    public void openApartment(List<Invoice> tenants, int selectedTenantIndex) {
        Bundle bundle = new Bundle();
        // The list passed on a row tap is the ArrayList made in onCreateView, which is
        // Serializable, so the cast holds.
        bundle.putSerializable(ApartmentFragment.ARG_APARTMENTS_LIST, (Serializable) tenants);
        bundle.putInt(ApartmentFragment.ARG_SELECTED_APARTMENT_INDEX, selectedTenantIndex);
        boolean profileIsEditable = false;
        // Editing is enabled only when user info exists and reports hasApartmentsList. Null user info means
        // read-only.
        if (OxsManager.getUserInfo() != null && OxsManager.getUserInfo().hasApartmentsList()) {
            profileIsEditable = true;
        }
        bundle.putBoolean(ApartmentFragment.ARG_ENABLE_EDITING, profileIsEditable);
        // Passing this makes save the callback for saves made in ApartmentFragment.
        Fragment apartmentFragment = new ApartmentFragment(this);
        apartmentFragment.setArguments(bundle);
        // Because the replace goes on the back stack, Back returns here. This fragment then
        // recreates its view through onCreateView and reuses rootView.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, apartmentFragment)
                .addToBackStack("ApartmentFragment").commit();
    }

    /**
     * Called by ApartmentFragment with the edited payer. It does nothing when onCreate got no
     * manager.
     */
    @Override
    public void save(Invoice.PayingEntity tenant) {
        if (buildingService == null) {
            return;
        }

        buildingService.putPayerUpdate(selectedTenant.id, tenant, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject stats) {
                OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onPayerUpdated().onSuccess()");
                // The success dialog is shown only while the fragment is still added. The reload
                // that follows runs either way.
                if (isAdded()) {
                    AppUtils.showMessageDialogFromActivity(getActivity(),
                            getString(R.string.apartment_tenant_update_success),
                            2000,
                            false
                    );
                }
                //call get details to refresh the screen
                fetchBuildingData(buildingData.name);
            }

            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".onPayerUpdated().onError(): " + error.message);
                //show error
                AppUtils.showMessageDialogFromActivity(getActivity(),
                        error.message,
                        2000,
                        true
                );
            }

            @Override
            public void onEvent(JSONObject status) {
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and adds the search action.
        setHasOptionsMenu(true);
        //init core
        context = getContext();
        // A null result makes fetchBuildingData and save return without doing anything.
        buildingService = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject stats) {
            }

            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onEvent(JSONObject status) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getString(R.string.action_search_tenants_hint));
        // Sets the keyboard's action key to Done.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's own default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every change of the query, including when it is cleared, through the
                // adapter's Filter.
                tenantAdapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tenants, container, false);
        }

        final Bundle args = getArguments();

        if (args != null) {
            try {
                // A missing TENANTS entry makes the copy below throw. The catch prints the error,
                // so tenants stays null while buildingName has already been read.
                buildingData = (Property) args.getSerializable(tenantsKey);
                buildingName = args.getString(buildingNameKey);
                // A copy, which the search filters in place, so a later view starts from all of
                // buildingData.apartments again.
                tenants = new ArrayList<>(buildingData.apartments);
                // Sorts ascending by order index. For example, indexes 3, 1, 2 become 1, 2, 3, and
                // equal indexes keep their relative order.
                tenants.sort(Comparator.comparing(Invoice::getOrderIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
