/*
 * Shows a dialog offering three ways to get one URI: the system document picker, the image
 * gallery, or a full-size camera photo written to a new file shared through FileProvider. Taps on
 * the rows reach onClick, and the camera and file routes first check runtime permissions; if any
 * are missing they request them and resume from onRequestPermissionsResult. Every picker reports
 * back to onActivityResult, which stores a one-element array in selectedUris and dismisses the
 * dialog. onDismiss then passes selectedUris to the listener. context is taken in onCreate and
 * used later by file creation and toasts.
 */
package il.co.lordezo.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import il.co.lordezo.manager_app.R;

public class ImagePickerDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set from getContext() in onCreate, so createImageFile, takePhotoFromCamera and the toasts
     * rely on onCreate having run first.
     */
    private Context context;
    private ImagePickerListener listener;
    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT; the camera writes the full-size image
     * there, and case 202 of onActivityResult returns this URI rather than anything in the result
     * intent.
     */
    private Uri cameraImageUri;
    /**
     * Temporary JPEG file made by createImageFile that backs cameraImageUri.
     */
    private File photoFile;
    /**
     * Stays null until a picker returns a result, so a dialog closed without a choice reports null
     * to the listener.
     */
    private Uri[] selectedUris = null;
    /**
     * True by default; when false, onViewCreated hides the file-picker row and sets the shorter
     * title.
     */
    private Boolean galleryAllowed = true;

    /**
     * The framework recreates fragments through this constructor, so after recreation
     * galleryAllowed is back to true.
     */
    public ImagePickerDialog() { }

    public ImagePickerDialog(Boolean galleryAllowed) {
        this.galleryAllowed = galleryAllowed;
    }

    /**
     * Called from onDismiss with either a one-element array or null.
     */
    public interface ImagePickerListener {
        void onImagesPicked(Uri[] selectedUris);
    }

    // Launch document picker for files
    private void launchDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        // Request codes 201, 202 and 203 must stay in step with the cases in onActivityResult.
        startActivityForResult(intent, 201);
    }

    // Launch gallery picker for photos
    private void launchGalleryPicker() {
        // ACTION_PICK over the external images collection; the picked item's URI comes back in
        // data.getData() under code 203.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 203);
    }

    // Create local image file
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has second resolution, but createTempFile adds random characters between
        // this prefix and ".jpg", so two photos taken in the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific pictures folder. If it is null, createTempFile falls back to the default
        // temporary directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        String mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    // Check runtime permissions for camera photo
    private void checkCameraPermission() {
        // Below API 23 the camera permission is granted at install time, so the photo is taken at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 23
            boolean hasCameraPermission = (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (hasCameraPermission) {
                takePhotoFromCamera(); // Get full photo from camera.
            } else {
                // Code 100 matches the camera case in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100); // Ask for permissions.
            }
        } else {
            takePhotoFromCamera(); // Get full photo from camera.
        }
    }

    // Check runtime permissions for storage; from Android 10 the document picker needs none, and
    // from Android 13 these permissions are never granted.
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Android 23 to 28
            boolean hasReadPermission = false;
            boolean hasWritePermission = false;
            // Collects only the permissions still denied. For example, read granted and write
            // denied gives {WRITE_EXTERNAL_STORAGE}; both denied gives both entries.
            String[] permissions = {};
            int readPermissionCheck = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermissionCheck == PackageManager.PERMISSION_DENIED) {
                hasReadPermission = false;
                int writePermissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writePermissionCheck == PackageManager.PERMISSION_DENIED) {
                    hasWritePermission = false;
                    permissions = new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                } else {
                    hasWritePermission = true;
                    permissions = new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };
                }
            } else {
                hasReadPermission = true;
                int writePermissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writePermissionCheck == PackageManager.PERMISSION_DENIED) {
                    hasWritePermission = false;
                    permissions = new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                } else {
                    hasWritePermission = true;
                }
            }
            // The picker opens at once only when both permissions are held. Otherwise onRequestPermissionsResult opens it
            // under code 102, once every requested permission is granted.
            if (hasReadPermission && hasWritePermission) {
                launchDocumentPicker();
            } else {
                // The same 102 code is checked in onRequestPermissionsResult, which opens the
                // picker only when every entry in grantResults is granted.
                requestPermissions(permissions, 102); // Ask for permissions.
            }
        } else {
            launchDocumentPicker();
        }
    }

    // Take full size photo from camera
    private void takePhotoFromCamera() {
        // Without a camera this method does nothing, and no message is shown.
        if (OxsUtils.hasCamera(context)) {
            // Create the Intent for Image Capture.
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePhotoIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    // On IOException the error is only logged and photoFile keeps its previous
                    // value.
                    photoFile = createImageFile();
                } catch (IOException e) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".takeFullPhotoFromCamera() IOException: " + e.getMessage());
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority passed here is OxsManager.fileProviderAuthority. getUriForFile
                    // throws if no provider is declared under that authority.
                    cameraImageUri = FileProvider.getUriForFile(context, OxsManager.fileProviderAuthority, photoFile);
                    // With EXTRA_OUTPUT set, the camera saves the full-size picture to the file
                    // instead of returning a thumbnail.
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // Code 202 is the camera case in onActivityResult.
                    startActivityForResult(takePhotoIntent, 202);
                }
            } else {
                // Reached when no installed activity handles ACTION_IMAGE_CAPTURE.
                String word = getString(R.string.noCameraApp);
                Toast.makeText(context, word, Toast.LENGTH_SHORT).show();
                OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".takeFullPhotoFromCamera(): takePictureIntent.resolveActivity(context.getPackageManager()) IS null)");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) { // Handle the data
        // Request codes other than 100 and 102 are ignored.
        switch (requestCode) {
            case 100: // Receive permission result for camera
                // An empty grantResults, as when the request is interrupted, is treated like a
                // denial and nothing is launched.
                if (grantResults.length > 0) {
                    boolean cameraPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraPermissionGranted) {
                        takePhotoFromCamera();
                    }
                }
                break;
            case 102: // Receive permission result for storage
                if (grantResults.length > 0) {
                    boolean hasAllPermissions = true;
                    // Every result must be granted. For example, {GRANTED, DENIED} leaves
                    // hasAllPermissions false and the picker stays closed.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            hasAllPermissions = false;
                        }
                    }

                    if (hasAllPermissions) {
                        launchDocumentPicker();
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { // UI
        super.onViewCreated(view, savedInstanceState);

        // Each option has a text and an icon that share this fragment as listener; onClick tells
        // them apart by view id.
        TextView documentPicker = view.findViewById(R.id.pickFileText);
        documentPicker.setOnClickListener(this);
        ImageView documentPickerIcon = view.findViewById(R.id.pickFileIcon);
        documentPickerIcon.setOnClickListener(this);
        // With the file option hidden, only gallery and camera stay visible, and the title is
        // swapped to match.
        if (!galleryAllowed) {
            documentPicker.setVisibility(View.GONE);
            documentPickerIcon.setVisibility(View.GONE);
            TextView title = view.findViewById(R.id.pickerTitle);
            String word = getString(R.string.pickerTitleWithoutFiles);
            title.setText(word);
        }
        TextView galleryPicker = view.findViewById(R.id.pickGalleryText);
        galleryPicker.setOnClickListener(this);
        ImageView galleryPickerIcon = view.findViewById(R.id.pickGalleryIcon);
        galleryPickerIcon.setOnClickListener(this);
        TextView takePhoto = view.findViewById(R.id.takePhotoText);
        takePhoto.setOnClickListener(this);
        ImageView takePhotoImage = view.findViewById(R.id.takePhotoIcon);
        takePhotoImage.setOnClickListener(this);
    }

    /**
     * Must be set before the dialog is dismissed, or onDismiss has no one to report to.
     */
    public void setListener(ImagePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of a picker leaves selectedUris as it was.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 201: // Get file from android document picker
            // Codes 201 and 203 share this branch because both pickers return a single URI in
            // data.getData().
            case 203: // Get photo from android gallery picker
                try {
                    // When data is null nothing is stored and the dialog stays open.
                    if (data != null) {
                        Uri selectedUri = data.getData();
                        try {
                            // If getData() returns null, the array still holds one null element,
                            // which is what the listener receives.
                            selectedUris = new Uri[]{selectedUri};
                            dismiss();
                        } catch (Exception e) {
                            String word = getString(R.string.pickFailed);
                            Toast.makeText(context, word, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".onActivityResult(): " + e.getMessage());
                    dismiss();
                }
                break;
            case 202: // Full photo from camera
                try {
                    // Uses the URI created before launch, since the camera wrote the image to that
                    // file.
                    selectedUris = new Uri[]{cameraImageUri};
                    dismiss();
                } catch (Exception e) {
                    OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".onActivityResult(): " + e.getMessage());
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Camera access goes through the permission check first; the gallery branch launches
        // without any check.
        if (id == R.id.takePhotoText || id == R.id.takePhotoIcon) { // Take photo from camera
            checkCameraPermission(); // Check permissions and take photo from camera.
        } else if (id == R.id.pickFileText || id == R.id.pickFileIcon) { // Pick file from document picker
            checkStoragePermission(); // Check permissions and pick file from document picker.
        } else if (id == R.id.pickGalleryText || id == R.id.pickGalleryIcon) { // Pick photo from gallery
            launchGalleryPicker(); // Pick photo from gallery.
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including back press or touching outside, so the listener may
        // receive null or a value from an earlier pick.
        if (listener != null) {
            listener.onImagesPicked(selectedUris);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, so the title bar is dropped
        // here, before the view is inflated and attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // attachToRoot is false because DialogFragment places the returned view in its own window.
        View view = inflater.inflate(R.layout.dialog_image_picker, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
