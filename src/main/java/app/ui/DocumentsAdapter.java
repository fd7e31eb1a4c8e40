/*
 * Shows a list of Task.Attachment entries in a RecyclerView, one row per attachment, labelled with
 * the attachment's URL. The adapter keeps the list it is given by reference, so clear and
 * addDocuments change the caller's list while setDocuments swaps in another one; each of them then
 * redraws every row. Row clicks and popup menu choices look up the attachment by the holder's
 * current adapter position and pass it to the PhotoListener set through setListener. Attachments
 * flagged primary show an overlay and ignore open, share and delete.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.Task;
import app.listeners.PhotoListener;
import il.co.lordezo.manager_app.R;

import java.util.List;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {
    /**
     * The click handlers in the holders read this list when a click happens, not when the row is
     * bound, so they always see the list as it is now.
     */
    private List<Task.Attachment> documents;
    /**
     * Stays null until setListener is called; the row click handler checks for null before calling
     * it.
     */
    private PhotoListener listener;
    Context context;

    public DocumentsAdapter(List<Task.Attachment> docs, Context context) {
        this.context = context;
        this.documents = docs;
    }

    public void clear() {
        // Empties the same list object the constructor or setDocuments received, so the caller's
        // list becomes empty too.
        documents.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder documentsViewHolder, int position) {
        Task.Attachment doc  = documents.get(position);
        documentsViewHolder.nameView.setText(doc.getUrl());
        // Only the last position gets the bordered background; with 3 attachments that is position
        // 2.
        if (position == documents.size()-1) {
            documentsViewHolder.rowView.setBackgroundResource(R.drawable.maintenance_gray_bottom_top_border);
        }
        // INVISIBLE keeps the overlay's space in the layout, unlike GONE.
        documentsViewHolder.progressOverlay.setVisibility(doc.isPrimary() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_maintenance_documents_list_item, viewGroup, false);
        return new DocumentViewHolder(itemView);
    }

    public void setDocuments(List<Task.Attachment> value) {
        // Replaces the reference, so later clear and addDocuments calls act on the new list.
        documents = value;
        notifyDataSetChanged();
    }

    public void setListener(PhotoListener value) {
        listener = value;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    public void addDocuments(List<Task.Attachment> list) {
        // Appends to the held list and then redraws every row instead of notifying only the
        // inserted range.
        documents.addAll(list);
        notifyDataSetChanged();
    }

    public class DocumentViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView menuButton;
        private View rowView;
        private View progressOverlay;

        public DocumentViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tvDocumentName);
            menuButton = view.findViewById(R.id.ivMenu);
            rowView = view.findViewById(R.id.clMain);
            progressOverlay = view.findViewById(R.id.clProgressBarBackground);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the row's menu icon. An attachment named
                    // "treatmentFacilityDocuments" gets the share-only menu, and any other name
                    // gets share and delete.
                    PopupMenu popup = new PopupMenu(context, menuButton);
                    //Inflating the Popup using xml file
                    popup.inflate(documents
                            .get(getAdapterPosition())
                            .getName()
                            .equals("treatmentFacilityDocuments") ?
                            R.menu.action_options_share_only_menu:
                            R.menu.action_options_share_and_delete_menu);

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Delete goes to deleteDocument and share goes to shareDocument, each
                            // only for attachments that are not primary; any other item id does
                            // nothing.
                            int itemId = item.getItemId();
                            if (itemId != R.id.delete) {
                                if (itemId == R.id.share && !documents.get(getAdapterPosition()).isPrimary())
                                    listener.shareDocument(documents.get(getAdapterPosition()));
                            } else if (!documents.get(getAdapterPosition()).isPrimary()) {
                                listener.deleteDocument(documents.get(getAdapterPosition()));
                            }

                            // Returning false reports the click as not consumed.
                            return false;
                        }
                    });
                    popup.show();

                }
            });
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the row opens the attachment only when a listener is set and the
                    // attachment is not primary.
                    if (listener != null && !documents.get(getAdapterPosition()).isPrimary()) {
                        listener.openDocument(documents.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
