/*
 * Edits one bet (KuponZaklad) on a lottery coupon. It resolves the game and coupon from the
 * arguments, then builds a main number grid and, where the game has them, a special number grid
 * from the game's value ranges and the bet's stored values. The user picks numbers by tapping, by
 * random generation (the button or shaking the phone) or by speech dictation. Selections live in
 * the two adapters until saveBet copies them into mZaklad, which the save button hands to the
 * workflow. onCreateView resolves the arguments and creates the holder before binding views, and
 * onActivityCreated then builds the grids.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.KuponAdapter;
import com.pl.kstelm.gramwlotka.adapter.KuponExtraAdapter;
import com.pl.kstelm.gramwlotka.listener.ShakeEventListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.GridObject;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import icepick.State;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class FragmentZakladEdycja extends DefaultFragment {
    public final static String   TAG          = FragmentZakladEdycja.class.getSimpleName();

    /**
     * String resource used as the title when the game has no name.
     */
    public final         int      defaultTitle = R.string.zaklad;
    @State
    @Nullable
    public               Kupon    mKupon       = null;
    @State @Nullable public GraWithLogo       mGra         = null;
    @State @Nullable public KuponZaklad       mZaklad      = null;
    /**
     * Grid items for the main and special numbers, created anew on every loadContent call.
     */
    @State @Nullable public ArrayList<GridObject> mLiczby      = null;
    @State @Nullable public ArrayList<GridObject> mLiczbySpecial = null;

    /**
     * Both adapters are replaced by loadContent. extraAdapter is only created for a game with
     * special numbers.
     */
    @Nullable public KuponAdapter      adapter;
    @Nullable public KuponExtraAdapter extraAdapter;
    /**
     * Taken from the listener in onActivityCreated; when it is null, the save button shows a
     * message instead of saving.
     */
    @Nullable public WorkflowProcess   workflow;
    @Nullable public View              mView            = null;
    /**
     * Winning numbers of the coupon's draw, used to flag grid items. They stay empty unless a
     * dated single-game coupon has a stored result.
     */
    @NonNull public List<String> winningNumbers     = new ArrayList<>();
    @NonNull public List<String> specialWinningNumbers = new ArrayList<>();

    /**
     * The accelerometer listener is registered in onResume and removed in onPause, so shaking
     * generates numbers only while the fragment is resumed.
     */
    @Nullable public SensorManager  sensorManager  = null;
    @Nullable public ShakeEventListener shakeListener;

    /**
     * Cached views of the current layout; bindViews refills it after each inflate.
     */
    @Nullable public KuponZakladEdycjaHolder holder        = null;

    public FragmentZakladEdycja() {

    }

    /**
     * Disables only the two grids and the save and generate buttons; the dictate button keeps its
     * handler.
     */
    public final void disableButtons() {
        if (holder != null) {
            holder.couponGrid.setEnabled(false);
            if (holder.couponGridSpecial != null) {
                holder.couponGridSpecial.setEnabled(false);
            }
            holder.saveButton.setEnabled(false);
            holder.generateButton.setEnabled(false);
        }
    }

    public final void generateNumbers() {
        // Game 3 with no crossing count set lets the user choose how many numbers to draw. For
        // example, typesMin 1 and typesMax 10 list "1" to "10", with "10", the last item,
        // preselected.
        if (adapter != null && mGra != null && mKupon != null && mKupon.crossings == 0 && mKupon.gameId == 3) {
            List<String> alist = new ArrayList<>();
            for(int i = mGra.typesMin; i <= mGra.typesMax; i++) {
                alist.add(i+"");
            }
            MaterialDialog dialog = null;
            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.title_choice)
                    .content(getString(R.string.content_typy_min_max, mGra.typesMin, mGra.typesMax))
                    .cancelable(false)
                    .items(alist.toArray(new CharSequence[alist.size()]))
                    .itemsCallbackSingleChoice(alist.size() > 0 ? alist.size()-1 : 0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // A null text becomes an empty string, which selectNumber fails to
                            // parse and ignores.
                            final String item = text != null ? text.toString() : "";
                            selectNumber(item);
                            return true; // allow selection
                        }
                    })
                    .positiveText(R.string.choice_generate);

            dialog = mBuilder.build();
            dialog.show();
        } else if (adapter != null && mGra != null) {
            // Otherwise it draws as many numbers as the coupon's crossings, or the game's
            // typesCount when there is no coupon or crossings is zero or less.
            int limit = mKupon != null && mKupon.crossings > 0 ? mKupon.crossings : mGra.typesCount;
            pickNumbers(limit);
        }
    }

    /**
     * Resolves the coupon, game and bet from the fragment arguments. A plain Gra is replaced by a
     * GraWithLogo looked up by its id. With no game argument, the coupon's non-zero gameId is
     * looked up instead. mGra stays null when neither is available.
     */
    public final void loadArguments() {
        mKupon = getArguments().getParcelable("kupon");

        final Gra gra = getArguments().getParcelable("gra");
        if (gra != null) {
            if (gra instanceof GraWithLogo) {
                mGra = (GraWithLogo)gra;
            }
            else {
                mGra = GlobalDAO.getGraWithLogo(getActivity().getContentResolver(), gra.id);
            }
        }
        else if (mKupon != null && mKupon.gameId != 0) {
            mGra = GlobalDAO.getGraWithLogo(getActivity().getContentResolver(), mKupon.gameId);
        }
        else {
            // no game id, no game argument.
            if (getArguments() != null) {
                final Gra agra = getArguments().getParcelable("gra");
                if (agra != null) {
                    if (agra instanceof GraWithLogo) {
                        mGra = (GraWithLogo)agra;
                    }
                    else {
                        mGra = GlobalDAO.getGraWithLogo(getActivity().getContentResolver(), agra.id);
                    }
                }
            }
        }

        // A missing "zaklad" argument leaves mZaklad null, and loadContent then creates an empty
        // bet.
        mZaklad = getArguments().getParcelable("zaklad");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set title
        if (mGra!=null && !TextUtils.isEmpty(mGra.name)) {
            listener.setTitle(mGra.name);
        } else {
            listener.setTitle(defaultTitle);
        }

        // Shows the zapisywanie text for a coupon with a non-zero couponId and the generowanie
        // text otherwise.
        listener.showText(getString(mKupon != null && mKupon.couponId != 0 ? R.string.zapisywanie : R.string.generowanie));

        // An entry under "zaklad" in the saved state replaces the bet read from the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("zaklad")) {
            mZaklad = savedInstanceState.getParcelable("zaklad");
        }

        if (mZaklad != null) {
            onViewReady(null);
        }

        // Builds both grids; this relies on the arguments and holder views already set up in
        // onCreateView.
        loadContent();

        workflow = listener.getWorkflow();
        if (workflow != null) {
            workflow.setFragment(this);
            if (mKupon == null) {
                // user appeared not from Kupony list. Show list to him.
                workflow.showKupony(false);
            } else {
                if (mKupon.couponId != 0) {
                    // Reloads the coupon by its id. A different id coming back means it could not
                    // be read, so editing is blocked with a message.
                    Kupon tmpKupon = GlobalDAO.getKupon(getActivity().getContentResolver(), mKupon.couponId);
                    if (tmpKupon.couponId != mKupon.couponId) {
                        // sth went wrong while loading kupon with zaklady
                        CommonUtilities.showMessage(getActivity(), getString(R.string.strata_kuponu));
                        disableButtons();
                    }
                }
            }
        }

        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        shakeListener = new ShakeEventListener();
        shakeListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            public void onShake() {
                // Shake generates numbers only when no main number is selected, the game is not id
                // 4, and the main range span is at least typesCount. For values 1 to 49 and
                // typesCount 6, 48 >= 6 passes.
                if (adapter != null && mGra != null && mGra.id != 4 && (mGra.valueTo - mGra.valueFrom >= mGra.typesCount)) {
                    if (FragmentZakladEdycja.this.adapter.getSelectedItems() == null || FragmentZakladEdycja.this.adapter.getSelectedItems().size() == 0) {
                        generateNumbers();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mGra != null) {
            switch (requestCode) {
                case 2001: {
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (matches!=null) {
                            String dictated = matches.get(0);
                            Log.i(TAG, "Podyktowane: " + dictated);
                            if (!TextUtils.isEmpty(dictated)) {
                                String[] values = TextUtils.split(dictated, " ");
                                // check if numbers are in range:
                                int fieldsCount = values.length;
                                LinkedList<Integer> numberValues = new LinkedList<>();
                                for (int i = 0; i < fieldsCount; i++) {
                                    try {
                                        // Writing each token back from its parsed value turns
                                        // forms such as "07" into "7", so they compare equal to
                                        // grid item names below. Any non-numeric token aborts with
                                        // a message.
                                        numberValues.add(i, Integer.parseInt(values[i]));
                                        values[i] = ""+numberValues.get(i);
                                    } catch (NumberFormatException nfe) {
                                        CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(R.string.invalid_number));
                                        return;
                                    }
                                }
                                Log.i(TAG, "Odczytane: " + TextUtils.join(", ", values));

                                if (fieldsCount > 0) {
                                    if (mGra.specialTypesCount > 0) {
                                        // maybe first or last?
                                        List<Integer> specialValues = new ArrayList<>();
                                        // Game 6 takes the first dictated number as its special
                                        // number; other games take up to specialTypesCount from
                                        // the end. For example, "3 15 22 40 44 7 9" with two
                                        // specials gives specials 9 and 7 and main numbers 3, 15,
                                        // 22, 40 and 44.
                                        if (mGra.id == 6) { // first, rest last
                                            specialValues.add(numberValues.removeFirst());
                                        } else {
                                            for (int i = 0; i < mGra.specialTypesCount; i++) {
                                                if (numberValues.isEmpty()) {
                                                    break;
                                                }
                                                specialValues.add(numberValues.removeLast());
                                            }
                                        }

                                        if (!specialValues.isEmpty() && holder != null) {
                                            for (Integer i : specialValues) {
                                                // Any special number outside specialValueFrom to
                                                // specialValueTo aborts the whole dictation. This
                                                // early return, like the others here, also skips the
                                                // super call at the end.
                                                if (!(i >= mGra.specialValueFrom && i <= mGra.specialValueTo)) {
                                                    CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(R.string.invalid_number));
                                                    return;
                                                }
                                            }

                                            //TODO: aktualize view
                                        }
                                    }

                                    // main numbers
                                    for (Integer i : numberValues) {
                                        // Every remaining main number must lie within valueFrom to
                                        // valueTo, or nothing is selected.
                                        if (!(i >= mGra.valueFrom && i <= mGra.valueTo)) {
                                            CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(R.string.invalid_number));
                                            return;
                                        }
                                    }

                                    //TODO: aktualize view
                                }

                                // Built from the dictated main numbers, without those taken as
                                // special. Tokens that are not main grid item names are dropped
                                // below.
                                ArrayList<String> arrayValues = new ArrayList<String>();
                                for (Integer n : numberValues) {
                                    arrayValues.add("" + n);
                                }
                                Log.i(TAG, "Do zaznaczenia: " + TextUtils.join(", ", arrayValues));

                                ArrayList<String> itemNames = adapter != null ? adapter.getItemNames() : new ArrayList<String>();
                                // leave only valid values
                                for (String strval : values) {
                                    if (!itemNames.contains(strval)) {
                                        arrayValues.remove(strval);
                                    }
                                }
                                if (adapter != null) {
                                    adapter.setSelectedItems(arrayValues);

                                    for (int i = 0, l = adapter.getObjects().size(); i < l; i++) {
                                        // Grid item i counts as chosen when the string of i+1 is
                                        // among the values, so matching is by 1-based position,
                                        // not by item label.
                                        adapter.getObjects().get(i).state = arrayValues.contains(""+(i+1)) ? 1 : 0;
                                    }

                                    if (holder != null) {
                                        holder.couponGrid.bindAdapter(adapter);
                                    }
                                }

                                //TODO: add extraAdapter setSelectedItems
                            } else {
                                // An empty first match is reported as a failed recognition.
                                CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(R.string.recognition_failed));
                            }
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Because the instance is retained, the fragment inflates a fresh layout into its own root
        // view and rebuilds the grids.
        ViewGroup parent = (ViewGroup) getView();

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // Selections are read from the old adapters first, because loadContent replaces both
        // adapters.
        ArrayList<String> selectedKuponers = adapter != null ? adapter.getSelectedItems() : new ArrayList<String>();
        ArrayList<String> selectedSpecialKuponers = extraAdapter != null ? extraAdapter.getSelectedItems() : new ArrayList<String>();

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.fragment_zaklad_edycja, parent, false);
        if (view != null && parent != null) {
            // Old children are removed only when both the new view and the root exist; otherwise
            // the new view is still bound below but not attached.
            parent.removeAllViews();
            parent.addView(view);
        }

        mView = view;
        bindViews(view);
        loadContent();

        // restore saved kuponers:
        saveBet(selectedKuponers, selectedSpecialKuponers);

        if (adapter != null) {
            adapter.setSelectedItems(selectedKuponers);

            for (int i = 0, l = adapter.getObjects().size(); i < l; i++) {
                // Uses the same 1-based position matching as the dictation handler.
                adapter.getObjects().get(i).state = selectedKuponers.contains(""+(i+1)) ? 1 : 0;
            }

            if (holder != null) {
                holder.couponGrid.bindAdapter(adapter);
            }
        }

        if (extraAdapter != null) {
            // Applies the captured special selections the same way as the main ones.
            extraAdapter.setSelectedItems(selectedSpecialKuponers);

            for (int i = 0, l = extraAdapter.getObjects().size(); i < l; i++) {
                extraAdapter.getObjects().get(i).state = selectedSpecialKuponers.contains(""+(i+1)) ? 1 : 0;
            }

            if (holder != null) {
                holder.couponGridSpecial.bindAdapter(extraAdapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its fields and adapters, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_zaklad_edycja, container, false);

        setHasOptionsMenu(true);

        // Arguments are resolved here, before onActivityCreated reads mGra and mKupon.
        loadArguments();

        // The holder must exist before bindViews, which does nothing while holder is null.
        holder = new KuponZakladEdycjaHolder();

        bindViews(mView);

        return mView;
    }

    @Override
    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sensorManager != null) {
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        listener.showPageAt(R.layout.help_zaklad_edycja);

        Log.i(TAG, "onResume()");

        // Only a bet that already has a database id is re-read. A different id coming back
        // disables editing, as for the coupon check in onActivityCreated.
        if (mZaklad != null && mZaklad.id != 0) {
            KuponZaklad tmpZaklad = GlobalDAO.getKuponZaklad(getActivity().getContentResolver(), mZaklad.id);
            if (tmpZaklad.id != mZaklad.id) {
                // Poprzedni formularz nie został zapisany. Wczytane zakłady są prawdopodobnie nieprawidłowe.
                CommonUtilities.showMessage(getActivity(), getString(R.string.strata_kuponu));
                disableButtons();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the current grid selections into mZaklad, as a save would, so the retained
        // instance keeps them across rotation. Nothing happens without a bet or a main adapter.
        if (mZaklad != null) {
            // put last selected values into supervisor state:
            if (adapter != null) {
                // simulate new save action on bet to keep change in rotation
                ArrayList<String> kuponers = adapter.getSelectedItems();
                ArrayList<String> kuponersExtra = extraAdapter != null ? extraAdapter.getSelectedItems() : null;

                saveBet(kuponers, kuponersExtra);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_ZAKLAD_EDYCJA");
    }

    /**
     * Parses the count chosen in the dialog and draws that many numbers. Non-numeric text, zero,
     * negative counts or counts above typesMax are ignored.
     */
    public void selectNumber(@Nullable String item) {
        if (item != null) {
            try {
                int selectCount = Integer.parseInt(item);
                if (selectCount > 0 && mGra != null && selectCount <= mGra.typesMax) {
                    pickNumbers(selectCount);
                }
            } catch (NumberFormatException nfe) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final void pickNumbers(int limit) {
        if (mGra != null && adapter != null && holder != null) {
            //we need to generate selected list for provided limit and select values
            ArrayList<String> kuponers = randomNumbers(mGra.valueFrom, mGra.valueTo - mGra.valueFrom, limit);

            adapter.setSelectedItems(kuponers);

            for (int i = 0, l = adapter.getObjects().size(); i < l; i++) {
                int state = kuponers.contains("" + (i+1)) ? 1 : 0;
                adapter.getObjects().get(i).state = state;
                // Unpicked items are disabled, leaving only the drawn numbers enabled.
                adapter.getItem(i).enabled = state == 1;
            }

            holder.couponGrid.bindAdapter(adapter);

            if (mGra.specialTypesCount > 0 && extraAdapter != null) {
                ArrayList<String> kuponers2 = randomNumbers(mGra.specialValueFrom, mGra.specialValueTo - mGra.specialValueFrom, mGra.specialTypesCount);

                extraAdapter.setSelectedItems(kuponers2);

                for (int i = 0, l = extraAdapter.getObjects().size(); i < l; i++) {
                    int state = kuponers2.contains("" + (i+1)) ? 1 : 0;
                    extraAdapter.getObjects().get(i).state = state;
                    extraAdapter.getItem(i).enabled = state == 1;
                }

                holder.couponGridSpecial.bindAdapter(extraAdapter);
            }

            // Vibrates only while isActivityActive reports true. API 26 and above use
            // VibrationEffect; older versions use the duration overload.
            if (isActivityActive()) {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        vibrator.vibrate(300);
                    }
                }
            }
            // Once crossings is set, later generate calls reuse this count and skip the count
            // dialog for game 3, which is shown only when crossings is 0.
            if (mKupon != null && mKupon.crossings < 1) {
                mKupon.crossings = limit;
            }
        }
    }

    @Override
    public void loadContent() {
        // Computed before a default bet is created below, so a newly created empty bet counts as
        // not loaded.
        boolean betLoaded = mZaklad != null && mZaklad.id != 0;

        if (mZaklad == null) {
            // The default bet has empty values and belongs to the current coupon, if there is one.
            mZaklad = new KuponZaklad();
            mZaklad.values = "";
            if (mKupon != null) {
                mZaklad.couponId = mKupon.couponId;
            }
        }

        if (holder != null) {
            if (holder.logoImage != null && mGra != null && mGra.logo != null) {
                // The logo is stored as encoded image bytes and decoded on every call.
                holder.logoImage.setImageBitmap(BitmapFactory.decodeByteArray(mGra.logo, 0, mGra.logo.length));
            }


            if (mKupon != null) {
                holder.drawDate.setText(mKupon.gameDate != null ? CommonUtilities.formatDate(mKupon.gameDate) : "-");
                holder.gamesCount.setText(getString(2131755405, mKupon.gameCount));
                // A zero crossing count hides the crossings row and its label.
                if (mKupon.crossings != 0) {
                    holder.crossedOut.setText(getString(2131755405, mKupon.crossings));
                    holder.crossedOut.setVisibility(View.VISIBLE);
                    holder.crossedOutLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.crossedOut.setVisibility(View.GONE);
                    holder.crossedOutLabel.setVisibility(View.GONE);
                }
            }

            if (mGra != null && mGra.plus) {
                if (mKupon != null) {
                    holder.plus.setText(getString(mKupon.plusOption == 1 ? R.string.czy_val : R.string.nie_val));
                    holder.plus.setVisibility(View.VISIBLE);
                    holder.plusLabel.setVisibility(View.VISIBLE);

                    // Game 6 uses the keno_pow label; other games use czy_z_plusem.
                    holder.plusLabel.setText(mGra.id == 6 ? R.string.keno_pow : R.string.czy_z_plusem);
                }
            } else {
                holder.plus.setVisibility(View.GONE);
                holder.plusLabel.setVisibility(View.GONE);
            }

            if (mGra != null && !TextUtils.isEmpty(mGra.stakeList)) {
                if (mKupon != null) {
                    holder.stake.setText(getString(2131755405, mKupon.stakeOption));
                    holder.stake.setVisibility(View.VISIBLE);
                    holder.stakeLabel.setVisibility(View.VISIBLE);
                }
            } else {
                holder.stake.setVisibility(View.GONE);
                holder.stakeLabel.setVisibility(View.GONE);
            }

            if (mGra != null && mGra.specialTypesCount > 0) {
                // special numbers:
                ArrayList<String> selectedNumbers = new ArrayList<>();

                // winningNumbers:
                if (mGra != null && mKupon != null && mKupon.gameDate != null && mKupon.gameCount == 1 && (mKupon.plusOption <= 0 || mKupon.gameId == 3)) {
                    // Winning numbers are looked up only for a dated coupon with one game and
                    // either no plus option or game id 3. The range query uses the draw time as
                    // both start and end, and only the first result is used.
                    Wynik[] results = GlobalDAO.getWynikiInRange(getActivity().getContentResolver(), mGra.id, mKupon.gameDate.getTime(), mKupon.gameDate.getTime());
                    if (results.length > 0) {
                        specialWinningNumbers = results[0].resultsPlus;
                    }
                }

                mLiczbySpecial = new ArrayList<>();
                // Stored special values are marked as selected items; the other items stay
                // editable only while canChange holds.
                if (betLoaded || (mZaklad != null && !TextUtils.isEmpty(mZaklad.specialValues))) {
                    if (mZaklad != null && mZaklad.getSpecialValues() != null) {
                        ArrayList<String> mValues = new ArrayList<>(Arrays.asList(mZaklad.getSpecialValues()));
                        int selectedAmount = mValues.size();
                        // For specialTypesCount 2, a bet holding only "5" leaves the other items
                        // editable, while a bet holding "5,9" locks them.
                        boolean canChange = selectedAmount > 0 && mGra.specialTypesCount != selectedAmount;
                        for (int i = mGra.specialValueFrom; i <= mGra.specialValueTo; i++) {
                            if (mValues.contains("" + i)) {
                                mLiczbySpecial.add(new GridObject("" + i, 1, true, specialWinningNumbers.contains("" + i)));
                                selectedNumbers.add("" + i);
                            } else {
                                mLiczbySpecial.add(new GridObject("" + i, 0, canChange, specialWinningNumbers.contains("" + i)));
                            }
                        }
                    }
                }
                // Falls back to an unselected, fully editable grid when no stored special values
                // were used.
                if (mLiczbySpecial.isEmpty()) {
                    for (int i = mGra.specialValueFrom; i <= mGra.specialValueTo; i++) {
                        mLiczbySpecial.add(new GridObject("" + i, 0, true, specialWinningNumbers.contains("" + i)));
                    }
                }
                extraAdapter = new KuponExtraAdapter(holder.couponGridSpecial, getActivity(), mLiczbySpecial, mGra, mGra.specialTypesCount, mGra.specialTypesCount, false);

                // A new bet starts with an empty special selection; otherwise the stored numbers
                // found above are selected.
                if (!betLoaded && selectedNumbers.isEmpty()) {
                    // no numbers to select
                    extraAdapter.setSelectedItems(new ArrayList<String>());
                } else {
                    extraAdapter.setSelectedItems(selectedNumbers);
                }
            } else {
                // Games without special numbers hide the special grid.
                if (holder.couponGridSpecial != null) {
                    holder.couponGridSpecial.setVisibility(View.GONE);
                }
            }
        }

        // common:
        ArrayList<String> selectedNumbers = new ArrayList<>();
        if (mGra != null) {
            // winningNumbers:
            if (mGra != null && mKupon != null && mKupon.gameDate != null && mKupon.gameCount == 1 && (mKupon.plusOption <= 0 || mKupon.gameId == 3)) {
                // This is the same lookup as for the special grid, here taking the main results.
                Wynik[] results = GlobalDAO.getWynikiInRange(getActivity().getContentResolver(), mGra.id, mKupon.gameDate.getTime(), mKupon.gameDate.getTime());
                if (results.length > 0) {
                    winningNumbers = results[0].results;
                }
            }

            mLiczby = new ArrayList<>();
            if (betLoaded || (mZaklad != null && !TextUtils.isEmpty(mZaklad.values))) {
                if (mZaklad != null && mZaklad.getValues() != null) {
                    ArrayList<String> mValues = new ArrayList<>(Arrays.asList(mZaklad.getValues()));
                    int selectedAmount = mValues.size();
                    // With crossings 6, six stored numbers lock the rest of the grid, while five
                    // leave it open. With crossings 0, typesMax is the limit instead.
                    boolean canChange = selectedAmount > 0 && ((mKupon.crossings == 0 && mGra.typesMax > selectedAmount) || (mKupon.crossings > 0 && mKupon.crossings > selectedAmount));
                    for (int i = mGra.valueFrom; i <= mGra.valueTo; i++) {
                        if (mValues.contains("" + i)) {
                            mLiczby.add(new GridObject("" + i, 1, true, winningNumbers.contains("" + i)));
                            selectedNumbers.add("" + i);
                        } else {
                            mLiczby.add(new GridObject("" + i, 0, canChange, winningNumbers.contains("" + i)));
                        }
                    }
                }
            }
            // Falls back to an unselected, fully editable grid when there is no stored bet or it
            // has no values.
            if (mLiczby.isEmpty()) {
                for (int i = mGra.valueFrom; i <= mGra.valueTo; i++) {
                    mLiczby.add(new GridObject("" + i, 0, true, winningNumbers.contains("" + i)));
                }
            }
        }

        if (isActivityActive()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (mGra != null) {
                if (!TextUtils.isEmpty(mGra.matrix)) {
                    // matrix holds "columns:rows", for example "7:7". A non-numeric part is logged
                    // and skips the rest of that grid's sizing.
                    String[] rowsAndColumns = mGra.matrix.split(":");
                    try {
                        holder.couponGrid.setColumns(Integer.valueOf(rowsAndColumns[0]));
                        holder.couponGrid.setRows(Integer.valueOf(rowsAndColumns[1]));
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, nfe.getLocalizedMessage());
                    }
                }
                if (!TextUtils.isEmpty(mGra.specialMatrix) && holder.couponGridSpecial != null) {
                    String[] rowsAndColumns = mGra.specialMatrix.split(":");
                    try {
                        holder.couponGridSpecial.setColumns(Integer.valueOf(rowsAndColumns[0]));
                        holder.couponGridSpecial.setRows(Integer.valueOf(rowsAndColumns[1]));
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, nfe.getLocalizedMessage());
                    }
                }
            }

            // The adapter receives the coupon's crossings, or 0 without a coupon, and the game's
            // typesMax.
            adapter = new KuponAdapter(holder.couponGrid, getActivity(), mLiczby, mGra, mKupon != null ? mKupon.crossings : 0, mGra.typesMax, false);

            // A new bet without stored values starts with an empty selection.
            if (!betLoaded && selectedNumbers.isEmpty()) {
                // no numbers to select
                adapter.setSelectedItems(new ArrayList<String>());
            } else {
                adapter.setSelectedItems(selectedNumbers);
            }
        }

        // Binds whichever adapters exist, including ones kept from an earlier call.
        if (adapter != null) {
            holder.couponGrid.bindAdapter(adapter);
        }// else no adapter yet
        if (extraAdapter != null) {
            holder.couponGridSpecial.bindAdapter(extraAdapter);
        }// else no adapter yet
    }

    public void onViewReady(View view) {

    }

    /**
     * Looks up every view of the given layout into the holder and attaches the save, generate and
     * dictate handlers. It must be called again after each inflate, and it does nothing when the
     * view or the holder is null.
     */
    public final void bindViews(@Nullable View view) {
        if (view != null && holder != null) {
            holder.logoImage = (ImageView) view.findViewById(R.id.list_image);
            holder.drawDateLabel = (TextView) view.findViewById(R.id.losowanie_data_txt);
            holder.drawDate = (TextView) view.findViewById(R.id.losowanie_data);
            holder.gamesCountLabel = (TextView) view.findViewById(R.id.ilosc_gier_txt);
            holder.gamesCount = (TextView) view.findViewById(R.id.ilosc_gier);
            holder.plusLabel = (TextView) view.findViewById(R.id.czy_z_plusem_txt);
            holder.plus = (TextView) view.findViewById(R.id.czy_z_plusem);
            holder.stakeLabel = (TextView) view.findViewById(R.id.kupon_stawka_txt);
            holder.stake = (TextView) view.findViewById(R.id.kupon_stawka);
            holder.crossedOutLabel = (TextView) view.findViewById(R.id.ilosc_skreslen_txt);
            holder.crossedOut = (TextView) view.findViewById(R.id.ilosc_skreslen);
            holder.couponGrid = (KuponGridView) view.findViewById(R.id.kupon_grid);
            holder.couponGridSpecial = (KuponGridView) view.findViewById(R.id.kupon_grid_special);
            holder.saveButton = (Button) view.findViewById(R.id.button_zapisz);
            holder.generateButton = (Button) view.findViewById(R.id.button_generuj);

            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter != null) {
                        // saveBet first refreshes mZaklad from both grids and returns the main
                        // count. Too few main numbers, or fewer special numbers than
                        // specialTypesCount, sends the user to the coupon details instead of
                        // saving.
                        int selectedAmount = saveBet(adapter.getSelectedItems(), extraAdapter != null ? extraAdapter.getSelectedItems() : null);

                        if (mGra != null && (selectedAmount < mGra.typesMin || (mGra.specialTypesCount > 0 && mGra.specialTypesCount > extraAdapter.getSelectedItems().size()))) {
                            // not enough numbers selected
                            if (workflow != null) {
                                workflow.showKuponDetails(mKupon, mGra, getArguments());
                            } else {
                                CommonUtilities.showMessage(getActivity(), getString(R.string.blad_uprawnien));
                            }
                            return;
                        }

                        // Save coupon
                        if (workflow != null && mKupon != null && isActivityActive()) {
                            // The caller entry is added to the fragment's own arguments bundle
                            // before that bundle is passed on.
                            Bundle bundle = getArguments();
                            bundle.putString("caller", TAG);
                            workflow.saveKuponZaklad(getActivity(), mKupon, mGra, mZaklad, bundle);
                        } else {
                            CommonUtilities.showMessage(getActivity(), getString(R.string.blad_zapisywania));
                        }
                    }
                }
            });

            if (holder.generateButton != null) {
                // Game 4 and an unresolved game get no generate button; the shake handler also
                // skips game 4.
                if (mGra == null || mGra.id == 4) {
                    holder.generateButton.setVisibility(View.GONE);
                } else {
                    holder.generateButton.setVisibility(View.VISIBLE);

                    holder.generateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            generateNumbers();
                        }
                    });
                }
            }

            view.findViewById(R.id.button_dyktuj).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Request code 2001 is the one onActivityResult handles. A device without
                        // a speech recognizer only logs a warning.
                        startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 2001);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Speech recognition not available", e);
                    }
                }
            });

        } // else no handler yet
    }

    @NonNull
    public final ArrayList<String> randomNumbers(int rangeMin, int rangeMax, int selectCount) {
        Random rand = new Random();
        ArrayList<String> random = new ArrayList<>();

        if (rangeMax > 0) {
            do {
                int randomNum = rand.nextInt(rangeMax + 1) + rangeMin;
                // Duplicates are drawn again until enough distinct values are collected.
                if (!random.contains("" + randomNum)) {
                    random.add("" + randomNum);
                }
            } while (random.size() < selectCount);
        }

        return random;
    }

    /**
     * Replaces mZaklad with a new bet built from the given selections, keeping the old id,
     * sumAmount and price. For ["3","15","22"], the values become "3,15,22" and the count is 3.
     * The parameters shadow the grid fields of the same name, which stay untouched. Without a
     * coupon no bet is built, but the count is still returned.
     */
    public final int saveBet(@NonNull ArrayList<String> mLiczby, @Nullable ArrayList<String> mLiczbySpecial) {
        int selectedAmount = mLiczby.size();
        // zapisz liczby do stawki
        if (mKupon != null) {
            // A null or empty special list is stored as null, and the plus flag is true only for
            // plusOption 1.
            mZaklad = new KuponZaklad(
                    mZaklad != null ? mZaklad.id : 0,
                    mKupon.couponId,
                    TextUtils.join(",", mLiczby),
                    mLiczbySpecial != null && !mLiczbySpecial.isEmpty() ? TextUtils.join(",", mLiczbySpecial) : null,
                    mKupon.plusOption == 1 ? true : false,
                    mKupon.stakeOption,
                    selectedAmount,
                    mZaklad != null ? mZaklad.sumAmount : BigDecimal.ZERO,
                    mZaklad != null ? mZaklad.price : BigDecimal.ZERO
            );
        }

        return selectedAmount;
    }

    /**
     * Holds the views of the currently inflated layout; bindViews overwrites every field after
     * each inflate.
     */
    private static class KuponZakladEdycjaHolder {
        public ImageView logoImage;
        public TextView drawDateLabel;
        public TextView drawDate;
        public TextView gamesCountLabel;
        public TextView gamesCount;
        public TextView plusLabel;
        public TextView plus;
        public TextView stakeLabel;
        public TextView stake;
        public TextView crossedOutLabel;
        public TextView crossedOut;
        public Button saveButton;
        public Button generateButton;
        public KuponGridView couponGrid;
        public KuponGridView couponGridSpecial;

    }
}
