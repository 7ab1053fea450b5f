/*
 * Form where the user picks a count of numbers per bet, a total count of numbers and a bet count
 * for a game, marks exactly that many numbers on a grid dialog, and then starts
 * GenerujSystemZakladyAsyncTask to generate the bets. The game and coupon arrive as the arguments
 * "gra" and "kupon" and are kept across recreation as @State. The three spinners form a chain: the
 * first limits the range of the second, and both feed the third. The third's options are multiples
 * from computeMultiplier, capped by DefaultGra.binomial, and its value toggles the idealInfoView
 * note.
 */
package com.pl.kstelm.gramwlotka;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.KuponAdapter;
import com.pl.kstelm.gramwlotka.adapter.KuponAdapterAbstract;
import com.pl.kstelm.gramwlotka.adapter.KuponExtraAdapter;
import com.pl.kstelm.gramwlotka.adapter.MyArrayAdapter;
import com.pl.kstelm.gramwlotka.calc.DefaultGra;
import com.pl.kstelm.gramwlotka.interfaces.LoadKuponFragmentCallback;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GridObject;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.task.GenerujSystemZakladyAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import icepick.State;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FragmentGenerujSystemZakladyForm extends DefaultFragment implements LoadKuponFragmentCallback {

    public static final String LOG_TAG = "FragmentGenerujSystemZakladyForm";

    /**
     * Resource id used as the title when the game has no name.
     */
    public final int titleRes = 2131755637;
    /**
     * Created in onCreateView just before bindViews; every helper returns early while it is null.
     */
    @Nullable
    public GenerujSystemZakladyFormHolder holder = null;
    /**
     * Taken from the listener in onActivityCreated; loadKupon and the invalid-input dialog are
     * skipped while it is null.
     */
    @Nullable
    public WorkflowProcess workflowProcess;

    /**
     * Game whose ranges fill all three spinners and both grids.
     */
    @Nullable
    @State
    public Gra mGra = null;
    /**
     * Coupon handed to the generation task; its crossings is set just before the task starts.
     */
    @Nullable
    @State
    public Kupon mKupon = null;

    /**
     * Replaced each time the number dialog is shown; the dialog's positive button reads the
     * selected numbers from it.
     */
    @Nullable
    public KuponAdapter kuponAdapter;
    /**
     * Progress dialog handed to the generation task; showLoadingDialog replaces it.
     */
    @Nullable
    public MaterialDialog loadingDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A named game gives the title plus a fixed subtitle; otherwise the fallback resource
        // title is used.
        if (mGra != null && !TextUtils.isEmpty(mGra.name)) {
            listener.setTitle(mGra.name);
            listener.setSubtitle(getString(2131755373));
        }
        else {
            listener.setTitle(titleRes);
        }
        // The fragment registers itself with the workflow so the workflow can work with this
        // screen.
        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            workflowProcess.setFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment on configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use the same LayoutInflater, just cloned with the app theme
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
        View mView = localInflater.inflate(R.layout.fragment_generuj_system_zaklady_form, container, false);
        // This must run before bindViews because the spinner lists are built from mGra. It also
        // replaces mGra and mKupon with the argument values whenever the view is recreated.
        readArguments();
        // bindViews does nothing without a holder, so the holder is created first.
        holder = new GenerujSystemZakladyFormHolder();
        bindViews(mView);
        // The fragment has its own options menu
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_generuj_system_zaklad_form);
        Log.i(LOG_TAG, "onResume()");
    }

    /**
     * Reads the keys "gra" and "kupon"; without arguments the fields keep their current values.
     */
    public final void readArguments() {
        if (getArguments() != null) {
            mGra = getArguments().getParcelable("gra");
            mKupon = getArguments().getParcelable("kupon");
        }
    }

    @Override
    public void loadContent() {
    }

    /**
     * The fragment is registered as GenerujSystemZakladyAsyncTask's callback. This implementation
     * forwards the coupon id to the workflow with an empty Bundle, and does nothing if no workflow
     * was obtained.
     */
    @Override
    public void loadKupon(long kuponId) {
        if (workflowProcess != null) {
            Bundle bundle = new Bundle();
            workflowProcess.showKuponZaklady(kuponId, bundle);
        }
    }

    /**
     * Dismisses any earlier dialog so that at most one stays open from here, then builds a
     * non-cancelable one. When the activity is inactive the field is not replaced, so the return
     * value is the earlier, already dismissed dialog or null.
     */
    public MaterialDialog showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (isActivityActive()) {
            loadingDialog = new MaterialDialog.Builder(getActivity())
                    .title(2131755520)
                    .content(getActivity().getString(2131755681))
                    .cancelable(false)
                    .build();
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }
        return loadingDialog;
    }

    /**
     * Wires the views in dependency order: numbers per bet, then total numbers, then bet count,
     * then the Next button. Spinner listeners feed one another, so each refill cascades to the
     * spinners after it.
     */
    public final void bindViews(View mView) {
        if (mView != null && holder != null) {
            holder.skreslenLabel = (TextView) mView.findViewById(R.id.ilosc_skreslen_txt);

            holder.skreslenSpinner = (Spinner) mView.findViewById(R.id.ilosc_skreslen);
            holder.idealInfoView = (TextView) mView.findViewById(R.id.system_idealny_info_pelny);
            // Hidden until updateIdealInfoVisibility decides.
            holder.idealInfoView.setVisibility(View.GONE);
            // Options run from typesMin to typesCount inclusive, so 3 and 6 give "3", "4", "5",
            // "6". The list is empty when mGra is null.
            MyArrayAdapter<String> aa1 = createAdapter(new ArrayList<String>(){
                {
                    if (mGra != null) {
                        for (int i = mGra.typesMin; i <= mGra.typesCount; i++) {
                            add("" + i);
                        }
                    }
                }
            });
            aa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.skreslenSpinner.setAdapter(aa1);
            holder.skreslenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mGra != null) {
                        String selectedCount = (String) parent.getItemAtPosition(position);
                        int a1 = Integer.valueOf(selectedCount);
                        // The total-numbers list starts at the chosen per-bet count, never below
                        // typesMin. For example, typesMin 3 and a choice of 5 give "5" up to
                        // valueTo. The bet-count list is then rebuilt, since both of its inputs
                        // may have changed.
                        int start = Math.max(mGra.typesMin, a1);
                        populateNumberSpinner(start, mGra.valueTo);
                        fillBetCountSpinner();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (mGra != null) {
                        // With no selection, the full range is restored.
                        populateNumberSpinner(mGra.typesMin, mGra.valueTo);
                        fillBetCountSpinner();
                    }
                }
            });

            holder.liczbLabel = (TextView) mView.findViewById(R.id.ilosc_liczb_txt);

            holder.liczbSpinner = (Spinner) mView.findViewById(R.id.ilosc_liczb);
            holder.liczbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The total count changes both the multiplier and the binomial cap, so the
                    // bet-count list is rebuilt.
                    fillBetCountSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    fillBetCountSpinner();
                }
            });
            if (mGra != null) {
                // Initial fill; later refills come from the first spinner's listener.
                populateNumberSpinner(mGra.typesMin, mGra.valueTo);
            }

            holder.zakladowLabel = (TextView) mView.findViewById(R.id.ilosc_zakladow_txt);

            holder.zakladowSpinner = (Spinner) mView.findViewById(R.id.ilosc_zakladow);
            holder.zakladowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the note depends on the bet count.
                    updateIdealInfoVisibility();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    updateIdealInfoVisibility();
                }
            });
            // Initial bet-count list, built from whatever the first two spinners hold now.
            fillBetCountSpinner();

            holder.nextButton = (Button) mView.findViewById(R.id.btn_dalej);
            holder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each value stays 0 when its spinner is empty, which sends the click to the
                    // invalid-input dialog.
                    int skreslen = 0;
                    if (holder.skreslenSpinner.getCount() > 0) {
                        skreslen = Integer.valueOf((String) holder.skreslenSpinner.getSelectedItem());
                    }
                    int liczb = 0;
                    if (holder.liczbSpinner.getCount() > 0) {
                        liczb = Integer.valueOf((String) holder.liczbSpinner.getSelectedItem());
                    }
                    int zakladow = 0;
                    if (holder.zakladowSpinner.getCount() > 0) {
                        zakladow = Integer.valueOf((String) holder.zakladowSpinner.getSelectedItem());
                    }
                    if (skreslen >= 1 && liczb >= 1 && zakladow >= 1) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        final View dialogLayout = inflater.inflate(R.layout.dialog_sprawdz_wynik,
                                (ViewGroup) getActivity().findViewById(R.id.custom), false);
                        // Final copies are needed because the dialog callbacks below read these
                        // values later.
                        final int tmpLiczb = liczb;
                        final int tmpSkreslen = skreslen;
                        final int tmpZakladow = zakladow;
                        // autoDismiss(false) keeps the dialog open after a button press, so a
                        // wrong selection can show a toast and be corrected. Each handler
                        // dismisses the dialog itself.
                        final MaterialDialog myQuestionDialog = new MaterialDialog.Builder(getActivity())
                                .title(2131755692)
                                .customView(dialogLayout, false)
                                .cancelable(true)
                                .autoDismiss(false)
                                .positiveText(2131755145)
                                .negativeText(2131755384)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (isActivityActive()) {
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (kuponAdapter != null) {
                                            List<String> out = kuponAdapter.getSelectedItems();
                                            // Exactly the chosen total count of numbers must be
                                            // marked.
                                            if (out.size() == tmpLiczb) {
                                                String[] outArray = out.toArray(new String[out.size()]);
                                                // Sorted as integers because string order would put
                                                // "10" before "2". For example, "12", "3", "7"
                                                // becomes "3", "7", "12" and is joined as "3,7,12".
                                                Arrays.sort(outArray, new Comparator<String>() {
                                                    @Override
                                                    public int compare(String o1, String o2) {
                                                        Integer a1 = Integer.valueOf(o1);
                                                        Integer a2 = Integer.valueOf(o2);
                                                        return a1.compareTo(a2);
                                                    }
                                                });
                                                out = new ArrayList<>(Arrays.asList(outArray));
                                                // The coupon and its bets are saved with the count
                                                // of numbers per bet chosen here.
                                                mKupon.crossings = tmpSkreslen;
                                                // Must run before the task is built so the task
                                                // receives the new dialog through loadingDialog.
                                                showLoadingDialog();
                                                GenerujSystemZakladyAsyncTask mGenerujSystemZakladyAsyncTask = new GenerujSystemZakladyAsyncTask(
                                                        new WeakReference<>(getActivity()),
                                                        loadingDialog,
                                                        mKupon);
                                                mGenerujSystemZakladyAsyncTask.setCallback(FragmentGenerujSystemZakladyForm.this);
                                                // All task inputs are strings: numbers per bet,
                                                // total numbers, bet count, then the comma-joined
                                                // sorted numbers.
                                                mGenerujSystemZakladyAsyncTask.execute("" + tmpSkreslen, "" + tmpLiczb, "" + tmpZakladow, TextUtils.join(",", out));
                                                dialog.dismiss();
                                            }
                                            else {
                                                // On a wrong count the dialog stays open and only a
                                                // toast is shown.
                                                CommonUtilities.showToast(getActivity(), getString(2131755720), false);
                                            }
                                        }
                                    }
                                })
                                .build();
                        // The grids are set up each time the dialog is shown, so a fresh
                        // kuponAdapter with an empty selection replaces any earlier one.
                        myQuestionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                KuponGridView kuponGrid = (KuponGridView) dialogLayout.findViewById(R.id.kupon_grid);
                                // matrix holds "columns:rows", so "7:7" gives 7 columns and 7
                                // rows. If a part is not a number, it is logged and that setter
                                // plus any after it are skipped.
                                if (!TextUtils.isEmpty(mGra.matrix)) {
                                    String[] matrix = mGra.matrix.split(":");
                                    try {
                                        kuponGrid.setColumns(Integer.valueOf(matrix[0]));
                                        kuponGrid.setRows(Integer.valueOf(matrix[1]));
                                    }
                                    catch (NumberFormatException e) {
                                        Log.e(LOG_TAG, e.getLocalizedMessage());
                                    }
                                }
                                ArrayList<GridObject> list = new ArrayList<>();
                                // One unselected cell for each value from valueFrom to valueTo
                                // inclusive.
                                for (int i = mGra.valueFrom; i <= mGra.valueTo; i++) {
                                    GridObject p = new GridObject(i + "", 0, true, false);
                                    list.add(p);
                                }
                                kuponAdapter = new KuponAdapter(kuponGrid, getActivity(), list, mGra, tmpLiczb, tmpLiczb, true);
                                kuponAdapter.setSelectedItems(new ArrayList<String>());
                                kuponGrid.bindAdapter(kuponAdapter);
                                KuponGridView kuponGridSpecial = (KuponGridView) dialogLayout.findViewById(R.id.kupon_grid_special);
                                // The special grid is optional in the layout and is shown only
                                // when the game has a specialMatrix. The positive button reads
                                // only the main grid's selection.
                                if (kuponGridSpecial != null) {
                                    if (!TextUtils.isEmpty(mGra.specialMatrix)) {
                                        kuponGridSpecial.setVisibility(View.VISIBLE);
                                        String[] matrix = mGra.specialMatrix.split(":");
                                        try {
                                            kuponGridSpecial.setColumns(Integer.valueOf(matrix[0]));
                                            kuponGridSpecial.setRows(Integer.valueOf(matrix[1]));
                                        }
                                        catch (NumberFormatException e) {
                                            Log.e(LOG_TAG, e.getLocalizedMessage());
                                        }
                                        list = new ArrayList<>();
                                        // Cells span specialValueFrom to specialValueTo inclusive,
                                        // parsed from specialMatrix in the same way as the main
                                        // grid.
                                        for (int i = mGra.specialValueFrom; i <= mGra.specialValueTo; i++) {
                                            GridObject p = new GridObject(i + "", 0, true, false);
                                            list.add(p);
                                        }
                                        KuponAdapterAbstract mKuponExtraAdapter = new KuponExtraAdapter(
                                                kuponGridSpecial, getActivity(), list, mGra, 0, mGra.specialTypesCount, true);
                                        mKuponExtraAdapter.setSelectedItems(new ArrayList<String>());
                                        kuponGridSpecial.bindAdapter(mKuponExtraAdapter);
                                    }
                                    else {
                                        kuponGridSpecial.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                        // The dialog is shown only while the activity is active.
                        if (isActivityActive()) {
                            myQuestionDialog.show();
                        }
                    }
                    else {
                        // Invalid input shows the workflow's resource dialog, whose single
                        // callback only dismisses it.
                        if (workflowProcess != null) {
                            if (isActivityActive()) {
                                workflowProcess.showDialogResources(2131755259, 2131755713,
                                        new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Every spinner uses this adapter with the same item layout.
     */
    public final MyArrayAdapter<String> createAdapter(List<String> objects) {
        return new MyArrayAdapter<>(getActivity(), R.layout.spinner_item_left, objects);
    }

    /**
     * Reads the current selection as text before setAdapter replaces the list, then restores it if
     * it is still present. For example, a previous "8" in a new range 5..10 returns at position 3,
     * while a previous "4" is dropped.
     */
    public final void populateNumberSpinner(final int from, final int to) {
        if (holder != null && holder.liczbSpinner != null) {
            String selectedNumberCount = (String) holder.liczbSpinner.getSelectedItem();

            MyArrayAdapter<String> aa3 = createAdapter(new ArrayList<String>(){
                {
                    if (mGra != null) {
                        for (int i = from; i <= to; i++) {
                            add("" + i);
                        }
                    }
                }
            });
            aa3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.liczbSpinner.setAdapter(aa3);
            if (!TextUtils.isEmpty(selectedNumberCount)) {
                int tmpPosition = ((ArrayAdapter) holder.liczbSpinner.getAdapter()).getPosition(selectedNumberCount);
                if (tmpPosition >= 0) {
                    holder.liczbSpinner.setSelection(tmpPosition);
                }
            }
        }
    }

    /**
     * Rebuilds the bet-count list the same way, keeping the previous choice when it still exists.
     * The list holds up to five multiples of the multiplier and stops after the first one that
     * reaches maxBetCount. For example, multiplier 7 and cap 21 give "7", "14", "21". A multiplier
     * of 0 leaves the list empty, so Next then sees a bet count of 0.
     */
    public final void fillBetCountSpinner() {
        if (holder != null) {
            String selectedBetCount = (String) holder.zakladowSpinner.getSelectedItem();

            int skreslen = 0;
            if (holder.skreslenSpinner.getCount() > 0) {
                skreslen = Integer.valueOf((String) holder.skreslenSpinner.getSelectedItem());
            }
            int liczb = 0;
            if (holder.liczbSpinner.getCount() > 0) {
                liczb = Integer.valueOf((String) holder.liczbSpinner.getSelectedItem());
            }
            final int multiplier = computeMultiplier(skreslen, liczb);
            // Cap from DefaultGra.binomial, with the per-bet count passed first.
            final long maxBetCount = DefaultGra.binomial(skreslen, liczb);

            MyArrayAdapter<String> aa2 = createAdapter(new ArrayList<String>(){
                {
                    if (mGra != null && multiplier > 0) {
                        for (int i = 1; i <= 5; i++) {
                            Integer betCount = i * multiplier;
                            add("" + betCount);
                            if (betCount >= maxBetCount) {
                                break;
                            }
                        }
                    }
                }
            });
            aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.zakladowSpinner.setAdapter(aa2);
            if (!TextUtils.isEmpty(selectedBetCount)) {
                int tmpPosition = ((ArrayAdapter) holder.zakladowSpinner.getAdapter()).getPosition(selectedBetCount);
                if (tmpPosition >= 0) {
                    holder.zakladowSpinner.setSelection(tmpPosition);
                }
            }
            // The note is refreshed right away for the rebuilt list and selection.
            updateIdealInfoVisibility();
        }
    }

    // Smallest multiplier (1..250) for which both divisions give whole numbers; 0 if there is none
    public final int computeMultiplier(int skreslen, int liczb) {
        int ret = 0;
        // A count of 1 returns 1 at once, which also keeps the second division from dividing by
        // zero (liczb - 1).
        if (liczb == 1) {
            return 1;
        }
        // Trace with skreslen 3 and liczb 7: for i from 1 to 6, 3i/7 is not whole. At i=7 the
        // first result is 3, and 3*2/6 = 1 is whole, so the result is 7. With 2 and 4, the result
        // is 6, since 12/4 = 3 and 3*1/3 = 1.
        for (int i = 1; i <= 250; i++) {
            // DECIMAL64 rounds quotients such as 1/3, so the division never throws. A zero
            // remainder against ONE marks a whole number.
            BigDecimal idealValue = BigDecimal.valueOf(skreslen * i).divide(BigDecimal.valueOf(liczb), MathContext.DECIMAL64);
            if (BigDecimal.ZERO.equals(idealValue.remainder(BigDecimal.ONE))) {
                // intValue is exact here because the first quotient was already whole.
                idealValue = BigDecimal.valueOf(idealValue.intValue() * (skreslen - 1)).divide(BigDecimal.valueOf(liczb - 1), MathContext.DECIMAL64);
                if (BigDecimal.ZERO.equals(idealValue.remainder(BigDecimal.ONE))) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Shows the note when the chosen bet count is at least DefaultGra.binomial(skreslen, liczb),
     * and hides it when no bet count is selected.
     */
    public final void updateIdealInfoVisibility() {
        if (holder != null) {
            int skreslen = 0;
            if (holder.skreslenSpinner.getCount() > 0) {
                skreslen = Integer.valueOf((String) holder.skreslenSpinner.getSelectedItem());
            }
            int liczb = 0;
            if (holder.liczbSpinner.getCount() > 0) {
                liczb = Integer.valueOf((String) holder.liczbSpinner.getSelectedItem());
            }
            long systemIdealny = DefaultGra.binomial(skreslen, liczb);
            String zakladowSelected = (String) holder.zakladowSpinner.getSelectedItem();
            if (zakladowSelected != null
                    && !TextUtils.isEmpty(zakladowSelected)
                    && Long.valueOf(zakladowSelected) >= systemIdealny) {
                holder.idealInfoView.setVisibility(View.VISIBLE);
            }
            else {
                holder.idealInfoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View references found once in bindViews and reused by the spinner helpers and the Next
     * handler.
     */
    private static class GenerujSystemZakladyFormHolder {
        public TextView skreslenLabel, liczbLabel, zakladowLabel, idealInfoView;
        public Spinner skreslenSpinner, liczbSpinner, zakladowSpinner;
        public Button nextButton;
    }

}
