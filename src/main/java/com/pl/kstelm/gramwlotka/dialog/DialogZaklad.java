/*
 * Shows a dialog that lists the bet results stored for one coupon, and opens a detail dialog for a
 * tapped result. The constructor builds the dialog from its layout and sets up the RecyclerView.
 * It also reads the results from GlobalDAO by coupon id. showWinnings then fills either the list
 * or, when there are no rows, a message chosen by the game date, and show displays the dialog.
 * Tapping a row passes that row's result id and the coupon's crossings to showWynik.
 */
package com.pl.kstelm.gramwlotka.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.adapter.ZakladWygraneRecyclerAdapter;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.WynikZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

import java.util.Date;

public class DialogZaklad {

    public final Activity activity;
    public final MaterialDialog dialog;
    public final RecyclerView resultsRecycler;
    public final TextView messageView;
    public final LayoutInflater inflater;
    /**
     * Loaded once in the constructor and never reloaded; showWinnings passes this same array to
     * the adapter.
     */
    @NonNull
    public WynikZaklad[] results;

    public DialogZaklad(Activity act, LayoutInflater inflater, long kuponId) {
        this.activity = act;
        ContentResolver resolver = act.getContentResolver();
        this.inflater = inflater;
        this.dialog = new MaterialDialog.Builder(act)
                .customView(R.layout.dialog_zaklad, false)
                .cancelable(true)
                .positiveText(2131755106)
                .build();
        this.resultsRecycler = (RecyclerView) dialog.findViewById(R.id.zaklad_wyniki);
        this.messageView = (TextView) dialog.findViewById(R.id.dialog_wygrane_message);
        resultsRecycler.setHasFixedSize(true);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(act));
        // The results query runs in the constructor on the calling thread, before the dialog is
        // shown.
        this.results = GlobalDAO.getWynikiZakladow(resolver, kuponId);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void showWinnings(final Kupon kupon) {
        ItemClickListener mItemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // position is used directly as an index into results, so the adapter must present
                // its rows in this array's order.
                showWynik(results[position].resultId, kupon.crossings);
            }

            @Override
            public boolean onItemLongClick(int position, View v) {
                // Returning true consumes the long press without any action.
                return true;
            }
        };
        ZakladWygraneRecyclerAdapter mAdapter = new ZakladWygraneRecyclerAdapter(activity, kupon, results, mItemClickListener);
        resultsRecycler.setAdapter(mAdapter);
        if (mAdapter.getItemCount() > 0) {
            messageView.setVisibility(View.GONE);
            resultsRecycler.setVisibility(View.VISIBLE);
        } else {
            // A game date before now picks one message, and a missing or future date picks the
            // other. For example, a null gameDate goes to the second branch.
            if (kupon.gameDate != null && kupon.gameDate.before(new Date())) {
                messageView.setText(2131755354);
            } else {
                messageView.setText(2131755320);
            }
            messageView.setVisibility(View.VISIBLE);
            resultsRecycler.setVisibility(View.GONE);
        }
    }

    @Nullable
    public Window getWindow() {
        return dialog != null ? dialog.getWindow() : null;
    }

    public final void showWynik(long wynikId, int crossings) {
        // While the activity is finishing, the detail dialog is not created at all.
        if (!activity.isFinishing()) {
            DialogWynik dialog = new DialogWynik(activity, inflater);
            dialog.loadResult(wynikId, crossings);
            // The animation style is written into the window attributes before show(), so it
            // applies when the window appears. A dialog without a window keeps its default
            // animation.
            if (dialog.getWindow() != null) {
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.windowAnimations = R.style.dialogAnimation;
            }
            dialog.show();
        }
    }

}
