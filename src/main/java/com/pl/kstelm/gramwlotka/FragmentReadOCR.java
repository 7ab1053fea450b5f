/*
 * Lets the user photograph a document, crop and rotate the picture, and run text recognition on
 * the crop, either locally with Polish language data or through a remote task chosen by the
 * "gwl.ocr.remote" preference. onActivityCreated works out the storage paths, creates the optional
 * in-app camera helper and registers with the workflow. onResume then either starts the camera at
 * once (remote mode) or makes sure "pol.traineddata" exists, downloading it with OcrInitAsyncTask
 * when needed. The camera result arrives in onActivityResult, which loads the bitmap into the crop
 * view; the crop button then calls startOcrOnPhoto, which saves the crop and passes a copy to
 * OcrMainAsyncTask or OcrRemoteAsyncTask. The shared flags photoTaken (mirrored into the arguments
 * and saved state) and userCancelled decide whether the camera is opened again and whether
 * onResume goes back.
 */
package com.pl.kstelm.gramwlotka;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.camera.MagicalCamera;
import com.pl.kstelm.gramwlotka.camera.MagicalPermissions;
import com.pl.kstelm.gramwlotka.cropper.CropImageView;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.task.OcrInitAsyncTask;
import com.pl.kstelm.gramwlotka.task.OcrMainAsyncTask;
import com.pl.kstelm.gramwlotka.task.OcrRemoteAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The instance is retained across configuration changes (see onCreate), so paths, the camera
 * helper and the view holder outlive the views, which are rebuilt in each onCreateView.
 */
public class FragmentReadOCR extends DefaultFragment {

    /**
     * Default shared preferences, assigned in onActivityCreated; it stays null until then, so
     * every read checks for null and treats a missing value as local mode.
     */
    @Nullable
    private SharedPreferences preferences;

    /**
     * Determinate progress dialog (range 0 to 100) that each local-mode onResume builds and passes
     * to OcrInitAsyncTask; the next onResume dismisses the previous one first so it does not stay
     * on screen.
     */
    @Nullable
    private MaterialDialog progressDialog;

    private static final String LOG_TAG = "FragmentReadOCR";

    /**
     * Starts as an empty holder so that the first onCreateView finds a null crop view and has no
     * earlier bitmap to take over; every later onCreateView replaces it.
     */
    private ReadOcrHolder viewHolder = new ReadOcrHolder();

    /**
     * Navigation helper taken from the listener in onActivityCreated; while it is null,
     * startOcrOnPhoto stops before any recognition task is started.
     */
    @Nullable
    private WorkflowProcess workflow;

    /**
     * Flag indicates if a photo was taken or not.
     */
    private boolean photoTaken;

    /**
     * String that store the photo file path taken by camera
     */
    @Nullable
    private String photoPath;

    /**
     * Title shown through the listener when the activity is created.
     */
    private final int titleResId = R.string.title_read_ocr;

    /**
     * With X and Y both 10 the crop frame starts square; the pair is written to saved state and
     * read back in onViewStateRestored.
     */
    private int aspectRatioX = 10;
    private int aspectRatioY = 10;

    /**
     * Storage directory with a trailing separator; the photo path and the "tessdata" folder are
     * built from it, and both OCR init and local OCR tasks receive it.
     */
    @Nullable
    private String dataDirectory;

    /**
     * Store if the user cancelled taking the photo
     */
    private boolean userCancelled = false;

    /**
     * Created only when the "gwl.ocr.camera.internal" setting is false; while it is null, both
     * startCameraActivity and onActivityResult take the external camera branch.
     */
    @Nullable
    MagicalCamera magicalCamera;

    /**
     * Built in onCreateView, which runs before onActivityCreated, so it is already set when the
     * camera helper is created with it.
     */
    @Nullable
    MagicalPermissions permissions;


    // Image quality
    private int imageQuality = 80;

    /**
     * Create OCR-data directory on sdcard for storing the language data files.
     *
     * @return TRUE when succesfull
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private boolean createTessDataDirectory() throws SecurityException {
        // Prepare directory on sdcard
        String dir = dataDirectory + "tessdata" + File.separator;


        // The path is dataDirectory followed by "tessdata/", so dataDirectory must already be set
        // by onActivityCreated.
        File tessDir = new File(dir);
        // Only a failed mkdirs returns false; a path that already exists counts as success.
        boolean success = false;
        // Create directory
        if (!tessDir.exists()) {
            // mkdirs also creates any missing parent folders.
            if (!tessDir.mkdirs()) {
                Log.w(LOG_TAG, "ERROR: Creation of directory " + dir + " on sdcard failed");
                return success;
            } else {
                Log.v(LOG_TAG, "Created directory " + dir + " on sdcard");
            }
        }
        return true;
    }

    /**
     * Loads the photo at photoPath upright via loadOrientedBitmap; a missing storage permission
     * turns into a user message and a null result, so callers must handle null.
     */
    @Nullable
    private Bitmap loadPhotoBitmap() {
        try {
            return loadOrientedBitmap(photoPath);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "onOcrPhoto: " + e.getLocalizedMessage());
            CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));
            return null;
        }
    }


    /**
     * Runs when the crop button is pressed: checks that an image is shown, crops it, saves the
     * crop over photoPath, rejects crops under 200000 pixels, and starts recognition only when a
     * game object was passed in the arguments and a workflow exists.
     */
    public void startOcrOnPhoto() {

        Log.d(LOG_TAG, "onOcrPhoto");


        // Ustaw flagę, że zrobiono photo, aby przechodząc gdzieś dalej nie wykonywać ponownie operacji robienia photo
        photoTaken = true;
        // Mirrored into the arguments so that a fragment created again from them does not reopen
        // the camera; getArguments() must be non-null here.
        getArguments().putBoolean("photo_taken", true);
        CropImageView cropImageView = viewHolder.cropImageView;

        // A null crop view means onCreateView has not inflated the layout.
        if (cropImageView == null) {
            Log.e(LOG_TAG, "Brak zdefiniowanego obiektu CropImageView w " + LOG_TAG + ".");
            return;
        }
        // The full image is checked before cropping, so an empty view shows a warning instead of
        // cropping nothing.
        Bitmap bitmap = cropImageView.getImageBitmap();

        if (bitmap == null) {
            CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(R.string.warning_brak_foty_do_ocr));
            return;
        }
        // photoTaken was just set to true, so this always makes the crop view visible.
        viewHolder.cropImageView.setVisibility(photoTaken ? View.VISIBLE : View.GONE);

        Log.v(LOG_TAG, "Before baseApi");

        // Stays false if cropping or saving throws, so any failure in the try block ends in the
        // too-small branch below.
        boolean enoughPixels = false;

        try {
            // Wytnij zaznaczoną wcześniej część zdjęcia.
            bitmap = viewHolder.cropImageView.getCroppedImage();

            // Zapisz obrazek
            saveBitmap(photoPath, bitmap);

            // Minimum crop size check: for example 500×400 = 200000 pixels passes, while 500×399 =
            // 199500 is rejected.
            if (bitmap != null && bitmap.getWidth() * bitmap.getHeight() >= 200000) {
                enoughPixels = true;
            }

        } catch (Exception e) {
            // The error is logged and its message shown; the method then continues into the
            // too-small check, because enoughPixels is still false.
            e.printStackTrace();
            Log.i(LOG_TAG, "Save file error!");
            CommonUtilities.showMessage(getActivity().getApplicationContext(), e.getLocalizedMessage());

        }

        // A crop that is too small or failed shows the workflow's notice dialog, or a plain
        // message when there is no workflow, and recognition is not started.
        if (!enoughPixels) {
            if (workflow != null) {
                workflow.showNoticeDialog();
            } else {
                if (isActivityActive()) {
                    CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_zdjecie_byle_jakie));
                }
            }
            return;
        }

        // Sprawdz, czy przy wywołaniu fragmentu podano gre do analizy, jak nie, nie ma sensu dzialac dalej
        final Gra gameObj = getArguments().getParcelable("gra");
        // Without a game object or a workflow the crop is saved but no task is started.
        if (gameObj == null || workflow == null) {
            return;
        }

        // The dialog stays null if the activity is not active, and the task is then given null.
        MaterialDialog dialog = null;
        if (isActivityActive()) {
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.title_ocr_long)
                    .content(getActivity().getString(R.string.content_ocr_try))
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        // The preference is read again at this point, so changing it between taking the photo and
        // cropping decides which task runs.
        boolean useRemoteApi = preferences != null && preferences.getBoolean("gwl.ocr.remote", false);
        if (useRemoteApi) {
            // Call remote API
            new OcrRemoteAsyncTask(
                    new WeakReference<ActivityMain>((ActivityMain) getActivity()),
                    workflow,
                    photoPath,
                    dialog,
                    getArguments()).execute(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        } else {

            // Local OCR API call
            try {
                // Local recognition uses the language code "pol" and the data directory prepared
                // in onResume; the host activity must be an ActivityMain for the cast, and each
                // task gets its own mutable ARGB_8888 copy of the crop rather than the bitmap held
                // by the view.
                new OcrMainAsyncTask(
                        new WeakReference<ActivityMain>((ActivityMain) getActivity()),
                        workflow,
                        dataDirectory,
                        "pol",
                        dialog,
                        getArguments()).execute(bitmap.copy(Bitmap.Config.ARGB_8888, true));
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "onOcrPhoto: " + e.getLocalizedMessage());
                CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));
            }

        }

    }


    /**
     * Opens a camera for a new photo unless one was already taken; photoPath must have been set by
     * onActivityCreated and the activity must be active, otherwise only a failure message is
     * shown.
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void startCameraActivity() {
        if (TextUtils.isEmpty(this.photoPath) || !isActivityActive()) {
            if (isActivityActive()) {
                CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_application_failure));
            }
            return;
        }
        // photoTaken prevents the camera from reopening each time the fragment resumes after a
        // photo exists.
        if (!photoTaken) {
            Log.i(LOG_TAG, "startCameraActivity()");
            // Any previous photo at the target path is deleted, so an old image cannot be read
            // back if the camera writes nothing.
            File file = new File(photoPath);

            if (file.exists() && file.isFile()) //check if file exist
                if (file.delete()) {
                    Log.d(LOG_TAG, "Plik usunięty: " + photoPath);
                }
            // The external branch is used when the "gwl.ocr.camera.internal" setting is true or
            // when no camera helper was created.
            Uri outputFileUri;

            // Check if internal or external camera application should be used.
            if (CommonUtilities.getBooleanSetting(getActivity(), "gwl.ocr.camera.internal", false) || magicalCamera == null) {
                // Use external camera
                outputFileUri = FileProvider.getUriForFile(
                        getActivity(),
                        "com.pl.kstelm.gramwlotka.provider",
                        file);
                // With EXTRA_OUTPUT the camera app writes the full-size image to the FileProvider
                // URI for photoPath; the provider authority must match the one declared for the
                // app's FileProvider.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // Keep the camera activity out of the history stack
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // Goes through the overridden startActivityForResult, which clears userCancelled
                // first.
                try {
                    // Request code 1111 is one of the two codes onActivityResult accepts.
                    startActivityForResult(intent, 1111);
                    // The flag is set when the camera opens, not when a result arrives; a cancel
                    // is handled instead through userCancelled in onResume.
                    photoTaken = true;
                    getArguments().putBoolean("photo_taken", true);
                } catch (ActivityNotFoundException e) {
                    CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(R.string.warning_camera_not_found));
                    listener.getSettings().edit().putBoolean("gwl.ocr.enabled", false).apply();

                    if (getActivity() instanceof ActivityMain) {

                        // Disable OCR
                        ((ActivityMain) getActivity()).setOcrEnabled(false);
                    }
                }
            } else {
                // Use internal camera
                Log.i(LOG_TAG, "magicalCamera.takeFragmentPhoto()");
                // The in-app camera helper takes the photo; onActivityResult reads its result
                // under MagicalCamera.TAKE_PHOTO.
                magicalCamera.takeFragmentPhoto(this);
                photoTaken = true;
                getArguments().putBoolean("photo_taken", true);
            }
        }
    }

    @Override
    public void loadContent() {

    }

    /**
     * Sets up state that needs the activity: preferences, title, the photo flag from saved state,
     * the camera helper, storage paths, the workflow link and the language data folder.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        listener.setTitle(titleResId);
        // Saved state overrides the value onCreateView took from arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_taken")) {
            photoTaken = savedInstanceState.getBoolean("photo_taken", false);
        }
        if (isActivityActive()) {


            // Create the internal camera helper unless the external camera application is preferred
            boolean useExternalCamera = CommonUtilities.getBooleanSetting(getActivity(), "gwl.ocr.camera.internal", false);
            // A true "gwl.ocr.camera.internal" setting means the external camera app is used, so
            // no helper is created.
            if (!useExternalCamera) {
                magicalCamera = new MagicalCamera(getActivity(), this.imageQuality, permissions);
            }

            try {
                // Example: if getStorageDir returns "/x/files", dataDirectory becomes "/x/files/"
                // and photoPath becomes "/x/files/Pictures/gramwlotka_taken_photo.jpg".
                dataDirectory = CommonUtilities.getStorageDir(getActivity().getApplicationContext(), false, true) + File.separator;
                photoPath = dataDirectory + Environment.DIRECTORY_PICTURES + "/gramwlotka_taken_photo.jpg";
                // The camera, the photo move and the crop all write into this folder.
                new File(photoPath).getParentFile().mkdirs();
                // The crop view exists because onCreateView ran before this method; it is hidden
                // until a photo exists.
                viewHolder.cropImageView.setVisibility(photoTaken ? View.VISIBLE : View.GONE);

                workflow = listener.getWorkflow();
                if (workflow != null) {
                    // Registers this fragment with the workflow, which later calls back into it
                    // (showNoticeDialog, goBack).
                    workflow.setFragment(this);
                    // If the language data folder cannot be created, a cancelable dialog is shown
                    // whose action turns OCR off and goes back.
                    if (!createTessDataDirectory()) {
                        workflow.showCancelableDialog(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // zmien ustawienie
                                listener.getSettings().edit().putBoolean("gwl.ocr.enabled", false).apply();
                                // goBack is given an empty bundle, so no result is carried back.
                                workflow.goBack(new Bundle());
                            }
                        });
                    }
                }


            } catch (SecurityException e) {
                // Storage access may throw SecurityException without permission; then the paths
                // and the workflow link may stay unset.
                Log.e(LOG_TAG, "onActivityCreated: " + e.getLocalizedMessage());
                CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));

            }
        }

    }

    /**
     * Handles the photo result for both camera paths and loads the image into the crop view;
     * Android calls this before onResume, so userCancelled set here is acted on in the following
     * onResume.
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // The request and result codes are logged only when INFO logging is enabled for this tag.
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "requestCode = " + requestCode + "; resultCode = " + resultCode);
        }


        // Any other request code is ignored. Only TAKE_PHOTO produces a bitmap in the
        // internal-camera branch.
        if (requestCode == MagicalCamera.TAKE_PHOTO ||
                requestCode == 1111) {
            // Only RESULT_CANCELED marks a cancel; any other non-OK code leaves the state
            // unchanged.
            if (resultCode != Activity.RESULT_OK) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // W przypadku anulowania operacji informuj o powrocie do strony poprzedniej
                    Log.i("MakeMachine", "User cancelled");
                    // Makes the next onResume go back to the previous page.
                    userCancelled = true;
                }

            } else {
                // The bitmap stays null when the internal helper is in use but the request code is
                // 1111, and null is treated below as a cancel.
                Bitmap bitmap = null;
                // The same setting and helper check as in startCameraActivity, so the result is
                // read the same way the photo was taken.
                boolean useExternalCamera = CommonUtilities.getBooleanSetting(getActivity(), "gwl.ocr.camera.internal", false);
                // The external app wrote the image to photoPath, so it is decoded from there at
                // quarter size and turned upright.
                if (useExternalCamera || magicalCamera == null) {
                    // Use external camera
                    bitmap = loadPhotoBitmap();
                } else {
                    // Use integral internal camera
                    Log.i(LOG_TAG, "Internal Camera Result");
                    if (requestCode == MagicalCamera.TAKE_PHOTO) {
                        // The helper must process the result before getPhoto and getPhotoPath
                        // return it.
                        magicalCamera.resultPhoto(requestCode, resultCode);
                        bitmap = magicalCamera.getPhoto();

                        // The helper's file is moved to photoPath so that the EXIF read below and
                        // later reloads use the same file; a failed rename is not reported.
                        String path = magicalCamera.getPhotoPath();
                        if (path != null && photoPath != null) {
                            try {
                                File from = new File(path);
                                File to = new File(photoPath);
                                if (from.renameTo(to)) {
                                    Log.d(LOG_TAG, "Moved file: " + path);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, e.getLocalizedMessage());
                            }
                        }

                    }
                }

                // A decoded bitmap confirms the photo, so the flag is set in the field and in the
                // arguments.
                if (bitmap != null) {
                    photoTaken = true;
                    getArguments().putBoolean("photo_taken", true);

                    try {
                        // The ExifInterface is created before setImageBitmap runs, so if reading
                        // photoPath throws, the image is not handed to the view and only a warning
                        // is logged.
                        viewHolder.cropImageView.setImageBitmap(bitmap, new ExifInterface(photoPath));
                    } catch (IOException | UnsatisfiedLinkError e) {
                        Log.w(LOG_TAG, e.getLocalizedMessage());
                    }
                    // The view is made visible even if the image could not be set.
                    viewHolder.cropImageView.setVisibility(View.VISIBLE);
                } else {
                    // Nie ma foty nie ma zabawy
                    Log.i(LOG_TAG, "MakeMachine: Bitmap = NULL !!!");
                    // A missing bitmap is handled like a cancel, so onResume goes back.
                    userCancelled = true;
                }
            }
        }

    }


    /**
     * Restores the photo flag, clears any earlier cancel and retains the instance; a retained
     * fragment does not get onCreate again after a configuration change.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_taken")) {
            photoTaken = savedInstanceState.getBoolean("photo_taken", false);
        }

        userCancelled = false;

        // Keeping the instance means photoPath and the old view holder are still present when
        // onCreateView runs again, which is how the shown bitmap is carried over.
        setRetainInstance(true);

    }

    /**
     * Inflates the layout, carries over the bitmap from the previous view, wires rotate and crop
     * buttons, and builds the permission helper needed by onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Saved state wins; otherwise the flag comes from arguments, where startOcrOnPhoto,
        // startCameraActivity and onActivityResult record it.
        if (savedState != null && savedState.containsKey("photo_taken")) {
            photoTaken = savedState.getBoolean("photo_taken", false);
        } else {
            photoTaken = getArguments() != null && getArguments().getBoolean("photo_taken", false);
        }
        View layout = inflater.inflate(R.layout.fragment_read_ocr, container, false);

        // Must run before the holder is replaced, since it reads the old crop view.
        Bitmap shownBitmap = viewHolder.cropImageView != null ? viewHolder.cropImageView.getImageBitmap() : null;
        viewHolder = new ReadOcrHolder();

        setHasOptionsMenu(true);

        // Setup buttons
        if (layout != null) {

            // The layout must contain these IDs; the casts fail if the view types differ.
            viewHolder.layoutContent = (RelativeLayout) layout.findViewById(R.id.layoutContent);
            viewHolder.cropImageView = (CropImageView) layout.findViewById(R.id.CropImageView);
            // photoPath is null on the first creation. For a retained instance, the bitmap that the
            // old view showed is reused; only without one is the last photo reloaded from disk.
            if (photoPath != null) {
                // On a retained recreation the bitmap from the old view is reused; otherwise the
                // file at photoPath is decoded again, which may return null.
                viewHolder.cropImageView.setImageBitmap(shownBitmap != null ? shownBitmap : loadPhotoBitmap());
            }

            viewHolder.leftButton = (ImageButton) layout.findViewById(R.id.button_lewo);
            // Rotating by 270 degrees turns the image a quarter turn the opposite way from the
            // right button; nothing happens while no image is loaded.
            viewHolder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.cropImageView.getImageBitmap() != null) {
                        viewHolder.cropImageView.rotateImage(270);
                    }
                }
            });
            // Rotates by 90 degrees; the crop at OCR time uses whatever orientation the view
            // shows.
            viewHolder.rightButton = (ImageButton) layout.findViewById(R.id.button_prawo);
            viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.cropImageView.getImageBitmap() != null) {
                        viewHolder.cropImageView.rotateImage(90);
                    }
                }
            });


            // Applies the current ratio, which starts square at 10:10.
            viewHolder.cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
            viewHolder.cropButton = (Button) layout.findViewById(R.id.Button_crop);
            // The crop button starts recognition through ButtonClickHandler.
            viewHolder.cropButton.setOnClickListener(new ButtonClickHandler());

            // Anonymous subclass of ArrayList that fills itself with the camera and write-storage
            // permissions.
            List<String> permissionsList = new ArrayList<String>() {{
                add(Manifest.permission.CAMERA);
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }};

            // Add READ_EXTERNAL_STORAGE since API 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // Converted to an array for the helper; onActivityCreated passes it on to the camera
            // helper.
            permissions = new MagicalPermissions(this, permissionsList.toArray(new String[permissionsList.size()]));
        }
        return layout;
    }


    /**
     * Each time the page is shown: goes back after a cancel, in remote mode opens the camera
     * directly, and in local mode makes sure the Polish data file exists before handing control to
     * OcrInitAsyncTask.
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    @Override
    public void onResume() {
        super.onResume();
        // Selects the help page for this screen through the listener.
        listener.showPageAt(R.layout.help_read_ocr);
        Log.i(LOG_TAG, "onResume()");

        // Dismisses the dialog from an earlier resume before a new one is built below.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // After going back, the rest of this method is skipped.
        if (userCancelled) {
            // Going back needs the workflow; without it only a failure message is shown.
            if (workflow == null) {
                CommonUtilities.showMessage(getActivity(), getString(R.string.warning_application_failure));
                return;
            }
            try {
                ((ActivityMain) getActivity()).clearBackStack();

                workflow.goBack(new Bundle());

            } catch (Exception e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
            return;
        }

        // Remote mode needs no local language data, so the camera opens at once.
        if (preferences != null && preferences.getBoolean("gwl.ocr.remote", false)) {

            if (preferences.getBoolean("gwl.ocr.remote", false)) {

                // Use remote API
                try {
                    // Call photo
                    startCameraActivity();
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "onResume: " + e.getLocalizedMessage());
                    CommonUtilities.showMessage(getActivity(), getActivity().getString(2131755390));

                }
            }

        } else {
            // Use local API
            if (isActivityActive()) {
                // Przygotuj okienko progresji
                progressDialog = new MaterialDialog.Builder(getActivity())
                        .progress(false, 100)
                        .build();

                // The data file is looked for under dataDirectory in the "tessdata" folder made by
                // createTessDataDirectory.
                File tessDir = new File(dataDirectory + File.separator + "tessdata");

                // Sprawdź czy w katalogu tessdata/ znajdują się pliki z językami, jeśli nie, to pobierz je
                File testFile = new File(tessDir, "pol.traineddata");
                // When "pol.traineddata" is missing, what happens depends on the connection:
                // download at once on Wi-Fi, ask first on other connections, warn when offline.
                if (!testFile.exists()) {
                    // Trzeba pobrać plik slownika

                    int connectionStatus = NetworkUtil.getConnectionStatus(getActivity());

                    // Any connection lets the download be offered; with no connection only the
                    // warning dialog below is shown.
                    if (connectionStatus != NetworkUtil.TYPE_NOT_CONNECTED) {

                        // Not cancelable, so the user cannot dismiss it while the data is being
                        // fetched; it is handed to the init task.
                        final MaterialDialog startDialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.title_wait)
                                .content(getActivity().getString(R.string.content_downloading_data, "pol"))
                                .cancelable(false).build();
                        if (isActivityActive()) {
                            startDialog.show();
                        }
                        // Language code and display name passed to every init task started here.
                        final String language = "pol";
                        final String language_name = "polski";
                        // On Wi-Fi the download starts without asking.
                        if (connectionStatus == NetworkUtil.TYPE_WIFI) {
                            // Pobierz plik ze słownikiem

                            if (isActivityActive()) {
                                try {
                                    // The init task receives the application context, both
                                    // dialogs, the language, the number 0 and a weak reference to
                                    // this fragment, and runs on dataDirectory.
                                    new OcrInitAsyncTask(
                                            getActivity().getApplicationContext(),
                                            progressDialog,
                                            startDialog,
                                            language,
                                            language_name,
                                            0,
                                            new WeakReference<FragmentReadOCR>(FragmentReadOCR.this))
                                            .execute(dataDirectory);
                                } catch (SecurityException e) {
                                    Log.e(LOG_TAG, "onResume: " + e.getLocalizedMessage());
                                    CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));

                                }
                            }
                        } else {


                            // Podpytaj czy pobrać plik ze słownikiem
                            if (workflow != null) {
                                // On other connections the user is asked first: the first callback
                                // starts the same download, the second shows a warning.
                                workflow.showYesNoDialog(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Start download
                                        if (isActivityActive()) {
                                            try {
                                                new OcrInitAsyncTask(
                                                        getActivity().getApplicationContext(),
                                                        progressDialog,
                                                        startDialog,
                                                        language,
                                                        language_name,
                                                        0,
                                                        new WeakReference<FragmentReadOCR>(FragmentReadOCR.this))
                                                        .execute(dataDirectory);
                                            } catch (SecurityException e) {
                                                Log.e(LOG_TAG, "onResume: " + e.getLocalizedMessage());
                                                CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));
                                            }
                                        }

                                    }
                                }, new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Warning about the missing data file, built from three
                                        // resource strings; it cannot be dismissed except through
                                        // its one button.
                                        MaterialDialog.Builder warningDialog = new MaterialDialog.Builder(getActivity())
                                                .title(R.string.title_warning)
                                                .content(getActivity().getString(R.string.content_warning_no_data_file,
                                                        getActivity().getString(R.string.title_read_ocr_short),
                                                        getActivity().getString(R.string.content_rozpoznawanie_tekstu),
                                                        getActivity().getString(R.string.content_podrecznik)))
                                                .cancelable(false)
                                                .positiveText(R.string.text_button_pass)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    // Passing turns OCR off in settings, yet still
                                                    // starts the init task, this time with 1 instead of
                                                    // 0.
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        // Disable OCR library
                                                        listener.getSettings().edit().putBoolean("gwl.ocr.enabled", false).apply();


                                                        // The activity is checked again because the dialog
                                                        // callback can run after it has become inactive.
                                                        if (isActivityActive()) {
                                                            try {
                                                                new OcrInitAsyncTask(
                                                                        getActivity().getApplicationContext(),
                                                                        progressDialog,
                                                                        startDialog,
                                                                        language,
                                                                        language_name,
                                                                        1,
                                                                        new WeakReference<FragmentReadOCR>(FragmentReadOCR.this))
                                                                        .execute(dataDirectory);
                                                            } catch (SecurityException e) {
                                                                Log.e(LOG_TAG, "onResume: " + e.getLocalizedMessage());
                                                                CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));

                                                            }
                                                        }
                                                    }
                                                })
                                                .iconRes(android.R.drawable.ic_dialog_alert);
                                        // The dialog is shown only while the activity is active.
                                        if (isActivityActive()) {
                                            warningDialog.show();
                                        }
                                    }
                                });
                            } else {
                                // Without a workflow the yes/no dialog cannot be shown, so only a
                                // failure message appears.
                                CommonUtilities.showMessage(getActivity(), getString(R.string.warning_application_failure));
                            }
                        }


                    } else {
                        // Pokaż, że nie ma pliku ze słownikiem i podpowiedz co zrobić


                        // Podpytaj czy pominąć tę czynność
                        MaterialDialog.Builder warningDialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.title_warning)
                                .content(getActivity().getString(R.string.content_warning_no_data_file,
                                        getActivity().getString(R.string.title_read_ocr_short),
                                        getActivity().getString(R.string.content_rozpoznawanie_tekstu),
                                        getActivity().getString(R.string.content_podrecznik)))
                                .cancelable(false)
                                .positiveText(R.string.text_button_pass)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    // Offline, passing turns OCR off and goes back through the
                                    // workflow.
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Disable OCR library
                                        listener.getSettings().edit().putBoolean("gwl.ocr.enabled", false).apply();

                                        workflow.goBack(new Bundle());
                                    }
                                })
                                .iconRes(android.R.drawable.ic_dialog_alert);
                        // The offline warning is shown only while the activity is active.
                        if (isActivityActive()) {
                            warningDialog.show();
                        }
                    }
                } else {
                    // The data file already exists, so the init task runs without a start dialog
                    // (null) and with the same 0 as the download path.
                    if (isActivityActive()) {
                        try {
                            new OcrInitAsyncTask(getActivity().getApplicationContext(), progressDialog, null, "pol", "polski", 0, new WeakReference<FragmentReadOCR>(FragmentReadOCR.this)).execute(dataDirectory);
                        } catch (SecurityException e) {
                            Log.e(LOG_TAG, "onResume: " + e.getLocalizedMessage());
                            CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.warning_no_write_permission));
                        }
                    }

                }


            }


        }

    }

    /**
     * Saves the photo flag and the crop ratio; onViewStateRestored reads the ratio only when the
     * flag key is present, which it always is from here.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is read in onCreate, onCreateView, onActivityCreated and
        // onViewStateRestored.
        outState.putBoolean("photo_taken", photoTaken);
        outState.putInt("ASPECT_RATIO_X", aspectRatioX);
        outState.putInt("ASPECT_RATIO_Y", aspectRatioY);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes fixed strings to the listener each time the fragment starts.
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_READ_OCR");
    }

    /**
     * Restores the flag and the crop ratio after the view hierarchy has been restored.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore state members from saved instance
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_taken")) {
            photoTaken = savedInstanceState.getBoolean("photo_taken", false);
            // getInt returns 0 for a missing key, but both keys are always written together with
            // the flag in onSaveInstanceState.
            aspectRatioX = savedInstanceState.getInt("ASPECT_RATIO_X");
            aspectRatioY = savedInstanceState.getInt("ASPECT_RATIO_Y");
        }
    }

    /**
     * Clears a cancel from an earlier camera launch, so a new launch is not sent back by onResume.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        userCancelled = false;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Zapis bitmapy na dysk
     *
     * @param path   ścieżka zapisu
     * @param bitmap bitmapa
     */
    private void saveBitmap(String path, Bitmap bitmap) {
        // Writes the bitmap to path as a JPEG at quality 100, replacing any existing file;
        // failures, including a null bitmap, are only logged.
        FileOutputStream out = null;
        try {
            File file = new File(path);
            out = new FileOutputStream(file);
            // compress writes pixels only, so the saved file carries no orientation tag.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Save file '" + path + "' error!");
        } finally {
            // The finally block also covers an exception thrown before the first close.
            if (out != null) {
                try {
                    // Closing an already closed FileOutputStream has no effect, so the second
                    // close is harmless on the normal path.
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Close file '" + path + "' error!");
                }
            }
        }
    }

    /**
     * Load bitmap from path with proper orientation.
     */
    @Nullable
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private Bitmap loadOrientedBitmap(String path) throws SecurityException {

        // Zmniejsz rozmiar obrazka
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Each side is divided by 4, so 1/16 of the pixels: a 4000×3000 photo decodes to 1000×750
        // (750000 pixels, above the 200000 crop minimum).
        bfo.inSampleSize = 4;
        // A mutable bitmap lets later code draw on or change the pixels.
        bfo.inMutable = true;

        // decodeFile returns null instead of throwing for a missing or unreadable file.
        Bitmap bitmap = BitmapFactory.decodeFile(path, bfo);
        if (bitmap != null) {

            try {
                ExifInterface exif = new ExifInterface(path);
                // An image with no orientation tag is treated as normal, so it is not rotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                // Only the three pure rotations are handled; mirrored and other orientation values
                // leave the angle at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }

                // A 90 or 270 degree rotation swaps the sides: 1000×750 becomes 750×1000.
                if (rotationAngle != 0) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();

                    // Setting pre rotate
                    Matrix mtx = new Matrix();
                    mtx.preRotate(rotationAngle);

                    // Rotating Bitmap
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                    // Copied to a mutable ARGB_8888 bitmap, since createBitmap may return an
                    // immutable one.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                    // Store bitmap to local storage
                    saveBitmap(path, bitmap);
                }

            } catch (IOException | IllegalArgumentException | UnsatisfiedLinkError e) {
                // EXIF or rotation errors are logged and the bitmap decoded so far is returned as
                // is.
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return bitmap;
    }


    /**
     * View references for the current layout; a new holder is created in each onCreateView.
     */
    private static class ReadOcrHolder {
        RelativeLayout layoutContent;
        CropImageView cropImageView;
        ImageButton leftButton;
        ImageButton rightButton;
        Button cropButton;
    }

    /**
     * Crop button handler: clears the main activity's back stack when the host is an ActivityMain
     * that is not finishing, ignores any error doing so, then starts recognition.
     */
    private class ButtonClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.i(LOG_TAG, "ButtonClickHandler.onClick()");

            try {
                if (getActivity() != null && getActivity() instanceof ActivityMain && !getActivity().isFinishing()) {
                    ((ActivityMain) getActivity()).clearBackStack();
                }
            } catch (Exception e) {
            }

            // Runs even if clearing the back stack failed.
            startOcrOnPhoto();

        }
    }
}
