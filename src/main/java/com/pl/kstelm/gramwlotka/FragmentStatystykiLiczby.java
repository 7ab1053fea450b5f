/*
 * Shows a grid of game numbers whose red tint grows with how often each number occurs in the
 * loaded statistics. Creating the view binds the grid and pull-to-refresh controls through
 * initViews. updateFilterPointer then calls loadStatistics, which runs StatsLoadLiczbyAsyncTask
 * behind a progress dialog. setFilter turns the filter counts into tinted cells, sizes the grid
 * from the game's matrix string and shows the data date read from a preference keyed by game id.
 * Pull-to-refresh deletes that same preference key before starting another load.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.StatsNumbersAdapter;
import com.pl.kstelm.gramwlotka.object.StatsFilterParams;
import com.pl.kstelm.gramwlotka.object.StatsNumbersMap;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.task.StatsLoadLiczbyAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

import java.util.Date;

/**
 * Fragment dla statystyk: "Liczby" (mapa procentowa liczb)
 */
public class FragmentStatystykiLiczby extends DefaultStatystykiFragment {

    /**
     * TAG do loga
     */
    public static final String TAG = "FragmentStatystykiLiczby";
    /**
     * Przechowywanie identyfikatora zasobu (zmienna)
     */
    public int resId = R.string.drawer_statystyki_liczby;

    /**
     * Domyślny ctor.
     */
    public FragmentStatystykiLiczby() {
        // required empty ctor
    }

    /**
     * Hook na {@link SwipeRefreshLayout.OnRefreshListener#onRefresh()}
     * @param instance instancja fragmentu
     */
    public static void triggerLoad(final FragmentStatystykiLiczby instance) {
        // Lets the anonymous refresh listener start a load on the enclosing fragment; the filter
        // and activity checks happen inside loadStatistics.
        instance.loadStatistics();
    }

    /**
     * Hook na {@link #getSwipeRefresh()}
     * @param instance instancja fragmentu
     * @return {@link androidx.swiperefreshlayout.widget.SwipeRefreshLayout}
     */
    public static SwipeRefreshLayout swipeRefreshOf(final FragmentStatystykiLiczby instance) {
        return instance.getSwipeRefresh();
    }

    /**
     * @return wewnętrzna instancja grid
     */
    @NonNull
    public final GridView getGridView() {
        // If no holder is bound yet, an empty StatystykiLiczbyHolder is created so the cast below
        // succeeds; its grid stays unassigned until initViews fills it.
        if (holder == null) {
            holder = new StatystykiLiczbyHolder();
        }
        return ((StatystykiLiczbyHolder) holder).grid;
    }

    /**
     * @return wewnętrzna instancja pull-to-refresh
     */
    @NonNull
    public final SwipeRefreshLayout getSwipeRefresh() {
        // Same lazy holder creation as in getGridView; the swipe layout is only assigned once
        // initViews has run.
        if (holder == null) {
            holder = new StatystykiLiczbyHolder();
        }
        return ((StatystykiLiczbyHolder) holder).swipeRefresh;
    }

    /**
     * Wymuszenie załadowania danych
     */
    public final void loadStatistics() {
        // Nothing happens until a game is selected in the filter and the activity is active, so
        // calls made before that start no task and show no dialog.
        if (getFilterGra() != null && isActivityActive()) {
            final Context context = getActivity().getApplicationContext();
            final MaterialDialog showDialog = showProgressDialog();

            /** Wywołanie asynchronicznego zadania na pobranie danych */
            new StatsLoadLiczbyAsyncTask(context, this, showDialog).execute();
        }
    }

    /*
     * @see androidx.fragment.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        /**
         * Utworzenie nowej instancji widoku
         */
        mView = inflater.inflate(R.layout.fragment_statystyki_liczby, container, false);

        /**
         * Ustawienie tytulu w drawer.
         */
        setHasOptionsMenu(true);
        setTitleRes(resId);

        /**
         * Inicjalizacja kontrolek na podstawie widoku
         */
        initViews(mView);

        // Because the overridden updateFilterPointer also calls loadStatistics, every view
        // creation begins a fresh data load.
        updateFilterPointer(mView);

        return mView;
    }

    /*
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Tests the holder and its field directly instead of calling getSwipeRefresh, which would
        // create an empty holder as a side effect when none is bound.
        if (holder != null && ((StatystykiLiczbyHolder) holder).swipeRefresh != null) {
            // Stops any spinner still running so it does not persist across the pause.
            getSwipeRefresh().setRefreshing(false);
            getSwipeRefresh().clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /**
         * Wczytaj pomoc dla fragmentu.
         */
        listener.setHelpLayout(R.layout.help_statystyki_hot_map);
        Log.i(TAG, "onResume()");
    }

    /*
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen opening as an analytics event through the host listener each time the
        // fragment starts.
        listener.logEvent("select_content", "view", "open",
                "FRAGMENT_STATYSTYKI_HOT_MAP");
    }

    /*
     * @see com.pl.kstelm.gramwlotka.DefaultStatystykiFragment#updateFilterPointer(View)
     */
    @Override
    public void updateFilterPointer(View rootView) {
        super.updateFilterPointer(rootView);
        // Every filter pointer update, including the one from onCreateView, starts a new
        // asynchronous load.
        loadStatistics();
    }

    /**
     * Inicjalizacja kontrolek na podstawie widoku
     */
    public void initViews(View rootView) {
        // The base class binds the shared holder views first; the grid and swipe layout fields are
        // then filled in on that same holder.
        super.bindHolder(rootView, new StatystykiLiczbyHolder());
        // Without a root view or a bound holder, the grid and the refresh listener are not set up.
        if (rootView == null || holder == null) {
            return;
        }

        ((StatystykiLiczbyHolder) holder).grid = (GridView)
                rootView.findViewById(R.id.kupon_grid);

        ((StatystykiLiczbyHolder) holder).swipeRefresh = (SwipeRefreshLayout)
                rootView.findViewById(R.id.swipe_container);

        getSwipeRefresh().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                /**
                 * Tutaj implementacja po swipe-to-action
                 */
                if (isActivityActive()) {
                    if (NetworkUtil.isOnline(getActivity())) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        if (prefs != null && filterParams != null && filterParams.game != null) {
                            // setFilter reads this same key as the data timestamp in seconds, so
                            // removing it also drops this game's stored data date.
                            String mKey = "internal.settings.stats_liczby_" + filterParams.game.id;
                            /**
                             * Przerwanie auto-load i wymuszenie pobrania w nastepnym loadStatistics
                             */
                            if (prefs.edit().remove(mKey).commit()) {
                                // A load starts only when the synchronous commit reports success;
                                // if commit returns false, nothing reloads.
                                FragmentStatystykiLiczby.triggerLoad(FragmentStatystykiLiczby.this);
                            }
                        }
                    } else {
                        CommonUtilities.showMessage(getActivity(), getString(R.string.no_internet_connection));
                    }
                }
                // The spinner is stopped at once on every path, including the offline and inactive
                // ones; loading progress is shown by the dialog from loadStatistics instead.
                FragmentStatystykiLiczby.swipeRefreshOf(FragmentStatystykiLiczby.this).setRefreshing(false);
            }
        });

        getSwipeRefresh().setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
    }

    /*
     * @see com.pl.kstelm.gramwlotka.DefaultStatystykiFragment#setFilter(StatsFilterParams)
     */
    @Override
    public void setFilter(StatsFilterParams params) {
        super.setFilter(params);
        // The base setFilter has already stored the params, so returning here only skips redrawing
        // the grid.
        if (holder == null || !isActivityActive()) {
            return;
        }
        // A missing game, or a game id of 0, hides the grid and leaves only the filter pointer
        // visible.
        if (filterParams == null || filterParams.game == null || filterParams.game.id == 0) {
            getGridView().setVisibility(View.INVISIBLE);
            showFilterPointerOnly();
            return;
        }

        // The matrix string is split on colons: the first part sets the column count and the
        // second is passed to the adapter, so "10:8" gives 10 columns. A string without a colon
        // leaves the grid unchanged.
        final String[] matrixSize = filterParams.game.matrix.split(":");

        try {
            if (matrixSize.length > 1) {
                getGridView().setNumColumns(Integer.valueOf(matrixSize[0]));

                SparseArray<StatsNumbersMap> dataSet = new SparseArray<>();

                if (filterParams.filters != null) {
                    final int filtersSize = filterParams.filters.size();

                    // Both bounds are seeded from the first entry when i is 0, so these zero
                    // starting values never enter the comparison.
                    long minValue = 0;
                    long maxValue = 0;

                    for (int i = 0; i < filtersSize; i++) {
                        int number = filterParams.filters.keyAt(i);

                        // Each filter value is read as a Long occurrence count for the number used
                        // as its key.
                        Long value = (Long) filterParams.filters.valueAt(i);

                        dataSet.put(number, new StatsNumbersMap(number, value));

                        if (i == 0) {
                            minValue = value;
                            maxValue = value;
                        } else if (minValue > value) {
                            minValue = value;
                        } else if (maxValue < value) {
                            maxValue = value;
                        }

                    }

                    long dist = (maxValue - minValue);
                    // When every count is equal, the distance is forced to 1 to avoid dividing by
                    // zero, and every cell then gets alpha 0.
                    if (dist == 0) {
                        dist = 1;
                    }

                    final int valuesSize = dataSet.size();

                    // czerwony kolor z przezroczystością proporcjonalną do liczby wystąpień
                    for (int i = 0; i < valuesSize; i++) {
                        // The scaled count becomes the alpha byte of an ARGB red. With min 10, max
                        // 20 and count 15, 5 * 255 / 10 = 127.5 truncates to 127, giving
                        // 0x7FFF0000; a count of 20 gives alpha 255 and opaque 0xFFFF0000.
                        dataSet.valueAt(i).repeats = ((int) ((dataSet.valueAt(i).count - minValue) * 255.0 / dist) << 24)
                                + 0xFF0000;
                    }
                }

                // An empty or missing filter set hides the grid and clears the date and
                // description.
                if (dataSet.size() > 0) {
                    getGridView().setAdapter(
                            new StatsNumbersAdapter(getGridView(),
                                    Integer.valueOf(matrixSize[1]),
                                    getActivity(), dataSet));

                    getGridView().setVisibility(View.VISIBLE);

                    getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The clicked item's id serves both as the number shown in the title
                            // and as the number for the database query.
                            final String title = getString(R.string.title_detailed_number, id);
                            showStatsDialog(title,
                                    GlobalDAO.getStatsLiczby(
                                            getActivity().getContentResolver(),
                                            (int) id,
                                            filterParams.game.id,
                                            filterParams.enabled
                                    ));
                        }
                    });

                    String gameTimeStamp;
                    try {
                        // The stored value is parsed as seconds and multiplied by 1000 for Date. A
                        // value that does not parse is logged here, so the filter description
                        // below is still shown.
                        gameTimeStamp = CommonUtilities.getStringSetting(getActivity(),
                                "internal.settings.stats_liczby_" + filterParams.game.id);

                        Date gameDate = new Date(CommonUtilities.convertToLocalTime(Long.valueOf(gameTimeStamp).longValue() * 1000));
                        showDataDate(gameDate);
                    } catch (NumberFormatException ex) {
                        CommonUtilities.logException(ex, TAG);
                    }

                    showFilterDescription(filterParams.game, filterParams.enabled);
                } else {
                    getGridView().setVisibility(View.INVISIBLE);
                    showDataDate((Date) null);
                    showFilterDescription(null, false);
                }
            }
        } catch (NumberFormatException ex) {
            // A non-numeric part of the matrix string lands here, and the rest of the redraw is
            // skipped.
            CommonUtilities.logException(ex, TAG);
        }

    }

    /**
     * <b>Kompozycja</b> na potrzeby {@link FragmentStatystykiLiczby}
     */
    protected static class StatystykiLiczbyHolder extends DefaultStatystykiHolder {

        /**
         * PullToRefresh
         */
        public SwipeRefreshLayout swipeRefresh;

        /**
         * Grid
         */
        public GridView grid;

        public StatystykiLiczbyHolder() {}

    }
}
