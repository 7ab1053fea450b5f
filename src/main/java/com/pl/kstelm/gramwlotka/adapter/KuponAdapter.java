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

/**
 * Grid cell styling driven by the enabled, state and checked flags of each object.
 */
public class KuponAdapter extends KuponAdapterAbstract {

    // Methods
    public KuponAdapter(@NonNull KuponGridView view, @Nullable Context context, @Nullable ArrayList<GridObject> objects, @Nullable Gra game, @Nullable Integer additionalCountParam, int minSelectionCountParam, boolean countLimitedParam) {
        super(view, context, objects, game, additionalCountParam, minSelectionCountParam, countLimitedParam);
    }

    /**
     * Disabled takes precedence over selected. The checked colour is applied last, so it overrides
     * the text colour in every state, disabled included.
     */
    @Override
    public void styleItem(GridViewHolder holder, GridObject object) {
        // Disabled
        if (!object.enabled) {
            holder.textView.setBackgroundResource(R.drawable.grid_item_bg_disabled);
            holder.textView.setTextColor(CommonUtilities.getColor(context, R.color.grid_item_bg_disabled));
        }
        // Selected
        else if (object.state == 1) {
            // The "more" background is used when the count is unlimited, or when game system is 1
            // and more items are selected than typesCount. For example, 7 selected with typesCount
            // 6 uses "more". A null selectedItems or game always gives the plain selected
            // background.
            holder.textView.setBackgroundResource((!unlimited && (selectedItems == null || game == null || game.system != 1 || game.typesCount >= selectedItems.size())) ? R.drawable.grid_item_bg_selected : R.drawable.grid_item_bg_selected_more);
            holder.textView.setTextColor(CommonUtilities.getColor(context, android.R.color.white));
        }
        // Not selected
        else {
            holder.textView.setBackgroundResource(R.drawable.grid_item_bg_unselected);
            holder.textView.setTextColor(CommonUtilities.getColor(context, R.color.grid_item_bg_selected));
        }
        if (object.checked) {
            holder.textView.setTextColor(CommonUtilities.getColor(context, R.color.grid_item_drawed));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.kupon_grid_item;
    }

}
