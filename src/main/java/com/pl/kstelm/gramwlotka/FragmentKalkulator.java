/*
 * Calculates a coupon's cost and its win probabilities from a set of option spinners. The user
 * picks a game in the game spinner. loadGame then looks the game up by name, stores it in mGra,
 * and rebuilds and shows only the option sections that game supports. Each option spinner's
 * selection calls updateResults, which gets the cost from DefaultGra.calculateCost and fills a
 * table from the game's DefaultGra probability handler. View references live in KalkulatorHolder,
 * which bindViews fills during onCreateView, so holder must be set before the other methods touch
 * views. loadContent replays a game that is already held, and hideAllFields collapses every
 * section when the prompt entry is chosen.
 */
package com.pl.kstelm.gramwlotka;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.pl.kstelm.gramwlotka.adapter.MyArrayAdapter;
import com.pl.kstelm.gramwlotka.calc.DefaultGra;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import icepick.State;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fragment, odpowiedzialny za proces kalkulacji.
 */
public class FragmentKalkulator extends DefaultFragment {

	public static final String TAG = FragmentKalkulator.class.getSimpleName();
	/**
	 * Shared formats for probability values in updateResults. Values under 2 get up to four
	 * decimals, values from 2 up to under 10 get two, and values of 10 or more are shown whole,
	 * all with digit grouping in the default locale.
	 */
	public static final DecimalFormat twoDecimalFormat = new DecimalFormat("#,###.##");
	public static final DecimalFormat fourDecimalFormat = new DecimalFormat("#,###.####");
	public static final DecimalFormat wholeNumberFormat = new DecimalFormat("#,###");
	/**
	 * Title string resource id handed to the host listener in onActivityCreated.
	 */
	public final int titleRes = 2131755636;
	/**
	 * View references for the screen. It is null until onCreateView creates it and bindViews fills
	 * it.
	 */
	@Nullable
	public KalkulatorHolder holder = null;
	/**
	 * Inflater from onCreateView, kept so updateResults can inflate probability table rows; no
	 * rows are added while it is null.
	 */
	@Nullable
	public LayoutInflater inflater = null;
	/**
	 * Currently selected game. It is saved and restored in the state bundle under the key "mGra",
	 * set from the "gra" argument or by loadGame, and read by every calculation.
	 */
	@State
	@Nullable
	public Gra mGra = null;

	/**
	 * Static bridges used by the spinner listeners in bindViews to reach the instance methods
	 * loadGame, updateResults and hideAllFields.
	 */
	public static void selectGame(@NonNull FragmentKalkulator fragment, String gameName) {
		fragment.loadGame(gameName);
	}

	public static void refreshResults(@NonNull FragmentKalkulator fragment) {
		fragment.updateResults();
	}

	public static void hideFieldsOf(@NonNull FragmentKalkulator fragment) {
		fragment.hideAllFields();
	}

	/**
	 * Re-applies a held game to freshly bound views. When the count spinner has no selection yet,
	 * the game spinner is pointed at the entry with mGra's name and loadGame rebuilds the options;
	 * results are then recalculated. With no game, the spinner goes back to the prompt at position
	 * 0.
	 */
	@Override
	public void loadContent() {
		// Views have not been bound yet, so there is nothing to do here.
		if (holder != null) {
			if (mGra != null) {
				if (holder.countSpinner == null ||
						holder.countSpinner.getSelectedItem() == null) {

					// Make sure the proper spinner item is selected...
					SpinnerAdapter adapter = holder.gameSpinner.getAdapter();
					if (adapter != null) {
						int count = adapter.getCount();

						// The loop does not stop at the first match, so if a name appears twice
						// the later index is the one left selected.
						for (int i = 0; i < count; ++i) {
							String item = (String) adapter.getItem(i);

							if (item != null && item.equals(mGra.name)) {
								holder.gameSpinner.setSelection(i, false);
							}
						}
					}

					// loadGame reads the game again by name, so mGra is replaced with the version
					// from the content resolver.
					loadGame(mGra.name);
				}
				updateResults();

			} else {
				holder.gameSpinner.setSelection(0, false);
			}
		}
	}

	/**
	 * Collapses every section below the game selector and clears the probability rows; it runs
	 * when the prompt entry or nothing is selected. loadGame makes the sections visible again.
	 */
	public final void hideAllFields() {

		if (holder != null) {
			// 1. hide "Liczba zakładów"
			holder.countLayout.setVisibility(View.GONE);
			holder.countLabel.setVisibility(View.GONE);
			holder.countSpinner.setVisibility(View.GONE);
			// 2. hide "Z dodatkiem"
			holder.plusLayout.setVisibility(View.GONE);
			holder.plusLabel.setVisibility(View.GONE);
			holder.plusSpinner.setVisibility(View.GONE);
			// 2a. hide "Super szansa"
			holder.superChanceLayout.setVisibility(View.GONE);
			holder.superChanceLabel.setVisibility(View.GONE);
			holder.superChanceSpinner.setVisibility(View.GONE);
			// 3. hide "Tryb" gry systemowej
			holder.modeLayout.setVisibility(View.GONE);
			holder.modeLabel.setVisibility(View.GONE);
			holder.modeSpinner.setVisibility(View.GONE);
			// 4. hide "Stawka"
			holder.stakeLayout.setVisibility(View.GONE);
			holder.stakeLabel.setVisibility(View.GONE);
			holder.stakeSpinner.setVisibility(View.GONE);
			// 5. hide "Liczba losowań"
			holder.drawsLayout.setVisibility(View.GONE);
			holder.drawsLabel.setVisibility(View.GONE);
			holder.drawsSpinner.setVisibility(View.GONE);
			// 6. hide "Liczba skreśleń"
			holder.strikeLayout.setVisibility(View.GONE);
			holder.strikeLabel.setVisibility(View.GONE);
			holder.strikeSpinner.setVisibility(View.GONE);
			// 7. hide "Koszt kuponu"
			holder.costText.setVisibility(View.GONE);
			// 8. hide "Prawdopodobieństwo wygranej"
			holder.chanceLabel.setVisibility(View.GONE);
			holder.costCard.setVisibility(View.GONE);
			holder.chanceCard.setVisibility(View.GONE);
			// Removing the rows as well as hiding the card keeps old probabilities from showing
			// when the card is made visible for the next game.
			holder.chanceTable.removeAllViews();
		}
	}

	/**
	 * Needs fragment arguments to be set, since getArguments() is dereferenced without a check.
	 */
	public final void readGraArgument() {
		// Takes the game from the "gra" argument only when no game is held yet.
		if (mGra == null) {
			mGra = getArguments().getParcelable("gra");
		}
	}

	/**
	 * Recalculates the cost and the probability table from the current spinner selections. Each
	 * input defaults to 1 when its spinner has no selection or its text does not parse. Apart from
	 * the count spinner, holder is used without a null check, so this must run only after
	 * bindViews.
	 */
	public final void updateResults() {

		int numOfCoupons = 1;

		// Any exception, not just a parse error, leaves the coupon count at 1.
		try {
			if (holder != null && holder.countSpinner.getSelectedItem() != null) {
				numOfCoupons = Integer.parseInt(holder.countSpinner.getSelectedItem().toString());
			}
		} catch (Exception ignore) {
		}

		// Extra numbers count as chosen only for games with plus set, and only when the plus
		// spinner's text equals string 2131755388.
		final boolean hasPlus = mGra != null &&
				mGra.plus &&
				holder.plusSpinner.getSelectedItem() != null &&
				getString(2131755388).equals(holder.plusSpinner.getSelectedItem().toString());

		// Game id 7 never uses the super chance. For other games it is on when that spinner's text
		// equals the same string 2131755388.
		final boolean hasSuperChance = !(mGra != null && mGra.id == 7) &&
				holder.superChanceSpinner.getSelectedItem() != null &&
				getString(2131755388).equals(holder.superChanceSpinner.getSelectedItem().toString());

		// For system games the mode is the spinner position: 0 for the first entry, then one step
		// per extra type, as built in loadGame.
		int selectedSystemMode = 0;
		if (mGra != null && mGra.system == 1) {
			selectedSystemMode = holder.modeSpinner.getSelectedItemPosition();
		}

		// Stake is read only when the game lists stakes. An entry that does not parse, such as one
		// with spaces left after splitting on commas, falls back to 1.
		int stakeValue = 1;
		if (mGra != null && (!TextUtils.isEmpty(mGra.stakeList))) {
			try {
				if (holder.stakeSpinner.getSelectedItem() != null) {
					stakeValue = Integer.parseInt(holder.stakeSpinner.getSelectedItem().toString());
				}

			} catch (NumberFormatException exception) {
				stakeValue = 1;
			}
		}

		int drawValue = 1;
		try {
			if (holder.drawsSpinner.getSelectedItem() != null) {
				drawValue = Integer.parseInt(holder.drawsSpinner.getSelectedItem().toString());
			}
		} catch (NumberFormatException exception) {
			drawValue = 1;
		}

		// calculateCost receives a fixed non-null number string when super chance is on, and null
		// otherwise.
		String superChanceNumbers = null;
		if (hasSuperChance) {
			superChanceNumbers = "1234567";
		}

		// The cost uses drawValue before the lower bound of 1 is applied further down.
		final BigDecimal cost = DefaultGra.calculateCost(
				mGra,
				numOfCoupons,
				hasPlus,
				selectedSystemMode,
				stakeValue,
				drawValue,
				superChanceNumbers
		);

		final Context context = getActivity();
		// The calculated cost is formatted and inserted into string 2131755290.
		holder.costText.setText(getString(2131755290, CommonVariables.decimalFormat.format(cost.doubleValue())));

		if (mGra != null) {
			// DefaultGra.create picks a probability handler by game id. With no handler, the table
			// is left as it was.
			DefaultGra graHandler = DefaultGra.create(getActivity().getContentResolver(), mGra.id);

			if (graHandler != null) {
				int gameStrikes = 1;

				// Game id 3 takes the strike count from its own spinner: no selection gives 0,
				// which the clamp below raises to 1, and text that does not parse uses typesCount.
				// Other games use typesCount, plus the mode position for system games; for
				// example, typesCount 6 with mode position 2 gives 8.
				if (mGra.id == 3) {
					try {
						if (holder.strikeSpinner.getSelectedItem() != null) {
							gameStrikes = Integer.parseInt(holder.strikeSpinner.getSelectedItem().toString());
						} else {
							gameStrikes = 0;
						}
					} catch (NumberFormatException e) {
						// Falls back to the game's default
						gameStrikes = mGra.typesCount;
					}
				} else {
					if (mGra.system == 1) {
						gameStrikes = mGra.typesCount + selectedSystemMode;
					} else {
						gameStrikes = mGra.typesCount;
					}
				}

				// probabilities receives at least 1 strike and 1 draw.
				if (gameStrikes < 1) {
					gameStrikes = 1;
				}
				if (drawValue < 1) {
					drawValue = 1;
				}

				Map<Integer, BigDecimal> chances;
				chances = graHandler.probabilities(gameStrikes, drawValue, hasPlus);

				// Rows are rebuilt only when there is an inflater and at least one probability.
				// Otherwise the whole section is hidden until the next loadGame shows it again.
				if (inflater != null && !chances.isEmpty()) {
					holder.chanceTable.removeAllViews();

					// The cast requires probabilities to return a TreeMap, or a ClassCastException
					// is thrown. descendingMap lists the largest key first.
					for (Map.Entry<Integer, BigDecimal> chance : ((TreeMap<Integer, BigDecimal>) chances).descendingMap().entrySet()) {
						final View row = inflater.inflate(R.layout.prawdopodobienstwo_tablerow,
								holder.chanceTable, false);
						if (row != null) {

							final TextView header = row.findViewById(R.id.tablerow_trafienie);

							// Keys become hit labels. For id 7 the last two digits are split into
							// tens and units, so 152 gives 52 and then "5+2". For id 6 the units
							// digit comes first and the rest after, so 31 gives "1+3". Other games
							// show the key as it is.
							if (mGra.id == 7) {
								final int key = chance.getKey() % 100;
								header.setText(context.getString(2131755640,
										key / 10 + "+" + key % 10));
							} else if (mGra.id == 6) {
								final int key = chance.getKey() % 10;
								header.setText(context.getString(2131755640,
										key + "+" + chance.getKey() / 10));
							} else {
								header.setText(context.getString(2131755640, chance.getKey() + ""));
							}
							final TextView chancePercentsTextView =
									row.findViewById(R.id.tablerow_prawdopodobienstwo);

							// The format follows the value's size: 0.01234 becomes 0.0123, 3.456
							// becomes 3.46, and 12345.6 is rounded to a whole number.
							final double chanceValue = chance.getValue().doubleValue();
							final DecimalFormat format;
							if (chanceValue < 10) {
								if (chanceValue < 2) {
									format = fourDecimalFormat;
								} else {
									format = twoDecimalFormat;
								}
							} else {
								format = wholeNumberFormat;
							}

							chancePercentsTextView.setText(
									context.getString(2131755407, format.format(chanceValue))
							);
							holder.chanceTable.addView(row);
						}
					}

					// The same label choice as in loadGame is made again, because the plus
					// selection may have changed since then.
					holder.chanceLabel.setText(
							(mGra != null && mGra.id == 3 && holder.plusSpinner.getSelectedItem() != null &&
									getString(2131755388).equals(holder.plusSpinner.getSelectedItem().toString())) ?
									2131755409 : 2131755410);
				} else {
					holder.chanceLabel.setVisibility(View.GONE);
					holder.chanceTable.setVisibility(View.GONE);
					holder.chanceCard.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Passes titleRes to the host listener once the activity exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listener.setTitle(titleRes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so mGra survives while onCreateView
		// builds a new holder for the new views.
		setRetainInstance(true);
	}

	/**
	 * @param inflater           Inflater
	 * @param container          Kontener
	 * @param savedInstanceState Zapisany kontekst
	 * @return Widok fragmentu
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the plain inflater for table rows, while the root layout is inflated through a
		// clone themed with R.style.AppTheme.
		this.inflater = inflater;
		final View rootView = inflater
				.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme))
				.inflate(R.layout.fragment_kalkulator, container, false);

		// Order matters: the game argument is read first, and holder must exist before bindViews,
		// which does nothing without it.
		readGraArgument();
		holder = new KalkulatorHolder();
		bindViews(rootView);

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume hands the calculator help layout to the host listener.
		listener.setHelpLayout(R.layout.help_kalkulator);
		Log.i(TAG, "onResume()");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports an open event for this screen through the host listener on each start.
		listener.logEvent("select_content", "view", "open", "FRAGMENT_KALKULATOR");
	}

	/**
	 * Loads the game with the given name and rebuilds every option section for it. The prompt
	 * entry, string 2131755173, which is the first item of the game spinner, is ignored. name must
	 * be non-null. The game read through GlobalDAO goes through CommonUtilities.applyLatestVersion
	 * before it replaces mGra, and each spinner given a new adapter is reset to position 0.
	 */
	public final void loadGame(String name) {

		if (!name.equals(getString(2131755173))) {
			final ContentResolver contentResolver = getActivity().getContentResolver();
			Gra gra;

			// Finds the game with the selected name
			gra = GlobalDAO.getGraByName(getActivity().getContentResolver(), name);
			CommonUtilities.applyLatestVersion(contentResolver, gra, null);

			mGra = gra;

			if (holder != null) {
				// 1. prepare "Liczba zakładów"
				List<String> countList = new ArrayList<>();
				// Game id 4 offers even counts from 2 to 72 (36 entries). Every other game, and a
				// null game, offers 1 to 200.
				if (mGra != null) {
					if (mGra.id == 4) {
						for (int i = 2; i <= 72; i += 2) {
							countList.add("" + i);
						}
					} else {
						for (int a = 1; a <= 200; ++a) {
							countList.add("" + a);
						}
					}
				} else {
					for (int a = 1; a <= 200; ++a) {
						countList.add("" + a);
					}
				}

				final ArrayAdapter<String> countAdapter = createAdapter(countList);
				countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.countSpinner.setAdapter(countAdapter);
				holder.countSpinner.setSelection(0, /* animate = */ true);
				holder.countLayout.setVisibility(View.VISIBLE);
				holder.countLabel.setVisibility(View.VISIBLE);
				holder.countSpinner.setVisibility(View.VISIBLE);

				// 2. "Liczba dodatków" + "Z dodatkiem"
				if (mGra.plus) {
					holder.plusLayout.setVisibility(View.VISIBLE);
					holder.plusLabel.setVisibility(View.VISIBLE);
					holder.plusSpinner.setVisibility(View.VISIBLE);

					holder.plusLabel.setText(
							mGra.id == 6 ? 2131755143 : 2131755141);
				} else {
					holder.plusLayout.setVisibility(View.GONE);
					holder.plusLabel.setVisibility(View.GONE);
					holder.plusSpinner.setVisibility(View.GONE);
				}

				// 2a. "Super szansa" dodatkowa
				if (mGra.id != 7) {
					holder.superChanceLayout.setVisibility(View.VISIBLE);
					holder.superChanceLabel.setVisibility(View.VISIBLE);
					holder.superChanceSpinner.setVisibility(View.VISIBLE);
				} else {
					holder.superChanceLayout.setVisibility(View.GONE);
					holder.superChanceLabel.setVisibility(View.GONE);
					holder.superChanceSpinner.setVisibility(View.GONE);
				}

				// 3. "Tryb" systemowy
				if (mGra.system == 1) {
					List<String> modeList = new ArrayList<>();
					modeList.add(getString(2131755654));
					for (int a = mGra.typesMin + 1; a <= mGra.typesMax; ++a) {
						modeList.add(getString(2131755656, a));
					}
					final ArrayAdapter<String> modeAdapter = createAdapter(modeList);
					modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					holder.modeSpinner.setAdapter(modeAdapter);
					holder.modeSpinner.setSelection(0, true);
					holder.modeLayout.setVisibility(View.VISIBLE);
					holder.modeLabel.setVisibility(View.VISIBLE);
					holder.modeSpinner.setVisibility(View.VISIBLE);
				} else {
					holder.modeLayout.setVisibility(View.GONE);
					holder.modeLabel.setVisibility(View.GONE);
					holder.modeSpinner.setVisibility(View.GONE);
				}

				// 4. "Stawka"
				if (!TextUtils.isEmpty(mGra.stakeList)) {
					List<String> stakeList = new ArrayList<>();

					// Entries are split on commas without trimming, and updateResults later parses
					// each one as an integer.
					stakeList.addAll(Arrays.asList(mGra.stakeList.split(",")));

					final ArrayAdapter<String> stakeAdapter = createAdapter(stakeList);
					stakeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					holder.stakeSpinner.setAdapter(stakeAdapter);
					holder.stakeSpinner.setSelection(0, true);
					holder.stakeLayout.setVisibility(View.VISIBLE);
					holder.stakeLabel.setVisibility(View.VISIBLE);
					holder.stakeSpinner.setVisibility(View.VISIBLE);
				} else {
					holder.stakeLayout.setVisibility(View.GONE);
					holder.stakeLabel.setVisibility(View.GONE);
					holder.stakeSpinner.setVisibility(View.GONE);
				}

				// 5. "Liczba losowań"
				List<String> drawsCount = new ArrayList<>();
				// Without a draw list the spinner still shows a single entry "1", so there is a
				// selection to read.
				if (!TextUtils.isEmpty(mGra.drawCountList)) {
					drawsCount.addAll(Arrays.asList(mGra.drawCountList.split(",")));
				} else {
					drawsCount.add("1");
				}

				final ArrayAdapter<String> drawsCountAdapter = createAdapter(drawsCount);
				drawsCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.drawsSpinner.setAdapter(drawsCountAdapter);
				holder.drawsSpinner.setSelection(0, true);
				holder.drawsLayout.setVisibility(View.VISIBLE);
				holder.drawsLabel.setVisibility(View.VISIBLE);
				holder.drawsSpinner.setVisibility(View.VISIBLE);

				// 6. "Liczba skreśleń"
				// Only shown for game type 3
				if (mGra != null && mGra.id == 3) {
					List<String> strikeList = new ArrayList<>();

					for (int a = mGra.typesMax; a >= mGra.typesMin; --a) {
						strikeList.add("" + a);
					}

					final ArrayAdapter<String> strikeAdapter = createAdapter(strikeList);
					strikeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					holder.strikeSpinner.setAdapter(strikeAdapter);
					holder.strikeSpinner.setSelection(0, true);
					holder.strikeLayout.setVisibility(View.VISIBLE);
					holder.strikeLabel.setVisibility(View.VISIBLE);
					holder.strikeSpinner.setVisibility(View.VISIBLE);
				} else {
					holder.strikeLayout.setVisibility(View.GONE);
					holder.strikeLabel.setVisibility(View.GONE);
					holder.strikeSpinner.setVisibility(View.GONE);
				}

				// 7. "Koszt kuponu"
				holder.costText.setText(getString(2131755290,
						CommonVariables.decimalFormat.format(mGra.couponPrice / 100.0)));
				holder.costText.setVisibility(View.VISIBLE);
				holder.costCard.setVisibility(View.VISIBLE);

				// 8. "Prawdopodobieństwo"
				holder.chanceLabel.setText(
						(mGra != null && mGra.id == 3 && holder.plusSpinner.getSelectedItem() != null &&
								getString(2131755388).equals(holder.plusSpinner.getSelectedItem().toString())) ?
								2131755409 : 2131755410);
				holder.chanceLabel.setVisibility(View.VISIBLE);
				holder.chanceTable.setVisibility(View.VISIBLE);
				holder.chanceCard.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks up every view into holder, gives the plus and super chance spinners the
	 * R.array.tak_nie entries, fills the game spinner with the prompt followed by game names
	 * ordered by "_id ASC", and attaches the listeners. Does nothing if view or holder is null.
	 */
	public final void bindViews(View view) {
		if (view != null && holder != null) {

			holder.gameLayout = view.findViewById(R.id.layout_wybierz_gre);
			holder.gameLabel = view.findViewById(R.id.wybierz_gre_str);
			holder.gameSpinner = view.findViewById(R.id.wybierz_gre);
			holder.countLayout = view.findViewById(R.id.layout_liczba_zakladow);
			holder.countLabel = view.findViewById(R.id.liczba_zakladow_str);
			holder.countSpinner = view.findViewById(R.id.liczba_zakladow);
			holder.plusLayout = view.findViewById(R.id.layout_czy_plus);
			holder.plusLabel = view.findViewById(R.id.czy_plus_str);
			holder.plusSpinner = view.findViewById(R.id.czy_plus);
			holder.superChanceLayout = view.findViewById(R.id.layout_super_szansa);
			holder.superChanceLabel = view.findViewById(R.id.super_szansa_str);
			holder.superChanceSpinner = view.findViewById(R.id.super_szansa);
			holder.modeLayout = view.findViewById(R.id.layout_tryb);
			holder.modeLabel = view.findViewById(R.id.tryb_str);
			holder.modeSpinner = view.findViewById(R.id.tryb);
			holder.stakeLayout = view.findViewById(R.id.layout_stawka);
			holder.stakeLabel = view.findViewById(R.id.stawka_str);
			holder.stakeSpinner = view.findViewById(R.id.stawka);
			holder.drawsLayout = view.findViewById(R.id.layout_liczba_losowan);
			holder.drawsLabel = view.findViewById(R.id.liczba_losowan_str);
			holder.drawsSpinner = view.findViewById(R.id.liczba_losowan);
			holder.strikeLayout = view.findViewById(R.id.layout_liczba_skreslen);
			holder.strikeLabel = view.findViewById(R.id.liczba_skreslen_str);
			holder.strikeSpinner = view.findViewById(R.id.liczba_skreslen);
			holder.costText = view.findViewById(R.id.koszt_kuponu_str);
			holder.chanceLabel = view.findViewById(R.id.prawdopod_wygranej_str);
			holder.chanceTable = view.findViewById(R.id.prawdopod_wygranej);
			holder.costCard = view.findViewById(R.id.card_view_koszt);
			holder.chanceCard = view.findViewById(R.id.card_view_prawdopod);

			final ArrayAdapter<String> extraNumberAdapter = createAdapter(Arrays.asList(
					getActivity().getResources().getStringArray(R.array.tak_nie)));
			extraNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.plusSpinner.setAdapter(extraNumberAdapter);

			final ArrayAdapter<String> superChanceLayout = createAdapter(Arrays.asList(
					getActivity().getResources().getStringArray(R.array.tak_nie)));
			superChanceLayout.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.superChanceSpinner.setAdapter(superChanceLayout);

			// The prompt sits at position 0, so the listener treats that position as no game.
			List<String> games = new ArrayList<>();
			games.add(getString(2131755173));
			games.addAll(GlobalDAO.getGraNamesSorted(getActivity(), getActivity().getContentResolver(), "_id ASC"));

			ArrayAdapter<String> gameAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_left, games);
			gameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.gameSpinner.setAdapter(gameAdapter);

			// The captured games list must stay in step with the adapter, since the listener maps
			// a position straight to a name through it.
			holder.gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					if (position != 0) {
						// A game was selected (position 0 is the prompt).
						selectGame(FragmentKalkulator.this, games.get(position));
					} else {
						hideFieldsOf(FragmentKalkulator.this);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					hideFieldsOf(FragmentKalkulator.this);
				}
			});

			// Each option spinner from here on recalculates on a new selection and ignores
			// onNothingSelected.
			holder.countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// Coupon count value.
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			holder.plusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// Extra numbers (Yes / No)
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			holder.superChanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// Super chance (Yes / No)
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			holder.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// System mode
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			holder.stakeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// Stake
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			holder.drawsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// Number of draws
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			holder.strikeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					// Number of strikes
					refreshResults(FragmentKalkulator.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Adapter for all option spinners; the game spinner uses a plain ArrayAdapter with the same
	 * item layout.
	 */
	@NonNull
	public final MyArrayAdapter<String> createAdapter(List<String> list) {
		return new MyArrayAdapter<>(getActivity(), R.layout.spinner_item_left, list);
	}

	/**
	 * Plain container of view references. Each option section has a layout, label and spinner that
	 * are shown or hidden together.
	 */
	private static class KalkulatorHolder {
		public RelativeLayout gameLayout;
		public TextView gameLabel;
		public Spinner gameSpinner;
		public RelativeLayout countLayout;
		public TextView countLabel;
		public Spinner countSpinner;
		public RelativeLayout plusLayout;
		public TextView plusLabel;
		public Spinner plusSpinner;
		public RelativeLayout superChanceLayout;
		public TextView superChanceLabel;
		public Spinner superChanceSpinner;
		public RelativeLayout modeLayout;
		public TextView modeLabel;
		public Spinner modeSpinner;
		public RelativeLayout stakeLayout;
		public TextView stakeLabel;
		public Spinner stakeSpinner;
		public RelativeLayout drawsLayout;
		public TextView drawsLabel;
		public Spinner drawsSpinner;
		public RelativeLayout strikeLayout;
		public TextView strikeLabel;
		public Spinner strikeSpinner;
		public TextView costText;
		public TextView chanceLabel;
		public TableLayout chanceTable;
		public CardView costCard;
		public CardView chanceCard;
	}
}
