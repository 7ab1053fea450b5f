/*
 * Runs app-wide startup in onCreate, in this order: the PRNGFixes call, crash reporting,
 * preference defaults, log-tag properties, a runtime network receiver, job scheduling, and
 * saved-state handling. The class annotations declare the crash-report setup, and onCreate then
 * replaces the sender's address and login with values decoded at runtime.
 */
package com.pl.kstelm.gramwlotka;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobManager;
import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;
import com.pl.kstelm.gramwlotka.dialog.GramwlotkaCrashReportDialog;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.PRNGFixes;

import icepick.Icepick;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Reports are JSON with 300 lines of app log and logcat output. A dialog first asks the user for a
 * comment, and reports are sent by HTTP PUT using the bundled certificate.
 */
@AcraCore(
        applicationLogFileLines = 300,
        buildConfigClass = BuildConfig.class,
        logcatArguments = { "-t", "300", "-v", "time" },
        reportFormat = StringFormat.JSON)
@AcraDialog(
        reportDialogClass = GramwlotkaCrashReportDialog.class,
        resCommentPrompt = 2131755131,
        resIcon = android.R.drawable.ic_dialog_info,
        resText = 2131755133,
        resTheme = R.style.AppTheme,
        resTitle = 2131755134)
@AcraHttpSender(
        httpMethod = HttpSender.Method.PUT,
        resCertificate = R.raw.certyfikat,
        uri = "https://reports.example/crash-error.php")
public class GramwlotkaApplication extends MultiDexApplication {

    public static final String TAG = "GramwlotkaApplication";

    // Any exception thrown here is handled by onCreate.
    public final void initPreferenceDefaults() {
        // The four files share one "defaults set" flag, so files 2-4 are read again on every start.
        PreferenceManager.setDefaultValues(this, R.xml.app_prefs_cat1, false);
        PreferenceManager.setDefaultValues(this, R.xml.app_prefs_cat2, true);
        PreferenceManager.setDefaultValues(this, R.xml.app_prefs_cat3, true);
        PreferenceManager.setDefaultValues(this, R.xml.app_prefs_cat4, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called first, before ACRA or anything else in onCreate.
        PRNGFixes.apply();

        //set up ACRA crash reporting
        Log.v(TAG, "Initializing ACRA...");

        // The builder starts from the class annotations. The sender's URI and basic-auth login and
        // password are then replaced by values decoded from CommonVariables.
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(CommonUtilities.decodeText(CommonVariables.codeTableA))
                .setBasicAuthLogin(CommonUtilities.decodeText(CommonVariables.codeTableB))
                .setBasicAuthPassword(CommonUtilities.decodeText(CommonVariables.codeTableC));
        ACRA.init(this, builder);

        Log.v(TAG, "ACRA initialized.");

        // On any failure, every default shared preference, including user-set values, is wiped and
        // defaults are applied again. That second call is unguarded, so a repeated failure
        // propagates out of onCreate.
        try {
            initPreferenceDefaults();
        } catch (Exception e) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
            initPreferenceDefaults();
        }

        // Numeric level values as text, used for the "log.tag." properties below: WARN for three
        // tags, INFO for the rest.
        String iToStr = String.valueOf(Log.INFO);
        String wToStr = String.valueOf(Log.WARN);
        System.setProperty("log.tag.ProgressBar", wToStr);
        System.setProperty("log.tag.AbsListView", wToStr);
        System.setProperty("log.tag.MotionRecognitionManager", wToStr);
        System.setProperty("log.tag.ACRA", iToStr);
        System.setProperty("log.tag.GCMBroadcastReceiver", iToStr);
        System.setProperty("log.tag.GCMBaseIntentService", iToStr);

        // From N on, receivers for CONNECTIVITY_ACTION declared in the manifest no longer get it,
        // so the receiver is registered at runtime here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Handling N Specific code or higher
            NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Create the JobManager and register the job creator
        JobManager.create(this).addJobCreator(new AlarmKuponJobCreator());

        // The cancel comes before the schedule call, so it cannot remove the job scheduled on the
        // next line.
        AlarmKuponSyncJob.cancelJob();

        AlarmKuponSyncJob.scheduleJob();

        // Bridge calls this handler to save and restore state, and Icepick does the actual work
        // for each target.
        Bridge.initialize(getApplicationContext(), new SavedStateHandler() {
            @Override public void saveInstanceState(@NonNull Object target, @NonNull Bundle state) {
                Icepick.saveInstanceState(target, state);
            }

            @Override public void restoreInstanceState(@NonNull Object target, @Nullable Bundle state) {
                Icepick.restoreInstanceState(target, state);
            }
        });
    }
}
