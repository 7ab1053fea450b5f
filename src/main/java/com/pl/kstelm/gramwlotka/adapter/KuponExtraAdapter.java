/*
 * Colours the cells of the extra grid from each item's enabled, state and checked flags, and gives
 * the base adapter's getView the kupon_extra_grid_item layout.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GridObject;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import java.util.ArrayList;

public class KuponExtraAdapter extends KuponAdapterAbstract
{
    public KuponExtraAdapter(@NonNull KuponGridView gridView, @Nullable Context context, @Nullable ArrayList<GridObject> objects,
                             @Nullable Gra game, @Nullable Integer maxCount, int requiredCount, boolean unlimited)
    {
        super(gridView, context, objects, game, maxCount, requiredCount, unlimited);
    }

    @Override
    public void styleItem(final GridViewHolder holder, GridObject item)
    {
        // Disabled cells get the disabled look whatever their state, so cells locked by
        // validateSelection appear greyed out.
        if (!item.enabled)
        {
            holder.textView.setBackgroundResource(R.drawable.grid_extra_item_bg_disabled);
            holder.textView.setTextColor(CommonUtilities.getColor(context, R.color.grid_extra_item_bg_disabled));
        }
        else
        {
            if (item.state == 1)
            {
                // A selected cell uses the selected_more background when unlimited, or for a
                // system 1 Gra once more than typesCount values are selected, e.g. 7 picks with
                // typesCount 6.
                holder.textView.setBackgroundResource(unlimited || (selectedItems != null && game != null
                        && game.system == 1 && game.typesCount < selectedItems.size()) ?
                        R.drawable.grid_extra_item_bg_selected_more : R.drawable.grid_extra_item_bg_selected);
                holder.textView.setTextColor(CommonUtilities.getColor(context, android.R.color.white));
            }
            else
            {
                holder.textView.setBackgroundResource(R.drawable.grid_extra_item_bg_unselected);
                holder.textView.setTextColor(CommonUtilities.getColor(context, R.color.grid_extra_item_bg_selected));
            }
        }

        // Applied last, so a checked item's text colour replaces the colour chosen above while its
        // background stays.
        if (item.checked)
            holder.textView.setTextColor(CommonUtilities.getColor(context, R.color.grid_item_drawed));
    }


    @Override
    public int getLayoutId()
    {
        return R.layout.kupon_extra_grid_item;
    }
}
