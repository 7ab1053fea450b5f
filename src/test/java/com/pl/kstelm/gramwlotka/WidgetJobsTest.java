package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;
import com.pl.kstelm.gramwlotka.widget.WynikWidgetConfigure;
import com.pl.kstelm.gramwlotka.widget.WynikWidgetProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/** Home-screen widget: the launcher's part is played through AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    @Rule
    public final StubServerRule SERVER = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void freshDatabase() {
        // MySQLiteHelper is a process-wide singleton: one left by an earlier test holds that test's database.
        TestSupport.resetDatabase();
    }

    @Test
    public void configuredWidgetShowsLatestDrawOfItsGame() throws Exception {
        TestSupport.startApp();
        app.getContentResolver().delete(MyContentProvider.resultUri, "gra_id = 7", null);
        runWidgetServices();

        assertEquals(7, configure(11, 0).getCount());
        assertEquals("Lotto", text(11, R.id.gra_nazwa));
        assertEquals("2026-12-15 22:00:00", text(11, R.id.data_losowania));
        assertEquals("3 7 14 19 42 49", numbers(11));

        configure(12, 6);
        assertEquals("EuroJackpot", text(12, R.id.gra_nazwa));
        assertEquals(app.getString(R.string.brak_danych), text(12, R.id.data_losowania));
        assertEquals(View.GONE, widgets.getViewFor(12).findViewById(R.id.wyniki_tablica).getVisibility());

        SERVER.server().addDraw("{\"id\":30700,\"gra_id\":1,\"data\":\"2026-12-17 22:00\",\"wyniki\":\"5,10,15,20,25,30\",\"wygrana\":[[1,6,0,0,0]]}");
        TestSupport.startApp();
        runWidgetServices();
        assertEquals("2026-12-17 22:00:00", text(11, R.id.data_losowania));
        assertEquals("5 10 15 20 25 30", numbers(11));

        widgets.getViewFor(11).findViewById(R.id.tablica).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, WynikWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11));
        TestSupport.settle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.contains("widget.gra.poz11"));
        assertEquals(7L, prefs.getLong("widget.gra.poz12", 0));
    }

    /** As a launcher: binds the widget, finds its configure activity in the provider info, picks the game at the position. */
    private ListView configure(int widgetId, int position) throws Exception {
        ComponentName provider = new ComponentName(app, WynikWidgetProvider.class);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG) ;
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        assertEquals(WynikWidgetConfigure.class.getName(), configure);
        widgets.bindAppWidgetId(widgetId, provider);

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WynikWidgetConfigure activity = Robolectric.buildActivity(WynikWidgetConfigure.class, intent).setup().get();
        TestSupport.settle();
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        runWidgetServices();
        return list;
    }

    /** Runs the UpdateWidgetService starts the app asked for, as the system would. */
    private void runWidgetServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!WynikWidgetProvider.UpdateWidgetService.class.getName().equals(started.getComponent().getClassName())) continue;
            WynikWidgetProvider.UpdateWidgetService service = Robolectric.buildService(WynikWidgetProvider.UpdateWidgetService.class, started).create().get();
            service.onHandleIntent(started);
        }
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private String numbers(int widgetId) {
        ViewGroup row = widgets.getViewFor(widgetId).findViewById(R.id.wyniki_liczby);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) sb.append(i > 0 ? " " : "").append(((TextView) row.getChildAt(i)).getText());
        return sb.toString();
    }
}
