/*
 * Prepares one of two charts for a date range off the UI thread. With chartType 2 it builds a line
 * of the running balance per day; otherwise it builds grouped bars of each day's winnings and
 * coupon prices. doInBackground fills only the matching field, lineData or barData. onPostExecute
 * passes that field to the matching show method, which hides the other chart view, attaches the
 * data and animates it; the optional dialog is dismissed afterwards. buildLineData also sets
 * startAtZero, which showLineChart reads, so the data must be built before it is shown.
 */
package com.pl.kstelm.gramwlotka.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import androidx.collection.LongSparseArray;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.pl.kstelm.gramwlotka.FragmentStatystykiWykres;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class PrepareStatsDetailsAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public final Context context;
    public final MaterialDialog dialog;
    public final FragmentStatystykiWykres.StatystykiWykresHolder holder;
    public final Calendar fromDate;
    public final Calendar toDate;
    public BarData barData;
    public LineData lineData;
    /**
     * Only the value 2 selects the line chart; every other value, including 0 and negatives,
     * selects the bars.
     */
    public final int chartType;
    /**
     * Set only by buildLineData, so it stays false when only bar data is built; showBarChart never
     * reads it.
     */
    public boolean startAtZero;

    public PrepareStatsDetailsAsyncTask(Context context, MaterialDialog dialog, FragmentStatystykiWykres.StatystykiWykresHolder holder, Calendar fromDate, Calendar toDate, int chartType) {
        this.context = context;
        this.dialog = dialog;
        this.holder = holder;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.chartType = chartType;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        if (holder!=null && context!=null) {

            if (chartType == 2) { // wykres sumy wygranych
                lineData = buildLineData();
            } else { // sumy kosztow i wygranych
                barData = buildBarData();
            }
        }
        return true;
    }

    public final void showLineChart(String legendDesc) {
        if (holder!=null) {
            holder.barChart.setVisibility(View.GONE);
            holder.lineChart.setVisibility(View.VISIBLE);
            holder.lineChart.setDescription(legendDesc);
            holder.lineChart.setData(lineData);
            // The y axis is anchored at zero only when the running balance stayed strictly on one
            // side of zero or there were no days (see buildLineData).
            holder.lineChart.setStartAtZero(startAtZero);
            Legend legend = holder.lineChart.getLegend();
            if (legend!=null)
                legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
            // The animation lasts 1000 ms along x and 3000 ms along y.
            holder.lineChart.animateXY(1000, 3000);
        }
    }

    @Override
    public void onPostExecute(Boolean aBool) {
        super.onPostExecute(aBool);

        if (chartType == 2) { // wykres sumy wygranych
            showLineChart(context.getString(R.string.stats_series_summary_saldo));
        } else { // sumy kosztow i wygranych
            showBarChart(context.getString(R.string.label_all_sums));
        }

        if (dialog!=null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e){
                // nic
            }
        }
    }

    public final LineData buildLineData() {
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<Entry> yValues = new ArrayList<>();

        boolean minus = false, plus = false;

        // pobranie danych
        LongSparseArray<BigDecimal> balancePerDay = GlobalDAO.getBalancePerDay(context.getContentResolver(), fromDate.getTimeInMillis(), toDate.getTimeInMillis());
        // Keys are treated as seconds since the epoch, since they are multiplied by 1000 below.
        // LongSparseArray iterates keys in ascending order, so days come out in date order and the
        // running total accumulates chronologically.
        int size = balancePerDay.size();

        // wypelnienie kontenerow danymi
        float prevValue = 0;
        for (int i=0; i<size; i++) {
            xValues.add(CommonVariables.dateFormat.format(new Date(balancePerDay.keyAt(i) * 1000)));
            // Each point holds the running sum, not that day's own value: daily balances 5, -8 and
            // 3 give points 5, -3 and 0 at indexes 0, 1 and 2.
            prevValue+=balancePerDay.valueAt(i).floatValue();
            yValues.add(new Entry(prevValue, i));
            // For those points, 5 sets plus, -3 sets minus and 0 sets both, because a point on
            // zero counts as touching either side.
            if (prevValue>0)
                plus=true;
            else if (prevValue<0)
                minus=true;
            else {
                plus=true;
                minus=true;
            }
        }

        // wypelnianie kontenerow danymi
        LineDataSet set = new LineDataSet(yValues, context.getString(R.string.stats_series_summary_saldo));
        int kolor = CommonUtilities.getColor(context, R.color.apptheme_color);
        set.setDrawFilled(true);
        set.setDrawCubic(true);
        set.setColor(kolor);
        set.setCircleColor(kolor);
        set.setLineWidth(1f);
        set.setCircleSize(4f);
        // Fill alpha is on a 0–255 scale, so 65 gives a light, translucent area under the line.
        set.setFillAlpha(65);
        set.setFillColor(kolor);

        // tworzenie grupy danych serii
        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        // True when the curve stayed strictly above or strictly below zero, or when there were no
        // days. For 5, -3, 0 both flags are set and the axis is not forced to zero; for 5, 7 only
        // plus is set and the axis starts at zero.
        this.startAtZero = !plus || !minus;
        return new LineData(xValues, dataSets);
    }

    public final void showBarChart(String legendDesc) {
        if (holder!=null) {
            holder.lineChart.setVisibility(View.GONE);
            holder.barChart.setVisibility(View.VISIBLE);
            holder.barChart.setDescription(legendDesc);
            holder.barChart.setData(barData);
            Legend legend = holder.barChart.getLegend();
            if (legend!=null)
                legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
            holder.barChart.animateXY(1000, 3000);
        }
    }

    public final BarData buildBarData() {
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<BarEntry> yWygrane = new ArrayList<>(); // wygrane
        ArrayList<BarEntry> yCeny = new ArrayList<>(); // ceny kuponow

        // pobranie danych
        LongSparseArray<Map<String,BigDecimal>> cenyWygrane = GlobalDAO.getDailyTotals(context.getContentResolver(), fromDate, toDate);
        // Each day's map must contain both "wygrana" and "cena", since floatValue is called on
        // them without a null check; days are keyed in seconds and iterated in ascending order, as
        // in the line data.
        int size = cenyWygrane.size();

        // wypelnienie kontenerow danymi
        for (int i=0; i<size; i++) {
            // The shared index i puts a day's two bars into the same group on the x axis, under
            // that day's date label.
            xValues.add(CommonVariables.dateFormat.format(new Date(cenyWygrane.keyAt(i)*1000)));
            yWygrane.add(new BarEntry(cenyWygrane.valueAt(i).get("wygrana").floatValue(),i));
            yCeny.add(new BarEntry(cenyWygrane.valueAt(i).get("cena").floatValue(),i));
        }

        // wypelnianie kontenerow danymi
        BarDataSet setWygrane = new BarDataSet(yWygrane, context.getString(R.string.stats_series_title_win));
        // Winnings are the first data set and coupon prices the second, so each group shows
        // winnings and then price, in the theme colour and the selected-item colour.
        setWygrane.setColor(CommonUtilities.getColor(context, R.color.apptheme_color));
        BarDataSet setCenyKuponow = new BarDataSet(yCeny, context.getString(R.string.stats_series_title_stake));
        setCenyKuponow.setColor(CommonUtilities.getColor(context, R.color.grid_item_bg_selected));

        // tworzenie grupy danych serii
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(setWygrane);
        dataSets.add(setCenyKuponow);

        // tworzenie wykresu z danymi
        BarData data = new BarData(xValues, dataSets);
        data.setGroupSpace(110f);

        return data;
    }
}
