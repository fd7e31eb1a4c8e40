/*
 * Shows Task.Detail contacts in a RecyclerView, one row each with a type label, name, phone,
 * e-mail and address. The type label is looked up in the types array by the item's type index.
 * Each holder reads the adapter's items, showActions flag and listener at tap time. Taps on the
 * phone, WhatsApp and e-mail icons, or on the popup's delete entry, pass the row's current item to
 * the listener given by setListener. Tapping the row body toggles an extra section, which every
 * bind collapses again.
 */
package il.co.lordezo.manager_app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.Task;

import java.util.List;

public class PersonnelAdapter extends RecyclerView.Adapter<PersonnelAdapter.PersonnelViewHolder> {

    /**
     * Used only as the context of the row popup menu.
     */
    Context context;
    private String[] types;
    private List<Task.Detail> items;
    /**
     * Must not be null, since it is unboxed in the holder constructor and during binding.
     */
    private Boolean showActions ;

    private PersonnelAdapter.PersonnelListener listener;

    public PersonnelAdapter(List<Task.Detail> items, String[] types, Context context, Boolean showActions) {
        this.context = context;
        this.items = items;
        this.types = types;
        this.showActions = showActions;
    }

    /**
     * Appends into the list the adapter already holds, so the list given to the constructor or
     * setItems is changed in place and must be modifiable.
     */
    public void addItems(List<Task.Detail> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PersonnelViewHolder holder, int position) {
        Task.Detail item = items.get(position);
        // getType must be a valid index into types, or this throws ArrayIndexOutOfBoundsException.
        holder.typeText.setText(types[item.getType()]);
        holder.nameText.setText(item.getName());
        // A recycled row may have shown a contact that lacked some of these, so each branch sets
        // both the text and the icon. Rows without actions never show the icons.
        if (item.getPhone() != null) {
            holder.phone1Text.setText(item.getPhone());
            if (showActions) holder.whatsAppIcon.setVisibility(View.VISIBLE);
        } else {
            holder.phone1Text.setText(null);
            holder.whatsAppIcon.setVisibility(View.INVISIBLE);
        }
        if (item.getEmail() != null) {
            // The e-mail shows in the phone2Text view and the address in the emailText view. When
            // the e-mail is missing, the view is hidden but keeps its old text.
            holder.phone2Text.setText(item.getEmail());
            holder.phone2Text.setVisibility(View.VISIBLE);
        } else {
            holder.phone2Text.setVisibility(View.INVISIBLE);
        }
        // The phone icon stays shown while either a phone or an e-mail exists. For example, a
        // contact with only an e-mail hides the WhatsApp icon but keeps the phone icon.
        if (item.getPhone() == null && item.getEmail() == null) {
            holder.phoneIcon.setVisibility(View.INVISIBLE);
        } else if (showActions) {
            holder.phoneIcon.setVisibility(View.VISIBLE);
        }
        if (item.getAddress() != null) {
            holder.emailText.setText(item.getAddress());
            if (showActions) holder.emailIcon.setVisibility(View.VISIBLE);
        } else {
            holder.emailText.setText(null);
            holder.emailIcon.setVisibility(View.INVISIBLE);
        }
        // Collapsing on every bind stops a recycled row from keeping the previous contact's
        // expanded section.
        holder.extraLayout.setVisibility(View.GONE);

    }

    @Override
    public PersonnelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_maintenance_personnel_list_item, parent, false);
        return new PersonnelViewHolder(view);
    }

    /**
     * Keeps the caller's list by reference, so later addItems and clearItems change that list.
     */
    public void setItems(List<Task.Detail> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void setListener(PersonnelAdapter.PersonnelListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class PersonnelViewHolder extends RecyclerView.ViewHolder {

        private TextView typeText;
        private TextView nameText;
        private TextView phone1Text;
        private TextView phone2Text;
        private TextView emailText;
        private ImageView menuIcon;
        private ImageView whatsAppIcon;
        private ImageView emailIcon;
        private ImageView phoneIcon;
        private View mainLayout;
        private View extraLayout;

        public PersonnelViewHolder(View itemView) {
            super(itemView);

            typeText = itemView.findViewById(R.id.tvPersonnelType);
            nameText = itemView.findViewById(R.id.tvPersonnelName);
            phone1Text = itemView.findViewById(R.id.tvPhone1);
            phone2Text = itemView.findViewById(R.id.tvPhone2);
            emailText = itemView.findViewById(R.id.tvEmail);
            menuIcon = itemView.findViewById(R.id.ivMenu);
            whatsAppIcon = itemView.findViewById(R.id.ivWhatsApp);
            emailIcon = itemView.findViewById(R.id.ivEmail);
            phoneIcon = itemView.findViewById(R.id.ivPhone);
            mainLayout = itemView.findViewById(R.id.clMain);
            extraLayout = itemView.findViewById(R.id.clExtra);

            // The icons are set to GONE once, at creation. Binding may later set them INVISIBLE
            // for missing data, but sets VISIBLE only when actions are on.
            if(showActions == false){
                whatsAppIcon.setVisibility(View.GONE);
                emailIcon.setVisibility(View.GONE);
                phoneIcon.setVisibility(View.GONE);
            }

            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the item matches the row's
                    // current place after earlier rows are removed. The listener must be set
                    // before any icon is tapped.
                    listener.onPhoneClicked(items.get(getAdapterPosition()));
                }
            });

            whatsAppIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWhatsAppClicked(items.get(getAdapterPosition()));
                }
            });

            emailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEmailClicked(items.get(getAdapterPosition()));
                }
            });

            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extraLayout.setVisibility(extraLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
            
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(View v) {
                    // getAdapter returns the enclosing adapter, whose context builds the popup
                    // anchored on the menu icon.
                    PopupMenu popupMenu = new PopupMenu(getAdapter().context, menuIcon);
                    popupMenu.inflate(R.menu.action_options_delete_only_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.delete) {
                                listener.onDeleteClicked(items.get(getAdapterPosition()));
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        final PersonnelAdapter getAdapter() {
            return PersonnelAdapter.this;
        }

    }

    /**
     * The adapter itself calls only the phone, WhatsApp, e-mail and delete callbacks.
     */
    public interface PersonnelListener {
        void onPhoneClicked(Task.Detail item);
        void onWhatsAppClicked(Task.Detail item);
        void onEmailClicked(Task.Detail item);
        void onDeleteClicked(Task.Detail item);
        void onHandlerPartySelected(Task.Assignment.Handling.HandlerParty item);
        void onProviderSelected(Task.Contact item);
        void onResponsiblePartySelected(Task.Assignment.Responsible.ResponsibleParty item);
    }
}
