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
import androidx.core.content.ContextCompat;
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
     * listener, and the transaction is tagged "DetailedProviderFragment".
     */
    private void openProviderDetail(Supplier provider){

        Bundle args = new Bundle();
        args.putSerializable(ProviderFragment.providerExtraKey, provider);
        Fragment newFragment = new ProviderFragment(this);
        newFragment.x2(args);
        v0().x().i().p(R.id.content_frame, newFragment)
                .h("DetailedProviderFragment")
                .i();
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
    public void onProviderEdit2(Supplier provider) {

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

                    AppUtils.showMessageDialogFromActivity(v0(), W0(R.string.service_provider_update_success),2000, false);
                }

            });
        }
    }

    /**
     * This is the same List instance the adapter holds; reloadProviders refills it in place.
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
     * Replaces the list contents with the shared client's suppliers and notifies the adapter,
     * which keeps its reference to the same list.
     */
    private void reloadProviders(){

        try {
            if(providers != null)
                providers.clear();

            providers.addAll(OxsUtils.apiClient.suppliers);
            providersAdapter.j();

        }catch (Exception ignored){

        }
    }

    @Override
    public void H1() {
        super.H1();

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
    public void M1(){
        super.M1();
        v0().setTitle(W0(R.string.nav_company_providers));

        // Registers on every M1() call, paired with the unregister in H1(). Because the receiver
        // is not exported, other apps cannot deliver this action.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_PROVIDERS");
            ContextCompat.registerReceiver(context, providersReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        providersList = (RecyclerView)Y0().findViewById(R.id.rvProviders);

        FloatingActionButton addProvidersButton = (FloatingActionButton) Y0().findViewById(R.id.fabAddProvider);

        addProvidersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onAddProvider();
            }
        });

        // Created here so that M1() has a receiver to register.
        providersReceiver = new ProvidersReceiver();

        setupRecyclerView();

        AppUtils.logActivity(v0(), getClass().getSimpleName());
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
    public void r1(Bundle savedInstanceState){
        super.r1(savedInstanceState);

        y2(true);

        // Get the context
        context = C0();

        // Initialize the api client
        apiClient = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jResponse) {

            }

            @Override
            public void onResult(JSONObject jResponse) {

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

        Bundle bundle = A0();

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
        searchView.setQueryHint(W0(R.string.action_search_service_providers_hint));

        // Set the search input imeOption. This is the keyboard with button name as 'Done'
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Create a search query listener that filters the activity lists items
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean b(String query) {
                return false;
            }

            @Override
            public boolean a(String newText) {

                // Filters on every keystroke. Returning false keeps the SearchView's default
                // handling.
                providersAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public void z1(){
        super.z1();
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
