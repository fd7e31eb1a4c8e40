package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.manager_app.R;

import java.util.List;

import app.billing.Supplier;

/**
 * Binds one row per supplier. Tapping the main area expands or collapses an extra section. The
 * three buttons forward the row's supplier to the listener.
 */
public class ProvidersAdapter
        extends RecyclerView.Adapter<ProvidersAdapter.ProviderViewHolder> {
    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView phone1Text;
        private TextView phone2Text;
        private TextView emailText;
        private ImageView whatsAppButton;
        private ImageView emailButton;
        private ImageView phoneButton;
        private View mainLayout;
        private View extraLayout;
        public ProviderViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvProviderName);
            phone1Text = itemView.findViewById(R.id.tvPhone1);
            phone2Text = itemView.findViewById(R.id.tvPhone2);
            emailText = itemView.findViewById(R.id.tvEmail);
            whatsAppButton = itemView.findViewById(R.id.ivWhatsApp);
            emailButton = itemView.findViewById(R.id.ivEmail);
            phoneButton = itemView.findViewById(R.id.ivPhone);
            mainLayout = itemView.findViewById(R.id.clMain);
            extraLayout = itemView.findViewById(R.id.clExtra);

            // Every button reads listener when the click happens, so setListener must have been
            // called by then.
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPhoneClick(providers.get(getAdapterPosition()));
                }
            });

            whatsAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWhatsAppClick(providers.get(getAdapterPosition()));
                }
            });

            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEmailClick(providers.get(getAdapterPosition()));
                }
            });

            // Expansion is per holder and is reset to collapsed on every bind.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extraLayout.setVisibility(
                            extraLayout.getVisibility() == View.GONE ?
                                    View.VISIBLE : View.GONE
                    );
                }
            });
        }
    }

    public interface ProviderActionListener{
        void onPhoneClick(Supplier provider);
        void onEmailClick(Supplier provider);
        void onWhatsAppClick(Supplier provider);
    }

    private List<Supplier> providers;
    private ProviderActionListener listener;

    public ProvidersAdapter(
            final Context context,
            List<Supplier> providers
    ) {
        // The list is held by reference and must not be null, since getItemCount calls size() on
        // it.
        this.providers = providers;
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_building_providers_list_item, parent, false);

        return new ProviderViewHolder(view);
    }

    public void setListener(ProviderActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return providers.size();
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        Supplier provider = providers.get(position);

        // With both names the row reads company, " - ", then person; for example "A" and "B" give
        // "A - B". With only one name, that name is shown. With neither, the text is empty.
        String name = "";

        if (provider.companyName != null && provider.companyName.length() > 0 && !"null".equals(provider.companyName)) {
            name = name + provider.companyName;
            if (provider.name != null && provider.name.length() > 0 && !"null".equals(provider.name)) {
                name = name + " - " + provider.name;
            }
        }
        else if (provider.name != null && provider.name.length() > 0 && !"null".equals(provider.name)){
            name = provider.name;
        }

        holder.nameText.setText(name);

        // A recycled holder may have had these hidden by an earlier row.
        holder.phoneButton.setVisibility(View.VISIBLE);
        holder.whatsAppButton.setVisibility(View.VISIBLE);
        holder.phone2Text.setVisibility(View.VISIBLE);
        holder.emailButton.setVisibility(View.VISIBLE);

        // With both numbers, both are shown as text and the call and WhatsApp buttons are hidden.
        if(provider.getPhone() != null && provider.getTelephone() != null)
        {
            holder.phoneButton.setVisibility(View.GONE);
            holder.whatsAppButton.setVisibility(View.GONE);

            holder.phone1Text.setText(provider.getPhone());
            holder.phone2Text.setText(provider.getTelephone());
        }
        else if(provider.getPhone() != null || provider.getTelephone() != null)
        {
            holder.phone2Text.setVisibility(View.GONE);
            if(provider.getPhone() != null)
                holder.phone1Text.setText(provider.getPhone());
            if(provider.getTelephone() != null)
                holder.phone1Text.setText(provider.getTelephone());
        }
        else
        {
            holder.phoneButton.setVisibility(View.GONE);
            holder.whatsAppButton.setVisibility(View.GONE);
            holder.phone2Text.setVisibility(View.GONE);
            holder.phone1Text.setText("-");
        }

        // A null email shows "-" and also hides the email button below.
        holder.emailText.setText(provider.getEmail() != null ? provider.getEmail() : "-");

        if(provider.getEmail() == null)
            holder.emailButton.setVisibility(View.GONE);


        // Each bind collapses the extra section so a reused holder doesn't keep the previous row's
        // expanded state.
        holder.extraLayout.setVisibility(View.GONE);
    }
}
