/*
 * A GridView limited to KuponAdapterAbstract adapters that also records row and column counts for
 * the coupon layout. bindAdapter installs a given adapter both as data source and item-click
 * listener, then forces the current adapter to refresh. onSizeChanged calls it with null, so a
 * resize only refreshes the adapter already attached. setColumns pushes the count into GridView's
 * own column setting, while rows is only stored.
 */
package com.pl.kstelm.gramwlotka.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.adapter.KuponAdapterAbstract;

public class KuponGridView extends GridView {

    public int rows;

    public int columns;

    public KuponGridView(Context context) {
        super(context);
    }

    public KuponGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KuponGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @Nullable
    public final KuponAdapterAbstract getAdapter() {
        // The cast fails with ClassCastException if an adapter was set through the inherited
        // ListAdapter overload instead of the typed setter.
        return (KuponAdapterAbstract) super.getAdapter();
    }

    public final void setAdapter(KuponAdapterAbstract adapter) {
        super.setAdapter(adapter);
    }

    public final int getRows() {
        return rows;
    }

    public final void setRows(int rows) {
        // Zero is stored as 1, so rows is never 0 after this setter; negative values pass through
        // unchanged.
        this.rows = (rows == 0 ? 1 : rows);
    }

    public final int getColumns() {
        return columns;
    }

    public final void setColumns(int columns) {
        this.columns = columns;
        setNumColumns(columns);
    }

    public void bindAdapter(KuponAdapterAbstract kuponAdapterAbstract) {
        if (kuponAdapterAbstract != null) {
            setAdapter(kuponAdapterAbstract);
            setOnItemClickListener(kuponAdapterAbstract);
        }

        // Runs even when null was passed, so the attached adapter is redrawn with its current
        // data.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
            invalidateViews();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {
            bindAdapter(null);
        }
    }
}
