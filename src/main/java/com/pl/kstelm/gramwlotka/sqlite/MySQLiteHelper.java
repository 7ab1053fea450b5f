/*
 * Opens and versions the app's SQLite database. onCreate builds every table through the per-table
 * helpers, and onOpen turns on foreign-key enforcement for writable connections. onUpgrade first
 * lets each table helper migrate its own schema, then runs a fall-through switch on the stored
 * version. That switch patches preferences, queues or starts network refreshes and rebuilds stored
 * results. The shared helper comes from getInstance, and its context field is what the upgrade
 * steps use for resources, preferences, tasks and services.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pl.kstelm.gramwlotka.NetworkChangeIntentService;
import com.pl.kstelm.gramwlotka.NetworkChangeReceiver;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.task.GetWynikAsyncTask;
import com.pl.kstelm.gramwlotka.task.PobierzKonfiguracjeAsyncTask;
import com.pl.kstelm.gramwlotka.task.UpdateUserData;
import com.pl.kstelm.gramwlotka.util.ApplicationPatches;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {
    public static final String TAG = "MySQLiteHelper";

    /**
     * Set by every constructor call from the application's dataDir; it stays "" if the context or
     * its ApplicationInfo is null.
     */
    public static String databasePath = "";

    public final Context context;
    /**
     * close() closes this connection first, when it is non-null, before the helper's own one.
     */
    public SQLiteDatabase database;
    public static MySQLiteHelper instance = null;

    public MySQLiteHelper(Context context) {
        // Schema version 66: when the stored version is lower, SQLiteOpenHelper calls onUpgrade
        // with the stored value as oldVersion.
        super(context, "gramwlotka.db", null, 66);
        if (context != null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                databasePath = appInfo.dataDir + "/databases/";
            }
        }
        this.context = context;
    }

    /**
     * The first call builds the helper on the application context, so it never holds an Activity.
     * Later calls return the same object and ignore their argument.
     */
    public static MySQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MySQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public synchronized void close() {
        if(database!=null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,"Creating database ...");

        // A fresh install gets every table here in one pass, and the onUpgrade switch does not
        // run.
        GraTable.createTable(db);
        GraWersjaTable.createTable(db);
        KuponTable.createTable(db);
        KuponZakladTable.createTable(db);
        KomunikatTable.createTable(db);
        WynikTable.createTable(db);
        WynikZakladTable.createTable(db);
        WygranaTable.createTable(db);
        TodoTable.createTable(db);
        StatsLiczbyTable.createTable(db);
        StatsParkiTable.createTable(db);
        SuperSzansaTable.createTable(db);
        StatsTrojkiTable.createTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");//bardzo wazne, bo sqlite domyslnie ma wylaczone obostrzenia kluczy obcych
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + " ...");
        }
        // Updater umieszczamy tutaj - musi byc przestrzegana kazda poprzednia zmiana bazy danych
        GraTable.upgradeTable(db,oldVersion,newVersion);
        // Every table helper gets the same version pair and applies its own schema steps before
        // the switch below, so the data steps there see migrated tables.
        GraWersjaTable.upgradeTable(db,oldVersion,newVersion);
        KuponZakladTable.upgradeTable(db,oldVersion,newVersion);
        KuponTable.upgradeTable(db,oldVersion,newVersion);
        KomunikatTable.upgradeTable(db,oldVersion,newVersion);
        WynikTable.upgradeTable(db,oldVersion,newVersion,context);
        WynikZakladTable.upgradeTable(db,oldVersion,newVersion);
        WygranaTable.upgradeTable(db,oldVersion,newVersion,context);
        TodoTable.upgradeTable(db,oldVersion,newVersion);
        StatsLiczbyTable.upgradeTable(db,oldVersion,newVersion);
        SuperSzansaTable.upgradeTable(db,oldVersion,newVersion);
        StatsTrojkiTable.upgradeTable(db,oldVersion,newVersion);

        // No case ends with break, so entering at the stored version runs that step and every
        // later one. For example, an upgrade from 24 runs the steps for 24, 25, 26 and so on
        // through 65.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                //zmiana powiadomienia
                if(context!=null) {
                    // The old and new arrays must be index-aligned: a stored value equal to
                    // oldValues[2] is rewritten as newValues[2], and a value not in the old list
                    // is kept.
                    String[] oldValues=context.getResources().getStringArray(R.array.prefs_powiadom_old);
                    String[] newValues=context.getResources().getStringArray(R.array.prefs_powiadom);
                    String PREFS_POWIADOM = CommonUtilities.getStringSetting(context,"prefs.list.powiadom");
                    int i=0;
                    if(!TextUtils.isEmpty(PREFS_POWIADOM)) {
                        for (String oldValue : oldValues) {
                            if (PREFS_POWIADOM.equals(oldValue)) {
                                CommonUtilities.setStringSetting(context, "prefs.list.powiadom", newValues[i]);
                                break;
                            }
                            i++;
                        }
                    }
                }
            case 17:
            case 18:
                // When online, the task runs at once. Otherwise the same arguments are stored as
                // one ';'-joined message through GlobalDAO.insertMessage.
                if (context != null && NetworkUtil.isConnected(context)) {
                    GetWynikAsyncTask refresher=new GetWynikAsyncTask(context);
                    refresher.execute("6335","6");
                } else {
                    GlobalDAO.insertMessage(context,"GetWynikAsyncTask","6335;6");
                }
            case 19:
            case 20:
            case 21:
                // This step and the two after it only run with a connection; offline they are
                // passed over with nothing recorded.
                if (context != null && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    new PobierzKonfiguracjeAsyncTask(context.getApplicationContext(), null).execute();
                }
            case 22:
                if (context != null && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    (new ServerUtilities()).changeAccountName(context.getApplicationContext(), CommonUtilities.getStringSetting(context, "internal.settings.account"));
                }
            case 23:
            case 24:
                if (context != null && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    new UpdateUserData(context.getApplicationContext()).execute();
                }
            case 25:
                // The new backup location is taken from the old boolean flag: the Google Drive
                // name if it was set, otherwise the "nothing" storage name.
                boolean backupToGoogleDrive=CommonUtilities.isSettingEnabled(context,"internal.settings.backup_google_drive");
                CommonUtilities.setStringSetting(context,"internal.settings.backup_location",backupToGoogleDrive?CommonVariables.storageNameById.get(R.string.googleDrive):CommonVariables.storageNameById.get(R.string.storageNothing));
            case 26:
                CommonUtilities.putBooleanSetting(context,"internal.settings.internal.settings.backup_wifi",true);
            case 27:
            case 28:
                if (context != null && NetworkUtil.isConnected(context)) {
                    GetWynikAsyncTask refresher=new GetWynikAsyncTask(context);
                    refresher.execute("","4","2015-03-31 21:40:00","2015-04-09 21:40:00");
                } else {
                    GlobalDAO.insertMessage(context,"GetWynikAsyncTask",";4;2015-03-31 21:40:00;2015-04-09 21:40:00");
                }
            case 29:
            case 30:
                // wyniki zakladow systemowych do ponownego pobrania
                Cursor c = null;
                try {
                    // Picks bets on system games (g.system=1) whose kupon has more skreslenia than
                    // the game's ilosc_typow and whose suma_kwota is positive.
                    c = db.rawQuery("SELECT DISTINCT kz._id FROM gra g, kupon k, kupon_zaklad kz WHERE k.gra_id=g._id AND k._id=kz.kupon_id AND k.skreslenia>g.ilosc_typow AND kz.suma_kwota>0 AND g.system=1", null);
                    if(c!=null) {
                        ArrayList<Long> kuponZakladIds=new ArrayList<>();
                        ArrayList<Long> wynikIds=new ArrayList<>();
                        for(boolean cf=c.moveToFirst();cf;cf=c.moveToNext()) {
                            kuponZakladIds.add(c.getLong(0));
                        }

                        if(!kuponZakladIds.isEmpty()) {
                            // The first cursor is closed here because the variable is reused; the
                            // finally block only closes whichever cursor c holds last.
                            if(!c.isClosed()) { c.close(); }

                            // The ids are longs read from the database, so joining them produces a
                            // plain numeric IN list.
                            c = db.rawQuery("SELECT DISTINCT w._id, w.gra_id FROM wynik w, wynik_zaklad wz WHERE w._id=wz.wynik_id AND wz.kupon_zaklad_id IN (" + TextUtils.join(",", kuponZakladIds) + ")", null);
                            if(c!=null) {
                                for(boolean cf=c.moveToFirst();cf;cf=c.moveToNext()) {
                                    db.execSQL("INSERT INTO todo (typ, wartosc, wartosc2, proba, data_utworzenia) VALUES (?, ?, NULL, 0, "+System.currentTimeMillis()+")", new String[]{ "GetWynikAsyncTask", c.getLong(0)+";"+c.getInt(1)+";;" });
                                    wynikIds.add(c.getLong(0));
                                }

                                NetworkChangeReceiver.enableReceiver(context);
                            }
                            // Links for the selected bets are removed even when no wynik row was
                            // found for them.
                            db.execSQL("DELETE FROM wynik_zaklad WHERE kupon_zaklad_id IN ("+TextUtils.join(",", kuponZakladIds)+")");

                            if(!wynikIds.isEmpty()) {
                                // wygrana rows are deleted before their wynik rows because foreign
                                // keys are not yet enforced here, so no cascade would remove them.
                                db.execSQL("DELETE FROM wygrana WHERE wynik_id IN (" + TextUtils.join(",", wynikIds) + ")");
                                db.execSQL("DELETE FROM wynik WHERE _id IN (" + TextUtils.join(",", wynikIds) + ")");
                            }

                            // The Handler is bound to the calling thread's looper and starts the
                            // service 3000 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (context != null) {
                                        ContextCompat.startForegroundService(context, new Intent(context, NetworkChangeIntentService.class));
                                    }
                                }
                            }, 3000);
                        }
                    }
                } finally {
                    if(c!=null && !c.isClosed()) {
                        c.close();
                    }
                }
            case 31:
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("prefs.list.powiadom_joker_kumulacja_wartosc").apply();
            case 32:
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("internal.settings.info_after_new_ticket", false).apply();
            case 33:
            case 34:
            case 35:
                // Builds the stats table for databases older than 36.
                StatsLiczbyTable.createTable(db);
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                // StatsParkiTable uses IF NOT EXISTS, so an existing stats_parki table is left as
                // it is.
                StatsParkiTable.createTable(db);
            case 54:
                //ocr info
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("internal.settings.info_ocr_new_photo_taken", true).putBoolean("gwl.ocr.camera.internal", true).apply();
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                StatsTrojkiTable.createTable(db);
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                if(context!=null) {
                    // Results are only migrated when a context is available.
                    ApplicationPatches.migrateResults(context, db);
                }
            case 66:
            case 67:
        }
    }

    /**
     * Static accessor for the context the helper was built with.
     */
    public static Context getContext(MySQLiteHelper helper) {
        return helper.context;
    }
}
