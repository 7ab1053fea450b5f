/*
 * Lists the upcoming draw dates passed in the fragment arguments and lets the user pick the date a
 * coupon starts on. onCreateView reads the arguments into drawDates (display text), drawIds
 * (milliseconds), the coupon, the game and the system-bets flag. onStart then fills the header and
 * the list through refreshView and updateTitle, and a swipe refresh fills the list again after one
 * second. Picking a row sets the coupon's first and last draw dates and passes the coupon to the
 * workflow. Without a coupon or a game, the pick instead calls showKuponGra with an empty Bundle.
 * The coupon, the game and the flag are saved and restored through Bridge.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.livefront.bridge.Bridge;
import com.pl.kstelm.gramwlotka.interfaces.FragmentInterface;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import icepick.State;

import java.util.Date;

public class FragmentKuponNowyLosowanie extends ListFragment
        implements MenuItem.OnMenuItemClickListener,
        FragmentInterface,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used as the title when the game has no name.
     */
    public final int titleRes = 2131755637;
    // daty losowan - tekst do wyswietlenia
    @Nullable
    public String[] drawDates;

    // daty losowan - w milisekundach
    @Nullable
    public long[] drawIds;

    /**
     * Passed unchanged to navigateAfterKupon when a date is picked.
     */
    @State
    public boolean mGenerujSystemZaklady;
    /**
     * A couponId other than 0 marks a coupon that is already stored. It changes the shown text,
     * the check in onResume and the flag sent to navigateAfterKupon.
     */
    @State
    @Nullable
    public Kupon mKupon;
    @State
    @Nullable
    public Gra mGra;
    public View mView = null;

    @NonNull
    public final ZakladNowyLosowanieHolder views = new ZakladNowyLosowanieHolder();
    @Nullable
    public WorkflowProcess workflow;

    /**
     * Set in onAttach. onActivityCreated assigns it from the activity only if it is still null.
     */
    public OnHeadlineSelectedListener listener;

    /**
     * Sets a new adapter from drawDates on every call. If the coupon already has a gameDate, that
     * date is formatted with the shared date-time format and every row with exactly the same text
     * gets selected. For example, with drawDates ["a", "b", "c"] and a formatted date of "b",
     * position 1 is selected. If several rows match, each one posts a selection, and because
     * posted runnables run in order, the last match wins.
     */
    public final void populateList() {
        if (drawDates != null) {
            setListAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.row_losowanie, android.R.id.text1, drawDates));
        }

        if (mKupon != null && mKupon.gameDate != null) {
            if (drawDates != null) {
                String data = CommonVariables.dateTimeFormat.format(mKupon.gameDate);
                int idx = 0;
                for (String s : drawDates) {
                    if (data.equals(s)) {
                        final int position = idx;
                        views.listView.clearFocus();
                        // Posted so the selection runs after the list has handled the adapter that
                        // was just set.
                        views.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                views.listView.requestFocusFromTouch();
                                views.listView.setSelection(position);
                                views.listView.requestFocus();
                            }
                        });
                    }
                    idx++;
                }
            }
        }
    }

    public void refreshView() {
        updateTitle(mView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bridge restores the saved coupon, game and flag after the base class has restored its
        // own state.
        Bridge.restoreInstanceState(this, savedInstanceState);
        if (listener == null) {
            listener = (ActivityMain) getActivity();
        }
        if (mGra != null && !TextUtils.isEmpty(mGra.name)) {
            listener.setTitle(mGra.name);
        } else {
            listener.setTitle(titleRes);
        }
        // The text depends on whether the coupon is already stored (couponId other than 0) or new.
        listener.showText(getString((mKupon != null && mKupon.couponId != 0) ? 2131755345 : 2131755373));
        workflow = listener.getWorkflow();
        if (workflow != null) {
            workflow.setFragment(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnHeadlineSelectedListener. If it does not, a
            // ClassCastException naming the context is thrown.
            listener = (OnHeadlineSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The help item, id 11, is added only when the page index is not 0. The findItem check
        // stops it from being added twice when the menu is built again.
        if (listener.getPageIndex() != 0) {
            if (menu.findItem(11) == null) {
                MenuItem fav = menu.add(Menu.NONE, 11, Menu.NONE, 2131755333);
                fav.setIcon(android.R.drawable.ic_menu_help);
                fav.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                fav.setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        mView = inflator.inflate(R.layout.fragment_kupon_nowy_losowanie, container, false);
        setHasOptionsMenu(true);
        readArguments();
        initViews(mView);
        return mView;
    }

    /**
     * Requires arguments to be set, because getArguments() is dereferenced without a null check.
     * Missing keys give null arrays and objects, and false for the flag.
     */
    public final void readArguments() {
        drawIds = getArguments().getLongArray("data_losowania_int_array");
        drawDates = getArguments().getStringArray("data_losowania_array");
        mKupon = getArguments().getParcelable("kupon");
        mGra = getArguments().getParcelable("gra");
        mGenerujSystemZaklady = getArguments().getBoolean("generujSystemZaklady");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        long[] usageDates = getArguments().getLongArray("data_losowania_int_array");
        if (mKupon != null && mGra != null) {
            if (usageDates != null) {
                mKupon.gameDate = new Date(usageDates[position]);
                mKupon.gameDateTo = new Date(GlobalUtils.getNthDrawTimeAfter(mKupon.gameDate.getTime(),
                        mKupon.gameCount, mGra.drawDays,
                        mGra.drawTime, GlobalDAO.getGraWersje(getActivity().getContentResolver(), mGra.id)));
            }
            if (workflow != null) {
                getArguments().remove("buttonDataZakladu");
                workflow.navigateAfterKupon(mKupon, mGra, (mKupon != null && mKupon.couponId != 0), mGenerujSystemZaklady);
            } else {
                CommonUtilities.showMessage(getActivity(), getString(2131755533));
            }
        } else {
            if (workflow != null) {
                // Without a coupon or a game, this calls showKuponGra with no arguments instead.
                workflow.showKuponGra(new Bundle());
            } else {
                CommonUtilities.showMessage(getActivity(), getString(2131755533));
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case 11:
                // Opens the dialog only when the host is an ActivityMain and the page index is not
                // 0. Otherwise it shows a message.
                if (listener instanceof ActivityMain && listener.getPageIndex() != 0) {
                    listener.getDialog();
                } else {
                    CommonUtilities.showMessage(getActivity().getApplicationContext(), getActivity().getString(2131755352));
                }
                break;
        }
        // Returns true for every item, including ids that are not handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (views.swipeRefresh != null) {
            views.swipeRefresh.setRefreshing(false);
            views.swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onRefresh() {
        // The Handler is tied to the thread calling onRefresh. After one second the list is
        // rebuilt and the spinner is stopped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                populateList();
                views.swipeRefresh.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.showPageAt(R.layout.help_zaklad_nowy_losowanie);
        // the coupon being edited no longer exists in the database
        if (mKupon != null && mKupon.couponId != 0
                && GlobalDAO.getKupon(getActivity().getContentResolver(), mKupon.couponId).couponId != mKupon.couponId) {
            CommonUtilities.showMessage(getActivity(), getString(2131755724));
            disableList();
        }
        Log.i("FragmentZakladNowyLos", "onResume()");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bridge saves the @State fields: coupon, game and flag.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // refreshView leads through updateTitle to populateList, so the header and the list are
        // filled again every time the fragment starts.
        refreshView();
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_KUPON_NOWY_LOSOWANIE");
    }

    public final void initViews(View view) {
        if (view != null) {
            views.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            views.headerText = (TextView) view.findViewById(R.id.termin_losowania_wskaz_str);
            views.listView = (ListView) view.findViewById(android.R.id.list);
            // The views must be found before the listeners are attached, because the scroll
            // listener reads views.listView and views.swipeRefresh.
            views.swipeRefresh.setOnRefreshListener(this);
            views.swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_orange_light,
                    R.color.holo_red_light);
            views.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // Refresh is enabled only when the first adapter item is at the top and its
                    // row is not scrolled above the list's edge. For example, if row 0 has top
                    // -10, refresh stays off. An empty list counts as top 0, so refresh is
                    // enabled.
                    int topRowVerticalPosition =
                            (views.listView == null || views.listView.getChildCount() == 0) ? 0 :
                                    views.listView.getChildAt(0).getTop();
                    views.swipeRefresh.setEnabled(i == 0 && topRowVerticalPosition >= 0);
                }

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }
            });
        }
    }

    /**
     * The header shows the first draw date in short form when drawIds has entries, and a fixed
     * text otherwise. The list is then filled again.
     */
    public void updateTitle(View view) {

        if (views.headerText != null) {
            if (drawIds != null && drawIds.length > 0) {
                views.headerText.setText(getResources().getString(2131755694,
                        CommonUtilities.formatDateShort(new Date(drawIds[0]))
                ));
            } else {
                views.headerText.setText(getResources().getString(2131755693));
            }
        }
        populateList();
    }

    public final void disableList() {
        // Only the list is disabled. Swipe refresh can still fill it again.
        views.listView.setEnabled(false);
    }


    private static class ZakladNowyLosowanieHolder {
        public SwipeRefreshLayout swipeRefresh;
        public TextView headerText;
        public ListView listView;
    }
}
