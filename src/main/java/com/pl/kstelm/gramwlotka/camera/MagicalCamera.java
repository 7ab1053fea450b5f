package com.pl.kstelm.gramwlotka.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

/**
 * Takes a photo with the device's camera application into a file of the app, then loads it
 * reduced to the given percentage of its pixel size. The photo is not rotated here; its EXIF
 * orientation stays in the file.
 */
public class MagicalCamera {

    public static final String TAG = "MagicalCamera";

    /**
     * Request code of the photo intent; the fragment's onActivityResult passes it back.
     */
    public static final int TAKE_PHOTO = 1112;

    private final Context context;
    private final int resizePhotoPercent;
    private final MagicalPermissions permissions;

    @Nullable
    private Bitmap photo;

    /**
     * @param resizePhotoPercent percentage (1-100) of the photo's width and height that is kept
     */
    public MagicalCamera(FragmentActivity activity, int resizePhotoPercent, MagicalPermissions permissions) {
        // The application context, since the fragment keeps this object across activity restarts.
        this.context = activity.getApplicationContext();
        this.resizePhotoPercent = Math.max(1, Math.min(100, resizePhotoPercent));
        this.permissions = permissions;
    }

    /**
     * The file photos are written to. Its name is fixed, so a result that arrives after the app
     * was restarted still finds the photo.
     */
    private File getPhotoFile() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        return new File(dir, "camera_photo.jpg");
    }

    /**
     * Starts the camera application for the fragment, writing to the photo file. With permissions
     * still missing, they are requested first and the camera starts once the user granted them.
     */
    public void takeFragmentPhoto(final Fragment fragment) {
        if (permissions == null) {
            startCamera(fragment);
            return;
        }
        permissions.askPermissions(new Runnable() {
            @Override
            public void run() {
                startCamera(fragment);
            }
        });
    }

    private void startCamera(Fragment fragment) {
        photo = null;
        File file = getPhotoFile();
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create " + dir);
            return;
        }
        // A photo left from an earlier run must not be taken for the new one.
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Cannot delete " + file);
        }

        Uri outputFileUri = FileProvider.getUriForFile(context, "com.pl.kstelm.gramwlotka.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            fragment.startActivityForResult(intent, TAKE_PHOTO);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Loads the taken photo after a successful TAKE_PHOTO result; any other result leaves no
     * photo.
     */
    public void resultPhoto(int requestCode, int resultCode) {
        photo = null;
        String photoPath = getPhotoPath();
        if (requestCode != TAKE_PHOTO || resultCode != Activity.RESULT_OK || photoPath == null) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return;
        }
        int width = Math.max(1, bounds.outWidth * resizePhotoPercent / 100);
        int height = Math.max(1, bounds.outHeight * resizePhotoPercent / 100);

        // Decode with the largest power-of-two reduction that still keeps the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        photo = bitmap;
    }

    /**
     * The photo loaded by resultPhoto, or null.
     */
    @Nullable
    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Path of the taken photo file, or null when there is no such file.
     */
    @Nullable
    public String getPhotoPath() {
        File file = getPhotoFile();
        return file.isFile() ? file.getAbsolutePath() : null;
    }
}
