/*
 * Backs a grid of selectable GridObject cells and tracks the values of the cells the user has
 * picked. getView inflates each cell from the subclass's getLayoutId, sizes it to the grid's
 * height divided by its row count, and passes it to styleItem for colouring. onItemClick toggles a
 * cell's state between 0 and 1, adds or removes its value in selectedItems, shows limit messages,
 * and then calls validateSelection. validateSelection disables every unselected cell once
 * requiredCount or maxCount is met; when it returns true, onItemClick enables all cells again.
 * Styling and clicks both read and write the objects list, selectedItems, and the enabled and
 * state flags on each GridObject.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GridObject;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import java.util.ArrayList;

public abstract class KuponAdapterAbstract extends BaseAdapter implements AdapterView.OnItemClickListener
{
    public static final String logTag = "KuponAdapterAbstract";

    /**
     * Stored on each inflated cell with setTag, so a recycled cell gets its text view back without
     * another findViewById.
     */
    protected static class GridViewHolder
    {
        public TextView textView;

        public GridViewHolder() {}
    }

    @NonNull
    public final ArrayList<GridObject> objects;
    @Nullable
    public KuponGridView gridView;
    @Nullable
    public final Context context;
    @Nullable
    public final Gra game;
    /**
     * validateSelection treats the limit as reached once the selection has this many values, but
     * only while game is non-null; with a null game the limit counts as reached at once.
     */
    public int requiredCount;
    /**
     * Null or 0 means there is no upper cap; otherwise validateSelection caps the selection only
     * when its size equals this value exactly.
     */
    @Nullable
    public final Integer maxCount;
    @Nullable
    public ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * Set by the first warning in onItemClick or by a preloaded oversized selection; the second
     * message in onItemClick fires only while it is set, and it is cleared there.
     */
    public boolean limitWarned = false;
    public boolean unlimited = false;


    public KuponAdapterAbstract(@NonNull KuponGridView grid, @Nullable Context context, @Nullable ArrayList<GridObject> objects,
                                @Nullable Gra game, @Nullable Integer maxCount, int requiredCount, boolean unlimited)
    {
        this.gridView = grid;
        this.context = context;
        // Falls back to an empty list, so getCount and getView never need a null check.
        this.objects = objects != null ? objects : new ArrayList<>();
        this.game = game;
        this.maxCount = maxCount;
        this.requiredCount = requiredCount;
        this.unlimited = unlimited;
    }

    public abstract void styleItem(final GridViewHolder holder, GridObject item);

    public abstract int getLayoutId();

    /**
     * Keeps the given list itself, so later clicks change the caller's list. For a system 1 Gra, a
     * preloaded selection larger than typesCount, e.g. 8 values with typesCount 6, counts as
     * already warned.
     */
    public final void setSelectedItems(@Nullable ArrayList<String> selectedItems)
    {
        this.selectedItems = selectedItems;

        if (!unlimited && selectedItems != null && game != null &&
                game.system == 1 && selectedItems.size() > this.game.typesCount)
        {
            this.limitWarned = true;
        }
    }

    @NonNull
    public ArrayList<String> getItemNames()
    {
        final ArrayList<String> result = new ArrayList<>();
        final int size = getCount();
        for (int i = 0; i < size; i++)
            result.add(objects.get(i).value);
        return result;
    }

    public final ArrayList<String> getSelectedItems()
    {
        // A null selection yields a new empty list that is not stored, so adding to it does not
        // change the adapter.
        return selectedItems != null ? selectedItems : new ArrayList<>();
    }

    @Override
    public int getCount()
    {
        return objects.size();
    }

    @Override
    public GridObject getItem(int position)
    {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when objects is reordered.
        return position;
    }

    @NonNull
    public ArrayList<GridObject> getObjects()
    {
        return objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final GridViewHolder holder;
        final GridObject item = objects.get(position);

        // Without a context nothing is inflated or bound, and convertView is returned exactly as
        // it was passed in.
        if (context != null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
            {
                convertView = inflater.inflate(getLayoutId(), parent, false);
                holder = new GridViewHolder();

                if (convertView != null)
                {
                    holder.textView = convertView.findViewById(R.id.kupon_grid_item_text);

                    // A non-focusable text view leaves focus with the cell, so taps reach
                    // onItemClick.
                    if (holder.textView != null)
                        holder.textView.setFocusable(false);

                    convertView.setTag(holder);
                }
            }
            else
                holder = (GridViewHolder) convertView.getTag();

            if (convertView != null && gridView != null)
            {
                // Splits the grid height evenly across its rows, treating 0 rows as 1, e.g. 600 px
                // over 10 rows gives 60; 300 px over 10 rows gives 30, which is raised to the 35
                // px minimum.
                int item_h = (gridView.getHeight() / (gridView.getRows() > 0 ? gridView.getRows() : 1));
                if (item_h < 35) item_h = 35;
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item_h));
            }

            if (holder.textView != null)
            {
                holder.textView.setText(item.value);
                styleItem(holder, item);
            }
        }

        return convertView;
    }


    @Override
    public void onItemClick(@NonNull AdapterView<?> gridView, View v, final int position, long id)
    {
        // Cells disabled by validateSelection ignore taps.
        if (!objects.get(position).enabled)
            return;

        final int state = objects.get(position).state;

        if (game != null)
        {
            if (selectedItems != null)
            {
                // State 0 means this tap would select the cell. validateSelection runs first, so a
                // tap at the limit is refused before the value is added.
                if (state == 0)
                {
                    if (!validateSelection(true))
                        return; // User already chose all items...

                    // Minimalna instrukcja ostrzegania
                    if (!unlimited && selectedItems.size() == game.typesCount && context != null)
                    {
                        // With typesCount 6 and maxCount null or 0, tapping a seventh cell while 6
                        // are selected shows error_max_selected and sets limitWarned.
                        if (maxCount == null || maxCount == 0 || selectedItems.size() >= maxCount)
                        {
                            CommonUtilities.showMessage(context.getApplicationContext(), context.getString(R.string.error_max_selected));
                            limitWarned = true;
                        }
                    }
                }
            }

            // Any state other than 1 becomes 1. The value is stored as a String, and a deselect
            // removes the first equal string from selectedItems.
            objects.get(position).state = (state == 1 ? 0 : 1);

            // Zaznaczanie
            if ((state == 1 ? 0 : 1) == 1)
                selectedItems.add("" + objects.get(position).value);
            else
                selectedItems.remove("" + objects.get(position).value);

            // Minimalna instrukcja ostrzegania
            if (!unlimited && limitWarned && selectedItems.size() == game.typesCount && context != null)
            {
                // After the toggle, when the count is back at typesCount and a warning is pending,
                // msg_max_selected is shown once.
                if (maxCount == null || maxCount == 0 || selectedItems.size() >= maxCount)
                {
                    CommonUtilities.showMessage(context.getApplicationContext(), context.getString(R.string.msg_max_selected));
                    limitWarned = false;
                }
            }
        }
        else
        {
            // Without a Gra nothing is toggled, and the method returns after logging.
            Log.w(logTag, "Wartość mGra = NULL!!!");
            return;
        }

        // If the selection is still open, every cell is enabled again; otherwise validateSelection
        // has already disabled the unselected cells and refreshed the grid.
        if (validateSelection(true))
        {
            for (GridObject obj : objects) obj.enabled = true;
            notifyDataSetChanged();
        }
    }


    /**
     * Returns true while more values may be picked; on false it first locks every unselected cell.
     * Example with a Gra and requiredCount 6: sizes 0 to 5 return true unless maxCount equals the
     * size, and size 6 returns false.
     */
    public boolean validateSelection(boolean show)
    {
        if (selectedItems == null)
            selectedItems = new ArrayList<>();

        final boolean limitReached = !(game != null && selectedItems.size() < requiredCount);
        final boolean maxced = (maxCount != null && maxCount != 0 && selectedItems.size() == maxCount);

        if (limitReached || maxced)
        {
            if (show && context != null)
            {
                if (limitReached)
                {
                    // msg_max_auto_selected appears only when the size is exactly requiredCount,
                    // the Gra has system 1, and typesCount differs from requiredCount.
                    if (!unlimited && game != null && selectedItems.size() == requiredCount)
                    {
                        if (game.typesCount != requiredCount && game.system == 1)
                            CommonUtilities.showMessage(context.getApplicationContext(), context.getString(R.string.msg_max_auto_selected));
                    }
                }
                else
                {
                    // Reached only through maxced while the size is still below requiredCount.
                    CommonUtilities.showMessage(context.getApplicationContext(), context.getString(R.string.msg_choose_enough_items));
                }
            }

            // Zablokuj elementy, które nie są zaznaczone...
            for (GridObject obj : objects)
                obj.enabled = (obj.state == 1);

            notifyDataSetChanged();
            return false;
        }

        return true;
    }
}
