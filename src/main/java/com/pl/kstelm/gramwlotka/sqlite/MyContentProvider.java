package com.pl.kstelm.gramwlotka.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Klasa typu ContentProvider jest odpowiedzialna za udostępnianie kursora do bazy danych (SQLite) innym komponentom programu
 * oraz za powiadamianie obserwatorów o zmianach w bazie danych.
 */

public class MyContentProvider extends ContentProvider {

    /**
     * URI poszczególnych tabel i widoków
     */
    public static final Uri gameUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/gra");
    public static final Uri gameVersionUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/gra_wersja");
    public static final Uri couponUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/kupon");
    public static final Uri couponBetUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/kupon_zaklad");
    public static final Uri todoUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/todo");
    public static final Uri messageUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/komunikat");
    public static final Uri resultUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/wynik");
    /**
     * This constant must stay equal to the "wynik/MAX" pattern so it resolves to code 115. Only
     * query and getType handle 115. Insert throws SQLException for it, and update and delete throw
     * IllegalArgumentException.
     */
    public static final Uri resultMaxUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/wynik/MAX");
    public static final Uri winUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/wygrana");
    public static final Uri resultBetUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/wynik_zaklad");
    public static final Uri statsNumbersUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/stats_liczby");
    public static final Uri superChenceUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/super_szansa");
    public static final Uri statsPairsUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/stats_parki");
    public static final Uri statsTriplesUri = Uri.parse("content://com.pl.kstelm.gramwlotka.sqlite.MyContentProvider/stats_trojki");

    /**
     * Uchwyt do bazy danych
     */
    public SQLiteDatabase database;

    /**
     * Stałe dla kolejnych rodzajów wywołań, rozpoznawane przez UriMatcher
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Each pattern maps to one code, and the codes only need to be unique. A "#" segment
        // matches exactly one numeric path segment, so each "/#" pattern matches paths of exactly
        // two segments.
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "gra", 10);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "gra/#", 20);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "gra_wersja", 15);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "gra_wersja/#", 25);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "kupon", 30);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "kupon/#", 40);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "kupon_zaklad", 130);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "kupon_zaklad/#", 140);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "todo", 70);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "todo/#", 80);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "komunikat", 90);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "komunikat/#", 100);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wynik", 110);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wynik/#", 120);
        // The "#" wildcard matches only digits, so "wynik/MAX" never collides with "wynik/#".
        // resultMaxUri resolves to code 115 and a numeric segment resolves to 120.
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wynik/MAX", 115);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wygrana", 170);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wygrana/#", 180);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wynik_zaklad", 190);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "wynik_zaklad/#", 200);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "stats_liczby", 210);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "stats_liczby/#", 220);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "super_szansa", 230);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "super_szansa/#", 240);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "stats_parki", 250);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "stats_parki/#", 260);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "stats_trojki", 270);
        uriMatcher.addURI("com.pl.kstelm.gramwlotka.sqlite.MyContentProvider", "stats_trojki/#", 280);
    }

    /**
     * Implement this to handle requests to delete one or more rows. The implementation should apply the selection clause when
     * performing deletion, allowing the operation to affect multiple rows in a directory.
     * <p>
     * This method can be called from multiple threads, as described in Threads and Content Providers.
     *
     * @param uri           The full URI to query, including a row ID (if a specific record is requested).
     * @param selection     An optional restriction to apply to rows when deleting.
     * @param selectionArgs Values for the placeholders in the selection.
     * @return The number of rows affected.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // The numeric codes registered in the static block are shared by delete, getType, insert,
        // query and update. A new URI needs a case in each of them, or it throws there. An unknown
        // URI throws before any notification is sent.
        int delCount = 0;
        switch (uriMatcher.match(uri)) {
            case 10:
                // A null or empty selection removes every row of the table.
                delCount = database.delete("gra", selection, selectionArgs);
                break;
            case 20:
                String id = null;
                if (uri.getPathSegments() != null) {
                    // Segment 0 is the table name and segment 1 is the numeric id. For .../gra/5
                    // the segments are ["gra", "5"], and the "#" pattern guarantees that segment 1
                    // holds digits.
                    id = uri.getPathSegments().get(1);
                    // The caller's selection is wrapped in parentheses so it cannot loosen the _id
                    // filter. "_id = 5 AND (a = 1 OR b = 2)" stays within row 5. Without the
                    // parentheses AND binds tighter than OR, and every row with b = 2 would go.
                    // The id adds no "?", so selectionArgs bind in order to the placeholders of
                    // the selection alone.
                    delCount = database.delete("gra", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 15:
                delCount = database.delete("gra_wersja", selection, selectionArgs);
                break;
            case 25:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("gra_wersja", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 30:
                delCount = database.delete("kupon", selection, selectionArgs);
                break;
            case 40:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("kupon", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 130:
                delCount = database.delete("kupon_zaklad", selection, selectionArgs);
                break;
            case 140:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("kupon_zaklad", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 70:
                delCount = database.delete("todo", selection, selectionArgs);
                break;
            case 80:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("todo", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 90:
                delCount = database.delete("komunikat", selection, selectionArgs);
                break;
            case 100:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("komunikat", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 110:
                delCount = database.delete("wynik", selection, selectionArgs);
                break;
            case 120:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("wynik", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 170:
                delCount = database.delete("wygrana", selection, selectionArgs);
                break;
            case 180:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("wygrana", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 190:
                delCount = database.delete("wynik_zaklad", selection, selectionArgs);
                break;
            case 200:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    delCount = database.delete("wynik_zaklad", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 210:
                delCount = database.delete("stats_liczby", selection, selectionArgs);
                break;
            case 220:  // 1..4 ścieżki: l.gra_id = <GRA> [ AND l.plus = <0|1> [ AND l.liczba = <NR> ] ] ...
                // domyślnie gra_id = 0
                id = "0";
                if (uri.getPathSegments() != null) {
                    String liczba = null;
                    String plus = null;

                    // warunki zapytania na podstawie uri
                    int pathSize = uri.getPathSegments().size();
                    if (pathSize >= 2) {
                        id = uri.getPathSegments().get(1);
                        if (pathSize >= 3) plus = uri.getPathSegments().get(2);
                        if (pathSize >= 4) liczba = uri.getPathSegments().get(3);
                    }

                    // wykonaj zapytanie
                    delCount = database.delete("stats_liczby", "gra_id = " + id +
                            (!TextUtils.isEmpty(plus) ? " AND plus = " + plus : "") +
                            (!TextUtils.isEmpty(liczba) ? " AND liczba = " + liczba : "") +
                            (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 230:
                delCount = database.delete("super_szansa", selection, selectionArgs);
                break;
            case 240:
                id = null;
                if (uri.getPathSegments() != null) {
                    id = uri.getPathSegments().get(1);
                    // For super_szansa the number in the path is a trafienie value, not an _id.
                    // super_szansa/3 deletes every row whose trafienie is 3, which can be more
                    // than one row.
                    delCount = database.delete("super_szansa", "trafienie = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 250:
                delCount = database.delete("stats_parki", selection, selectionArgs);
                break;
            case 260:  // 1..5 ścieżki: l.gra_id = <GRA> [ AND l.plus = <0|1> [ AND l.liczba1 = <NR> [ AND l.liczba2 = <NNR> ] ] ] ...
                // domyślnie gra_id = 0
                id = "0";
                if (uri.getPathSegments() != null) {
                    String liczba1 = null;
                    String liczba2 = null;
                    String plus = null;

                    // warunki zapytania na podstawie uri
                    int pathSize = uri.getPathSegments().size();
                    if (pathSize >= 2) {
                        id = uri.getPathSegments().get(1);
                        if (pathSize >= 3) {
                            plus = uri.getPathSegments().get(2);
                            if (pathSize >= 4) {
                                liczba1 = uri.getPathSegments().get(3);
                                if (pathSize >= 5) liczba2 = uri.getPathSegments().get(4);
                            }
                        }
                    }

                    // wykonaj zapytanie
                    delCount = database.delete("stats_parki", "gra_id = " + id +
                            (!TextUtils.isEmpty(plus) ? " AND plus = " + plus : "") +
                            (!TextUtils.isEmpty(liczba1) ? " AND liczba1 = " + liczba1 : "") +
                            (!TextUtils.isEmpty(liczba2) ? " AND liczba2 = " + liczba2 : "") +
                            (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 270:
                delCount = database.delete("stats_trojki", selection, selectionArgs);
                break;
            case 280:  // 1..6 ścieżki: t.gra_id = <GRA> [ AND t.plus = <0|1> [ AND t.liczba1 = <NR> [ AND t.liczba2 = <NNR> [ AND t.liczba3 = <NNN> ] ] ] ] ...
                // domyślnie gra_id = 0
                id = "0";
                if (uri.getPathSegments() != null) {
                    String liczba1 = null;
                    String liczba2 = null;
                    String liczba3 = null;
                    String plus = null;

                    // warunki zapytania na podstawie uri
                    int pathSize = uri.getPathSegments().size();
                    if (pathSize >= 2) {
                        id = uri.getPathSegments().get(1);
                        if (pathSize >= 3) {
                            plus = uri.getPathSegments().get(2);
                            if (pathSize >= 4) {
                                liczba1 = uri.getPathSegments().get(3);
                                if (pathSize >= 5) {
                                    liczba2 = uri.getPathSegments().get(4);
                                    if (pathSize >= 6) liczba3 = uri.getPathSegments().get(5);
                                }
                            }
                        }
                    }
                    // wykonaj zapytanie
                    delCount = database.delete("stats_trojki", "gra_id = " + id +
                            (!TextUtils.isEmpty(plus) ? " AND plus = " + plus : "") +
                            (!TextUtils.isEmpty(liczba1) ? " AND liczba1 = " + liczba1 : "") +
                            (!TextUtils.isEmpty(liczba2) ? " AND liczba2 = " + liczba2 : "") +
                            (!TextUtils.isEmpty(liczba3) ? " AND liczba3 = " + liczba3 : "") +
                            (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // notify observers that data has been changed
        if (getContext() != null) {
            // The notification goes to the request URI even when delCount is 0, so observers
            // refresh after a delete that matched nothing.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return delCount;
    }

    /**
     * Implement this to handle requests for the MIME type of the data at the given URI. The returned MIME type should start with
     * vnd.android.cursor.item for a single record, or vnd.android.cursor.dir/ for multiple items. This method can be called from
     * multiple threads, as described in Threads and Content Providers.
     * <p>
     * Note that there are no permissions needed for an application to access this information; if your content provider requires
     * read and/or write permissions, or is not exported, all applications can still call this method regardless of their access
     * permissions. This allows them to retrieve the MIME type for a URI when dispatching intents.
     *
     * @param uri the URI to look up
     * @return a MIME type string
     */
    @Override
    public String getType(@NonNull Uri uri) {
        // Codes for whole tables return the vnd.android.cursor.dir type, and codes that end in a
        // number return the vnd.android.cursor.item type. The one exception is wynik/MAX, which
        // has an item type with its own wynik_max_id subtype.
        switch (uriMatcher.match(uri)) {
            case 10:
                return "vnd.android.cursor.dir/vnd.ecl.gra ";
            case 20:
                return "vnd.android.cursor.item/vnd.ecl.gra ";
            case 15:
                return "vnd.android.cursor.dir/vnd.ecl.gra_wersja ";
            case 25:
                return "vnd.android.cursor.item/vnd.ecl.gra_wersja ";
            case 30:
                return "vnd.android.cursor.dir/vnd.ecl.kupon ";
            case 40:
                return "vnd.android.cursor.item/vnd.ecl.kupon ";
            case 130:
                return "vnd.android.cursor.dir/vnd.ecl.kupon_zaklad ";
            case 140:
                return "vnd.android.cursor.item/vnd.ecl.kupon_zaklad ";
            case 70:
                return "vnd.android.cursor.dir/vnd.ecl.todo ";
            case 80:
                return "vnd.android.cursor.item/vnd.ecl.todo ";
            case 90:
                return "vnd.android.cursor.dir/vnd.ecl.komunikat ";
            case 100:
                return "vnd.android.cursor.item/vnd.ecl.komunikat ";
            case 110:
                return "vnd.android.cursor.dir/vnd.ecl.wynik ";
            case 120:
                return "vnd.android.cursor.item/vnd.ecl.wynik ";
            case 115:
                return "vnd.android.cursor.item/vnd.ecl.wynik_max_id ";
            case 170:
                return "vnd.android.cursor.dir/vnd.ecl.wygrana ";
            case 180:
                return "vnd.android.cursor.item/vnd.ecl.wygrana ";
            case 190:
                return "vnd.android.cursor.dir/vnd.ecl.wynik_zaklad ";
            case 200:
                return "vnd.android.cursor.item/vnd.ecl.wynik_zaklad ";
            case 210:
                return "vnd.android.cursor.dir/vnd.ecl.stats_liczby ";
            case 220:
                return "vnd.android.cursor.item/vnd.ecl.stats_liczby ";
            case 230:
                return "vnd.android.cursor.dir/vnd.ecl.super_szansa ";
            case 240:
                return "vnd.android.cursor.item/vnd.ecl.super_szansa ";
            case 250:
                return "vnd.android.cursor.dir/vnd.ecl.stats_parki ";
            case 260:
                return "vnd.android.cursor.item/vnd.ecl.stats_parki ";
            case 270:
                return "vnd.android.cursor.dir/vnd.ecl.stats_trojki ";
            case 280:
                return "vnd.android.cursor.item/vnd.ecl.stats_trojki ";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Implement this to handle requests to insert a new row. As a courtesy, call notifyChange() after inserting. This method
     * can be called from multiple threads, as described in Threads and Content Providers.
     *
     * @param uri    The content:// URI of the insertion request.
     * @param values A set of column_name/value pairs to add to the database.
     * @return The URI of the inserted row, or null if nothing was inserted.
     * @throws SQLException for an unknown URI
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Only the table-level codes are handled. A row URI such as gra/5, or wynik/MAX, falls to
        // default and raises SQLException, whereas the other methods raise
        // IllegalArgumentException for unknown URIs.
        long id = 0;
        switch (uriMatcher.match(uri)) {
            case 10:  // gra
                // CONFLICT_REPLACE means a row that clashes with a UNIQUE or PRIMARY KEY
                // constraint is deleted and the new one inserted, instead of the insert failing.
                // Passing an existing _id in values overwrites that row, and the returned id is
                // the rowid of the replacement.
                id = database.insertWithOnConflict("gra", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on error. This check then skips the
                // notification, and the method returns null instead of throwing.
                if (id > 0) {
                    // The row URI is built from the matching public constant. For example, id 7 on
                    // couponUri gives .../kupon/7, which the item pattern 40 resolves. Observers
                    // of the table URI are notified through this descendant URI.
                    Uri _uri = ContentUris.withAppendedId(gameUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 15:  // gra_wersja
                id = database.insertWithOnConflict("gra_wersja", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(gameVersionUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 30:  // kupon
                id = database.insertWithOnConflict("kupon", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(couponUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 130:  // kupon_zaklad
                id = database.insertWithOnConflict("kupon_zaklad", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(couponBetUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 70:  // todo
                id = database.insertWithOnConflict("todo", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(todoUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 90:  // komunikat
                id = database.insertWithOnConflict("komunikat", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(messageUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 110:  // wynik
                id = database.insertWithOnConflict("wynik", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(resultUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 170:  // wygrana
                id = database.insertWithOnConflict("wygrana", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(winUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 190:  // wynik (zakład)
                id = database.insertWithOnConflict("wynik_zaklad", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(resultBetUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 210:  // stats_liczby
                id = database.insertWithOnConflict("stats_liczby", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(statsNumbersUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 230:  // super_szansa
                id = database.insertWithOnConflict("super_szansa", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(superChenceUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 250:  // stats_parki
                id = database.insertWithOnConflict("stats_parki", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(statsPairsUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            case 270:  // stats_trojki
                id = database.insertWithOnConflict("stats_trojki", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    Uri _uri = ContentUris.withAppendedId(statsTriplesUri, id);
                    // notify observers that data has been changed
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                    return _uri;
                }
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }
        return null;
    }

    /**
     * Implement this to initialize your content provider on startup. This method is called for all registered content providers on
     * the application main thread at application launch time. It must not perform lengthy operations, or application startup will
     * be delayed.
     *
     * @return true if the provider was successfully loaded; false otherwise
     */
    @Override
    public boolean onCreate() {
        // assign the database
        database = MySQLiteHelper.getInstance(getContext()).getWritableDatabase();
        // Returning false reports that the provider failed to load. Every other method uses
        // database without a null check, so all of them rely on this assignment having succeeded.
        return database != null;
    }

    /**
     * Implement this to handle query requests from clients. This method can be called from multiple threads, as described in
     * Threads and Content Providers.
     *
     * @param uri           The URI to query. This will be the full URI sent by the client; if the client is requesting a
     *                      specific record, the URI will end in a record number that is added to the WHERE clause.
     * @param projection    The list of columns to put into the cursor. If null all columns are included.
     * @param selection     A selection criteria to apply when filtering rows. If null then all rows are included.
     * @param selectionArgs Values for the placeholders in the selection.
     * @param sortOrder     How the rows in the cursor should be sorted. If null then the provider is free to define the
     *                      sort order.
     * @return a Cursor or null.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // groupBy stays null for every code except 115.
        String groupBy = null;
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 10:
                queryBuilder.setTables("gra");
                break;
            case 15:
                queryBuilder.setTables("gra_wersja");
                break;
            case 20:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("gra");
                break;
            case 25:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("gra_wersja");
                break;
            case 30:
                // Lists read from kupon_gra, while insert, update and delete write to kupon.
                // Column names in projection, selection and sortOrder must therefore exist in
                // kupon_gra, not just in kupon. The same split applies to wynik_gra against wynik,
                // kupon_zaklad_gra against kupon_zaklad, and wynik_zaklad_view against
                // wynik_zaklad.
                queryBuilder.setTables("kupon_gra");
                break;
            case 40:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("kupon_gra");
                groupBy = null;
                break;
            case 130:  // kupon_zaklad (kupon zakładu)
                queryBuilder.setTables("kupon_zaklad_gra");
                groupBy = null;
                break;
            case 140:  // kupon_zaklad (kupon zakładu)
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("kupon_zaklad_gra");
                groupBy = null;
                break;
            case 70:
                queryBuilder.setTables("todo");
                break;
            case 80:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("todo");
                break;
            case 90:
                queryBuilder.setTables("komunikat");
                break;
            case 100:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("komunikat");
                break;
            case 110:
                queryBuilder.setTables("wynik_gra");
                break;
            case 115:  // MAX id, grupowane po grze
                // Code 115 only groups rows by gra_id. No MAX appears here, so the aggregate has
                // to come from the caller's projection. With projection {"gra_id", "MAX(_id)"} and
                // rows for three games, the cursor holds three rows, one per gra_id. A projection
                // without an aggregate gives one arbitrary row per game.
                queryBuilder.setTables("wynik");
                groupBy = "gra_id";
                break;
            case 120:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("wynik_gra");
                groupBy = null;
                break;
            case 170:
                queryBuilder.setTables("wygrana");
                break;
            case 180:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("wygrana");
                groupBy = null;
                break;
            case 190:  // wynik_zaklad_view
                queryBuilder.setTables("wynik_zaklad_view");
                break;
            case 200:
                // restrict rows to the id from the URI
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("wynik_zaklad_view");
                groupBy = null;
                break;
            case 210:
                queryBuilder.setTables("stats_liczby");
                break;
            case 220:  // 1..4 ścieżki: l.gra_id = <GRA> [ AND l.plus = <0|1> [ AND l.liczba = <NR> ] ] ...
                // pobierz zawartości uri
                List<String> pathList = uri.getPathSegments();
                int pathSize = pathList.size();

                // warunki zapytania na podstawie uri
                if (pathSize >= 2) {
                    // The gra_id condition is added only when the path has a segment after the
                    // table name. Unlike delete, query applies no gra_id = 0 default, so
                    // stats_liczby without a number lists every row.
                    queryBuilder.appendWhere("gra_id" + "=" + pathList.get(1));
                    if (pathSize >= 3) {
                        queryBuilder.appendWhere("plus" + "=" + pathList.get(2));
                        if (pathSize >= 4) {
                            queryBuilder.appendWhere("liczba" + "=" + pathList.get(3));
                        }
                    }
                }
                queryBuilder.setTables("stats_liczby");
                break;
            case 230:
                queryBuilder.setTables("super_szansa");
                break;
            case 240:
                // restrict rows to the hit count from the URI
                queryBuilder.appendWhere("trafienie" + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("super_szansa");
                groupBy = null;
                break;
            case 250:
                queryBuilder.setTables("stats_parki");
                break;
            case 260:  // 1..5 ścieżki: l.gra_id = <GRA> [ AND l.plus = <0|1> [ AND l.liczba1 = <NR> [ AND l.liczba2 = <NNR> ] ] ] ...
                // pobierz zawartości uri
                pathList = uri.getPathSegments();
                pathSize = pathList.size();
                // warunki zapytania na podstawie uri
                if (pathSize >= 2) {
                    queryBuilder.appendWhere("gra_id" + "=" + pathList.get(1));
                    if (pathSize >= 3) {
                        queryBuilder.appendWhere("plus" + "=" + pathList.get(2));
                        if (pathSize >= 4) {
                            queryBuilder.appendWhere("liczba1" + "=" + pathList.get(3));
                            if (pathSize >= 5) {
                                queryBuilder.appendWhere("liczba2" + "=" + pathList.get(4));
                            }
                        }
                    }
                }
                queryBuilder.setTables("stats_parki");
                break;
            case 270:
                queryBuilder.setTables("stats_trojki");
                break;
            case 280:  // 1..6 ścieżki: t.gra_id = <GRA> [ AND t.plus = <0|1> [ AND t.liczba1 = <NR> [ AND t.liczba2 = <NNR> [ AND t.liczba3 = <NNN> ] ] ] ] ...
                // pobierz zawartości uri
                pathList = uri.getPathSegments();
                pathSize = pathList.size();
                // warunki zapytania na podstawie uri
                if (pathSize >= 2) {
                    queryBuilder.appendWhere("gra_id" + "=" + pathList.get(1));
                    if (pathSize >= 3) {
                        queryBuilder.appendWhere("plus" + "=" + pathList.get(2));
                        if (pathSize >= 4) {
                            queryBuilder.appendWhere("liczba1" + "=" + pathList.get(3));
                            if (pathSize >= 5) {
                                queryBuilder.appendWhere("liczba2" + "=" + pathList.get(4));
                                if (pathSize >= 6) {
                                    queryBuilder.appendWhere("liczba3" + "=" + pathList.get(5));
                                }
                            }
                        }
                    }
                }
                queryBuilder.setTables("stats_trojki");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // make the query
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // make sure that potential listeners are getting notified
        if (cursor != null && getContext() != null) {
            // The cursor watches the request URI, not the tables behind it. Any notifyChange on
            // that URI or on a row URI under it makes the cursor refresh. For example, a cursor
            // from couponUri sees the insert notification for .../kupon/7. Writes that are
            // notified on a different URI do not refresh it, even when the view it reads would
            // change.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Implement this to handle requests to update one or more rows. The implementation should update all rows matching the
     * selection to set the columns according to the provided values map. As a courtesy, call notifyChange() after updating. This
     * method can be called from multiple threads, as described in Threads and Content Providers.
     *
     * @param uri           The URI to query. This can potentially have a record ID if this is an update request for a
     *                      specific record.
     * @param values        A mapping from column names to new column values (NULL is a valid value).
     * @param selection     An optional restriction to apply to rows when updating.
     * @param selectionArgs Values for the placeholders in the selection.
     * @return the number of rows affected.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updCount = 0;
        switch (uriMatcher.match(uri)) {
            case 10:  // GRA
                updCount = database.update("gra", values, selection, selectionArgs);
                break;
            case 20:  // GRA konkretna
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("gra", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 15:  // GRA_WERSJA
                updCount = database.update("gra_wersja", values, selection, selectionArgs);
                break;
            case 25:  // GRA_WERSJA konkretna
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("gra_wersja", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 30:  // KUPON
                updCount = database.update("kupon", values, selection, selectionArgs);
                break;
            case 40:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("kupon", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 130:  // KUPON_ZAKLAD
                updCount = database.update("kupon_zaklad", values, selection, selectionArgs);
                break;
            case 140:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("kupon_zaklad", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 70:  // tabela todo
                updCount = database.update("todo", values, selection, selectionArgs);
                break;
            case 80:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("todo", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 90:  // MESSAGE (komunikat)
                updCount = database.update("komunikat", values, selection, selectionArgs);
                break;
            case 100:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("komunikat", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 110:  // RESULT (wynik)
                updCount = database.update("wynik", values, selection, selectionArgs);
                break;
            case 120:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("wynik", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 170:  // WIN (wygrana)
                updCount = database.update("wygrana", values, selection, selectionArgs);
                break;
            case 180:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("wygrana", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 190:  // RESULT BET (wynik_zaklad)
                updCount = database.update("wynik_zaklad", values, selection, selectionArgs);
                break;
            case 200:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    updCount = database.update("wynik_zaklad", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 210:  // STATS (liczby)
                updCount = database.update("stats_liczby", values, selection, selectionArgs);
                break;
            case 220:  // (uaktualnij rekord) 1..4 ścieżki: l.gra_id = <GRA> [ AND l.plus = <0|1> [ AND l.liczba = <NR> ] ] ...
                if (uri.getPathSegments() != null) {
                    // pobierz zawartości uri
                    List<String> pathList = uri.getPathSegments();
                    int pathSize = pathList.size();

                    // wykonaj aktualizację
                    updCount = database.update("stats_liczby", values, " 1=1 " +
                                    (pathSize >= 2 ? " AND gra_id = " + pathList.get(1) : "") +
                                    (pathSize >= 3 ? " AND plus = " + pathList.get(2) : "") +
                                    (pathSize >= 4 ? " AND liczba = " + pathList.get(3) : "") +
                                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                            selectionArgs);
                }
                break;
            case 230:  // SUPER SZANSA
                updCount = database.update("super_szansa", values, selection, selectionArgs);
                break;
            case 240:
                if (uri.getPathSegments() != null) {
                    String id = uri.getPathSegments().get(1);
                    // As in delete, the number is matched against trafienie. Every row with that
                    // trafienie value is updated, not a single record.
                    updCount = database.update("super_szansa", values, "trafienie = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                }
                break;
            case 250:  // STATS (parki)
                updCount = database.update("stats_parki", values, selection, selectionArgs);
                break;
            case 260:  // 1..5 ścieżki: l.gra_id = <GRA> [ AND l.plus = <0|1> [ AND l.liczba1 = <NR> [ AND l.liczba2 = <NNR> ] ] ] ...
                if (uri.getPathSegments() != null) {
                    // pobierz zawartości uri
                    List<String> pathList = uri.getPathSegments();
                    int pathSize = pathList.size();
                    // wykonaj aktualizację
                    updCount = database.update("stats_parki", values, " 1=1 " +
                                    (pathSize >= 2 ? " AND gra_id = " + pathList.get(1) : "") +
                                    (pathSize >= 3 ? " AND plus = " + pathList.get(2) : "") +
                                    (pathSize >= 4 ? " AND liczba1 = " + pathList.get(3) : "") +
                                    (pathSize >= 5 ? " AND liczba2 = " + pathList.get(4) : "") +
                                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                            selectionArgs);
                }
                break;
            case 270:  // STATS (trojki)
                updCount = database.update("stats_trojki", values, selection, selectionArgs);
                break;
            case 280:  // 1..6 ścieżki: t.gra_id = <GRA> [ AND t.plus = <0|1> [ AND t.liczba1 = <NR> [ AND t.liczba2 = <NNR> [ AND t.liczba3 = <NNNR> ] ] ] ] ...
                if (uri.getPathSegments() != null) {
                    // pobierz zawartości uri
                    List<String> pathList = uri.getPathSegments();
                    int pathSize = pathList.size();

                    // wykonaj aktualizację
                    updCount = database.update("stats_trojki", values, " 1=1 " +
                                    (pathSize >= 2 ? " AND gra_id = " + pathList.get(1) : "") +
                                    (pathSize >= 3 ? " AND plus = " + pathList.get(2) : "") +
                                    (pathSize >= 4 ? " AND liczba1 = " + pathList.get(3) : "") +
                                    (pathSize >= 5 ? " AND liczba2 = " + pathList.get(4) : "") +
                                    (pathSize >= 6 ? " AND liczba3 = " + pathList.get(5) : "") +
                                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // notify observers that data has been changed
        if (getContext() != null) {
            // Observers are notified on the request URI even when updCount is 0. A cursor opened
            // on a table URI also sees updates made through its row URIs.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updCount;
    }
}
