/*
 * A home-screen widget setup screen that lists games from the content provider and, on a tap,
 * stores the chosen game for the widget being configured. A CursorLoader queries the games, and
 * the results feed a CursorAdapter that shows each game's logo and name. Pull to refresh restarts
 * the same loader. Choosing a row saves the choice through WynikWidgetProvider, starts its update
 * service for every instance of the widget, and returns RESULT_OK with the widget id; leaving any
 * other way keeps RESULT_CANCELED.
 */
package com.pl.kstelm.gramwlotka.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

public class WynikWidgetConfigure extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "WynikWidgetConfigure";
    public static final Uri contentUri = MyContentProvider.gameUri;
    public SwipeAdapter adapter;
    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the launching intent in onCreate; stays 0 when the intent has no extras.
     */
    public int widgetId = 0;

    /**
     * Only logo and nazwa are read by the adapter.
     */
    public static final String[] PROJECTION =
            new String[]{"_id", "logo", "nazwa", "jakie_dni", "godzina_losowania", "kumulacja_kwota"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so that backing out or finishing early reports the widget setup as cancelled.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.wynik_widget_config);

        swipeRefresh = findViewById(R.id.swipe_container);
        listView = findViewById(android.R.id.list);

        adapter = new SwipeAdapter(this, null, 0);
        listView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //Do Nothing
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int firstItemPosition = firstVisibleItem;
                // Pull to refresh is enabled only at the very top of the list, when the first item
                // is visible and its top is not above the list edge.
                int top =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstItemPosition == 0 && top >= 0);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Context context = WynikWidgetConfigure.this;
                // id is the row's _id, which CursorAdapter reports as the item id.
                WynikWidgetProvider.saveGamePosition(context, widgetId, id);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context, WynikWidgetProvider.class);
                // Updates are requested for every instance of this widget, not only widgetId.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

                Intent update = new Intent(context, WynikWidgetProvider.UpdateWidgetService.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                update.setAction("DO NOTHING ACTION");
                // A service started this way must call startForeground soon after it starts.
                ContextCompat.startForegroundService(context, update);

                Intent resultValue = new Intent();
                // The host expects the configured widget id in the result before it places the
                // widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // INVALID_APPWIDGET_ID is 0, the same as the field's starting value, so an intent without
        // extras also takes this path.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // Loader id 9 is shared with onRefresh, which restarts the same loader.
        LoaderManager.getInstance(this).initLoader(9, null, this);
    }


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader()");
        // Lists games with no last draw, or whose last draw is at or after now in epoch
        // milliseconds, ordered by _id.
        final String where = "ostatnie_losowanie IS NULL OR ostatnie_losowanie >= ?";
        final String sortOrder = "_id ASC";
        final long now = System.currentTimeMillis();

        return new CursorLoader(this, contentUri, PROJECTION, where, new String[]{now + ""}, sortOrder);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading it once the loader releases it.
        if (adapter != null) {
            Log.d(TAG, "onLoaderReset()");
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh()");
        LoaderManager.getInstance(this).restartLoader(9, null, this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            Log.d(TAG, "onLoadFinished()");
            adapter.swapCursor(data);
            // Ends the pull-to-refresh spinner through the view's message queue after the new
            // cursor is swapped in.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * newView inflates a row and keeps its child views in a tag holder, and bindView reads that
     * holder back for both new and recycled rows.
     */
    private class SwipeAdapter extends CursorAdapter {
        public GraRowHolder holder;

        public SwipeAdapter(Context ctx, Cursor c, int flags) {
            super(ctx, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            holder = (GraRowHolder) view.getTag();
            holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("nazwa")));
            // The logo column holds encoded image bytes, which are decoded into a bitmap on every
            // bind.
            final byte[] logoBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("logo"));
            holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            holder = new GraRowHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.wynik_widget_config_row, parent, false);
            holder.imageView = view.findViewById(R.id.list_image);
            holder.nameView = view.findViewById(R.id.gra_nazwa);
            view.setTag(holder);

            return view;
        }
    }

    private static class GraRowHolder {
        public ImageView imageView;
        public TextView nameView;
    }
}
