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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.ProvidersAdapter;
import app.billing.Supplier;
import callbacks.ApiCallback;
import callbacks.ProviderUpdateCallback;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;
import network.ApiError;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists the company's service providers passed in under PROVIDERS_EXTRA, with search, an add
 * button and a detail screen. It implements ProviderListener so the detail screen can hand back an
 * edited provider to be saved here.
 */
@SuppressWarnings("CanBeFinal")
public class ProvidersFragment extends Fragment implements AdapterView.OnItemSelectedListener, ProviderFragment.ProviderListener{

    // The extra data key constant
    public static String PROVIDERS_EXTRA = "PROVIDERS";

    /**
     * Inflated only once and reused whenever the view is recreated, so the same view hierarchy
     * comes back from the back stack.
     */
    public View rootView;
    private RecyclerView providersList;

    // A recycler adapter that manages the providers recycler view data source
    private ProvidersAdapter providersAdapter;

    /**
     * provider is null when adding a new one. The detail fragment gets this fragment as its
     * listener (and as its target, which a recreated one takes it back from), and the transaction
     * is tagged "DetailedProviderFragment".
     */
    private void openProviderDetail(Supplier provider){

        Bundle args = new Bundle();
        args.putSerializable(ProviderFragment.providerExtraKey, provider);
        Fragment newFragment = new ProviderFragment(this);
        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, 0);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment)
                .addToBackStack("DetailedProviderFragment")
                .commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id){

        int parentId = parent.getId();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){}

    /**
     * Does nothing without a client or a provider. Errors are only logged. On success a 2000 ms
     * dialog appears; the returned list is not applied here, and the list refreshes on
     * BROADCAST_PROVIDERS.
     */
    @Override
    public void onSaved(Supplier provider) {

        if(apiClient != null && provider != null) {

            apiClient.registerCompanyProvider(provider, new ProviderUpdateCallback() {
                @Override
                public void onError(ApiError error) {

                    OxsUtils.log(OxsUtils.LogLevel.ERROR,
                            getClass().getName() +
                            ".onProviderEdit().onError(): " + error.message);
                }

                @Override
                public void onSuccess(List<Supplier> suppliers) {

                    OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                            getClass().getName() +
                                    ".onProviderEdit().onSuccess()");

                    AppUtils.showMessageDialogFromActivity(getActivity(), context.getString(R.string.service_provider_update_success),2000, false);
                }

            });
        }
    }

    /**
     * The argument list; the adapter filters its own copy, and reloadProviders refills this one in place.
     */
    private transient List<Supplier> providers;

    /**
     * Opens the detail screen with no provider, for a new entry.
     */
    private void onAddProvider(){

        try {

            openProviderDetail(null);

        }catch(Exception exc){
            exc.printStackTrace();
        }
    }

    private void setupRecyclerView(){

        providersAdapter = new ProvidersAdapter(providers, context);
        providersList.setAdapter(providersAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        providersList.setLayoutManager(layoutManager);
        providersList.setHasFixedSize(true);
        providersList.setItemViewCacheSize(20);
        providersList.setDrawingCacheEnabled(true);
        providersList.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        providersAdapter.setListener(new ProvidersAdapter.OnProviderClickListener() {
            @Override
            public void onProviderClick(Supplier provider) {
                openProviderDetail(provider);
            }
        });
    }
    
    ProvidersReceiver providersReceiver;

    private Context context;
    private OxsManager apiClient;

    /**
     * Replaces the list contents with the shared client's suppliers and rebuilds the adapter, so
     * its filter starts from the reloaded list.
     */
    private void reloadProviders(){

        try {
            if(providers != null)
                providers.clear();

            providers.addAll(OxsUtils.session.suppliers);
            setupRecyclerView();

        }catch (Exception ignored){

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A failure to unregister is printed and does not stop teardown.
        try {
            if (providersReceiver != null) {
                context.unregisterReceiver(providersReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle(getString(R.string.nav_company_providers));

        // Registers on every onResume() call, paired with the unregister in onPause(). Because the receiver
        // is not exported, other apps cannot deliver this action.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_PROVIDERS");
            OxsUtils.registerAppReceiver(context, providersReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        providersList = (RecyclerView)getView().findViewById(R.id.rvProviders);

        FloatingActionButton addProvidersButton = (FloatingActionButton) getView().findViewById(R.id.fabAddProvider);

        addProvidersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onAddProvider();
            }
        });

        // Created here so that onResume() has a receiver to register.
        providersReceiver = new ProvidersReceiver();

        setupRecyclerView();

        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Get the context
        context = getContext();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_company_service_providers,
                    container, false);
        }

        Bundle bundle = getArguments();

        // Read each time the view is requested, so providers is reset to the argument list and the
        // adapter built afterwards uses it.
        if(bundle != null){

            try {
                providers = (List<Supplier>) bundle.getSerializable(PROVIDERS_EXTRA);
            }catch(Exception exc){
                exc.printStackTrace();
            }
        }


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Inflate the menu, this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.search_menu, menu);

        // Get the Search View from the Menu Item
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Set the hint for the search query
        searchView.setQueryHint(getString(R.string.action_search_service_providers_hint));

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
                providersAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    /**
     * Reloads the list from the shared client on BROADCAST_PROVIDERS and ignores every other
     * action.
     */
    class ProvidersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals("BROADCAST_PROVIDERS")) {

                        reloadProviders();
                    }
                }
            }
        }
    }
}
