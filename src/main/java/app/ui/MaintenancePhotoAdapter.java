/*
 * Shows a task's attachments as image rows. Each bind either sets the bitmap already held by the
 * attachment or loads the image from its path through AppUtils.loadImage. Attachments marked
 * primary show a progress background, and tapping or using the menu on them does nothing. For
 * other attachments, open and share write the displayed drawable into the device media store
 * through toUri and pass the resulting content uri to the PhotoListener. Delete passes the
 * attachment itself. The list is held by reference: clearPhotos and addPhotos change it in place,
 * and setPhotos replaces it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.Task;

import il.co.lordezo.manager_app.AppUtils;
import il.co.lordezo.manager_app.R;

import java.util.Calendar;
import java.util.List;

import app.listeners.PhotoListener;

public class MaintenancePhotoAdapter extends RecyclerView.Adapter<MaintenancePhotoAdapter.PhotoViewHolder> {
    /**
     * This is the caller's own list, not a copy, so both sides see each other's changes.
     */
    private List<Task.Attachment> photos;
    private PhotoListener listener;
    Context context;

    public MaintenancePhotoAdapter(List<Task.Attachment> photos, Context context) {
        this.context = context;
        this.photos = photos;
    }

    public void clearPhotos() {
        this.photos.clear();
        notifyDataSetChanged();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView;
        private View progressBackground;
        private ImageView menuButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.ivPhoto);
            menuButton = itemView.findViewById(R.id.ivMenu);
            View selectedMenu = itemView.findViewById(R.id.clMenu);
            progressBackground = itemView.findViewById(R.id.clProgressBarBackground);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, menuButton);
                    // The menu resource is chosen on each tap from the name of the row's current
                    // entry.
                    if(photos.get(getAdapterPosition()).getName().equals("treatmentFacilityPhotos")){//Don't remove treatmentFacilityPhotos
                        popup.inflate(R.menu.action_options_share_only_menu);
                    }else{
                        popup.inflate(R.menu.action_options_share_and_delete_menu);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.share:
                                    // Share always declares the type as "image/jpeg". Open, below,
                                    // asks the content resolver for the type of the stored image
                                    // instead.
                                    if (!photos.get(getAdapterPosition()).isPrimary()) {
                                        Drawable myDrawable = photoView.getDrawable();

                                        Uri photoImageUri = toUri(myDrawable);
                                        listener.onShare("image/jpeg", photoImageUri);
                                    }
                                    break;
                                case R.id.delete:
                                    // The attachment object itself goes to the listener. Removing
                                    // it from the list is left to the listener.
                                    if (!photos.get(getAdapterPosition()).isPrimary()) {
                                        listener.onDelete(photos.get(getAdapterPosition()));
                                    }
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing while no listener is set or the entry is primary. It also
                    // does nothing while the view holds no drawable yet, for example before
                    // loadImage has finished.
                    if (listener != null && !photos.get(getAdapterPosition()).isPrimary()) {
                        Drawable myDrawable = photoView.getDrawable();

                        if(myDrawable != null) {
                            Uri photoImageUri = toUri(myDrawable);
                            // The MIME type is read back from the media store entry that toUri
                            // just created.
                            String pathType = context.getContentResolver().getType(photoImageUri);
                            listener.onOpen(pathType, photoImageUri);
                        }
                    }
                }
            });
        }

        // Stores the bitmap in the media store and returns its content uri
        private Uri toUri(Drawable drawable) {
            if (drawable == null)
                return null;

            // The cast requires the view to hold a BitmapDrawable. Each call inserts a new media
            // store image titled with the current Date's toString, so sharing the same photo twice
            // stores it twice.
            Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();
            return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    mBitmap, Calendar.getInstance().getTime().toString(), null));
        }
    }

    @Override
    public MaintenancePhotoAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_maintenance_photo_list_item, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MaintenancePhotoAdapter.PhotoViewHolder holder, int position) {
        Task.Attachment photo = photos.get(position);

        if (photo.getBitmap() == null) {
            try {
                // An IllegalArgumentException from loading is printed, and the bind goes on to set
                // the progress background.
                AppUtils.loadImage(context, photo.getPath(), holder.photoView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            holder.photoView.setImageBitmap(photo.getBitmap());
        }
        // INVISIBLE keeps the background's layout space, so rows keep the same size whether or not
        // the entry is primary.
        holder.progressBackground.setVisibility(photo.isPrimary() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void setPhotos(List<Task.Attachment> photos) {
        // Only the reference changes. Later clearPhotos and addPhotos calls act on the new list.
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void addPhotos(List<Task.Attachment> photos) {
        // The entries are appended in order, and duplicates are kept.
        this.photos.addAll(photos);
        notifyDataSetChanged();
    }

    public void setListener(PhotoListener listener) {
        this.listener = listener;
    }
}
