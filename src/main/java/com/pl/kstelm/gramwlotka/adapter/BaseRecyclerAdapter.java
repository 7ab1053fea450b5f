/*
 * Base for RecyclerView adapters backed by a database Cursor, which supplies the item count and
 * the item ids. Subclasses name the id column and bind rows. Replace the cursor through
 * swapCursor, which notifies the list, or through changeCursor, which also closes the cursor it
 * replaced.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.database.Cursor;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    // Attributes
    public int lastAnimatedPosition = -1;
    public Cursor cursor;

    // Methods
    public BaseRecyclerAdapter(@Nullable Cursor cursor) {
        this.cursor = cursor;
    }

    // Animate the item after it appears on the screen
    public void animateItem(View view, int position) {
        // The direction comes from the last animated position. Position 5 after 4 slides up from
        // the bottom, while position 3 after 5, or a repeat of the same position, comes down from
        // the top.
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), (position > lastAnimatedPosition) ? R.anim.up_from_bottom : R.anim.down_from_top));
        lastAnimatedPosition = position;
    }

    // Cursor
    public final Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            // The cursor is the one already held, so there is nothing to notify, and null is
            // returned so that changeCursor does not close the cursor still in use.
            return null;
        }
        Cursor oldCursor = this.cursor;
        // The old count is read before the field changes, because once the cursor is set to null
        // getItemCount returns 0 and the removal range would be empty.
        int oldCount = getItemCount();
        this.cursor = cursor;
        if (cursor != null) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeRemoved(0, oldCount);
        }
        return oldCursor;
    }

    public abstract String getIdColumn();

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no cursor, the cursor is closed, or the position lies outside
        // its rows.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            return cursor.getInt(cursor.getColumnIndex(getIdColumn()));
        } else
            return -1;
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

}
