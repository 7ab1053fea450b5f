package com.pl.kstelm.gramwlotka.dialog;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;

/**
 * Tells the user that the requested action needs a network connection.
 */
public class AlertConnectionDialog {

    /**
     * Shows the title and message resources with a close button. Nothing is shown for a missing
     * or finishing activity.
     */
    public void show(FragmentActivity activity, int titleRes, int messageRes, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new MaterialDialog.Builder(activity)
                .title(titleRes)
                .content(activity.getString(messageRes))
                .cancelable(cancelable)
                .positiveText(R.string.close)
                .show();
    }
}
