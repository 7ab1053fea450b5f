/*
 * Lists pairs of numbers from the loaded statistics in a RecyclerView and opens a detail dialog
 * for the tapped pair. The adapter is created in onActivityCreated before initViews binds it to
 * the list. updateFilterPointer then calls loadStatistics, which runs StatsLoadParkiAsyncTask
 * behind a progress dialog. setFilter copies the filter values into the adapter as ParkiItem
 * entries and shows the data date kept in a preference keyed by game id. Pull-to-refresh deletes
 * that key before starting another load, and filter id 3 is always reported unchecked.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.StatsParkiRecyclerAdapter;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.ParkiItem;
import com.pl.kstelm.gramwlotka.object.StatsFilterParams;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.task.StatsLoadParkiAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

import java.util.Date;

/**
 * Pair statistics screen built on DefaultStatystykiFragment; unlike the numbers grid, its controls
 * are bound in onActivityCreated rather than in onCreateView.
 */
public class FragmentStatystykiParki extends DefaultStatystykiFragment {
    /**
     * TAG do loga
     */
    public static final String TAG = "FragmentStatystykiParki";
    /**
     * Adapter do prezentacji statystyk "Parki"
     */
    public StatsParkiRecyclerAdapter adapter;
    /**
     * Przechowywanie identyfikatora zasobu (zmienna)
     */
    public int resId = R.string.drawer_statystyki_parki;

    /**
     * Domyślny ctor.
     */
    public FragmentStatystykiParki() {
        // required empty ctor
    }

    /**
     * @param instance instancja fragmentu
     * @return publiczny dostep do adaptera
     */
    public static StatsParkiRecyclerAdapter getAdapter(FragmentStatystykiParki instance) {
        // The click listener reads the field through this accessor at click time, so it always
        // sees the adapter as it stands then.
        return instance.adapter;
    }

    /**
     * Wrapper dla {@link #loadStatistics()}
     *
     * @param instance instancja fragmentu
     */
    public static void reloadStats(FragmentStatystykiParki instance) {
        instance.loadStatistics();
    }

    /**
     * Wrapper
     *
     * @param instance instancja fragmentu
     * @return {@link #getSwipeRefresh()}
     */
    public static SwipeRefreshLayout getRefreshLayoutOf(FragmentStatystykiParki instance) {
        return instance.getSwipeRefresh();
    }

    /**
     * @return wewnętrzna instancja pull-to-refresh
     */
    @NonNull
    public final SwipeRefreshLayout getSwipeRefresh() {
        // Lazily creates an empty holder when none is bound, so the cast succeeds; its swipe
        // layout stays unset until initViews runs.
        if (holder == null) {
            holder = new StatystykiParkiHolder();
        }
        return ((StatystykiParkiHolder) holder).swipeRefresh;
    }

    /**
     * Wymuszenie załadowania danych
     */
    public final void loadStatistics() {
        // Starts nothing until a game is set in the filter and the activity is active.
        if (getFilterGra() != null && isActivityActive()) {
            final Context context = getActivity().getApplicationContext();
            final MaterialDialog showDialog = showProgressDialog();

            /** Wywołanie asynchronicznego zadania na pobranie danych */
            new StatsLoadParkiAsyncTask(context, this, showDialog).execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isActivityActive()) {
            // The adapter starts with no items; setFilter fills it later.
            adapter = new StatsParkiRecyclerAdapter(getActivity(), new ParkiItem[0]);
            adapter.setClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(int position, View view) {
                    // The item is looked up by position when clicked, so it reflects the items
                    // last passed to setItems.
                    ParkiItem modelItem = getAdapter(FragmentStatystykiParki.this).getItem(position);
                    // The title shows both numbers of the pair, and the same pair, together with
                    // the game id and the enabled flag, selects the detail rows.
                    final String title = getString(R.string.title_detailed_number_with_number,
                            modelItem.number1, modelItem.number2);
                    FragmentStatystykiParki.this.showStatsDialog(title,
                            GlobalDAO.getStatsParki(
                                    getActivity().getContentResolver(),
                                    modelItem.number1,
                                    modelItem.number2,
                                    filterParams.game.id,
                                    filterParams.enabled
                            ));
                }

                @Override
                public boolean onItemLongClick(int position, View view) {
                    // Returning false leaves long presses unconsumed.
                    return false;
                }
            });
        }

        // Views are bound here rather than in onCreateView so the adapter created above already
        // exists when initViews attaches it; updateFilterPointer then starts the first load.
        if (mView != null) {
            initViews(mView);
            updateFilterPointer(mView);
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
        mView = inflater.inflate(R.layout.fragment_statystyki_parki, container, false);

        /**
         * Ustawienie tytulu w drawer.
         */
        setHasOptionsMenu(true);
        setTitleRes(resId);

        // Only inflates the layout and sets the title; controls are bound later, in
        // onActivityCreated.
        return mView;
    }

    /*
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Reads the holder field directly, so pausing before the views are bound does not create
        // an empty holder through getSwipeRefresh.
        if (holder != null && ((StatystykiParkiHolder) holder).swipeRefresh != null) {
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
        listener.setHelpLayout(R.layout.help_statystyki_parki);
        Log.i(TAG, "onResume()");
    }

    /*
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Logs the screen opening as an analytics event through the host listener on each start.
        listener.logEvent("select_content", "view", "open",
                "FRAGMENT_STATYSTYKI_PARKI");
    }

    /*
     * @see com.pl.kstelm.gramwlotka.DefaultStatystykiFragment#updateFilterPointer(View)
     */
    @Override
    public void updateFilterPointer(View rootView) {
        super.updateFilterPointer(rootView);
        // Every filter pointer update starts a new asynchronous load.
        loadStatistics();
    }

    /**
     * Inicjalizacja kontrolek na podstawie widoku
     */
    public void initViews(View rootView) {
        // The base class binds the shared holder views first; the list, empty view and swipe
        // layout are then added to that same holder.
        super.bindHolder(rootView, new StatystykiParkiHolder());

        if (rootView == null || holder == null) {
            return;
        }

        // RecyclerView
        ((StatystykiParkiHolder) holder).recyclerView =
                (RecyclerView) rootView.findViewById(R.id.recyclerView);
        ((StatystykiParkiHolder) holder).recyclerView.setHasFixedSize(false);
        ((StatystykiParkiHolder) holder).recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity()));
        ((StatystykiParkiHolder) holder).recyclerView.setAdapter(
                adapter);

        ((StatystykiParkiHolder) holder).emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        ((StatystykiParkiHolder) holder).swipeRefresh =
                (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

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
                            // setFilter parses this same key as the data timestamp, so removing it
                            // also drops this game's stored data date.
                            String mKey = "internal.settings.stats_parki_" + filterParams.game.id;
                            /**
                             * Przerwanie auto-load i wymuszenie pobrania w nastepnym loadStatistics
                             */
                            if (prefs.edit().remove(mKey).commit()) {
                                // The reload runs only when the synchronous commit reports
                                // success.
                                reloadStats(FragmentStatystykiParki.this);
                            }
                        }
                    } else {
                        CommonUtilities.showMessage(getActivity(), getString(R.string.no_internet_connection));
                    }
                }
                // The spinner is stopped at once on every path; the progress dialog from
                // loadStatistics shows the loading instead.
                getRefreshLayoutOf(FragmentStatystykiParki.this).setRefreshing(false);
            }
        });

        getSwipeRefresh().setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);

    }

    /*
     * @see com.pl.kstelm.gramwlotka.DefaultStatystykiFragment#isFilterChecked(int)
     */
    @Override
    public boolean isFilterChecked(int filterId) {
        // Filter id 3 is always reported unchecked here, whatever the base class decides; every
        // other id follows the base result.
        return super.isFilterChecked(filterId) && filterId != 3;
    }

    /*
     * @see com.pl.kstelm.gramwlotka.DefaultStatystykiFragment#setFilter(StatsFilterParams)
     */
    @Override
    public void setFilter(StatsFilterParams params) {
        // Expects the adapter to exist and filterParams to be set by the base call, since both are
        // used below without checks; filterParams.game must be set whenever items are present.
        super.setFilter(params);

        SparseArray parkiItems = filterParams.filters;

        // Missing filters give an empty array, which clears the list.
        int size = parkiItems != null ? parkiItems.size() : 0;
        ParkiItem[] items = new ParkiItem[size];

        for (int i = 0; i < size; i++) {
            // Values are copied in the SparseArray's ascending key order, and each one must be a
            // ParkiItem.
            items[i] = (ParkiItem) parkiItems.valueAt(i);
        }

        adapter.setItems(items);

        // When items are present, the data date and filter description are shown; an empty result
        // clears both.
        if (items.length > 0) {
            String gameTimeStamp;
            try {
                gameTimeStamp = CommonUtilities.getStringSetting(getActivity(),
                        "internal.settings.stats_parki_" + filterParams.game.id);

                // The preference holds seconds, so "120" becomes 120000 ms before the local-time
                // conversion. A value that fails to parse is logged, and the description is still
                // shown.
                Date gameDate = new Date(CommonUtilities.convertToLocalTime(Long.valueOf(gameTimeStamp).longValue() * 1000));
                showDataDate(gameDate);
            } catch (NumberFormatException ex) {
                CommonUtilities.logException(ex, TAG);
            }
            showFilterDescription(filterParams.game, filterParams.enabled);
        } else {
            showDataDate((Date) null);
            showFilterDescription(null, false);
        }
    }

    /**
     * <b>Kompozycja</b> na potrzeby {@link FragmentStatystykiParki}
     */
    protected static class StatystykiParkiHolder extends DefaultStatystykiHolder {

        /**
         * PullToRefresh
         */
        public SwipeRefreshLayout swipeRefresh;

        /**
         * RecyclerView
         */
        public RecyclerView recyclerView;

        /**
         * TextView
         */
        public TextView emptyView;

        public StatystykiParkiHolder() {}
    }

}
