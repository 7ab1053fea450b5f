/*
 * Reads a photographed lottery coupon with Tesseract and builds a Kupon for the given Gra.
 * readCoupon runs a series of OCR passes using different page segmentation modes, a doubled-size
 * image and a 90-degree rotated image. After each pass the text goes through normalizeOcrText and
 * then fillCoupon, which fills only coupon fields that are still empty and merges in bets found by
 * parseBets. isCouponComplete decides whether another pass is needed. When the passes end, the
 * draw range and count are settled, and validateCoupon either accepts the coupon or its message is
 * thrown in an OcrException. The regex patterns are written against normalized text, so letters
 * that normalization turns into digits appear in them as digits.
 */
package com.pl.kstelm.gramwlotka.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.exception.OcrException;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.ZakladItem;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrBitmapUtils {

    public static final String logTag = "OcrBitmapUtils";

    /**
     * Capture groups are day, month, two-digit year, hour and minute. An optional prefix of one or
     * two 1/T characters and a slash before the day is skipped. MULTILINE lets ^ match at the
     * start of every line of the multi-line OCR text.
     */
    public static final Pattern startDatePattern = Pattern.compile("^0ATA L0[GS68]0[HNW]AN[I1]A:[ ]+(?:[1T]{1,2}/)?([0-9]{2})\\.([0-9]{2})\\.([0-9]{2})[ ]+([0-9]{1,2})[ ]*:([0-9]{2})", Pattern.MULTILINE);   // data, godzina losowania od [DATA LOSOWANIA: 01.01.16 8:00]
    /**
     * Groups are day, month, two-digit year and the whole time including seconds, which
     * parseCreatedDate appends unchanged.
     */
    public static final Pattern createdDatePattern = Pattern.compile("^([0-9]{2})\\.([0-9]{2})\\.([0-9]{2})[ ]+([0-9]{1,2}:[0-9]{2}:[0-9]{2})", Pattern.MULTILINE);    // data, godzina utworzenia [01.01.16 08:00:00]
    /**
     * Matches only when the option line is followed on the next line by seven digits, which may be
     * separated by spaces; group 1 keeps those spaces for parseSuperChance to strip.
     */
    public static final Pattern superChancePattern = Pattern.compile("S0PER S2ANSA[ :]+TAK[^\\r\\n]*[\\r\\n]+([0-9][ ]*[0-9][ ]*[0-9][ ]*[0-9][ ]*[0-9][ ]*[0-9][ ]*[0-9])", Pattern.MULTILINE); // super szansa, 7-cyfrowy numer
    /**
     * Same group layout as startDatePattern, but for the line that begins with the end-date label.
     */
    public static final Pattern endDatePattern = Pattern.compile("^00:[ ]+(?:[1T]{1,2}/)?([0-9]{2})\\.([0-9]{2})\\.([0-9]{2})[ ]+([0-9]{1,2})[ ]*:([0-9]{2})", Pattern.MULTILINE);    // data, godzina koncowa 00: 01.01.16 08:00
    /**
     * Not MULTILINE and needs at least one space before the word, so it matches the option in the
     * middle of a line, with an optional "n*" multiplier before the amount.
     */
    public static final Pattern plusOptionPattern = Pattern.compile("[ ]+PL0S[ ]*(?:[0-9]+\\*)?[0-9]+[\\.:][0-9]{2}[ ]*[z2][\u0142t]");    // opcja PLUS
    /**
     * Group 1 is the stake value; a leading zero is not allowed, so a value read as 0 never
     * becomes a stake.
     */
    public static final Pattern stakeRatePattern = Pattern.compile("^STA[WMN]KA[ ]*[MNHE][. ]*[MNHP][ ]?\\.[ ]*([1-9][0-9]*)[* ]+", Pattern.MULTILINE); // stawka
    /**
     * parseStake tries this before stakeRatePattern; group 1 is the number after "x".
     */
    public static final Pattern stakeMultiplierPattern = Pattern.compile("^STA[WMN][K]?A[ ]+x([1-9][0-9]*)", Pattern.MULTILINE); // stawka x2
    /**
     * Group 1 is the count, again without a leading zero.
     */
    public static final Pattern crossedOutCountPattern = Pattern.compile("^L1C26A SKRE[SŚ]LE[NŃ][ ]+([1-9][0-9]*)", Pattern.MULTILINE);   // liczba skreśleń
    /**
     * Twelve two-digit numbers in three lines of five, four and three; bettingGridPattern2 expects
     * three, four and five.
     */
    public static final Pattern bettingGridPattern1 = Pattern.compile("^([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[\\r\\n]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[\\r\\n]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})$", Pattern.MULTILINE); // 12 z 24
    public static final Pattern bettingGridPattern2 = Pattern.compile("^([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[\\r\\n]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[\\r\\n]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})[ ]+([0-9]{2})$", Pattern.MULTILINE);  // 12 z 24
    /**
     * Marker line that must appear somewhere in the text before numbered bets are read for game id
     * 5.
     */
    public static final Pattern jokerPattern = Pattern.compile("^J0KER[ ]+4[ ]+[2z][ ]+[5S]0", Pattern.MULTILINE);
    /**
     * Group 1 is the bet number before the colon; group 2 is five spaced two-digit numbers ending
     * the line.
     */
    public static final Pattern numberedBetPattern = Pattern.compile("^([0-9]+):[ ]*([0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2})$", Pattern.MULTILINE);
    /**
     * First of two markers that must both be present before bets are read for game id 6.
     */
    public static final Pattern extraPensionPattern = Pattern.compile("^Ekstr6[ ]+Pensj6[ ]+", Pattern.MULTILINE);
    public static final Pattern extraCheckPattern = Pattern.compile("^5[ ]+[2z][ ]+35[ ]+1[ ]+[2z][ ]+4", Pattern.MULTILINE);
    /**
     * Like numberedBetPattern, plus a trailing value 1 to 4, optionally with a leading zero,
     * captured as group 3.
     */
    public static final Pattern numberedBetWithCountPattern = Pattern.compile("^([0-9]+):[ ]*([0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2})[ ]+[0]?([1-4])$", Pattern.MULTILINE);
    /**
     * Requires the amount 1 followed by "00" after any of the separators that normalization may
     * leave behind.
     */
    public static final Pattern extraBonusPattern = Pattern.compile("^Ekstr6 Prem16[ ]+1[\\.,:; ]00", Pattern.MULTILINE); // Ekstr6 Prem16    1.00
    /**
     * The loosest bet line: any digits and spaces after the colon. Used for games without a
     * dedicated branch in parseBets.
     */
    public static final Pattern numberedBetSimplePattern = Pattern.compile("^([0-9]+):[ ]+([0-9][0-9 ]+)$", Pattern.MULTILINE);
    /**
     * Any run of four or more digits. readCoupon uses it to decide whether the rotated text is
     * worth one more scaled pass.
     */
    public static final Pattern longNumberPattern = Pattern.compile("[0-9]{4,}", Pattern.MULTILINE);
    /**
     * Marker line required before seven-number bets are read for game id 7.
     */
    public static final Pattern sequenceCheckPattern = Pattern.compile("^[5S][ ]+[2z][ ]+[5S]0[ ]+[2z][ ]+[2z][ ]+[1l]0", Pattern.MULTILINE);
    /**
     * Five two-digit numbers followed by two one- or two-digit numbers.
     */
    public static final Pattern sevenNumberBetPattern = Pattern.compile("^([0-9]+):[ ]*([0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{2}[ ]+[0-9]{1,2}[ ]+[0-9]{1,2})$", Pattern.MULTILINE);

    /**
     * Runs at most six OCR passes. The activity supplies the storage directory, the camera
     * setting, the content resolver for draw versions and the localized error strings. When
     * validation fails, the coupon as filled so far travels inside the thrown OcrException.
     */
    @NonNull
    public static Kupon readCoupon(@NonNull final Activity activity, @NonNull final TessBaseAPI baseAPI, @NonNull Bitmap photoBitmap, @NonNull final Gra game) throws OcrException, SecurityException {
        // The photo and the text of each pass are written into this directory as debug files.
        final String pathLocalStorage = CommonUtilities.getStorageDir(activity.getApplicationContext(), false, true) + File.separator;

        final Kupon kupon = new Kupon();
        kupon.gameId = game.id;
        // Game id 4 coupons cover one draw, so the count is fixed at 1 here. fillCoupon also sets
        // gameDateTo equal to gameDate for this game.
        if (kupon.gameId == 4) {    // 12 z 24
            kupon.gameCount = 1;
        }

        // Draw versions are queried only while the activity is still alive; otherwise an empty
        // list is passed to the draw-time helpers.
        final LinkedList<GraWersja> drawVersionList = (!activity.isFinishing()) ? GlobalDAO.getGraWersje(activity.getContentResolver(), game.id) : new LinkedList<GraWersja>();

        Log.d(logTag, "[OCR] Odczyt danych ...");

        // The first two passes reuse this image; only the page segmentation mode changes between
        // them.
        baseAPI.setImage(photoBitmap);
        saveBitmap(pathLocalStorage + "_gramwlotka_taken_photo.jpg", photoBitmap);

        // Tesseract page segmentation mode 1 is automatic layout analysis with orientation and
        // script detection. Mode 6, used in later passes, treats the image as a single uniform
        // block of text.
        baseAPI.setPageSegMode(1);
        String ocred = baseAPI.getUTF8Text();
        // Normalization must run before fillCoupon, because every pattern matches the normalized
        // digit forms.
        ocred = normalizeOcrText(ocred);
        writeTextFile(pathLocalStorage + "ocred1.txt", ocred);

        // fillCoupon leaves fields that are already set alone, so values from earlier passes win
        // over later ones. Bets work the other way: they are put by number, so a later read of the
        // same number replaces the earlier one.
        fillCoupon(ocred, kupon, game);

        // This setting changes the pass sequence. When it is on, the scaled passes on the
        // unrotated image are skipped. Scaling is then tried only after rotation, and only if the
        // rotated text contains a run of four or more digits.
        boolean isInternalCamera = (!activity.isFinishing() && CommonUtilities.getBooleanSetting(activity, "gwl.ocr.camera.internal", false));

        // further passes with another mode, a scaled and a rotated image until the coupon is complete
        if (!isCouponComplete(kupon)) {
            baseAPI.setPageSegMode(6);
            ocred = baseAPI.getUTF8Text();
            ocred = normalizeOcrText(ocred);
            writeTextFile(pathLocalStorage + "ocred2.txt", ocred);

            fillCoupon(ocred, kupon, game);

            // Passes one and two write ocred1 and ocred2; later passes number their files from 3
            // upward in the order they run.
            int indexFile = 3;
            if (!isCouponComplete(kupon)) {
                if (!isInternalCamera) {
                    // Scaling by 2 doubles both sides, so 1000x750 becomes 2000x1500 and Tesseract
                    // gets larger glyphs. photoBitmap still refers to the unscaled image for the
                    // rotation below.
                    baseAPI.setImage(scaleBitmap(photoBitmap, 2));
                    baseAPI.setPageSegMode(1);
                    ocred = baseAPI.getUTF8Text();
                    ocred = normalizeOcrText(ocred);
                    writeTextFile(pathLocalStorage + "ocred" + (indexFile++) + ".txt", ocred);

                    fillCoupon(ocred, kupon, game);
                }

                // With the internal camera this block is always entered, so rotation is tried
                // right after the two unscaled passes.
                if (isInternalCamera || !isCouponComplete(kupon)) {
                    if (!isInternalCamera) {
                        baseAPI.setPageSegMode(6);
                        ocred = baseAPI.getUTF8Text();
                        ocred = normalizeOcrText(ocred);
                        writeTextFile(pathLocalStorage + "ocred" + (indexFile++) + ".txt", ocred);

                        fillCoupon(ocred, kupon, game);
                    }

                    if (!isCouponComplete(kupon)) {
                        // A 90-degree turn swaps width and height. photoBitmap now refers to the
                        // rotated copy, so the later scaled pass scales the rotated image.
                        photoBitmap = rotateBitmap(photoBitmap, 90);

                        baseAPI.setImage(photoBitmap);
                        baseAPI.setPageSegMode(1);
                        ocred = baseAPI.getUTF8Text();
                        ocred = normalizeOcrText(ocred);
                        writeTextFile(pathLocalStorage + "ocred" + (indexFile++) + ".txt", ocred);

                        fillCoupon(ocred, kupon, game);

                        if (!isCouponComplete(kupon)) {
                            baseAPI.setPageSegMode(6);
                            ocred = baseAPI.getUTF8Text();
                            ocred = normalizeOcrText(ocred);
                            writeTextFile(pathLocalStorage + "ocred" + (indexFile++) + ".txt", ocred);

                            fillCoupon(ocred, kupon, game);

                            if (isInternalCamera && !isCouponComplete(kupon)) {
                                // Only the text of the last pass (rotated image, mode 6) is
                                // checked.
                                Matcher hasReadableBets = longNumberPattern.matcher(ocred);
                                if (hasReadableBets.find()) {
                                    baseAPI.setImage(scaleBitmap(photoBitmap, 2));
                                    baseAPI.setPageSegMode(1);
                                    ocred = baseAPI.getUTF8Text();
                                    ocred = normalizeOcrText(ocred);
                                    writeTextFile(pathLocalStorage + "ocred" + (indexFile++) + ".txt", ocred);

                                    fillCoupon(ocred, kupon, game);

                                    if (!isCouponComplete(kupon)) {
                                        baseAPI.setPageSegMode(6);
                                        ocred = baseAPI.getUTF8Text();
                                        ocred = normalizeOcrText(ocred);
                                        writeTextFile(pathLocalStorage + "ocred" + (indexFile++) + ".txt", ocred);

                                        fillCoupon(ocred, kupon, game);
                                    }
                                }
                            }
                        }

                        // This is the rotated copy made above, not the bitmap the caller passed
                        // in.
                        photoBitmap.recycle();
                    }
                }
            }
        }

        // A coupon with a start date but no readable end date is treated as a single draw: the end
        // equals the start, and the count becomes 1 unless one was already set.
        if (kupon.gameDate != null && kupon.gameDateTo == null) {
            kupon.gameDateTo = kupon.gameDate;
            if (kupon.gameCount == 0) {
                kupon.gameCount = 1;
            }
        }
        // The block above makes both dates equal whenever only the start was known, so the count
        // is recomputed here only when both dates were read and differ.
        computeDrawCount(kupon, game, drawVersionList);

        if (kupon.gameDate != null && kupon.gameDateTo == null) {
            kupon.gameDateTo = new Date(GlobalUtils.getNthDrawTimeAfter(kupon.gameDate.getTime(), kupon.gameCount, game.drawDays, game.drawTime, drawVersionList));
        }

        // Game id 6 falls back to a stake of 1 when none was read.
        if (kupon.gameId == 6 && kupon.stakeOption < 1) {   // Ekstra Pensja
            kupon.stakeOption = 1;
        }

        String validateError = validateCoupon(activity, kupon, game);
        if (validateError != null) {
            throw new OcrException(validateError, kupon);
        }

        return kupon;
    }

    /**
     * Searches the whole text; fillCoupon uses the result as the plus option for game id 6.
     */
    public static boolean hasExtraPremium(String ocred) {
        final Matcher hasExtraPremium = extraBonusPattern.matcher(ocred);
        if (hasExtraPremium.find()) {
            Log.d(logTag, "[OCR] Oczytana Ekstra Premia: " + hasExtraPremium.group());
            return true;
        }
        return false;
    }

    /**
     * The pattern is not anchored to line starts, so the option is found anywhere in the text; the
     * matched text is only logged.
     */
    public static boolean hasPlusOption(String ocred) {
        final Matcher hasPlusOption = plusOptionPattern.matcher(ocred);
        if (hasPlusOption.find()) {
            Log.d(logTag, "[OCR] Oczytana opcja PLUS: " + hasPlusOption.group());
            return true;
        }
        return false;
    }

    /**
     * Returns null when no creation stamp is found, when it fails to parse, or when it is still in
     * the future after the corrections below.
     */
    public static Date parseCreatedDate(String ocred) {
        Date kuponCreatedDate = null;

        Matcher createdDate = createdDatePattern.matcher(ocred);
        if (createdDate.find()) {
            // The groups are reassembled as "yyyy-MM-dd HH:mm:ss" before parsing with
            // CommonVariables.dateTimeFormat; 19 is only a capacity hint.
            final StringBuilder createdDateStr = new StringBuilder(19);
            // Integer.valueOf drops a leading zero before 2000 is added, so a group value v always
            // yields the four-digit year 2000 + v.
            createdDateStr.append(Integer.valueOf(createdDate.group(3)) + 2000);  // 2 digit year
            createdDateStr.append("-");
            createdDateStr.append(createdDate.group(2));
            createdDateStr.append("-");
            createdDateStr.append(createdDate.group(1));
            createdDateStr.append(" ");
            createdDateStr.append(createdDate.group(4));

            Log.d(logTag, "[OCR] Oczytana data utworzenia: " + createdDateStr.toString());

            try {
                kuponCreatedDate = CommonVariables.dateTimeFormat.parse(createdDateStr.toString());

                // Only a future stamp is corrected; a past or present one is returned as parsed.
                if (kuponCreatedDate != null && kuponCreatedDate.after(new Date())) {
                    Calendar cal = Calendar.getInstance();
                    final int systemYear = cal.get(Calendar.YEAR);
                    final int systemMonth = cal.get(Calendar.MONTH) + 1;
                    cal.setTime(kuponCreatedDate);

                    // One specific misread year is pulled back only while the device clock is in
                    // the matching year.
                    if (systemYear == 2016 && cal.get(Calendar.YEAR) == 2018) {
                        // year read as 2018 in 2016
                        cal.set(Calendar.YEAR, 2016);
                        kuponCreatedDate = cal.getTime();
                    }

                    if (kuponCreatedDate.after(new Date())) {
                        // If the stamp is still in the future, the month fix below is tried, and
                        // the stamp is dropped if it is still ahead of now after that.
                        if (systemYear == cal.get(Calendar.YEAR) && systemMonth < 8 && cal.get(Calendar.MONTH) + 1 == 8) { // future August read before August: set June
                            cal.set(Calendar.MONTH, Calendar.JUNE);
                        }

                        kuponCreatedDate = cal.getTime();
                        if (kuponCreatedDate.after(new Date())) {
                            kuponCreatedDate = null;
                        }
                    }
                }
            } catch (ParseException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }

        return kuponCreatedDate;
    }

    /**
     * Returns 0 when the count line is missing. The regex admits only digits without a leading
     * zero, so the catch is reached only by a number too large for int, which also leaves 0.
     */
    public static int parseCrossedOutCount(String ocred) {
        int crossedOutCount = 0;

        Matcher crossedOutPattern = crossedOutCountPattern.matcher(ocred);
        if (crossedOutPattern.find()) {
            try {
                crossedOutCount = Integer.valueOf(crossedOutPattern.group(1));
                Log.d(logTag, "[OCR] Oczytana ilości skreśleń: " + crossedOutCount);
            } catch (NumberFormatException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }

        return crossedOutCount;
    }

    /**
     * Returns the seven digits with spaces removed, so "1 234 567" becomes "1234567", or null when
     * there is no match.
     */
    public static String parseSuperChance(String ocred) {
        String superChance = null;

        Matcher superChanceMatcher = superChancePattern.matcher(ocred);
        if (superChanceMatcher.find()) {
            superChance = superChanceMatcher.group(1);
            if (superChance != null) {
                superChance = superChance.replaceAll("[ ]+", "");
            }
        }

        return superChance;
    }

    /**
     * Overwrites the file at path. An empty text still creates an empty file, because only the
     * write call is skipped. I/O errors are logged and swallowed, so OCR carries on.
     */
    public static void writeTextFile(String path, String text) {
        try  {
            FileOutputStream f = new FileOutputStream(path);
            try {
                byte[] textToWrite = text.getBytes();
                if (textToWrite.length > 0) f.write(textToWrite, 0, textToWrite.length);
            } finally {
                f.close();
            }
        } catch (IOException e) {
            Log.e(logTag, e.getLocalizedMessage());
        }
    }

    /**
     * The matrix rotates about the origin, and createBitmap sizes the result to the rotated
     * bounds, so 90 degrees turns a w x h image into h x w.
     */
    public static Bitmap rotateBitmap(@NonNull Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.preRotate(angle);

        Bitmap output = Bitmap.createBitmap(source, 0, 0,  w, h, matrix, false);
        // The copy gives a mutable ARGB_8888 bitmap.
        output = output.copy(Bitmap.Config.ARGB_8888, true);

        return output;
    }

    /**
     * Each field is parsed only while it is still empty (null or 0), so the first pass that reads
     * a value fixes it; bets are parsed on every call. The order matters. parseEndDate rejects an
     * end before kupon.gameDate, so the start date is parsed first. createdDate is parsed after
     * the start date, so parseStartDate sees a creation stamp only from a previous pass.
     */
    @VisibleForTesting
    public static void fillCoupon(String ocred, Kupon kupon, Gra game) {
        if (kupon.gameDate == null) {
            // On the first pass, createdDate is still null here because it is parsed further down.
            kupon.gameDate = parseStartDate(ocred, kupon.createdDate, game.firstDrawDate, game.lastDrawDate);
            if (kupon.gameDate != null && game.id == 4) { // 12 z 24
                kupon.gameDateTo = kupon.gameDate;
            }
        }

        if (kupon.gameDateTo == null) {
            kupon.gameDateTo = parseEndDate(ocred, kupon, game.firstDrawDate, game.lastDrawDate);
        }

        if (kupon.createdDate == null) {
            kupon.createdDate = parseCreatedDate(ocred);
        }

        if (kupon.superChance == null) {
            kupon.superChance = parseSuperChance(ocred);
        }

        // plusOption is read again until it becomes 1, so a single pass showing the option is
        // enough and a later miss cannot clear it.
        if (game.plus && kupon.plusOption != 1) {
            kupon.plusOption = hasPlusOption(ocred) ? 1 : 0;
        }

        // For game id 6 the extra-premium line sets the same flag; because of the != 1 guard, a 1
        // set by the line above is kept.
        if (kupon.gameId == 6 && kupon.plusOption != 1) {
            kupon.plusOption = hasExtraPremium(ocred) ? 1 : 0;
        }

        // The stake is parsed only for games that define a list of allowed stakes; 0 means none
        // has been read yet.
        if (kupon.stakeOption == 0 && !TextUtils.isEmpty(game.stakeList)) {
            kupon.stakeOption = parseStake(ocred, game.stakeList);
        }

        if (kupon.crossings == 0) {
            kupon.crossings = parseCrossedOutCount(ocred);
        }

        // Bets are merged on every pass, so a bet missed earlier can be filled in by a later pass.
        parseBets(game, ocred, kupon.bets);
    }

    /**
     * Dispatches on game id. Games 4, 5, 6 and 7 have their own layouts and marker lines; every
     * other game uses generic numbered lines. Accepted bets are put into kuponBets under their bet
     * number, replacing any entry with that key. Lines that fail the checks are skipped, and in
     * the game 6 and generic branches an out-of-order number returns from the whole call.
     */
    public static void parseBets(Gra game, @NonNull final String ocred, @NonNull SparseArray<ZakladItem> kuponBets) {
        if (game.id == 4) { // 12 z 24
            final Matcher gridPattern1 = bettingGridPattern1.matcher(ocred);
            // The pattern always has exactly 12 groups.
            if (gridPattern1.find()) {
                if (gridPattern1.groupCount() >= 12) {
                    int digitGroupCount = 12;
                    String betText[] = new String[digitGroupCount];

                    int groupCount = 0;
                    int betValue = 0;
                    for (; groupCount < digitGroupCount; ++groupCount) {
                        final int groupIndex = groupCount + 1;
                        // Integer.valueOf drops leading zeros, so "05" is stored as "5", matching
                        // the strings the coverage check builds with "" + x.
                        final int newValue = Integer.valueOf(gridPattern1.group(groupIndex));
                        // Numbers must rise strictly across all three lines. Any repeat or drop
                        // stops the loop with groupCount below 12, and the grid is discarded.
                        if (newValue > betValue) {
                            betText[groupCount] = "" + newValue;
                            betValue = newValue;
                        } else {    // not properly ordered - abort
                            break;
                        }
                    }

                    // The first grid layout is stored as bet 1 and the second as bet 2.
                    if (groupCount == digitGroupCount) {
                        kuponBets.put(1, new ZakladItem(TextUtils.join(",", betText), ""));
                    }
                }
            }

            final Matcher gridPattern2 = bettingGridPattern2.matcher(ocred);
            if (gridPattern2.find()) {
                if (gridPattern2.groupCount() >= 12) {
                    int digitGroupCount = 12;
                    String betText[] = new String[digitGroupCount];

                    int groupCount = 0;
                    int betValue = 0;
                    for (; groupCount < digitGroupCount; ++groupCount) {
                        final int groupIndex = groupCount + 1;
                        final int newValue = Integer.valueOf(gridPattern2.group(groupIndex));
                        if (newValue > betValue) {
                            betText[groupCount] = "" + newValue;
                            betValue = newValue;
                        } else {    // not properly ordered - abort
                            break;
                        }
                    }

                    if (groupCount == digitGroupCount) {
                        kuponBets.put(2, new ZakladItem(TextUtils.join(",", betText), ""));
                    }
                }
            }

            // The two grids must split 1..24 between them, with every number in exactly one bet.
            // Bet 1 = 1..12 and bet 2 = 13..24 passes; a 7 in both, or a 20 in neither, clears all
            // bets. kuponBets carries bets from earlier passes, so those take part in this check
            // too. SparseArray orders entries by key, so valueAt(0) and valueAt(1) are keys 1 and
            // 2.
            if (kuponBets.size() >= 2) {
                final List<String> firstBetNumbers = new ArrayList<String>(Arrays.asList(kuponBets.valueAt(0).value.split(",")));
                final List<String> secondBetNumbers = new ArrayList<String>(Arrays.asList(kuponBets.valueAt(1).value.split(",")));
                for (int x = 1; x <= 24; ++x) {
                    final boolean first = firstBetNumbers.contains("" + x);
                    final boolean second = secondBetNumbers.contains("" + x);
                    if (first & second || !(first | second)) {
                        kuponBets.clear();
                        break;
                    }
                }
            }
        } else if (game.id == 5) {  // Joker
            final Matcher jokerBet = jokerPattern.matcher(ocred);
            // Numbered lines are read only when the marker line is found somewhere in the text.
            if (jokerBet.find()) {
                final Matcher numberedBet = numberedBetPattern.matcher(ocred);
                while (numberedBet.find()) {
                    String betText = numberedBet.group(2);
                    int betNumber = Integer.valueOf(numberedBet.group(1));

                    Log.d(logTag, "[OCR] Zakład " + betNumber + " = " + betText);

                    // Regroups the digits into two-digit pairs, as in the generic branch; an odd
                    // digit count leaves the text as read.
                    String cleanDigits = betText.replaceAll("[ ]+", "");
                    int cleanLen = cleanDigits.length();
                    if (cleanLen % 2 == 0) {
                        final StringBuilder formattedDigits = new StringBuilder();
                        int counter = 0;
                        while (counter < cleanLen) {
                            if (counter > 0) {
                                formattedDigits.append(" ");
                            }
                            formattedDigits.append(cleanDigits.substring(counter, counter + 2));
                            counter += 2;
                        }

                        betText = formattedDigits.toString().trim().replaceAll("[ ]{2,}", " ");

                        Log.d(logTag, "[OCR] Zakład sformatowany = " + betText);
                    }

                    final String[] numbers = TextUtils.split(betText.trim(), " ");

                    // validate: check ascending order
                    final StringBuilder betTypes = new StringBuilder();
                    final StringBuilder joker = new StringBuilder();
                    int previousNumber = 0;
                    int index = 0;
                    int numbersCount = numbers.length;
                    for (String numberStr : numbers) {
                        // Example, assuming specialTypesCount is 1: "05 12 18 23 40" gives joker
                        // "5" and types "12,18,23,40". At index 0 the number goes to joker. At
                        // index 1 it goes to the types without a comma and without a comparison.
                        // From index 2 on, each number gets a comma and must exceed the previous
                        // one.
                        if (index > game.specialTypesCount) {   // no comma before the first type
                            betTypes.append(",");
                        }

                        int number = Integer.valueOf(numberStr);

                        // The first specialTypesCount numbers form the joker part and must rise
                        // among themselves.
                        if (index < game.specialTypesCount) {   // joker
                            if (previousNumber < number) {  // check ascending order
                                if (index > 0) {
                                    joker.append(",");
                                }
                                joker.append(number);
                                previousNumber = number;
                            } else {
                                break;
                            }
                        } else if (index > game.specialTypesCount && previousNumber >= number) {    // check ascending order
                            break;
                        } else {
                            betTypes.append(number);
                            previousNumber = number;
                        }

                        ++index;
                    }

                    // Kept only when every number was read in order, the joker part holds exactly
                    // specialTypesCount numbers and the remaining count is within typesMin..typesMax.
                    if (index == numbersCount && numbersCount - game.specialTypesCount >= game.typesMin && numbersCount - game.specialTypesCount <= game.typesMax
                            && game.specialTypesCount == TextUtils.split(joker.toString(), ",").length) {    // joker
                        // Doubled commas are collapsed before storing; the joker numbers become
                        // the second field of the ZakladItem.
                        ZakladItem bet = new ZakladItem(betTypes.toString().replaceAll("[,]{2,}", ","), joker.toString());
                        kuponBets.put(betNumber, bet);
                    }
                }
            }
        } else if (game.id == 6) {  // Ekstra Pensja
            final Matcher pensionBet = extraPensionPattern.matcher(ocred);
            if (pensionBet.find()) {
                final Matcher checkBet = extraCheckPattern.matcher(ocred);
                if (checkBet.find()) {
                    final Matcher numberedBet = numberedBetWithCountPattern.matcher(ocred);
                    while (numberedBet.find()) {
                        // A "0" is put before the count digit so the text splits into pairs: "03
                        // 11 20 27 33" with group 3 equal to "2" becomes "03 11 20 27 33 02".
                        String betText = numberedBet.group(2) + " 0" + numberedBet.group(3);
                        int betNumber = Integer.valueOf(numberedBet.group(1));
                        Log.d(logTag, "[OCR] Zakład " + betNumber + " = " + betText);

                        String cleanDigits = betText.replaceAll("[ ]+", "");
                        int cleanLen = cleanDigits.length();
                        if (cleanLen % 2 == 0) {
                            final StringBuilder formattedDigits = new StringBuilder();
                            int counter = 0;
                            while (counter < cleanLen) {
                                if (counter > 0) {
                                    formattedDigits.append(" ");
                                }
                                formattedDigits.append(cleanDigits.substring(counter, counter + 2));
                                counter += 2;
                            }

                            betText = formattedDigits.toString().trim().replaceAll("[ ]{2,}", " ");

                            Log.d(logTag, "[OCR] Zakład sformatowany = " + betText);
                        }

                        final String[] numbers = TextUtils.split(betText.trim(), " ");

                        // validate: check ascending order
                        final StringBuilder betTypes = new StringBuilder();
                        final StringBuilder specials = new StringBuilder();
                        int previousNumber = 0;
                        int index = 0;
                        int numbersCount = numbers.length;
                        // The last number is split off as the special value and removed from
                        // numbersCount, so only the main numbers are ordered and counted.
                        // Integer.valueOf turns "02" into 2.
                        if (numbersCount > 0) { // check last [1,2,3,4]
                            int lastValue = Integer.valueOf(numbers[numbers.length - 1]);
                            if (lastValue >= 1 && lastValue <= 4) {
                                specials.append(lastValue);
                                --numbersCount;
                            } else {
                                continue;
                            }
                        }

                        for (; index < numbersCount; ++index) {
                            if (index > 0) {
                                betTypes.append(",");
                            }

                            int number = Integer.valueOf(numbers[index]);

                            // An out-of-order main number returns from parseBets, so no later line
                            // of this text is read; bets already put are kept.
                            if (index > 0 && previousNumber >= number) {
                                return;    // check ascending order
                            } else {
                                betTypes.append(number);
                                previousNumber = number;
                            }
                        }

                        // numbersCount here excludes the special value, so the five main numbers
                        // must fit within typesMin..typesMax.
                        if (numbersCount >= game.typesMin && numbersCount <= game.typesMax) {
                            ZakladItem bet = new ZakladItem(betTypes.toString().replaceAll("[,]{2,}", ","), specials.toString());
                            kuponBets.put(betNumber, bet);
                        }
                    }
                }
            }
        } else if (game.id == 7) {  // 5 z 50 + 2 z 10
            final Matcher gridPattern = sequenceCheckPattern.matcher(ocred);
            if (gridPattern.find()) {
                final Matcher sevenNumberBet = sevenNumberBetPattern.matcher(ocred);
                while (sevenNumberBet.find()) {
                    String betText = sevenNumberBet.group(2);
                    int betNumber = Integer.valueOf(sevenNumberBet.group(1));

                    Log.d(logTag, "[OCR] Zakład " + betNumber + " = " + betText);

                    String[] numbers = betText.trim().split("[ ]+");
                    final int numbersCount = numbers.length;

                    // Seven tokens go through Integer.valueOf to drop leading zeros: "03 11 20 27
                    // 33 02 07" becomes "3 11 20 27 33 2 7".
                    if (numbersCount == 7) {
                        final StringBuilder groupedDigits = new StringBuilder();
                        for (int index = 0; index < numbersCount; ++index) {
                            groupedDigits.append(index > 0 ? " " : "");
                            groupedDigits.append(Integer.valueOf(numbers[index]));
                        }

                        betText = groupedDigits.toString();
                    } else {
                        // Otherwise the digits are regrouped: the first ten form five pairs and
                        // the rest is padded to two two-digit numbers. Text shorter than 12
                        // characters ends the whole call.
                        if (betText.length() < 12) {
                            return;
                        }

                        String cleanDigits = betText.replaceAll("[ ]+", "");
                        final StringBuilder formattedDigits = new StringBuilder();
                        formattedDigits.append(cleanDigits.substring(0, 10));
                        String last2DigitsStr = cleanDigits.substring(10);
                        // Two leftover digits become two one-digit numbers, so "27" turns into
                        // "0207" and then 2 and 7. Three digits are read as one digit then two, so
                        // "210" turns into "0210" and then 2 and 10. Four digits are used as two
                        // pairs.
                        if (last2DigitsStr.length() == 2) {
                            formattedDigits.append("0");
                            formattedDigits.append(last2DigitsStr.substring(0, 1));
                            formattedDigits.append("0");
                            formattedDigits.append(last2DigitsStr.substring(1));
                        } else if (last2DigitsStr.length() == 3) {
                            formattedDigits.append("0");
                            formattedDigits.append(last2DigitsStr);
                        } else if (last2DigitsStr.length() == 4) {
                            formattedDigits.append(last2DigitsStr);
                        }

                        final String formattedDigitsStr = formattedDigits.toString();

                        final int cleanDigitsLen = formattedDigitsStr.length();
                        final StringBuilder groupedDigits = new StringBuilder();
                        int counter = 0;
                        while (counter < cleanDigitsLen) {
                            if (counter > 0) {
                                groupedDigits.append(" ");
                            }
                            groupedDigits.append(Integer.valueOf(formattedDigitsStr.substring(counter, counter + 2)));
                            counter += 2;
                        }

                        betText = groupedDigits.toString().trim().replaceAll("[ ]{2,}", " ");
                    }

                    Log.d(logTag, "[OCR] Zakład sformatowany = " + betText);

                    numbers = TextUtils.split(betText, " ");

                    if (numbers.length == 7) {
                        // The first five numbers become the main field and the last two the second
                        // field, both comma-joined, for example "3,11,20,27,33" and "2,7".
                        ZakladItem bet = new ZakladItem(TextUtils.join(",", Arrays.copyOfRange(numbers, 0, 5)), TextUtils.join(",", Arrays.copyOfRange(numbers, 5, 7)));
                        kuponBets.put(betNumber, bet);
                    }
                }
            }
        } else {
            final Matcher numberedBet = numberedBetSimplePattern.matcher(ocred);
            while (numberedBet.find()) {
                String betText = numberedBet.group(2);
                int betNumber = Integer.valueOf(numberedBet.group(1));

                Log.d(logTag, "[OCR] Zakład " + betNumber + " = " + betText);

                // "0512 18 23" becomes "05121823" and then "05 12 18 23". An odd digit count, such
                // as "5 12 18", is left as read and split on its spaces.
                String cleanDigits = betText.replaceAll("[ ]+", "");
                int cleanLen = cleanDigits.length();
                if (cleanLen % 2 == 0) {
                    final StringBuilder formattedDigits = new StringBuilder();
                    int index = 0;
                    while (index < cleanLen) {
                        if (index > 0) {
                            formattedDigits.append(" ");
                        }
                        formattedDigits.append(cleanDigits.substring(index, index + 2));
                        index += 2;
                    }

                    betText = formattedDigits.toString().trim().replaceAll("[ ]{2,}", " ");

                    Log.d(logTag, "[OCR] Zakład sformatowany = " + betText);
                }

                String[] numbers = TextUtils.split(betText.trim(), " ");

                // validate: check ascending order
                final StringBuilder betTypes = new StringBuilder();
                int previousNumber = 0;
                int index = 0;
                int numbersCount = numbers.length;
                for (String numberStr : numbers) {
                    if (index > 0) {
                        betTypes.append(",");
                    }

                    // A token that is not a number is logged and skipped. It leaves an empty slot
                    // between commas, which the replaceAll below collapses, but it still counts
                    // toward numbersCount.
                    try {
                        int number = Integer.valueOf(numberStr);

                        // previousNumber starts at 0, so a read 0 is also rejected; any drop or
                        // repeat returns from parseBets.
                        if (previousNumber >= number) {
                            return;    // check ascending order
                        } else {
                            betTypes.append(number);
                            previousNumber = number;
                        }
                    } catch (NumberFormatException e) {
                        Log.w(logTag, e.getLocalizedMessage());
                    }

                    ++index;
                }

                if (numbersCount >= game.typesMin && numbersCount <= game.typesMax) {
                    // The generic layout has no second number group, so the second field is null.
                    ZakladItem bet = new ZakladItem(betTypes.toString().replaceAll("[,]{2,}", ","), null);
                    kuponBets.put(betNumber, bet);
                }
            }
        }
    }

    /**
     * Drives the retry loop in readCoupon. It returns false while the start date, creation date or
     * at least one bet is missing, or while the start date is not after the cutoff. It also
     * applies the per-game bet rules and the stake rule for game id 3.
     */
    public static boolean isCouponComplete(@NonNull final Kupon kupon) {
        if (kupon.gameDate == null || kupon.createdDate == null || !CommonUtilities.isDateAfterCutoff(kupon.gameDate)) { // fatal problem
            return false;
        }

        if (kupon.bets.size() < 1) {
            return false;
        }

        // Game id 4 needs exactly two grids that split 1..24, using the same test as parseBets.
        if (kupon.gameId == 4) {    // 12 z 24
            if (kupon.bets.size() != 2) {
                return false;
            }

            if (kupon.bets.size() >= 2) {
                final List<String> firstBetNumbers = new ArrayList<String>(Arrays.asList(kupon.bets.valueAt(0).value.split(",")));
                final List<String> secondBetNumbers = new ArrayList<String>(Arrays.asList(kupon.bets.valueAt(1).value.split(",")));
                for (int x = 1; x <= 24; ++x) {
                    final boolean first = firstBetNumbers.contains("" + x);
                    final boolean second = secondBetNumbers.contains("" + x);
                    if (first & second || !(first | second)) {
                        return false;
                    }
                }
            }
        } else {
            // For other games, bets must be numbered 1..size without gaps: keys {1,2,4} give size
            // 3, get(3) is null, and the result is false.
            int count = kupon.bets.size();
            for (int x = 0; x < count; ++x) {
                if (kupon.bets.get(x + 1) == null) {
                    return false;
                }
            }
        }

        return !(kupon.gameId == 3 && kupon.stakeOption < 1);   // game 3 requires a stake
    }

    /**
     * Leaves gameCount unchanged when there is no start date or when start equals end. A start
     * without an end gives 1. Otherwise the draws between both dates are counted from the game's
     * draw days, draw time, count list and draw versions.
     */
    public static void computeDrawCount(Kupon kupon, Gra game, LinkedList<GraWersja> drawVersionList) {
        if (kupon.gameDate != null && !kupon.gameDate.equals(kupon.gameDateTo)) {
            if (kupon.gameDateTo != null) {
                kupon.gameCount = GlobalUtils.countDrawsInRangeByNumber(kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), game.drawDays, game.drawTime, game.drawCountList, drawVersionList);
            } else {
                kupon.gameCount = 1;
            }
        }
    }

    /**
     * Returns null when the coupon is accepted; otherwise it returns the localized message of the
     * first failed check, so the order of the checks decides which message is shown. It may also
     * fill createdDate from gameDate and set crossings from the bet size.
     */
    public static String validateCoupon(Context context, @NonNull Kupon kupon, @NonNull final Gra game) {
        if (kupon.gameDate == null || !CommonUtilities.isDateAfterCutoff(kupon.gameDate)) { // fatal problem
            return context.getString(R.string.ocr_coupon_cutoff_error, CommonVariables.dateFormat.format(CommonVariables.calendarApril2014.getTime()));
        }

        // A missing creation stamp is not rejected; the start date takes its place.
        if (kupon.createdDate == null) {   // fatal problem
            kupon.createdDate = kupon.gameDate;
        }

        if (kupon.gameDateTo == null) {   // fatal problem
            return context.getString(R.string.qty_ticket_week_info);
        }

        // The stake is required only when the game lists allowed stakes.
        if (!TextUtils.isEmpty(game.stakeList) && (kupon.stakeOption < 1 || !game.stakeList.contains("" + kupon.stakeOption))) {
            return context.getString(R.string.ticket_bet_option_required);
        }

        if (kupon.bets.size() < 1) {
            return context.getString(R.string.ticket_bet_count_required);
        }

        if (kupon.gameId == 4 && kupon.bets.size() != 2) {    // 12 z 24
            return context.getString(R.string.ticket_bet_count_required);
        }

        // Bets must be numbered 1..size, and all must hold the same count of numbers. Bets
        // "1,5,9,12,30,41" and "2,7,8,15,22" have 6 and 5 numbers, so they are rejected.
        int betSize = 0;
        int count = kupon.bets.size();
        for (int x = 0; x < count; ++x) {
            ZakladItem bet = kupon.bets.get(x + 1);
            if (bet == null) {
                return context.getString(R.string.ticket_bet_count_required);
            }

            if (betSize == 0) {
                betSize = bet.value.split(",").length;
            } else if (betSize != bet.value.split(",").length) {
                return context.getString(R.string.ticket_crossing_diff_error);
            }
        }

        // A crossings count read from the coupon must equal the bet size; when none was read, the
        // bet size is adopted.
        if (kupon.crossings == 0) {
            kupon.crossings = betSize;
        } else if (kupon.crossings != betSize) {
            return context.getString(R.string.ticket_crossing_diff_error);
        }

        return null;
    }

    /**
     * Rebuilds the groups as "yyyy-MM-dd HH:mm:00" and parses it, then applies the corrections and
     * range checks below. Any failed check, or a parse error, returns null.
     */
    @Nullable
    public static Date parseStartDate(String ocred, @Nullable Date createdDate, @Nullable Date firstDrawDate, @Nullable Date lastDrawDate) {
        final Matcher startDate = startDatePattern.matcher(ocred);

        Date kuponStartDate = null;

        if (startDate.find()) {
            final StringBuilder startDateStr = new StringBuilder(19);
            startDateStr.append(Integer.valueOf(startDate.group(3)) + 2000);  // 2 digit year
            startDateStr.append("-");
            startDateStr.append(startDate.group(2));
            startDateStr.append("-");
            startDateStr.append(startDate.group(1));
            startDateStr.append(" ");
            startDateStr.append(startDate.group(4));
            startDateStr.append(":");
            startDateStr.append(startDate.group(5));
            startDateStr.append(":");
            startDateStr.append("00"); // seconds are always 0

            Log.d(logTag, "[OCR] Oczytana data od: " + startDateStr.toString());

            try {
                kuponStartDate = CommonVariables.dateTimeFormat.parse(startDateStr.toString());

                Calendar cal = Calendar.getInstance();
                final int systemYear = cal.get(Calendar.YEAR);
                final int systemMonth = cal.get(Calendar.MONTH) + 1;
                cal.setTime(kuponStartDate);

                if (systemYear == 2016 && cal.get(Calendar.YEAR) == 2018) {
                    // year read as 2018 in 2016
                    cal.set(Calendar.YEAR, 2016);
                }

                if (cal.get(Calendar.MINUTE) == 45 || cal.get(Calendar.MINUTE) == 46) {
                    // minute 45/46 is taken as 40
                    cal.set(Calendar.MINUTE, 40);
                    kuponStartDate = cal.getTime();
                }

                // && binds tighter than ||, so each bound is tested only when it is not null. A
                // start before the game's first draw date or after its last one is rejected.
                if (firstDrawDate != null && firstDrawDate.after(kuponStartDate) || lastDrawDate != null && lastDrawDate.before(kuponStartDate)) {
                    kuponStartDate = null;
                }

                if (kuponStartDate != null) {
                    Calendar futureLimit = Calendar.getInstance();
                    // A start up to seven days ahead of now is kept as read. A later one gets the
                    // month fix and must then not be in the future at all.
                    futureLimit.add(Calendar.DAY_OF_YEAR, 7);  // 7 days
                    if (kuponStartDate.after(futureLimit.getTime())) {
                        futureLimit.setTime(kuponStartDate);

                        if (systemYear == futureLimit.get(Calendar.YEAR) && systemMonth < 8 && futureLimit.get(Calendar.MONTH) + 1 == 8) { // future August read before August: set June
                            futureLimit.set(Calendar.MONTH, Calendar.JUNE);
                        }

                        kuponStartDate = futureLimit.getTime();
                        if (kuponStartDate.after(new Date())) {
                            kuponStartDate = null;
                        }
                    } else if (createdDate != null && kuponStartDate.before(createdDate)) {
                        kuponStartDate = null;
                    }
                }
            } catch (ParseException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }

        return kuponStartDate;
    }

    /**
     * Same reconstruction and corrections as parseStartDate. The result is rejected when it lies
     * outside the game's draw range, more than six months ahead, or before the creation or start
     * date already stored in kupon.
     */
    public static Date parseEndDate(String ocred, @NonNull Kupon kupon, @Nullable Date firstDrawDate, @Nullable Date lastDrawDate) {
        final Matcher endDate = endDatePattern.matcher(ocred);

        Date kuponEndDate = null;

        if (endDate.find()) {
            final StringBuilder endDateStr = new StringBuilder(19);
            endDateStr.append(Integer.valueOf(endDate.group(3)) + 2000);  // 2 digit year
            endDateStr.append("-");
            endDateStr.append(endDate.group(2));
            endDateStr.append("-");
            endDateStr.append(endDate.group(1));
            endDateStr.append(" ");
            endDateStr.append(endDate.group(4));
            endDateStr.append(":");
            endDateStr.append(endDate.group(5));
            endDateStr.append(":");
            endDateStr.append("00"); // seconds are always 0

            Log.d(logTag, "[OCR] Oczytana data do: " + endDateStr);

            try {
                kuponEndDate = CommonVariables.dateTimeFormat.parse(endDateStr.toString());

                Calendar cal = Calendar.getInstance();
                final int systemYear = cal.get(Calendar.YEAR);
                cal.setTime(kuponEndDate);

                if (systemYear == 2016 && cal.get(Calendar.YEAR) == 2018) {
                    // year read as 2018 in 2016
                    cal.set(Calendar.YEAR, 2016);
                }

                if (cal.get(Calendar.MINUTE) == 45 || cal.get(Calendar.MINUTE) == 46) {
                    // minute 45/46 is taken as 40
                    cal.set(Calendar.MINUTE, 40);
                    kuponEndDate = cal.getTime();
                }

                if (firstDrawDate != null && firstDrawDate.after(kuponEndDate) || lastDrawDate != null && lastDrawDate.before(kuponEndDate)) {
                    kuponEndDate = null;
                }

                if (kuponEndDate != null) { // shouldn't be too far ahead or before the created / start date
                    Calendar futureLimit = Calendar.getInstance();
                    futureLimit.add(Calendar.MONTH, 6);    // 6 months
                    if (kuponEndDate.after(futureLimit.getTime())
                            || kupon.createdDate != null && kuponEndDate.before(kupon.createdDate)
                            || kupon.gameDate != null && kuponEndDate.before(kupon.gameDate)) {
                        kuponEndDate = null;
                    }
                }
            } catch (ParseException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }

        return kuponEndDate;
    }

    /**
     * Tries the multiplier line first, then the rate line. A value counts only if it is an exact
     * element of the comma-separated list: with "1,2,5", "x2" gives 2, "x3" falls through to the
     * rate line, and 0 is returned when neither gives an allowed value.
     */
    public static int parseStake(String ocred, @NonNull String validStakeList) {
        int stake = 0;

        Matcher stakeMatcher = stakeMultiplierPattern.matcher(ocred);
        if (stakeMatcher.find()) {
            try {
                int stakeValue = Integer.valueOf(stakeMatcher.group(1));
                Log.d(logTag, "[OCR] Oczytana stawka: " + stakeValue);
                if (Arrays.asList(validStakeList.split(",")).contains("" + stakeValue)) {
                    stake = stakeValue;
                }
            } catch (NumberFormatException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }

            if (stake > 0) {
                return stake;
            }
        }

        // Reached only when the multiplier line is missing or gave no allowed value.
        stakeMatcher = stakeRatePattern.matcher(ocred);
        if (stakeMatcher.find()) {
            try {
                int stakeValue = Integer.valueOf(stakeMatcher.group(1));
                Log.d(logTag, "[OCR] Oczytana stawka: " + stakeValue);
                if (Arrays.asList(validStakeList.split(",")).contains("" + stakeValue)) {
                    stake = stakeValue;
                }
            } catch (NumberFormatException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }

        return stake;
    }

    /**
     * Returns a new bitmap that is factor times larger on each side; with filter set to false,
     * pixels are sampled without bilinear smoothing.
     */
    public static Bitmap scaleBitmap(Bitmap scanBitmap, int factor) {
        int width = scanBitmap.getWidth();
        int height = scanBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);

        return Bitmap.createBitmap(scanBitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * The replacements run in order, and the patterns rely on it. Look-alike letters become digits
     * first, which is why the last two replacements and the patterns spell labels with 0 and 1.
     * Only uppercase Z becomes 2, so patterns still accept a lowercase z. Commas become dots and
     * semicolons become colons, so separators match. v and ~ become dashes, and from any run of
     * four or more dashes the rest of the line is removed. The last two replacements drop a 1/T
     * prefix after the date labels.
     */
    @NonNull
    public static String normalizeOcrText(@NonNull String ocrText) {
        return ocrText.replaceAll("\\[1(ATA)", "$1").replaceAll("[DOoUu]", "0").replaceAll("[Ba]", "6").replaceAll("Z", "2").replaceAll("[Ili!]", "1").replaceAll("\\t", " ").replaceAll(",", ".").replaceAll(";", ":").replaceAll("[v~]", "-").replaceAll("[ ]+-", "-").replaceAll("(?m)[\\-]{4,}.*?$", "").replaceAll("(0ATA L0S0WAN1A:[ ]*)[1T]{1,2}/", "$1").replaceAll("(00:[ ]+)[1T]{1,2}/", "$1");
    }

    /**
     * Any failure is logged with the file name and swallowed, so a failed save does not stop OCR.
     */
    public static void saveBitmap(@NonNull String fileName, @NonNull Bitmap bitmap) {
        try {
            File file = new File(fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            try {
                // JPEG at quality 100; the stream is closed in the finally block even when
                // compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e(logTag, "Save file '" + fileName + "' error!");
        }
    }
}
