/*
 * Shows a building's suppliers in a list and turns taps on a row's buttons into a phone dial, an
 * email or a WhatsApp message. onCreate reads the Supplier list from the "oxsBuildingProviders"
 * argument and keeps the context. onCreateView inflates the layout. onViewCreated then finds the
 * views, shows either the list or the "not found" text, builds a ProvidersAdapter over the same
 * list, and registers this fragment as its action listener. The adapter calls back into the
 * on*Click methods with the Supplier of the tapped row.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

import callbacks.ApiCallback;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;
import app.billing.Supplier;
import network.ApiError;

public class BuildingProvidersFragment extends Fragment implements
        ProvidersAdapter.ProviderActionListener {
    private Context context;
    private List<Supplier> providers;
    private ProvidersAdapter adapter;
    private RecyclerView providersList;
    private TextView emptyMessage;

    /**
     * Exactly one of the list and the message is visible; a null list counts as empty, as does an
     * empty one.
     */
    private boolean updateEmptyState(List<Supplier> data)
    {
        boolean isEmpty = data == null || data.size() == 0;

        providersList.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        emptyMessage.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);


        return isEmpty;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view that onCreateView just returned, which is the same one passed
        // in here.
        providersList = (RecyclerView) getView().findViewById(R.id.rvProviders);
        emptyMessage = (TextView) getView().findViewById(R.id.tvNotFoundMsg);

        emptyMessage.setVisibility(View.INVISIBLE);
        // providers was already read in onCreate, so this reflects what the arguments held.
        updateEmptyState(providers);

        setupRecyclerView();

        AppUtils.logActivity(getActivity(), getClass().getSimpleName());
    }

    private void dialPhone(String phoneNumber){
        try{
            // An invalid number and an exception while launching both end in the same toast, so
            // the user sees one error either way.
            if(AppUtils.isValidPhone(phoneNumber)){
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so it needs no call permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                startActivity(intent);
                return;
            }
            Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Toast.makeText(context, getString(R.string.call_phone_numner_error), Toast.LENGTH_LONG).show();
        }
    }

    private void sendEmail(String email){
        AppUtils.sendEmail(context, email, "", "");
    }



    public void sendWhatsApp(String phoneNumber){
        // Reuses the phone error text, which AppUtils receives as the message for a number it
        // can't open.
        String errorNotFoundMessage = getString(R.string.call_phone_numner_error);
        AppUtils.openWhatsApp(context, phoneNumber, "", errorNotFoundMessage);
    }

    @Override
    public void onPhoneClick(Supplier provider) {
        if(provider != null){
            // Prefers getPhone and falls back to getTelephone; unlike WhatsApp, this is called
            // even when both are null.
            dialPhone(provider.getPhone() != null ? provider.getPhone() : provider.getTelephone());
        }
    }

    @Override
    public void onEmailClick(Supplier provider) {
        if(provider != null && provider.getEmail() != null){
            sendEmail(provider.getEmail());
        }
    }

    @Override
    public void onWhatsAppClick(Supplier provider) {
        // Acts only when at least one number exists, picking getPhone before getTelephone.
        if(provider != null && (provider.getPhone() != null || provider.getTelephone() != null)){
            sendWhatsApp(provider.getPhone() != null ? provider.getPhone() : provider.getTelephone());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Kept for the toasts, the email and WhatsApp helpers, and the adapter, all used after
        // this point.
        context =  getContext();

        Bundle args = getArguments();
        if ( args != null) {
            try {
                // The cast is unchecked; on failure the trace is printed and providers stays null,
                // which updateEmptyState shows as empty.
                providers = (List<Supplier>) args.getSerializable("oxsBuildingProviders");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onEvent(JSONObject response) {

            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_building_providers,
                container, false);
    }


    private void setupRecyclerView() {
        adapter = new ProvidersAdapter(context, providers);
        providersList.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(context);
        providersList.setLayoutManager(layoutManager);
        // The RecyclerView's own size does not depend on its items, so item changes need no new
        // layout pass for it.
        providersList.setHasFixedSize(true);
        // Up to 20 off-screen rows stay bound so scrolling back to them skips rebinding.
        providersList.setItemViewCacheSize(20);
        providersList.setDrawingCacheEnabled(true);
        providersList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        adapter.setListener(this);
    }



}
