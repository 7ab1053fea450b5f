package com.pl.kstelm.gramwlotka.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.pl.kstelm.gramwlotka.NetworkChangeIntentService;
import com.pl.kstelm.gramwlotka.NetworkChangeReceiver;

import java.util.ArrayList;

/**
 * One-off data fixes run by MySQLiteHelper.onUpgrade on the database being upgraded.
 */
public class ApplicationPatches {

    /**
     * Results stored before the second-draw columns existed (wynik.wyniki2, wyniki2_plus and
     * wynik_zaklad.trafione2 .. stopien2_plus) have no second-draw numbers, so bets were checked
     * against the first draw only. Game 6 is the game with a second draw. Its results without
     * wyniki2 that have checked bets are dropped together with their prize and bet rows, and each
     * is queued in todo as "wynikId;graId;;", the same form as the earlier system-bet fix. The
     * queue downloads them again and checks the bets against both draws.
     */
    public static void migrateResults(Context context, SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT DISTINCT w._id, w.gra_id FROM wynik w, wynik_zaklad wz WHERE w._id=wz.wynik_id AND w.gra_id=? AND w.wyniki2 IS NULL", new String[]{"6"});
            ArrayList<Long> wynikIds = new ArrayList<>();
            if (c != null) {
                for (boolean cf = c.moveToFirst(); cf; cf = c.moveToNext()) {
                    db.execSQL("INSERT INTO todo (typ, wartosc, wartosc2, proba, data_utworzenia) VALUES (?, ?, NULL, 0, ?)",
                            new Object[]{"GetWynikAsyncTask", c.getLong(0) + ";" + c.getInt(1) + ";;", System.currentTimeMillis()});
                    wynikIds.add(c.getLong(0));
                }
            }

            if (!wynikIds.isEmpty()) {
                // Foreign keys are off during the upgrade, so child rows are deleted explicitly.
                for (Long wynikId : wynikIds) {
                    db.execSQL("DELETE FROM wynik_zaklad WHERE wynik_id = ?", new Object[]{wynikId});
                    db.execSQL("DELETE FROM wygrana WHERE wynik_id = ?", new Object[]{wynikId});
                    db.execSQL("DELETE FROM wynik WHERE _id = ?", new Object[]{wynikId});
                }

                NetworkChangeReceiver.enableReceiver(context);
                // The queue is processed after onUpgrade has returned.
                final Context appContext = context.getApplicationContext();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContextCompat.startForegroundService(appContext, new Intent(appContext, NetworkChangeIntentService.class));
                    }
                }, 3000);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
}
