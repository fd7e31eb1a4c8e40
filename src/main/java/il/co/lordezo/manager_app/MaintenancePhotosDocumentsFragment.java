/*
 * Shows one maintenance task's photos and documents in two lists and lets the user add, delete,
 * open and share them. Both lists are rebuilt from the task's budget invoices and offers,
 * treatment files, facility documents or photos, and images, and each file goes to one list or the
 * other by its extension. A picked file is added to its list at once and then uploaded. The upload
 * callback adds the returned file to the task and sends the changed part back to the server, and
 * the server's reply replaces the task's files before both lists are rebuilt. The selectedPhoto,
 * selectedDocument and downloadPending fields carry the user's choice between the delete dialog
 * and its answer, and between a download request and the receiver that opens or shares the
 * finished file. onCreate must run before onViewCreated, because it sets context, apiClient and
 * maintenance.
 */
package il.co.lordezo.manager_app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.api.ApiPaths;
import app.billing.Task;
import app.billing.Task.Attachment;
import callbacks.FileUploadCallback;
import app.listeners.MaintenancePresenter;
import app.ui.DocumentsAdapter;
import app.ui.MaintenancePhotoAdapter;
import app.ui.MaintenanceTaskFragment;

import callbacks.ApiCallback;
import app.listeners.PhotoListener;
import callbacks.TaskCallback;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.core.ImagePickerDialog;

import network.ApiError;

import org.json.JSONObject;

/**
 * Listens to the add button, to both adapters (PhotoListener), to upload results
 * (FileUploadCallback) and to the delete confirmation dialog.
 */
public class MaintenancePhotosDocumentsFragment extends Fragment
        implements View.OnClickListener, PhotoListener, FileUploadCallback, ConfirmDialogFragment.ConfirmDialogListener {

    private RecyclerView photosRecycler, documentsRecycler;
    private MaintenancePhotoAdapter photosAdapter;
    private DocumentsAdapter documentsAdapter;
    private TextView facilityAndActionView, addressView, dateView, photosTitleView, documentsTitleView, emptyTitleView, taskNumberView;
    private ImageView iconView;
    private FloatingActionButton addButton;

    private String address, facilityAndAction, date, iconName;
    private Task maintenance;
    /**
     * Adapter contents. Each entry's name says which task list it came from, and deletion uses
     * that name to find the source list.
     */
    private List<Task.Attachment> photos, documents;
    private Context context;
    private OxsManager apiClient;
    /**
     * Prefix for facility document and photo URLs. The loaders append "/" + buildingId + "/" +
     * file name to it.
     */
    private String apiBaseUrl = OxsUtils.BASE_URL + "/api" + ApiPaths.facilitiesFilePath;
    /**
     * Set by onDelete, deleteDocument, openDocument and shareDocument. onPositiveClicked and the
     * download receiver read them later.
     */
    private Attachment selectedPhoto, selectedDocument;
    /**
     * True while the download in flight is meant for sharing, false when it is meant for opening.
     */
    private Boolean downloadPending = false;

    /**
     * Only the presenter constructor creates this, so onPause checks for null.
     */
    private BroadcastReceiver downloadReceiver;

    public MaintenancePhotosDocumentsFragment() {

    }

    public MaintenancePhotosDocumentsFragment(MaintenancePresenter presenter) {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver serves both actions: after shareDocument (downloadPending
                // true) the finished file is shared, after openDocument (false) it is opened.
                // Both read selectedDocument, so it must be set before downloadFile enqueues.
                if (downloadPending) {
                    shareFile();
                } else {
                    openFile(selectedDocument.getUrl());
                }
            }
        };
    }

    /**
     * Shows the picked document in the list right away, then sends it as a data URL. The task is
     * updated later, in onFileUploaded, once the server returns the stored file.
     */
    private void uploadDocument(Uri uri, String type) {
        String name = getFileName(context.getContentResolver(), uri);
        try {
            // A two-argument entry marks a local item that has not been uploaded yet.
            // removeFailedItems drops these when an upload or resubmit fails.
            Attachment attachment = new Attachment("treatmentFiles", name);
            if (documents == null) {
                documents = new ArrayList<>();
            }
            documents.add(attachment);
            updateDocumentsVisibility(null);

            // If the display name is missing or empty, the entry stays in the list but no upload
            // is started.
            if (name != null && !name.equals("")) {
                String dataUrl = OxsUtils.uriToDataUrl(context, uri, type);
                if (dataUrl != null && dataUrl.length() > 0) {
                    // The false flag and the document's MIME type separate this from uploadPhoto,
                    // which passes true and an image data URL.
                    apiClient.uploadTaskFile(maintenance.serviceCall, maintenance.taskNumber, name, false, dataUrl, this);
                } else {
                    // error reading file
                    documents.remove(documents.size() - 1);
                    updateDocumentsVisibility(null);
                    Toast.makeText(context, getString(R.string.error_uploading_file), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the picked image, shows it at once, and uploads a data URL made from the bitmap
     * after OxsUtils.halveBitmap.
     */
    private void uploadPhoto(Uri uri) {
        String name = getFileName(context.getContentResolver(), uri);

        Bitmap bitmap = null;
        try {
            // An IOException is only printed, so bitmap stays null and the entry is still added
            // with no image.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Attachment attachment = new Attachment("images", bitmap);
        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.add(attachment);
        updatePhotosVisibility(null);

        String dataUrl = OxsUtils.bitmapToDataUrl(OxsUtils.halveBitmap(bitmap));

        if (dataUrl != null && dataUrl.length() > 0) {
            apiClient.uploadTaskFile(maintenance.serviceCall, maintenance.taskNumber, name, true, dataUrl, this);
        } else {
            // error reading photo
            photos.remove(photos.size() - 1);
            updatePhotosVisibility(null);

            Toast.makeText(context, getString(R.string.error_uploading_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the list and its title when items is null or empty. INVISIBLE keeps their layout
     * space. Callers use the result to decide whether the shared empty-state title should show.
     */
    private boolean updateEmptyState(List<Attachment> items, View recycler, View title) {
        boolean empty = (items == null || items.isEmpty());

        recycler.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        title.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);

        return empty;
    }

    /**
     * Rebuilds documents in place, keeping the same list object the adapter was built with. Budget
     * lists are filtered by the documents_types extensions, while facility documents are all
     * added, with their index in the facility list.
     */
    private void loadDocuments() {
        if (documents == null) documents = new ArrayList<>();
        documents.clear();
        // Extensions that count as documents. A budget or treatment file whose ext is not in this
        // array is left out here, though it may still show under photos.
        List<String> types = Arrays.asList(context.getResources().getStringArray(R.array.documents_types));
        if (maintenance.budget != null) {
            // budget invoices & offers
            documents.addAll(filterItems(types, maintenance.budget.invoices, "budgetInvoice"));
            documents.addAll(filterItems(types, maintenance.budget.offers, "budgetOffers"));
        }
        if (maintenance.treatment != null) {
            // treatment files
            if (maintenance.treatment.files != null && !maintenance.treatment.files.isEmpty()) {
                documents.addAll(filterItems(types, maintenance.treatment.files, "treatmentFiles"));
            }
            // facility documents
            if (maintenance.treatment.facility != null)
                if (maintenance.treatment.facility.documents != null && !maintenance.treatment.facility.documents.isEmpty()) {
                    for (int i = 0; i < maintenance.treatment.facility.documents.size(); i++) {
                        String doc = maintenance.treatment.facility.documents.get(i);
                        String url = apiBaseUrl + "/" + maintenance.buildingId + "/" + doc;
                        // The last two arguments are the position in the facility list and the
                        // bare file name. No delete case handles this name.
                        documents.add(new Attachment("treatmentFacilityDocuments", url, i, doc));
                    }
                }
        }
    }

    /**
     * Rebuilds photos in place, in the same way as loadDocuments but with photos_types, facility
     * photos and the task's images.
     */
    private void loadPhotos() {
        if (photos == null) photos = new ArrayList<>();
        photos.clear();
        List<String> types = Arrays.asList(context.getResources().getStringArray(R.array.photos_types));
        if (maintenance.budget != null) {
            // budget invoices & offers
            photos.addAll(filterItems(types, maintenance.budget.invoices, "budgetInvoice"));
            photos.addAll(filterItems(types, maintenance.budget.offers, "budgetOffers"));
        }
        if (maintenance.treatment != null) {
            // treatment files
            if (maintenance.treatment.files != null && !maintenance.treatment.files.isEmpty()) {
                photos.addAll(filterItems(types, maintenance.treatment.files, "treatmentFiles"));
            }
            // facility photos
            if (maintenance.treatment.facility != null)
                if (maintenance.treatment.facility.photos != null && !maintenance.treatment.facility.photos.isEmpty()) {
                    for (int i = 0; i < maintenance.treatment.facility.photos.size(); i++) {
                        String doc = maintenance.treatment.facility.photos.get(i);
                        String url = apiBaseUrl + "/" + maintenance.buildingId + "/" + doc;
                        photos.add(new Attachment("treatmentFacilityPhotos", url, i, doc));
                    }
                }
        }
        // images
        if (maintenance.images != null && !maintenance.images.isEmpty()) {
            for (int i = 0; i < maintenance.images.size(); i++) {
                String doc = maintenance.images.get(i);
                // Images are stored as plain strings, so the same value is passed both as the URL
                // and as the description.
                photos.add(new Attachment("images", doc, i, doc));
            }
        }
    }

    /**
     * Removes the confirmed document from the task list it came from, using the entry's name, and
     * sends the changed part to the server. Facility documents have no case and are left alone.
     */
    private void deleteDocument() {
        List<Task.FileInfo> files = null;
        switch (selectedDocument.getName()) {
            case "budgetInvoice":
                files = maintenance.budget.invoices;
                break;
            case "budgetOffers":
                files = maintenance.budget.offers;
                break;
            case "treatmentFiles":
                // A copy is taken before removing so that restore can put the list back if the
                // resubmit fails.
                List<Task.FileInfo> treatmentBefore = new ArrayList<>(maintenance.treatment.files);
                // getSize() is used as the position in the source list. filterItems stores that
                // position, not the index in the filtered list, so the right element is removed
                // even when some files went to the other list.
                maintenance.treatment.files.remove(selectedDocument.getSize());
                reloadAfterTreatmentChange(treatmentBefore, getString(R.string.maintenance_delete_document_success_msg));
                return;
            default:
                return;
        }
        // Both budget lists share this path. files is the live list inside maintenance.budget, so
        // removing from it changes the budget that is sent.
        List<Task.FileInfo> before = new ArrayList<>(files);
        files.remove(selectedDocument.getSize());
        reloadAfterBudgetChange(files, before, getString(R.string.maintenance_delete_document_success_msg));
    }

    /**
     * The photo version of deleteDocument. Images and treatment files have their own resubmit, and
     * budget entries share the budget path below. Facility photos fall to default and are not
     * deleted.
     */
    private void deletePhoto() {
        List<Task.FileInfo> files = null;
        switch (selectedPhoto.getName()) {
            case "images":
                List<String> imagesBefore = new ArrayList<>(maintenance.images);
                maintenance.images.remove(selectedPhoto.getSize());
                reloadAfterPhotoChange(imagesBefore, getString(R.string.maintenance_delete_photo_success_msg));
                return;
            case "budgetOffers":
                files = maintenance.budget.offers;
                break;
            case "treatmentFiles":
                List<Task.FileInfo> treatmentBefore = new ArrayList<>(maintenance.treatment.files);
                maintenance.treatment.files.remove(selectedPhoto.getSize());
                reloadAfterTreatmentChange(treatmentBefore, getString(R.string.maintenance_delete_photo_success_msg));
                return;
            case "budgetInvoice":
                files = maintenance.budget.invoices;
                break;
            default:
                return;
        }
        List<Task.FileInfo> before = new ArrayList<>(files);
        files.remove(selectedPhoto.getSize());
        reloadAfterBudgetChange(files, before, getString(R.string.maintenance_delete_photo_success_msg));
    }

    /**
     * The whole budget is sent back. Both lists are rebuilt on success because budget invoices and
     * offers can feed either list, depending on their extension. On failure the changed budget list
     * is restored (see restore).
     */
    private void reloadAfterBudgetChange(final List<Task.FileInfo> files, final List<Task.FileInfo> before, String msg) {
        // The callback's onError and onTaskLoaded are the only paths that update the screen.
        // onDone does nothing.
        apiClient.submitTaskBudget(maintenance.serviceCall, maintenance.taskNumber, maintenance.buildingId, maintenance.budget, new TaskCallback() {
            @Override
            public void onError(ApiError error) {
                restore(files, before, error);
            }

            @Override
            public void onTaskLoaded(Task responseMaintenance) {
                onPhotosReloaded(responseMaintenance, msg);
                onDocumentsReloaded(responseMaintenance, msg);
            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * Only the images list is sent, and only the photos list is rebuilt, because
     * maintenance.images feeds nothing but photos. On failure the images list is restored (see
     * restore).
     */
    private void reloadAfterPhotoChange(final List<String> before, String msg) {
        // Kept as a final reference so the callback restores this exact list object, even if
        // takeFiles has since replaced maintenance.images.
        final List<String> images = maintenance.images;
        apiClient.submitTaskImages(maintenance.serviceCall, maintenance.taskNumber, maintenance.buildingId, images, new TaskCallback() {
            @Override
            public void onError(ApiError error) {
                restore(images, before, error);
            }

            @Override
            public void onTaskLoaded(Task responseMaintenance) {
                onPhotosReloaded(responseMaintenance, msg);
            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * The whole treatment is sent back. On failure, the treatment files get back their entries
     * from before the change, and the locally added entries still awaiting upload are dropped, so
     * the task and the lists match the server again.
     */
    private void reloadAfterTreatmentChange(final List<Task.FileInfo> before, String msg) {
        // Holds the same list that the upload or deletion just changed, so restore rolls back that
        // object.
        final List<Task.FileInfo> files = maintenance.treatment.files;
        apiClient.submitTaskTreatment(maintenance.serviceCall, maintenance.taskNumber, maintenance.buildingId, maintenance.treatment, new TaskCallback() {
            @Override
            public void onError(ApiError error) {
                restore(files, before, error);
            }

            @Override
            public void onTaskLoaded(Task responseMaintenance) {
                onPhotosReloaded(responseMaintenance, msg);
                onDocumentsReloaded(responseMaintenance, msg);
            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * Reads the provider's DISPLAY_NAME column from the first row of the query result.
     */
    private String getFileName(ContentResolver cr, Uri uri) {
        Cursor cursor = cr.query(uri, null, null, null, null);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        // The query is expected to return one row for a single content URI, so only the first row
        // is read.
        cursor.moveToFirst();
        String filename = cursor.getString(nameIndex);
        cursor.close();
        return filename;
    }

    /**
     * Posted to the main looper with a 100 ms delay, so the adapter is touched on the UI thread. A
     * non-null adapter gets the whole list through setDocuments.
     */
    private void updateDocumentsAdapter(List<Task.Attachment> documents) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (documentsAdapter == null) {
                    documentsAdapter.clear();
                    documentsAdapter.addDocuments(documents);
                } else {
                    documentsAdapter.setDocuments(documents);
                }
            }
        }, 100);
    }

    /**
     * The photo version of updateDocumentsAdapter. It swaps the list into photosAdapter on the
     * main thread after 100 ms.
     */
    private void updatePhotosAdapter(List<Attachment> photos) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (photosAdapter == null) {
                    photosAdapter.clearPhotos();
                    photosAdapter.addPhotos(photos);
                } else {
                    photosAdapter.setPhotos(photos);
                }
            }
        }, 100);
    }

    /**
     * Keeps files whose ext is in types. Each entry stores its index in the full list: with files
     * [a.pdf, b.jpg, c.pdf] and jpg as a photo type, photos gets b with index 1, and deletion
     * later removes files[1].
     */
    private List<Attachment> filterItems(List<String> types, List<Task.FileInfo> files, String name) {
        List<Attachment> filtered = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            Task.FileInfo file = files.get(i);
            if (types.contains(file.ext)) {
                filtered.add(new Attachment(name, file.path, i, file.description));
            }
        }
        return filtered;
    }

    /**
     * Only the first URI is used. An image/ MIME type goes to the photo path, and any other type
     * goes to the document path with that type.
     */
    private void handleFilePicked(Uri[] uris) {
        if (uris != null && uris.length != 0) {
            String type = context.getContentResolver().getType(uris[0]);
            if (type.contains("image/")) {
                uploadPhoto(uris[0]);
            } else {
                uploadDocument(uris[0], type);
            }
        }
    }

    /**
     * The adapter is given documents itself, which loadDocuments refills in place. The fragment
     * listens for open, share and delete events from its rows.
     */
    private void setupDocumentsList() {
        documentsAdapter = new DocumentsAdapter(documents, context);
        documentsRecycler.setAdapter(documentsAdapter);
        LinearLayoutManager documentsLayoutManager = new LinearLayoutManager(context);
        documentsRecycler.setLayoutManager(documentsLayoutManager);
        documentsRecycler.setHasFixedSize(true);
        documentsRecycler.setItemViewCacheSize(20);
        documentsRecycler.setDrawingCacheEnabled(true);
        documentsRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        documentsAdapter.setListener(this);
    }

    /**
     * Photos scroll horizontally. The adapter shares the photos list object and reports to this
     * fragment as its PhotoListener.
     */
    private void setupPhotosList() {
        photosAdapter = new MaintenancePhotoAdapter(photos, context);
        photosRecycler.setAdapter(photosAdapter);
        LinearLayoutManager photosLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        photosRecycler.setLayoutManager(photosLayoutManager);
        photosRecycler.setHasFixedSize(true);
        photosAdapter.setListener(this);
    }


    /**
     * Opens the picker dialog. Picked URIs come back through onImagesPicked into handleFilePicked,
     * and any failure to show it is only logged.
     */
    private void showFileDialog() {
        try {
            ImagePickerDialog imagePickerDialog = new ImagePickerDialog();

            imagePickerDialog.setListener(new ImagePickerDialog.ImagePickerListener() {
                @Override
                public void onImagesPicked(Uri[] uris) {
                    if (uris != null) {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + " onFinishDialogWithUri OK");
                        handleFilePicked(uris);

                    } else
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + " onFinishDialogWithUri null");
                }
            });

            imagePickerDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            imagePickerDialog.show(getParentFragmentManager(), "FileDialogFragment");
        }
        catch (Exception ex)
        {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".loadFileDialogFragment() Exception: " + ex.getMessage());
        }
    }

    /**
     * Opens the downloaded file from Downloads through the FileProvider.
     */
    private void openFile(String fileName) {
        try {
            // A null or empty name cannot match a downloaded file, so the method stops with an
            // error toast.
            if (fileName == null || fileName.equals("")) {
                Toast.makeText(context, getString(R.string.error_opening_file), Toast.LENGTH_LONG).show();
                return;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS),
                    fileName);
            if (file.exists()) {
                // The file is shared through the FileProvider authority, with
                // FLAG_GRANT_READ_URI_PERMISSION, because other apps cannot read a raw file path.
                Uri uriToFile = FileProvider.getUriForFile(context, OxsManager.fileProviderAuthority, file);
                String type = context.getContentResolver().getType(uriToFile);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uriToFile, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.error_opening_file_not_exist), Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, getString(R.string.error_opening_file_no_app), Toast.LENGTH_LONG).show();
            OxsUtils.log(OxsUtils.LogLevel.ERROR, e.getMessage());
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.error_opening_file), Toast.LENGTH_LONG).show();
            OxsUtils.log(OxsUtils.LogLevel.ERROR, e.getMessage());
        }
    }

    /**
     * The response's files go into the task this screen was given, which the task screen hands on
     * again, so coming back shows what was saved.
     */
    private void onDocumentsReloaded(Task responseMaintenance, String msg) {
        takeFiles(responseMaintenance);
        loadDocuments();
        // Documents and photos share one empty-state title. It shows only when both lists are
        // empty, and the photos part is checked only when documents is empty.
        boolean documentsEmpty = updateEmptyState(documents, documentsRecycler, documentsTitleView);
        updateDocumentsAdapter(documents);

        // photosEmpty here means both lists are empty.
        boolean photosEmpty = documentsEmpty ? (photos == null || photos.isEmpty()) : false;
        emptyTitleView.setVisibility(photosEmpty ? View.VISIBLE : View.INVISIBLE);

        AppUtils.showMessageDialogFromActivity(getActivity(), msg, 2000, false);
    }

    /**
     * Refreshes the documents list and the shared empty title without reloading from the task. A
     * message dialog shows only when msg is not null.
     */
    private void updateDocumentsVisibility(String msg) {
        boolean documentsEmpty = updateEmptyState(documents, documentsRecycler, documentsTitleView);
        updateDocumentsAdapter(documents);

        boolean photosEmpty = documentsEmpty ? (photos == null || photos.isEmpty()) : false;
        emptyTitleView.setVisibility(photosEmpty ? View.VISIBLE : View.INVISIBLE);

        if (msg != null) {
            AppUtils.showMessageDialogFromActivity(getActivity(), msg, 2000, false);
        }
    }

    /**
     * Only images, budget and treatment are replaced. Other task fields, such as taskNumber and
     * buildingId, keep their local values.
     */
    private void takeFiles(Task responseMaintenance) {
        maintenance.images = responseMaintenance.images;
        maintenance.budget = responseMaintenance.budget;
        maintenance.treatment = responseMaintenance.treatment;
    }

    /**
     * The response is copied into maintenance before loadPhotos, because loadPhotos reads the
     * task, not the response.
     */
    private void onPhotosReloaded(Task responseMaintenance, String msg) {
        takeFiles(responseMaintenance);
        loadPhotos();
        updatePhotosVisibility(msg);
    }

    private void updatePhotosVisibility(String msg) {
        boolean photosEmpty = updateEmptyState(photos, photosRecycler, photosTitleView);
        updatePhotosAdapter(photos);

        // documentsEmpty here means both lists are empty, mirroring updateDocumentsVisibility.
        boolean documentsEmpty = photosEmpty ? (documents == null || documents.isEmpty()) : false;
        emptyTitleView.setVisibility(documentsEmpty ? View.VISIBLE : View.INVISIBLE);

        if (msg != null) {
            AppUtils.showMessageDialogFromActivity(getActivity(), msg, 2000, false);
        }
    }

    /**
     * Removes every entry whose isPrimary() is true from both lists, then refreshes both views. It
     * runs after any failed upload or resubmit through onError.
     */
    private void removeFailedItems() {
        Iterator<Task.Attachment> photoIterator = photos.iterator();
        while (photoIterator.hasNext()) {
            if (photoIterator.next().isPrimary()) {
                photoIterator.remove();
            }
        }
        Iterator<Attachment> documentIterator = documents.iterator();
        while (documentIterator.hasNext()) {
            if (documentIterator.next().isPrimary()) {
                documentIterator.remove();
            }
        }
        updatePhotosVisibility(null);
        updateDocumentsVisibility(null);
    }

    private void setToolbarTitle() {
        getActivity().setTitle(getString(R.string.detailed_maintenance_photos_and_documents_title));
    }

    /**
     * Shares the file that downloadFile saved in Downloads under selectedDocument.getUrl(). If the
     * file is not there, nothing happens.
     */
    private void shareFile() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        File fileToShare = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/" + selectedDocument.getUrl());
        if (fileToShare.exists()) {
            Uri uriToFile = FileProvider.getUriForFile(context, OxsManager.fileProviderAuthority, fileToShare);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
            sharingIntent.setType(context.getContentResolver().getType(uriToFile));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.generic_share_title)));
        }
    }

    /**
     * Queues a download of getPath() into the public Downloads folder, named by getUrl(), which is
     * the name openFile and shareFile look for. Completion arrives in downloadReceiver.
     */
    private void downloadFile() {
        try {
            String url = selectedDocument.getPath().trim();
            String fileName = "" + selectedDocument.getUrl();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Allows both Wi-Fi and mobile data, and shows a notification when the download
            // finishes.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.error_opening_file), Toast.LENGTH_LONG).show();
            OxsUtils.log(OxsUtils.LogLevel.ERROR, e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1000 is the request code used by shareDocument and openDocument. Only one
        // permission is requested, so grantResults[0] is its result.
        switch (requestCode) {
            case 1000: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // selectedDocument and downloadPending were set before the permission request,
                    // so the download and the receiver's open-or-share choice still work.
                    downloadFile();
                } else {
                    Toast.makeText(context,
                            getString(R.string.permission_error),
                            Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws if the receiver is not registered, and that exception is
            // swallowed here. onResume registers it again.
            if (downloadReceiver != null)
                context.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onTaskFileUploaded(Task.FileInfo file) {
        if (maintenance.images == null) {
            maintenance.images = new ArrayList<>();
        }
        List<String> before = new ArrayList<>(maintenance.images);
        maintenance.images.add(file.path);
        // getString needs the fragment to be attached. If the screen is gone, the path is added to
        // the task but not sent.
        if (isAdded()) {
            reloadAfterPhotoChange(before, getString(R.string.maintenance_budget_photo_added_success_msg));
        }
    }

    /**
     * Marks the download for sharing once DownloadManager reports completion. Below API 29,
     * without the storage permission, the download starts from onRequestPermissionsResult.
     */
    @Override
    public void shareDocument(Attachment attachment) {
        downloadPending = true;
        selectedDocument = attachment;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        }
        else {
            downloadFile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered for every finished DownloadManager download while the screen is resumed.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onShare(String mime, Uri url) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(mime);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, url);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.generic_share_title)));
    }

    @Override
    public void onOpen(String mime, Uri url) {
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(url, mime);
        startActivity(viewIntent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        facilityAndActionView = getView().findViewById(R.id.tvFacilityAndAction);
        taskNumberView = getView().findViewById(R.id.tvTaskNumber);
        addressView = getView().findViewById(R.id.tvBuildingAddress);
        dateView = getView().findViewById(R.id.tvDate);
        iconView = getView().findViewById(R.id.ivFacilityICon);
        photosRecycler = getView().findViewById(R.id.rvPhotos);
        documentsRecycler = getView().findViewById(R.id.rvDocuments);
        photosTitleView = getView().findViewById(R.id.tvPhotosTitle);
        documentsTitleView = getView().findViewById(R.id.tvDocumentsTitle);
        emptyTitleView = getView().findViewById(R.id.tvTitlesWhenEmpty);
        addButton = getView().findViewById(R.id.fabIcon);
        emptyTitleView.setVisibility(View.INVISIBLE);

        // Finds the drawable by its resource name. If no drawable has that name, getIdentifier
        // returns 0.
        int resID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        iconView.setImageResource(resID);
        addressView.setText(address);
        facilityAndActionView.setText(facilityAndAction);
        dateView.setText(date);
        // The task number shows only for service calls. Otherwise its view is removed from the
        // layout with GONE.
        if (maintenance != null && maintenance.serviceCall)
            taskNumberView.setText(maintenance.taskNumber);
        else
            taskNumberView.setVisibility(View.GONE);

        addButton.setOnClickListener(this);

        // photos
        loadPhotos();
        boolean photosEmpty = updateEmptyState(photos, photosRecycler, photosTitleView);
        setupPhotosList();
        // documents
        loadDocuments();
        boolean documentsEmpty = updateEmptyState(documents, documentsRecycler, documentsTitleView);
        setupDocumentsList();

        // The shared empty title is hidden at the start of this method and shows only when both
        // lists are empty.
        if (photosEmpty && documentsEmpty) emptyTitleView.setVisibility(View.VISIBLE);

        setToolbarTitle();
        AppUtils.logActivity(getActivity(), this.getClass().getSimpleName());
    }

    @Override
    public void openDocument(Attachment attachment) {
        downloadPending = false;
        selectedDocument = attachment;
        if (attachment.getPath() != null) {
            // Below API 29, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
            // The download then starts from onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            } else {
                downloadFile();
            }
        }
    }

    @Override
    public void onError(ApiError error) {
        Toast.makeText(context, context.getString(R.string.error_uploading_file), Toast.LENGTH_LONG).show();
        removeFailedItems();
    }

    /**
     * A failed resubmit: the changed list gets back its entries from before the change, and the
     * rest is done as for a failed upload.
     */
    private <T> void restore(List<T> list, List<T> before, ApiError error) {
        // Works on the live list inside the task, so the task itself goes back to its state from
        // before the change.
        list.clear();
        list.addAll(before);
        onError(error);
    }

    @Override
    public void onNegativeClicked() {

    }

    @Override
    public void onDelete(Task.Attachment attachment) {
        selectedDocument = null;
        selectedPhoto = attachment;
        AppUtils.showConfirmDialog(
                getActivity(),
                getString(R.string.maintenance_delete_photo_title),
                getString(R.string.maintenance_sure_to_delete_photo_msg),
                getString(R.string.generic_yes),
                getString(R.string.generic_no),
                MaintenancePhotosDocumentsFragment.this);
    }

    @Override
    public void onFileUploaded(Task.FileInfo file) {
        // Assumes maintenance.treatment exists. Only its files list is created here.
        if (maintenance.treatment.files == null) {
            maintenance.treatment.files = new ArrayList<>();
        }
        List<Task.FileInfo> before = new ArrayList<>(maintenance.treatment.files);
        maintenance.treatment.files.add(file);
        if (isAdded()) {
            reloadAfterTreatmentChange(before, getString(R.string.maintenance_document_added_success_msg));
        }
    }

    @Override
    public void onClick(View v) {
        // The add button is the only view registered with this listener.
        if (v.getId() == addButton.getId()) {
            showFileDialog();
        }
    }

    @Override
    public void deleteDocument(Task.Attachment attachment) {
        // Clears selectedPhoto so that onPositiveClicked takes the document branch.
        selectedPhoto = null;
        selectedDocument = attachment;
        AppUtils.showConfirmDialog(
                getActivity(),
                getString(R.string.maintenance_delete_document_title),
                getString(R.string.maintenance_sure_to_delete_document_msg),
                getString(R.string.generic_yes),
                getString(R.string.generic_no),
                MaintenancePhotosDocumentsFragment.this);
    }

    @Override
    public void onPositiveClicked() {
        // The photo branch is checked first. onDelete and deleteDocument each clear the other
        // field, so only the latest choice is set.
        if (selectedPhoto != null) {
            deletePhoto();
        } else if (selectedDocument != null) {
            deleteDocument();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved for later use in callbacks and in the download receiver.
        context = getContext();

        Bundle arguments = getArguments();
        if (arguments != null) {
            try {
                address = arguments.getString(MaintenanceTaskFragment.KEY_BUILDING_ADDRESS);
                facilityAndAction = arguments.getString(MaintenanceTaskFragment.KEY_FACILITY_TITLE);
                date = arguments.getString(MaintenanceTaskFragment.KEY_TASK_DATE);
                iconName = arguments.getString(MaintenanceTaskFragment.KEY_FACILITY_ICON_NAME);
                // The task comes as a Serializable argument. The upload, delete and reload steps
                // change this copy, and the onDocumentsReloaded comment says the task screen hands
                // it on again.
                maintenance = (Task) arguments.getSerializable(MaintenanceTaskFragment.KEY_MAINTENANCE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callbacks given at setup do nothing. Each upload and submit call here passes its own
        // callback instead.
        apiClient = OxsManager.initialize(
                context,
                true,
                new ApiCallback() {
                    @Override
                    public void onEvent(JSONObject jsonObject) {

                    }

                    @Override
                    public void onError(ApiError error) {

                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container.
        View view = layoutInflater.inflate(R.layout.fragment_maintenance_documents, viewGroup, false);
        getArguments();
        return view;
    }
}
