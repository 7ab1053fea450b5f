/*
 * Lists stored lottery draw results from the content provider, lets the user filter them by game,
 * import results for a date range in the background, and check a hand-picked coupon against one
 * draw. onCreateView builds the list, the game spinner and the import button; spinner choices go
 * through setFilter, which stores selection and selectionArgs and restarts the loader, and
 * onCreateLoader reads those fields to build the query. onWynikSelected picks whether the plus
 * variant applies and then opens showCheckDialog, whose show listener creates kuponAdapter before
 * the positive button reads it. The customView field links the import dialog's date fields to
 * getCalendarFor and onDateSelected, so it must be set before the picker opens.
 */
package com.pl.kstelm.gramwlotka;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pl.kstelm.gramwlotka.adapter.BaseRecyclerAdapter;
import com.pl.kstelm.gramwlotka.adapter.KuponAdapter;
import com.pl.kstelm.gramwlotka.adapter.KuponExtraAdapter;
import com.pl.kstelm.gramwlotka.adapter.WynikiRecyclerAdapter;
import com.pl.kstelm.gramwlotka.calc.DefaultGra;
import com.pl.kstelm.gramwlotka.dialog.DatePickerDialog;
import com.pl.kstelm.gramwlotka.dialog.DialogWynik;
import com.pl.kstelm.gramwlotka.interfaces.DatePickerCallback;
import com.pl.kstelm.gramwlotka.interfaces.FragmentWynikMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.listener.ShowHideOnScroll;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.GridObject;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.GetWynikAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FragmentWyniki extends DefaultListFragment implements FragmentWynikMenuCallback, DatePickerCallback{

    /**
     * Log tag for this screen, also returned by getLogTag for use in static or nested contexts.
     */
    public static final String TAG = "FragmentWyniki";
    /**
     * Provider URI queried by the loader in onCreateLoader.
     */
    public static final Uri CONTENT_URI = MyContentProvider.resultUri;

    /**
     * Columns requested from CONTENT_URI; "termin" is also the sort column in onCreateLoader, and
     * "gra_id" is the column the spinner filter in setFilter tests.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", "logo", "nazwa", "termin", "wyniki",
            "wyniki_plus", "wyniki2", "wyniki2_plus", "gra_id",
            "glowna_wygrana", "super_szansa"
    };

    /**
     * Numeric string resource id passed to listener.setTitle in onActivityCreated.
     */
    public final int titleRes = 2131755638;

    /**
     * Taken from the listener in onActivityCreated and may stay null; onWynikSelected needs it for
     * games with a plus option and shows a message instead when it is missing.
     */
    @Nullable public WorkflowProcess workflowProcess;

    /**
     * Rebuilt every time the check dialog is shown (in its show listener) and read by that
     * dialog's positive button to get the marked numbers; it keeps pointing at the last dialog's
     * adapter afterwards.
     */
    @Nullable public KuponAdapter kuponAdapter;
    /**
     * Assigned only when the checked game has a non-empty special matrix; the positive button
     * reads the special grid's adapter directly from the view instead.
     */
    @Nullable public KuponExtraAdapter kuponExtraAdapter;
    /**
     * Root view of the import dialog whose date fields the picker callbacks look up by id; set
     * when a date field is tapped and cleared in onDateSelected.
     */
    @Nullable public View customView = null;
    /**
     * Current loader filter; null selection with null selectionArgs means all results. Both change
     * only through setFilter so that the loader is restarted whenever they differ.
     */
    @Nullable public String selection = null;
    @Nullable public String[] selectionArgs = null;

    /**
     * View references found in onCreateView; every field stays null until the layout is inflated,
     * which is why onPause and onLoadFinished check refreshLayout first.
     */
    private static class WynikiHolder {
        public SwipeRefreshLayout refreshLayout;
        public Spinner gameSpinner;
        public RecyclerView recyclerView;
        public TextView emptyView;
        public FloatingActionButton addButton;
    }
    /**
     * Final and reused, but its fields are overwritten on each onCreateView, so with the retained
     * instance they always refer to the latest inflated layout.
     */
    public final WynikiHolder holder = new WynikiHolder();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // listener comes from the superclass and must already be attached here; titleRes is the
        // only title this screen sets.
        listener.setTitle(titleRes);

        // Registers this fragment with the shared workflow so the question dialogs it shows in
        // onWynikSelected are tied to the current fragment.
        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            workflowProcess.setFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Keeping the instance across configuration changes preserves selection, selectionArgs and
        // the adapter, which onCreateView then reuses instead of creating a new one.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the current filter fields, so a restart from setFilter is enough to change the
        // listed results; rows come newest term first.
        return new CursorLoader(
                getActivity(), CONTENT_URI, PROJECTION, selection, selectionArgs, "termin DESC"
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflates with a clone of the inflater wrapped in AppTheme, so the layout is styled by
        // that theme whatever the host context's theme is.
        LayoutInflater contextThemeInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));

        final View rootView = contextThemeInflater.inflate(R.layout.fragment_wyniki, container, false);
        if (rootView != null) {
            holder.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            holder.gameSpinner = (Spinner) rootView.findViewById(R.id.wybierz_gre);

            // The fragment itself receives pull-to-refresh events; the refresh indicator is
            // switched off in onLoadFinished and onPause.
            holder.refreshLayout.setOnRefreshListener(this);
            holder.refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_orange_light,
                    R.color.holo_red_light);

            // Index 0 is a fixed entry from a string resource, followed by the game names; old
            // games are left out when the setting prefs.list.ukryj_stare_gry is on.
            final List<String> spinnerList = new ArrayList<>();
            spinnerList.add(getString(2131755385));
            spinnerList.addAll(GlobalDAO.getGraNames(getActivity().getContentResolver(),
                    CommonUtilities.isSettingEnabled(getActivity(), "prefs.list.ukryj_stare_gry")));

            final ArrayAdapter<String> spinnerAdapter =
                    new ArrayAdapter<>(getActivity(), R.layout.spinner_item_left, spinnerList);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            holder.gameSpinner.setAdapter(spinnerAdapter);
            holder.gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long position) {

                    // The first entry is recognised by its text, not by position; it, or a name
                    // that resolves to a game with id 0, clears the filter. Picking a game with id
                    // 4 sets the selection to "gra_id = ?" with arguments {"4"}. The spinner also
                    // reports position 0 when first laid out, which is harmless because setFilter
                    // ignores an unchanged filter.
                    if (!getString(2131755385).equals(spinnerList.get(pos))) {
                        Gra gra = GlobalDAO.getGraByName(getActivity().getContentResolver(), spinnerList.get(pos));
                        if (gra.id != 0) {
                            setFilter("gra_id = ?", new String[] {"" + gra.id});
                        } else {
                            setFilter(null, null);
                        }
                    } else {
                        setFilter(null, null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setFilter(null, null);
                }
            });

            holder.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

            holder.emptyView = (TextView) rootView.findViewById(android.R.id.empty);
            applyPadding(rootView);

            // With the retained instance the adapter survives view recreation, so a new one (with
            // no cursor yet) is created only on the first inflation.
            if (getAdapter() == null) {
                setAdapter(createAdapter(null));
            }
            holder.recyclerView.setAdapter(getAdapter());
            holder.recyclerView.setHasFixedSize(true);

            final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            holder.recyclerView.setLayoutManager(manager);
            holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Pull-to-refresh is enabled only while the first row is fully visible, so an
                    // upward scroll inside the list is not taken as a refresh gesture.
                    holder.refreshLayout.setEnabled(manager.findFirstCompletelyVisibleItemPosition() == 0);
                }
            });

            holder.addButton = (FloatingActionButton) rootView.findViewById(R.id.dodaj_icon);
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Import dialog: the user picks a game and a from/to date, and on confirm the
                    // results for that range are fetched by GetWynikAsyncTask.
                    final View dialogView =
                            getActivity().getLayoutInflater().inflate(R.layout.dialog_wynik_import, (ViewGroup) getActivity().findViewById(R.id.custom), false);

                    // autoDismiss is off so that every validation failure below can return and
                    // leave the dialog open; each successful or final path dismisses it
                    // explicitly.
                    final MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                            .title(2131755404)
                            .customView(dialogView, true)
                            .cancelable(true)
                            .autoDismiss(false)
                            .negativeText(2131755384)
                            .positiveText(2131755100)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Network is checked again on confirm, because the add
                                    // button's visibility is only decided in onStart.
                                    if (!NetworkUtil.isConnected(getActivity())) {
                                        CommonUtilities.showMessage(getActivity(),
                                                getString(2131755703));
                                        return;
                                    }

                                    final Spinner spinner = (Spinner) dialogView.findViewById(R.id.wybierz_gre);
                                    final Object selectedItem = spinner.getSelectedItem();

                                    // A null selection means the game spinner had no entries; that
                                    // case shows a message and closes the dialog, while a name
                                    // whose game has id 0 does nothing and leaves the dialog open.
                                    if (selectedItem != null) {
                                        final String name = selectedItem.toString();
                                        final Gra gra = GlobalDAO.getGraByName(getActivity().getContentResolver(), name);
                                        if (gra.id != 0) {
                                            final EditText dateFrom = (EditText) dialogView.findViewById(R.id.data_od);
                                            final EditText dateTo = (EditText) dialogView.findViewById(R.id.data_do);

                                            // Both dates are read in CommonVariables.dateFormat,
                                            // the same format the show listener and onDateSelected
                                            // write, so text the user never touched parses back to
                                            // today.
                                            String dateFromStr = dateFrom.getText().toString();
                                            String dateToStr = dateTo.getText().toString();

                                            try {
                                                final Date fromDate = CommonVariables.dateFormat.parse(dateFromStr);
                                                final Date toDate = CommonVariables.dateFormat.parse(dateToStr);

                                                // A reversed range is corrected by swapping the
                                                // field texts and then re-reading them. For example,
                                                // a from-date after the to-date ends up as the
                                                // to-date, and the from/to strings used below are in
                                                // ascending order.
                                                if (fromDate.after(toDate)) {
                                                    dateFrom.setText(dateToStr);
                                                    dateTo.setText(dateFromStr);

                                                    dateFromStr = dateFrom.getText().toString();
                                                    dateToStr = dateTo.getText().toString();
                                                }
                                            } catch (ParseException e) {
                                                CommonUtilities.showMessage(getActivity(),
                                                        getString(2131755069));
                                                return;
                                            }

                                            // Draw schedule versions for the game; together with
                                            // drawDays and drawTime they decide which times count
                                            // as draws.
                                            final LinkedList<GraWersja> wersjeGry = GlobalDAO.getGraWersje(getActivity().getContentResolver(), gra.id);

                                            // The range is counted from the first draw time found
                                            // for the from-date to the last draw time found for
                                            // the to-date. If either date has no draw times,
                                            // roundsCount stays at 1 and the range passes the size
                                            // check.
                                            final Long[] fromDateWersjaGry = GlobalUtils.getDrawTimesForDate(dateFromStr, gra.drawDays, gra.drawTime, wersjeGry);
                                            final Long[] toDateWersjaGry = GlobalUtils.getDrawTimesForDate(dateToStr, gra.drawDays, gra.drawTime, wersjeGry);

                                            long roundsCount = 1;
                                            if (fromDateWersjaGry.length > 0 && toDateWersjaGry.length > 0) {
                                                roundsCount = GlobalUtils.countDrawsInRange(fromDateWersjaGry[0], toDateWersjaGry[toDateWersjaGry.length - 1], gra.drawDays, gra.drawTime, wersjeGry);
                                            }
                                            // Ranges covering more than 100 draws are rejected
                                            // with a message and the dialog stays open.
                                            if (roundsCount > 100) {
                                                CommonUtilities.showMessage(getActivity(),
                                                        getString(2131755733));
                                                return;
                                            }

                                            // The possibly swapped from-date is parsed again and
                                            // compared with the current moment, so a range that
                                            // starts in the future is refused before any download
                                            // starts.
                                            try {
                                                final Date fromDate = CommonVariables.dateFormat.parse(dateFromStr);
                                                if (fromDate.after(new Date())) {
                                                    CommonUtilities.showMessage(getActivity(),
                                                            getString(2131755070));
                                                    return;
                                                }
                                            } catch (ParseException e) {
                                                CommonUtilities.showMessage(getActivity(),
                                                        getString(2131755069));
                                                return;
                                            }

                                            // Determinate progress dialog with a maximum of 100
                                            // that the user cannot cancel; it is handed to the
                                            // task so the task can update and close it.
                                            MaterialDialog loadingDialog = new MaterialDialog.Builder(getActivity())
                                                    .title(2131755520)
                                                    .content(getString(2131755682))
                                                    .progress(false, 100, true)
                                                    .cancelable(false)
                                                    .build();

                                            // When the activity is no longer usable the dialog is
                                            // never shown, and the task gets null instead of a
                                            // dialog.
                                            if (isActivityAlive()) {
                                                loadingDialog.show();
                                            } else {
                                                loadingDialog = null;
                                            }
                                            // The task gets the application context, a weak
                                            // reference to the host, and the game id and both
                                            // dates as string parameters; the host must be
                                            // ActivityMain or the cast throws ClassCastException.
                                            new GetWynikAsyncTask(
                                                    getActivity().getApplicationContext(), new WeakReference<ActivityMain>((ActivityMain) getActivity()), loadingDialog
                                            ).execute("", "" + gra.id, dateFromStr, dateToStr);

                                            dialog.dismiss();
                                        }

                                    } else {
                                        CommonUtilities.showMessage(getActivity(),
                                                getString(2131755533));
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            });

                    // Dialog contents are filled in the show listener, and the dialog is built and
                    // shown only while the activity is alive.
                    if (isActivityAlive()) {
                        MaterialDialog dialogEx = dialog.build();
                        dialogEx.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Unlike the list filter spinner, this one has no leading fixed
                                // entry, so every item is a game name that getGraByName can
                                // resolve.
                                final List<String> spinnerList = new ArrayList<>();
                                spinnerList.addAll(GlobalDAO.getGraNames(getActivity().getContentResolver(),
                                        CommonUtilities.isSettingEnabled(getActivity(), "prefs.list.ukryj_stare_gry")));
                                final ArrayAdapter<String> spinnerAdapter =
                                        new ArrayAdapter<>(getActivity(), R.layout.spinner_item_left, spinnerList);
                                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                final Spinner spinner = (Spinner) dialogView.findViewById(R.id.wybierz_gre);
                                spinner.setAdapter(spinnerAdapter);

                                final EditText dateFrom = (EditText) dialogView.findViewById(R.id.data_od);
                                // Both date fields start at today's date in the shared format.
                                dateFrom.setText(CommonVariables.dateFormat.format(new Date()));
                                dateFrom.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Remembers which dialog holds the field, so that
                                        // getCalendarFor and onDateSelected can find it by the
                                        // view id passed as dataId.
                                        customView = dialogView;

                                        new DatePickerDialog(getActivity(), FragmentWyniki.this).showPicker(
                                                view.getId(),
                                                getString(2131755690)
                                        );
                                        // Focus is cleared so the field does not stay focused
                                        // after the picker closes and the date is set
                                        // programmatically.
                                        dateFrom.clearFocus();
                                    }
                                });

                                final EditText dateTo = (EditText) dialogView.findViewById(R.id.data_do);
                                dateTo.setText(CommonVariables.dateFormat.format(new Date()));

                                dateTo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        customView = dialogView;

                                        new DatePickerDialog(getActivity(), FragmentWyniki.this).showPicker(
                                                view.getId(),
                                                getString(2131755689)
                                        );
                                        dateTo.clearFocus();
                                    }
                                });
                            }
                        });
                        dialogEx.show();
                    }
                }
            });

            // Touches on the list are passed to ShowHideOnScroll, which controls the visibility of
            // the add button while the list is scrolled.
            holder.recyclerView.setOnTouchListener(new ShowHideOnScroll(holder.addButton));
        }

        return rootView;
    }

    @Override
    public int getLoaderId() {
        // Loader id used for this fragment's cursor loader, and again by setFilter to restart it;
        // within one LoaderManager it must differ from any other loader's id.
        return 5;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh indicator and its animation so it is not left spinning when the
        // fragment comes back.
        if (holder.refreshLayout != null) {
            holder.refreshLayout.setRefreshing(false);
            holder.refreshLayout.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selects the help page for this screen in the host.
        listener.showPageAt(R.layout.help_wyniki);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen-open event through the host.
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_WYNIKI");

        // The add button is visible only if a network connection exists when the fragment starts;
        // it is not updated while running.
        if (NetworkUtil.isConnected(getActivity())) {
            holder.addButton.show();
        } else {
            holder.addButton.hide();
        }
    }

    @Override
    public BaseRecyclerAdapter createAdapter(Cursor cursor) {
        // The fragment is passed as the row menu callback, which calls onWynikSelected and
        // onWynikDetails.
        final WynikiRecyclerAdapter recyclerAdapter = new WynikiRecyclerAdapter(getActivity(), cursor, this);
        recyclerAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public boolean onItemLongClick(int position, View v) {
                ImageButton btn = (ImageButton) v.findViewById(R.id.submenu);
                if (btn != null) {
                    btn.performClick();
                }
                return true;
            }

            @Override
            public void onItemClick(int position, View v) {
                // The row id from the cursor is the result id that DialogWynik loads.
                if (getAdapter() != null) {
                    showResultDialog(getAdapter().getItemId(position));
                }
            }
        });
        return recyclerAdapter;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        if (holder.refreshLayout != null) {
            // Posted to the view's queue so the indicator is switched off on the UI thread after
            // pending view work, whichever thread delivered the load.
            holder.refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    holder.refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    public void setFilter(final String selection, final String[] selectionArgs) {
        // The loader restarts only when the filter really changes. Arrays.equals treats two null
        // arrays as equal, so repeated "all games" choices do nothing, while going from null to
        // {"4"}, or from {"4"} to {"5"}, restarts it.
        final boolean needRestart = !(TextUtils.equals(this.selection, selection) && Arrays.equals(this.selectionArgs, selectionArgs));
        if (needRestart) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;

            obtainLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public void onWynikSelected(final long wynikId) {
        // The fragment must still be attached to a live activity, because a content resolver and
        // dialogs are needed next.
        if (getActivity() == null || getActivity().isFinishing()) {
            CommonUtilities.showMessage(getActivity(),
                    getString(2131755533));
            return;
        }

        final ContentResolver cr = getActivity().getContentResolver();

        // A missing result, or a result without a game id, stops here with a message.
        final Wynik wynik = GlobalDAO.getWynikById(cr, wynikId);
        if (wynik == null || wynik.gameId == 0) {
            CommonUtilities.showMessage(getActivity(),
                    getString(2131755533));
            return;
        }
        // An unknown game comes back with id 0 and is treated the same as a missing result.
        final Gra gra = GlobalDAO.getGraById(cr, wynik.gameId);

        if (gra.id == 0) {
            CommonUtilities.showMessage(getActivity(),
                    getString(2131755533));
            return;

        } else if (gra.plus) {
            // For games with a plus option the user first chooses whether to check with it: one
            // button opens the check with withPlus true, the other with false. Game id 6 gets its
            // own header and button texts.
            if (workflowProcess != null) {
                final int headRes = (gra.id == 6) ? 2131755659 : 2131755658;
                final int okRes = (gra.id == 6) ? 2131755142 : 2131755140;

                workflowProcess.showQuestionDialog(
                        headRes,
                        getString(okRes),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                showCheckDialog(wynik, gra, true);
                            }
                        },
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                showCheckDialog(wynik, gra, false);
                            }
                        }
                );
            } else {
                // Without a workflow the question cannot be asked, so no check dialog opens.
                CommonUtilities.showMessage(getActivity(),
                        getString(2131755533));
            }

        } else {
            // Games without a plus option always go straight to the check without it.
            showCheckDialog(wynik, gra, false);
        }
    }

    /**
     * Coupon check dialog: its grids are built in the show listener, and the positive button
     * validates the marks, sorts them numerically, evaluates them with DefaultGra against the draw
     * and shows a second dialog with the outcome.
     */
    public final void showCheckDialog(final Wynik wynik, final Gra game, final boolean withPlus) {
        final View dialogView =
                getActivity().getLayoutInflater().inflate(R.layout.dialog_sprawdz_wynik, (ViewGroup) getActivity().findViewById(R.id.custom), false);

        // autoDismiss is off so a validation toast keeps the coupon open; Cancel dismisses only
        // while the activity is alive, and OK dismisses at the end of its handler.
        MaterialDialog dialogEx = new MaterialDialog.Builder(getActivity())
                .title(2131755692)
                .customView(dialogView, false)
                .cancelable(true)
                .autoDismiss(false)
                .positiveText(2131755099)
                .negativeText(2131755384)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (isActivityAlive()) {
                            dialog.dismiss();
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (kuponAdapter != null) {
                            final Gra gra = game;

                            List<String> selectedExtraItems = new ArrayList<>();
                            // Marks in the special grid are read only when the game expects
                            // special numbers; otherwise the list stays empty and null is passed
                            // to DefaultGra.
                            if (gra.specialTypesCount > 0) {
                                KuponGridView gridView = (KuponGridView) dialogView.findViewById(R.id.kupon_grid_special);
                                if (gridView.getAdapter() != null) {
                                    selectedExtraItems = gridView.getAdapter().getSelectedItems();
                                }
                            }

                            List<String> selectedSzance = kuponAdapter.getSelectedItems();
                            final int selectedSize = selectedSzance.size();
                            // At least typesMin main numbers are required. Special numbers, when
                            // the game has them, must match specialTypesCount exactly: with a
                            // count of 1, picking none or two shows the toast and the dialog stays
                            // open.
                            if (selectedSize < gra.typesMin) {
                                CommonUtilities.showToast(getActivity(), getString(2131755720), false);
                                return;
                            }
                            if (gra.specialTypesCount > 0) {
                                if (gra.specialTypesCount != selectedExtraItems.size()) {
                                    CommonUtilities.showToast(getActivity(), getString(2131755720), false);
                                    return;
                                }
                            }

                            // Sorted as integers rather than strings, otherwise "10" would come
                            // before "2"; for example {"10","2","7"} becomes 2, 7, 10. All values
                            // come from integer ranges in the show listener, so parsing succeeds.
                            String[] selectedArray = selectedSzance.toArray(new String[selectedSzance.size()]);
                            Arrays.sort(selectedArray, new Comparator<String>() {
                                @Override
                                public int compare(String s, String s2) {
                                    return Integer.valueOf(s).compareTo(Integer.valueOf(s2));
                                }
                            });
                            selectedSzance = new ArrayList<>(Arrays.asList(selectedArray));

                            String[] superSzansa = selectedExtraItems.toArray(new String[selectedExtraItems.size()]);
                            Arrays.sort(superSzansa, new Comparator<String>() {
                                @Override
                                public int compare(String s, String s2) {
                                    return Integer.valueOf(s).compareTo(Integer.valueOf(s2));
                                }
                            });
                            selectedExtraItems = new ArrayList<>(Arrays.asList(superSzansa));

                            final ContentResolver cr = getActivity().getContentResolver();
                            // Each draw list is passed only when its text field is set, otherwise
                            // null; the special marks are null when none were made, and the last
                            // argument is the number of main marks.
                            final DefaultGra defaultGra = DefaultGra.create(cr,
                                    wynik.gameId,
                                    wynik.id,
                                    wynik.resultsText != null ? wynik.results : null,
                                    wynik.resultsPlusText != null ? wynik.resultsPlus : null,
                                    wynik.results2Text != null ? wynik.results2 : null,
                                    wynik.results2PlusText != null ? wynik.results2Plus : null,
                                    selectedSzance.toArray(new String[selectedSzance.size()]),
                                    selectedExtraItems.size() > 0 ? selectedExtraItems.toArray(new String[selectedExtraItems.size()]) : null,
                                    withPlus,
                                    1,
                                    selectedSzance.size());

                            if (defaultGra != null) {
                                // evaluate() must run before hitNumbers, hitNumbersPlus, tier,
                                // tierPlus and winnings are read below.
                                defaultGra.evaluate();

                                // Whether the draw has any prize data decides between showing the
                                // winnings line and the no-winnings label.
                                final boolean hasResults = GlobalDAO.getWygrane(cr, wynik.id).length > 0;

                                final View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_sprawdz_wynik_rezultat, (ViewGroup) getActivity().findViewById(R.id.custom), false);
                                final MaterialDialog.Builder resultDialog = new MaterialDialog.Builder(getActivity())
                                        .title(2131755708)
                                        .customView(layoutView, false)
                                        .cancelable(true)
                                        .positiveText(2131755099);

                                // The outcome dialog is shown before its fields are filled;
                                // layoutView is already its content, so the text set below appears
                                // in the open dialog.
                                if (isActivityAlive()) {
                                    resultDialog.show();
                                }

                                TextView infoWylosowane = (TextView) layoutView.findViewById(R.id.info_wylosowane);
                                // Drawn numbers: for games without a plus option the plus numbers
                                // are appended to the main line; for plus games they get a
                                // separate row, shown only when the check is done with plus.
                                ArrayList<String> szanse = new ArrayList<>(wynik.results);
                                if (!game.plus && !wynik.resultsPlus.isEmpty()) {
                                    szanse.addAll(wynik.resultsPlus);
                                }
                                infoWylosowane.setText(TextUtils.join(", ", szanse));

                                TextView infoWylosowaneSS = (TextView) layoutView.findViewById(R.id.info_wylosowane_plus);
                                TextView infoWylosowaneSSStr = (TextView) layoutView.findViewById(R.id.info_wylosowane_plus_str);
                                if (game.plus && withPlus) {
                                    infoWylosowaneSS.setText(TextUtils.join(", ", wynik.resultsPlus));
                                    infoWylosowaneSSStr.setText((game.id == 6) ? 2131755707 : 2131755706);
                                } else {
                                    infoWylosowaneSS.setVisibility(View.GONE);
                                    infoWylosowaneSSStr.setVisibility(View.GONE);
                                }

                                TextView infoWybrane = (TextView) layoutView.findViewById(R.id.info_skreslone);
                                infoWybrane.setText(TextUtils.join(", ", selectedSzance));

                                TextView infoTrafione = (TextView) layoutView.findViewById(R.id.info_trafione);
                                // Hits are combined the same way as the drawn numbers, and "-" is
                                // shown when there are none.
                                ArrayList<String> trafioneSzanse = defaultGra.hitNumbers;
                                if (!game.plus && !defaultGra.hitNumbersPlus.isEmpty()) {
                                    trafioneSzanse.addAll(defaultGra.hitNumbersPlus);
                                }
                                infoTrafione.setText((trafioneSzanse.size() > 0) ? TextUtils.join(", ", trafioneSzanse) : "-");

                                TextView infoTrafioneSS = (TextView) layoutView.findViewById(R.id.info_trafione_plus);
                                TextView infoTrafioneStr = (TextView) layoutView.findViewById(R.id.info_trafione_plus_str);
                                if (game.plus && withPlus) {
                                    infoTrafioneSS.setText(defaultGra.hitNumbersPlus.size() > 0 ? TextUtils.join(", ", defaultGra.hitNumbersPlus) : "-");
                                    infoTrafioneStr.setText((game.id == 6) ? 2131755642 : 2131755641);
                                } else {
                                    infoTrafioneSS.setVisibility(View.GONE);
                                    infoTrafioneStr.setVisibility(View.GONE);
                                }

                                TextView infoStopien = (TextView) layoutView.findViewById(R.id.info_stopien);
                                // Tier 0 or below is shown as "-"; the plus tier is shown only
                                // when at least one plus number was hit.
                                infoStopien.setText(defaultGra.tier > 0 ? "" + defaultGra.tier : "-");

                                TextView infoStopienSS = (TextView) layoutView.findViewById(R.id.info_stopien_plus);
                                TextView infoStopienSStr = (TextView) layoutView.findViewById(R.id.info_stopien_plus_str);
                                if (game.plus && withPlus) {
                                    infoStopienSS.setText(defaultGra.hitNumbersPlus.size() > 0 ? "" + defaultGra.tierPlus : "-");
                                    infoStopienSStr.setText((game.id == 6) ? 2131755610 : 2131755609);
                                } else {
                                    infoStopienSS.setVisibility(View.GONE);
                                    infoStopienSStr.setVisibility(View.GONE);
                                }

                                final TextView infoWygrane = (TextView) layoutView.findViewById(R.id.info_wygrana);
                                // The winnings text uses one of two format strings depending on
                                // whether the game has a stake list, both filled with the winnings
                                // formatted by CommonVariables.decimalFormat.
                                if (hasResults) {
                                    if (!TextUtils.isEmpty(game.stakeList)) {
                                        infoWygrane.setText(getString(2131755675,
                                                CommonVariables.decimalFormat.format(defaultGra.winnings.doubleValue())));
                                    } else {
                                        infoWygrane.setText(getString(2131755674,
                                                CommonVariables.decimalFormat.format(defaultGra.winnings.doubleValue())));
                                    }

                                } else {
                                    layoutView.findViewById(R.id.info_wygrana_str).setVisibility(View.GONE);
                                    infoWygrane.setVisibility(View.GONE);
                                    layoutView.findViewById(R.id.info_brak_wygranych).setVisibility(View.VISIBLE);
                                }

                            } else {
                                CommonUtilities.showMessage(getActivity(),
                                        getString(2131755533));
                            }

                        } else {
                            CommonUtilities.showMessage(getActivity(),
                                    getString(2131755533));
                        }
                        // Reached after a shown outcome or an error message, but not after a
                        // validation toast, which returns earlier.
                        dialog.dismiss();
                    }
                }).build();

        dialogEx.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Grid size comes from a "columns:rows" string, for example "10:5" gives 10
                // columns and 5 rows; a non-numeric part is logged and the grid keeps its current
                // size.
                final KuponGridView recyclerView = (KuponGridView) dialogView.findViewById(R.id.kupon_grid);
                if (!TextUtils.isEmpty(game.matrix)) {
                    String[] matrixArray = game.matrix.split(":");
                    try {
                        recyclerView.setColumns(Integer.valueOf(matrixArray[0]));
                        recyclerView.setRows(Integer.valueOf(matrixArray[1]));
                    } catch (NumberFormatException e) {
                        Log.e(getLogTag(), e.getLocalizedMessage());
                    }
                }
                ArrayList<GridObject> elements = new ArrayList<>();
                // drawn numbers are pre-marked unless checking with the plus option (game 3 always marks them)
                boolean lucha = (!withPlus || game.id == 3);
                // One cell per value from valueFrom to valueTo inclusive, for example 49 cells for
                // 1..49, labelled with the number; the last argument is true only for drawn
                // numbers when lucha holds.
                for (int i = game.valueFrom; i <= game.valueTo; i++) {
                    elements.add(new GridObject("" + i, 0, true, lucha && wynik.results.contains("" + i)));
                }
                // A new adapter per show, capped at typesMax marks and starting with nothing
                // selected, which replaces the field read by the positive button.
                kuponAdapter = new KuponAdapter(recyclerView,
                        getActivity(),
                        elements,
                        game, 0,
                        game.typesMax,
                        false);
                kuponAdapter.setSelectedItems(new ArrayList<String>());
                recyclerView.bindAdapter(kuponAdapter);

                // The special grid is shown only for games with a special matrix, using the same
                // "columns:rows" parsing, a range of specialValueFrom to specialValueTo, and a cap
                // of specialTypesCount marks; its pre-marked cells come from the plus results.
                final KuponGridView gridView = (KuponGridView) dialogView.findViewById(R.id.kupon_grid_special);
                if (gridView != null) {
                    if (!TextUtils.isEmpty(game.specialMatrix)) {
                        gridView.setVisibility(View.VISIBLE);
                        String[] matrixArray = game.specialMatrix.split(":");
                        try {
                            gridView.setColumns(Integer.valueOf(matrixArray[0]));
                            gridView.setRows(Integer.valueOf(matrixArray[1]));
                        } catch (NumberFormatException e) {
                            Log.e(getLogTag(), e.getLocalizedMessage());
                        }
                        ArrayList<GridObject> extraElements = new ArrayList<>();
                        for (int i = game.specialValueFrom; i <= game.specialValueTo; i++) {
                            extraElements.add(new GridObject("" + i, 0, true, lucha && wynik.resultsPlus.contains("" + i)));
                        }
                        kuponExtraAdapter = new KuponExtraAdapter(gridView,
                                getActivity(),
                                extraElements,
                                game, 0,
                                game.specialTypesCount,
                                false);
                        kuponExtraAdapter.setSelectedItems(new ArrayList<String>());
                        gridView.bindAdapter(kuponExtraAdapter);

                    } else {
                        gridView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The dialog is shown only while the activity is alive; otherwise the show listener never
        // runs and kuponAdapter is not replaced.
        if (isActivityAlive()) {
            dialogEx.show();
        }
    }

    @Override
    public void onWynikDetails(long wynikId) {
        // The details entry opens the same dialog as tapping the row.
        showResultDialog(wynikId);
    }

    /**
     * Opens DialogWynik for a result id with this app's dialog animation; nothing happens if the
     * activity is not alive.
     */
    public final void showResultDialog(long wynikId) {
        if (isActivityAlive()) {
            final FragmentActivity activity = getActivity();
            final DialogWynik dialog = new DialogWynik(activity, activity.getLayoutInflater());
            dialog.loadResult(wynikId);
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            }
            dialog.show();
        }
    }

    public static String getLogTag() {
        return FragmentWyniki.TAG;
    }

    @Override
    public Calendar getCalendarFor(long dataId) {
        final Calendar calendar = Calendar.getInstance();
        if (customView != null) {
            final View daView = customView.findViewById((int) dataId);
            if (daView instanceof  EditText) {
                try {
                    calendar.setTime(CommonVariables.dateFormat.parse(((EditText) daView).getText().toString()));
                } catch (Exception e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
        }
        return calendar;
    }

    @Override
    public void onDateSelected(Calendar calendar, long dataId) {
        if (customView != null) {
            final View daView = customView.findViewById((int) dataId);
            if (daView instanceof EditText) {
                ((EditText) daView).setText(CommonVariables.dateFormat.format(calendar.getTime()));
            }
            customView = null;
        }
    }
}
