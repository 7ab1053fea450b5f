/*
 * Shows a list of number triples for the selected game filter in a RecyclerView with
 * pull-to-refresh. loadStats starts a StatsLoadTrojkiAsyncTask, and it runs whenever the filter
 * pointer is updated or a pull-to-refresh clears the stored per-game setting. setFilter takes a
 * StatsFilterParams, flattens its SparseArray into the adapter, and shows the data date and filter
 * description. onActivityCreated builds the adapter before initViews binds it, then triggers the
 * first load, and tapping a row opens a dialog with that triple's statistics read through
 * GlobalDAO.
 */
package com.pl.kstelm.gramwlotka;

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

import com.pl.kstelm.gramwlotka.adapter.StatsTrojkiRecyclerAdapter;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.StatsFilterParams;
import com.pl.kstelm.gramwlotka.object.TrojkiItem;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.task.StatsLoadTrojkiAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

import java.util.Date;

public class FragmentStatystykiTrojki extends DefaultStatystykiFragment {
    public static final String TAG = "FragmentStatystykiTrojki";

    public int titleResId = R.string.title_fragment_statystyki_trojki;
    public StatsTrojkiRecyclerAdapter adapter;

    /**
     * View references for this screen; bindHolder installs a fresh instance in initViews, which
     * then fills these fields.
     */
    protected static class StatystykiTrojkiHolder extends DefaultStatystykiHolder{
        public RecyclerView recyclerView;
        public TextView emptyView;
        public SwipeRefreshLayout swipeRefresh;

        public StatystykiTrojkiHolder() {}
    }

    /**
     * Creates an empty holder if none is bound so the cast never sees null; the returned layout
     * exists only after initViews has run.
     */
    @NonNull
    public final SwipeRefreshLayout getSwipeRefreshLayout() {
        if(holder == null)
            holder = new StatystykiTrojkiHolder();
        return ((StatystykiTrojkiHolder)holder).swipeRefresh;
    }

    /**
     * Does nothing until a game filter is set or while the activity is inactive; otherwise starts
     * a new load task with the application context, this fragment and whatever showProgressDialog
     * returns.
     */
    public final void loadStats(){
        if(getFilterGra() == null) return;
        if(isActivityActive()) {
            StatsLoadTrojkiAsyncTask task = new StatsLoadTrojkiAsyncTask(getActivity().getApplicationContext(), this, showProgressDialog());
            task.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(isActivityActive()) {
            // Starts empty and is filled later by setFilter; it is built here, before initViews,
            // so the RecyclerView receives this instance rather than null.
            adapter = new StatsTrojkiRecyclerAdapter(getActivity(), new TrojkiItem[0]);
            adapter.setClickListener(new ItemClickListener() {
                @Override
                public boolean onItemLongClick(int position, View view) {
                    // Long presses are not consumed.
                    return false;
                }

                @Override
                public void onItemClick(int position, View view) {
                    TrojkiItem item = adapter.getItem(position);
                    String title = getString(R.string.grid_format_trojki, item.number1, item.number2, item.number3);
                    // Statistics for the tapped triple are limited to the current game id and the
                    // filter's enabled flag.
                    showStatsDialog(title, GlobalDAO.getStatsTrojki(getActivity().getContentResolver(), item.number1, item.number2, item.number3, filterParams.game.id, filterParams.enabled));
                }
            });
        }
        // Binds the views and then calls updateFilterPointer, which calls loadStats, so the first
        // load starts only once the view exists.
        if(mView!=null){
            initViews(mView);
            updateFilterPointer(mView);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mView so onActivityCreated can bind the views afterwards.
        mView = inflater.inflate(R.layout.fragment_statystyki_trojki, container, false);
        setHasOptionsMenu(true);
        setTitleRes(titleResId);
        return mView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops a running refresh spinner so it is not left animating; skipped when the views were
        // never bound.
        if(holder != null && ((StatystykiTrojkiHolder)holder).swipeRefresh != null) {
            getSwipeRefreshLayout().setRefreshing(false);
            getSwipeRefreshLayout().clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_statystyki_trojki);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        listener.logEvent("select_content", "view", "open", "FRAGMENT_STATYSTYKI_TROJKI");
    }

    @Override
    public void updateFilterPointer(View view){
        super.updateFilterPointer(view);
        // Every change of the filter pointer reloads the stats.
        loadStats();
    }

    public void initViews(View view) {
        // bindHolder replaces holder with a new empty holder, so every view reference below is set
        // again for this view.
        super.bindHolder(view, new StatystykiTrojkiHolder());
        if(view != null && holder != null){
            ((StatystykiTrojkiHolder)holder).recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
            ((StatystykiTrojkiHolder)holder).recyclerView.setHasFixedSize(false);
            ((StatystykiTrojkiHolder)holder).recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            ((StatystykiTrojkiHolder)holder).recyclerView.setAdapter(adapter);

            ((StatystykiTrojkiHolder)holder).emptyView = (TextView)view.findViewById(android.R.id.empty);
            ((StatystykiTrojkiHolder)holder).swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if(isActivityActive()) {
                        boolean invalidate = false;
                        if (NetworkUtil.isNetworkAvailable(getActivity())) {
                            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            if (storage != null && filterParams != null && filterParams.game != null) {
                                // Removes the per-game key that setFilter reads as the data
                                // timestamp, e.g. internal.settings.stats_trojki_5 for game id 5;
                                // commit writes synchronously and returns whether it succeeded.
                                invalidate = storage.edit().remove("internal.settings.stats_trojki_" + filterParams.game.id).commit();
                            }
                            // Reloads only when the removal was committed; with no game in the
                            // filter nothing is reloaded.
                            if (invalidate) {
                                loadStatsFor(FragmentStatystykiTrojki.this);
                            }
                        } else {
                            CommonUtilities.showMessage(getActivity(), getString(R.string.not_connected));
                        }
                    }
                    // Reached on every path, including no network or an inactive activity, so the
                    // pull indicator always stops.
                    getSwipeRefreshOf(FragmentStatystykiTrojki.this).setRefreshing(false);
                }
            });
            getSwipeRefreshLayout().setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        }
    }

    @Override
    public boolean isFilterChecked(int id) {
        return super.isFilterChecked(id) && id != 3;
    }

    @Override
    public void setFilter(StatsFilterParams filter) {
        super.setFilter(filter);
        // SparseArray keeps keys in ascending order, so itemsArray follows key order; e.g. keys 7,
        // 2, 9 give the items stored under 2, 7, 9.
        SparseArray<TrojkiItem> array = filterParams.filters;
        TrojkiItem[] itemsArray = null;
        if(array != null){
            itemsArray = new TrojkiItem[array.size()];
            for(int i = 0; i < array.size(); i++){
                int key = array.keyAt(i);
                itemsArray[i] = array.get(key);
            }
        }
        // A missing map gives the adapter an empty array instead of null.
        if(itemsArray == null) itemsArray = new TrojkiItem[0];
        adapter.setItems(itemsArray);

        if(itemsArray.length > 0){
            try {
                // The stored setting is in seconds and is scaled to milliseconds before the
                // local-time conversion, e.g. "120" becomes 120000 ms.
                Date date = new Date(CommonUtilities.convertToLocalTime(Long.valueOf(CommonUtilities.getStringSetting(getActivity(), "internal.settings.stats_trojki_" + filterParams.game.id)) * 1000L));
                showDataDate(date);
            } catch (NumberFormatException e) {
                CommonUtilities.logException(e, TAG);
            }
            showFilterDescription(filterParams.game, filterParams.enabled);
        } else{
            // With no items, both the date and the description are cleared.
            showDataDate(null);
            showFilterDescription(null, false);
        }
    }

    /**
     * Static delegates let the anonymous refresh listener call back into this fragment through an
     * explicit reference.
     */
    public static void loadStatsFor(FragmentStatystykiTrojki fragmentStatystykiTrojki) {
        fragmentStatystykiTrojki.loadStats();
    }

    public static SwipeRefreshLayout getSwipeRefreshOf(FragmentStatystykiTrojki fragmentStatystykiTrojki) {
        return fragmentStatystykiTrojki.getSwipeRefreshLayout();
    }

    public static StatsTrojkiRecyclerAdapter getAdapter(FragmentStatystykiTrojki fragmentStatystykiTrojki) {
        return fragmentStatystykiTrojki.adapter;
    }
}
