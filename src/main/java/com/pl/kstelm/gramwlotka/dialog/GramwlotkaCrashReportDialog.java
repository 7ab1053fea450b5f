/*
 * Replaces ACRA's crash report prompt with a Material dialog that asks the user to send or discard
 * a pending report, with an optional comment. init reads the dialog plugin configuration, applies
 * its theme when one is set, and builds the dialog. The comment survives activity recreation:
 * onSaveInstanceState saves it under "comment" and buildAndShowDialog restores it. Sending,
 * cancelling and dismissing each end by finishing the activity.
 */
package com.pl.kstelm.gramwlotka.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;

import org.acra.config.ConfigUtils;
import org.acra.config.DialogConfiguration;
import org.acra.dialog.BaseCrashReportDialog;
import org.acra.prefs.SharedPreferencesFactory;

public class GramwlotkaCrashReportDialog extends BaseCrashReportDialog {

    public DialogConfiguration dialogConfig;

    /**
     * Kept in a field so onSaveInstanceState can read the typed comment; it stays null until
     * buildAndShowDialog runs.
     */
    public EditText commentInput;
    public SharedPreferencesFactory prefsFactory;

    public void buildAndShowDialog(@Nullable final Bundle savedInstanceState) {
        final Context context = getApplicationContext();
        prefsFactory = new SharedPreferencesFactory(context, getConfig());
        // The dialog is not cancelable, so the user has to pick a button. Any dismissal still
        // finishes the activity through the dismiss listener.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(2131755134)
                .customView(R.layout.crash_report_dialog, true)
                .cancelable(false)
                .iconRes(android.R.drawable.ic_dialog_alert)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        final EditText commentInput = (EditText) dialog.findViewById(android.R.id.input);
                        // A missing input view yields an empty comment instead of stopping the
                        // send.
                        final String comment = commentInput != null ? commentInput.getText().toString() : "";

                        final SharedPreferences acraPrefs = prefsFactory.create();
                        // The email stored by ACRA is preferred. Only when it is empty is the
                        // app's account setting from default preferences used, and if that is
                        // missing too an empty string is sent.
                        final String email = acraPrefs.getString("acra.user.email", "");
                        String savedEmail = email;
                        if(TextUtils.isEmpty(savedEmail)) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            savedEmail = prefs.getString("internal.settings.account", "");
                        }
                        sendCrash(comment, savedEmail);
                        finish();
                    }
                })
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        cancelReports();
                        finish();
                    }
                }).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Covers every dismissal, including one after a button click, so the
                        // activity closes however the dialog goes away.
                        finish();
                    }
                });
        final MaterialDialog dialog = builder.build();

        commentInput = (EditText) dialog.findViewById(android.R.id.input);
        // Only on API 19 exactly are suggestions turned off, on top of the layout's input type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            commentInput.setInputType(commentInput.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // A saved comment is restored only when it is non-empty; otherwise the layout's initial
        // text stays.
        if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getString("comment"))) {
            commentInput.setText(savedInstanceState.getString("comment"));
        }

        dialog.show();
    }

    @Override
    @CallSuper
    public void init(@Nullable Bundle savedInstanceState) {
        prefsFactory = new SharedPreferencesFactory(getApplicationContext(), getConfig());
        dialogConfig = ConfigUtils.getPluginConfiguration(getConfig(), DialogConfiguration.class);
        // A theme value of 0 means none is configured, and the activity keeps its own theme.
        int theme = dialogConfig.resTheme();
        if (theme != 0) {
            setTheme(theme);
        }
        // setTheme runs before buildAndShowDialog, so the dialog is created under the configured
        // theme.
        buildAndShowDialog(savedInstanceState);
    }

    @Override
    @CallSuper
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The comment is saved only when the input exists, which is not the case before init has
        // built the dialog.
        if (commentInput != null && commentInput.getText() != null
                ) {
            outState.putString("comment", commentInput.getText().toString());
        }
    }
}
