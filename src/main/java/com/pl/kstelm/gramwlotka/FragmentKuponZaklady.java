/*
 * Shows one stored coupon: a header filled from the coupon and its game, and below it the coupon's
 * bets. The coupon and game arrive in the fragment arguments under "kupon" and "gra".
 * loadArguments checks the coupon against the database, resolves the game with its logo and fills
 * the header, while a CursorLoader queries the bet rows for that coupon id into the shared
 * recycler adapter. Between onStart and onStop a content observer rereads the coupon on each
 * change and writes it back into the arguments. Menu actions copy the coupon to a new date, export
 * a PDF, report, edit or delete it, and rows open detail, edit and delete flows.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.BaseRecyclerAdapter;
import com.pl.kstelm.gramwlotka.adapter.KuponZakladRecyclerAdapter;
import com.pl.kstelm.gramwlotka.dialog.DatePickerDialog;
import com.pl.kstelm.gramwlotka.dialog.DialogZaklad;
import com.pl.kstelm.gramwlotka.interfaces.DatePickerCallback;
import com.pl.kstelm.gramwlotka.interfaces.FragmentInterface;
import com.pl.kstelm.gramwlotka.interfaces.FragmentMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.ZakladItem;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.UpdateWynikiAsyncTask;
import com.pl.kstelm.gramwlotka.task.ZglosKuponAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import icepick.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class FragmentKuponZaklady extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, MenuItem.OnMenuItemClickListener,
        FragmentInterface, FragmentMenuCallback, DatePickerCallback {

    /**
     * Serves as the log tag and as the "caller" value that onModifyChosen writes into the
     * arguments.
     */
    public static final String TAG = FragmentKuponZaklady.class.getSimpleName();
    @Nullable
    public View mView = null;
    /**
     * Application context, set in onActivityCreated; it stays null before then, and most methods
     * below dereference it.
     */
    public Context context = null;
    /**
     * Game of the shown coupon, with its logo; Icepick saves it, and loadArguments or
     * refreshAdapter fill it from the database when it is missing.
     */
    @Nullable
    @State
    public GraWithLogo mGra;
    /**
     * Coupon being shown. A couponId of 0 is treated throughout as a coupon that is not stored,
     * which blocks copying, submitting reports and the bet query.
     */
    @Nullable
    @State
    public Kupon mKupon;
    /**
     * Host callback, set in onAttach by casting the context; onActivityCreated falls back to the
     * activity cast to ActivityMain if it is still null.
     */
    public OnHeadlineSelectedListener listener;
    /**
     * Taken from the listener in onActivityCreated; while it is null, navigation, deletion and the
     * copy flow do nothing.
     */
    @Nullable
    public com.pl.kstelm.gramwlotka.util.WorkflowProcess workflow;
    /**
     * View references filled by bindViews; the header code in updateViews reads them without null
     * checks, except for the logo image.
     */
    @NonNull
    public final KuponZakladyHolder holder = new KuponZakladyHolder();
    public final int titleRes = R.string.title_fragment_details;
    /**
     * Created lazily by onActivityCreated, bindViews or onLoadFinished, and kept across view
     * rebinding so the loaded cursor survives a new layout.
     */
    @Nullable
    public BaseRecyclerAdapter adapter;
    /**
     * Help dialog obtained from the listener; onConfigurationChanged dismisses it and clears the
     * reference.
     */
    @Nullable
    public Dialog dialog = null;

    /**
     * Definicja Content Provider
     */
    public static final Uri CONTENT_URI = MyContentProvider.couponBetUri;

    /**
     * Definicja używanych kolumn tabeli
     */
    public static final String[] PROJECTION = {
            "_id", "kupon_id", "wartosc", "wartosc_special",
            "opcja_plus", "opcja_stawka", "ile_liczb",
            "suma_kwota", "zaklad_cena"};

    /**
     * The Handler is tied to the looper of the thread that builds the fragment, and change
     * callbacks are delivered through it. onStart registers the observer on the coupon URI, not on
     * the bet URI the loader queries.
     */
    public ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Runs only for a stored coupon with a live activity. The fresh coupon also goes back
            // into the arguments, so later calls to loadArguments, on restart or configuration
            // change, read the updated copy.
            if (mKupon != null && mKupon.couponId != 0 &&
                    getActivity() != null && !getActivity().isFinishing()) {
                mKupon = GlobalDAO.getKupon(
                        getActivity().getContentResolver(), mKupon.couponId);
                getArguments().putParcelable("kupon", mKupon);
                updateViews(mView);
            }
        }
    };

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public FragmentKuponZaklady() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ładowanie loadera CursorLoader po aktywnej obecności w życiu obiektu
     *
     * @param savedInstanceState zachowany stan
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept instead of the activity, because a retained fragment can
        // outlive the activity it was first attached to.
        this.context = getActivity().getApplicationContext();

        // onAttach normally sets the listener already; this covers the case where it is still
        // null.
        if (listener == null) {
            listener = (ActivityMain) getActivity();
        }
        listener.setTitle(titleRes);
        // Registering the fragment with the workflow lets the workflow call back into this
        // instance.
        workflow = listener.getWorkflow();
        if (workflow != null) {
            workflow.setFragment(this);
        }

        // bindViews usually creates the adapter first; this covers a path where it has not.
        if (adapter == null) {
            adapter = createAdapter(null);
        }

        // initLoader reuses a loader that already exists with this id instead of creating a new
        // one, so the bet query is not rebuilt while that loader exists.
        LoaderManager.getInstance(this).initLoader(0x40, null, this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Hosts that do not implement the interface fail here, with the host's name in the
        // message.
        try {
            listener = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the view in place: it inflates the layout with the app theme into the current
        // root, rebinds the holder, reloads the arguments into the new views and dismisses the
        // help dialog.
        ViewGroup parent = (ViewGroup) getView();

        /*Create a new inflater with the current theme*/
        LayoutInflater localInflater = ((LayoutInflater) new ContextThemeWrapper(getActivity(), R.style.AppTheme)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        if (localInflater != null) {
            View view = localInflater.inflate(R.layout.fragment_kupon_zaklady, parent, false);
            // If either the new view or the parent is null, the old view stays and is not rebound.
            if (view != null && parent != null) {
                parent.removeAllViews();
                parent.addView(view);
                this.mView = view;
                bindViews(view);
            }
        }

        // The newly bound views are empty until the arguments are read and applied again.
        loadArguments();

        // Errors while dismissing are only logged, and the reference is cleared either way.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
            dialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps its fields, including mKupon, mGra, adapter and observer, when
        // the activity is recreated, and onCreate is not called again in that case.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The help item (id Menu.FIRST + 10) is added once, and only when the page index is not 0;
        // the findItem check stops a second copy when the menu is rebuilt.
        if (listener.getPageIndex() != 0 && menu.findItem(Menu.FIRST + 10) == null) {
            MenuItem action_help = menu.add(Menu.NONE, Menu.FIRST + 10, Menu.NONE, R.string.action_help);
            action_help.setIcon(android.R.drawable.ic_menu_help);
            action_help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            action_help.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without setHasOptionsMenu(true) the fragment's onCreateOptionsMenu would not be called.
        mView = inflater.inflate(R.layout.fragment_kupon_zaklady, container, false);
        setHasOptionsMenu(true);
        bindViews(mView);
        return mView;
    }

    /**
     * Looks up every header view into holder, attaches the shared adapter with a vertical
     * LinearLayoutManager, and wires the header long-press, the add-bet button and the coupon
     * popup menu. A null view leaves everything untouched. Called from onCreateView and
     * onConfigurationChanged.
     */
    public final void bindViews(View view) {
        if (view != null) {
            holder.daneKuponu = (RelativeLayout) view.findViewById(R.id.dane_kuponu);
            // A long press on the header looks for the submenu button inside the header and clicks
            // it, so it opens the same popup as a tap on the button.
            holder.daneKuponu.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ImageButton imageButton = (ImageButton) view.findViewById(R.id.submenu);
                    if (imageButton != null) {
                        imageButton.performClick();
                    }
                    return true;
                }
            });
            holder.zakladyRecyclerView = (RecyclerView) view.findViewById(R.id.zakladyRecyclerView);
            if (adapter == null) {
                adapter = createAdapter(null);
            }
            holder.zakladyRecyclerView.setAdapter(adapter);
            // Fixed size means adapter changes do not trigger a relayout of the RecyclerView
            // itself.
            holder.zakladyRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            holder.zakladyRecyclerView.setLayoutManager(linearLayoutManager);
            holder.listImage = (ImageView) view.findViewById(R.id.list_image);
            holder.losowanieData = (TextView) view.findViewById(R.id.losowanie_data);
            holder.losowanieDataTxt = (TextView) view.findViewById(R.id.losowanie_data_txt);
            holder.losowanieDataDo = (TextView) view.findViewById(R.id.losowanie_data_do);
            holder.losowanieDataDoTxt = (TextView) view.findViewById(R.id.losowanie_data_do_txt);
            holder.iloscGier = (TextView) view.findViewById(R.id.ilosc_gier);
            holder.iloscGierTxt = (TextView) view.findViewById(R.id.ilosc_gier_txt);
            holder.czyZPlusem = (TextView) view.findViewById(R.id.czy_z_plusem);
            holder.czyZPlusemTxt = (TextView) view.findViewById(R.id.czy_z_plusem_txt);
            holder.kuponStawka = (TextView) view.findViewById(R.id.kupon_stawka);
            holder.kuponStawkaTxt = (TextView) view.findViewById(R.id.kupon_stawka_txt);
            holder.kuponSumaKwota = (TextView) view.findViewById(R.id.kupon_suma_kwota);
            holder.kuponSumaKwotaTxt = (TextView) view.findViewById(R.id.kupon_suma_kwota_txt);
            holder.kuponCena = (TextView) view.findViewById(R.id.kupon_cena);
            holder.kuponCenaTxt = (TextView) view.findViewById(R.id.kupon_cena_txt);
            holder.superSzansa = (TextView) view.findViewById(R.id.super_szansa);
            holder.superSzansaTxt = (TextView) view.findViewById(R.id.super_szansa_txt);
            holder.kuponSumaKwotaSs = (TextView) view.findViewById(R.id.kupon_suma_kwota_ss);
            holder.kuponSumaKwotaSsTxt = (TextView) view.findViewById(R.id.kupon_suma_kwota_ss_txt);
            holder.dataUtworzenia = (TextView) view.findViewById(R.id.data_utworzenia);
            holder.dataUtworzeniaTxt = (TextView) view.findViewById(R.id.data_utworzenia_txt);
            holder.buttonDodajZaklad = (Button) view.findViewById(R.id.button_dodaj_zaklad);
            // The bet editor gets the current coupon and game, so a new bet is attached to this
            // coupon.
            holder.buttonDodajZaklad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener.getWorkflow() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("kupon", mKupon);
                        bundle.putParcelable("gra", mGra);

                        listener.getWorkflow().showKuponZakladEdycja(bundle);
                    }
                }
            });
            holder.submenu = (ImageButton) view.findViewById(R.id.submenu);
            holder.submenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup is anchored to the pressed button and rebuilt on every click.
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_kupon_szczegoly, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // The copy entry opens the date picker through onCopyChosen.
                                // onDateSelected then builds a new coupon with id 0 from the
                                // picked date.
                                case R.id.menu_skopiuj_kupon:
                                    // A coupon with id 0 has no stored row for onDateSelected to
                                    // read, so an error message is shown instead.
                                    if (mKupon == null || mKupon.couponId == 0) {
                                        CommonUtilities.showMessage(context, context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
                                    } else {
                                        onCopyChosen(mKupon.couponId);
                                    }
                                    break;
                                case R.id.menu_create_pdf:
                                    createPDF();
                                    break;
                                case R.id.menu_zglos_kupon:
                                    // Reporting needs a network connection; without one, only a
                                    // message is shown.
                                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                                        zglosBladKuponu();
                                    } else {
                                        CommonUtilities.showMessage(getActivity(), getActivity().getString(R.string.msg_wymagane_polaczenie_sieciowe));
                                    }
                                    break;
                                case R.id.menu_modyfikuj_kupon:
                                    modyfikujElementNadrzedny();
                                    break;
                                case R.id.menu_usun_kupon:
                                    usunElementNadrzedny();
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
            // findViewById on a view checks the view's own id first, so here it returns the button
            // itself and a long press behaves like a tap.
            holder.submenu.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ImageButton imageButton = (ImageButton) view.findViewById(R.id.submenu);
                    if (imageButton != null) {
                        imageButton.performClick();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens before the coupon is reread, so changes stored from now on trigger
        // the observer.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (observer != null) {
                getActivity().getContentResolver().registerContentObserver(
                        MyContentProvider.couponUri, false, observer);
            }

            loadArguments();
            // The arguments hold a copy taken before the observer was registered; an update stored
            // in between reached no observer, so the coupon is read again.
            observer.onChange(false);
            // The withdrawal message is skipped when the "caller" argument equals
            // FragmentZakladEdycja.TAG, and also for a coupon that is not stored or has no end
            // date. If the end date has passed, the message waits 2 s and shows only when
            // hasUnpaidWins returns false. If the end date is still ahead, it shows at once.
            if (!FragmentZakladEdycja.TAG.equals(getArguments().getString("caller")) &&
                    mKupon != null && mKupon.couponId != 0 && mKupon.gameDateTo != null) {
                if (mKupon.gameDateTo.before(new Date())) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The runnable runs 2000 ms later, when the fragment may already be
                            // detached, so its state is checked again before the database is read.
                            if (context != null && getActivity() != null && !getActivity().isFinishing() &&
                                    isAdded() && !GlobalDAO.hasUnpaidWins(context, mKupon.couponId)) {
                                CommonUtilities.broadcastMessage(context, context.getString(R.string.msg_windrawal_of_winnings), false);
                            }
                        }
                    }, 2000);
                } else {
                    CommonUtilities.broadcastMessage(context, context.getString(R.string.msg_windrawal_of_winnings), false);
                }
            }
        }

        // An analytics-style headline event is sent on every start, whatever the coupon state.
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_KUPON_ZAKLADY");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host which help layout belongs to this screen.
        listener.showPageAt(R.layout.help_kupon_zaklady);

        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The observer is paired with its registration in onStart; an IllegalStateException here
        // is logged, not thrown.
        if (observer != null) {
            try {
                getActivity().getContentResolver().unregisterContentObserver(observer);
            } catch (IllegalStateException e) {
                CommonUtilities.logException(e, TAG);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visibility follows the current page index each time the menu is prepared: hidden on page
        // 0, visible elsewhere.
        if (menu != null && menu.findItem(Menu.FIRST + 10) != null) {
            menu.findItem(Menu.FIRST + 10).setVisible(listener.getPageIndex() != 0);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Help is refused on page 0 or when the host is not ActivityMain; otherwise the dialog is
        // kept so a configuration change can dismiss it.
        if (itemId == Menu.FIRST + 10) {
            if (!(listener instanceof ActivityMain) || listener.getPageIndex() == 0) {
                CommonUtilities.showMessage(context, context.getString(R.string.mgs_pomoc_niedostepna));
            } else {
                dialog = listener.getDialog();
            }
        }
        return true;
    }

    @Override
    public Calendar getCalendarFor(long id) {
        Kupon kupon = GlobalDAO.getKupon(context.getContentResolver(), id);
        Calendar c = Calendar.getInstance();
        if (kupon.gameDateTo == null) {
            c.setTime(new Date());
        } else {
            c.setTime(kupon.gameDateTo);
            // Starting one minute after gameDateTo moves the search past that moment.
            c.add(Calendar.MINUTE, 1);

            Gra gra = GlobalDAO.getGraById(context.getContentResolver(), kupon.gameId);
            LinkedList<GraWersja> linkedList = GlobalDAO.getGraWersje(context.getContentResolver(), kupon.gameId);

            Long dateMillis = GlobalUtils.getNextDrawTime(c.getTimeInMillis(), gra.drawDays, gra.drawTime, linkedList);
            c.setTimeInMillis(dateMillis != null ? dateMillis : kupon.gameDateTo.getTime());
        }

        return c;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection below binds mKupon.couponId, so the coupon is read from the arguments first.
        if (mKupon == null) {
            loadArguments();
        }

        // A finishing activity is replaced by the application context. The coupon id is bound as a
        // text argument, and sorting by _id keeps the bets in their stored order.
        return new CursorLoader((getActivity() != null && !getActivity().isFinishing()) ? getActivity() : context,
                CONTENT_URI,
                PROJECTION,
                "kupon_id = ?",
                new String[]{mKupon.couponId + ""},
                "_id");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The cursor is moved to its first row before the adapter gets it; an existing adapter
        // swaps its cursor instead of being rebuilt.
        data.moveToFirst();
        if (adapter != null) {
            adapter.changeCursor(data);
        } else {
            adapter = createAdapter(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter drops its cursor when the loader resets, so it holds no reference to data
        // the loader may close.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onDateSelected(Calendar calendar, long elementId) {
        if (workflow != null) {
            ContentResolver cr = context.getContentResolver();
            Kupon kupon = GlobalDAO.getKuponWithDetails(cr, elementId, true);
            Gra gra = GlobalDAO.getGraById(cr, kupon.gameId);
            LinkedList<GraWersja> linkedList = GlobalDAO.getGraWersje(cr, kupon.gameId);

            // Id 0 marks the copy as new. createdDate carries the picked day into the draw lookup,
            // and saveDate later overwrites it with the moment of insertion.
            kupon.couponId = 0;
            kupon.createdDate = calendar.getTime();

            Long[] drawList = GlobalUtils.getDrawTimesForDate(CommonVariables.dateFormat.format(kupon.createdDate),
                    gra.drawDays, gra.drawTime, linkedList);

            if (drawList.length > 1) {
                long cal = kupon.gameDateTo != null ? kupon.gameDateTo.getTime() : 0;
                String[] tt = new String[drawList.length];
                // Stays -1 when no draw on that day is later than the old end date, so no item is
                // preselected.
                int selectedIndex = -1;
                for (int i = 0; i < tt.length; i++) {
                    tt[i] = CommonUtilities.formatTimestamp(drawList[i]);
                    if (selectedIndex == -1 && drawList[i] > cal) {
                        selectedIndex = i;
                    }
                }

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.title_choose_time)
                        .content(context.getString(R.string.msg_list_may_contain_invalid, CommonUtilities.formatDateShort(new Date(drawList[0]))))
                        .cancelable(false)
                        .items(Arrays.asList(tt))
                        .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // saveDate parses this label with dateMinuteFormat. A label in any
                                // other pattern ends in a ParseException and the error message.
                                saveDate(text != null ? text.toString() : "", kupon);
                                return true;
                            }
                        })
                        .positiveText(R.string.title_close)
                        .build().show();
            } else {
                saveDate(CommonUtilities.formatTimestamp(drawList[0]), kupon);
            }
        }
    }

    /**
     * Opens the coupon editor with the current coupon, game and arguments; without a workflow, it
     * only logs.
     */
    public final void modyfikujElementNadrzedny() {
        if (workflow != null) {
            workflow.showKuponNowy(context.getContentResolver(), mKupon, mGra, getArguments());
        }

        Log.i(TAG, "modyfikujElementNadrzedny()");
    }

    /**
     * Asks for a text and sends it with the coupon id through ZglosKuponAsyncTask. autoDismiss is
     * off, so each button dismisses the dialog itself. The coupon is checked again on submit,
     * because it can change while the dialog is open.
     */
    public final void zglosBladKuponu() {
        if (mKupon == null || getActivity() == null || getActivity().isFinishing()) {
            CommonUtilities.showMessage(getActivity(), getString(R.string.msg_wystapil_blad_prosze_zglosic));
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.title_kupon_zglos_blad)
                    .customView(R.layout.dialog_kupon_zglos_blad, false)
                    .cancelable(false)
                    .autoDismiss(false)
                    .positiveText(R.string.title_submit)
                    .negativeText(R.string.dialog_kupon_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // A coupon with id 0, or a finishing activity, gets the error message
                            // and no report is sent; the dialog closes either way.
                            if (mKupon == null || mKupon.couponId == 0 || getActivity() == null || getActivity().isFinishing()) {
                                CommonUtilities.showMessage(getActivity(), context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
                            } else {
                                EditText message = (EditText) dialog.findViewById(R.id.input);
                                // The task gets the application context, so it does not keep the
                                // activity alive.
                                new ZglosKuponAsyncTask(getActivity().getApplicationContext(), mKupon.couponId, message.getText().toString()).execute();
                            }
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            Log.i(TAG, "zglosBladKuponu()");
        }
    }

    /**
     * Returns false for a missing or unsaved coupon. It then shows a message and either opens the
     * coupon list or, without a workflow, disables the controls. With a workflow, it also returns
     * false when reading the id back from the database gives a different id. Otherwise it returns
     * true.
     */
    public final boolean isKuponValid() {
        if (mKupon == null || mKupon.couponId == 0) {
            CommonUtilities.showMessage(context, context.getString(R.string.msg_kupon_modified));
            if (workflow != null) {
                workflow.showKupony(true);
            } else {
                disableButtons();
            }

            return false;
        }

        if (workflow != null) {
            Kupon k = GlobalDAO.getKupon(this.context.getContentResolver(), mKupon.couponId);
            if (k.couponId != mKupon.couponId) {
                CommonUtilities.showMessage(context, context.getString(R.string.msg_kupon_modified));
                workflow.showKupony(true);
                return false;
            }
        }

        return true;
    }

    /**
     * Disables the menu button, header, bet list and add button; bindViews must have run first, or
     * holder fields are null.
     */
    public final void disableButtons() {
        holder.submenu.setEnabled(false);
        holder.daneKuponu.setEnabled(false);
        holder.zakladyRecyclerView.setEnabled(false);
        holder.buttonDodajZaklad.setEnabled(false);
    }

    /**
     * Builds a one-page PDF and writes it to pdfs/kupon.pdf under the app's external directory.
     * The file's FileProvider URI goes to printDocument. It needs mKupon and API level 19; IO and
     * security errors are rethrown as a RuntimeException.
     */
    @TargetApi(19)
    public final void createPDF() {
        if (mKupon == null || Build.VERSION.SDK_INT < 19) {
            CommonUtilities.showMessage(context, context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
        } else {
            // create a new document
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(new PrintAttributes.MediaSize("Letter",
                            context.getString(R.string.title_fragment_details), 3268, 7323)).
                    setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();

            PdfDocument document = new PrintedPdfDocument(context, printAttrs);

            // create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(235, 530, 1).create();

            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            // draw something on the page
            Canvas canvas = page.getCanvas();
            // The page gets blue and green rectangles drawn with separate Paint objects.
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            canvas.drawRect(200, 150, 172, 172, paint);
            paint = new Paint();
            paint.setColor(Color.GREEN);
            canvas.drawRect(100, 100, 172, 172, paint);

            // finish the page
            document.finishPage(page);

            try {
                // Create the PDF file.
                File path = new File(CommonUtilities.getExternalDir(this.context), "pdfs");
                // The folder is created if missing; the result of mkdirs is not checked.
                path.mkdirs();

                final File pdfFile = new File(path, "kupon.pdf");

                // The FileProvider authority must match a provider declared by the app, otherwise
                // getUriForFile throws.
                Uri textUri = FileProvider.getUriForFile(getActivity(),
                        "com.pl.kstelm.gramwlotka.provider", pdfFile);


                FileOutputStream fos = new FileOutputStream(pdfFile);
                // The document is written and closed before the stream is closed, so the file is
                // complete by the time the URI is handed on.
                document.writeTo(fos);
                // close the document
                document.close();
                fos.close();

                // A false result means no activity accepted the print intent, and the user gets
                // the generic error message.
                if (!printDocument(textUri)) {
                    CommonUtilities.showMessage(context, context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
                }
            } catch (IOException | SecurityException e) {
                throw new RuntimeException("Error generating file", e);
            }

        }
    }

    /**
     * Sends the content URI with the extras of a vendor print action. The activity starts only
     * when some app resolves the intent. Returns true only when startActivity did not throw.
     */
    public final boolean printDocument(Uri textUri) {
        boolean result = false;
        // Sharing a file, Uri object pointing to a file has to be passed to extra.
        Intent printIntent = new Intent("com.sec.print.mobileprint.action.PRINT");
        printIntent.putExtra("com.sec.print.mobileprint.extra.CONTENT", textUri);
        printIntent.putExtra("com.sec.print.mobileprint.extra.CONTENT_TYPE", "DOCUMENT");
        printIntent.putExtra("com.sec.print.mobileprint.extra.OPTION_TYPE", "DOCUMENT_PRINT");
        printIntent.putExtra("com.sec.print.mobileprint.extra.JOB_NAME", "Wydruk kuponu");


        if (CommonUtilities.isIntentResolvable(context, printIntent)) {
            try {
                startActivity(printIntent);
                result = true;
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "shareDocument: " + ex.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Fills the header from mKupon and mGra. Only the logo and the first date handle a null
     * coupon; the later steps read mKupon directly.
     */
    public void updateViews(View v) {
        // The logo is decoded from the game's stored bytes; without a logo, only a default content
        // description is set.
        if (holder.listImage != null && mGra != null && mGra.logo != null) {
            holder.listImage.setImageBitmap(BitmapFactory.decodeByteArray(mGra.logo, 0, mGra.logo.length));
            holder.listImage.setContentDescription(mGra.name);
        } else if (holder.listImage != null) {
            // Default content description
            holder.listImage.setContentDescription(getString(R.string.title_logo));
        }
        // Data losowania
        holder.losowanieData.setText(mKupon != null && mKupon.gameDate != null ? CommonUtilities.formatDate(mKupon.gameDate) : "-");

        // For coupons with one draw, the end-date row is collapsed to height 0 instead of being
        // hidden. Example: a gameCount of 1 gives height 0 and empty text; 3 gives WRAP_CONTENT.
        ViewGroup.LayoutParams holderGame = holder.losowanieDataDo.getLayoutParams();
        ViewGroup.LayoutParams holderGameText = holder.losowanieDataDoTxt.getLayoutParams();
        // Data losowania do
        if (mKupon.gameCount > 1) {
            holderGame.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holderGameText.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.losowanieDataDo.setText(mKupon.gameDate != null ? CommonUtilities.formatDate(mKupon.gameDateTo) : "-");
        } else {
            holderGame.height = 0;
            holderGameText.height = 0;
            holder.losowanieDataDo.setText("");
        }
        holder.losowanieDataDo.setLayoutParams(holderGame);
        holder.losowanieDataDoTxt.setLayoutParams(holderGameText);

        // For coupons that have not ended, the draws are counted from the next draw to the end
        // date. The search starts from now if the first draw has passed, else from the first draw.
        // A positive count selects the text that includes both gameCount and that count.
        if (mGra != null && mKupon.gameDateTo != null && mKupon.gameDateTo.after(new Date())) {
            LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(context.getContentResolver(), mGra.id);
            Long zPlusem = GlobalUtils.getNextDrawTime(mKupon.gameDate.before(new Date()) ? System.currentTimeMillis() : mKupon.gameDate.getTime(),
                    mGra.drawDays, mGra.drawTime, wersje);

            if (zPlusem != null) {
                int repeatLimit = GlobalUtils.countDrawsInRange(zPlusem, mKupon.gameDateTo.getTime(), mGra.drawDays, mGra.drawTime, wersje);
                if (repeatLimit > 0) {
                    holder.iloscGier.setText(context.getString(R.string.txt_single_day_x_times_mult, mKupon.gameCount, repeatLimit));
                } else {
                    holder.iloscGier.setText(context.getString(R.string.txt_single_day, mKupon.gameCount));
                }
            } else {
                holder.iloscGier.setText(context.getString(R.string.txt_single_day, mKupon.gameCount));
            }
        } else {
            holder.iloscGier.setText(context.getString(R.string.txt_single_day, mKupon.gameCount));
        }

        // Czy z plusem
        if (mGra != null && mGra.plus) {
            // plusOption 1 shows yes and any other value no. Game id 6 takes one label, and every
            // other game with a plus option takes the other.
            holder.czyZPlusem.setText(context.getString(mKupon.plusOption == 1 ? R.string.title_yes : R.string.title_no));
            holder.czyZPlusem.setVisibility(View.VISIBLE);
            holder.czyZPlusemTxt.setVisibility(View.VISIBLE);
            holder.czyZPlusemTxt.setText(mGra.id == 6 ? R.string.title_euro_plus : R.string.title_bingo_plus);
        } else {
            holder.czyZPlusem.setVisibility(View.GONE);
            holder.czyZPlusemTxt.setVisibility(View.GONE);
        }

        // Stawka
        if (mGra != null && (mKupon.stakeOption > 1) && !TextUtils.isEmpty(mGra.stakeList)) {
            holder.kuponStawka.setText(context.getString(R.string.txt_single_day, mKupon.stakeOption));
            holder.kuponStawka.setVisibility(View.VISIBLE);
            holder.kuponStawkaTxt.setVisibility(View.VISIBLE);
        } else {
            holder.kuponStawka.setVisibility(View.GONE);
            holder.kuponStawkaTxt.setVisibility(View.GONE);
        }
        // Suma kwota
        if (mKupon.totalAmount != null && BigDecimal.ZERO.compareTo(mKupon.totalAmount) != 0) {
            holder.kuponSumaKwota.setText(context.getString(R.string.txt_price, CommonVariables.decimalFormat.format(mKupon.totalAmount)));
            holder.kuponSumaKwota.setVisibility(View.VISIBLE);
            holder.kuponSumaKwotaTxt.setVisibility(View.VISIBLE);
        } else {
            holder.kuponSumaKwota.setVisibility(View.GONE);
            holder.kuponSumaKwotaTxt.setVisibility(View.GONE);
        }
        // Cena
        if (mKupon.price != null && !BigDecimal.ZERO.equals(mKupon.price)) {
            holder.kuponCena.setText(context.getString(R.string.txt_price, CommonVariables.decimalFormat.format(mKupon.price)));
            holder.kuponCena.setVisibility(View.VISIBLE);
            holder.kuponCenaTxt.setVisibility(View.VISIBLE);
        } else {
            holder.kuponCena.setVisibility(View.GONE);
            holder.kuponCenaTxt.setVisibility(View.GONE);
        }
        // Super szansa
        if (!TextUtils.isEmpty(mKupon.superChance)) {
            // A space is added after each comma: "1,2,3" becomes "1, 2, 3".
            holder.superSzansa.setText(mKupon.superChance.replaceAll(",", ", "));
            holder.superSzansa.setVisibility(View.VISIBLE);
            holder.superSzansaTxt.setVisibility(View.VISIBLE);
        } else {
            holder.superSzansa.setVisibility(View.GONE);
            holder.superSzansaTxt.setVisibility(View.GONE);
        }
        // Cena Super Szansy
        if (mKupon.superChanceAmount != null && mKupon.superChanceAmount.doubleValue() != 0) {
            holder.kuponSumaKwotaSs.setText(context.getString(R.string.txt_price, CommonVariables.decimalFormat.format(mKupon.superChanceAmount)));
            holder.kuponSumaKwotaSs.setVisibility(View.VISIBLE);
            holder.kuponSumaKwotaSsTxt.setVisibility(View.VISIBLE);
        } else {
            holder.kuponSumaKwotaSs.setVisibility(View.GONE);
            holder.kuponSumaKwotaSsTxt.setVisibility(View.GONE);
        }
        // Data utworzenia
        holder.dataUtworzenia.setText(mKupon.createdDate != null ? CommonVariables.dateTimeFormat.format(mKupon.createdDate) : "-");
    }

    /**
     * After the warning is confirmed, deletes the coupon if there is one, then navigates back in
     * both cases.
     */
    public final void usunElementNadrzedny() {
        if (workflow != null) {
            workflow.showWarningDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (mKupon != null) {
                        workflow.deleteKupon(mKupon.couponId);
                    }
                    workflow.goBack();
                }
            });
        }

        Log.i(TAG, "usunElementNadrzedny()");
    }

    @Override
    public void onCopyChosen(final long id) {
        new com.pl.kstelm.gramwlotka.dialog.DatePickerDialog(getActivity(), this).
                show(id, context.getString(R.string.title_add_win));
    }

    @Override
    public void onRemoveAllChosen() {
    }

    @Override
    public void onRemoveSimilarChosen(long id) {
    }

    /**
     * Finishes a copy. It parses the date as the first draw and takes the end date from
     * getNthDrawTimeAfter with gameCount. Matching coupons found by findKuponIds block the insert
     * and show a dialog. Otherwise it inserts the coupon stamped with now, copies each bet with
     * zero amounts, starts a result update for the range and opens the new coupon. Anything other
     * than a Kupon, or an unparsable date, shows the error message.
     */
    public void saveDate(String date, Parcelable item) {
        if (!(item instanceof Kupon)) {
            Log.w(TAG, context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
            CommonUtilities.showMessage(context, context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
        } else {
            try {
                ContentResolver cr = context.getContentResolver();
                Kupon kupon = (Kupon) item;
                Gra gra = GlobalDAO.getGraById(cr, kupon.gameId);
                LinkedList<GraWersja> linkedList = GlobalDAO.getGraWersje(cr, kupon.gameId);

                kupon.gameDate = CommonVariables.dateMinuteFormat.parse(date);
                kupon.gameDateTo = new Date(GlobalUtils.getNthDrawTimeAfter(kupon.gameDate.getTime(),
                        kupon.gameCount, gra.drawDays, gra.drawTime, linkedList));

                if (workflow != null) {
                    // Any existing coupon returned by findKuponIds blocks the copy, and nothing is
                    // inserted.
                    if (workflow.findKuponIds(cr, kupon, gra).length > 0) {
                        workflow.showDialogResources(R.string.title_brak_dozwolonych_gier, R.string.msg_brak_dozwolonych_gier, null, null);
                    } else {
                        kupon.createdDate = new Date();
                        // The id returned by the insert becomes the parent id of every copied bet.
                        kupon.couponId = workflow.insertKupon(cr, kupon);

                        int count = kupon.bets.size();
                        for (int i = 0; i < count; i++) {
                            // Bets are taken in index order of kupon.bets.
                            ZakladItem wv = kupon.bets.valueAt(i);
                            KuponZaklad kuponZaklad = new KuponZaklad(0, kupon.couponId, wv.value, wv.specialValue, kupon.plusOption == 1,
                                    kupon.stakeOption, kupon.crossings, BigDecimal.ZERO, BigDecimal.ZERO);

                            // Only the last bet passes true. Example: with 3 bets, the flags are
                            // false, false, true.
                            workflow.saveZakladRecord(cr, kuponZaklad, i == count - 1);
                        }

                        // The update gets the game id, the first and last draw in milliseconds,
                        // and the draw count, all as longs.
                        new UpdateWynikiAsyncTask(new WeakReference<ActivityMain>((ActivityMain) getActivity()))
                                .execute((long) kupon.gameId, kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);

                        // Opens the new coupon's bets with an empty bundle.
                        workflow.showKuponZaklady(kupon.couponId, new Bundle());
                    }
                }
            } catch (ParseException e) {
                Log.w(TAG, e.getLocalizedMessage());
                CommonUtilities.showMessage(context, context.getString(R.string.msg_wystapil_blad_prosze_zglosic));
            }
        }
    }

    /**
     * Plain view references for the header and bet list, filled by bindViews and replaced on each
     * rebind.
     */
    private static class KuponZakladyHolder {
        public RelativeLayout daneKuponu;
        public RecyclerView zakladyRecyclerView;
        public ImageView listImage;
        public TextView losowanieData;
        public TextView losowanieDataTxt;
        public TextView losowanieDataDo;
        public TextView losowanieDataDoTxt;
        public TextView iloscGier;
        public TextView iloscGierTxt;
        public TextView czyZPlusem;
        public TextView czyZPlusemTxt;
        public TextView kuponStawka;
        public TextView kuponStawkaTxt;
        public TextView kuponSumaKwota;
        public TextView kuponSumaKwotaTxt;
        public TextView kuponCena;
        public TextView kuponCenaTxt;
        public TextView superSzansa;
        public TextView superSzansaTxt;
        public TextView kuponSumaKwotaSs;
        public TextView kuponSumaKwotaSsTxt;
        public TextView dataUtworzenia;
        public TextView dataUtworzeniaTxt;
        public Button buttonDodajZaklad;
        public ImageButton submenu;
    }

    /**
     * Reads the coupon and game from the arguments and applies them. Without arguments, it goes
     * home. An invalid coupon stops early, since isKuponValid may already have navigated away. The
     * game is taken as is when it already carries a logo; otherwise it is loaded by its id, or by
     * the coupon's game id when no game was passed. The adapter and header are refreshed last.
     */
    public void loadArguments() {

        Bundle b = getArguments();
        if (b == null) {
            if (workflow != null) {
                workflow.showHome(true, 0);
            }
            return;
        }

        this.mKupon = b.getParcelable("kupon");
        if (!isKuponValid()) {
            return;
        }

        Gra gra = b.getParcelable("gra");
        if (gra != null) {
            // A plain Gra has no logo, so it is reloaded by id as a GraWithLogo.
            if (gra instanceof GraWithLogo) {
                this.mGra = (GraWithLogo) gra;
            } else {
                this.mGra = GlobalDAO.getGraWithLogo(context.getContentResolver(), gra.id);
            }
        } else {
            this.mGra = null;
        }

        // With no game in the arguments, the coupon's game id is used to load it.
        if (mGra == null) {
            if (mKupon == null) {
                Log.w(TAG, "Obiekt Gra jest NULL !!!");
                return;
            }
            this.mGra = GlobalDAO.getGraWithLogo(context.getContentResolver(), mKupon.gameId);
        }

        refreshAdapter();
        updateViews(mView);
    }

    /**
     * Acts only for a stored coupon with a live activity. It fills mGra if missing and makes the
     * adapter redraw its current cursor; the bet query is not run again.
     */
    public final void refreshAdapter() {
        if (mKupon != null && mKupon.couponId != 0 && getActivity() != null && !getActivity().isFinishing()) {

            if (mGra == null) {
                mGra = GlobalDAO.getGraWithLogo(context.getContentResolver(), mKupon.gameId);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onModifyChosen(long _id, Object o) {
        if (o != null) {

            if (getArguments() == null) {
                setArguments(new Bundle());
            }

            getArguments().putString("caller", TAG);
            getArguments().putParcelable("kupon", mKupon);
            getArguments().putParcelable("gra", mGra);
            getArguments().putParcelable("zaklad", (KuponZaklad) o);

            if (listener.getWorkflow() != null) {
                listener.getWorkflow().showKuponZakladEdycja(getArguments());
            }
        }
    }

    /**
     * Deletes a bet after confirmation. When it is the first row and the coupon has at most one
     * bet, the user is asked about deleting the whole coupon; "no" deletes just the bet. Other
     * bets are deleted at once. Either way the adapter is told the row's position.
     */
    @Override
    public void onRemoveChosen(final long _id, @Nullable final Object o, final int position) {

        // The parameters are logged only when INFO logging is enabled for the tag.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "usunElement(zakladId="
                    + _id + ", " + o + ", " + position + ")");
        }

        if (workflow != null) {
            workflow.showWarningDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // With no coupon, the count is taken for id 0.
                    long countZaklady = GlobalDAO.countKuponZaklady(
                            getActivity().getContentResolver(), mKupon != null ? mKupon.couponId : 0);

                    // Example: deleting position 0 while the coupon has one bet asks whether to
                    // delete the whole coupon.
                    if (position == 0 && countZaklady <= 1) {
                        // The coupon id comes from the bet itself, not from mKupon.
                        final long kuponId = ((KuponZaklad) o).couponId;
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                                .title(R.string.title_usuwanie_wszystkich_zakladow)
                                .content(R.string.msg_usuwanie_wszystkich_zakladow)
                                .cancelable(false)
                                .positiveText(R.string.title_yes)
                                .negativeText(R.string.title_no)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        workflow.deleteKupon(kuponId);
                                        workflow.goBack();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        usunZaklad((KuponZaklad) o, position);
                                    }
                                })
                                .iconRes(android.R.drawable.ic_dialog_alert);
                        // The question is shown only while the activity is running; otherwise
                        // nothing is deleted.
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        usunZaklad((KuponZaklad) o, position);
                    }
                }
            });
        }
    }

    /**
     * Deletes the bet through the workflow and removes the row at position from the adapter. For
     * game id 4 it then recounts the stored bets and shows a message when the count is odd, for
     * example 3.
     */
    public final void usunZaklad(KuponZaklad zaklad, int position) {
        if (workflow != null) {
            workflow.deleteZaklad(zaklad);
            if (adapter != null) {
                adapter.notifyItemRemoved(position);
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                if (mKupon != null && mKupon.gameId == 4) {
                    long count = GlobalDAO.countKuponZaklady(context.getContentResolver(), mKupon.couponId);
                    if (count % 2 != 0) {
                        CommonUtilities.showMessage(context, context.getString(R.string.msg_pary_nie_zapisano));
                    }
                }
            }
        }
    }

    /**
     * Same validity checks as isKuponValid, but without navigating away. desiredIndex receives the
     * row id from onDetailsChosen.
     */
    public final void showZakladDialog(long desiredIndex) {
        if (mKupon == null || mKupon.couponId == 0) {
            CommonUtilities.showMessage(context, context.getString(R.string.msg_kupon_modified));
        } else {

            if (workflow != null) {
                Kupon k = GlobalDAO.getKupon(this.context.getContentResolver(), mKupon.couponId);
                if (k.couponId != mKupon.couponId) {
                    if (context != null) {
                        CommonUtilities.showMessage(context, context.getString(R.string.msg_kupon_modified));
                    }
                    return;
                }
            }

            // A finishing activity cannot host the dialog, so the method returns without showing
            // it.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // The dialog gets the activity's layout inflater and the id of the chosen bet row.
            DialogZaklad dialog = new DialogZaklad(
                    getActivity(), (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), desiredIndex);

            dialog.showWinnings(mKupon);

            if (dialog.getWindow() != null) {
                // The animation style is set on the window attributes before show.
                dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            }

            dialog.show();
        }
    }

    @Override
    public void onDetailsChosen(long _id, @Nullable Object object) {
        if (_id != 0) {
            showZakladDialog(_id);
        }
    }

    /**
     * Builds the bet adapter over the given cursor, which may be null, with this fragment as its
     * callback. A long press on a row clicks that row's submenu button. A tap opens details for
     * the adapter's item id at that position.
     */
    public BaseRecyclerAdapter createAdapter(Cursor cursor) {
        KuponZakladRecyclerAdapter adapter = new KuponZakladRecyclerAdapter(getActivity(), cursor, this);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public boolean onItemLongClick(int position, View itemView) {
                ImageButton imageButton = (ImageButton) itemView.findViewById(R.id.submenu);
                if (imageButton != null) {
                    imageButton.performClick();
                }
                return true;
            }

            @Override
            public void onItemClick(int index, View itemView) {
                // The field is named explicitly because a local variable with the same name hides
                // it inside this method.
                if (FragmentKuponZaklady.this.adapter != null && workflow != null) {
                    onDetailsChosen(FragmentKuponZaklady.this.adapter.getItemId(index), null);
                }
            }
        });
        return adapter;
    }
}
