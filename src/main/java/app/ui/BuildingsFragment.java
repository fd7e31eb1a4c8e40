package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.BuildingsAdapter;
import app.billing.Payee;
import app.billing.Property;
import callbacks.ApiCallback;
import callbacks.BuildingDetailsCallback;
import callbacks.BuildingsListener;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;
import network.ApiError;
import app.listeners.FragmentInteractionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the buildings list passed in under BUILDINGS_EXTRA and filters it from the search menu.
 * Tapping a building loads its apartment details and opens a BuildingFragment. A
 * "BROADCAST_BUILDINGS" broadcast replaces the list contents in place.
 */
@SuppressWarnings("CanBeFinal")
public class BuildingsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Bundle key for the serialized List<Payee>, used both in the fragment arguments and in the
     * BROADCAST_BUILDINGS intent extras.
     */
    public static String BUILDINGS_EXTRA = "BUILDINGS";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView buildingsList;

    // A recycler adapter that manages the buildings recycler view data source
    private BuildingsAdapter buildingsAdapter;

    /**
     * While this is true, a successful apartment fetch is dropped instead of opening the building
     * screen. onPause() sets it to true, and onResume() and onCreate() set it to false, so replies
     * that arrive between onPause() and the next onResume() are ignored.
     */
    boolean paused = true;

    private FrameLayout mProgressBarContainer;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;

    private FragmentInteractionListener activityListener;

    /**
     * Loads apartment details by the building's id, then navigates to the options screen.
     * Does nothing when no API client exists. The progress overlay shown here is hidden in both
     * callbacks, so any new exit path from the request must also call showProgress(false).
     */
    private void fetchBuildingData(final Payee selectedPayee){

        if(apiClient == null){
            return;
        }

        showProgress(true);

        apiClient.getApartments(selectedPayee.id, new BuildingDetailsCallback() {
            @Override
            public void onError(ApiError error) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".fetchBuildingData().onError(): " + error.message);

                showProgress(false);

                // The dialog appears only when the error carries a message; the log line above
                // runs either way.
                if(error.message != null)
                    AppUtils.showMessageDialogFromActivity(getActivity(), error.message, 2000, true);
            }

            @Override
            public void onSuccess(Property buildingDetails) {
                showProgress(false);

                // The overlay is already hidden at this point, so a dropped reply never leaves it
                // on screen.
                if(paused)
                    return;

                OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".fetchBuildingData().onSuccess()");

                openBuildingOptions(selectedPayee, buildingDetails);
            }
        });
    }

    // The list of buildings
    private List<Payee> buildings;

    /**
     * The adapter holds this screen's own copy of the list, which its search filters in place.
     * This must run after buildingsList is looked up in onViewCreated.
     */
    private void setupRecyclerView(){

        buildingsAdapter = new BuildingsAdapter(buildings, context);
        buildingsList.setAdapter(buildingsAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        buildingsList.setLayoutManager(layoutManager);
        buildingsList.setHasFixedSize(true);
        buildingsList.setItemViewCacheSize(20);
        buildingsList.setDrawingCacheEnabled(true);
        buildingsList.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(buildingsList.getContext(),
                layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context , R.drawable.divider_shape));
        buildingsList.addItemDecoration(dividerItemDecoration);

        buildingsAdapter.setListener(new BuildingsAdapter.OnBuildingClickListener() {
            @Override
            public void onBuildingClick(Payee building) {
                onBuildingSelected(building);
            }
        });
    }

    private Context context;
    private OxsManager apiClient;
    BuildingsReceiver buildingsReceiver;

    /**
     * The building id is copied into property.name before serializing, so BuildingFragment gets the
     * id on the Property as well as on the Payee. The transaction is tagged
     * "ABuildingOptionsFragment".
     */
    private void openBuildingOptions(Payee selectedPayee, Property property){

        Bundle bundle = new Bundle();
        property.name = selectedPayee.id;
        bundle.putSerializable(BuildingFragment.BUILDING_EXTRA_DATA_KEY, property);
        bundle.putSerializable(BuildingFragment.BUILDING_KEY, selectedPayee);
        Fragment newFragment = new BuildingFragment();
        newFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment)
                .addToBackStack("ABuildingOptionsFragment")
                .commit();
    }

    /**
     * Each call creates a new 200 ms fade, but the visibility changes right away.
     */
    private void showProgress(boolean show) {
        if(show) {
            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);
            mProgressBarContainer.setAnimation(fadeIn);
            mProgressBarContainer.setVisibility(View.VISIBLE);
        } else {
            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
            mProgressBarContainer.setAnimation(fadeOut);
            mProgressBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A swipe only asks the host activity to load. The spinner stops only when BROADCAST_BUILDINGS
     * arrives in BuildingsReceiver.
     */
    @Override
    public void onRefresh() {
        activityListener.setLoading(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set first, so any fetch reply still in flight is discarded.
        paused = true;

        // Both steps share one try block: if unregisterReceiver throws, removeEventListener is
        // skipped.
        try {
            if (buildingsReceiver != null) {
                context.unregisterReceiver(buildingsReceiver);
            }

            apiClient.removeEventListener(buildingsListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.nav_home));
        paused = false;

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_BUILDINGS");
            // The receiver is not exported, so other apps cannot deliver this action to it.
            // buildingsReceiver is created in onViewCreated.
            OxsUtils.registerAppReceiver(context, buildingsReceiver, filter);

            // A new listener is made on every call; onPause() removes whichever one is current.
            buildingsListener = new BuildingsListener() {};

            apiClient.addEventListener(buildingsListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        buildingsList = (RecyclerView) getView().findViewById(R.id.rvBuildings);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mProgressBarContainer = (FrameLayout) getView().findViewById(R.id.progressBarHolder);
        buildingsReceiver = new BuildingsReceiver();

        setupRecyclerView();

        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    public void onBuildingSelected(Payee selectedPayee){
        fetchBuildingData(selectedPayee);
    }

    private BuildingsListener buildingsListener;

    /**
     * Fails fast if the host does not implement FragmentInteractionListener, because onRefresh
     * calls it without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        activityListener = (FragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Get the context
        context = getContext();

        paused = false;

        // Initialize the api client
        apiClient = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jResponse) {

            }

            @Override
            public void onEvent(JSONObject jResponse) {

            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Inflate the menu, this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.search_menu, menu);

        // Get the Search View from the Menu Item
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Set the hint for the search query
        searchView.setQueryHint(getString(R.string.action_search_buildings_hint));

        // Set the search input imeOption. This is the keyboard with button name as 'Done'
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Create a search query listener that filters the activity lists items
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filters on every keystroke. Returning false keeps the SearchView's default
                // handling.
                buildingsAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buildings, container, false);

        // Get the passed bundle data if any
        Bundle bundle = getArguments();

        // With no arguments, buildings stays null: the adapter gets null and the receiver never
        // refills it. A copy, so a search left on the list does not narrow the arguments' list
        // that a later view starts from.
        if(bundle != null){
            List<Payee> list = (List<Payee>)bundle.getSerializable(BUILDINGS_EXTRA);
            buildings = list != null ? new ArrayList<>(list) : null;
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Set the fragment interaction listener to null
        activityListener = null;
    }

    /**
     * On every BROADCAST_BUILDINGS, stops the refresh spinner, copies the new list into the
     * existing one and gives it a new adapter, whose search then starts from the reloaded list.
     * The copy is skipped when either list is null.
     */
    class BuildingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals("BROADCAST_BUILDINGS")) {
                        // Get building data
                        swipeRefresh.setRefreshing(false);
                        Bundle extras = intent.getExtras();
                        //noinspection unchecked
                        List<Payee> newBuildings = (List<Payee>) extras.getSerializable(BUILDINGS_EXTRA);

                        if (buildings != null && newBuildings != null) {
                            buildings.clear();
                            buildings.addAll(newBuildings);
                            buildingsAdapter = new BuildingsAdapter(buildings, context);
                            buildingsAdapter.setListener(BuildingsFragment.this::onBuildingSelected);
                            buildingsList.setAdapter(buildingsAdapter);
                        }

                    }
                }
            }
        }
    }

}
