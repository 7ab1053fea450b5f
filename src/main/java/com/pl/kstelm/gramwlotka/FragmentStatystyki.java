/*
 * Shows betting statistics behind a paid-access gate. The layout holds a purchase panel and a
 * stats panel, and one is made visible depending on whether the workflow's listener reports a
 * purchase. onCreateView inflates the layout and binds it into a StatystykiHolder, and
 * onActivityCreated attaches the WorkflowProcess and re-applies visibility. onResume starts
 * PrepareStatsAsyncTask with that holder behind a modal dialog, and onPause cancels the task.
 * onStart and the buy button call inflateLayout, which rebuilds the view when paid access exists
 * but the stats panel is still hidden.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.PieChart;
import com.pl.kstelm.gramwlotka.task.PrepareStatsAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.util.Date;

public class FragmentStatystyki extends DefaultFragment {
    public static final String TAG = "FragmentStatystyki";
    @Nullable
    public WorkflowProcess workflowProcess = null;
    /**
     * Passed to listener.setTitle in onActivityCreated.
     */
    public int titleResId = 2131755596;
    @Nullable
    public View mView = null;
    @Nullable
    public StatystykiHolder holder = null;
    @Nullable
    public LayoutInflater mLayoutInflater = null;
    @Nullable
    public MaterialDialog loadingDialog = null;
    @Nullable
    private PrepareStatsAsyncTask statsTask = null;



    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without attaching (false) because the fragment manager adds the returned view
        // to the container itself.
        mView = inflater.inflate(
                R.layout.fragment_statystyki, container, false);
        mLayoutInflater = inflater;
        setHasOptionsMenu(true);
        holder = new StatystykiHolder();
        // On a first creation workflowProcess is still null here, so bindViews shows the purchase
        // panel; onActivityCreated re-applies visibility once the workflow is known.
        bindViews(mView);
        onViewBound(mView);

        return mView;
    }

    @Override
    public void loadContent() {
    }

    /**
     * Empty hook run after each bindViews call, both from onCreateView and from inflateLayout.
     */
    public void onViewBound(final View view) {
    }


    /**
     * Shows stats and hides the purchase panel only when the workflow listener reports
     * isPurchased(); a null workflow or listener counts as not purchased. bindViews calls it right
     * after looking up statsLayout, since both panels must be bound first.
     */
    public final void updateAccessVisibility() {
        if (holder == null) return;
        if (workflowProcess != null && workflowProcess.getListener() != null && workflowProcess.getListener().isPurchased()) {
            holder.paidScroll.setVisibility(View.GONE);
            holder.statsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.statsLayout.setVisibility(View.GONE);
            holder.paidScroll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Visibility is re-applied here because the bindViews call made from onCreateView ran
        // before workflowProcess had a value.
        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            workflowProcess.setFragment(this);
            updateAccessVisibility();
        }
        listener.setTitle(titleResId);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity recreation, so field values survive, but onCreateView still
        // builds a new holder for the new views.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_statystyki);
        Log.i(TAG, "onResume()");
        // Closes any dialog left over from an earlier resume before a new one is built.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }


        //start asynch
        if (holder != null && listener.hasPaidAccess()) {
            // Stats load only with paid access. The dialog cannot be cancelled by the user, so it
            // stays up until code dismisses it, as onPause does.
            loadingDialog = new MaterialDialog.Builder(getActivity())
                    .title(2131755520)
                    .content(getActivity().getString(2131755602))
                    .cancelable(false)
                    .build();
            // The dialog is shown only while the activity is active, but the task below starts
            // either way and still receives it.
            if (isActivityActive()) {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            //start task
            statsTask = new PrepareStatsAsyncTask(getActivity().getApplicationContext(), loadingDialog, holder);
            // The task gets the application context rather than the activity, together with the
            // dialog and the holder.
            statsTask.execute();
        }
    }

    @Override
    public void onPause() {
        if (statsTask != null) {
            // cancel(true) also interrupts the background work if it is running. Clearing both
            // fields means the next onResume starts from a clean state.
            statsTask.cancel(true);
            statsTask = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; inflateLayout does nothing unless paid access exists and the stats
        // panel is still hidden.
        inflateLayout();
        listener.logEvent("select_content", "view", "open", "FRAGMENT_STATYSTYKI");
    }

    /**
     * Install layout
     */
    public final void inflateLayout() {

        //check if contains again
        if (holder == null || holder.statsLayout.getVisibility() == View.VISIBLE || !listener.hasPaidAccess()) {
            // Returns when there is no holder, the stats panel is already visible, or paid access
            // is missing, so repeated onStart calls leave a stats view in place.
            return;
        }

        // getView() is the root returned by onCreateView. Its children are swapped for a newly
        // inflated copy of the same layout, which is then rebound into the holder.
        final ViewGroup subContainer = (ViewGroup) getView();
        // The themed wrapper supplies an inflater when none was kept, and a context for the error
        // message.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) contextThemeWrapper
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (mLayoutInflater != null) {
            final View layout = mLayoutInflater.inflate(
                    R.layout.fragment_statystyki, subContainer, false);

            // If the container is null, the new layout is not attached, yet it is still stored in
            // mView and bound into the holder.
            if (layout != null && subContainer != null) {
                subContainer.removeAllViews();
                subContainer.addView(layout);
            }
            mView = layout;
            bindViews(mView);
            onViewBound(mView);

        } else {
            // Reached only when no inflater could be obtained.
            CommonUtilities.showMessage(contextThemeWrapper, getString(2131755533));
        }
    }

    /**
     * Bind views
     *
     * @param aView View to binds
     */
    public final void bindViews(View aView) {
        if (aView == null || holder == null) {
            return;
        }

        //pay
        holder.paidScroll = (ScrollView) aView.findViewById(R.id.layout_dostep_platny);
        // Starts the purchase when none is recorded; otherwise it calls inflateLayout to rebuild.
        // inflateLayout still checks listener.hasPaidAccess(), which is separate from
        // isPurchased().
        holder.buyButton = (Button) aView.findViewById(R.id.kup_dostep);
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (workflowProcess != null && workflowProcess.getListener() != null) {
                        if (!workflowProcess.getListener().isPurchased()) {
                            workflowProcess.getListener().purchase();
                        } else {
                            //refresh view
                            inflateLayout();
                        }
                    }
            }
        });

        //stats 1
        holder.statsIcon1 = (ImageView) aView.findViewById(R.id.ic_stats_1);
        // Opens a dialog showing the matching drawable. With autoDismiss(false), the positive
        // button closes it only through the explicit dismiss in onPositive; cancelable(true) also
        // lets back or a tap outside close it.
        holder.statsIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = new ImageView(v.getContext());
                icon.setImageResource(R.drawable.stats_1);

                new MaterialDialog.Builder(v.getContext())
                        .cancelable(true)
                        .positiveText(2131755106)
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .customView(icon, false)
                        .show();

            }
        });

        //stats 2
        holder.statsIcon2 = (ImageView) aView.findViewById(R.id.ic_stats_2);
        // Same dialog pattern as the first icon, showing stats_2.
        holder.statsIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = new ImageView(v.getContext());
                icon.setImageResource(R.drawable.stats_2);

                new MaterialDialog.Builder(v.getContext())
                        .cancelable(true)
                        .autoDismiss(false)
                        .positiveText(2131755106)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .customView(icon, false)
                        .show();

            }
        });

        //stats 3
        holder.statsIcon3 = (ImageView) aView.findViewById(R.id.ic_stats_3);
        // Same dialog pattern again, showing stats_3.
        holder.statsIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = new ImageView(v.getContext());
                icon.setImageResource(R.drawable.stats_3);

                new MaterialDialog.Builder(v.getContext())
                        .cancelable(true)
                        .autoDismiss(false)
                        .positiveText(2131755106)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .customView(icon, false)
                        .show();
            }
        });

        //content
        holder.statsLayout = (LinearLayout) aView.findViewById(R.id.layout_statystyki);
        //check visibility
        updateAccessVisibility();


        //pie chart
        holder.pieChart = (PieChart) aView.findViewById(R.id.chart);
        // The description embeds the current date in short format, taken when the views are bound
        // rather than when the data loads.
        holder.pieChart.setDescription(getString(2131755699, CommonUtilities.formatDateShort(new Date())));
        holder.pieChart.setRotationEnabled(true);
        // The unit string is a format resource filled with an empty argument.
        holder.pieChart.setUnit(getString(2131755674, ""));
        holder.pieChart.setDrawUnitsInChart(true);
        holder.pieChart.setValueTextColor(Color.WHITE);
        // Adds a black shadow of radius 10, with no offset, to the chart paint returned for this
        // index, behind the white value text set above.
        holder.pieChart.getPaint(8).setShadowLayer(10, 0, 0, Color.BLACK);
        holder.pieChart.setValueTextSize(11f);

        holder.pieChart.setDrawLegend(false);
        holder.pieChart.setDrawCenterText(true);
        holder.pieChart.setCenterText(getString(2131755581));
        holder.pieChart.setCenterTextSize(13f);
        // The transparent circle radius of 48 exceeds the hole radius of 45, leaving a 3-unit
        // translucent ring around the hole.
        holder.pieChart.setHoleRadius(45f);
        holder.pieChart.setTransparentCircleRadius(48f);

        //basic stats
        holder.betsCount = (TextView) aView.findViewById(R.id.stats_ile_zakladow);

        // betsCount and the text views below are only looked up here; nothing in this class sets
        // their text.
        holder.winsCount = (TextView) aView.findViewById(R.id.stats_ile_zwycieskich);

        holder.lossesCount = (TextView) aView.findViewById(R.id.stats_ile_przegranych);

        holder.purchaseCost = (TextView) aView.findViewById(R.id.stats_koszt_kupna);

        holder.winningsSum = (TextView) aView.findViewById(R.id.stats_kwota_wygranych);

        holder.balance = (TextView) aView.findViewById(R.id.stats_saldo);

        holder.biggestWin = (TextView) aView.findViewById(R.id.stats_najwieksza_wygr);

        holder.biggestWinDesc = (TextView) aView.findViewById(R.id.stats_najwieksza_wygr_desc_str);

        holder.biggestWinDate = (TextView) aView.findViewById(R.id.stats_najwieksza_wygr_data);


        //show chart
        holder.showChartButton = (Button) aView.findViewById(R.id.pokaz_wykres);
        // Opens the chart fragment through the workflow under the tag FRAGMENT_STATYSTYKI_WYKRES;
        // it does nothing while workflowProcess is null.
        holder.showChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workflowProcess != null) {
                    workflowProcess.replaceFragment(getActivity().getSupportFragmentManager(),
                            Fragment.instantiate(getActivity(), FragmentStatystykiWykres.class.getName(), new Bundle()), true,
                            "FRAGMENT_STATYSTYKI_WYKRES");
                }
            }
        });
    }

    /**
     * View holder
     */
    public static class StatystykiHolder {
        /**
         * Every field is reassigned by each bindViews call, and the whole holder is passed to
         * PrepareStatsAsyncTask.
         */
        public ScrollView paidScroll;
        public Button buyButton;
        public ImageView statsIcon1;
        public ImageView statsIcon2;
        public ImageView statsIcon3;
        public LinearLayout statsLayout;
        public PieChart pieChart;

        public TextView betsCount;
        public TextView winsCount;
        public TextView lossesCount;
        public TextView purchaseCost;
        public TextView winningsSum;
        public TextView balance;
        public TextView biggestWin;
        public TextView biggestWinDesc;
        public TextView biggestWinDate;

        public Button showChartButton;
    }
}
