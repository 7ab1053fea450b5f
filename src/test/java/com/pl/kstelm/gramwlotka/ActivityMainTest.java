/*
 * Robolectric tests of ActivityMain's start screen against a stub server and a database reset
 * before every test. Screens are identified by the fragment in R.id.frame_container, and
 * TestSupport.settle() is called after each click or intent so that queued fragment work has
 * finished before anything is asserted. The unread-counter tests store a notification and call
 * GlobalDAO.updateUnreadBadge before starting the app. They then count unread rows in the message
 * table, which gives the number the counter and the stored setting must show.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: welcome screen, its buttons, the options menu, notification intents, the unread counter. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * One stub server serves the whole class; ClassRule starts it before the first test and stops
     * it after the last.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Before
    public void freshDatabase() {
        // Every test starts from the same database, so unread counts and screens don't depend on
        // the order of the tests.
        TestSupport.resetDatabase();
    }

    /**
     * The fragment currently in the main container, or null when none is attached.
     */
    private static Fragment shown(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void eachWelcomeButtonOpensItsScreen() {
        ActivityMain activity = TestSupport.startApp().get();
        assertTrue(shown(activity) instanceof FragmentWelcome);
        // On a fresh start with no badge update, the counter view is hidden rather than showing
        // zero.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_komunikaty_licznik).getVisibility());
        // The two arrays are paired by index: buttons[i] must open screens[i], so both must keep
        // the same order and length.
        int[] buttons = {R.id.btn_komunikaty, R.id.btn_nowy_kupon, R.id.btn_kupony, R.id.btn_wyniki,
                R.id.btn_kalkulator, R.id.btn_statystyki, R.id.btn_stat_liczby, R.id.btn_zglos_sugestie};
        Class<?>[] screens = {FragmentHome.class, FragmentKuponGra.class, FragmentKupony.class, FragmentWyniki.class,
                FragmentKalkulator.class, FragmentStatystyki.class, FragmentStatystykiLiczb.class, FragmentZglosSugestie.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            TestSupport.settle();
            assertEquals(screens[i], shown(activity).getClass());
            // Checks the fragment is resumed, not just attached, so the settle has let it finish
            // its lifecycle.
            assertTrue(shown(activity).isResumed());
            // Popping straight back to the welcome screen lets the next button be clicked from the
            // same starting state.
            activity.getSupportFragmentManager().popBackStackImmediate();
            TestSupport.settle();
            assertTrue(shown(activity) instanceof FragmentWelcome);
        }
    }

    @Test
    public void optionsMenuOpensSettingsAndInformationScreenWithVersionAndAboutPage() throws Exception {
        ActivityMain activity = TestSupport.startApp().get();
        assertTrue(shadowOf(activity).clickMenuItem(ActivityMain.MENU_SETTINGS));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
        // Settings is a separate activity, so its started intent is built and set up here to show
        // that it can start.
        assertNotNull(Robolectric.buildActivity(ActivitySettings.class, settings).setup().get());

        assertTrue(shadowOf(activity).clickMenuItem(ActivityMain.MENU_INFORMATION));
        TestSupport.settle();
        assertTrue(shown(activity) instanceof FragmentInformation);
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The title must be the format string filled with the installed versionName.
        assertEquals(activity.getString(R.string.information_title_format, info.versionName),
                ((TextView) activity.findViewById(R.id.informacja_tytul)).getText().toString());
        // Reads the HTML last passed to loadDataWithBaseURL; the check below requires a fixed
        // marker and no leftover ${DATA_LIMIT} placeholder, so the substitution must happen before
        // loading.
        String page = shadowOf((WebView) activity.findViewById(R.id.webView_about)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("2014-04-14") && !page.contains("${DATA_LIMIT}"));
    }

    private static void assertCounter(ActivityMain activity, int unread) {
        TextView counter = activity.findViewById(R.id.btn_komunikaty_licznik);
        // Visible with the number as its text only when unread > 0; zero means GONE.
        assertEquals(unread > 0 ? View.VISIBLE : View.GONE, counter.getVisibility());
        if (unread > 0) assertEquals("" + unread, counter.getText().toString());
    }

    @Test
    public void unreadCounterAndNotificationIntentOpeningTheMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // The external id is saved as the string "77", while the intent below carries the int 77,
        // so the lookup must match the two.
        CommonUtilities.saveNotification(context, "Kumulacja", "Wielka kumulacja w sobotę", "77");
        GlobalDAO.updateUnreadBadge(context);
        // Counted after the badge update, so the expected value includes every unread row, not
        // only the one just saved.
        int unread = TestSupport.count(MyContentProvider.messageUri, "nieodczytana = 1"); // also the greeting

        ActivityController<ActivityMain> controller = TestSupport.startApp();
        ActivityMain activity = controller.get();
        assertCounter(activity, unread);

        // Delivered through newIntent to the running activity, which must switch to FragmentHome
        // and open that message's dialog.
        controller.newIntent(new Intent("FRAGMENT_HOME").putExtra("messageExtId", 77));
        TestSupport.settle();
        assertTrue(shown(activity) instanceof FragmentHome);
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.komunikat_tresc);
        assertEquals("Wielka kumulacja w sobotę", text.getText().toString());
        // Opening the message marks it read, so the stored setting holds unread - 1 as a string;
        // e.g. 2 unread gives "1".
        assertEquals("" + (unread - 1), activity.getSettings().getString("internal.settings.numberMsg", null));

        ShadowDialog.getLatestDialog().dismiss();
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.settle();
        // The counter is refreshed after returning to the welcome screen, not only on start.
        assertCounter(activity, unread - 1);
    }

    @Test
    public void unreadCounterStaysShownWhenTheDeviceIsTurned() {
        Context context = RuntimeEnvironment.getApplication();
        CommonUtilities.saveNotification(context, "Kumulacja", "Wielka kumulacja w sobotę", "78");
        GlobalDAO.updateUnreadBadge(context);
        int unread = TestSupport.count(MyContentProvider.messageUri, "nieodczytana = 1");

        ActivityController<ActivityMain> controller = TestSupport.startApp();
        ActivityMain activity = controller.get();
        assertCounter(activity, unread);

        // The activity handles orientation itself, so the welcome screen lays itself out again in place.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped so the new configuration really describes a turned screen.
        landscape.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        TestSupport.settle();
        // Same instance: the configuration change must not recreate the activity, or the counter
        // check would test a fresh start instead.
        assertTrue(controller.get() == activity);
        assertTrue(shown(activity) instanceof FragmentWelcome);
        assertCounter(activity, unread);
    }
}
