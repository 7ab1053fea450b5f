/*
 * Shows one draw result in a MaterialDialog: logo, date, number grids, an optional seven-character
 * super chance row and prize tables. The constructor builds the dialog and caches every view.
 * loadResult reads the result, its prize rows and its game through GlobalDAO, fills the grids,
 * decides which sections are visible and then calls renderWinnings; show() displays the dialog.
 * renderWinnings rebuilds both tables from scratch using the picked-count spinner's current value,
 * so it runs again whenever that spinner changes. Game ids 3, 5, 6 and 7 take their own layout
 * branches.
 */
package com.pl.kstelm.gramwlotka.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.adapter.NumberBoxAdapter;
import com.pl.kstelm.gramwlotka.adapter.SuperSzansaBoxAdapter;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.object.Wygrana;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;
import com.pl.kstelm.gramwlotka.view.NumbersGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DialogWynik
{
	/**
	 * Tag for the warning logged when the legend string cannot be loaded.
	 */
	public static final String TAG = DialogWynik.class.getSimpleName();

	public final ContentResolver resolver;
	public final LayoutInflater inflater;
	public final Activity activity;
	public final Context context;

	public final MaterialDialog dialog;

	public final ImageView logoView;
	public final TextView dataText;
	public final TextView numbersLabel;
	public final NumbersGridView resultGrid;
	public final NumbersGridView resultPlusGrid;
	public final NumbersGridView premiaGrid;
	public final TextView superSzansaLabel;
	public final NumbersGridView superSzansaGrid;
	public final TextView winningsLabel;
	public final TableLayout winningsTable;
	public final TextView winningsPlusLabel;
	public final TableLayout winningsPlusTable;
	public final TextView pickedCountLabel;
	public final Spinner pickedCountSpinner;
	public final TextView legendText;

	public DialogWynik(Activity activity, LayoutInflater inflater)
	{
		this.inflater = inflater;
		this.resolver = activity.getContentResolver();
		this.activity = activity;
		this.context = activity.getApplicationContext();

		this.dialog = new MaterialDialog.Builder(activity)
				.customView(R.layout.dialog_wynik, false)
				.cancelable(true)
				.positiveText(2131755106)
				.build()
		;

		this.logoView = (ImageView) this.dialog.findViewById(R.id.list_image);
		this.dataText = (TextView) this.dialog.findViewById(R.id.wynik_data);
		this.numbersLabel = (TextView) this.dialog.findViewById(R.id.wynik_liczby_str);
		this.resultGrid = (NumbersGridView) this.dialog.findViewById(R.id.wynik_wyniki);
		this.resultPlusGrid = (NumbersGridView) this.dialog.findViewById(R.id.wynik_wyniki_plus);
		this.premiaGrid = (NumbersGridView) this.dialog.findViewById(R.id.wynik_premia);
		this.superSzansaLabel = (TextView) this.dialog.findViewById(R.id.super_szansa_str);
		this.superSzansaGrid = (NumbersGridView) this.dialog.findViewById(R.id.super_szansa);
		this.winningsLabel = (TextView) this.dialog.findViewById(R.id.wynik_wygrane_str);
		this.winningsTable = (TableLayout) this.dialog.findViewById(R.id.wynik_wygrane);
		this.winningsPlusLabel = (TextView) this.dialog.findViewById(R.id.wynik_wygrane_plus_str);
		this.winningsPlusTable = (TableLayout) this.dialog.findViewById(R.id.wynik_wygrane_plus);
		this.pickedCountLabel = (TextView) this.dialog.findViewById(R.id.ilosc_liczb_str);
		this.pickedCountSpinner = (Spinner) this.dialog.findViewById(R.id.ilosc_wybranych_liczb);
		this.legendText = (TextView) this.dialog.findViewById(R.id.wynik_legenda);
	}

	public void show()
	{
		if (this.dialog != null) {
			this.dialog.show();
		}
	}

	public void loadResult(long wynik_id)
	{
		// Passing 0 as winner matches no spinner value, so the first entry, the largest count,
		// ends up selected.
		this.loadResult(wynik_id, 0);
	}

	public void loadResult(long wynik_id, int winner)
	{
		Wynik wynik = GlobalDAO.getWynikById(this.resolver, wynik_id);
		// An unknown id returns early and leaves the dialog contents as they were.
		if (wynik == null) {
			return;
		}

		// Returns before any view is touched once the activity is finishing.
		if (this.activity == null || this.activity.isFinishing()) {
			return;
		}

		// Kept final so the spinner listener below can hand this same array to renderWinnings on
		// each selection.
		final Wygrana winnings[] = GlobalDAO.getWygrane(this.resolver, wynik_id);
		final GraWithLogo gra = GlobalDAO.getGraWithLogo(this.resolver, wynik.gameId);
		// The logo bytes are decoded into a bitmap only when present; otherwise the image view is
		// left as is.
		if (this.logoView != null && gra.logo != null) {
			this.logoView.setImageBitmap(BitmapFactory.decodeByteArray(gra.logo, 0, gra.logo.length));
		}
		this.dataText.setText(CommonUtilities.formatDate(wynik.date));

		// Each text field is a comma-separated list; null or empty text gives an empty list
		// instead of one empty string.
		List<String> wyniki = Arrays.asList(!TextUtils.isEmpty(wynik.resultsText) ? wynik.resultsText.split(",") : new String[0]);
		List<String> wyniki_plus = Arrays.asList(!TextUtils.isEmpty(wynik.resultsPlusText) ? wynik.resultsPlusText.split(",") : new String[0]);
		List<String> premia = Arrays.asList(!TextUtils.isEmpty(wynik.results2Text) ? wynik.results2Text.split(",") : new String[0]);
		List<String> szansa_plus = Arrays.asList(!TextUtils.isEmpty(wynik.results2PlusText) ? wynik.results2PlusText.split(",") : new String[0]);
		ArrayList<NumberBoxItem> numberBoxItems = new ArrayList<>();
		boolean numbersVisible = false;
		boolean numbersPlusVisible = false;

		// For game ids 5, 6 and 7 the plus numbers go in red at the front of the main grid and the
		// separate plus grid stays hidden; for example, plus "7" and main "1,2" show red 7, then
		// yellow 1 and 2.
		if (wynik.gameId == 5 || wynik.gameId == 6 || wynik.gameId == 7) {
			for (String value : wyniki_plus) {
				numberBoxItems.add(new NumberBoxItem(value, NumberBoxCircle.Type.Red));
			}
			numbersPlusVisible = false;
		} else if (wynik.gameId != 3 && !TextUtils.isEmpty(wynik.resultsPlusText)) {
			numbersPlusVisible = true;
		}

		for (String value : wyniki) {
			// For game 3 a main number that also appears in the plus list is drawn blue instead of
			// yellow, so the overlap shows inside the main grid.
			numberBoxItems.add(new NumberBoxItem(value, wynik.gameId == 3 && wyniki_plus.contains(value) ? NumberBoxCircle.Type.Blue : NumberBoxCircle.Type.Yellow));
		}
		// numbersVisible records whether any grid got at least one item; it decides the numbers
		// label's visibility further down.
		numbersVisible = numbersVisible || numberBoxItems.size() > 0;
		this.resultGrid.setAdapter(new NumberBoxAdapter(this.activity, R.layout.row_number_box_circle_black, numberBoxItems.toArray(new NumberBoxItem[numberBoxItems.size()])));

		if (numbersPlusVisible) {
			// One list is reused for every grid; toArray copies it into a new array before each
			// clear, so earlier adapters keep their items.
			numberBoxItems.clear();
			for (String value : wyniki_plus) {
				numberBoxItems.add(new NumberBoxItem(value, NumberBoxCircle.Type.Blue));
			}
			numbersVisible = numbersVisible || numberBoxItems.size() > 0;
			this.resultPlusGrid.setAdapter(new NumberBoxAdapter(this.activity, R.layout.row_number_box_circle_black, numberBoxItems.toArray(new NumberBoxItem[numberBoxItems.size()])));
			this.resultPlusGrid.setVisibility(View.VISIBLE);
		} else {
			this.resultPlusGrid.setVisibility(View.GONE);
		}

		if (!premia.isEmpty() || !szansa_plus.isEmpty()) {
			numberBoxItems.clear();
			// In the premia grid, red entries from results2PlusText come before blue entries from
			// results2Text.
			for (String value : szansa_plus) {
				numberBoxItems.add(new NumberBoxItem(value, NumberBoxCircle.Type.Red));
			}
			for (String value : premia) {
				numberBoxItems.add(new NumberBoxItem(value, NumberBoxCircle.Type.Blue));
			}
			numbersVisible = numbersVisible || numberBoxItems.size() > 0;
			this.premiaGrid.setAdapter(new NumberBoxAdapter(this.activity, R.layout.row_number_box_circle_black, numberBoxItems.toArray(new NumberBoxItem[numberBoxItems.size()])));
			this.premiaGrid.setVisibility(View.VISIBLE);
		} else {
			this.premiaGrid.setVisibility(View.GONE);
		}

		final String liczbaA = wynik.superChance;
		// Only the first seven characters are used, one per box: shorter text hides the row,
		// longer text is cut, so "12345678" shows 1 through 7.
		if (!TextUtils.isEmpty(liczbaA) && liczbaA.length() >= 7) {
			final String[] szansa = new String[7];
			for (int i = 0; i < 7; i++) {
				try {
					szansa[i] = liczbaA.charAt(i) + "";
				} catch (NumberFormatException e) {
				}
			}
			this.superSzansaGrid.setAdapter(new SuperSzansaBoxAdapter(this.activity, R.layout.row_number_super_szansa, szansa));
			this.superSzansaLabel.setVisibility(View.VISIBLE);
			this.superSzansaGrid.setVisibility(View.VISIBLE);
		} else {
			this.superSzansaLabel.setVisibility(View.GONE);
			this.superSzansaGrid.setVisibility(View.GONE);
		}

		this.numbersLabel.setVisibility(numbersVisible ? View.VISIBLE : View.GONE);

		if (winnings.length > 0) {
			// The picked-count spinner is offered only when typesCount is positive and differs
			// from typesMin.
			if (gra.typesCount != gra.typesMin && gra.typesCount > 0) {
				List<String> list = new ArrayList<>();
				int index = 0, select = 0;
				// Entries run from typesCount down to 1, so the index equals typesCount minus the
				// value; typesCount 10 and winner 8 give entries "10" to "1" with index 2
				// selected.
				for (int i = gra.typesCount; i > 0; i--, index++) {
					list.add(i + "");
					if (i == winner) {
						select = index;
					}
				}

				ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this.activity, R.layout.spinner_item_small, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				this.pickedCountSpinner.setAdapter(dataAdapter);
				this.pickedCountSpinner.setSelection(select, true);

				this.pickedCountLabel.setVisibility(View.VISIBLE);
				this.pickedCountSpinner.setVisibility(View.VISIBLE);
				// Picking another count re-renders the tables for that count.
				this.pickedCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> av, View view, int position, long id)
					{
						renderWinnings(gra, winnings);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});

				this.pickedCountLabel.setVisibility(View.VISIBLE);
				this.pickedCountSpinner.setVisibility(View.VISIBLE);
			} else {
				this.pickedCountLabel.setVisibility(View.GONE);
				this.pickedCountSpinner.setVisibility(View.GONE);
			}

			// Renders once now with the current selection; later changes go through the listener.
			renderWinnings(gra, winnings);
		} else {
			// With no prize rows, the count controls, both tables, their labels and the legend are
			// all hidden.
			this.pickedCountLabel.setVisibility(View.GONE);
			this.pickedCountSpinner.setVisibility(View.GONE);

			this.winningsLabel.setVisibility(View.GONE);
			this.winningsTable.setVisibility(View.GONE);

			this.winningsPlusLabel.setVisibility(View.GONE);
			this.winningsPlusTable.setVisibility(View.GONE);

			this.legendText.setVisibility(View.GONE);
		}
	}

	@Nullable
	public Window getWindow()
	{
		// Gives callers the dialog window, or null if no dialog exists.
		return this.dialog != null ? this.dialog.getWindow() : null;
	}

	/**
	 * Clears both tables, adds a header row, then fills rows in one of three layouts chosen by
	 * game id; the plus table is kept only if it got rows beyond its header.
	 */
	public final void renderWinnings(final Gra gra, final Wygrana[] winnings)
	{
		this.winningsLabel.setVisibility(View.VISIBLE);
		this.winningsTable.setVisibility(View.VISIBLE);
		this.winningsPlusLabel.setVisibility(View.VISIBLE);
		this.winningsPlusTable.setVisibility(View.VISIBLE);
		// The plus label text depends on whether the game id is 6.
		this.winningsPlusLabel.setText(gra != null && gra.id == 6 ? 2131755710 : 2131755709);
		this.winningsTable.removeAllViews();
		this.winningsPlusTable.removeAllViews();

		if (winnings != null && winnings.length > 0) {

			/* naglowek tabeli */
			View tableRow = this.inflater.inflate(R.layout.wyniki_wygrane_tablerow, this.winningsTable, false);
			if (tableRow != null) {
				((TextView) tableRow.findViewById(R.id.tablerow_stopien)).setText(this.context.getString(2131755612));
				((TextView) tableRow.findViewById(R.id.tablerow_ilosc_wygranych)).setText(this.context.getString(2131755701));
				((TextView) tableRow.findViewById(R.id.tablerow_kwota)).setText(this.context.getString(2131755314));
				this.winningsTable.addView(tableRow);
			}
			// The plus table gets its header only for plus games, so its child count later
			// includes that header.
			if (gra.plus) {
				tableRow = this.inflater.inflate(R.layout.wyniki_wygrane_tablerow, this.winningsTable, false);
				if (tableRow != null) {
					((TextView) tableRow.findViewById(R.id.tablerow_stopien)).setText(this.context.getString(2131755612));
					((TextView) tableRow.findViewById(R.id.tablerow_ilosc_wygranych)).setText(this.context.getString(2131755701));
					((TextView) tableRow.findViewById(R.id.tablerow_kwota)).setText(this.context.getString(2131755314));
					this.winningsPlusTable.addView(tableRow);
				}
			}

			/* ilosc wybranych liczb */
			int game_count = this.pickedCountSpinner.getVisibility() == View.VISIBLE && this.pickedCountSpinner.getSelectedItem() != null ? Integer.valueOf(this.pickedCountSpinner.getSelectedItem().toString()) : gra.typesCount;
			if (game_count < 1 || game_count > gra.typesCount) {
				game_count = gra.typesCount;
			}

			/* wiersze */
			if (gra.id == 5) {
				// plus rows first, then by degree
				Arrays.sort(winnings, new Comparator<Wygrana>() {
					@Override
					public int compare(Wygrana o1, Wygrana o2)
					{
						// Negating plus puts plus rows first, because false sorts before true;
						// ties fall back to ascending degree.
						int result = Boolean.compare(!o1.plus, !o2.plus);

						return result == 0 ? Integer.compare(o1.degree, o2.degree) : result;
					}
				});
				for (Wygrana winning : winnings) {
					tableRow = this.inflater.inflate(R.layout.wyniki_wygrane_tablerow, this.winningsTable, false);
					if (tableRow != null) {
						((TextView) tableRow.findViewById(R.id.tablerow_stopien)).setText(this.context.getString(2131755272, winning.plus ? "J" : "0", gra.typesCount - winning.degree + (!winning.plus ? 1 : 0)));
						((TextView) tableRow.findViewById(R.id.tablerow_ilosc_wygranych)).setText(CommonVariables.groupingFormat.format(winning.winnersCount));
						((TextView) tableRow.findViewById(R.id.tablerow_kwota)).setText(CommonVariables.decimalFormat.format(winning.amount));
						this.winningsTable.addView(tableRow);
					}
				}
			} else if (gra.id == 6) {
				for (Wygrana winning : winnings) {
					tableRow = this.inflater.inflate(R.layout.wyniki_wygrane_tablerow, this.winningsTable, false);
					if (tableRow != null) {
						((TextView) tableRow.findViewById(R.id.tablerow_stopien)).setText(this.context.getString(2131755608, winning.degree, gra.typesCount - ((winning.degree - 1) / 2) + "+" + winning.degree % 2));
						((TextView) tableRow.findViewById(R.id.tablerow_ilosc_wygranych)).setText(CommonVariables.groupingFormat.format(winning.winnersCount));
						((TextView) tableRow.findViewById(R.id.tablerow_kwota)).setText(CommonVariables.decimalFormat.format(winning.amount));
						if (!winning.plus) {
							this.winningsTable.addView(tableRow);
						} else {
							this.winningsPlusTable.addView(tableRow);
						}
					}
				}
			} else {
				for (Wygrana winning : winnings) {
					// For all other games only rows whose numbersCount equals the chosen count are
					// shown, so each spinner value has its own prize set.
					if (game_count != winning.numbersCount) {
						continue;
					}
					tableRow = this.inflater.inflate(R.layout.wyniki_wygrane_tablerow, this.winningsTable, false);
					if (tableRow != null) {
						((TextView) tableRow.findViewById(R.id.tablerow_stopien)).setText(this.context.getString(2131755607, winning.degree));
						((TextView) tableRow.findViewById(R.id.tablerow_ilosc_wygranych)).setText(CommonVariables.groupingFormat.format(winning.winnersCount));
						((TextView) tableRow.findViewById(R.id.tablerow_kwota)).setText(CommonVariables.decimalFormat.format(winning.amount));
						if (!winning.plus) {
							this.winningsTable.addView(tableRow);
						} else {
							this.winningsPlusTable.addView(tableRow);
						}
					}
				}
			}

			if (winnings.length > 0) {
				this.winningsTable.setVisibility(View.VISIBLE);
				this.winningsLabel.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(gra.winningsDescription)) {
					try {
						// winningsDescription is turned into a string resource id; a missing
						// resource hides the legend, and any other failure hides it and logs the
						// message.
						this.legendText.setText(this.context.getString(CommonUtilities.getStringResourceId(gra.winningsDescription)));
						this.legendText.setVisibility(View.VISIBLE);
					} catch (Resources.NotFoundException e) {
						this.legendText.setVisibility(View.GONE);
					} catch (Exception e) {
						this.legendText.setVisibility(View.GONE);
						Log.w(TAG, e.getMessage());
					}
				} else {
					this.legendText.setVisibility(View.GONE);
				}
			} else {
				this.winningsTable.setVisibility(View.GONE);
				this.winningsLabel.setVisibility(View.GONE);
				this.legendText.setVisibility(View.GONE);
			}

			// A child count above 1 means at least one prize row besides the header; otherwise the
			// plus table and label shown at the start are hidden again.
			if (gra.plus && winnings.length > 0 && this.winningsPlusTable.getChildCount() > 1) {
				this.winningsPlusTable.setVisibility(View.VISIBLE);
				this.winningsPlusLabel.setVisibility(View.VISIBLE);
			} else {
				this.winningsPlusTable.setVisibility(View.GONE);
				this.winningsPlusLabel.setVisibility(View.GONE);
			}
		}
	}
}
