/*
 * Builds a MaterialDialog where the user picks a game and, for games with the plus flag, one of
 * two plus options, then returns the choice through StatsFilterCallback. The constructor finds the
 * views and fills the game spinner with a blank first entry followed by names from GlobalDAO, and
 * fills the plus spinner with two strings. open() loads params from callback.getData(), preselects
 * the matching game and shows the dialog. The game spinner listener and the positive button both
 * write into that same params object, which the callback receives. setPlusVisibility shows or
 * hides the plus label and spinner together.
 */
package com.pl.kstelm.gramwlotka.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.StatsFilterCallback;
import com.pl.kstelm.gramwlotka.object.StatsFilterParams;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

public class DialogStatsFilter
{
	/**
	 * Supplies the starting params, decides per game id whether the plus option applies, and
	 * receives the finished params in applyFilter.
	 */
	public StatsFilterCallback callback;

	public ContentResolver resolver;

	public Context context;

	/**
	 * Shared filter state: assigned only in open() from callback.getData(), then changed in place
	 * by the spinner listener and the positive button.
	 */
	public StatsFilterParams params;

	public final MaterialDialog dialog;
	public DialogStatsFilterHolder holder;

	/**
	 * Holds the three widgets from the custom view so the listeners and setPlusVisibility can
	 * reach them.
	 */
	public static class DialogStatsFilterHolder
	{
		public Spinner gameSpinner;
		public Spinner plusSpinner;
		public TextView plusLabel;
	}

	public DialogStatsFilter(Activity activity, StatsFilterCallback callback)
	{
		this.resolver = activity.getContentResolver();
		this.context = activity.getApplicationContext();
		this.callback = callback;
		this.holder = new DialogStatsFilterHolder();

		this.dialog = new MaterialDialog.Builder(activity)
				.title(2131755190)
				.customView(R.layout.dialog_stats_filter, false)
				.cancelable(true)
				.positiveText(2131755190)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Maps the selected name back to a game record; the blank first entry is
						// passed as a name too.
						params.game = GlobalDAO.getGraByName(resolver, (String) holder.gameSpinner.getSelectedItem());
						// enabled is true only when the game has the plus flag and the plus
						// spinner shows the second of its two strings; for a game without plus it
						// is false whatever the spinner shows.
						params.enabled = params.game.plus && context.getString(2131755388).equals(holder.plusSpinner.getSelectedItem());
						callback.applyFilter(params);
						dialog.dismiss();
					}
				})
				.build()
		;

		this.holder.gameSpinner = (Spinner) this.dialog.findViewById(R.id.wybierz_gre);
		holder.gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> av, View v, int position, long id)
			{
				// Reloading the game on every selection keeps params.game matched to the spinner,
				// so the plus controls follow the chosen game.
				params.game = GlobalDAO.getGraByName(resolver, av.getAdapter().getItem(position).toString());
				setPlusVisibility(params.game.plus && callback.isFilterChecked(params.game.id));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				// Guarded because params and its game may not be set when nothing is selected.
				if (params != null && params.game != null) {
					setPlusVisibility(params.game.plus && callback.isFilterChecked(params.game.id));
				}
			}
		});

		this.holder.plusLabel = (TextView) this.dialog.findViewById(R.id.czy_plus_str);
		this.holder.plusSpinner = (Spinner) this.dialog.findViewById(R.id.czy_plus);

		List<String> games = new ArrayList<>();
		// The blank first entry stays selected until open() finds a matching game name.
		games.add("");
		// The preference flag is passed to getGraNames, which decides which names come back.
		games.addAll(GlobalDAO.getGraNames(this.resolver, CommonUtilities.isSettingEnabled(this.context, "prefs.list.ukryj_stare_gry")));
		// Order matters: the positive-button handler compares against the string at index 1.
		ArrayList<String> plus = new ArrayList<String>()
		{{
			add(context.getString(2131755387));
			add(context.getString(2131755388));
		}};

		// The adapters are set only while the activity is not finishing; otherwise both spinners
		// stay empty.
		if (!activity.isFinishing()) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item_left, games);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.holder.gameSpinner.setAdapter(adapter);

			adapter = new ArrayAdapter<>(activity, R.layout.spinner_item_left, plus);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.holder.plusSpinner.setAdapter(adapter);

			// The constructor never assigns params, so at this point the else branch sets the
			// default label.
			if (this.params != null) {
				this.holder.plusLabel.setText(this.params.game != null && this.params.game.id == 6 ? 2131755143 : 2131755141);
			} else {
				this.holder.plusLabel.setText(2131755141);
			}
		}
	}

	public void open()
	{
		if (this.callback != null) {
			params = callback.getData();
			if (params != null && params.game != null) {
				// A game id of 0 skips preselection and leaves the blank entry selected.
				if (params.game.id != 0) {
					int count = this.holder.gameSpinner.getAdapter().getCount();
					for (int i = 0; i < count; i++) {
						// The first adapter entry equal to the game name is selected; if none
						// matches, the selection is left as it was.
						if (this.holder.gameSpinner.getAdapter().getItem(i).equals(this.params.game.name)) {
							this.holder.gameSpinner.setSelection(i, true);
							break;
						}
					}
				}

				// Applies the plus visibility for the loaded game at once, without waiting for a
				// selection event.
				this.setPlusVisibility(this.params.game.plus && this.callback.isFilterChecked(this.params.game.id));
			}

			if (this.dialog != null) {
				this.dialog.show();
			}
		}
	}

	/**
	 * When shown, the label text depends on whether the current game id is 6; when hidden, both
	 * widgets are GONE so they take no space.
	 */
	public final void setPlusVisibility(boolean visible)
	{
		if (visible) {
			this.holder.plusLabel.setVisibility(View.VISIBLE);
			this.holder.plusSpinner.setVisibility(View.VISIBLE);

			if (this.params != null) {
				this.holder.plusLabel.setText(this.params.game != null && this.params.game.id == 6 ? 2131755143 : 2131755141);
			} else {
				this.holder.plusLabel.setText(2131755141);
			}
		} else {
			this.holder.plusLabel.setVisibility(View.GONE);
			this.holder.plusSpinner.setVisibility(View.GONE);
		}
	}
}
