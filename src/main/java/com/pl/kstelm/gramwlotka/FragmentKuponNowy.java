/*
 * Lets the user set up a coupon for one game: the draw date, the number of draws, the stake, the
 * plus option, extra 7-character "super szansa" numbers and an optional "system" flag.
 * loadArguments builds or takes the Kupon and reads the Gra from the fragment arguments.
 * onCreateView inflates the layout and initViews wires the widgets, then loadContent and
 * populateViews fill them from mGra and mKupon. The "next" button validates the date and input,
 * then saveKupon copies the widgets back into mKupon and hands the computed draw times to the
 * WorkflowProcess. mGra, mKupon, holder and superSzansaAdapter are state shared by all these
 * methods, and setRetainInstance keeps them when the activity is recreated.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.MyArrayAdapter;
import com.pl.kstelm.gramwlotka.adapter.SuperSzansaRecyclerAdapter;
import com.pl.kstelm.gramwlotka.dialog.DatePickerDialog;
import com.pl.kstelm.gramwlotka.dialog.DialogAfterNewKupon;
import com.pl.kstelm.gramwlotka.dialog.DialogGenerujSystemZakladyInfo;
import com.pl.kstelm.gramwlotka.interfaces.DatePickerCallback;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import icepick.State;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements DatePickerCallback so the date dialog opened from the date field can ask
 * getCalendarFor for its start date and report the pick back through onDateSelected.
 */
@SuppressWarnings({"deprecation", "ResourceType"})
public class FragmentKuponNowy extends DefaultFragment implements DatePickerCallback {

    public static final String logTag = "FragmentKuponNowy";

    // Both fields are written directly by FragmentKuponNowy$$Icepick, which saves and restores
    // them by field name.
    @State @Nullable public Gra mGra;
    @State @Nullable public Kupon mKupon;

    // Taken from the listener in onActivityCreated. Whenever it is null, each validation path
    // falls back to a plain CommonUtilities.showMessage instead of a workflow dialog.
    @Nullable public WorkflowProcess workflowProcess;

    // String resource used as the title when the game has no name.
    public final int titleRes = 2131755637;
    public View mView = null;
    // Created anew in onCreateView and filled by initViews. Most methods here dereference it, so
    // they assume onCreateView has already run.
    public ZakladNowyHolder holder = null;
    // Created only once and then reused, because the instance is retained. The entered super
    // szansa numbers therefore survive re-inflation of the views.
    public SuperSzansaRecyclerAdapter superSzansaAdapter;

    // Read by createAdapter to pick the spinner item layout. It must be set before populateViews
    // builds its adapters.
    public int orientation = 0;

    // A game id of 0 counts as no game: the user sees a message and the views stay unfilled. The
    // views are populated only when a coupon exists.
    @Override
    public void loadContent() {
        if (mGra == null || mGra.id == 0) {
            Log.w(logTag, "Błąd! mGra == NULL lub graId = 0");
            CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(2131755277));
            return;
        }

        if (mKupon != null) {
            populateViews(mView);
        }
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    // A "kupon" argument means an existing coupon is being edited, and its options are kept as
    // they are. Without one, a reset Kupon is bound to the game, and its options are seeded from
    // default SharedPreferences keyed by the game id.
    public final void loadArguments() {
        // we have to ALWAYS load Gra
        mGra = getArguments().getParcelable("gra");

        mKupon = getArguments().getParcelable("kupon");

        if(mKupon == null){
            // new Kupon for the game
            mKupon = new Kupon().reset();

            if(mGra != null) {
                mKupon.gameId = mGra.id;

                // Game id 1 seeds only the plus option. The other ids besides 3 and 6 keep the
                // values set by reset().
                if (mGra.id == 1) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (settings != null) {
                        mKupon.plusOption = settings.getBoolean("internal.settings.lotto.plus", false) ? 1 : 0;
                    }
                } else if (mGra.id == 3) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (settings != null) {
                        mKupon.plusOption = settings.getBoolean("internal.settings.multimulti.plus", false) ? 1 : 0;
                        try {
                            // The stake is stored as a string preference. A non-numeric value such
                            // as "abc" throws NumberFormatException and falls back to a stake of
                            // 1.
                            mKupon.stakeOption = Integer.valueOf(settings.getString("internal.settings.multimulti.stawka", "1"));
                        } catch (NumberFormatException e) {
                            mKupon.stakeOption = 1;
                        }
                    }
                } else if (mGra.id == 6) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // For game 6, preferences are used only once the stake key exists. Otherwise
                    // the stake is 1 and plusOption keeps its reset value.
                    if (settings != null && settings.contains("internal.settings.ekstrapensja.stawka")) {
                        mKupon.plusOption = settings.getBoolean("internal.settings.ekstrapensja.premia", false) ? 1 : 0;
                        try {
                            mKupon.stakeOption = Integer.valueOf(settings.getString("internal.settings.ekstrapensja.stawka", "1"));
                        } catch (NumberFormatException e) {
                            mKupon.stakeOption = 1;
                        }
                    } else {
                        mKupon.stakeOption = 1;
                    }
                }
            }
        }
    }

    // The dialog is shown only while the info_after_new_ticket setting is true (default true) and
    // the activity is active.
    public void showNewTicketInfo() {
        if(getActivity() != null && CommonUtilities.getBooleanSetting(getActivity(), "internal.settings.info_after_new_ticket", true) && isActivityActive()){
            new DialogAfterNewKupon(getActivity()).show();
        }
    }

    public void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this);
        // Passes the coupon id, or 0 when there is no coupon, so that getCalendarFor can choose
        // between gameDate and createdDate.
        dialog.show((mKupon != null ? mKupon.couponId : 0), "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty game name falls back to the fixed title resource.
        if(mGra != null && !TextUtils.isEmpty(mGra.name)){
            listener.setTitle(mGra.name);
        } else {
            listener.setTitle(titleRes);
        }
        // A nonzero couponId marks a coupon that was already saved, which selects the second of
        // the two texts.
        listener.showText(getString((mKupon != null && mKupon.couponId != 0) ? 2131755345 : 2131755373));

        // Registers this fragment with the workflow so the workflow can act on it later.
        workflowProcess = listener.getWorkflow();
        if(workflowProcess != null) {
            workflowProcess.setFragment(this);
        }

        showNewTicketInfo();
    }

    // Rebuilds the layout for the new configuration while keeping the user's unsaved edits. The
    // current widget values are read first, because the new views start from layout defaults. Then
    // initViews and loadContent run, and populateViews refills everything from mKupon. Last, the
    // captured values are written back, so they win over mKupon.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup rootView = (ViewGroup) getView();

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        // Each missing widget falls back to an empty text or position 0.
        String new_date = (holder.dataInput != null && holder.dataInput.getText() != null ? holder.dataInput.getText().toString() : "");
        int new_drawCount = (holder.drawCountSpinner != null ? holder.drawCountSpinner.getSelectedItemPosition() : 0);
        int new_rate = (holder.rateSpinner != null ? holder.rateSpinner.getSelectedItemPosition() : 0);
        int new_plus = (holder.plusSpinner != null ? holder.plusSpinner.getSelectedItemPosition() : 0);
        boolean new_systemChecked = (holder.systemCheckBox != null && holder.systemCheckBox.isChecked());

        LayoutInflater localInflater = (LayoutInflater) ctw.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        if (localInflater != null) {
            // Inflates against rootView for its layout params but does not attach. The old
            // children are removed and the new view is added by hand.
            View newMainView = localInflater.inflate(R.layout.fragment_kupon_nowy, rootView, false);
            if(newMainView != null && rootView != null){
                rootView.removeAllViews();
                rootView.addView(newMainView);
            }

            // mView and holder now point at the new views. initViews attaches new listeners and
            // the retained adapter to them.
            mView = newMainView;
            initViews(mView);

            // Set before loadContent so createAdapter picks the layout that matches the new
            // orientation.
            orientation = newConfig.orientation;

            loadContent();

            holder.dataInput.setText(new_date);

            if (holder.drawCountSpinner != null) {
                holder.drawCountSpinner.setSelection(new_drawCount, true);
            }
            if (holder.rateSpinner != null) {
                holder.rateSpinner.setSelection(new_rate, true);
            }
            if (holder.plusSpinner != null) {
                holder.plusSpinner.setSelection(new_plus, true);
            }
            // The checkbox is restored only when populateViews has left it visible.
            if(holder.systemCheckBox != null && holder.systemCheckBox.getVisibility() == View.VISIBLE) {
                holder.systemCheckBox.setChecked(new_systemChecked);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A retained instance keeps mGra, mKupon and superSzansaAdapter across activity
        // recreation, which is why onCreateView reuses them when present.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The inflater is cloned with AppTheme so the views are styled by that theme and not only
        // by the host activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AppTheme );
        inflater = inflater.cloneInContext(ctw);
        mView = inflater.inflate(R.layout.fragment_kupon_nowy, container, false);

        setHasOptionsMenu(true);

        if (superSzansaAdapter == null) {
            superSzansaAdapter = new SuperSzansaRecyclerAdapter();
        }

        // Arguments are read only when no coupon is held yet. A retained or Icepick-restored
        // mKupon is kept.
        if (mKupon == null) {
            loadArguments();
        }
        // The views are new each time, so a fresh holder is needed before initViews fills it.
        holder = new ZakladNowyHolder();

        initViews(mView);

        orientation = getOrientation();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        listener.showPageAt(R.layout.help_zaklad_nowy);
        Log.i(logTag, "onResume()");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // saveKupon(false) copies the current widget state into mKupon without handing the coupon
        // to the workflow.
        saveKupon(false);

        // Stores the date text as a String under "buttonDataZakladu", or today's formatted date
        // when no date field exists. The fragment arguments use the same key for a long timestamp,
        // but that is a separate bundle.
        bundle.putString("buttonDataZakladu", "" + (holder != null && holder.dataInput != null ? holder.dataInput.getText() : CommonVariables.dateFormat.format(new Date())));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes the game name, or null when there is no game, in the String array.
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_KUPON_NOWY", new String[]{(mGra != null ? mGra.name : null)});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView, so holder.dataInput already exists when the saved date text is
        // put back.
        if (savedInstanceState != null && savedInstanceState.getString("buttonDataZakladu") != null) {
            holder.dataInput.setText(savedInstanceState.getString("buttonDataZakladu"));
        }
    }

    // Appends the number to the list and clears the input so the next number can be typed.
    // Duplicate checks are made by the callers.
    public final void addSuperSzansaNumber(String number) {
        superSzansaAdapter.addItem(number);
        holder.superSzansaInput.setText("");
    }

    // Gives the date dialog its start date. When id is nonzero and matches the coupon, gameDate is
    // used; otherwise createdDate is used. For example, id 0 always takes createdDate. Without a
    // coupon, the field text is parsed. Any value left unset, or a text that fails to parse,
    // leaves the current time.
    @Override
    public Calendar getCalendarFor(long id) {
        Calendar c = Calendar.getInstance();
        if(mKupon != null){
            if((id != 0 && mKupon.couponId == id) && mKupon.gameDate != null){
                c.setTime(mKupon.gameDate);
            } else if(mKupon.createdDate != null){
                c.setTime(mKupon.createdDate);
            }
        } else {
            try {
                c.setTime(CommonVariables.dateFormat.parse(holder.dataInput.getText().toString()));
            } catch (ParseException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }
        return c;
    }

    // Two phases: first it looks up every widget into holder, then it attaches listeners and the
    // adapter. Both phases are skipped when view is null.
    public final void initViews(View view) {
        if (view != null) {
            holder.dataInput = view.findViewById(R.id.data_zakladu);
            holder.drawCountSpinner = view.findViewById(R.id.liczba_losowan_select);
            holder.rateInfo = view.findViewById(R.id.stawka_info);
            holder.rateDescr = view.findViewById(R.id.stawka_descr);
            holder.rateSpinner = view.findViewById(R.id.stawka_select);
            holder.plusInfo = view.findViewById(R.id.czy_plus_info);
            holder.plusDescr = view.findViewById(R.id.czy_plus_descr);
            holder.plusSpinner = view.findViewById(R.id.czy_plus_select);
            holder.superSzansaInfo = view.findViewById(R.id.super_szansa_info);
            holder.superSzansaDescr = view.findViewById(R.id.super_szansa_descr);
            holder.numberList = view.findViewById(R.id.recyclerView);
            holder.addButton = view.findViewById(R.id.button_dodaj);
            holder.superSzansaInput = view.findViewById(R.id.super_szansa);
            holder.systemCheckBox = view.findViewById(R.id.generuj_system_zaklady_check);
            holder.systemInfo = view.findViewById(R.id.generuj_system_zaklady_info);
            holder.systemDescr = view.findViewById(R.id.generuj_system_zaklady_descr);

        }

        if (view != null) {
            holder.dataInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        showDatePicker();
                        v.clearFocus();
                    }
                }
            });
            // Not focusable, so a tap opens the date picker instead of the keyboard.
            holder.dataInput.setFocusable(false);

            holder.numberList.setHasFixedSize(false);
            holder.numberList.setLayoutManager(new LinearLayoutManager(getActivity()));

            // superChance is stored as a comma-joined string; for example, "1234567,7654321"
            // becomes two list items.
            if(mKupon != null && !TextUtils.isEmpty(mKupon.superChance)){
                superSzansaAdapter.setItems(mKupon.superChance.split(","));
            }

            holder.numberList.setAdapter(superSzansaAdapter);

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Empty input is ignored, and any length other than exactly 7 characters shows
                    // an error. A duplicate is added only after the workflow's confirmation
                    // dialog, or, without a workflow, added at once with a warning message. A new
                    // number is added directly.
                    if(!TextUtils.isEmpty(holder.superSzansaInput.getText())){
                        if(holder.superSzansaInput.getText().length() == 7){
                            if(superSzansaAdapter != null){
                                final String number = holder.superSzansaInput.getText().toString();
                                if(superSzansaAdapter.containsItem(number)){
                                    if(workflowProcess != null) {
                                        workflowProcess.showInfoDialog(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                                                addSuperSzansaNumber(number);
                                            }
                                        });
                                    } else {
                                        addSuperSzansaNumber(number);
                                        CommonUtilities.showMessage(getActivity(), getString(2131755275));
                                    }
                                } else {
                                    addSuperSzansaNumber(number);
                                }
                            }
                        } else {
                            if (workflowProcess != null) {
                                workflowProcess.showMessageDialog();
                            } else {
                                CommonUtilities.showMessage(getActivity(), getString(2131755082));
                            }
                        }
                    }
                }
            });

            // Checks run in this order: the date must pass the cutoff, then fall within the game's
            // first and last draw dates, and then any pending super szansa text must be 7
            // characters. Only when all pass does saveKupon(true) run.
            holder.nextButton = view.findViewById(R.id.button_dalej);
            holder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null text, or a date not after the cutoff, stops with a date message.
                        // An unparseable text is caught below and gets the same message.
                        if (holder.dataInput.getText() == null || CommonUtilities.isDateAfterCutoff(CommonVariables.dateFormat.parse(holder.dataInput.getText().toString())) == false) {
                            if(workflowProcess != null) {
                                workflowProcess.showDateMessage();
                            } else {
                                CommonUtilities.showMessage(getActivity(), getString(2131755076, CommonUtilities.formatDateShort(CommonVariables.calendarApril2014.getTime())));
                            }
                            return;
                        }

                        if(mGra != null){
                            // A firstDrawDate after the chosen date means the game had no draws
                            // yet on that day. A lastDrawDate before it means the game had already
                            // ended.
                            if(mGra.firstDrawDate != null && mGra.firstDrawDate.after(CommonVariables.dateFormat.parse(holder.dataInput.getText().toString()))){
                                if(workflowProcess != null) {
                                    workflowProcess.showDateMessage(mGra.firstDrawDate);
                                } else {
                                    CommonUtilities.showMessage(getActivity(), getString(2131755076, CommonUtilities.formatDateShort(mGra.firstDrawDate)));
                                }
                                return;
                            } else if(mGra.lastDrawDate != null && mGra.lastDrawDate.before(CommonVariables.dateFormat.parse(holder.dataInput.getText().toString()))){
                                if(workflowProcess != null) {
                                    workflowProcess.showDateTextMessage(mGra.lastDrawDate, mGra.name);
                                } else {
                                    CommonUtilities.showMessage(getActivity(), getString(2131755077, CommonUtilities.formatDateShort(mGra.lastDrawDate), mGra.name));
                                }
                                return;
                            }
                        }

                        // Text left in the input is added automatically before saving so it is not
                        // lost. A wrong length aborts the save.
                        if(!TextUtils.isEmpty(holder.superSzansaInput.getText())){
                            if(holder.superSzansaInput.getText().length() == 7){
                                addSuperSzansaNumber(holder.superSzansaInput.getText().toString());
                            } else {
                                if(workflowProcess != null) {
                                    workflowProcess.showMessageDialog();
                                } else {
                                    CommonUtilities.showMessage(getActivity(), getString(2131755082));
                                }
                                return;
                            }
                        }
                    } catch(ParseException e){
                        Log.w(logTag, e.getLocalizedMessage());
                        if(workflowProcess != null) {
                            workflowProcess.showDateMessage();
                        } else {
                            CommonUtilities.showMessage(getActivity(), getString(2131755076, CommonUtilities.formatDateShort(CommonVariables.calendarApril2014.getTime())));
                        }
                        return;
                    }
                    saveKupon(true);
                }
            });
        }
    }


    // The date shown comes first from mKupon.gameDate. Failing that, it comes from the
    // "buttonDataZakladu" long argument that saveKupon stores, and failing that, from the current
    // time.
    public void populateViews(View view) {
        long buttonDataZakladu = getArguments().getLong("buttonDataZakladu");

        Date date;
        if(mKupon != null && mKupon.gameDate != null){
            date = mKupon.gameDate;
        } else {
            if(buttonDataZakladu != 0){
                date = new Date(buttonDataZakladu);
            } else {
                date = new Date();
            }
        }

        holder.dataInput.setText(CommonVariables.dateFormat.format(date));

        // The draw-count entry equal to gameCount is selected. For example, the list "1,2,3,5"
        // with gameCount 5 gives idx 3. No match selects idx 0, and a game without a list offers
        // only "1".
        int idx = 0;
        ArrayList<String> items = new ArrayList<>();
        if (mGra != null && !TextUtils.isEmpty(mGra.drawCountList)) {
            for (String x : mGra.drawCountList.split(",")) {
                items.add(x);
                if (x.equals("" + mKupon.gameCount)) {
                    idx = items.size() - 1;
                }
            }
        } else {
            items.add("1");
        }

        ArrayAdapter<String> drawCountAdapter = createAdapter(items);
        drawCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        holder.drawCountSpinner.setAdapter(drawCountAdapter);
        holder.drawCountSpinner.setSelection(idx, true);


        // The stake works the same way, matched against stakeOption. With no stake list, its three
        // widgets are hidden, and saveKupon then forces the stake to 1.
        if (mGra != null && !TextUtils.isEmpty(mGra.stakeList)) {
            holder.rateInfo.setVisibility(View.VISIBLE);
            holder.rateSpinner.setVisibility(View.VISIBLE);
            holder.rateDescr.setVisibility(View.VISIBLE);

            List<String> rates = new ArrayList<>();
            idx = 0;
            for (String x : mGra.stakeList.split(",")) {
                rates.add(x);
                if (x.equals("" + mKupon.stakeOption)) {
                    idx = rates.size() - 1;
                }
            }

            ArrayAdapter<String> rateAdapter = createAdapter(rates);
            rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            holder.rateSpinner.setAdapter(rateAdapter);
            holder.rateSpinner.setSelection(idx, true);
        } else {
            holder.rateInfo.setVisibility(View.GONE);
            holder.rateDescr.setVisibility(View.GONE);
            holder.rateSpinner.setVisibility(View.GONE);
        }


        if (mGra != null && mGra.plus) {
            holder.plusInfo.setVisibility(View.VISIBLE);
            holder.plusSpinner.setVisibility(View.VISIBLE);
            holder.plusDescr.setVisibility(View.VISIBLE);

            // Game 6 uses its own label and description strings for the plus option.
            if(mGra.id == 6){
                holder.plusInfo.setText(2131755143);
                holder.plusDescr.setText(2131755142);
            } else {
                holder.plusInfo.setText(2131755141);
                holder.plusDescr.setText(2131755140);
            }

            // The tak_nie array fills the spinner, and plusOption is used directly as the
            // position. saveKupon reads the position back, so the array order defines what 0 and 1
            // mean.
            ArrayAdapter<String> plusAdapter = createAdapter(Arrays.asList(getResources().getStringArray(R.array.tak_nie)));
            plusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            holder.plusSpinner.setAdapter(plusAdapter);
            holder.plusSpinner.setSelection(mKupon.plusOption, true);
        } else {
            holder.plusInfo.setVisibility(View.GONE);
            holder.plusSpinner.setVisibility(View.GONE);
            holder.plusDescr.setVisibility(View.GONE);
        }

        // The super szansa section is hidden for game 7 or for dates before the calendarJune2016
        // constant. saveKupon applies the same rule when it decides whether to keep superChance.
        if(mGra.id == 7 || CommonVariables.calendarJune2016.getTime().after(date)){
            holder.superSzansaInfo.setVisibility(View.GONE);
            holder.superSzansaDescr.setVisibility(View.GONE);
            holder.numberList.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.GONE);
            holder.superSzansaInput.setVisibility(View.GONE);
        } else {
            if(!TextUtils.isEmpty(mKupon.superChance)){
                superSzansaAdapter.setItems(mKupon.superChance.split(","));
                superSzansaAdapter.notifyDataSetChanged();
            }

            holder.superSzansaInfo.setVisibility(View.VISIBLE);
            holder.superSzansaDescr.setVisibility(View.VISIBLE);
            holder.numberList.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.superSzansaInput.setVisibility(View.VISIBLE);
        }

        if(holder.systemCheckBox != null){
            holder.systemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The info dialog appears only when the box is checked, the
                    // info_generuj_system_zaklady setting is true (default true) and the activity
                    // is active.
                    if(isChecked && getActivity() != null && CommonUtilities.getBooleanSetting(getActivity(), "internal.settings.info_generuj_system_zaklady", true) && isActivityActive()){
                        new DialogGenerujSystemZakladyInfo(getActivity()).show();
                    }
                }
            });
        }

        if(holder.systemCheckBox != null) {
            // The system option is hidden when the listener has no data or cannot navigate, when
            // an already saved coupon is being edited, when there is no game, when the game has
            // any special types, or when the game id is 4.
            if (!listener.hasData()
                    || !listener.canNavigate()
                    || (mKupon != null && mKupon.couponId != 0)
                    || mGra == null
                    || mGra.specialTypesCount >= 1
                    || mGra.id == 4) {
                holder.systemCheckBox.setVisibility(View.GONE);

                if(holder.systemInfo != null) {
                    holder.systemInfo.setVisibility(View.GONE);
                }
                if(holder.systemDescr != null) {
                    holder.systemDescr.setVisibility(View.GONE);
                }

            } else {
                holder.systemCheckBox.setVisibility(View.VISIBLE);

                if(holder.systemInfo != null) {
                    holder.systemInfo.setVisibility(View.VISIBLE);
                }
                if(holder.systemDescr != null) {
                    holder.systemDescr.setVisibility(View.VISIBLE);
                }
            }
        }

        if (view != null) {
            view.invalidate();
        }
    }

    // In landscape the items use the spinner_item_left layout; in any other orientation they use
    // spinner_item.
    public final MyArrayAdapter<String> createAdapter(List<String> values) {
        int resource = R.layout.spinner_item;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            resource = R.layout.spinner_item_left;
        }
        return new MyArrayAdapter<>(getActivity(), resource, values);
    }


    // Copies the widgets into mKupon, and with moveOn set also hands the coupon to the workflow.
    // Nothing happens without a game. An unsaved coupon (couponId 0) gets createdDate set to now
    // and totalAmount set to zero on every call.
    public final void saveKupon(boolean moveOn) {
        if (mGra == null) {
            return;
        }
        if (mKupon == null) {
            loadArguments();

            if (mKupon == null) {
                return;
            }
        }

        if (mKupon.couponId == 0) {
            mKupon.createdDate = new Date();
            mKupon.totalAmount = BigDecimal.ZERO;
        }

        if (mKupon.gameId == 0) {
            mKupon.gameId = mGra.id;
        }

        // Any exception while reading the draw count falls back to 1. The old value is kept so
        // that a change can trigger a new gameDateTo.
        int origDrawCount = mKupon.gameCount;
        try {
            mKupon.gameCount = (holder.drawCountSpinner.getSelectedItem() != null ? Integer.parseInt(holder.drawCountSpinner.getSelectedItem().toString()) : 1);
        } catch (Exception e) {
            mKupon.gameCount = 1;
        }

        boolean gameCountChanged = (origDrawCount != mKupon.gameCount);

        if (TextUtils.isEmpty(mGra.stakeList)) {
            mKupon.stakeOption = 1;
        } else {
            try {
                if (holder.rateSpinner.getSelectedItem() != null) {
                    mKupon.stakeOption = Integer.valueOf(holder.rateSpinner.getSelectedItem().toString());
                } else {
                    mKupon.stakeOption = 1;
                }
            } catch (NumberFormatException e) {
                mKupon.stakeOption = 1;
            }
        }

        if (mGra.plus) {
            // The plus option is the spinner position, which is always 0 when the game has no plus
            // option.
            mKupon.plusOption = holder.plusSpinner.getSelectedItemPosition();
        } else {
            mKupon.plusOption = 0;
        }

        // The game versions are read through the content resolver and passed with drawDays and
        // drawTime to the draw-time calculations.
        LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(getActivity().getContentResolver(), mGra.id);

        Long[] drawTimes = new Long[0];
        if (holder.dataInput != null && holder.dataInput.getText() != null) {
            // For the date in the field this yields that day's draw times as epoch millis; the
            // result may be empty, one time or several.
            drawTimes = GlobalUtils.getDrawTimesForDate(holder.dataInput.getText().toString(), mGra.drawDays, mGra.drawTime, wersje);
        }

        String[] times = new String[drawTimes.length];
        long[] unixTimes = new long[drawTimes.length];

        for (int i = 0; i < drawTimes.length; i++) {
            times[i] = CommonVariables.dateTimeFormat.format(new Date(drawTimes[i]));
            unixTimes[i] = drawTimes[i];
        }

        // The gameDate counts as unchanged only when it equals one of the computed draw times. For
        // example, a stored draw at 20:00 on the chosen day keeps gameDate as it is.
        boolean gameDateChanged = true;
        if (mKupon.gameDate != null) {
            for (long x : unixTimes) {
                if (mKupon.gameDate.getTime() == x) {
                    gameDateChanged = false;
                    break;
                }
            }
        }

        // The fragment sets gameDate and gameDateTo itself only when the day has exactly one draw.
        // gameDateTo is the gameCount-th draw after gameDate, and it is recomputed when the date
        // or the count changed.
        if (drawTimes.length == 1) {
            if (gameDateChanged) {
                mKupon.gameDate = new Date(unixTimes[0]);
            }
            if (gameDateChanged || gameCountChanged) {
                mKupon.gameDateTo = new Date(GlobalUtils.getNthDrawTimeAfter(mKupon.gameDate.getTime(), mKupon.gameCount, mGra.drawDays, mGra.drawTime, wersje));
            }
        }

        // superChance is kept only for games other than 7 whose first draw that day is not before
        // the calendarJune2016 constant. Otherwise it is cleared, which also covers a day with no
        // draws.
        if(mGra.id != 7 && drawTimes.length > 0 && CommonVariables.calendarJune2016.getTime().after(new Date(unixTimes[0])) == false){
            mKupon.superChance = TextUtils.join(",", superSzansaAdapter.getItems());
        } else {
            mKupon.superChance = null;
        }

        if (moveOn) {
            // When the day has several draws, the first one is stored in the arguments so that
            // populateViews can show that date later.
            if(unixTimes.length > 1){
                getArguments().putLong("buttonDataZakladu", unixTimes[0]);
            }

            if(workflowProcess != null) {
                // The system flag is true only when the listener has data and the checkbox exists,
                // is visible and is checked.
                workflowProcess.processKuponResults(mKupon, mGra, unixTimes, times, mKupon.couponId != 0,
                        (listener.hasData() && holder.systemCheckBox != null && holder.systemCheckBox.getVisibility() == View.VISIBLE && holder.systemCheckBox.isChecked()));
            }
        }
    }

    // Writes the picked date into the field and into createdDate. The super szansa section is then
    // shown or hidden based on the next draw after that time: it is hidden for game 7, when there
    // is no next draw, or when the draw is before the calendarJune2016 constant.
    @Override
    public void onDateSelected(Calendar c, long id) {
        if (c != null) {
            holder.dataInput.setText(CommonVariables.dateFormat.format(c.getTime()));

            if(mKupon != null){
                mKupon.createdDate = c.getTime();

                if(mGra != null){
                    LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(getActivity().getContentResolver(), mGra.id);

                    Long nextDrawDate = GlobalUtils.getNextDrawTime(mKupon.createdDate.getTime(), mGra.drawDays, mGra.drawTime, wersje);

                    if(mGra.id == 7 || nextDrawDate == null || CommonVariables.calendarJune2016.getTimeInMillis() > nextDrawDate){
                        holder.superSzansaInfo.setVisibility(View.GONE);
                        holder.superSzansaDescr.setVisibility(View.GONE);
                        holder.superSzansaInput.setVisibility(View.GONE);
                        holder.addButton.setVisibility(View.GONE);
                        holder.numberList.setVisibility(View.GONE);
                    } else {
                        holder.superSzansaInfo.setVisibility(View.VISIBLE);
                        holder.superSzansaDescr.setVisibility(View.VISIBLE);
                        holder.superSzansaInput.setVisibility(View.VISIBLE);
                        holder.addButton.setVisibility(View.VISIBLE);
                        holder.numberList.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // Caches the widgets found in the current layout. initViews refills it after each inflation.
    private static class ZakladNowyHolder {
        public EditText dataInput;
        public Spinner drawCountSpinner;
        public TextView rateInfo;
        public TextView rateDescr;
        public Spinner rateSpinner;
        public TextView plusInfo;
        public Spinner plusSpinner;
        public TextView plusDescr;

        public TextView superSzansaInfo;
        public TextView superSzansaDescr;
        public RecyclerView numberList;
        public Button addButton;
        public EditText superSzansaInput;

        public Button nextButton;

        /**
         * Nullable, so each use of the checkbox is guarded by a null check.
         */
        @Nullable public CheckBox systemCheckBox;
        public TextView systemInfo;
        public TextView systemDescr;
    }
}
