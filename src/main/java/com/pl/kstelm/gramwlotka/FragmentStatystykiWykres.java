/*
 * Shows two statistics charts, a bar chart and a line chart, for a time window that ends at
 * today's midnight and is set by two button groups. The first group (left, center, right) sets
 * startDate to 1, 2 or 3 months before endDate, and the second group (left, right) stores 1 or 2
 * in period. In each group the pressed button is disabled and the others are re-enabled, and when
 * a refresh is requested prepareDetails shows a blocking wait dialog and passes the holder, dates
 * and period to PrepareStatsDetailsAsyncTask. onCreateView must create the holder before
 * setupViews, which wires the buttons, styles both charts and starts a single initial load.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.utils.LargeValueFormatter;
import com.pl.kstelm.gramwlotka.task.PrepareStatsDetailsAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;
import com.pl.kstelm.gramwlotka.view.StatsMarkerView;

import java.util.Calendar;

public class FragmentStatystykiWykres extends DefaultFragment {
    public int layoutResId = R.string.title_fragment_statystyki_wykres;
    /**
     * Value picked by the second button group (1 or 2); only setSecondPeriod and setupViews assign
     * it, and setPeriod never changes it.
     */
    public int period;
    /**
     * Computed by setPeriod from endDate; stays null until setPeriod runs with endDate already
     * set.
     */
    public Calendar startDate;
    public Calendar endDate;
    @Nullable
    public StatystykiWykresHolder holder = null;

    /**
     * Views of the current layout, passed as a whole to PrepareStatsDetailsAsyncTask.
     */
    public static class StatystykiWykresHolder{
        public BarChart barChart;
        public LineChart lineChart;
        public Button secondPeriodLeftButton;
        public Button secondPeriodRightButton;
        public Button periodLeftButton;
        public Button periodRightButton;
        public Button periodCenterButton;
    }

    /* UI */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void setupViews(View view){
        // endDate is reset to midnight of the current day in the default time zone each time the
        // view is built, so the window always ends at the start of today.
        endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        if(view != null && holder != null){
            holder.periodLeftButton = (Button)view.findViewById(R.id.btn_chart_horizontal_left);
            holder.periodLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPeriodClick(FragmentStatystykiWykres.this, (Button) v, 1, true);
                }
            });
            holder.periodCenterButton = (Button)view.findViewById(R.id.btn_chart_horizontal_center);
            holder.periodCenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPeriodClick(FragmentStatystykiWykres.this, (Button) v, 2, true);
                }
            });
            holder.periodRightButton = (Button)view.findViewById(R.id.btn_chart_horizontal_right);
            holder.periodRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPeriodClick(FragmentStatystykiWykres.this, (Button) v, 3, true);
                }
            });
            // Selects the one-month window without loading; the only load in setup happens at the
            // end through prepareDetails.
            setPeriod(holder.periodLeftButton, 1, false);

            holder.secondPeriodLeftButton = (Button)view.findViewById(R.id.btn_chart2_horizontal_left);
            holder.secondPeriodLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSecondPeriodClick(FragmentStatystykiWykres.this, (Button) v, 1, true);
                }
            });
            holder.secondPeriodRightButton = (Button)view.findViewById(R.id.btn_chart2_horizontal_right);
            holder.secondPeriodRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSecondPeriodClick(FragmentStatystykiWykres.this, (Button) v, 2, true);
                }
            });

            StatsMarkerView statsMarkerView = new StatsMarkerView(getActivity(), R.layout.stats_marker_view);
            // Moves the marker left by half its measured width and up by its measured height,
            // which centers it above the touched point.
            statsMarkerView.setOffsets(-statsMarkerView.getMeasuredWidth() / 2, -statsMarkerView.getMeasuredHeight());
            holder.barChart = (BarChart)view.findViewById(R.id.statystyki_wykres);
            styleBarChart(holder.barChart, statsMarkerView);

            holder.lineChart = (LineChart)view.findViewById(R.id.statystyki_wykres2);
            styleLineChart(holder.lineChart, statsMarkerView);

            period = 1;
            // Disables the second group's left button, enables its right one and sets period to 1,
            // still without loading.
            setSecondPeriod(holder.secondPeriodLeftButton, 1, false);

            // One load for both default selections instead of one per button group.
            prepareDetails();
        }
    }

    /**
     * Static delegates used by the click listeners; every click passes refresh true, so each
     * selection reloads the charts.
     */
    public static void onSecondPeriodClick(FragmentStatystykiWykres fragmentStatystykiWykres, Button b, int period, boolean refresh) {
        fragmentStatystykiWykres.setSecondPeriod(b, period, refresh);
    }

    public static void onPeriodClick(FragmentStatystykiWykres fragmentStatystykiWykres, Button b, int period, boolean refresh) {
        fragmentStatystykiWykres.setPeriod(b, period, refresh);
    }

    @Nullable
    public MaterialDialog waitDialog;

    /**
     * Dismisses any earlier dialog first so repeated selections do not stack dialogs; the new
     * dialog cannot be cancelled by the user and is handed to the task with the current holder,
     * dates and period.
     */
    public final void prepareDetails(){
        if(waitDialog!=null)
            waitDialog.dismiss();
        waitDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_title_select_period)
                .content(getActivity().getString(R.string.please_wait))
                .cancelable(false).build();
        // The dialog is shown only while the activity is active, but the task is started either
        // way.
        if(isActivityActive() && waitDialog != null)
            waitDialog.show();
        PrepareStatsDetailsAsyncTask task = new PrepareStatsDetailsAsyncTask(getActivity().getApplicationContext(), waitDialog, holder, startDate, endDate, period);
        task.execute();
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so a dialog held by this retained instance is not left attached to a
        // window that is being torn down.
        if (waitDialog != null)
            waitDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Disables the pressed button and enables the other one: i = 2 enables the left button, any
     * other value enables the right one. period is assigned even when holder is null, but a reload
     * happens only with a holder.
     */
    public final void setSecondPeriod(Button b, int i, boolean refresh) {
        setButtonEnabled(b, false);
        period = i;
        if(holder != null) {
            if (i != 2)
                setButtonEnabled(holder.secondPeriodRightButton, true);
            else
                setButtonEnabled(holder.secondPeriodLeftButton, true);
            if(refresh) {
                prepareDetails();
            }
        }
    }

    public final void styleBarChart(@NonNull final BarChart barChart, @NonNull StatsMarkerView marker){
        // no description text
        barChart.setDescription("");
        // The unit is the currency string formatted with an empty argument.
        barChart.setUnit(getString(R.string.currency, ""));
        barChart.setDrawUnitsInChart(true);
        // Bars start at zero and carry no value labels; LargeValueFormatter formats both the
        // values and the Y-axis labels.
        barChart.setStartAtZero(true);
        barChart.setDrawYValues(false);
        // scaling can now only be done on x- and y-axis separately
        barChart.setPinchZoom(false);

        barChart.setValueFormatter(new LargeValueFormatter());

        barChart.setDrawBarShadow(false);
        barChart.setDrawBorder(true);
        barChart.setDrawGridBackground(false);
        barChart.setDrawHorizontalGrid(true);

        barChart.setMarkerView(marker);
        barChart.getXLabels().setCenterXLabelText(true);
        barChart.getYLabels().setFormatter(new LargeValueFormatter());
        // A single tap resets zoom and pan to the full chart; the other gestures do nothing.
        barChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartSingleTapped(MotionEvent motionEvent) {
                barChart.fitScreen();
            }

            @Override
            public void onChartLongPressed(MotionEvent motionEvent) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent motionEvent) {

            }

            @Override
            public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {

            }
        });
    }

    public final void styleLineChart(@NonNull final LineChart lineChart, @NonNull StatsMarkerView markerView){
        // no description text
        lineChart.setDescription("");
        lineChart.setUnit(getString(R.string.currency, ""));
        lineChart.setDrawUnitsInChart(true);
        // Unlike the bar chart, the Y axis may start above zero, and pinch zoom scales both axes
        // together.
        lineChart.setStartAtZero(false);

        lineChart.setDrawYValues(false);

        lineChart.setDrawBorder(true);
        // Only the bottom border is drawn.
        lineChart.setBorderPositions(new BarLineChartBase.BorderPosition[] {BarLineChartBase.BorderPosition.BOTTOM});
        lineChart.setHighlightEnabled(true);

        // enable touch gestures
        lineChart.setTouchEnabled(true);

        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);

        lineChart.setMarkerView(markerView);
        // Highlighting stays on so the marker appears on tapped values, while the highlight
        // indicator lines are turned off.
        lineChart.setHighlightIndicatorEnabled(false);

        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartSingleTapped(MotionEvent motionEvent) {
                // A single tap resets zoom and pan, which undoes the dragging and scaling enabled
                // above.
                lineChart.fitScreen();
            }

            @Override
            public void onChartLongPressed(MotionEvent motionEvent) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent motionEvent) {

            }

            @Override
            public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {

            }
        });
    }

    /**
     * Disables the pressed button and enables the other two: 2 enables left and right, 3 enables
     * left and center, any other value enables center and right.
     */
    public final void setPeriod(Button b, int i, boolean refresh) {
        setButtonEnabled(b, false);
        if(holder != null) {
            switch (i) {
                case 2:
                    setButtonEnabled(holder.periodLeftButton, true);
                    setButtonEnabled(holder.periodRightButton, true);
                    break;
                case 3:
                    setButtonEnabled(holder.periodLeftButton, true);
                    setButtonEnabled(holder.periodCenterButton, true);
                    break;
                default:
                    setButtonEnabled(holder.periodCenterButton, true);
                    setButtonEnabled(holder.periodRightButton, true);
            }
        }
        if(endDate!=null) {
            // startDate is a copy of endDate moved back i months; Calendar clamps the day of
            // month, so going back one month from the 31st of a month whose previous month has 30
            // days gives the 30th.
            startDate = (Calendar) endDate.clone();
            startDate.add(Calendar.MONTH, i * -1);
        }
        if(refresh){
            prepareDetails();
        }
    }

    public final void setButtonEnabled(Button b, boolean enabled) {
        b.setEnabled(enabled);
        // Text color marks the state: main_chart_color when enabled, main_bg_color when disabled.
        b.setTextColor(CommonUtilities.getColor(getActivity(), enabled? R.color.main_chart_color : R.color.main_bg_color));
    }

    /* Lifecycle*/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment with the workflow, if the listener provides one.
        WorkflowProcess sHelper = listener.getWorkflow();
        if(sHelper!=null) sHelper.setFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, including waitDialog and the date fields,
        // but setupViews resets both button selections whenever the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statystyki_wykres, container, false);
        setHasOptionsMenu(true);
        // The new holder must exist before setupViews, which skips all wiring when holder is null.
        holder = new StatystykiWykresHolder();
        setupViews(view);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_statystyki);
        Log.i("FragmentStatystykiWykr", "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        listener.logEvent("select_content", "view", "open", "FRAGMENT_STATYSTYKI_WYKRES");
    }

    public void initViews(View view) {

    }

    @Override
    public void loadContent() {

    }
}
