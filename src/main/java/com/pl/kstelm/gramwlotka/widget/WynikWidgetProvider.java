/*
 * Shows the latest draw result for a chosen game in each home-screen widget instance. Each widget
 * id maps to a game id stored in default SharedPreferences under the key "widget.gra.poz" plus the
 * widget id. saveGamePosition writes that key, onDeleted removes it, and UpdateWidgetService reads
 * it. onUpdate does no drawing itself: it forwards the widget ids to the service, which loads the
 * games, fetches each game's result once, builds RemoteViews with a layout chosen by game id and
 * pushes them through AppWidgetManager.
 */
package com.pl.kstelm.gramwlotka.widget;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.NotificationHelper;

public class WynikWidgetProvider extends AppWidgetProvider {
    public static final String logTag = "WynikWidgetProvider";

    /**
     * Returns 0 when nothing was saved for this widget. For example, widget 17 reads key
     * "widget.gra.poz17", and if that key is absent the service looks up game 0.
     */
    public static long readGamePosition(SharedPreferences preferences, int widgetId) {
        return preferences.getLong("widget.gra.poz" + widgetId, 0);
    }

    /**
     * Delegates unchanged to readGamePosition; the update service calls this entry point.
     */
    public static long loadGamePosition(SharedPreferences preferences, int widgetId) {
        return readGamePosition(preferences, widgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        for (int appWidgetId: appWidgetIds) {
            clearGamePosition(preferences, appWidgetId);
        }
    }

    public static void clearGamePosition(SharedPreferences preferences, int widgetId) {
        // apply() commits the removal asynchronously and does not report failure.
        preferences.edit().remove("widget.gra.poz" + widgetId).apply();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(logTag, "onUpdate()");

        Intent intent = new Intent(context, UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setAction("DO NOTHING ACTION");

        // From Android O on, this starts a foreground service, which must call startForeground
        // promptly; onHandleIntent does that before any other work. On older versions this is a
        // plain service start.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * IntentService processes queued intents one at a time on a worker thread, so the database
     * reads below stay off the main thread.
     */
    public static class UpdateWidgetService extends IntentService {

        public UpdateWidgetService() {
            super("UpdateWidgetService");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }

        @Override
        public void onHandleIntent(Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationHelper(this).buildNotification(getString(R.string.title_activity_main), getString(R.string.msg_pobieranie_widget)).build();

                startForeground(3 , notification);
            }

            Context context = getApplicationContext();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ContentResolver contentResolver = context.getContentResolver();

            // A null intent, or one without the ids extra, yields an empty array, so no queries
            // run and the loop below does nothing.
            int[] ids = intent != null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ? intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) : new int[0];

            // All games are loaded only when there is at least one widget to draw.
            SparseArray<Gra> gry = ids.length > 0 ? GlobalDAO.getAllGry(contentResolver) : new SparseArray<>();

            // Caches results per game id so that several widgets showing the same game share one
            // query.
            SparseArray<Wynik> wyniks = new SparseArray<>();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            for (int widgetId: ids) {
                long gameId = WynikWidgetProvider.loadGamePosition(preferences, widgetId);

                // The stored long is narrowed to int because games are keyed by int id in the
                // SparseArray.
                Gra gra = gry.get((int)gameId);

                // If no game is set or the stored id is unknown, this widget is not updated and
                // keeps its previous content.
                if (gra != null) {
                    Wynik wynik = wyniks.get(gra.id);

                    // A null from the cache means either "not fetched yet" or "fetched, no
                    // result", so a game without a result is queried again for each widget that
                    // shows it.
                    if (wynik == null) {
                        wyniks.put(gra.id, GlobalDAO.getWynikByGame(contentResolver, gra.id));
                        wynik = wyniks.get(gra.id);
                    }

                    Intent launchIntent = new Intent(context, ActivityMain.class);
                    // Request code 0 with no extras means every widget shares one PendingIntent
                    // that opens ActivityMain.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wynik_widget);

                    views.setTextViewText(R.id.gra_nazwa, gra.name);

                    if (wynik != null) {
                        views.setTextViewText(R.id.data_losowania, wynik.formatDate());

                        // Clears the rows added by the previous update, then adds a fresh lotto
                        // layout whose two containers receive the new balls; without this, each
                        // refresh would stack another table.
                        views.removeAllViews(R.id.wyniki_tablica);
                        views.setViewVisibility(R.id.wyniki_tablica, View.VISIBLE);

                        // The layout depends on the game id. An id not listed here, such as 5,
                        // leaves the table visible but empty.
                        switch (gra.id) {
                            // Main numbers use plain rows in the first container, and resultsPlus
                            // uses blue rows in the second.
                            case 1:
                                views.addView(R.id.wyniki_tablica, new RemoteViews(context.getPackageName(), R.layout.wynik_widget_lotto));

                                for (String ball: wynik.results) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, ball);

                                    views.addView(R.id.wyniki_liczby, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_liczby, View.VISIBLE);

                                for (String ball: wynik.resultsPlus) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row_blue);

                                    wynikItem.setTextViewText(R.id.item_text, ball);

                                    views.addView(R.id.wyniki_plus, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_plus, View.VISIBLE);
                                break;
                            // Only the main numbers are shown; the second container is hidden.
                            case 2:
                                views.addView(R.id.wyniki_tablica, new RemoteViews(context.getPackageName(), R.layout.wynik_widget_lotto));

                                for (String ball: wynik.results) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, ball);

                                    views.addView(R.id.wyniki_liczby, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_liczby, View.VISIBLE);
                                views.setViewVisibility(R.id.wyniki_plus, View.GONE);
                                break;
                            case 3:
                                views.addView(R.id.wyniki_tablica, new RemoteViews(context.getPackageName(), R.layout.wynik_widget_lotto));

                                // toArray fills the 12-slot array when the list fits and otherwise
                                // allocates one of the list's size. The loops read indexes 0 to
                                // 19, putting ten numbers in each container and highlighting in
                                // blue any number equal to resultsPlusText.
                                String liczby[] = wynik.results.toArray(new String[12]);

                                for (int i = 0; i < 10; i++) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(),
                                            wynik.resultsPlusText.equals(liczby[i]) ? R.layout.wynik_widget_row_blue : R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, liczby[i]);

                                    views.addView(R.id.wyniki_liczby, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_liczby, View.VISIBLE);

                                for (int i = 10; i < 20; i++) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(),
                                            wynik.resultsPlusText.equals(liczby[i]) ? R.layout.wynik_widget_row_blue : R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, liczby[i]);

                                    views.addView(R.id.wyniki_plus, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_plus, View.VISIBLE);
                                break;
                            case 4:
                                views.addView(R.id.wyniki_tablica, new RemoteViews(context.getPackageName(), R.layout.wynik_widget_lotto));

                                // Reuses liczby from case 3, since variables declared in one case
                                // are in scope for the rest of the switch. Indexes 0 to 5 go to
                                // the first container and 6 to 11 to the second.
                                liczby = wynik.results.toArray(new String[12]);

                                for (int i = 0; i < 6; i++) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, liczby[i]);

                                    views.addView(R.id.wyniki_liczby, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_liczby, View.VISIBLE);

                                for (int i = 6; i < 12; i++) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, liczby[i]);

                                    views.addView(R.id.wyniki_plus, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_plus, View.VISIBLE);
                                break;
                            case 6:
                                views.addView(R.id.wyniki_tablica, new RemoteViews(context.getPackageName(), R.layout.wynik_widget_lotto));

                                // resultsPlusText is shown first as a single blue ball, followed
                                // by the regular results on the same row; the second container is
                                // hidden.
                                RemoteViews wynikKula = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row_blue);
                                wynikKula.setTextViewText(R.id.item_text, wynik.resultsPlusText);

                                views.addView(R.id.wyniki_liczby, wynikKula);

                                for (String ball: wynik.results) {
                                    RemoteViews wynikItem = new RemoteViews(context.getPackageName(), R.layout.wynik_widget_row);

                                    wynikItem.setTextViewText(R.id.item_text, ball);

                                    views.addView(R.id.wyniki_liczby, wynikItem);
                                }

                                views.setViewVisibility(R.id.wyniki_liczby, View.VISIBLE);
                                views.setViewVisibility(R.id.wyniki_plus, View.GONE);
                                break;
                        }
                    } else {
                        // Without a result, only the game name and the no-data text remain, and
                        // the ball table is hidden.
                        views.setTextViewText(R.id.data_losowania, getString(R.string.brak_danych));

                        views.setViewVisibility(R.id.wyniki_tablica, View.GONE);
                    }

                    // Clicks anywhere on the tablica view fire the shared launch intent.
                    views.setOnClickPendingIntent(R.id.tablica, pendingIntent);

                    // The isLoggable check avoids building the message string when INFO logging is
                    // disabled for this tag.
                    if (Log.isLoggable(WynikWidgetProvider.getLogTag(), Log.INFO))
                        Log.i(WynikWidgetProvider.getLogTag(), "gra.id = " + gra.id);

                    // Replaces this widget's whole view with the one just built.
                    appWidgetManager.updateAppWidget(widgetId, views);
                }
            }
        }
    }

    /**
     * Returns the tag that the nested service uses for its log calls.
     */
    public static String getLogTag() {
        return logTag;
    }

    /**
     * Stores the game id under the same per-widget key that readGamePosition reads. It does not
     * trigger a redraw; the new game is shown on the next update.
     */
    public static void saveGamePosition(Context context, int appWidgetId, long selectedGame) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong("widget.gra.poz" + appWidgetId, selectedGame).apply();
    }
}
