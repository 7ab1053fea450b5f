package com.pl.kstelm.gramwlotka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.WynikZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.UpdateWynikiAsyncTask;

import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Coupons stored and checked the way the coupon screens do it, and small view look-ups, for the results tests. */
final class ResultsTestSupport {
    private ResultsTestSupport() {
    }

    static void settle() {
        TestSupport.settle();
    }

    /** A new process for the next start: the database helper and the calculators' game cache are process-wide. */
    static void newProcess() {
        TestSupport.resetDatabase();
    }

    /** The app started as Android does, after its start-up sync of games and draws has finished. */
    static ActivityMain start() {
        ActivityMain activity = TestSupport.startApp().get();
        settle();
        return activity;
    }

    /** Opens the menu of a list row (its three-dot button) and picks the item. */
    static void menu(View row, int itemId) {
        row.findViewById(R.id.submenu).performClick();
        settle();
        android.widget.PopupWindow window = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = find(window.getContentView(), android.widget.ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The stored time of a draw (ms), as the app keeps it. */
    static long termin(long drawId) {
        try (Cursor c = resolver().query(MyContentProvider.resultUri, new String[]{"termin"}, "_id = ?",
                new String[]{"" + drawId}, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Saves a coupon for one draw through WorkflowProcess (as the OCR and coupon screens do); each bet is
     * "main numbers" or "main numbers|special numbers".
     */
    static long saveCoupon(ActivityMain activity, int game, long drawTime, int plus, int stake, int crossings,
                           String superChance, String... bets) {
        Kupon kupon = new Kupon().reset();
        kupon.gameId = game;
        kupon.gameDate = new Date(drawTime);
        kupon.gameDateTo = new Date(drawTime);
        kupon.plusOption = plus;
        kupon.stakeOption = stake;
        kupon.crossings = crossings;
        kupon.superChance = superChance;
        ArrayList<KuponZaklad> list = new ArrayList<>();
        for (String bet : bets) {
            String[] parts = bet.split("\\|");
            list.add(new KuponZaklad(0, 0, parts[0], parts.length > 1 ? parts[1] : null, plus == 1, stake, crossings));
        }
        return activity.getWorkflow().saveKuponWithZaklady(activity.getContentResolver(), kupon, list);
    }

    /** What the screens start after a coupon is saved: UpdateWynikiAsyncTask over the coupon's dates. */
    static void checkCoupons(ActivityMain activity, int game, long from, long to) {
        new UpdateWynikiAsyncTask(new WeakReference<>(activity)).execute((long) game, from, to, 1L);
        settle();
    }

    /** The stored evaluation of each bet of a coupon (one draw each), in bet order. */
    static List<WynikZaklad> outcome(long couponId) {
        List<WynikZaklad> out = new ArrayList<>();
        for (Long bet : GlobalDAO.getKuponZakladIds(resolver(), couponId)) {
            for (WynikZaklad w : GlobalDAO.getWynikiZakladow(resolver(), bet)) out.add(w);
        }
        return out;
    }

    /** "tier[+plus tier][/second-draw tier]=amount" of each evaluated bet, e.g. "3=184.63 6+3=82.40". */
    static String tiers(long couponId) {
        StringBuilder sb = new StringBuilder();
        for (WynikZaklad w : outcome(couponId)) {
            sb.append(sb.length() > 0 ? " " : "").append(w.degree);
            if (w.degreePlus > 0) sb.append('+').append(w.degreePlus);
            if (w.degree2 > 0) sb.append('/').append(w.degree2);
            sb.append('=').append(w.prize.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        }
        return sb.toString();
    }

    static double couponTotal(long couponId) {
        return GlobalDAO.getKupon(resolver(), couponId).totalAmount.doubleValue();
    }

    static ContentResolver resolver() {
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Opens the results screen from the welcome screen. */
    static RecyclerView openResults(ActivityMain activity) {
        activity.findViewById(R.id.btn_wyniki).performClick();
        settle();
        return activity.findViewById(R.id.recyclerView);
    }

    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no spinner entry " + item);
    }

    /** The row of the list showing the given id, scrolled into view. */
    static View row(RecyclerView list, long id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.scrollToPosition(i);
                settle();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + id);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void offline(ActivityMain activity) {
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
