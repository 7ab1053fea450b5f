/*
 * Shows the saved lottery coupons in a RecyclerView fed by a CursorLoader over the coupon content
 * URI, filtered by a game spinner and an optional "hide coupons older than a week" setting. The
 * current filter lives in selection/selectionArgs, and applyFilter restarts the loader only when
 * it changes. Row actions (details, modify, delete, copy, calendar event) go through the
 * WorkflowProcess taken from the activity listener in onActivityCreated; without it they show an
 * error message. Copying runs a chain: a date picker, onDateSelected picking a draw, then
 * updateKupon inserting a new coupon with the old bets. onCreate fills graLosowanie before
 * createAdapter hands its map to the adapter.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pl.kstelm.gramwlotka.adapter.BaseRecyclerAdapter;
import com.pl.kstelm.gramwlotka.adapter.KuponRecyclerAdapter;
import com.pl.kstelm.gramwlotka.dialog.DatePickerDialog;
import com.pl.kstelm.gramwlotka.interfaces.DatePickerCallback;
import com.pl.kstelm.gramwlotka.interfaces.FragmentMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.listener.ShowHideOnScroll;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraLosowanie;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.ZakladItem;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.UpdateWynikiAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import icepick.State;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FragmentKupony extends DefaultListFragment implements
		FragmentMenuCallback, DatePickerCallback {

	/**
	 * Current loader WHERE clause and its arguments; both are null when no filter applies, and
	 * both are persisted across state loss.
	 */
	@Nullable
	@State
	public String selection = null;
	@Nullable
	@State
	public String[] selectionArgs = null;
	/**
	 * Adapter position to scroll to and highlight after the next load finishes; null means no row
	 * is remembered.
	 */
	@Nullable
	@State
	public Integer currentPositionId;

	/**
	 * Its items map holds game id to formatted next-draw date, filled in onCreate and shared with
	 * the adapter.
	 */
	@NonNull
	@State
	public GraLosowanie graLosowanie = new GraLosowanie();

	/**
	 * View references, set in onCreateView and kept because the instance is retained.
	 */
	public final KuponyHolder holder = new KuponyHolder();

	public final static String TAG = "FragmentKupony";
	public final static Uri kuponUri = MyContentProvider.couponUri;
	/**
	 * Cut-off for the "hide old coupons" filter: seven days before the last onCreate, in epoch
	 * milliseconds.
	 */
	public static long weekAgoMillis = 0;

	@Nullable
	public WorkflowProcess workflow;

	public final int layoutResId = 2131755345;

	/**
	 * termin_gra is stored in milliseconds, so it is divided by 1000 for SQLite's unixepoch
	 * conversion; the raw millisecond values stay available as termin_gra_int and
	 * termin_gra_do_int.
	 */
	public final static String[] projection = new String[] {
			"_id",
			"logo",
			"termin",
			"ilosc_gier",
			"DATETIME(termin_gra/1000, 'unixepoch', 'localtime') AS termin_gra",
			"gra_id",
			"termin_gra AS termin_gra_int",
			"termin_gra_do AS termin_gra_do_int",
			"suma_kwota",
			"kupon_cena" };

	public FragmentKupony() {
	}

	/**
	 * Static accessors used by the anonymous listeners below to reach this instance's holder and
	 * workflow.
	 */
	public static KuponyHolder getHolder(FragmentKupony kupony) {
		return kupony.holder;
	}

	public static WorkflowProcess getWorkflow(FragmentKupony kupony) {
		return kupony.workflow;
	}

	/**
	 * Without an end date the result is now. Otherwise one minute is added to the end date, so the
	 * search starts after that draw, and the next draw of the coupon's game is taken; if none is
	 * found, it falls back to the current time.
	 */
	@Override
	public Calendar getCalendarFor(long kuponId) {
		Kupon kupon = GlobalDAO.getKupon(getActivity().getContentResolver(),
				kuponId);

		Calendar cal = Calendar.getInstance();
		if (kupon.gameDateTo == null) {
			cal.setTime(new Date());
		} else {
			cal.setTime(kupon.gameDateTo);
			cal.add(Calendar.MINUTE, 1);
			Gra gra = GlobalDAO.getGraById(getActivity().getContentResolver(),
					kupon.gameId);
			LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(getActivity()
					.getContentResolver(), kupon.gameId);
			Long kuponCalendar = GlobalUtils.getNextDrawTime(
					cal.getTimeInMillis(), gra.drawDays, gra.drawTime, wersje);
			cal.setTimeInMillis(kuponCalendar != null ? kuponCalendar
					: System.currentTimeMillis());
		}
		return cal;
	}

	/**
	 * Despite the callback name, this adds a calendar event for the coupon rather than deleting
	 * anything. The event starts 15 minutes before the last draw, or the only draw, and lasts 30
	 * minutes. Example: with an end of 20:00 the event runs 19:45–20:15. Nothing happens when the
	 * loaded coupon id is 0.
	 */
	@Override
	public void onRemoveSimilarChosen(long kuponId) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "usunPodobne(kuponId=" + kuponId + ")");
		}
		currentPositionId = null;
		String gra = GlobalDAO.getGraName(getActivity().getContentResolver(),
				kuponId);
		Kupon kupon = GlobalDAO.getKupon(getActivity().getContentResolver(),
				kuponId);
		if (kupon.couponId != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(kupon.gameDateTo != null ? kupon.gameDateTo
					: kupon.gameDate);
			cal.add(Calendar.MINUTE, -15);
			addToCalendar(cal, 30, gra);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The workflow is fetched here, after the activity exists, and is told about this
		// fragment; until then it is null and every action falls back to the error message.
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated()");
		listener.setTitle(2131755345);
		workflow = listener.getWorkflow();
		if (workflow != null) {
			workflow.setFragment(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		// Retaining the instance keeps the fields, the holder and the adapter across configuration
		// changes.
		setRetainInstance(true);
		ContentResolver cr = getActivity().getContentResolver();
		SparseArray<Gra> gry = GlobalDAO.getAllGry(cr);
		// Cleared before refilling so repeated onCreate calls don't keep stale dates; games with
		// no upcoming draw get no entry.
		graLosowanie.items.clear();
		for (int i = 0, n = gry.size(); i < n; i++) {
			LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(cr,
					gry.valueAt(i).id);
			Long nextDrawMillis = GlobalUtils.getNextDrawTime(
					System.currentTimeMillis(), gry.valueAt(i).drawDays,
					gry.valueAt(i).drawTime, wersje);
			if (nextDrawMillis != null) {
				graLosowanie.items.put(gry.keyAt(i), CommonUtilities.formatDate(new Date(nextDrawMillis)));
			}
		}
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DAY_OF_YEAR, -7);
		weekAgoMillis = weekAgo.getTimeInMillis();
		boolean disableOldGames = CommonUtilities.isSettingEnabled(getActivity()
				.getApplicationContext(), "prefs.list.ukryj_stare_kupony");
		// "termin_gra_do > ?" with the week-ago cut-off keeps only coupons whose last draw is less
		// than seven days old or still ahead. The fields are set directly here because the loader
		// is only built later, in onCreateLoader.
		selection = disableOldGames ? "termin_gra_do > ? " : null;
		selectionArgs = disableOldGames ? new String[] { "" + weekAgoMillis }
                : null;
	}

	@Override
	@NonNull
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorted newest first draw first, then earliest end date, then id, so rows with equal
		// dates keep a stable order.
		return new CursorLoader(getActivity(), kuponUri, projection,
				selection, selectionArgs,
				"termin_gra DESC, termin_gra_do ASC, _id ASC");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle icicle) {
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.fragment_kupony, container, false);
        if (view != null) {
			holder.swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
			holder.wybierzGre = (Spinner) view.findViewById(R.id.wybierz_gre);
            holder.swipeContainer.setOnRefreshListener(this);
            holder.swipeContainer.setColorSchemeResources(
                    R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_orange_light,
                    R.color.holo_red_light);
			// Entry 0 is a fixed label that the selection listener treats as "no game filter";
			// game names are appended only while the activity is alive.
			final List<String> names = new ArrayList<>();
			names.add(getString(2131755385));
			if (isActivityAlive()) {
				names.addAll(GlobalDAO.getGraNames(getActivity().getContentResolver(),
						CommonUtilities.isSettingEnabled(getActivity(), "prefs.list.ukryj_stare_gry")));
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
					getActivity(), R.layout.spinner_item_left, names);
			// Drop down layout style - list view with radio button
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.wybierzGre.setAdapter(dataAdapter);

			holder.wybierzGre
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int position, long id) {
							// The hide-old setting is reread on every selection, but the cut-off
							// is the weekAgoMillis computed in onCreate.
							boolean disableOldGames = CommonUtilities
									.isSettingEnabled(getActivity(),
											"prefs.list.ukryj_stare_kupony");
							String clause = disableOldGames ? "termin_gra_do > ? "
                                    : null;
							String[] clauseArgs = disableOldGames ? new String[] { ""
									+ weekAgoMillis } : null;
							if (getString(2131755385).equals(
									names.get(position))) {
								applyFilter(clause, clauseArgs);
							} else {
								Gra gra = GlobalDAO.getGraByName(
										getActivity().getContentResolver(),
										names.get(position));
								if (gra.id != 0) { // znajduje id
									// Example: with the setting on and game id 3 the clause
									// becomes "termin_gra_do > ?  AND gra_id = ? " with args
									// [weekAgoMillis, "3"]; with it off it is "gra_id = ? " with
									// ["3"].
									String newClause = (disableOldGames ? clause + " AND "
											: "")
											+ "gra_id"
											+ " = ? ";
									String[] newClauseArgs = disableOldGames ? new String[] {
											"" + clauseArgs[0], "" + gra.id }
											: new String[] { "" + gra.id };
									applyFilter(newClause, newClauseArgs);
								} else { // gdy błąd -- brak id
									applyFilter(clause, clauseArgs);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							boolean disableOldGames = CommonUtilities
									.isSettingEnabled(getActivity(),
											"prefs.list.ukryj_stare_kupony");
							String clause = disableOldGames ? "termin_gra_do > ? "
                                    : null;
							String[] clauseArgs = disableOldGames ? new String[] { ""
									+ weekAgoMillis } : null;
							applyFilter(clause, clauseArgs);
						}
					});

			holder.recyclerView = (RecyclerView) view
					.findViewById(R.id.recyclerView);
			holder.emptyView = (TextView) view.findViewById(android.R.id.empty);
			applyPadding(view);
			// The existing adapter is reused when the view is rebuilt; an empty one, with a null
			// cursor, is created only the first time.
			if (getAdapter() == null) {
				setAdapter(createAdapter(null));
			}
			holder.recyclerView.setAdapter(getAdapter());
			holder.recyclerView.setHasFixedSize(true);
			  
			// setup a new layout manager
			final LinearLayoutManager lm = new LinearLayoutManager(getActivity());
			holder.recyclerView.setLayoutManager(lm);

            holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // swipe-to-refresh only while the first item is fully visible
                    getHolder(FragmentKupony.this).swipeContainer
                            .setEnabled(lm.findFirstCompletelyVisibleItemPosition() == 0);

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                }
            });

			holder.addButton = (FloatingActionButton) view.findViewById(R.id.dodaj_icon);
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add button opens the new-coupon game selection; without a workflow the
					// click does nothing.
					if (getWorkflow(FragmentKupony.this) != null) {
						getWorkflow(FragmentKupony.this).showKuponGraFragment(true);
					}
				}
			});
			holder.addButton.show();
			holder.recyclerView.setOnTouchListener(new ShowHideOnScroll(holder.addButton));
		}
        return view;
	}

	@Override
	public void onPause() {
		super.onPause();
        // Stops the refresh indicator so it is not still spinning when the fragment comes back.
        if (holder.swipeContainer != null) {
            holder.swipeContainer.setRefreshing(false);
            holder.swipeContainer.clearAnimation();
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "onResume()");
		listener.showPageAt(R.layout.help_kupony);
	}

	@Override
	public void onStart() {
		super.onStart();

		listener.addHeadline("select_content", "view", "open", "FRAGMENT_KUPONY");
	}

	@Override
	public BaseRecyclerAdapter createAdapter(Cursor cursor) {
		// The last flag is false when the fragment is detached; otherwise it comes from the
		// activity's hasData().
		KuponRecyclerAdapter adapter = new KuponRecyclerAdapter(getActivity(), cursor,
				graLosowanie.items, this,
				getActivity() != null && ((OnHeadlineSelectedListener)getActivity()).hasData());
		adapter.setItemClickListener(new ItemClickListener() {
			@Override
            public boolean onItemLongClick(int position, View view) {
                ImageButton submenu = (ImageButton) view.findViewById(R.id.submenu);
                if (submenu != null) {
                    submenu.performClick();
                }
                return true;
            }

            @Override
            public void onItemClick(int position, View view) {
                // Remembers the row so the list can return to it after the details screen, then
                // opens the details using the adapter's item id.
                currentPositionId = position;
                if (getAdapter() != null && getWorkflow(FragmentKupony.this) != null) {
                    onDetailsChosen(getAdapter().getItemId(position), position);
                }
            }
        });
		return adapter;
	}

	@Override
	public void onDetailsChosen(long itemId, Object position) {
		// position must be an Integer or null, otherwise the cast throws ClassCastException.
		currentPositionId = (Integer) position;
		if (isActivityAlive()) {
			if (workflow != null) {
				Kupon kupon = GlobalDAO.getKupon(getActivity()
						.getContentResolver(), itemId);
				// The target fragment gets the caller tag, the coupon and its game with logo, and
				// is shown through the workflow under the tag FRAGMENT_KUPON_ZAKLADY.
				final Bundle args = new Bundle();
				args.putString("caller", TAG);
				args.putParcelable("kupon",
						kupon);
				args.putParcelable("gra",
						GlobalDAO.getGraWithLogo(
								getActivity().getContentResolver(),
								kupon.gameId));
				Fragment f = Fragment.instantiate(getActivity(),
						FragmentKuponZaklady.class.getName(), args);
				f.setArguments(args);
				workflow.replaceFragment(
						getActivity().getSupportFragmentManager(), f, true,
						"FRAGMENT_KUPON_ZAKLADY");
			} else {
				CommonUtilities.showMessage(getActivity(), getString(2131755533));
			}
		}
	}

	@Override
	public int getLoaderId() {
		// Id under which this list's loader is started and restarted by applyFilter.
		return 4;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
        final ViewGroup swipe = holder.swipeContainer;
        if (swipe != null) {
            // The indicator is cleared in a posted runnable, so it runs after the current message;
            // the remembered row is scrolled to and highlighted 100 ms later.
            swipe.post(new Runnable() {
                @Override
                public void run() {
                    getHolder(FragmentKupony.this).swipeContainer.setRefreshing(false);
                }
            });
        }
		if (currentPositionId != null) {
			scrollAndHighlight(currentPositionId, 100L);
		}
	}

    /**
     * TextUtils.equals treats two nulls as equal and Arrays.equals compares contents, so a freshly
     * built but identical filter causes no reload.
     */
    public void applyFilter(String selection, String[] selectionArgs) {
        boolean modified = !TextUtils.equals(this.selection, selection)
                || !Arrays.equals(this.selectionArgs, selectionArgs);
        if (modified) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

	@Override
	public void onRemoveAllChosen() {
	}

	@Override
	public void onCopyChosen(long itemId) {
		currentPositionId = null;
		// The picked date comes back through onDateSelected along with the same coupon id.
		new DatePickerDialog(getActivity(), this).show(itemId,
                getString(2131755152));
	}

	@Override
	public void onModifyChosen(long itemId, Object position) {
		// Passes the coupon and its game to the workflow's new-coupon screen for editing.
		currentPositionId = (Integer) position;
		if (isActivityAlive()) {
			Kupon kupon = GlobalDAO.getKupon(getActivity()
					.getContentResolver(), itemId);
			Gra gra = GlobalDAO.getGraById(getActivity().getContentResolver(),
					kupon.gameId);
			Bundle args = new Bundle();
			args.putString("caller", TAG);
			args.putParcelable("kupon", kupon);
			args.putParcelable("gra", gra);
			if (workflow != null) {
				workflow.showKuponNowy(getActivity()
						.getContentResolver(), kupon, gra, args);
			} else {
				CommonUtilities.showMessage(getActivity(), getString(2131755533));
			}
		}
	}

	/**
	 * item and removeType are only logged. The coupon is deleted only after the warning dialog is
	 * confirmed, and onBeforeLoad then runs.
	 */
	@Override
	public void onRemoveChosen(final long itemId, Object item,
			int removeType) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "usunElement(kuponId=" + itemId + ", " + item + ", " + removeType + ")");
		}
		currentPositionId = null;
		if (workflow != null) {
			workflow.showWarningDialog(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    workflow.deleteKupon(itemId);
                    onBeforeLoad();
                }

			});

		} else {
			CommonUtilities.showMessage(getActivity(), getString(2131755533));
		}
	}

	@Override
	public void onDateSelected(Calendar selectedDate, long kuponId) {
		if (workflow != null) {
			ContentResolver cr = getActivity().getContentResolver();
			// The coupon is loaded with its bets, which updateKupon copies. Its id is reset to 0
			// and its amounts zeroed so it is treated as new. createdDate temporarily holds the
			// chosen day, so the draws on that day can be listed.
			Kupon kupon = GlobalDAO.getKuponWithDetails(cr, kuponId, true);
			Gra gra = GlobalDAO.getGraById(cr, kupon.gameId);
			LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(cr, kupon.gameId);

			kupon.couponId = 0;
			kupon.totalAmount = kupon.superChanceAmount = BigDecimal.ZERO;
			kupon.createdDate = selectedDate.getTime();
			Long[] nextDrawTimes = GlobalUtils.getDrawTimesForDate(
					CommonVariables.dateFormat.format(kupon.createdDate),
					gra.drawDays, gra.drawTime, wersje);
			int drawCount = nextDrawTimes.length;

			if (drawCount > 1) {
				long dateEnd = kupon.gameDateTo != null ? kupon.gameDateTo.getTime()
                        : 0L;
				String[] items = new String[drawCount];
				// preselect the first draw after the coupon's current end date
				int position = -1;
				for (int i = 0; i < drawCount; i++) {
					items[i] = CommonUtilities.formatTimestamp(nextDrawTimes[i]);
					if ((position == -1)
							&& (nextDrawTimes[i] > dateEnd)) {
						position = i;
					}
				}
				// The dialog can't be cancelled, so the user must pick a draw. The chosen text is
				// parsed back in updateKupon, so formatTimestamp output has to match
				// dateMinuteFormat, or the copy ends in the error message.
				new MaterialDialog.Builder(getActivity()).title(
								2131755307)
						.content(
								getString(
										2131755694,
										CommonUtilities
												.formatDateShort(new Date(
														nextDrawTimes[0]))))
						.cancelable(false)
						.items(items)
						.itemsCallbackSingleChoice(position,
								new MaterialDialog.ListCallbackSingleChoice() {

									@Override
									public boolean onSelection(MaterialDialog dialog,
											View itemView, int which, CharSequence text) {
										String newStartDate = text != null ? text
												.toString() : "";
										updateKupon(newStartDate, kupon);
										return true;
									}
								})
						.positiveText(2131755099)
						.build().show();
			} else {
				// With a single draw that day, it is used directly, without asking.
				updateKupon(CommonUtilities
						.formatTimestamp(nextDrawTimes[0]), kupon);
			}
		}
	}

	public void updateKupon(String newStartDate, Parcelable object) {
		// instanceof already rejects null; any other object is only logged and reported as an
		// error.
		if ((object != null) && (object instanceof Kupon)) {
			try {
				ContentResolver cr = getActivity().getContentResolver();
				Kupon kupon = (Kupon) object;
				Gra gra = GlobalDAO.getGraById(cr, kupon.gameId);
				LinkedList<GraWersja> wersje = GlobalDAO.getGraWersje(cr, kupon.gameId);
				// wprowadzenie nowej daty na podstawie newStartDate
				kupon.gameDate = CommonVariables.dateMinuteFormat
						.parse(newStartDate);
				// The end date is the draw gameCount draws after the new start, following the
				// game's draw days, time and versions.
				kupon.gameDateTo = new Date(GlobalUtils.getNthDrawTimeAfter(
						kupon.gameDate.getTime(), kupon.gameCount, gra.drawDays,
						gra.drawTime, wersje));
				if (workflow != null) {
					// A matching coupon already exists, so a dialog is shown and nothing is
					// inserted.
					if (workflow.findKuponIds(cr, kupon, gra).length > 0) {
						workflow.showDialogResources(2131755727, 2131755728,
                                null, null);


					} else { // wprowadzenie nowego kuponu
						kupon.createdDate = new Date();
						// Each copied bet gets id 0, the new coupon id and zero amounts, plus the
						// coupon's plus, stake and crossing options. Only the last bet is saved
						// with the final flag true.
						kupon.couponId = workflow.insertKupon(cr, kupon);
						// kopiowanie zakładów do nowego kuponu
						final int totalZakladCount = kupon.bets.size();
						for (int idx = 0; idx < totalZakladCount; ++idx) {
							final ZakladItem entry = kupon.bets.valueAt(idx);
							workflow.saveZakladRecord(
									cr,
									new KuponZaklad(0L, kupon.couponId,
											entry.value, entry.specialValue,
											kupon.plusOption == 1, kupon.stakeOption, kupon.crossings,
											BigDecimal.ZERO, BigDecimal.ZERO),
									idx == totalZakladCount - 1);
						}
						// Starts the background results update for the game over the new date
						// range and draw count, then shows the new coupon's bets.
						new UpdateWynikiAsyncTask(
								new WeakReference<ActivityMain>(
										(ActivityMain) getActivity()))
								.execute((long) kupon.gameId,
										kupon.gameDate.getTime(),
										kupon.gameDateTo.getTime(), (long) kupon.gameCount);
						workflow.showKuponZaklady(kupon.couponId,
								new Bundle());
					}
				}
			} catch (ParseException e) {
				// An unparsable start date is logged and reported; the coupon is not inserted.
				Log.w(TAG, e.getLocalizedMessage());
				CommonUtilities.showMessage(getActivity(), getString(2131755533));
			}
		} else {
			Log.w(TAG, getString(2131755533));
			CommonUtilities.showMessage(getActivity(), getString(2131755533));
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final void addToCalendar(Calendar startDate, int durationInMin,
                               String eventName) {
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(startDate.getTime());
		endDate.add(Calendar.MINUTE, durationInMin);

		// Builds an insert intent for a private event marked busy, titled with a fixed string and
		// described with the given event name.
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTimeInMillis())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTimeInMillis())
				.putExtra(Events.TITLE, getString(2131755056))
				.putExtra(Events.DESCRIPTION, getString(2131755306, eventName))
				.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
				.putExtra(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);

		// startActivity is called only when an app can handle the intent, since starting an
		// unresolvable intent throws ActivityNotFoundException.
		if (CommonUtilities.isIntentResolvable(getActivity().getApplicationContext(),
				intent)) {
			startActivity(intent);
		} else {
			CommonUtilities.showMessage(getActivity(),
					getString(2131755533));
		}
	}

    public final void scrollAndHighlight(final int position, long delay) {
		// The Handler uses the calling thread's looper. The row may not be laid out yet, so
		// findViewByPosition can return null and then nothing is highlighted. If the view is torn
		// down during the delay, the resulting exception is swallowed and the call does nothing.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getHolder(FragmentKupony.this).recyclerView.smoothScrollToPosition(position);
                    View itemView = getHolder(FragmentKupony.this).recyclerView.getLayoutManager().findViewByPosition(position);
                    if (itemView != null) {
                        itemView.setPressed(true);
                    }
                } catch (Exception ignore) {
                }
            }
        }, delay);
	}
			
	/**
	 * All fields are null until onCreateView runs, which is why onPause and onLoadFinished check
	 * swipeContainer first.
	 */
	private static class KuponyHolder {
		public SwipeRefreshLayout swipeContainer;
		public RecyclerView recyclerView;
		public TextView emptyView;
		public Spinner wybierzGre;
		public FloatingActionButton addButton;

	}

}
