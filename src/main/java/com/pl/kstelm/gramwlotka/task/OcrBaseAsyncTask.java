package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.dialog.DialogAfterOcr;
import com.pl.kstelm.gramwlotka.object.ErrorMessage;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.lang.ref.WeakReference;

/**
 * Base AsyncTask for parsing images and getting text from images.
 */
public abstract class OcrBaseAsyncTask extends AsyncTask<Bitmap, Void, ErrorMessage> {
    /**
     * Reference to main activity (weak reference to prevent memory leaks)
     */
    @Nullable
    public final WeakReference<ActivityMain> activityRef;
    /**
     * Running workflow
     */
    @NonNull
    public final WorkflowProcess workflow;
    /**
     * Analytics object
     */
    public FirebaseAnalytics analytics = null;
    /**
     * Application (global) context
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    public Context appContext;
    /**
     * MaterialDialog for informing user about status of pending calculations
     */
    public final MaterialDialog dialog;
    /**
     * Additional parameters passed from caller
     */
    public final Bundle extras;
    public long timestamp;

    /**
     * Constructor.
     * @see ActivityMain
     * @see WorkflowProcess
     * @param activityRef Reference to main activity (weak reference to prevent memory leaks)
     * @param workflow Running workflow
     * @param dialog Dialog for displaying progress
     * @param extras Additional parameters passed from caller
     */
    public OcrBaseAsyncTask(@Nullable final WeakReference<ActivityMain> activityRef,
                     @NonNull final WorkflowProcess workflow,
                     final MaterialDialog dialog,
                     final Bundle extras
    ) {
        this.activityRef = activityRef;
        this.workflow = workflow;
        this.dialog = dialog;
        this.extras = extras;
        // Analytics is taken whenever the activity is still alive, but appContext is set only if
        // the activity is not finishing. appContext therefore stays null when the reference is
        // null, cleared or finishing, and subclasses must allow for that.
        if (activityRef != null) {
            ActivityMain activity = activityRef.get();
            if (activity != null) {
                this.analytics = activity.getAnalytics();
                if (!activity.isFinishing()) {
                    this.appContext = activityRef.get().getApplicationContext();
                }
            }
        }

    }

    /**
     * Displays informative dialog after OCR, unless it was disabled in application preferences.
     */
    public void showInfoDialog() {
        ActivityMain activity = (activityRef != null ? activityRef.get() : null);
        // The preference defaults to true, so the dialog appears unless it was explicitly turned
        // off. Nothing is shown once the activity is gone or finishing.
        if (activity != null && CommonUtilities.getBooleanSetting(activity, "internal.settings.info_after_ocr", true) && !activity.isFinishing()) {
            new DialogAfterOcr(activity).show();
        }
    }
}
