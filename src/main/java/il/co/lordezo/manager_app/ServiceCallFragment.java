/*
 * Collects and submits a new service call for one building. The building either arrives preset in
 * the fragment arguments or is picked from the session's company list. Picking it fetches that
 * building's metadata, which fills the location, facility type, facility and urgency spinners and
 * picks the current user as the default reporter. Personnel and the reporter are chosen on a
 * separate picker screen that calls back into this fragment. Photos are shown locally, uploaded,
 * and kept as server paths. On save, the form is validated and a Task is posted, built from the
 * stored spinner indices, which are looked up in the same metadata lists the spinners were filled
 * from. The fragment instance outlives its view while a picker screen is on top, so onViewCreated
 * rebuilds the reporter card, personnel list, photos and date from fields that survive.
 */
package il.co.lordezo.manager_app;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import network.ApiError;
import network.MetadataCallback;

import org.json.JSONObject;

import callbacks.ApiCallback;
import callbacks.FileUploadCallback;
import callbacks.TaskCallback;

import app.api.ApiPaths;
import app.billing.Payee;
import app.billing.Task;
import app.billing.TaskSummary;
import app.listeners.PhotoListener;
import app.listeners.TaskListener;
import app.ui.BuildingFragment;
import app.ui.MaintenancePhotoAdapter;
import app.ui.MaintenanceSpinnerAdapter;

import il.co.lordezo.core.ImagePickerDialog;
import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;

/**
 * Acts as the listener for its own spinners, clicks, the personnel and reporter picker, the
 * personnel rows, the photo strip and file uploads, so every callback updates the shared fields
 * below.
 */
public class ServiceCallFragment extends Fragment implements OxsManagerCustomSpinner.SpinnerSelectionListener, View.OnClickListener, PersonnelOrReporterFragment.SubmitListener, PersonnelAdapter.PersonnelListener, ConfirmDialogFragment.ConfirmDialogListener, PhotoListener, FileUploadCallback {
    private OxsManagerCustomSpinner addressSpinner;
    /**
     * The first entry is the "choose building" prompt, so spinner position p stands for session
     * company p - 1.
     */
    private List<String> buildingNames;
    private ImageView locationArrow;
    private OxsManagerCustomSpinner locationSpinner;
    private List<String> locationNames;
    /**
     * Joined with each uploaded server path in rebuildPhotoItems to form the URL the photo strip
     * loads.
     */
    private String photoBaseUrl = OxsUtils.BASE_URL + "/api" + ApiPaths.maintenancePath;
    private ConstraintLayout mainLayout;
    private View addressSection;
    private View locationSection;
    private View facilityTypeSection;
    private OxsManagerCustomSpinner facilityTypeSpinner;
    private ImageView addReporterButton;
    private View builtInAddressView;
    private List<String> facilityTypeNames;
    private ImageView facilityTypeArrow;
    private View facilitySection;
    private OxsManagerCustomSpinner facilitySpinner;
    private List<String> facilityNames;
    private ImageView facilityArrow;
    private View urgencySection;
    private OxsManagerCustomSpinner urgencySpinner;
    private List<String> urgencyNames;
    private ImageView urgencyArrow;
    private PersonnelAdapter personnelAdapter;
    private View reporterSection;
    private View addPersonnelView;
    private ImageView addPersonnelButton;
    private View addressSpinnerView;
    private RecyclerView personnelRecyclerView;
    private CalendarView calendarView;
    /**
     * Set only by the one-argument constructor; stays null when the no-argument constructor is
     * used, and is then skipped after a save.
     */
    public TaskListener taskListener;
    private TextView detailsDateText;
    /**
     * Read from a string array resource in onViewCreated and handed to every PersonnelAdapter
     * built in setupPersonnelList.
     */
    private String[] personnelTypes;
    private EditText descriptionEdit;
    private View destinationDateView;
    private ImageView addPhotoButton;
    private FloatingActionButton saveButton;
    private MaintenancePhotoAdapter photosAdapter;
    private OxsManager serviceCallApi;
    private View locationSpinnerView;
    private TextView locationTitleText;
    private TextView addressTitleText;
    private TextView facilityTypeTitleText;
    private View facilityTypeSpinnerView;
    private TextView facilityTitleText;
    private View facilitySpinnerView;
    private TextView urgencyTitleText;
    private View urgencySpinnerView;
    private View addReporterView;
    private TextView addReporterTitleText;
    private TextView addPersonnelTitleText;
    /**
     * Zero-padded day.month.year text written by the calendar listener; saveServiceCall parses it
     * with the matching "dd.MM.yyyy" pattern, and null sends no execution date.
     */
    private String selectedDate;
    private Context context;
    /**
     * Options for the selected building, taken from the arguments or from the getTaskMetadata
     * reply; every spinner list and every index lookup reads it.
     */
    private Task.Options metaData;
    /**
     * Set as soon as a building index is chosen, before the metadata reply arrives; a non-null
     * value unlocks the other form controls in onClick.
     */
    private Payee selectedBuilding;
    /**
     * Personnel picks grouped into responsible, handling and provider lists; null until the first
     * pick, and set back to null by refreshPersonnel when the last one is removed.
     */
    private Task.Assignment serviceCallExtras;
    /**
     * Flat list derived from serviceCallExtras, where type 0 is responsible, 1 is handling and 2
     * is provider; the adapter and buildPersonnelRequest both read it.
     */
    private List<Task.Detail> personnelList;
    /**
     * Null until a default or picked reporter is set, and again after the card is deleted;
     * validateForm refuses to save while it is null.
     */
    private Task.Service.ServiceCallData.Reporter selectedReporter;
    private RecyclerView photosRecyclerView;
    /**
     * Display list for the photo strip, rebuilt from photoPaths, except for the moment between
     * adding a local preview and the upload result.
     */
    private List<Task.Attachment> photoItems;
    /**
     * Server paths of the uploaded photos, in upload order; sent as the task's images on save.
     */
    private List<String> photoPaths;
    private TextView builtInAddressText;
    /**
     * Set when the user deletes the reporter card, so a rebuilt view does not add the default
     * reporter back.
     */
    private boolean reporterCleared = false;
    /**
     * The five indices start at 0 as Java int fields and are set in onSpinnerItemSelected; the
     * building index is the spinner position minus one for the prompt.
     */
    private int selectedBuildingIndex;
    private int selectedLocationIndex;
    private int selectedFacilityTypeIndex;
    private int selectedFacilityIndex;
    private int selectedUrgencyIndex;

    /**
     * The platform re-creates fragments through a public no-argument constructor; such an instance
     * has no taskListener.
     */
    public ServiceCallFragment() {

    }

    public ServiceCallFragment(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * A horizontal strip bound to the current photoItems object; later updates go through
     * updatePhotosAdapter, and photo taps and deletions come back through the PhotoListener
     * methods here.
     */
    private void setupPhotosList() {
        photosAdapter = new MaintenancePhotoAdapter(photoItems, context);
        photosRecyclerView.setAdapter(photosAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        photosRecyclerView.setLayoutManager(layoutManager);
        photosRecyclerView.setHasFixedSize(true);
        photosAdapter.setListener(this);
    }

    /**
     * Opens the image picker as a dialog; picked URIs go to onFilesPicked, a null result is only
     * logged, and any exception while building or showing the dialog is logged instead of thrown.
     */
    private void showFileDialog() {
        try {
            ImagePickerDialog fragment = new ImagePickerDialog(false);

            fragment.setListener(new ImagePickerDialog.ImagePickerListener() {
                @Override
                public void onImagesPicked(Uri[] uris) {
                    if (uris != null) {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + " onFinishDialogWithUri OK");
                        onFilesPicked(uris);
                    } else {
                        OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + " onFinishDialogWithUri null");
                    }
                }
            });
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            fragment.show(this.getFragmentManager(), "FileDialogFragment");
        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".loadFileDialogFragment() Exception: " + e.getMessage());
        }

    }


    /**
     * Replaces the content frame with the picker in reporter mode and pushes it on the back stack,
     * so back returns here; the choice arrives through submit, and this view is then rebuilt by
     * onViewCreated.
     */
    private void openAddReporter() {
        Fragment newFragment;
        Bundle args = new Bundle();
        args.putSerializable("metaData", metaData);
        newFragment = new PersonnelOrReporterFragment(this, true, false);
        newFragment.setArguments(args);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .addToBackStack("AddServiceCallReporterFragment")
                .commit();
    }

    /**
     * Opens the personnel picker with the current metadata. Picks come back through
     * onResponsiblePartySelected, onHandlerPartySelected and onProviderSelected.
     */
    private void openAddPersonnel() {
        Fragment newFragment;
        Bundle args = new Bundle();
        args.putSerializable("metaData", metaData);
        newFragment = new PersonnelOrReporterFragment(this, false);
        newFragment.setArguments(args);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .addToBackStack("AddServiceCallReporterFragment")
                .commit();
    }


    /**
     * Refreshes the strip from photoItems, which happens about 100 ms later through
     * updatePhotosAdapter; the dialog appears only when a message is given.
     */
    private void showPhotoMessage(String msg) {
        updatePhotosAdapter(photoItems);
        if (msg != null) {
            AppUtils.showMessageDialogFromActivity(getActivity(), msg, 2000, false);
        }
    }


    /**
     * Returns a new bitmap; uploadPhoto passes -90, which turns it counter-clockwise, so a
     * 1080x1920 portrait comes back 1920x1080.
     */
    private Bitmap rotateBitmap(Bitmap bitmapSrc, float degrees) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degrees);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight(), matrix, true);
    }


    /**
     * Clones the layout's current constraints, attaches one side of one view to a side of another
     * with zero margin, and applies the result. It is used to pull a section up under whichever
     * view is now visible above it.
     */
    private void applyConstraint(int toBeConnectedViewID, int toBeConnectedSide, int connectedToViewID, int connectedToSide, View view, int mainConstraintVerticalMargin) {
        ConstraintSet set = new ConstraintSet();
        set.clone(mainLayout);
        set.connect(toBeConnectedViewID, toBeConnectedSide, connectedToViewID, connectedToSide, 0);
        set.applyTo(mainLayout);
    }


    /**
     * Looks up the signed-in user's id among the metadata users and wraps the first match as a
     * reporter of entity "company". If no user matches, defaultUser stays null when the reporter
     * is built.
     */
    private void selectDefaultReporter() {
        Task.Contact defaultUser = null;
        String userId = OxsManager.getUserInfo().getUserId();
        for(Task.Contact user : metaData.getUsers()) {
            if(user.id.equals(userId)) {
                defaultUser = user;
                break;
            }
        }
        // showReporterCard needs the view to exist, so this is only reached from onViewCreated or
        // from the metadata reply.
        selectedReporter = new Task.Service.ServiceCallData.Reporter(defaultUser, "company");
        showReporterCard();
    }

    /**
     * Needs serviceCallExtras to be non-null; callers reach it only after a pick or with existing
     * picks. The list object is reused rather than replaced, so an adapter holding it sees the new
     * rows. For example, one responsible party and two providers give types [0, 2, 2].
     */
    private void rebuildPersonnelList() {
        if (personnelList != null) {
            personnelList.clear();
        } else {
            personnelList = new ArrayList<>();
        }
        List<Task.Assignment.Responsible> responsibles = serviceCallExtras.responsible;
        if (responsibles != null && !responsibles.isEmpty()) {
            for (Task.Assignment.Responsible responsible : responsibles) {
                Task.Assignment.Responsible.ResponsibleParty contact = responsible.party;
                personnelList.add(new Task.Detail(0, contact.id, contact.name, contact.phone, null, contact.email));
            }
        }
        List<Task.Assignment.Handling> handlings = serviceCallExtras.handling;
        if (handlings != null && !handlings.isEmpty()) {
            for (Task.Assignment.Handling handling : handlings) {
                Task.Assignment.Handling.HandlerParty contact = handling.party;
                personnelList.add(new Task.Detail(1, contact.id, contact.name, contact.phone, null, contact.email));
            }
        }
        List<Task.Assignment.Provider> providers = serviceCallExtras.provider;
        if (providers != null && !providers.isEmpty()) {
            for (Task.Assignment.Provider provider : providers) {
                Task.Contact contact = provider.contact;
                personnelList.add(new Task.Detail(2, contact.id, contact.name, contact.phone, null, contact.email));
            }
        }
    }

    /**
     * Fills the card from selectedReporter, gathers every view that must not show into one list,
     * and hides them all in a single pass. The email, WhatsApp and phone buttons are always
     * hidden, and the extra section starts hidden until the card is tapped.
     */
    private void showReporterCard() {
        reporterSection.setVisibility(View.VISIBLE);
        final List<View> invisibleViews = new ArrayList<>();
        View extraSection = reporterSection.findViewById(R.id.clExtra);
        final ImageView menuButton = reporterSection.findViewById(R.id.ivMenu);
        final ImageView emailButton = reporterSection.findViewById(R.id.ivEmail);
        invisibleViews.add(emailButton);
        final ImageView whatsAppButton = reporterSection.findViewById(R.id.ivWhatsApp);
        invisibleViews.add(whatsAppButton);
        final ImageView phoneButton = reporterSection.findViewById(R.id.ivPhone);
        invisibleViews.add(phoneButton);

        TextView personnelTypeText = reporterSection.findViewById(R.id.tvPersonnelType);
        TextView personnelNameText = reporterSection.findViewById(R.id.tvPersonnelName);
        TextView phoneText1 = reporterSection.findViewById(R.id.tvPhone1);
        TextView phoneText2 = reporterSection.findViewById(R.id.tvPhone2);
        TextView emailText = reporterSection.findViewById(R.id.tvEmail);
        String type = "";
        // The label shown is that of the first reporter type whose value equals the reporter's
        // entity; with no match, the type line stays blank.
        for (Task.Option t : metaData.getReporterTypes()) {
            if (t.getValue().equals(selectedReporter.entity)) {
                type = t.getLabel();
                break;
            }
        }

        personnelTypeText.setText(type);

        personnelNameText.setText(selectedReporter.name);
        // The mobile number takes the first slot and the landline the second. With no mobile, the
        // landline moves up to the first slot. A field holding the literal text "null" counts as
        // missing, the same as a null reference.
        if (selectedReporter.mobilePhone != null && !selectedReporter.mobilePhone.equals("null")) {
            phoneText1.setText(selectedReporter.mobilePhone);
            if (selectedReporter.phone != null && !selectedReporter.phone.equals("null")) {
                phoneText2.setText(selectedReporter.phone);
            } else {
                invisibleViews.add(phoneText2);
            }
        } else {
            if (selectedReporter.phone != null && !selectedReporter.phone.equals("null")) {
                phoneText1.setText(selectedReporter.phone);
            } else {
                invisibleViews.add(phoneText1);
            }
            invisibleViews.add(phoneText2);
        }
        if (selectedReporter.email != null && !selectedReporter.email.equals("null")) {
            emailText.setText(selectedReporter.email);
        } else {
            invisibleViews.add(emailText);
        }
        // hide add a row button
        invisibleViews.add(addReporterButton);
        invisibleViews.add(addReporterView);
        invisibleViews.add(extraSection);
        setViewsVisible(invisibleViews, false);
        reporterSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extraSection.setVisibility(extraSection.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(context, menuButton);
                //inflating menu from xml resource
                popup.inflate(R.menu.action_options_delete_only_menu);
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                hideReporterCard();
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                //displaying the popup
                popup.show();
            }
        });
        // With the card showing, the personnel title is pinned under the card rather than under
        // the add-reporter row.
        applyConstraint(R.id.tvPersonnelTitle, ConstraintSet.TOP, R.id.clReporter, ConstraintSet.BOTTOM, getView().findViewById(R.id.tvPersonnelTitle), 16);
    }


    /**
     * Each spinner is filled from the same metadata list its index is later looked up in: location
     * from floors, facility type from facility categories, facility from facilities. Keep these
     * pairs in step with saveServiceCall.
     */
    private void loadSpinners() {
        // The lists are built fresh from metaData each call; with no metadata they come back empty
        // and the spinners have nothing to show.
        locationNames = locationNamesList();
        facilityTypeNames = facilityTypeNamesList();
        facilityNames = facilityNamesList();
        urgencyNames = urgencyNamesList();
        try {
            // Each list is an ArrayList built by the *NamesList methods, which is what the raw
            // cast to ArrayList relies on. Any exception from spinner setup is printed, and the
            // remaining spinners in this block are then skipped.
            locationSpinner.setupWithData(context, -1, locationNames,
                    new MaintenanceSpinnerAdapter(context, (ArrayList) locationNames, -1), this);
            urgencySpinner.setupWithData(context, -1, urgencyNames,
                    new MaintenanceSpinnerAdapter(context, (ArrayList) urgencyNames, -1), this);
            facilitySpinner.setupWithData(context, -1, facilityNames,
                    new MaintenanceSpinnerAdapter(context, (ArrayList) facilityNames, -1), this);
            facilityTypeSpinner.setupWithData(context, -1, facilityTypeNames,
                    new MaintenanceSpinnerAdapter(context, (ArrayList) facilityTypeNames, -1), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Arrows switch to the enabled drawable even if setup failed; this only changes their
        // look.
        setArrowsEnabled(true);
    }

    private void setActionBarTitle() {
        getActivity().setTitle(getString(R.string.service_call_open_service_call_title));
    }

    /**
     * Hiding uses GONE, so hidden views give up their space in the layout.
     */
    private void setViewsVisible(List<View> viewArray, boolean visible) {
        for (View v : viewArray) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("ResourceAsColor")
    private void showToast(String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * Called after every pick and delete. updatePersonnelVisibility returns true for an empty
     * list, so the adapter is only updated when there are rows. An empty list drops
     * serviceCallExtras to null, shows the add row again, and pins the photos title under it.
     */
    private void refreshPersonnel() {
        rebuildPersonnelList();
        if(!updatePersonnelVisibility(personnelList)) {
            updatePersonnelAdapter(personnelList);
        }
        if(personnelList.size() == 0) {
            serviceCallExtras = null;
            addPersonnelView.setVisibility(View.VISIBLE);
            personnelRecyclerView.setVisibility(View.GONE);
            applyConstraint(R.id.tvPhotosTitle, ConstraintSet.TOP, R.id.clAddPersonnel, ConstraintSet.BOTTOM, getView().findViewById(R.id.tvPhotosTitle), 16);
        }


    }

    /**
     * Shows the photo locally at once, then uploads it. The server path arrives later through
     * onTaskFileUploaded.
     */
    private void uploadPhoto(Uri uri) {
        Bitmap bitmap = null;
        // The display name is read from the content resolver first and sent as the upload's file
        // name.
        String displayName = queryDisplayName(context.getContentResolver(), uri);
        try {
            // A read failure leaves bitmap null, which the next check turns into an error toast
            // and an early return.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            Toast.makeText(context, getString(R.string.error_uploading_file), Toast.LENGTH_LONG).show();
            return;
        }
        // rotate portrait images to landscape
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Only images strictly taller than wide are turned; square and landscape images keep their
        // orientation.
        if (height > width) {
            bitmap = rotateBitmap(bitmap, -90f);
        }

        Task.Attachment newPhoto = new Task.Attachment("images", bitmap);
        if(photoItems == null) {
            photoItems = new ArrayList<>();
        }
        // Added before the upload so the user sees it at once. onTaskFileUploaded later rebuilds
        // photoItems from photoPaths, replacing this local bitmap entry.
        photoItems.add(newPhoto);
        showPhotoMessage(null);

        // A null or empty data URL means encoding failed.
        String dataUrl = OxsUtils.bitmapToDataUrl(OxsUtils.halveBitmap(bitmap));
        if (dataUrl != null && dataUrl.length() > 0) {
            // The reply comes back to this fragment as a FileUploadCallback: onTaskFileUploaded on
            // success, onError on failure.
            serviceCallApi.uploadTaskFile(true, null, displayName, true, dataUrl, this);
        } else {
            // The last entry is the preview added above, since nothing else appends between those
            // steps, so removing it undoes the preview.
            photoItems.remove(photoItems.size() - 1);
            showPhotoMessage(null);
            Toast.makeText(context, getString(R.string.error_uploading_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the building, then the reporter, then the description, and shows only the first
     * failure as a dialog. A description of spaces alone passes, because only zero length is
     * rejected.
     */
    private boolean validateForm() {
        boolean isNotEmpty = true;
        FragmentManager fragmentManager;
        if (selectedBuilding == null) {
            isNotEmpty = false;
            fragmentManager = this.getParentFragmentManager();
            AppUtils.showMessageDialogFromFragment(fragmentManager, getString(R.string.service_call_building_is_a_must_field_msg), 2000, true);
        } else if (selectedReporter == null) {
            isNotEmpty = false;
            fragmentManager = this.getParentFragmentManager();
            AppUtils.showMessageDialogFromFragment(fragmentManager, getString(R.string.service_call_reported_by_is_a_must_field_msg), 2000, true);
        } else {
            String description = descriptionEdit.getText().toString();
            if (description == null || description.length() == 0) {
                isNotEmpty = false;
                fragmentManager = this.getParentFragmentManager();
                AppUtils.showMessageDialogFromFragment(fragmentManager, getString(R.string.service_call_description_is_a_must_field_msg), 2000, true);
            }
        }
        return isNotEmpty;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the list keeps its space. Returns true for a null or
     * empty list so the caller can skip the adapter update.
     */
    private boolean updatePersonnelVisibility(List<Task.Detail> personnelList) {
        boolean invisibleFlag = personnelList == null || personnelList.size() == 0;
        personnelRecyclerView.setVisibility(invisibleFlag ? View.INVISIBLE : View.VISIBLE);
        return invisibleFlag;
    }


    /**
     * Clears and refills the same list object. Each path becomes an attachment with URL
     * photoBaseUrl + path and its position in photoPaths, so local preview entries are dropped.
     * For example, paths [a, b] give two items with positions 0 and 1.
     */
    private void rebuildPhotoItems() {
        if (photoItems == null) {
            photoItems = new ArrayList<>();
        }
        photoItems.clear();
        if (photoPaths != null && !photoPaths.isEmpty()) {
            for (int idx = 0; idx < photoPaths.size(); idx++) {
                String path = photoPaths.get(idx);
                Task.Attachment newPhoto = new Task.Attachment("images", photoBaseUrl + path, idx, path);
                photoItems.add(newPhoto);
            }
        }
    }


    /**
     * Clearing selectedReporter means validateForm blocks saving until a new reporter is chosen;
     * the flag stops onViewCreated from restoring the default.
     */
    private void hideReporterCard() {
        reporterSection.setVisibility(View.GONE);
        // show add-reporter button
        addReporterView.setVisibility(View.VISIBLE);
        addReporterButton.setVisibility(View.VISIBLE);
        selectedReporter = null;
        reporterCleared = true;
        applyConstraint(R.id.tvPersonnelTitle, ConstraintSet.TOP, R.id.clAddReporter, ConstraintSet.BOTTOM, getView().findViewById(R.id.tvPersonnelTitle), 16);
    }

    /**
     * Only swaps the drawables; clicks are gated by selectedBuilding in onClick, not by these
     * arrows.
     */
    private void setArrowsEnabled(boolean enabled) {
        locationArrow.setImageResource(enabled ?
                R.drawable.ic_orange_arrow_drop_down : R.drawable.ic_arrow_grey_disabled
        );
        facilityTypeArrow.setImageResource(enabled ?
                R.drawable.ic_orange_arrow_drop_down : R.drawable.ic_arrow_grey_disabled
        );
        facilityArrow.setImageResource(enabled ?
                R.drawable.ic_orange_arrow_drop_down : R.drawable.ic_arrow_grey_disabled
        );
        urgencyArrow.setImageResource(enabled ?
                R.drawable.ic_orange_arrow_drop_down : R.drawable.ic_arrow_grey_disabled
        );
    }

    /**
     * The new server path is appended, and the strip is rebuilt from all paths, which replaces the
     * local preview. After two uploads, for example, both photos are shown from their URLs.
     */
    @Override
    public void onTaskFileUploaded(Task.FileInfo photo) {
        if (photoPaths == null) {
            photoPaths = new ArrayList<>();
        }
        photoPaths.add(photo.path);
        rebuildPhotoItems();
        updatePhotosAdapter(photoItems);
    }

    /**
     * The strip is rebuilt from the shortened path list, so each item's position is renumbered to
     * match photoPaths again.
     */
    private void removePhoto(Task.Attachment photo) {
        photoPaths.remove(photo.getSize());
        rebuildPhotoItems();
        updatePhotosAdapter(photoItems);
    }

    /**
     * Runs only after validateForm passes, so selectedBuilding and selectedReporter are non-null
     * here. images points at the photoPaths list itself.
     */
    private void saveServiceCall() {
        Task postData = new Task();
        postData.buildingId = selectedBuilding.id;
        postData.serviceCall = true;
        postData.images = photoPaths;
        postData.service = new Task.Service(selectedReporter);
        String description = descriptionEdit.getText().toString();
        postData.service.serviceCallData.description = description;
        // Each index of 0 or more is looked up in the same metadata list its spinner was filled
        // from; an index past that list's end makes List.get throw.
        if (selectedLocationIndex >= 0) {
            postData.service.floor = new Task.Service.Floor(locationIdAt(selectedLocationIndex));
        }
        if (selectedFacilityTypeIndex >= 0) {
            postData.service.facilityCategoryRef = new Task.Service.FacilityCategory(facilityTypeIdAt(selectedFacilityTypeIndex));
        }
        if(selectedFacilityIndex >= 0) {
            postData.service.facility = new TaskSummary.Facility(facilityIdAt(selectedFacilityIndex));
        }
        if(selectedUrgencyIndex >= 0) {
            // The priority option's value is parsed with Boolean.parseBoolean, so only "true", in
            // any case, marks the call urgent.
            postData.service.serviceCallData.priority = urgencyAt(selectedUrgencyIndex);
        }
        try {
            // The pattern matches how the calendar listener builds selectedDate. A parse failure
            // is printed and leaves executionDate unset, and the save goes ahead.
            postData.executionDate = selectedDate == null ?
                        null : new SimpleDateFormat("dd.MM.yyyy").parse(selectedDate);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        postData.personnel = buildPersonnelRequest();
        // The request goes to the session's company id.
        serviceCallApi.createTask(OxsUtils.session.getCompanyId(), postData, new TaskCallback() {
            @Override
            public void onTaskLoaded(Task task) {
                // On success the listener, if any, is told, a message is shown and the screen pops.
                // The save button stays disabled. A fragment the system recreated has no listener.
                if (taskListener != null) taskListener.onServiceCallSaved();
                AppUtils.showMessageDialogFromActivity(getActivity(), getString(R.string.service_call_saved_success), 2000, false);
                navigateBack();
            }

            @Override
            public void onDone() {

            }

            @Override
            public void onError(ApiError error) {
                // On failure the error is logged, a toast is shown, and the save button is made
                // clickable again for a retry.
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".doSaveServiceCall().onError(): " + error.message);
                showToast(getString(R.string.service_call_saved_failed));
                saveButton.setClickable(true);
            }
        });
    }


    /**
     * The update runs on the main thread about 100 ms later, with the list reference captured when
     * it was posted.
     */
    private void updatePersonnelAdapter(final List<Task.Detail> personnelList) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //Do something after 100ms

                if (personnelAdapter != null) {
                    personnelAdapter.setItems(personnelList);
                } else {
                    // No adapter exists yet when the first pick lands before this screen's view is
                    // rebuilt, so one is made for the list.
                    setupPersonnelList();
                }

            }
        }, 100);
    }

    /**
     * Same delayed main-thread pattern as updatePersonnelAdapter, replacing the strip's photos
     * with the given list.
     */
    private void updatePhotosAdapter(final List<Task.Attachment> photoItems) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //Do something after 100ms

                if (photosAdapter != null) {
                    photosAdapter.setPhotos(photoItems);
                } else {
                    photosAdapter.clearPhotos();
                    photosAdapter.addPhotos(photoItems);
                }
            }
        }, 100);
    }

    /**
     * Used when the view is rebuilt with picks already held. It shows the list, pins the photos
     * title under it, rebuilds the rows, and attaches a new adapter.
     */
    private void showPersonnelSection() {
        personnelRecyclerView.setVisibility(View.VISIBLE);
        applyConstraint(R.id.tvPhotosTitle, ConstraintSet.TOP, R.id.rvPersonnel, ConstraintSet.BOTTOM, getView().findViewById(R.id.tvPhotosTitle), 16);
        rebuildPersonnelList();
        updatePersonnelVisibility(personnelList);
        setupPersonnelList();
    }

    /**
     * A failed upload: the photo shown before it is dropped from the strip, which is rebuilt from
     * the uploaded paths, and the user is told.
     */
    @Override
    public void onError(ApiError error) {
        // rebuildPhotoItems drops the local preview that was added before the upload, leaving only
        // photos that were uploaded.
        OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + "onError(): " + error.message);
        rebuildPhotoItems();
        showPhotoMessage(context.getString(R.string.error_uploading_file));
    }

    @Override
    public void onAdapterReady(ArrayAdapter<String> adapter) {
    }

    /**
     * The prompt sits at position 0 and the session companies follow in order, so position 3
     * stands for companies.get(2).
     */
    private List<String> buildingNamesList() {
        List<String> buildingNames = new ArrayList<>();
        buildingNames.add(getString(R.string.service_call_choose_building));
        if (OxsUtils.session.companies != null) {
            for (int i = 0; i < OxsUtils.session.companies.size(); i++) {
                buildingNames.add(OxsUtils.session.companies.get(i).describeAddress());
            }
        }
        return buildingNames;
    }

    /**
     * Built in getFacilities order, so facilityIdAt(i) returns the id for the name at row i; the
     * list is empty when metaData is null.
     */
    private List<String> facilityNamesList() {
        List<String> facilityNames = new ArrayList<>();
        if (metaData != null) {
            for(int i = 0; i < metaData.getFacilities().size(); i++) {
                facilityNames.add(metaData.getFacilities().get(i).getName());
            }

        }
        return facilityNames;
    }

    /**
     * Returns null when the metadata, the list or the entry is missing.
     */
    private String facilityIdAt(int index) {
        String facilityId = null;
        if (metaData != null && metaData.getFacilities() != null) {
            Task.NamedRef facility = metaData.getFacilities().get(index);
            if (facility != null) {
                facilityId = facility.getId();
            }
        }
        return facilityId;
    }

    /**
     * Same lookup as facilityIdAt, over facility categories, paired with facilityTypeNamesList.
     */
    private String facilityTypeIdAt(int index) {
        String facilityTypeId = null;
        if (metaData != null && metaData.getFacilityCategories() != null) {
            Task.NamedRef facilityType = metaData.getFacilityCategories().get(index);
            if (facilityType != null) {
                facilityTypeId = facilityType.getId();
            }
        }
        return facilityTypeId;
    }


    private List<String> facilityTypeNamesList() {
        List<String> facilityTypeNames = new ArrayList<>();
        if (metaData != null) {
            for(int i = 0; i < metaData.getFacilityCategories().size(); i++) {
                facilityTypeNames.add(metaData.getFacilityCategories().get(i).getName());
            }

        }
        return facilityTypeNames;
    }


    /**
     * Queries all columns for the URI and reads DISPLAY_NAME from the first row.
     */
    private String queryDisplayName(ContentResolver contentResolver, Uri uri) {
        Cursor returnCursor =
                contentResolver.query(uri, null, null, null, null);
        // read the display name from the first row of the cursor
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String fileName = returnCursor.getString(nameIndex);
        returnCursor.close();
        return fileName;
    }

    /**
     * Paired with locationNamesList: both walk getFloors in the same order.
     */
    private String locationIdAt(int index) {
        String floorId = null;
        if(metaData != null && metaData.getFloors() != null) {
            Task.NamedRef floor = metaData.getFloors().get(index);
            if(floor != null) {
                floorId = floor.getId();
            }
        }
        return floorId;
    }



    private List<String> locationNamesList() {
        List<String> locationNames = new ArrayList<>();
        if(metaData != null) {
            for(int i = 0; i < metaData.getFloors().size(); i++ ) {
                locationNames.add(metaData.getFloors().get(i).getName());
            }

        }
        return locationNames;
    }

    /**
     * Returns null only when the metadata, the list or the entry is missing; otherwise the
     * option's value text is parsed as a boolean.
     */
    private Boolean urgencyAt(int index) {
        Boolean urgent = null;
        if (metaData != null && metaData.getPriorities() != null) {
            Task.Option priority = metaData.getPriorities().get(index);
            if (priority != null) {
                urgent = Boolean.parseBoolean(priority.getValue());
            }
        }
        return urgent;
    }

    /**
     * Shows option labels, while urgencyAt reads values at the same index from the same list.
     */
    private List<String> urgencyNamesList() {
        List<String> urgencyNames = new ArrayList<>();
        if (metaData != null) {
            for (int i = 0; i < metaData.getPriorities().size(); i++) {
                urgencyNames.add(metaData.getPriorities().get(i).getLabel());
            }
        }
        return urgencyNames;
    }


    /**
     * Needs selectedBuildingIndex in range of the buildings list; onSpinnerItemSelected only calls this
     * for index 0 or more. Spinners and the default reporter wait for the metadata reply.
     */
    private void loadMetaDataForBuilding() {
        // With no companies in the session, nothing is fetched and selectedBuilding stays as it
        // was.
        if(OxsUtils.session.companies == null) {
            return;
        } else {
            selectedBuilding = OxsUtils.session.companies.get(selectedBuildingIndex);
        }
        // Asks for the options of this company and building, for example
        // ?companyId=c&buildingId=b.
        String queryParams = "?companyId=" + OxsUtils.session.getCompanyId() + "&buildingId=" + selectedBuilding.id;
        serviceCallApi.getTaskMetadata(true, queryParams, new MetadataCallback() {
            @Override
            public void onError(ApiError error) {
                // A failed fetch is only logged; the spinners keep whatever they held before.
                OxsUtils.log(OxsUtils.LogLevel.ERROR, getClass().getName() + ".getMetaDataForSelectedBuilding().onError(): " + error.message);
            }

            @Override
            public void onSuccess(Task.Options options) {
                // The reply replaces all metadata, and the spinners are refilled from it. The
                // default reporter is added only while no reporter is set.
                metaData = options;
                loadSpinners();
                if(selectedReporter == null && metaData != null) {
                    selectDefaultReporter();
                }
            }

        });
    }


    // splits personnelList into the responsible, handling and provider lists sent to the server
    private Task.Assignment buildPersonnelRequest() {
        // Rows of type 0 go to responsible, 1 to handling and 2 to provider, in list order. Any
        // other type is dropped, and with no rows the assignment goes out empty.
        Task.Assignment personnelMaps = new Task.Assignment();
        if(personnelList != null && personnelList.size() > 0) {
            for(Task.Detail personnelItem : personnelList) {
                switch(personnelItem.getType()) {
                    case 1:
                        personnelMaps.handling.add(new Task.Assignment.Handling(personnelItem.getId(), personnelItem.getName(), personnelItem.getPhone(), personnelItem.getAddress()));
                        break;
                    case 0:
                        personnelMaps.responsible.add(new Task.Assignment.Responsible(personnelItem.getId(), personnelItem.getName(), personnelItem.getPhone(), personnelItem.getAddress()));
                        break;
                    case 2:
                        personnelMaps.provider.add(new Task.Assignment.Provider(personnelItem.getId(), personnelItem.getName(), personnelItem.getPhone(), personnelItem.getAddress()));
                        break;
                }
            }
        }
        return personnelMaps;
    }

    @Override
    public void onNegativeClicked() {

    }

    @Override
    public void onPositiveClicked() {

    }

    /**
     * Only the first URI is uploaded; any others are ignored.
     */
    private void onFilesPicked(Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }
        ContentResolver contentResolver = this.context.getContentResolver();
        contentResolver.getType(uris[0]);
        uploadPhoto(uris[0]);
    }

    /**
     * Each call makes a new adapter over personnelList and replaces the previous one;
     * personnelTypes must already be loaded.
     */
    private void setupPersonnelList() {
        personnelAdapter = new PersonnelAdapter(personnelList, personnelTypes, context, false);
        personnelRecyclerView.setAdapter(personnelAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        personnelRecyclerView.setLayoutManager(layoutManager);
        personnelRecyclerView.setHasFixedSize(true);
        personnelRecyclerView.setItemViewCacheSize(20);
        personnelRecyclerView.setDrawingCacheEnabled(true);
        personnelRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        personnelAdapter.setListener(this);
    }

    @Override
    public void onSpinnerItemSelected(AdapterView<?> parentView, View view, int position, String value) {
        // The spinner is identified by the id of the selected row's grandparent, compared with
        // each section's id.
        if(view != null) {
            View parent = (View) view.getParent().getParent();
            if(parent.getId() == addressSection.getId()) {
                // Position 0 is the prompt, which gives -1 and fetches nothing; position 2 loads
                // company 1.
                selectedBuildingIndex = position - 1;
                if(selectedBuildingIndex >= 0) {
                    loadMetaDataForBuilding();
                }
            } else if(parent.getId() == locationSection.getId()) {
                selectedLocationIndex = position;
            } else if(parent.getId() == facilityTypeSection.getId()) {
                selectedFacilityTypeIndex = position;
            } else if(parent.getId() == facilitySection.getId()) {
                selectedFacilityIndex = position;
            } else if(parent.getId() == urgencySection.getId()) {
                selectedUrgencyIndex = position;
            }
        } else {
            // With no row view, the stored indices are pushed back into the spinners by their
            // text. An index outside a list throws, and the exception is printed, so the later
            // spinners in this block are skipped.
            try {
                if(locationSpinner != null) {
                    locationSpinner.setPositionByValue(locationNames.get(selectedLocationIndex));
                }
                if(facilityTypeSpinner != null) {
                    facilityTypeSpinner.setPositionByValue(facilityTypeNames.get(selectedFacilityTypeIndex));
                }
                if(facilitySpinner != null) {
                    facilitySpinner.setPositionByValue(facilityNames.get(selectedFacilityIndex));
                }
                if(urgencySpinner != null) {
                    urgencySpinner.setPositionByValue(urgencyNames.get(selectedUrgencyIndex));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onValueSelected(String value, int position) {
    }

    /**
     * Pops this screen right away and returns to the one below it on the back stack.
     */
    public void navigateBack() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onDeleteClicked(Task.Detail data) {
        // With no picks held, there is nothing to remove.
        if (serviceCallExtras == null) {
            return;
        }
        int pos = -1;
        switch (data.getType()) {
            case 1:
                // remove entry r of handling where r.id == data.id:
                for (int i = 0; i < serviceCallExtras.handling.size(); i++) {
                    if (serviceCallExtras.handling.get(i).party.id.equals(data.getId())) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    serviceCallExtras.handling.remove(pos);
                }
                break;
            case 0:
                // remove entry r of responsible where r.id == data.id:
                for (int i = 0; i < serviceCallExtras.responsible.size(); i++) {
                    if (serviceCallExtras.responsible.get(i).party.id.equals(data.getId())) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    serviceCallExtras.responsible.remove(pos);
                }
                break;
            case 2:
                // remove entry r of service-provider where r.id == data.id:
                for (int i = 0; i < serviceCallExtras.provider.size(); i++) {
                    if (serviceCallExtras.provider.get(i).contact.id.equals(data.getId())) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    serviceCallExtras.provider.remove(pos);
                }
                break;
        }

        // If that was the last pick, refreshPersonnel sets serviceCallExtras to null and shows the
        // add row again.
        refreshPersonnel();
    }

    @Override
    public void onPhoneClicked(Task.Detail personnelData) {

    }

    @Override
    public void onEmailClicked(Task.Detail personnelData) {

    }

    @Override
    public void onWhatsAppClicked(Task.Detail personnelData) {

    }

    /**
     * Only stores the choice; the card is drawn when this fragment's view is rebuilt after the
     * picker pops.
     */
    @Override
    public void submit(Task.Service.ServiceCallData.Reporter selectedReporter) {
        this.selectedReporter = selectedReporter;
    }

    @Override
    public void shareDocument(Task.Attachment photo) {

    }

    @Override
    public void onDelete(Task.Attachment photo) {
        removePhoto(photo);
    }

    @Override
    public void openDocument(Task.Attachment photo) {

    }

    @Override
    public void deleteDocument(Task.Attachment photo) {

    }

    @Override
    public void onFileUploaded(Task.FileInfo file) {

    }

    /**
     * Hands the URI and its MIME type to whichever app handles ACTION_VIEW for that type.
     */
    @Override
    public void onOpen(String mimeType, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        startActivity(intent);
    }

    @Override
    public void onShare(String mimeType, Uri uri) {

    }

    @Override
    public void onResponsiblePartySelected(Task.Assignment.Responsible.ResponsibleParty party) {
        // Picks are appended without a duplicate check, so the same party picked twice shows
        // twice.
        if(serviceCallExtras == null) {
            serviceCallExtras = new Task.Assignment();
        }
        serviceCallExtras.responsible.add(new Task.Assignment.Responsible(party));
        refreshPersonnel();
    }

    @Override
    public void onHandlerPartySelected(Task.Assignment.Handling.HandlerParty contact) {
        if(serviceCallExtras == null) {
            serviceCallExtras = new Task.Assignment();
        }
        serviceCallExtras.handling.add(new Task.Assignment.Handling(contact));
        refreshPersonnel();
    }

    @Override
    public void onProviderSelected(Task.Contact item) {
        if(serviceCallExtras == null) {
            serviceCallExtras = new Task.Assignment();
        }
        serviceCallExtras.provider.add(new Task.Assignment.Provider(item));
        refreshPersonnel();
    }



    /**
     * The address frame always opens its spinner. Every other control first needs a building and
     * otherwise shows a "choose building first" toast. The date row toggles the calendar.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.flAddress:
                addressSpinner.performClick();
                break;
            case R.id.clDestinationDate:
                if(selectedBuilding != null) {
                    calendarView.setVisibility(calendarView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                } else {
                    showToast(getString(R.string.service_call_choose_building_first));
                }
                break;
            case R.id.flLocation:
                if(selectedBuilding != null) {
                    locationSpinner.performClick();
                } else {
                    Toast.makeText(context, R.string.service_call_choose_building_first, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.flFacilityType:
                if(selectedBuilding != null) {
                    facilityTypeSpinner.performClick();
                } else {
                    Toast.makeText(context, R.string.service_call_choose_building_first, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.flFacility:
                if(selectedBuilding != null) {
                    facilitySpinner.performClick();
                } else {
                    Toast.makeText(context, R.string.service_call_choose_building_first, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.flUrgency:
                if(selectedBuilding != null) {
                    urgencySpinner.performClick();
                } else {
                    Toast.makeText(context, R.string.service_call_choose_building_first, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.clAddReporter:
            case R.id.btnAddReporter:
                if(selectedBuilding != null) {
                    openAddReporter();
                } else {
                    showToast(getString(R.string.service_call_choose_building_first));
                }
                break;
            case R.id.clAddPersonnel:
            case R.id.btnAddPersonnel:
                if(selectedBuilding != null) {
                    openAddPersonnel();
                } else {
                    showToast(getString(R.string.service_call_choose_building_first));
                }
                break;
            case R.id.btnAddPhoto:
                if(selectedBuilding != null) {
                    showFileDialog();
                } else {
                    showToast(getString(R.string.service_call_choose_building_first));
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize context
        context = getContext();

        Bundle args = getArguments();
        if (args != null) {
            try {
                // When the caller passes both building and metadata, the form opens with the
                // address fixed and the spinners filled. A failed cast is printed, and the fields
                // keep whatever had already been set.
                selectedBuilding = (Payee) args.getSerializable(BuildingFragment.BUILDING_KEY);
                metaData = (Task.Options) args.getSerializable("metaData");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The client's shared callbacks do nothing; each request passes its own callback.
        serviceCallApi = OxsManager.initialize(context, true, new ApiCallback() {
            @Override
            public void onEvent(JSONObject jsonObject) {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onSuccess(JSONObject data) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_or_edit_service_call, container, false);
        getArguments();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        builtInAddressView = getView().findViewById(R.id.clBuildInAddress);
        addressSpinnerView = getView().findViewById(R.id.flAddress);

        addressSection = getView().findViewById(R.id.clAddress);
        addressSpinner = addressSpinnerView.findViewById(R.id.spinner);
        addressTitleText = addressSection.findViewById(R.id.tvTitle);
        addressTitleText.setText(R.string.service_call_address_title);

        locationSection = getView().findViewById(R.id.clLocation);
        locationSpinnerView = getView().findViewById(R.id.flLocation);
        locationSpinner = locationSpinnerView.findViewById(R.id.spinner);
        // The spinner itself ignores taps; onClick on its frame opens it once a building is
        // chosen.
        locationSpinner.setClickable(false);
        locationTitleText = locationSection.findViewById(R.id.tvTitle);
        locationTitleText.setText(R.string.service_call_location_title);
        locationArrow = locationSpinnerView.findViewById(R.id.ivDropDownArrow);

        personnelRecyclerView = getView().findViewById(R.id.rvPersonnel);
        mainLayout = getView().findViewById(R.id.mainConstraintLayout);


        // With a preset building, the address spinner gives way to a fixed address line, and the
        // location section is pinned under that line.
        if (selectedBuilding != null) {
            builtInAddressView.setVisibility(View.VISIBLE);
            addressSpinnerView.setVisibility(View.GONE);
            builtInAddressText = builtInAddressView.findViewById(R.id.tvAddress);
            builtInAddressText.setText(selectedBuilding.describeAddress());


            applyConstraint(R.id.flLocation, ConstraintSet.TOP, R.id.clBuildInAddress, ConstraintSet.BOTTOM, locationSpinnerView, 0);
        }


        facilityTypeSection = getView().findViewById(R.id.clFacilityType);
        facilityTypeSpinnerView = getView().findViewById(R.id.flFacilityType);
        facilityTypeSpinner = facilityTypeSpinnerView.findViewById(R.id.spinner);
        facilityTypeTitleText = facilityTypeSection.findViewById(R.id.tvTitle);
        facilityTypeTitleText.setText(R.string.service_call_facility_type_title);
        facilityTypeArrow = facilityTypeSpinnerView.findViewById(R.id.ivDropDownArrow);


        facilitySection = getView().findViewById(R.id.clFacility);
        facilitySpinnerView = getView().findViewById(R.id.flFacility);
        facilitySpinner = facilitySpinnerView.findViewById(R.id.spinner);
        facilityTitleText = facilitySection.findViewById(R.id.tvTitle);
        facilityTitleText.setText(R.string.service_call_facility_title);
        facilityArrow = facilitySpinnerView.findViewById(R.id.ivDropDownArrow);

        urgencySection = getView().findViewById(R.id.clUrgency);
        urgencySpinnerView = getView().findViewById(R.id.flUrgency);
        urgencySpinner = urgencySpinnerView.findViewById(R.id.spinner);
        urgencyTitleText = urgencySection.findViewById(R.id.tvTitle);
        urgencyTitleText.setText(R.string.service_call_urgency_title);
        urgencyArrow = urgencySpinnerView.findViewById(R.id.ivDropDownArrow);


        reporterSection = getView().findViewById(R.id.clReporter);
        TextView reportedByTitleText = getView().findViewById(R.id.tvReportedByTitle);
        addReporterView = getView().findViewById(R.id.clAddReporter);
        addReporterTitleText = addReporterView.findViewById(R.id.tvTitle);
        addReporterTitleText.setText(R.string.service_call_add_reporter_title);

        addPersonnelView = getView().findViewById(R.id.clAddPersonnel);
        addPersonnelTitleText = addPersonnelView.findViewById(R.id.tvTitle);
        addPersonnelTitleText.setText(R.string.service_call_add_personnel_title);


        descriptionEdit = getView().findViewById(R.id.etFullDescription);
        destinationDateView = getView().findViewById(R.id.clDestinationDate);
        // hide calendar
        calendarView = getView().findViewById(R.id.calendarView);
        calendarView.setVisibility(View.GONE);
        detailsDateText = getView().findViewById(R.id.tvDetailsDate);

        // references
        addReporterButton = getView().findViewById(R.id.btnAddReporter);
        addPersonnelButton = getView().findViewById(R.id.btnAddPersonnel);
        addPhotoButton = getView().findViewById(R.id.btnAddPhoto);
        photosRecyclerView = getView().findViewById(R.id.rvPhotos);
        saveButton = getView().findViewById(R.id.fabSave);


        locationSpinnerView.setOnClickListener(this);
        facilityTypeSpinnerView.setOnClickListener(this);
        facilitySpinnerView.setOnClickListener(this);
        urgencySpinnerView.setOnClickListener(this);
        destinationDateView.setOnClickListener(this);

        // A stored reporter is redrawn; otherwise the default is added only if metadata exists and
        // the user has not deleted the card.
        if(selectedReporter != null) {
            showReporterCard();
        } else if(metaData != null && !reporterCleared){
            selectDefaultReporter();
        }

        // Without a building, the address spinner is filled with the prompt and the companies, and
        // the other arrows look disabled until metadata arrives.
        if (selectedBuilding == null) {
            addressSpinnerView.setOnClickListener(this);
            buildingNames = buildingNamesList();
            try {
                addressSpinner.setupWithData(context, -1, buildingNames,
                        new MaintenanceSpinnerAdapter(context, (ArrayList) buildingNames, 0), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setArrowsEnabled(false);
        } else {
            loadSpinners();
        }

        if (selectedDate != null) {
            detailsDateText.setText(selectedDate);
        }

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView datePickView, int year, int month, int day) {
                // CalendarView months start at 0, so one is added; day 7 with month index 8 gives
                // "07.09." followed by the year.
                String selectedDay = day < 10 ? "0" + day : String.valueOf(day);
                String selectedMonth = (month + 1) < 10 ? "0" + (month+1) : String.valueOf(month+1);
                selectedDate = selectedDay + "." + selectedMonth + "." + year;
                detailsDateText.setText(selectedDate);
                datePickView.setVisibility(View.GONE);
            }
        });


        addReporterButton.setOnClickListener(this);
        addReporterView.setOnClickListener(this);
        addPersonnelButton.setOnClickListener(this);
        addPersonnelView.setOnClickListener(this);
        // Loaded before showPersonnelSection, because setupPersonnelList hands this array to the
        // adapter.
        personnelTypes = getResources().getStringArray(R.array.maintenance_personnel_types_for_display);
        // Picks made before the view was rebuilt are shown as a list; otherwise the add row shows
        // and the list is hidden.
        if (serviceCallExtras != null) {
            addPersonnelView.setVisibility(View.GONE);
            showPersonnelSection();
        } else {
            addPersonnelView.setVisibility(View.VISIBLE);
            personnelRecyclerView.setVisibility(View.GONE);
        }

        addPhotoButton.setOnClickListener(this);
        // Rebuilding first makes photoItems non-null and turns stored paths into URLs before the
        // strip adapter takes the list.
        rebuildPhotoItems();
        setupPhotosList();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate fields and call server for service call add
                if (validateForm()) {
                    // The button is disabled before the request to block a second submit. Only the
                    // error callback turns it back on; a success leaves the screen.
                    saveButton.setClickable(false);
                    saveServiceCall();
                }
            }

        });


        setActionBarTitle();

        // Records that this screen was opened, under the class's simple name.
        AppUtils.logActivity(getActivity(), getClass().getSimpleName());


    }
}
