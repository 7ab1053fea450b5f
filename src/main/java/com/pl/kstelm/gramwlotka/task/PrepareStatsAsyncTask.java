/*
 * Reads coupon counts and money totals from GlobalDAO on a worker thread into the public fields,
 * then on the UI thread writes them into the statistics holder's text views and a two-slice pie
 * chart of stake versus winnings, and dismisses the optional dialog. The fields are the only
 * channel between the two phases. When the background step is skipped because the holder or
 * context is null, each field keeps its initial value.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.pl.kstelm.gramwlotka.FragmentStatystyki;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.util.ArrayList;
import java.util.Date;

public class PrepareStatsAsyncTask extends AsyncTask<Void, Void, Boolean> {

    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final MaterialDialog dialog;
    public final FragmentStatystyki.StatystykiHolder holder;

    /**
     * Initial values are what the views show when nothing was computed: zero counts and amounts,
     * and "-" for the game name and the date.
     */
    public long totalCoupons = 0;
    public long pendingCoupons = 0;
    public long wonCoupons = 0;
    public double totalCost = 0;
    public double totalWinnings = 0;
    public double lastStake = 0;
    public String lastGameName = "-";
    public Date lastDate = null;

    public PrepareStatsAsyncTask(Context context, MaterialDialog dialog, FragmentStatystyki.StatystykiHolder holder) {
        this.context = context;
        this.dialog = dialog;
        this.holder = holder;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        if (holder!=null && context!=null) {
            ContentResolver resolver = context.getContentResolver();

            totalCoupons = GlobalDAO.countKuponZaklady(resolver,0L);
            pendingCoupons = GlobalDAO.countPaidKupony(resolver);
            wonCoupons = GlobalDAO.countDrawsWithoutSum(resolver);
            totalCost = GlobalDAO.sumKuponCena(resolver);
            totalWinnings = GlobalDAO.sumSumaKwota(resolver);

            KuponZaklad kuponZaklad = GlobalDAO.getBestKuponZaklad(resolver);
            // The best coupon supplies the amount and the date; the game name is fetched only for
            // a positive amount, so zero or less leaves "-", while the date is still looked up.
            if (kuponZaklad!=null) {
                lastStake = kuponZaklad.sumAmount.doubleValue();
                if (lastStake>0)
                    lastGameName = GlobalDAO.getGraName(resolver, kuponZaklad.couponId);
                lastDate = GlobalDAO.getKupon(resolver, kuponZaklad.couponId).gameDate;
            }
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean aBool) {
        super.onPostExecute(aBool);

        holder.betsCount.setText(context.getString(R.string.label_num_bets,totalCoupons));
        holder.winsCount.setText(context.getString(R.string.label_num_bets,pendingCoupons));
        holder.lossesCount.setText(context.getString(R.string.label_num_bets,wonCoupons));
        holder.purchaseCost.setText(context.getString(R.string.label_stake_amount, CommonVariables.decimalFormat.format(totalCost)));
        holder.winningsSum.setText(context.getString(R.string.label_stake_amount, CommonVariables.decimalFormat.format(totalWinnings)));
        // The balance is winnings minus cost; a result above zero uses label_stake_amount_minus
        // and anything else uses the plain string, so cost 10 and winnings 4 give -6 formatted by
        // the plain string.
        if ((totalWinnings-totalCost)>0)
            holder.balance.setText(context.getString(R.string.label_stake_amount_minus, CommonVariables.decimalFormat.format(totalWinnings-totalCost)));
        else
            holder.balance.setText(context.getString(R.string.label_stake_amount, CommonVariables.decimalFormat.format(totalWinnings-totalCost)));
        // The colour test uses >= while the label test uses >, so a balance of exactly zero gets
        // the plain label together with the theme colour; below zero it gets the other colour.
        holder.balance.setTextColor(CommonUtilities.getColor(context,(totalWinnings-totalCost)>=0?R.color.apptheme_color:R.color.grid_item_bg_selected));

        holder.biggestWinDesc.setText(context.getString(R.string.label_stats_biggest_win, lastGameName));
        holder.biggestWin.setText(context.getString(R.string.label_stake_amount, CommonVariables.decimalFormat.format(lastStake)));
        holder.biggestWinDate.setText(lastDate!=null?CommonUtilities.formatDateShort(lastDate):"-");

        // wykres
        ArrayList<Entry> entries = new ArrayList<>();
        // Labels, entries and colours are matched by position: index 0 is total cost and index 1
        // is total winnings.
        ArrayList<String> labels = new ArrayList<>();
        labels.add(context.getResources().getString(R.string.stats_series_title_stake));
        // Amounts are narrowed to float only for the chart; the text fields above use the double
        // values.
        entries.add(new Entry((float)totalCost,0));
        labels.add(context.getResources().getString(R.string.stats_series_title_win));
        entries.add(new Entry((float)totalWinnings,1));

        PieDataSet mDataSet = new PieDataSet(entries,"");
        int[] kolory = new int[2];
        kolory[0] = CommonUtilities.getColor(context,R.color.grid_item_bg_selected);
        kolory[1] = CommonUtilities.getColor(context,R.color.apptheme_color);
        mDataSet.setColors(kolory);
        mDataSet.setSliceSpace(2f);

        PieData data = new PieData(labels, mDataSet);
        holder.pieChart.setData(data);
        holder.pieChart.animateXY(1500, 1500);

        // An IllegalArgumentException from dismiss is ignored, so the callback still returns
        // normally after the views are filled.
        if (dialog!=null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e){
                // nic
            }
        }
    }
}
