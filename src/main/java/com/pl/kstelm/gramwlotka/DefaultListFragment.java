/*
 * Base fragment for list screens that fill a RecyclerView adapter from a Cursor loader and show an
 * empty view when there are no items. onActivityCreated runs onBeforeLoad, creates an adapter
 * without a cursor if none exists, and starts the loader under the subclass's id. onLoadFinished
 * swaps each new cursor into the adapter, onRefresh restarts the loader, and onLoaderReset
 * detaches the cursor. setAdapter moves one data observer between adapters, so adapter changes
 * refresh the empty view. The menu and host listener work as in DefaultFragment, with an optional
 * search item.
 */
package com.pl.kstelm.gramwlotka;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.livefront.bridge.Bridge;
import com.pl.kstelm.gramwlotka.adapter.BaseRecyclerAdapter;
import com.pl.kstelm.gramwlotka.interfaces.FragmentInterface;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

public abstract class DefaultListFragment extends Fragment implements MenuItem.OnMenuItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, FragmentInterface, SwipeRefreshLayout.OnRefreshListener {
    public static final String logTag = "DefaultListFragment";
    public OnHeadlineSelectedListener listener;
    /**
     * Set only by a help click on a page other than 0; any click first resets it to null.
     */
    @Nullable
    public Dialog dialog = null;
    @Nullable
    public BaseRecyclerAdapter adapter;

    /**
     * Only onChanged is overridden, so item-range notifications such as inserts or removals do not
     * refresh the empty view.
     */
    public RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // getView() is null before the view exists or after it is destroyed, and
            // updateEmptyView then does nothing.
            refreshEmptyView(DefaultListFragment.this, getView());
        }
    };

    public static void refreshEmptyView(DefaultListFragment fragment, View view) {
        fragment.updateEmptyView(view);
    }

    public void applyPadding(View view) {
        if (view != null) {
            // The horizontal padding goes to the left and right sides and the vertical padding to
            // the top and bottom.
            final int h = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_padding);
            final int v = getResources().getDimensionPixelSize(R.dimen.activity_vertical_padding);

            view.setPadding(h, v, h, v);
        }
    }

    /**
     * Subclasses return the loader id. It must stay the same for the fragment's lifetime, because
     * init, restart and destroy all locate the loader by it.
     */
    public abstract int getLoaderId();

    /**
     * Return a Loader Manager instance
     *
     * @return the loader manager of this fragment
     */
    public LoaderManager obtainLoaderManager() {
        return LoaderManager.getInstance(this);
    }

    @Nullable
    public final BaseRecyclerAdapter getAdapter() {
        return adapter;
    }

    public boolean isActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bridge.restoreInstanceState(this, savedInstanceState);

        if (listener == null)
            listener = (ActivityMain) getActivity();
        listener.setTitle(R.string.title_main);

        // A hook that runs before the adapter is created and before the loader starts; the default
        // does nothing.
        onBeforeLoad();

        // An adapter without a cursor is set up first, so the list has an adapter before any data
        // arrives.
        if (adapter == null) {
            setAdapter(createAdapter(null));
        }

        // initLoader reuses an existing loader with this id and delivers its last result again
        // instead of starting a fresh load.
        obtainLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnHeadlineSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    public void onBeforeLoad() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isSearchAllowed()) {
            final MenuItem item3 = menu.add(0, 12, 0, R.string.search_hint);
            item3.setIcon(android.R.drawable.ic_menu_search);
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item3.setOnMenuItemClickListener(this);
        }
        if (listener.getPageIndex() != 0) {
            if (menu.findItem(11) == null) {
                MenuItem item1 = menu.add(0, 11, 0, R.string.menu_instruction);
                item1.setIcon(android.R.drawable.ic_menu_help);
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item1.setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from destroying the loader is logged and not propagated, so onDestroy
            // completes.
            obtainLoaderManager().destroyLoader(getLoaderId());
        } catch (Exception ex) {
            CommonUtilities.logException(ex, logTag);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaches the cursor when the loader's data becomes unavailable. With no adapter, there
        // is nothing to detach.
        if (adapter != null)
            adapter.changeCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item 11 opens the host's dialog away from page 0 and otherwise shows a message. Item 12
        // shows the same message only when search is allowed. Every click returns true.
        dialog = null;
        switch (item.getItemId()) {
            case 11: {
                if ((listener instanceof ActivityMain) && (listener.getPageIndex() != 0))
                    dialog = listener.getDialog();
                else
                    CommonUtilities.showMessage(getActivity().getApplicationContext(), getActivity().getString(R.string.msg_neitem));
            }
            break;
            case 12: {
                if (isSearchAllowed()) {
                    CommonUtilities.showMessage(getActivity().getApplicationContext(), getActivity().getString(R.string.msg_neitem));
                }
            }
            break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            if (menu.findItem(11) != null) {
                // Recomputed each time the menu is prepared, so the help item hides once the host
                // returns to page 0.
                menu.findItem(11).setVisible(listener.getPageIndex() != 0);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Refresh start data load
        obtainLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume()");
        super.onResume();
        // Each resume switches the host to page 0.
        listener.showPageAt(0);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called with null from onActivityCreated, and with the loaded cursor when onLoadFinished
     * finds no adapter.
     */
    public abstract BaseRecyclerAdapter createAdapter(Cursor cursor);

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // A non-null cursor is placed on its first row before the adapter receives it.
            data.moveToFirst();
        }

        // Reuses the current adapter if there is one. Otherwise it creates an adapter around the
        // data, and setAdapter registers the observer on it.
        if (adapter != null) {
            adapter.changeCursor(data);
        } else {
            setAdapter(createAdapter(data));
        }
    }

    /**
     * Returns the Boolean value of whether the view supports search or not
     *
     * @return boolean
     */
    public boolean isSearchAllowed() {
        // Off by default: no search item is added and item 12 does nothing.
        return false;
    }

    public final void setAdapter(@Nullable BaseRecyclerAdapter adapter) {
        // Unregistering from the old adapter first means only the current adapter notifies this
        // fragment.
        if (this.adapter != null && adapterObserver != null) {
            this.adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        this.adapter = adapter;

        // Passing null leaves the fragment with no adapter and no observer registration.
        if (this.adapter != null && adapterObserver != null) {
            this.adapter.registerAdapterDataObserver(adapterObserver);
        }
    }

    public final void updateEmptyView(@Nullable View view) {
        if (view != null) {
            TextView emptyView = view.findViewById(android.R.id.empty);
            if (emptyView != null) {
                // The empty view shows when there is no adapter or it has zero items, and is
                // hidden otherwise. A layout without android.R.id.empty is left alone.
                if (adapter == null || adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }
}
