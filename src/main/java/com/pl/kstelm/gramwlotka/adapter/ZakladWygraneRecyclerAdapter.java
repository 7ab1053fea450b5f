/*
 * Lists the winning results of one coupon's bets in a RecyclerView, one row per WynikZaklad. The
 * constructor loads every referenced draw by id into a LongSparseArray and takes the game from the
 * draw with the smallest id. It then turns the game's minimum winning settings into two degree
 * thresholds. Binding looks up each row's draw, colours the drawn numbers by whether the bet hit
 * them, and uses the game id, the coupon's plus option and the thresholds to choose which degree
 * text, plus grid and prize views appear. Row taps go to the ItemClickListener given to the
 * constructor.
 */
package com.pl.kstelm.gramwlotka.adapter;

import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Blue;
import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Gray;
import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Red;
import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.RedLight;
import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Yellow;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.object.WynikZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;
import com.pl.kstelm.gramwlotka.view.NumbersGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ZakladWygraneRecyclerAdapter extends RecyclerView.Adapter<ZakladWygraneRecyclerAdapter.DataObjectHolder> {

    public static final String TAG = ZakladWygraneRecyclerAdapter.class.getSimpleName();
    @NonNull
    public WynikZaklad[] zaklady;
    public Activity activity;
    /**
     * The value 100 acts as a not-set mark: a parsed value of 100 or more is kept as is, while
     * smaller values are converted to a degree limit in the constructor. With no bets, or when
     * nothing parses, both thresholds stay 100.
     */
    public int primaryThreshold = 100, secondaryThreshold = 100;
    @NonNull
    public final Kupon kupon;
    /**
     * Draws keyed by id, filled once in the constructor; a row whose resultId is missing here
     * shows an empty main grid.
     */
    @NonNull
    public final LongSparseArray<Wynik> wynikMap;
    /**
     * One game is used for every row, taken from the first loaded draw; with no draws loaded it is
     * a default-constructed Gra.
     */
    @NonNull
    public Gra gra;
    public ItemClickListener itemClickListener;

    public ZakladWygraneRecyclerAdapter(Activity activity,
                                        @NonNull Kupon kupon,
                                        @NonNull WynikZaklad[] zaklady,
                                        ItemClickListener itemClickListener) {
        this.activity = activity;
        this.kupon = kupon;
        this.zaklady = zaklady;
        // Collects every bet's resultId so the draws are fetched in one call instead of once per
        // row.
        Long[] wynikIds = new Long[zaklady.length];
        int i = 0;
        for (WynikZaklad wynikZaklad : zaklady) {
            wynikIds[i++] = wynikZaklad.resultId;
        }
        wynikMap = GlobalDAO.getWynikiByIds(activity.getContentResolver(), wynikIds);
        if (wynikMap.size() > 0) {
            // LongSparseArray keeps its keys sorted, so keyAt(0) is the smallest draw id, and that
            // draw's gameId decides the game for all rows.
            gra = GlobalDAO.getGraById(activity.getContentResolver(), wynikMap.get(wynikMap.keyAt(0)).gameId);
        } else {
            gra = new Gra();
        }
        this.itemClickListener = itemClickListener;
        String[] settings;
        // Thresholds are only computed when there are bets; otherwise both stay at 100.
        if (zaklady.length > 0) {
            if (gra.id == 5) {
                try {
                    // For game id 5 the whole minWinningSkreslen is one number; a failed parse is
                    // logged and leaves the previous value.
                    primaryThreshold = Integer.parseInt(gra.minWinningSkreslen);
                } catch (NumberFormatException e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
                if (primaryThreshold < 100) {
                    // Turns a minimum count into a degree limit; with typesCount 6 and a setting
                    // of 3 the threshold becomes 6 - 3 + 1 = 4.
                    primaryThreshold = gra.typesCount - primaryThreshold + 1;
                }
                try {
                    secondaryThreshold = Integer.parseInt(gra.minWinningPlus);
                } catch (NumberFormatException e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
                if (secondaryThreshold < 100) {
                    // Unlike the primary value, no 1 is added here, so typesCount 6 and a setting
                    // of 3 give 3.
                    secondaryThreshold = gra.typesCount - secondaryThreshold;
                }
            } else if (gra.id == 6) {
                try {
                    primaryThreshold = Integer.parseInt(gra.minWinningSkreslen);
                } catch (NumberFormatException e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
                if (primaryThreshold < 100) {
                    // Game id 6 doubles typesCount and leaves secondaryThreshold at 100;
                    // typesCount 5 and a setting of 4 give 10 - 4 = 6.
                    primaryThreshold = gra.typesCount * 2 - primaryThreshold;
                }
            } else {
                // entries are "crossings:value" pairs, or a single value for every coupon
                if (!TextUtils.isEmpty(gra.minWinningSkreslen)) {
                    settings = gra.minWinningSkreslen.split(",");
                } else {
                    settings = new String[0];
                }
                for (String set : settings) {
                    String[] fivePack = set.split(":");
                    // A pair applies only when its key equals the coupon's crossings as text, and
                    // later matching pairs override earlier ones, so "6:3,7:4" with 7 crossings
                    // gives 4.
                    if (fivePack.length >= 2) {
                        if (fivePack[0].equals(kupon.crossings + "")) {
                            try {
                                primaryThreshold = Integer.parseInt(fivePack[1]);
                            } catch (NumberFormatException e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        }
                    } else {
                        // An entry without a colon sets the value and ends the loop, so any
                        // entries after it are ignored.
                        try {
                            primaryThreshold = Integer.parseInt(fivePack[0]);
                        } catch (NumberFormatException e) {
                            Log.d(TAG, e.getLocalizedMessage());
                        }
                        break;
                    }
                }
                if (primaryThreshold < 100) {
                    // Same conversion as for game id 5; typesCount 6 and a chosen value of 4 give
                    // 3.
                    primaryThreshold = gra.typesCount - primaryThreshold + 1;
                }
                // The plus settings follow the same format and matching rules as the primary ones.
                if (gra.minWinningPlus != null && !"".equals(gra.minWinningPlus)) {
                    settings = gra.minWinningPlus.split(",");
                } else {
                    settings = new String[0];
                }
                for (String set : settings) {
                    String[] fivePack = set.split(":");
                    if (fivePack.length >= 2) {
                        if (fivePack[0].equals(kupon.crossings + "")) {
                            try {
                                secondaryThreshold = Integer.parseInt(fivePack[1]);
                            } catch (NumberFormatException e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        }
                    } else {
                        try {
                            secondaryThreshold = Integer.parseInt(fivePack[0]);
                        } catch (NumberFormatException e) {
                            Log.d(TAG, e.getLocalizedMessage());
                        }
                        break;
                    }
                }
                if (secondaryThreshold < 100) {
                    // For these games 1 is added, unlike game id 5, so typesCount 6 and a setting
                    // of 2 give 5.
                    secondaryThreshold = gra.typesCount - secondaryThreshold + 1;
                }
            }
        }
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        return new DataObjectHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_zaklad_wygrana, parent, false));
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {

        WynikZaklad wynikZaklad = zaklady[position];

        holder.drawDateView.setText(CommonUtilities.formatDate(new Date(wynikZaklad.date)));

        String[] trafionePlus, trafione,
                trafione2, trafione2Plus;

        if (!TextUtils.isEmpty(wynikZaklad.hits)) {
            trafione = wynikZaklad.hits.split(",");
        } else {
            trafione = new String[0];
        }
        // Each hit string becomes a list so the colouring below can test membership with contains;
        // a null or empty field gives an empty list.
        List<String> strs = Arrays.asList(trafione);

        if (!TextUtils.isEmpty(wynikZaklad.hitsPlus)) {
            trafionePlus = wynikZaklad.hitsPlus.split(",");
        } else {
            trafionePlus = new String[0];
        }
        List<String> strsPlus = Arrays.asList(trafionePlus);

        if (!TextUtils.isEmpty(wynikZaklad.hits2)) {
            trafione2 = wynikZaklad.hits2.split(",");
        } else {
            trafione2 = new String[0];
        }
        List<String> strs2 = Arrays.asList(trafione2);

        if (!TextUtils.isEmpty(wynikZaklad.hits2Plus)) {
            trafione2Plus = wynikZaklad.hits2Plus.split(",");
        } else {
            trafione2Plus = new String[0];
        }
        List<String> strs2Plus = Arrays.asList(trafione2Plus);

        // This is null when the draw was not loaded, and the main grid then gets an empty adapter.
        Wynik wynik = wynikMap.get(wynikZaklad.resultId);

        ArrayList<NumberBoxItem> numberBoxItems = new ArrayList<>();
        if (wynik != null) {

            // Games 5, 6 and 7 show the plus numbers first, red when the bet hit them and light
            // red otherwise.
            if (gra.id == 5 || gra.id == 6 || gra.id == 7) {

                for (String item : wynik.resultsPlus) {
                    numberBoxItems.add(new NumberBoxItem(item, strsPlus.contains(item) ? Red : RedLight));
                }
            }

            for (String item : wynik.results) {
                // Missed numbers are gray and hits are yellow; for game id 3 a hit also found in
                // hitsPlus is blue. For example, results "1,2,3" with hits "2,3" and hitsPlus "3"
                // give gray 1, yellow 2, blue 3.
                NumberBoxCircle.Type type = Gray;

                if (strs.contains(item)) {
                    type = gra.id == 3 && strsPlus.contains(item) ? Blue : Yellow;
                }

                numberBoxItems.add(new NumberBoxItem(item, type));
            }
        }

        // Set on every bind, so a recycled holder never keeps another row's numbers.
        holder.trafioneGrid.setAdapter(new NumberBoxAdapter(activity, R.layout.row_number_box_circle_black,
                numberBoxItems.toArray(new NumberBoxItem[numberBoxItems.size()])));

        if (gra.id == 5) {
            // With plus hits and degreePlus within secondaryThreshold the text is "J + " and the
            // main hit count. Otherwise, any plus hits or a degree above primaryThreshold give
            // "-", and anything else gives "0 + " and the hit count; hits "4,9,17" with no plus
            // hits and degree 3 under a threshold of 4 give "0 + 3".
            String stopien = (!TextUtils.isEmpty(wynikZaklad.hitsPlus) && wynikZaklad.degreePlus <= secondaryThreshold) ?
                    "J + " + ((!TextUtils.isEmpty(wynikZaklad.hits)) ? wynikZaklad.hits.split(",").length : 0) :
                    (!TextUtils.isEmpty(wynikZaklad.hitsPlus) || wynikZaklad.degree > primaryThreshold) ?
                            "-" : "0 + " + ((!TextUtils.isEmpty(wynikZaklad.hits)) ? wynikZaklad.hits.split(",").length : 0);
            holder.stopienView.setText(stopien);
        } else if (gra.id == 3 && kupon.plusOption == 1) {
            // For game id 3 on a plus coupon, a non-zero degreePlus within secondaryThreshold is
            // shown instead of degree.
            String stopien = (wynikZaklad.degreePlus != 0 && wynikZaklad.degreePlus <= secondaryThreshold) ?
                    activity.getString(R.string.stopienInt_archiwum, wynikZaklad.degreePlus) :
                    activity.getString(R.string.stopienInt_archiwum, wynikZaklad.degree);
            holder.stopienView.setText(stopien);
        } else {
            // On a plus coupon of a plus-enabled game other than 3, a degree above
            // primaryThreshold hides the main degree text.
            if (wynikZaklad.degree > primaryThreshold && gra.id != 3 && gra.plus && kupon.plusOption == 1) {
                holder.stopienView.setVisibility(View.GONE);
            } else {
                holder.stopienView.setText(activity.getString(R.string.stopienInt_archiwum, wynikZaklad.degree));
                holder.stopienView.setVisibility(View.VISIBLE);
            }
        }

        // For game id 6 with plus, the second number set is shown: results2Plus red or light red,
        // results2 blue when hit and gray otherwise. degree2 and the prize then go in the plus
        // views, and the main prize is hidden.
        if (gra.id == 6 && gra.plus && wynik != null) {

            numberBoxItems.clear();
            for (String item : wynik.results2Plus) {
                numberBoxItems.add(new NumberBoxItem(item, strs2Plus.contains(item) ? Red : RedLight));
            }
            for (String item : wynik.results2) {
                NumberBoxCircle.Type type = Gray;

                if (strs2.contains(item)) {
                    type = Blue;
                }

                numberBoxItems.add(new NumberBoxItem(item, type));
            }

            holder.trafionePlusGrid.setAdapter(new NumberBoxAdapter(activity, R.layout.row_number_box_circle_black,
                    numberBoxItems.toArray(new NumberBoxItem[numberBoxItems.size()])));
            holder.stopienPlusView.setText(activity.getString(R.string.stopienInt_archiwum, wynikZaklad.degree2));
            holder.wygranaPlusView.setText(activity.getString(R.string.wygranaDouble, CommonVariables.decimalFormat.format(wynikZaklad.prize)));
            holder.trafionePlusGrid.setVisibility(View.VISIBLE);
            holder.stopienPlusView.setVisibility(View.VISIBLE);
            holder.wygranaPlusView.setVisibility(View.VISIBLE);
            holder.wygranaView.setVisibility(View.GONE);
        } else if (gra.id != 3 && gra.plus && kupon.plusOption == 1 && wynik != null && wynik.resultsPlus != null) {

            // For other plus-enabled games except 3 on a plus coupon, the plus numbers are blue
            // when hit and gray otherwise, with degreePlus and the prize in the plus views.
            numberBoxItems.clear();
            for (String item : wynik.resultsPlus) {
                numberBoxItems.add(new NumberBoxItem(item, strsPlus.contains(item) ? Blue : Gray));
            }

            holder.trafionePlusGrid.setAdapter(new NumberBoxAdapter(activity, R.layout.row_number_box_circle_black,
                    numberBoxItems.toArray(new NumberBoxItem[numberBoxItems.size()])));
            holder.stopienPlusView.setText(activity.getString(R.string.stopienInt_archiwum, wynikZaklad.degreePlus));
            holder.wygranaPlusView.setText(activity.getString(R.string.wygranaDouble, CommonVariables.decimalFormat.format(wynikZaklad.prize)));
            holder.trafionePlusGrid.setVisibility(View.VISIBLE);
            holder.stopienPlusView.setVisibility(View.VISIBLE);
            holder.wygranaPlusView.setVisibility(View.VISIBLE);
            holder.wygranaView.setVisibility(View.GONE);
        } else {
            // With no plus section the prize shows in the main view; every branch sets all four of
            // these visibilities because holders are recycled.
            holder.wygranaView.setText(activity.getString(R.string.wygranaDouble,
                    CommonVariables.decimalFormat.format(wynikZaklad.prize)));
            holder.wygranaView.setVisibility(View.VISIBLE);
            holder.trafionePlusGrid.setVisibility(View.GONE);
            holder.stopienPlusView.setVisibility(View.GONE);
            holder.wygranaPlusView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return zaklady.length;
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is the bet's couponBetId.
        return zaklady[position].couponBetId;
    }

    class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView drawDateView;
        public NumbersGridView trafioneGrid;
        public TextView stopienView, wygranaView;
        public NumbersGridView trafionePlusGrid;
        public TextView stopienPlusView, wygranaPlusView;

        public DataObjectHolder(View itemView) {
            super(itemView);
            drawDateView = (TextView) itemView.findViewById(R.id.data_losowania);
            trafioneGrid = (NumbersGridView) itemView.findViewById(R.id.trafione);
            stopienView = (TextView) itemView.findViewById(R.id.stopien);
            wygranaView = (TextView) itemView.findViewById(R.id.wygrana);
            trafionePlusGrid = (NumbersGridView) itemView.findViewById(R.id.trafione_plus);
            stopienPlusView = (TextView) itemView.findViewById(R.id.stopien_plus);
            wygranaPlusView = (TextView) itemView.findViewById(R.id.wygrana_plus);
            // Only plain clicks are handled here; long clicks are not registered.
            itemView.setOnClickListener(this); // bind the listener
        }

        @Override
        public void onClick(View v) {
            // Reads the adapter's listener and the position at click time, so both reflect the
            // current state rather than the bind.
            getItemClickListener().onItemClick(getAdapterPosition(), v);
        }
    }
}
