/*
 * Abstract base fragment for statistics screens. It keeps the current filter parameters and shows
 * the filter pointer, the data date and the filter description in a bound holder. It can also show
 * a progress dialog and a per-number statistics dialog. onCreate retains the instance.
 * onActivityCreated restores saved state, sets the title, registers with the workflow and builds
 * the filter dialog that the filter button opens. bindHolder must run before the show methods,
 * which do nothing while the holder is null.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.livefront.bridge.Bridge;
import com.pl.kstelm.gramwlotka.dialog.DialogStatsFilter;
import com.pl.kstelm.gramwlotka.interfaces.StatsFilterCallback;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.StatsFilterParams;
import com.pl.kstelm.gramwlotka.object.StatsLiczbBase;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.util.Date;

public abstract class DefaultStatystykiFragment extends DefaultFragment implements StatsFilterCallback {

	/**
	 * Taken from the listener in onActivityCreated; stays null if the listener supplies no
	 * workflow.
	 */
	@Nullable
	public WorkflowProcess workflowProcess;
	/**
	 * At most one progress dialog is kept: showProgressDialog dismisses the previous one, and
	 * onDestroyView dismisses it too.
	 */
	public MaterialDialog progressDialog;
	/**
	 * Read only in onActivityCreated, so setTitleRes must be called before that to change the
	 * shown title.
	 */
	public int titleRes = R.string.statystyki;
	@Nullable
	public View mView = null;
	/**
	 * Null until bindHolder runs; every show and update method checks for null and then does
	 * nothing.
	 */
	@Nullable
	public DefaultStatystykiHolder holder = null;

	/**
	 * Built in onActivityCreated; the filter button's click handler relies on it already existing.
	 */
	public DialogStatsFilter statsFilterDialog;
	/**
	 * Null until applyFilter or setFilter stores a value; getData substitutes an empty instance
	 * while it is null.
	 */
	public StatsFilterParams filterParams;

	@Override
	public void applyFilter(StatsFilterParams data) {
		filterParams = data;
		updateFilterPointer(mView);
	}

	@Override
	public boolean isFilterChecked(int gameId) {
		return true;
	}

	@SuppressWarnings({"EmptyMethod", "RedundantSuppression"})
	@Override
	public void loadContent() {

	}

	@Override
	public void setFilter(StatsFilterParams data) {
		filterParams = data;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	@Nullable
	public Gra getFilterGra() {
		return filterParams != null ? filterParams.game : null;
	}

	public void showFilterPointerOnly() {
		if (holder != null) {
			holder.filterPointer.setVisibility(View.VISIBLE);
			holder.dataDate.setVisibility(View.GONE);
			holder.filterDescription.setVisibility(View.GONE);
		}
	}

	// The pointer is shown while no specific game is selected in the filter
	public void updateFilterPointer(View view) {
		if (holder != null && holder.filterPointer != null) {
			// For example, a filter whose game has id 0 shows the pointer, while a game with id 3
			// hides it.
			holder.filterPointer.setVisibility(filterParams == null || (filterParams.game == null || filterParams.game.id == 0) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns null when the activity is inactive and no earlier dialog exists; if one existed, the
	 * already dismissed old dialog is returned.
	 */
	public MaterialDialog showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (isActivityActive()) {
			progressDialog = new MaterialDialog.Builder(getActivity())
					.title(R.string.dialog_pobieranie_danych)
					.content(getActivity().getString(R.string.czesc_dnia))
					.cancelable(false)
					.build();
			if (progressDialog != null)
				progressDialog.show();
		}
		return progressDialog;
	}

	@Override
	public void onDestroyView() {
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroyView();
	}

	/**
	 * The holder is stored even when view is null, and then its view fields are left untouched;
	 * holder must be non-null here.
	 */
	public void bindHolder(View view, DefaultStatystykiHolder holder) {

		this.holder = holder;

		if (view != null) {
			this.holder.filterButton = view.findViewById(R.id.button_filter);
			this.holder.filterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skips opening the dialog if the activity is gone by the time of the click.
					if (isActivityActive()) {
						statsFilterDialog.open();
					}
				}
			});
			this.holder.filterPointer = view.findViewById(R.id.filter_pointer);
			this.holder.dataDate = view.findViewById(R.id.data_aktualizacji);
			this.holder.filterDescription = view.findViewById(R.id.filtr_opis);
		}
	}

	public void showDataDate(Date dataDate) {
		if (holder != null) {
			if (dataDate != null) {
				holder.dataDate.setText(getString(R.string.data_aktualizacji, CommonVariables.dateMinuteFormat.format(dataDate)));
				holder.dataDate.setVisibility(View.VISIBLE);
			} else {
				holder.dataDate.setVisibility(View.GONE);
			}
		}
	}

	public void showFilterDescription(@Nullable Gra gra, boolean filtrGry) {
		if (holder != null) {
			if (gra != null && !TextUtils.isEmpty(gra.name)) {
				// For example, plus false gives opis_filtra_bez_plusa whatever filtrGry is. With
				// plus true, filtrGry true and id 6, the result is filtr_opis_filtrgry_mini.
				int opisGatunkuId = !gra.plus ? R.string.opis_filtra_bez_plusa :
						filtrGry ? (gra.id != 6 ? R.string.filtr_opis_filtrgry : R.string.filtr_opis_filtrgry_mini) :
								(gra.id != 6 ? R.string.opis_filtra : R.string.opis_filtra_mini);
				holder.filterDescription.setText(getString(opisGatunkuId, gra.name));
				holder.filterDescription.setVisibility(View.VISIBLE);
			} else {
				holder.filterDescription.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public StatsFilterParams getData() {
		// Never returns null, but with no filter set it creates a new object on each call, so
		// edits to it are not kept.
		return filterParams != null ? filterParams : new StatsFilterParams();
	}

	public void showStatsDialog(String title, StatsLiczbBase stats) {

		// Nothing is built or shown when the activity is inactive.
		if (isActivityActive()) {
			MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
					.title(title)
					.customView(R.layout.dialog_stats_liczba, true)
					.cancelable(true)
					.positiveText(R.string.alert_dialog_close)
					.build();

			// The views are looked up in the dialog after build, because they come from the custom
			// layout passed above.
			TextView iloscWystapien = (TextView) dialog.findViewById(R.id.stats_ilosc_wystapien);
			TextView odstepSredni = (TextView) dialog.findViewById(R.id.stats_odstep_sredni);
			TextView odstepMaks = (TextView) dialog.findViewById(R.id.stats_odstep_maks);
			TextView odstepObecny = (TextView) dialog.findViewById(R.id.stats_odstep_obecny);
			TextView dataWystapienia = (TextView) dialog.findViewById(R.id.stats_data_wystapienia);
			TextView iloscPowtorzen = (TextView) dialog.findViewById(R.id.stats_ilosc_powtorzen);
			TextView dataPowtorzenia = (TextView) dialog.findViewById(R.id.stats_data_powtorzenia);
			TextView historiaPowtorzen = (TextView) dialog.findViewById(R.id.stats_historia_powtorzen);

			iloscWystapien.setText(getString(R.string.ilosc_wystapien, stats.occurrenceCount));
			// averageGap is converted with doubleValue so the format string receives a double.
			odstepSredni.setText(getString(R.string.odstep_sredni, stats.averageGap.doubleValue()));

			odstepMaks.setText(getString(R.string.odstep_maks, stats.maxGap));
			odstepObecny.setText(getString(R.string.odstep_obecny, stats.currentGap));

			Date lastOccurrence = stats.lastOccurrence;
			if (lastOccurrence != null) {
				dataWystapienia.setText(getString(R.string.stats_data_wystapienia, CommonVariables.dateMinuteFormat.format(lastOccurrence)));
				dataWystapienia.setVisibility(View.VISIBLE);
			} else {
				dataWystapienia.setVisibility(View.GONE);
			}

			// A zero or negative repetition count hides the line instead of showing it.
			if (stats.repetitions > 0) {
				iloscPowtorzen.setText(getString(R.string.ilosc_powtorzen, stats.repetitions));
				iloscPowtorzen.setVisibility(View.VISIBLE);
			} else {
				iloscPowtorzen.setVisibility(View.GONE);
			}

			Date lastRepeat = stats.lastRepeat;
			if (lastRepeat != null) {
				dataPowtorzenia.setText(getString(R.string.stats_data_powtorzenia, CommonVariables.dateMinuteFormat.format(lastRepeat)));
				dataPowtorzenia.setVisibility(View.VISIBLE);
			} else {
				dataPowtorzenia.setVisibility(View.GONE);
			}

			// gapHistory is passed to the format string as it is, with no check for empty content.
			historiaPowtorzen.setText(getString(R.string.stats_historia_powtorzen, stats.gapHistory));
			dialog.show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Bridge restore pairs with the save in onSaveInstanceState and runs before the title
		// and workflow setup below.
		Bridge.restoreInstanceState(this, savedInstanceState);
		listener.setTitle(titleRes);
		workflowProcess = listener.getWorkflow();
		if (workflowProcess != null) {
			// The workflow is pointed at this fragment each time the activity is created.
			workflowProcess.setFragment(this);
		}
		// A new dialog is created on each activity creation, so it is tied to the current
		// activity.
		statsFilterDialog = new DialogStatsFilter(getActivity(), this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps fields such as filterParams across configuration changes,
		// while the dialog above is still rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		Bridge.saveInstanceState(this, outState);
	}

	/**
	 * Plain container whose fields are filled by bindHolder from the fragment's layout.
	 */
	protected static class DefaultStatystykiHolder {

		public ImageButton filterButton;
		public ImageView filterPointer;
		public TextView dataDate, filterDescription;

		public DefaultStatystykiHolder() {
		}
	}
}
