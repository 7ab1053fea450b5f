/*
 * Fills a grid with drawn-number statistics kept in a SparseArray, one cell per entry in ascending
 * key order. Each cell shows the number on a background colour taken from its repeats value, plus
 * a count line. Cell height is the grid's current height split evenly over rowCount rows. Only
 * StatsNumbersMap entries are filled; other item types get a sized but unfilled cell.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.StatsNumbersMap;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import java.util.Locale;

/**
 * Adapter pola losowanych liczb
 */
public class StatsNumbersAdapter<T> extends BaseAdapter {
	
	public static final String TAG = StatsNumbersAdapter.class.getSimpleName();

	public SparseArray<T> items;
	public GridView gridView;
	public Context context;
	public int rowCount;

	public StatsNumbersAdapter(@NonNull GridView gridView, int rowCount, @NonNull Context context, @NonNull SparseArray<T> items) {
		this.gridView = gridView;
		this.rowCount = rowCount;
		this.context = context;
		this.items = items;
	}
	
	private static class StatsRowHotMapHolder {
		public TextView itemText;
		public TextView counterText;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, giving zero cells.
		return items != null ? items.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// An out-of-range position is logged and yields null instead of throwing.
		T object = null;
		try {
			object = (items != null) ? items.valueAt(position) : null;
		} catch (IndexOutOfBoundsException e) {
			CommonUtilities.logException(e, TAG);
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// The SparseArray key at this position, so ids follow keys, not positions.
		return items.keyAt(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final T row = items.valueAt(position);
		StatsRowHotMapHolder holder;

		// With a null context nothing is inflated or bound and convertView is returned as passed.
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_stats_hot_map, parent, false);
				holder = new StatsRowHotMapHolder();
				if (convertView != null) {
					holder.itemText = (TextView) convertView.findViewById(R.id.item_text);
					holder.counterText = (TextView) convertView.findViewById(R.id.item_counter);
					convertView.setTag(holder);
				}
			} else {
				holder = (StatsRowHotMapHolder) convertView.getTag();
			}
			// dostosowanie wysokości widoku do parametrów GridView;
			if (convertView != null && gridView != null) {
				// Read on each call; a grid 600 pixels high with rowCount 5 gives cells 120 pixels
				// tall.
				int height = gridView.getHeight();
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height / rowCount);
				convertView.setLayoutParams(params);
			}
			if (row instanceof StatsNumbersMap) {
				bindHolder(holder, (StatsNumbersMap) row);
			}
		}
		return convertView;
	}
	
	public final void bindHolder(@NonNull StatsRowHotMapHolder holder, @NonNull StatsNumbersMap row) {
		if (holder.itemText != null) {
			// Uses the default locale, so digits follow the device's language settings.
			holder.itemText.setText(String.format(Locale.getDefault(), "%d", row.number));
			// repeats is taken as a colour int; when it is null the background is left unchanged.
			if (row.repeats != null)
				holder.itemText.setBackgroundColor(row.repeats.intValue());
		}
		if (holder.counterText != null)
			holder.counterText.setText(context.getString(2131755719, row.count));
	}

}
