/*
 * Drives the app under Robolectric against one stub server shared by the whole class, checking the
 * suggestion screen, ACRA's crash report dialog and the daily coupon-end reminder job. Each test
 * starts from an emptied database, opens the app through TestSupport and acts on its views. Where
 * work finishes on another thread, the test polls with TestSupport.waitFor. What reached the
 * server is read from the requests the stub server records, so a test that needs a clean record
 * clears it first. The reminder test runs android-job's pending request by hand rather than
 * waiting for it to be scheduled.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.pl.kstelm.gramwlotka.dialog.GramwlotkaCrashReportDialog;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Suggestions, the crash report dialog and the coupon-end reminder (the information screen: ActivityMainTest). */
@RunWith(RobolectricTestRunner.class)
public class SuggestionCrashReminderTest {
    /**
     * Class rule: one server listens on port 443 for every test here and stops after the last one,
     * so its recorded requests and blocked flag carry over between tests; hence clearRequests and
     * the finally block below.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        // Runs before each test so rows left by an earlier test, such as coupons or reminder
        // messages, can't change the counts asserted here.
        TestSupport.resetDatabase();
    }

    private ActivityMain openSuggestions() {
        // Starts the app, taps the suggestion button on the main screen and lets queued UI work
        // finish, so the suggestion fragment's views can be found through the activity.
        ActivityMain activity = TestSupport.startApp().get();
        activity.findViewById(R.id.btn_zglos_sugestie).performClick();
        TestSupport.settle();
        return activity;
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageText)).setText(text);
        // The caller waits for the outcome where needed, since a real send finishes off the UI
        // thread.
        activity.findViewById(R.id.buttonSend).performClick();
    }

    private static String text(Activity activity) {
        return ((EditText) activity.findViewById(R.id.messageText)).getText().toString();
    }

    @Test
    public void suggestionBlankRefusedSentOnlineAndFailedReplyShowsServersMessage() {
        ActivityMain activity = openSuggestions();
        // Cleared so the empty-request check below sees only what this test sends.
        SERVER.server().clearRequests();

        // Whitespace alone counts as blank: the error toast appears and no request reaches
        // wyslij_sugestie.php.
        send(activity, "   ");
        TestSupport.settle();
        assertEquals(activity.getString(R.string.error_empty_message), ShadowToast.getTextOfLatestToast());
        assertTrue(SERVER.server().requests("wyslij_sugestie.php").isEmpty());

        send(activity, "Proszę dodać wykres częstości");
        // Polls until the sent toast appears, because the request completes on another thread.
        assertTrue(TestSupport.waitFor(() -> activity.getString(R.string.suggest_it_info_sent).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Proszę dodać wykres częstości", SERVER.server().lastRequest("wyslij_sugestie.php").get("message"));
        // A successful send empties the message box.
        assertEquals("", text(activity));

        // A blocked server makes the send fail; the flag is reset in finally because the server
        // outlives this test.
        SERVER.server().setBlocked(true);
        try {
            send(activity, "Druga sugestia");
            // Waits until a second request is recorded and the latest dialog has closed, so the
            // toast checked next is the failure one.
            assertTrue(TestSupport.waitFor(() -> SERVER.server().requests("wyslij_sugestie.php").size() == 2 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
            TestSupport.settle();
            assertEquals(activity.getString(R.string.server_error_4), ShadowToast.getTextOfLatestToast());
            // The failed send keeps the typed suggestion for another try.
            assertEquals("Druga sugestia", text(activity));
        } finally {
            SERVER.server().setBlocked(false);
        }
    }

    @Test
    public void dictatedTextIsAppendedToTheSuggestion() {
        ActivityMain activity = openSuggestions();
        ((EditText) activity.findViewById(R.id.messageText)).setText("Proszę");
        activity.findViewById(R.id.buttonDictate).performClick();
        Intent recogniser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());
        // Returns a recogniser result as if speech had been recognised; the phrase is appended
        // after a space, so "Proszę" plus "dodać wykres" gives "Proszę dodać wykres".
        shadowOf(activity).receiveResult(recogniser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("dodać wykres"))));
        assertEquals("Proszę dodać wykres", text(activity));
    }

    @Test
    public void microphoneWithoutASpeechRecogniserLeavesTheSuggestionAsItIs() {
        ActivityMain activity = openSuggestions();
        // As on a device with nothing that answers the speech intent: starting it throws ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        ((EditText) activity.findViewById(R.id.messageText)).setText("Proszę");
        activity.findViewById(R.id.buttonDictate).performClick();
        TestSupport.settle();
        // The app stays on the suggestion fragment rather than crashing, and the typed text is not
        // touched.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentZglosSugestie);
        assertEquals("Proszę", text(activity));
    }

    /** ACRA handles a crash as its uncaught-exception handler does, and the dialog it starts is opened. */
    private GramwlotkaCrashReportDialog crash(String message) {
        // Cleared so getNextStartedActivity returns the dialog started for this crash, not an
        // earlier activity.
        shadowOf(app).clearNextStartedActivities();
        // Stores an unapproved report and starts the dialog activity named in the intent checked
        // next.
        ACRA.getErrorReporter().handleException(new IllegalStateException(message));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GramwlotkaCrashReportDialog.class.getName(), intent.getComponent().getClassName());
        // Built from ACRA's own intent, so the dialog works on the report just stored.
        return Robolectric.buildActivity(GramwlotkaCrashReportDialog.class, intent).setup().get();
    }

    private File[] reports(String folder) {
        File[] files = app.getDir(folder, 0).listFiles();
        // An absent or unlistable directory yields an empty array instead of null, so callers can
        // read length directly.
        return files == null ? new File[0] : files;
    }

    private static boolean senderScheduled(Context context) {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // A pending platform job for ACRA's sender service shows that a report was handed over
            // for sending.
            if (job.getService().getClassName().equals("org.acra.sender.JobSenderService")) return true;
        }
        return false;
    }

    @Test
    public void crashReportDialogSendsCommentAndEmailOrDropsTheReport() throws Exception {
        // ACRA (set up by the Application) is the handler of uncaught exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == ACRA.getErrorReporter());
        // Saved under the account key so the report's USER_EMAIL field can be checked against this
        // address below.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("internal.settings.account", "gracz@example.com").commit();
        // ACRA's start-up check, on a thread of its own, clears the reports of an older app version; it ends first.
        assertTrue(TestSupport.waitFor(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(ACRA.PREF_LAST_VERSION_NR, 0) > 0));

        GramwlotkaCrashReportDialog activity = crash("first crash");
        // One crash leaves exactly one report waiting for the user's answer.
        assertEquals(1, reports("ACRA-unapproved").length);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.input)).setText("Po kliknięciu w wyniki");
        // The positive button saves the typed comment into the report, approves it and finishes
        // the activity.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        // Approved and handed to ACRA's sending job (its own process on a device); nothing runs the job here.
        assertTrue(TestSupport.waitFor(() -> senderScheduled(app)));
        assertEquals(0, reports("ACRA-unapproved").length);
        assertEquals(1, reports("ACRA-approved").length);
        // Read as UTF-8 so the Polish comment matches exactly; the assertion message prints the
        // whole report when a field is missing.
        String report = new String(Files.readAllBytes(reports("ACRA-approved")[0].toPath()), "UTF-8");
        assertTrue(report, report.contains("\"USER_COMMENT\":\"Po kliknięciu w wyniki\"")
                && report.contains("\"USER_EMAIL\":\"gracz@example.com\"") && report.contains("first crash"));
        activity = crash("second crash");
        assertEquals(1, reports("ACRA-unapproved").length);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(TestSupport.waitFor(() -> reports("ACRA-unapproved").length == 0));
        assertEquals(1, reports("ACRA-approved").length);
    }

    // ---- coupon-end reminder ----

    private static long noon(int daysFromToday) {
        // Noon on the given day counted from today, e.g. noon(1) is tomorrow at 12:00; seconds and
        // milliseconds are left as they are now.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return c.getTimeInMillis();
    }

    /**
     * Inserts a coupon for game 1, bought ten days ago with play from nine days ago, whose last
     * draw is lastDraw; returns the new row id taken from the inserted uri.
     */
    private long coupon(int draws, long lastDraw) {
        ContentValues v = new ContentValues();
        v.put("gra_id", 1);
        v.put("ilosc_gier", draws);
        v.put("termin", noon(-10));
        v.put("termin_gra", noon(-9));
        v.put("termin_gra_do", lastDraw);
        return Long.parseLong(app.getContentResolver().insert(MyContentProvider.couponUri, v).getLastPathSegment());
    }

    /** Runs the pending daily request the way android-job's platform service does. */
    private static Job.Result runReminderJob() {
        // The request the app scheduled at start-up; the test checks first that exactly one
        // exists.
        JobRequest pending = JobManager.instance().getAllJobRequestsForTag("AlarmKuponSyncJob").iterator().next();
        JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), pending.getJobId());
        // Loads the stored request and runs it on this thread, returning the job's own result.
        JobRequest request = common.getPendingRequest(true, true);
        return common.executeJobRequest(request, null);
    }

    private int reminders(long couponId) {
        // Counts reminder messages for one coupon, found by the reminder title and coupon id.
        return TestSupport.count(MyContentProvider.messageUri, "tytul = ? AND kupon_id = ?", app.getString(R.string.alarm_kupon_title), "" + couponId);
    }

    @Test
    public void couponEndReminderOncePerDayWhilePreferenceIsOn() {
        TestSupport.startApp();
        // Starting the app schedules exactly one daily reminder request.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("AlarmKuponSyncJob").size());
        // Three draws ending today: the only coupon expected to get a reminder, unlike the
        // single-draw one and the one ending tomorrow.
        long ending = coupon(3, noon(0));
        long single = coupon(1, noon(0));
        long later = coupon(5, noon(1));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Baseline, so only notifications added by the job are counted below.
        int notifications = shadowOf(nm).getAllNotifications().size();

        assertEquals(Job.Result.SUCCESS, runReminderJob());
        // With the preference unset the job still succeeds but writes no message.
        assertEquals("preference off", 0, reminders(ending));

        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs.list.powiadom_kupon_wygasl", true).commit();
        assertEquals(Job.Result.SUCCESS, runReminderJob());
        // Once the preference is on, the coupon ending today gets one message and one
        // notification, the other two none.
        assertEquals(1, reminders(ending));
        assertEquals(0, reminders(single) + reminders(later));
        assertEquals(notifications + 1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(notifications);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("Lotto"));
        // The notification's tap opens the bet screen of the ending coupon.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("FRAGMENT_KUPON_ZAKLADY", open.getAction());
        assertEquals(ending, open.getLongExtra("kuponId", 0));

        // Already done today: a second run adds nothing.
        assertEquals(Job.Result.SUCCESS, runReminderJob());
        // A second run on the same day adds neither a message nor a notification.
        assertEquals(1, reminders(ending));
        assertEquals(notifications + 1, shadowOf(nm).getAllNotifications().size());
    }
}
