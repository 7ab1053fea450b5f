/*
 * Finishes the given activity when a dialog button is clicked or when run directly as a Runnable.
 * With a null activity, both paths do nothing.
 */
package com.pl.kstelm.gramwlotka.listener;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.Nullable;

public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {

    @Nullable
    public final Activity activity;

    public FinishListener(@Nullable Activity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialogInterface) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.run();
    }

    /**
     * onClick delegates here, so the button index plays no part.
     */
    public void run() {
        if (activity != null) {
            activity.finish();
        }
    }
}
