/*
 * Drives screen changes, dialogs and the saving of coupons and their bets for a host activity and,
 * when set, the fragment currently on screen. Navigation methods build a Bundle (usually tagged
 * with a "caller" read from the current fragment's tag), instantiate the target fragment with it
 * and hand it to replaceFragment, which commits and executes the transaction at once. Save paths
 * write through a ContentResolver to MyContentProvider URIs. Before a coupon is stored or reused,
 * findKuponIds looks for matching coupons, and a dialog may offer to merge them through
 * mergeKupon. Writes are followed by GlobalDAO recalculation and, for dated coupons, an
 * UpdateWynikiAsyncTask run. OCR output enters through readKuponFromBitmap and handleOcrResult,
 * and results go back into the current fragment's arguments, so setFragment must point at the
 * screen in use.
 */
package com.pl.kstelm.gramwlotka.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.FragmentGenerujSystemZakladyForm;
import com.pl.kstelm.gramwlotka.FragmentHome;
import com.pl.kstelm.gramwlotka.FragmentKuponGra;
import com.pl.kstelm.gramwlotka.FragmentKuponNowy;
import com.pl.kstelm.gramwlotka.FragmentKuponNowyLosowanie;
import com.pl.kstelm.gramwlotka.FragmentKuponZaklady;
import com.pl.kstelm.gramwlotka.FragmentKupony;
import com.pl.kstelm.gramwlotka.FragmentReadOCR;
import com.pl.kstelm.gramwlotka.FragmentWelcome;
import com.pl.kstelm.gramwlotka.FragmentZakladEdycja;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.exception.OcrException;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.object.ErrorMessage;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.UpdateWynikiAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Klasa przechowuje definicje często używanych procesów wykorzystywanych w
 * różnych miejscach aplikacji.
 */
public class WorkflowProcess {
    /**
     * Used as the log tag and also as the "caller" value that handlePhotoTaken and restartScan put
     * into the scan screen's arguments.
     */
    public static final String TAG = "WorkflowProcess";
    /**
     * Screen on whose behalf the workflow runs: its tag becomes the "caller" of the next screen,
     * and its arguments Bundle receives the coupon, bets and game produced here. It can be
     * replaced at any time through setFragment.
     */
    @Nullable
    public Fragment fragment;
    /**
     * Host activity. Most methods do nothing when it is null or finishing, but processZaklad,
     * saveKuponWithZaklady and the other ContentResolver-based helpers work from the resolver they
     * are given and do not check it.
     */
    @Nullable
    public final FragmentActivity activity;
    /**
     * The activity viewed as OnHeadlineSelectedListener. It is used for analytics events in
     * handleOcrResult and for getWorkflow in handlePhotoTaken.
     */
    public OnHeadlineSelectedListener listener;

    /**
     * Both arguments may be null. A null activity leaves the workflow unable to navigate or show
     * dialogs, and every such method then returns without effect.
     */
    public WorkflowProcess(@Nullable final FragmentActivity activity, @Nullable final Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;


        try {
            // Casting null succeeds in Java, so a null activity simply leaves listener null. Only
            // a non-null activity that lacks the interface reaches the catch, which rethrows with
            // a message naming that activity.
            listener = (OnHeadlineSelectedListener) this.activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The flag does not add the welcome screen to the back stack, since replaceFragment is always
     * called with false here. When true, every back-stack entry is dropped first, so the welcome
     * screen becomes the only screen left.
     */
    public void showWelcome(final boolean addToBackStack) {
        if ((activity != null) && !activity.isFinishing()) {
            if (addToBackStack) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops all entries. The pop is queued,
                // and executePendingTransactions inside replaceFragment runs it before the
                // replace.
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            Fragment fragment = Fragment.instantiate(activity, FragmentWelcome.class.getName(),
                    new Bundle());
            replaceFragment(activity.getSupportFragmentManager(), fragment, false, "FRAGMENT_WELCOME");
        }
    }

    /**
     * Opens the coupon list, passing only the caller tag, so the list gets no coupon or game from
     * here.
     */
    public void showKupony(final boolean addToBackStack) {
        if ((activity != null) && !activity.isFinishing()) {
            Bundle args = new Bundle();
            // This reads the field, before the local variable on the next line shadows it. The
            // caller is the tag of the screen being left, or an empty string when no fragment is
            // set.
            args.putString("caller", fragment != null ? fragment.getTag() : "");
            // From here on, fragment names the new screen. The field still holds the old one until
            // setFragment is called.
            Fragment fragment = Fragment.instantiate(activity, FragmentKupony.class.getName(), args);
            replaceFragment(activity.getSupportFragmentManager(), fragment, addToBackStack, "FRAGMENT_KUPONY");
        }
    }

    /**
     * Convenience used from dialog callbacks, for example showKuponDetails, where a boolean cannot
     * be passed.
     */
    public void showKuponyWithBackStack() {
        showKupony(true);
    }

    /**
     * The caller's Bundle is reused and changed in place, so the "caller" written below is also
     * visible to whoever passed args. Unlike showKuponGraFragment, this does not check
     * isFinishing.
     */
    public void showKuponGra(final Bundle args, final boolean addToBackStack) {
        if (activity != null) {
            Bundle newArgs;
            if (args == null) {
                newArgs = new Bundle();
            } else {
                newArgs = args;
            }
            // The caller tag is taken before the local fragment below shadows the field.
            newArgs.putString("caller", fragment != null ? fragment.getTag() : "");
            Fragment fragment = Fragment.instantiate(activity, FragmentKuponGra.class.getName(), newArgs);
            fragment.setArguments(newArgs);
            replaceFragment(activity.getSupportFragmentManager(), fragment, addToBackStack, "FRAGMENT_KUPON_GRA");
        }
    }

    /**
     * Starts the game choice with a fresh Bundle, so no coupon or game from earlier screens is
     * carried over.
     */
    public void showKuponGraFragment(final boolean addToBackStack) {
        if ((activity != null) && !activity.isFinishing()) {
            Bundle newArgs = new Bundle();
            newArgs.putString("caller", fragment != null ? fragment.getTag() : "");
            Fragment fragment = Fragment.instantiate(activity, FragmentKuponGra.class.getName(), newArgs);
            replaceFragment(activity.getSupportFragmentManager(), fragment, addToBackStack, "FRAGMENT_KUPON_GRA");
        }
    }

    /**
     * Same as showKuponGra(args, true). The game choice becomes a back-stack entry, so back
     * returns to the current screen.
     */
    public void showKuponGra(Bundle args) {
        showKuponGra(args, true);
    }

    /**
     * Opens the bet list of a coupon and always adds it to the back stack. A non-zero kuponId
     * reloads the coupon and its game (with logo) from the database and overwrites "kupon" and
     * "gra" in the Bundle. A kuponId of 0 keeps whatever the Bundle already carries.
     */
    public void showKuponZaklady(long kuponId, Bundle args) {
        if (activity != null) {
            Bundle newArgs;
            if (args == null) {
                newArgs = new Bundle();
            } else {
                newArgs = args;
            }
            // Zero is used as "no stored coupon". updateKupon, saveZakladForKupon and the merge
            // dialogs all pass an id read back from the database, so the list always shows current
            // data.
            if (kuponId != 0) {
                Kupon kupon = GlobalDAO.getKupon(activity.getContentResolver(), kuponId);
                newArgs.putParcelable("kupon", kupon);
                newArgs.putParcelable("gra", GlobalDAO.getGraWithLogo(activity.getContentResolver(), kupon.gameId));
            } else {
                Gra gra = newArgs.getParcelable("gra");
                // GraWithLogo is a kind of Gra, so the database lookup runs only for a plain Gra.
                // A null game or one that already carries its logo is left as it is.
                if (gra == null || gra instanceof GraWithLogo) {
                    //Ignorujemy i używamy zserializowanej gry
                } else {
                    gra = GlobalDAO.getGraWithLogo(activity.getContentResolver(), gra.id);
                    newArgs.putParcelable("gra", gra);
                }
            }
            Fragment fragment = Fragment.instantiate(activity, FragmentKuponZaklady.class.getName(), newArgs);
            fragment.setArguments(newArgs);
            replaceFragment(activity.getSupportFragmentManager(), fragment, true, "FRAGMENT_KUPON_ZAKLADY");
        }
    }

    /**
     * The game passed in wins. Otherwise the coupon's game is loaded by gameId through getGraById,
     * which does not add the logo that showKuponZaklady loads. The resolver used is the one given,
     * not the activity's.
     */
    public void showKuponNowy(ContentResolver cr, Kupon kupon, Gra gra, Bundle args) {
        if (activity != null) {
            Bundle arguments;
            if (args == null) {
                arguments = new Bundle();
            } else {
                arguments = args;
            }
            if (kupon != null) {
                arguments.putParcelable("kupon", kupon);
            }
            // When both gra and kupon are null, no "gra" key is written, and whatever the args
            // Bundle already holds is passed on.
            if (gra != null) {
                arguments.putParcelable("gra", gra);
            } else if (kupon != null) {
                arguments.putParcelable("gra", GlobalDAO.getGraById(cr, kupon.gameId));
            }
            Fragment fragment = Fragment.instantiate(activity, FragmentKuponNowy.class.getName(), arguments);
            replaceFragment(activity.getSupportFragmentManager(), fragment, true, "FRAGMENT_KUPON_NOWY");
        }
    }


    /**
     * The Bundle is passed as given, including null. processKuponResults calls this when more than
     * one draw was found for a coupon.
     */
    public final void showKuponNowyLosowanie(final Bundle arguments) {
        if (activity != null) {
            Fragment fragment = Fragment.instantiate(activity, FragmentKuponNowyLosowanie.class.getName(), arguments);
            fragment.setArguments(arguments);
            replaceFragment(activity.getSupportFragmentManager(), fragment, true, "FRAGMENT_KUPON_NOWY_LOSOWANIE");
        }
    }

    /**
     * Before opening the bet editor, a plain Gra in the Bundle is upgraded to GraWithLogo by id. A
     * null Bundle is passed on unchanged.
     */
    public void showKuponZakladEdycja(Bundle args) {
        if (activity != null) {
            if (args != null) {
                Gra gra = args.getParcelable("gra");
                if (gra == null || gra instanceof GraWithLogo) {
                    //Ignorujemy i używamy zserializowanej gry
                } else {
                    gra = GlobalDAO.getGraWithLogo(activity.getContentResolver(), gra.id);
                    args.putParcelable("gra", gra);
                }
            }
            Fragment fragment = Fragment.instantiate(activity, FragmentZakladEdycja.class.getName(), args);
            fragment.setArguments(args);
            replaceFragment(activity.getSupportFragmentManager(), fragment, true, "FRAGMENT_ZAKLAD_EDYCJA");
        }
    }

    /**
     * messageExtId 0 means no message to show. Any other value is forwarded to the home screen
     * under "messageExtId".
     */
    public void showHome(final boolean addToBackStack, final int messageExtId) {
        if ((activity != null) && !activity.isFinishing()) {

            Bundle args = new Bundle();
            // The key is left out entirely for zero, rather than stored as 0, so the home screen
            // can tell "no message" by its absence.
            if (messageExtId != 0) {
                args.putInt("messageExtId", messageExtId);
            }
            // With no current fragment, the activity class name is used as the caller instead of
            // an empty string, unlike the other navigation methods.
            args.putString("caller", fragment != null ? fragment.getTag() : activity.getClass().getName());
            Fragment fragment = Fragment.instantiate(activity, FragmentHome.class.getName(), args);

            replaceFragment(activity.getSupportFragmentManager(), fragment, addToBackStack, "FRAGMENT_HOME");
        }
    }

    /**
     * Returns to the previous screen. With nothing left to pop, the coupon list is shown instead.
     */
    public void goBack() {
        if ((activity != null) && !activity.isFinishing()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                // Not added to the back stack, so a later goBack on the list again finds no entry
                // and shows the list anew.
                showKupony(false);
            }
        }
    }

    /**
     * Leaves the scan screen for the game choice, the screen OcrInitAsyncTask also opens when OCR
     * cannot start. The scan entry is dropped from the back stack first, so going back from the
     * game choice does not reopen the scan; callers may already have cleared the stack.
     */
    public void goBack(Bundle args) {
        if ((activity != null) && !activity.isFinishing()) {
            // Pops back to, and including, the newest entry named FRAGMENT_READ_OCR, the name
            // replaceFragment gives scan screens. When no such entry exists, nothing is popped.
            activity.getSupportFragmentManager().popBackStack("FRAGMENT_READ_OCR", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The queued pop runs first, because replaceFragment calls executePendingTransactions,
            // which executes pending operations in order.
            showKuponGra(args, true);
        }
    }

    /**
     * The second button only closes the dialog, so positive is the only callback that can act.
     */
    public void showInfoDialog(final MaterialDialog.SingleButtonCallback positive) {
        if (activity != null) {
            showDialogResourcesWithDefault(2131755259, 2131755274, positive, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            });
        }
    }

    /**
     * The text is resolved here because showDialogMessage takes a String. The null negative leaves
     * the dialog with a single button.
     */
    public void showMessageDialog() {
        if (activity != null) {
            showDialogMessage(2131755259, activity.getString(2131755082),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    }, null);
        }
    }

    /**
     * No activity check is needed here, since showDialogResources and buildDialog check it
     * themselves.
     */
    public void showNoticeDialog() {
        showDialogResources(2131755378, 2131755379, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        }, null);
    }

    /**
     * Runs OCR on the bitmap for the game found in args, or else in the current fragment's
     * arguments, and stores the recognised coupon. The returned ErrorMessage is FAILED when there
     * is no usable game or OCR throws, ZDUBLOWANY_KUPON when a matching coupon already exists, and
     * OK otherwise. It is never null.
     */
    @RequiresPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    @NonNull
    public ErrorMessage readKuponFromBitmap(TessBaseAPI tessBaseAPI, Bitmap bitmap, Bundle args) throws SecurityException {
        if ((activity != null) && !activity.isFinishing()) {
            final Context appContext = activity.getApplicationContext();
            Gra gra = null;
            // Bundle does not override equals, so this test excludes only the shared Bundle.EMPTY
            // instance. A newly created empty Bundle still takes this branch and yields no game,
            // which ends in the FAILED result below.
            if (args != null && !Bundle.EMPTY.equals(args)) {
                if (fragment != null) {
                    args.putString("caller", fragment.getTag());
                }
                gra = args.getParcelable("gra");
            } else if (fragment != null && fragment.getArguments() != null) {
                // With no usable args, the current fragment's own arguments supply the game and
                // get the caller tag.
                fragment.getArguments().putString("caller", fragment.getTag());
                gra = fragment.getArguments().getParcelable("gra");
            }
            // A game id of 0 counts as no game chosen, and OCR is not attempted.
            if ((gra == null) || (gra.id == 0)) {
                return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, appContext.getString(2131755277));
            }

            Kupon kupon = null;
            ErrorMessage error;
            try {
                // readCoupon either returns a coupon with its bets or throws OcrException. The
                // exception may carry a partly read coupon, which is kept in the failure result.
                kupon = OcrBitmapUtils.readCoupon(activity, tessBaseAPI, bitmap, gra);
                ArrayList<KuponZaklad> zaklady = new ArrayList<>();
                KuponZaklad zaklad;
                // Each recognised bet becomes a KuponZaklad with id 0 and coupon id 0, to be
                // assigned when the coupon is saved. For example, plusOption 1 gives a plus flag
                // of true, and 0 or -1 gives false. The stake option and crossings are copied from
                // the coupon to every bet.
                for (int s = 0, len = kupon.bets.size(); s < len; s++) {
                    zaklad = new KuponZaklad(0, 0, kupon.bets.valueAt(s).value,
                            kupon.bets.valueAt(s).specialValue, kupon.plusOption == 1,
                            kupon.stakeOption, kupon.crossings);
                    zaklady.add(zaklad);
                }

                // The coupon's own crossings are passed as the detected count. handleOcrResult
                // returns null when no bet was read, and that case is reported as OK with the
                // coupon unsaved.
                error = handleOcrResult(gra, kupon, zaklady, kupon.crossings, args);
                if (error == null) {
                    error = new ErrorMessage(ErrorMessage.RESULT_TYPE.OK, "", kupon);
                }
            } catch (OcrException e) {
                Log.w(TAG, e.getMessage());
                // The OCR message becomes the result text, so the caller can show why recognition
                // failed.
                error = new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, e.getMessage(), e.getCoupon());
            }
            return error;
        }
        // Reached only when there is no activity, or it is finishing.
        return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, "Błąd");
    }

    /**
     * Needs at least one bet. Otherwise, or when the activity is gone, it returns null without
     * logging or saving. A match found by findKuponIds is not saved; it is handed back through the
     * Bundles for the caller to deal with.
     */
    @Nullable
    public ErrorMessage handleOcrResult(Gra gra, Kupon kupon, ArrayList<KuponZaklad> zaklady, int ilosc, Bundle args) {
        if ((activity != null) && !activity.isFinishing() && zaklady.size() > 0) {
            ErrorMessage error = null;
            // The success event is logged before the duplicate check, so a duplicate scan is still
            // counted as a finished OCR.
            listener.logEvent(
                    "select_content",
                    "ocr",
                    "end_ocr",
                    "success");
            //W przypadku wykrytych skreśleń wewnątrz algorytmu ustawiamy automatycznie odpowiednie pole
            if (ilosc != 0 && ilosc >= gra.typesMin && ilosc <= gra.typesMax) {
                // The count is taken only when it fits the game's range. For example, with
                // typesMin 5 and typesMax 10, a count of 7 is kept, while 0 or 12 leaves crossings
                // unchanged.
                kupon.crossings = ilosc;
            }

            ContentResolver cr = activity.getContentResolver();
            // The first match becomes the coupon's id and every bet points to it, but nothing is
            // written. Coupon and bets are both stored in the Bundles so a later save or merge can
            // use them.
            long[] couponIds = findKuponIds(cr, kupon, gra);
            if (couponIds.length > 0) {
                kupon.couponId = couponIds[0];
                for (KuponZaklad zakladEntry : zaklady) {
                    zakladEntry.couponId = kupon.couponId;
                }
                // Both Bundles are written only when a fragment is set. Without one, even a
                // non-null args receives nothing.
                if (fragment != null) {
                    if (fragment.getArguments() != null) {
                        fragment.getArguments().putParcelable("kupon", kupon);
                        fragment.getArguments().putParcelableArrayList("zaklady", zaklady);
                    }
                    if (args != null) {
                        args.putParcelable("kupon", kupon);
                        args.putParcelableArrayList("zaklady", zaklady);
                    }
                }
                // The result type marks a duplicate; the message text comes from CommonVariables.
                error = new ErrorMessage(ErrorMessage.RESULT_TYPE.ZDUBLOWANY_KUPON, CommonVariables.couponStatusName);
            } else {
                // No match: the coupon and its bets are inserted now. Only the coupon, with its
                // new id, goes back into the Bundles.
                saveKuponWithZaklady(cr, kupon, zaklady);
                if (fragment != null) {
                    if (fragment.getArguments() != null) {
                        fragment.getArguments().putParcelable("kupon", kupon);
                    }
                    if (args != null) {
                        args.putParcelable("kupon", kupon);
                    }
                }
                error = new ErrorMessage(ErrorMessage.RESULT_TYPE.OK, CommonVariables.okStatusName);
            }
            return error;
        }
        return null;
    }

    /**
     * Inserts the coupon, then each bet pointing at it, with per-bet recalculation off. The coupon
     * is recalculated once at the end. If the insert yields no row, the id is 0 and the bets are
     * written with coupon id 0.
     */
    public long saveKuponWithZaklady(ContentResolver cr, Kupon kupon, ArrayList<KuponZaklad> zaklady) {
        // The id is stored on the object before the loop, so each bet picks it up.
        kupon.couponId = insertKupon(cr, kupon);
        for (KuponZaklad zaklad : zaklady) {
            zaklad.couponId = kupon.couponId;
            saveZakladRecord(cr, zaklad, false);
        }
        // One recalculation after all bets replaces the per-bet ones skipped by passing false
        // above.
        GlobalDAO.recalculateKupon(cr, kupon);
        return kupon.couponId;
    }

    /**
     * Writes a new coupon row and returns its id, or 0 when the provider returns no URI. Missing
     * game dates leave those columns out instead of writing null.
     */
    public long insertKupon(ContentResolver cr, Kupon kupon) {
        ContentValues values = new ContentValues();
        // The coupon date falls back to the current time when none is set.
        values.put("termin", kupon.createdDate != null ? kupon.createdDate.getTime() : System.currentTimeMillis());
        values.put("gra_id", kupon.gameId);
        values.put("ilosc_gier", kupon.gameCount);
        if (kupon.gameDate != null) {
            values.put("termin_gra", kupon.gameDate.getTime());
        }
        if (kupon.gameDateTo != null) {
            values.put("termin_gra_do", kupon.gameDateTo.getTime());
        }
        values.put("opcja_plus", kupon.plusOption);
        values.put("opcja_stawka", kupon.stakeOption);
        // The crossings value is written to both ile_liczb and skreslenia.
        values.put("ile_liczb", kupon.crossings);
        values.put("skreslenia", kupon.crossings);
        // The super-chance list is sorted as text, and the sorted form is also written back to the
        // Kupon object. For example, "7,10,3" becomes "10,3,7", since "10" sorts before "3" as a
        // string.
        if (!TextUtils.isEmpty(kupon.superChance)) {
            final ArrayList<String> numbers = new ArrayList<>(Arrays.asList(TextUtils.split(kupon.superChance, ",")));
            Collections.sort(numbers, String.CASE_INSENSITIVE_ORDER);
            kupon.superChance = TextUtils.join(",", numbers);
            values.put("super_szansa", kupon.superChance);
        }
        Uri newRow = cr.insert(MyContentProvider.couponUri, values);
        // ContentUris.parseId reads the numeric last path segment of the returned row URI.
        return newRow != null ? ContentUris.parseId(newRow) : 0L;
    }

    /**
     * Updates an existing coupon's editable columns, recalculates it and, for a dated coupon of a
     * known game, clears its stored results and starts recomputing them. It then opens the bet
     * list. The id, game, creation date and crossings are not touched here.
     */
    public final void updateKupon(ContentResolver cr, Kupon kupon, Gra gra, Bundle args) {
        ContentValues values = new ContentValues();
        values.put("ilosc_gier", kupon.gameCount);
        if (kupon.gameDate != null) {
            values.put("termin_gra", kupon.gameDate.getTime());
        } else {
            // Unlike insertKupon, missing dates are written as null, so clearing a date on the
            // form clears it in the database.
            values.putNull("termin_gra");
        }
        if (kupon.gameDateTo != null) {
            values.put("termin_gra_do", kupon.gameDateTo.getTime());
        } else {
            values.putNull("termin_gra_do");
        }
        // -1 is stored when the game has no plus option or no stake list. findKuponIds matches on
        // the same -1, so such coupons still compare equal.
        if (gra.plus) {
            values.put("opcja_plus", kupon.plusOption);
        } else {
            values.put("opcja_plus", -1);
        }
        if (!TextUtils.isEmpty(gra.stakeList)) {
            values.put("opcja_stawka", kupon.stakeOption);
        } else {
            values.put("opcja_stawka", -1);
        }
        if (!TextUtils.isEmpty(kupon.superChance)) {
            final ArrayList<String> numbers = new ArrayList<>(Arrays.asList(TextUtils.split(kupon.superChance, ",")));
            Collections.sort(numbers, String.CASE_INSENSITIVE_ORDER);
            kupon.superChance = TextUtils.join(",", numbers);
            values.put("super_szansa", kupon.superChance);
        } else {
            values.putNull("super_szansa");
        }
        // Only the row whose _id equals kupon.couponId is updated. With an id of 0, no row is
        // expected to match.
        cr.update(MyContentProvider.couponUri, values, "_id = ?", new String[]{"" + kupon.couponId});
        GlobalDAO.recalculateKupon(cr, kupon);
        // Needs a known game, both dates, and a start date other than 0. For example, a coupon
        // with gameDate set but gameDateTo null is saved and recalculated, but its results are not
        // refreshed.
        if (gra.id != 0 && kupon.gameDate != null && kupon.gameDateTo != null
                && kupon.gameDate.getTime() != 0L) {
            GlobalDAO.deleteKuponZaklady(cr, kupon.couponId);
            // The results task receives game id, date range in milliseconds and game count as
            // longs. It needs the activity to be an ActivityMain.
            new UpdateWynikiAsyncTask(new WeakReference<>((ActivityMain) activity)).execute((long) gra.id,
                    kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);
        }
        // Navigation happens last, and with a non-zero id showKuponZaklady reloads the coupon from
        // the database.
        showKuponZaklady(kupon.couponId, args);
    }

    /**
     * Saves form changes to a stored coupon. When other coupons with the same game, draw date and
     * options exist, a dialog offers merging instead of saving.
     */
    public final void saveKupon(@NonNull final Kupon kupon, final Gra gra, final Bundle args) {
        if (activity != null) {
            final ContentResolver cr = activity.getContentResolver();
            // The coupon's own id is already excluded by findKuponIds, so a match here always
            // means another coupon.
            final long[] couponIds = findKuponIds(cr, kupon, gra);
            if (couponIds.length > 0) {
                showTwoButtonDialog(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The merge target is the first match not equal to this coupon. For
                        // example, current 5 with matches [8, 9] gives a target of 8: coupon 5 is
                        // merged into 8 and the object takes id 8, then 9 is merged into 8, and
                        // the bet list of 8 opens.
                        long currentId = kupon.couponId;
                        long toTurn = 0;
                        for (long id : couponIds) {
                            if (id != currentId) {
                                toTurn = id;
                                break;
                            }
                        }
                        if (toTurn != 0) {
                            // Łączymy bieżący i znalezione kupony w jeden
                            if (currentId != 0) {
                                // Only the stored rows are merged. Edits held in the kupon object
                                // are not written to the target.
                                mergeKupon(cr, toTurn, currentId);
                                kupon.couponId = toTurn;
                            }
                            for (long id : couponIds) {
                                if (toTurn != id) {
                                    mergeKupon(cr, toTurn, id);
                                }
                            }
                            // The target is recalculated again after all merges, from the row as
                            // it stands now.
                            GlobalDAO.recalculateKupon(cr, GlobalDAO.getKupon(cr, toTurn));
                            showKuponZaklady(toTurn, args);
                        } else {
                            // Shown when every match equals the current id, so no merge target
                            // exists.
                            CommonUtilities.showMessage(activity.getApplicationContext(), activity.getString(2131755254));
                        }
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Declining only reopens the new-coupon form when the draw-selection
                        // screen started this flow. args must be non-null here.
                        if ("FRAGMENT_KUPON_NOWY_LOSOWANIE".equals(args.getString("caller"))) {
                            args.putString("caller", fragment != null ? fragment.getTag() : "");
                            Fragment kuponNowy = Fragment.instantiate(activity, FragmentKuponNowy.class.getName(), args);
                            replaceFragment(activity.getSupportFragmentManager(), kuponNowy, true, "FRAGMENT_KUPON_NOWY");
                        }
                    }
                });
            } else {
                // No match: the row is updated, and updateKupon already opens the bet list before
                // the total amount and recalculation below run.
                updateKupon(cr, kupon, gra, args);
                GlobalDAO.updateKuponSumaKwota(activity, cr, kupon.couponId, true, gra.name, kupon.createdDate,
                        kupon.totalAmount != null ? kupon.totalAmount.doubleValue() : 0.0);
                GlobalDAO.recalculateKupon(cr, kupon);
            }
        }
    }

    /**
     * The number of numbers in the bet must equal the coupon's crossings, where 0 means not fixed
     * yet. For example, a 6-crossing coupon accepts a 6-number bet directly. A 7-number bet opens
     * a dialog that can move it to a new coupon with 7 crossings.
     */
    public void saveKuponZaklad(@NonNull Context cx, final Kupon kupon, final Gra gra, final KuponZaklad zaklad, @NonNull final Bundle args) {
        final ContentResolver cr = cx.getContentResolver();
        final List<String> list;
        // A null bet, or one without values, counts as zero numbers.
        if (zaklad == null || (zaklad != null && zaklad.values == null)) {
            list = new ArrayList<>();
        } else {
            list = Arrays.asList(zaklad.getValues());
        }
        if (kupon != null) {
            // An unsaved coupon takes its crossings from this bet and goes through processZaklad,
            // which checks for matching coupons. A stored one saves the bet directly.
            if (kupon.crossings == 0 || kupon.crossings == list.size()) {
                if (kupon.couponId == 0) {
                    kupon.crossings = list.size();
                    // oldCouponId 0 means there is no previous coupon to clean up.
                    processZaklad(cr, kupon, gra, zaklad, args, 0L);
                } else {
                    if (zaklad != null) {
                        zaklad.couponId = kupon.couponId;
                        // A null bet on a stored coupon falls through here and nothing is saved.
                        saveZakladForKupon(cr, kupon, zaklad, args, 0L);
                    }
                }
            } else {
                showSaveDialog(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Liczba skreśleń się zmieniła, więc zakład trafia na nowy kupon
                        final long oldCouponId = kupon.couponId;
                        // The remaining coupon fields, such as dates and options, stay on the
                        // object, so the new coupon copies them. The old id goes to
                        // saveZakladForKupon, which deletes or recalculates the old coupon.
                        kupon.couponId = 0L;
                        kupon.crossings = list.size();
                        processZaklad(cr, kupon, gra, zaklad, args, oldCouponId);
                        dialog.dismiss();
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            // Without a coupon there is nothing to attach the bet to, so only a message is shown.
            CommonUtilities.showMessage(cx, cx.getString(2131755533));
        }

    }

    /**
     * Attaches a bet to a new coupon described by kupon. The shown callers always pass couponId 0.
     * With matching coupons a dialog asks whether to join the first one. With no match a coupon
     * row is inserted and the bet saved to it.
     */
    public final void processZaklad(final ContentResolver cr, final Kupon kupon, final Gra gra,
                               final KuponZaklad zaklad, final Bundle args, final long oldCouponId) {
        // Matching uses the crossings just set from the bet, so only coupons with that crossing
        // count are offered.
        final long[] couponIds = findKuponIds(cr, kupon, gra);
        if (couponIds.length > 0) {
            showTwoButtonDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    long toTurn = 0;
                    for (long id : couponIds) {
                        if (id != kupon.couponId) {
                            toTurn = id;
                            break;
                        }
                    }
                    if (toTurn != 0) {
                        // An unsaved coupon adopts the target's id, and its super-chance numbers
                        // are added to the target's, since the unsaved coupon itself will never be
                        // written.
                        if (kupon.couponId == 0) {
                            kupon.couponId = toTurn;
                            if (!TextUtils.isEmpty(kupon.superChance)) {
                                appendSuperSzansa(cr, toTurn, kupon.superChance);
                            }
                        }
                        // Any further matches are folded into the target, so one coupon remains
                        // for these draw settings.
                        for (long id : couponIds) {
                            if (toTurn != id) {
                                mergeKupon(cr, toTurn, id);
                            }
                        }
                        // A null bet would fail here. saveKuponZaklad, the only shown caller, can
                        // pass one only when the coupon is unsaved.
                        zaklad.couponId = kupon.couponId;
                        saveZakladForKupon(cr, kupon, zaklad, args, oldCouponId);
                    } else {
                        if (activity != null) {
                            CommonUtilities.showMessage(activity.getApplicationContext(), activity.getString(2131755254));
                        }
                    }
                }

            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
        } else {
            // If insertKupon returns 0, the bet gets coupon id 0, and saveZakladForKupon then
            // shows a message and returns without saving.
            kupon.couponId = insertKupon(cr, kupon);
            zaklad.couponId = kupon.couponId;
            saveZakladForKupon(cr, kupon, zaklad, args, oldCouponId);
        }
    }

    /**
     * Saves the bet and then, in order: stores it in the fragment's arguments, refreshes the
     * coupon's crossings, cleans up the old coupon, starts the results task, and runs the
     * complement step for gameId 4 (below). The step ends by opening the bet list or the editor.
     */
    public final void saveZakladForKupon(final ContentResolver cr, final Kupon kupon, final KuponZaklad zaklad,
                                         final Bundle args, final long oldCouponId) {
        // A bet without a coupon takes the coupon's id. When both are 0, a message is shown and
        // nothing is written.
        if (zaklad.couponId == 0) {
            if (kupon.couponId == 0) {
                if (activity != null) {
                    CommonUtilities.showMessage(activity.getApplicationContext(), activity.getString(2131755278));
                }
                return;
            }
            zaklad.couponId = kupon.couponId;
        }
        // The returned id is 0 when the insert failed, and the id of the existing bet when the
        // same numbers are already on this coupon.
        zaklad.id = saveZakladRecord(cr, zaklad, true);
        // The saved bet, with its sorted values and id, goes back to the current screen's
        // arguments.
        if (fragment != null && fragment.getArguments() != null) {
            fragment.getArguments().putParcelable("zaklad", zaklad);
        }
        // For example, a coupon with 6 crossings and a 7-number bet makes GlobalDAO recount
        // crossings from the stored bets, and the updated coupon is put back into the arguments.
        if (kupon.crossings != zaklad.getValues().length && kupon.couponId != 0) {
            kupon.crossings = GlobalDAO.updateKuponSkreslenia(cr, kupon.couponId);
            if (fragment != null && fragment.getArguments() != null) {
                fragment.getArguments().putParcelable("kupon", kupon);
            }
        }
        if (oldCouponId != 0) {
            // Stary kupon bez zakładów jest usuwany, w przeciwnym razie przeliczany
            if (GlobalDAO.getKuponZakladIds(cr, oldCouponId).size() == 0) {
                // The coupon the bet moved away from is deleted once it has no bets left.
                cr.delete(MyContentProvider.couponUri, "_id = ?",
                        new String[]{"" + oldCouponId});
            } else {
                // A coupon that still has bets keeps its row, and only its total amount and
                // derived values are recomputed.
                GlobalDAO.updateKuponSumaKwota(activity, cr, oldCouponId, false, null, null, 0.0);
                GlobalDAO.recalculateKupon(cr, GlobalDAO.getKupon(cr, oldCouponId));
            }
        }
        // Results are refreshed only for coupons with both draw dates set.
        if (kupon.gameDate != null && kupon.gameDateTo != null) {
            new UpdateWynikiAsyncTask(new WeakReference<>((ActivityMain) activity)).execute((long) kupon.gameId,
                    kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);
        }

        // Dla gry 4 przy nieparzystej liczbie zakładów dokładamy zakład z pozostałych liczb
        if (kupon.gameId == 4) {
            // An odd bet count, read from the database after this save, offers the complement bet.
            // Without a fragment, or with an even count, the bet list opens.
            if (fragment != null && GlobalDAO.countKuponZaklady(cr, kupon.couponId) % 2 != 0) {
                // With this preference on, the complement is saved without asking. Otherwise a
                // dialog asks.
                if (CommonUtilities.isSettingEnabled(activity, "prefs.list.kaskada_auto_drugi_zaklad")) {
                    final List<String> list = Arrays.asList(zaklad.getValues());
                    // The complement has id 0, the same coupon, options and special values, and
                    // starts with empty values that the loop below fills.
                    KuponZaklad zaklad2 = new KuponZaklad(0, zaklad.couponId, "", zaklad.specialValues, zaklad.plusOption,
                            zaklad.stakeOption, zaklad.numberCount, BigDecimal.ZERO, zaklad.price);

                    Gra gra = GlobalDAO.getGraById(cr, kupon.gameId);
                    StringBuilder value = new StringBuilder(zaklad2.values);
                    boolean comma = false;
                    // For example, valueFrom 1, valueTo 10 and a bet "1,2,3,4,5" give
                    // "6,7,8,9,10". The numbers are matched as text, so "05" in the bet would not
                    // exclude 5.
                    for (int i = gra.valueFrom; i <= gra.valueTo; i++) {
                        if (!list.contains("" + i)) {
                            value.append(comma ? "," : "").append(i);
                            comma = true;
                        }
                    }
                    zaklad2.values = value.toString();

                    // The recursive call saves the complement, unless it is already on the coupon or
                    // the bet was not saved, and runs the parity check again with it counted.
                    if (zaklad.id != 0 && GlobalDAO.findKuponZakladId(cr, zaklad2.values, zaklad2.specialValues,
                            zaklad2.couponId, zaklad2.id) == null) {
                        // Termination: with 3 bets the complement makes 4, the next parity check
                        // finds an even count, and the bet list opens. If the complement already
                        // exists, or this bet was not saved, the else branch navigates instead.
                        saveZakladForKupon(cr, kupon, zaklad2, args, oldCouponId);
                    } else {
                        // Reached when the complement would be a duplicate or this bet has no id.
                        // The list opens without another save.
                        showKuponZaklady(kupon.couponId, args);
                    }
                } else {
                    // autoDismiss(false) keeps the dialog open after a button press, so each
                    // callback dismisses it itself. The dialog uses the fragment's activity rather
                    // than the activity field.
                    new MaterialDialog.Builder(fragment.getActivity())
                        .title(2131755259)
                        .content(2131755273)
                        .positiveText(2131755388)
                        .negativeText(2131755387)
                        .cancelable(false)
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                final List<String> list = Arrays.asList(zaklad.getValues());
                                KuponZaklad zaklad2 = new KuponZaklad(0, zaklad.couponId, "", zaklad.specialValues,
                                        zaklad.plusOption, zaklad.stakeOption, zaklad.numberCount, BigDecimal.ZERO, zaklad.price);

                                Gra gra = GlobalDAO.getGraById(cr, kupon.gameId);
                                StringBuilder value = new StringBuilder(zaklad2.values);
                                boolean comma = false;
                                for (int i = gra.valueFrom; i <= gra.valueTo; i++) {
                                    if (!list.contains("" + i)) {
                                        value.append(comma ? "," : "").append(i);
                                        comma = true;
                                    }
                                }
                                zaklad2.values = value.toString();
                                dialog.dismiss();
                                // The positive answer builds the same complement as the automatic
                                // branch and saves it through the same recursive call. Unlike that
                                // branch, it skips the duplicate check done before saving;
                                // saveZakladRecord still applies its own check.
                                saveZakladForKupon(cr, kupon, zaklad2, args, oldCouponId);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // The arguments may be null; putKuponGraArgs skips a null Bundle.
                                Bundle arguments = fragment.getArguments();
                                putKuponGraArgs(arguments, kupon, GlobalDAO.getGraById(cr, kupon.gameId));
                                if (fragment.getArguments() != null) {
                                    // Removing "zaklad" keeps the bet just saved out of the
                                    // editor's arguments.
                                    fragment.getArguments().remove("zaklad");
                                }
                                // The editor opens for a further bet on the same coupon, with the
                                // game upgraded to GraWithLogo by showKuponZakladEdycja.
                                showKuponZakladEdycja(fragment.getArguments());
                                if (activity != null && !activity.isFinishing()) {
                                    CommonUtilities.showMessage(activity, activity.getString(2131755686));
                                }
                            }
                        }).show();
                }
            } else {
                showKuponZaklady(kupon.couponId, args);
            }
        } else {
            showKuponZaklady(kupon.couponId, args);
        }
    }

    /**
     * Deletes one bet by its row URI, then recomputes the owning coupon's total amount and derived
     * values through GlobalDAO.
     */
    public void deleteZaklad(KuponZaklad zaklad) {
        if (activity != null) {
            // The bet URI is built by appending the id as a path segment, as deleteKupon does for
            // coupons.
            Uri deleteUri = Uri.parse(MyContentProvider.couponBetUri + "/" + zaklad.id);
            activity.getContentResolver().delete(deleteUri, null, null);
            // Recalculation uses zaklad.couponId, so the object must still carry the coupon id
            // after the row is gone.
            GlobalDAO.updateKuponSumaKwota(activity, activity.getContentResolver(), zaklad.couponId, false, null, null, 0.0);
            GlobalDAO.recalculateKupon(activity.getContentResolver(), GlobalDAO.getKupon(activity.getContentResolver(), zaklad.couponId));
        }
    }

    /**
     * The message is formatted with the fixed date held in CommonVariables.calendarApril2014.
     */
    public void showDateConfirm(MaterialDialog.SingleButtonCallback positive) {
        if (activity != null) {
            showDialogMessage(2131755259, activity.getString(2131755076, CommonUtilities.formatDateShort(
                    CommonVariables.calendarApril2014.getTime()
            )), positive, null);
        }
    }

    /**
     * Unlike buildDialog, this builder shows both a positive and a negative label, but only the
     * positive button gets a callback.
     */
    public void showDateDialog(MaterialDialog.SingleButtonCallback positive, @NonNull Date date) {
        if (activity != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(2131755063)
                    .content(activity.getString(2131755064, CommonVariables.dateTimeFormat.format(date)))
                    .cancelable(false)
                    .positiveText(2131755388)
                    .negativeText(2131755387)
                    .iconRes(android.R.drawable.ic_dialog_alert)
                    .onPositive(positive);
            if (!activity.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * The title resource is fixed, and the caller supplies the text and both callbacks.
     */
    public void showTextDialog(String message, MaterialDialog.SingleButtonCallback positive, MaterialDialog.SingleButtonCallback negative) {
        showDialogMessage(2131755259, message, positive, negative);
    }

    /**
     * Both callbacks are null, so buildDialog shows a single button with no handler attached.
     */
    public void showDateMessage(Date date) {
        if (activity != null) {
            showDialogMessage(2131755259, activity.getString(2131755076,
                    CommonUtilities.formatDateShort(date)), null, null);
        }
    }

    /**
     * The message resource takes two arguments: the short formatted date and the name.
     */
    public void showDateTextMessage(Date date, String name) {
        if (activity != null) {
            showDialogMessage(2131755259, activity.getString(2131755077,
                    CommonUtilities.formatDateShort(date), name), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }, null);
        }
    }

    /**
     * Deletes the coupon's stored results (the evaluations of its bets) and then the coupon row.
     */
    public void deleteKupon(long id) {
        if (activity != null) {
            ContentResolver cr = activity.getContentResolver();
            // Results are deleted before the coupon row, following the order given above.
            GlobalDAO.deleteKuponZaklady(cr, id);
            Uri uri = Uri.parse(MyContentProvider.couponUri + "/" + id);
            cr.delete(uri, null, null);
        }
    }

    /**
     * Uses the same fixed date as showDateConfirm.
     */
    public void showDateMessage() {
        showDateMessage(CommonVariables.calendarApril2014.getTime());
    }

    /**
     * Returns ids of stored coupons with the same game, draw date, game count, plus and stake
     * options and, when set, crossings, excluding the coupon's own id. The result is empty for a
     * null coupon, an unknown game or an undated coupon.
     */
    public long[] findKuponIds(ContentResolver cr, Kupon kupon, Gra gra) {
        long[] couponIds = new long[0];
        if (kupon == null) {
            return couponIds;
        }
        // The game is reloaded when none is given or it belongs to another game, so the plus and
        // stake rules come from the coupon's game. Game id 0 shows a message and returns no ids.
        if (gra == null || (gra != null && gra.id != kupon.gameId)) {
            if (kupon.gameId != 0) {
                gra = GlobalDAO.getGraById(cr, kupon.gameId);
            } else {
                if (activity != null) {
                    CommonUtilities.showMessage(activity.getApplicationContext(), activity.getString(2131755277));
                }
                return couponIds;
            }
        }
        // A coupon without a draw date never matches anything.
        if (kupon.gameDate != null) {
            List<Long> ids;
            // Options the game does not have are compared as -1, which updateKupon writes for
            // them. Crossings of 0 are passed as null rather than 0.
            Long[] idsLong = GlobalDAO.findKuponZakladIds(cr, gra.id, kupon.gameDate.getTime(), kupon.gameCount,
                    (gra.plus ? kupon.plusOption : -1), (!TextUtils.isEmpty(gra.stakeList) ? kupon.stakeOption : -1),
                    (kupon.crossings > 0 ? kupon.crossings : null));
            if (idsLong.length > 0) {
                // The coupon's own row would always match itself, so it is removed. For example,
                // for coupon 12 a lookup returning [12, 15] gives [15].
                if (kupon.couponId != 0) {
                    ids = new ArrayList<>();
                    for (long id : idsLong) {
                        if (kupon.couponId != id) {
                            ids.add(id);
                        }
                    }
                } else {
                    // For an unsaved coupon nothing needs removing, and the boxed ids are unboxed
                    // into the long array below.
                    ids = Arrays.asList(idsLong);
                }
                couponIds = new long[ids.size()];
                int pos = 0;
                for (long id : ids) {
                    couponIds[pos] = id;
                    pos++;
                }
            }
        }
        return couponIds;
    }

    /**
     * Saves one bet row and returns its id, or 0 when the insert fails. Values are sorted and
     * written back to the bet first. When the same numbers already exist on the coupon, the
     * existing id is returned and nothing is written.
     */
    public long saveZakladRecord(ContentResolver cr, KuponZaklad zaklad, boolean recalculateKupon) {
        final String[] zaklady = zaklad.getValues();
        if (zaklady != null) {
            // Sorting compares the numbers as integers, so every value must parse with
            // Integer.valueOf. For example, "12,3,7" becomes "3,7,12".
            Arrays.sort(zaklady, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                }
            });
        }
        final String[] zakladySpecial = zaklad.getSpecialValues();
        if (zakladySpecial != null) {
            Arrays.sort(zakladySpecial, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                }
            });
        }
        zaklad.values = (zaklady != null ? TextUtils.join(",", zaklady) : null);
        zaklad.specialValues = (zakladySpecial != null ? TextUtils.join(",", zakladySpecial) : null);
        // The duplicate check uses the sorted strings and excludes the bet's own id, so re-saving
        // an unchanged bet is not reported as a duplicate of itself.
        Long idValue = GlobalDAO.findKuponZakladId(cr, zaklad.values, zaklad.specialValues, zaklad.couponId, zaklad.id);
        long zakladId;
        // A duplicate reuses the existing row's id and only shows a message. A failure to show it
        // is logged and ignored.
        if (idValue != null) {
            zakladId = idValue;
            if (activity != null && !activity.isFinishing()) {
                try {
                    CommonUtilities.showMessage(activity, activity.getString(2131755730));
                } catch (Exception e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("kupon_id", zaklad.couponId);
            values.put("wartosc", (zaklady != null ? TextUtils.join(",", zaklady) : null));
            values.put("wartosc_special", (zakladySpecial != null ? TextUtils.join(",", zakladySpecial) : null));
            // A saved or changed bet starts with a total amount of 0. The price falls back to 0
            // when unset.
            values.put("suma_kwota", 0);
            values.put("zaklad_cena", (zaklad.price != null ? zaklad.price.doubleValue() : 0d));
            // Id 0 means a new row; any other id updates that row.
            if (zaklad.id == 0) {
                Uri newUri = null;
                try {
                    newUri = cr.insert(MyContentProvider.couponBetUri, values);
                    if (recalculateKupon) {
                        GlobalDAO.recalculateKupon(cr, GlobalDAO.getKupon(cr, zaklad.couponId));
                    }
                } catch (SQLiteConstraintException sqlex) {
                    // A constraint violation is logged and reported, and the returned id stays 0,
                    // so callers see the bet as unsaved.
                    Log.e(TAG, sqlex.getLocalizedMessage());
                    if (activity != null) {
                        try {
                            CommonUtilities.showMessage(activity, activity.getString(2131755533));
                        } catch (Exception e) {
                            Log.d(TAG, e.getLocalizedMessage());
                        }
                    }
                }
                // The new id is parsed from the returned row URI.
                if (newUri != null) {
                    zakladId = ContentUris.parseId(newUri);
                } else {
                    zakladId = 0;
                }
            } else {
                // After an update, the coupon is recalculated if requested.
                cr.update(MyContentProvider.couponBetUri, values, "_id = ?", new String[]{"" + zaklad.id});
                if (recalculateKupon) {
                    GlobalDAO.recalculateKupon(cr, GlobalDAO.getKupon(cr, zaklad.couponId));
                }
                // The bet's stored results are deleted, since its numbers may have changed.
                cr.delete(MyContentProvider.resultBetUri, "kupon_zaklad_id = ?", new String[]{"" + zaklad.id});
                zakladId = zaklad.id;
            }
        }
        return zakladId;
    }

    /**
     * Moves every bet of coupon id to coupon from, merges id's super-chance numbers into from,
     * deletes coupon id, then recalculates from and restarts its results. Here from is the coupon
     * that survives.
     */
    public final void mergeKupon(ContentResolver cr, long from, long id) {
        // Locks only this workflow instance, so it serialises merges started through the same
        // object.
        synchronized (this) {
            ContentValues valuesLink = new ContentValues();
            valuesLink.put("kupon_id", from);
            // Bets are relinked before the crossings recount, so the recount sees them.
            cr.update(MyContentProvider.couponBetUri, valuesLink,
                    "kupon_id = ?", new String[]{"" + id});
            GlobalDAO.updateKuponSkreslenia(cr, from);

            // The super-chance list is read before the source row is deleted below, since it
            // cannot be read afterwards.
            String superchance = GlobalDAO.getSuperSzansa(cr, id);
            appendSuperSzansa(cr, from, superchance);
            cr.delete(MyContentProvider.couponUri, "_id = ?",
                    new String[]{"" + id});
            Kupon kupon = GlobalDAO.getKupon(cr, from);
            GlobalDAO.recalculateKupon(cr, kupon);
            // The target's old results are dropped, because its bet set changed. The task below
            // recomputes them for dated coupons.
            GlobalDAO.deleteKuponZaklady(cr, from);
            if (kupon.gameDate != null && kupon.gameDateTo != null) {
                new UpdateWynikiAsyncTask(new WeakReference<>((ActivityMain) activity)).execute((long) kupon.gameId,
                        kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);
            }
        }
    }

    /**
     * An empty list leaves the coupon unchanged. Otherwise it is joined with the stored one,
     * sorted as text and written. Duplicates are kept: for example, "3,7" added to "5,3" stores
     * "3,3,5,7".
     */
    public static void appendSuperSzansa(ContentResolver cr, long couponId, String superchance) {
        if (!TextUtils.isEmpty(superchance)) {
            String existing = GlobalDAO.getSuperSzansa(cr, couponId);
            if (!TextUtils.isEmpty(existing)) {
                // The new numbers come first, but the sort below decides the final order.
                String merge = superchance + "," + existing;
                final ArrayList<String> list = new ArrayList<>(Arrays.asList(TextUtils.split(merge, ",")));
                // Text order, as in insertKupon, so "10" sorts before "3".
                Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
                superchance = TextUtils.join(",", list);
            }
            ContentValues values = new ContentValues();
            values.put("super_szansa", superchance);
            cr.update(MyContentProvider.couponUri, values,
                    "_id = ?",
                    new String[]{"" + couponId});
        }
    }

    /**
     * Stores the coupon, game, ids and draw dates in the current fragment's arguments. More than
     * one id opens draw selection; zero or one goes straight to navigateAfterKupon.
     */
    public void processKuponResults(@NonNull Kupon kupon, Gra gra, long[] couponIds, final String[] datesStrings, boolean tryOCR, boolean generujSystemZaklady) {
        if (fragment != null) {
            Bundle arguments = fragment.getArguments();
            putKuponGraArgs(arguments, kupon, gra);
            if (fragment.getArguments() != null) {
                fragment.getArguments().putLongArray("data_losowania_int_array", couponIds);
                fragment.getArguments().putStringArray("data_losowania_array", datesStrings);
            }
        }
        // Only the array length picks the path. For example, two ids open the draw-selection
        // screen with the generujSystemZaklady flag set.
        if (couponIds.length > 1) {
            Bundle args = (fragment != null && fragment.getArguments() != null) ? fragment.getArguments() : new Bundle();
            args.putBoolean("generujSystemZaklady", generujSystemZaklady);
            showKuponNowyLosowanie(args);
        } else {
            navigateAfterKupon(kupon, gra, tryOCR, generujSystemZaklady);
        }
    }

    /**
     * Writes caller, coupon and game into an existing Bundle. A null Bundle is ignored.
     */
    public final void putKuponGraArgs(@Nullable Bundle arguments, @NonNull Kupon kupon, Gra gra) {
        if (arguments != null) {
            arguments.putString("caller", fragment != null ? fragment.getTag() : "");
            arguments.putParcelable("kupon", kupon);
            arguments.putParcelable("gra", gra);
        }
    }

    /**
     * Chooses the next screen after a coupon is prepared: system bet generation, saving (after
     * OCR), or the bet editor. Without a current fragment it does nothing.
     */
    public final void navigateAfterKupon(@NonNull Kupon kupon, Gra gra, boolean tryOCR, boolean generateSystemOnly) {
        if (fragment != null) {
            Bundle args = fragment.getArguments();

            putKuponGraArgs(args, kupon, gra);
            // Generation has priority, so tryOCR is ignored when generateSystemOnly is true.
            if (generateSystemOnly) {
                showGenerujSystemZaklady(fragment.getArguments());
            } else {
                if (tryOCR) {
                    saveKupon(kupon, gra, fragment.getArguments());
                } else {
                    showKuponZakladEdycja(fragment.getArguments());
                }
            }
        }
    }

    /**
     * Has the same effect as setFragment2.
     */
    public final void setFragment(Fragment fragment) {
        setFragment2(fragment);
    }

    public OnHeadlineSelectedListener getListener() {
        return listener;
    }

    /**
     * The two callbacks become the positive and negative buttons, with the default positive label.
     */
    public final void showSaveDialog(final MaterialDialog.SingleButtonCallback positive, final MaterialDialog.SingleButtonCallback negative) {
        showDialogResourcesWithDefault(2131755259, 2131755267, positive, negative);
    }

    public void showOptionDialog(MaterialDialog.SingleButtonCallback positive) {
        showDialogResourcesWithDefault(2131755668, 2131755670, positive, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Needs both coupon and game; otherwise a message is shown instead of the dialog. The text
     * depends on the game's minimum crossings.
     */
    public void showKuponDetails(@Nullable final Kupon kupon, @Nullable Gra gra, @Nullable final Bundle args) {
        if (activity != null) {
            if (kupon == null || gra == null) {
                CommonUtilities.showMessage(activity, activity.getString(2131755720));
                return;
            }
            StringBuilder message = new StringBuilder();
            // A minimum of 1 uses a fixed text. Otherwise the minimum is formatted into a second
            // resource.
            if (gra.typesMin == 1) {
                message.append(activity.getString(2131755721));
            } else {
                message.append(activity.getString(2131755722, gra.typesMin));
            }
            buildDialog(2131755720, message.toString(), 2131755386, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // The positive button navigates only when args were given: a stored coupon
                    // opens its bets, an unsaved one opens the coupon list.
                    if (args != null) {
                        if (kupon.couponId != 0) {
                            showKuponZaklady(kupon.couponId, null);
                        } else {
                            showKuponyWithBackStack();
                        }
                    }
                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
        }
    }

    public void showConfirmDialog(MaterialDialog.SingleButtonCallback positive) {
        showDialogResourcesWithDefault(2131755382, 2131755383, positive, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    public void showWarningDialog(MaterialDialog.SingleButtonCallback positive) {
        showDialogResourcesWithDefault(2131755671, 2131755672, positive, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    public void showCancelableDialog(MaterialDialog.SingleButtonCallback positive) {
        showDialogResources(2131755259, 2131755180, positive, null);
    }

    /**
     * Same as showDialogResources, except that the positive button gets the default label resource
     * used by the other confirm dialogs.
     */
    public final void showDialogResourcesWithDefault(int title, int message, MaterialDialog.SingleButtonCallback positive,
                                               MaterialDialog.SingleButtonCallback negative) {
        if (activity != null) {
            buildDialog(title, activity.getString(message), 2131755386, positive, negative);
        }
    }

    public void showYesNoDialog(MaterialDialog.SingleButtonCallback positive, MaterialDialog.SingleButtonCallback negative) {
        showDialogResourcesWithDefault(2131755402, 2131755403, positive, negative);
    }

    /**
     * Resolves the message resource and builds the dialog with another positive label resource,
     * the one showDialogMessage also uses.
     */
    public void showDialogResources(int title, int message, MaterialDialog.SingleButtonCallback positive,
                                    MaterialDialog.SingleButtonCallback negative) {
        if (activity != null) {
            buildDialog(title, activity.getString(message), 2131755099, positive, negative);
        }
    }

    /**
     * Builds its own dialog with both labels, without the icon and title colour buildDialog adds.
     */
    public void showQuestionDialog(int title, String message, MaterialDialog.SingleButtonCallback positive,
                                   MaterialDialog.SingleButtonCallback negative) {
        if (activity != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(message)
                    .cancelable(false)
                    .positiveText(2131755388)
                    .negativeText(2131755387)
                    .onPositive(positive)
                    .onNegative(negative);
            if (!activity.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * No activity check is needed here, because buildDialog performs it.
     */
    public final void showDialogMessage(int title, String message, MaterialDialog.SingleButtonCallback positive,
                                   MaterialDialog.SingleButtonCallback negative) {
        buildDialog(title, message, 2131755099, positive, negative);
    }

    /**
     * Used by saveKupon and processZaklad to ask about merging with a matching coupon.
     */
    public void showTwoButtonDialog(MaterialDialog.SingleButtonCallback positive,
                                    MaterialDialog.SingleButtonCallback negative) {
        showDialogResourcesWithDefault(2131755727,
                2131755729, positive, negative);
    }

    /**
     * Same title resource as showWarningDialog, but with caller-supplied text.
     */
    public void showTitledDialog(MaterialDialog.SingleButtonCallback positive,
                                 MaterialDialog.SingleButtonCallback negative, String message) {
        buildDialog(2131755671, message, 2131755386, positive, negative);
    }

    /**
     * Shared builder for most dialogs: non-cancelable, white title, alert icon, and the given
     * positive label. It is not shown when the activity is finishing.
     */
    public final void buildDialog(int title, String message, int positiveTitle, MaterialDialog.SingleButtonCallback positive,
                             MaterialDialog.SingleButtonCallback negative) {
        if (activity != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(title)
                    .titleColorRes(android.R.color.white)
                    .content(message)
                    .cancelable(false)
                    .iconRes(android.R.drawable.ic_dialog_alert)
                    .positiveText(positiveTitle);
            // A null positive still shows the button, but with no handler attached.
            if (positive != null) {
                builder.onPositive(positive);
            }
            // The negative button exists only when a callback is given, so passing null gives a
            // one-button dialog.
            if (negative != null) {
                builder.negativeText(2131755384).onNegative(negative);
            }
            // Showing a dialog for a finishing activity is skipped.
            if (!activity.isFinishing()) {
                builder.show();
            }
        }

    }

    /**
     * Opens the scan screen for a game after a photo. graId 0 or -1 means no game, and a null
     * photoPath is treated as storage being unavailable.
     */
    public void handlePhotoTaken(int graId, String photoPath) {
        if (activity != null && !activity.isFinishing()) {
            // Both 0 and -1 mean no game chosen, and only a message is shown.
            if (graId == 0 || graId == -1) {
                CommonUtilities.showMessage(activity.getApplicationContext(), activity.getString(2131755277));
            } else if (photoPath != null) {
                // The file name is appended directly, so photoPath must end with a separator. An
                // existing file of that name is deleted before the scan starts.
                String imagePath = photoPath + "gramwlotka_taken_photo.jpg";
                File imageFile = new File(imagePath);
                if (imageFile.exists() && imageFile.isFile()) {
                    if (imageFile.delete()) {
                        Log.d(TAG, "Plik usunięty: " + imagePath);
                    }
                }

                Bundle extras = new Bundle();
                extras.putString("caller", TAG);
                extras.putParcelable("gra", GlobalDAO.getGraById(activity.getContentResolver(), graId));
                extras.putBoolean("photo_taken", false);
                Fragment fragment = Fragment.instantiate(activity, FragmentReadOCR.class.getName(), extras);
                // The replace goes through the activity's workflow rather than this instance.
                // Without one, an error message is shown instead.
                if (listener.getWorkflow() != null) {
                    listener.getWorkflow().replaceFragment(activity.getSupportFragmentManager(), fragment, true, "FRAGMENT_READ_OCR");
                } else {
                    CommonUtilities.showMessage(activity, activity.getString(2131755533));
                }
            } else {
                // A null path ends here with a message and a log entry.
                Log.e(TAG, "External storage is unavailable");
                CommonUtilities.showMessage(activity.getApplicationContext(), activity.getString(2131755178));
            }
        }
    }

    /**
     * Opens a new scan of the same game, as handlePhotoTaken does; the new scan screen opens the
     * camera again.
     */
    public void restartScan(Gra gra) {
        if (activity != null && !activity.isFinishing()) {
            Bundle extras = new Bundle();
            extras.putString("caller", TAG);
            extras.putParcelable("gra", gra);
            extras.putBoolean("photo_taken", false);
            Fragment scan = Fragment.instantiate(activity, FragmentReadOCR.class.getName(), extras);
            // The entry is named FRAGMENT_READ_OCR, which goBack(Bundle) pops when leaving the
            // scan.
            replaceFragment(activity.getSupportFragmentManager(), scan, true, "FRAGMENT_READ_OCR");
        }
    }

    /**
     * Ends the scan flow on the coupon list, where the coupon saved by the scan is listed.
     */
    public void finishScan() {
        // Added to the back stack, so back from the list returns to the scan flow's previous
        // entry.
        showKupony(true);
    }

    /**
     * Opens system bet generation, first upgrading a plain Gra in the Bundle to GraWithLogo by id.
     */
    public final void showGenerujSystemZaklady(Bundle args) {
        if (activity != null) {
            if (args != null) {
                Gra gra = args.getParcelable("gra");
                if (gra == null || gra instanceof GraWithLogo) {
                    //Ignorujemy i używamy zserializowanej gry
                } else {
                    gra = GlobalDAO.getGraWithLogo(activity.getContentResolver(), gra.id);
                    args.putParcelable("gra", gra);
                }
            }
            Fragment fragment = Fragment.instantiate(activity, FragmentGenerujSystemZakladyForm.class.getName(), args);
            fragment.setArguments(args);
            replaceFragment(activity.getSupportFragmentManager(), fragment, true, "FRAGMENT_GENERUJ_SYSTEM_ZAKLADY_FORM");
        }
    }

    /**
     * Puts the fragment into R.id.frame_container under tag and, if asked, records a back-stack
     * entry with the same name. A null manager does nothing.
     */
    public void replaceFragment(FragmentManager manager, Fragment subject, boolean addToBackStack, String tag) {
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            // replace removes whatever fragment is in the container, so only one screen is shown
            // at a time.
            transaction.replace(R.id.frame_container, subject, tag);
            if (addToBackStack) {
                // Naming the entry after the tag lets popBackStack("FRAGMENT_READ_OCR", ...) in
                // goBack(Bundle) find scan entries.
                transaction.addToBackStack(tag);
            }
            try {
                transaction.commit();
                // Executing at once makes the switch synchronous, and also runs any pops queued
                // earlier, as in goBack(Bundle).
                manager.executePendingTransactions();
            } catch (IllegalStateException lifecycleEx) {
                // commit throws IllegalStateException after the activity has saved its state. The
                // error is logged, and the screen stays unchanged.
                Log.w(TAG, lifecycleEx.getLocalizedMessage());
                lifecycleEx.printStackTrace();
            }
        }
    }

    /**
     * May be set to null; the navigation methods then use an empty or activity-based caller, and
     * no arguments are written back.
     */
    public final void setFragment2(@Nullable Fragment fragment) {
        this.fragment = fragment;
    }

}
