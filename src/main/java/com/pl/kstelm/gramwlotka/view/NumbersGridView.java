/*
 * A GridView that, while expanded, lays out all its rows at full height instead of scrolling, and
 * that accepts no touches. Every constructor turns expanded on. onMeasure then measures with the
 * largest possible height and writes the result back into the layout params.
 */
package com.pl.kstelm.gramwlotka.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

public class NumbersGridView extends GridView
{
    public boolean expanded = false;

    public NumbersGridView(Context context,
                        AttributeSet attrs)
    {
        super(context, attrs);
        expanded = true;
    }
    public NumbersGridView(Context context,
                           AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        expanded = true;
    }
    public NumbersGridView(Context context)
    {
        super(context);
        expanded = true;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns false without calling super, so neither the grid nor its cells receive any touch
        // event.
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // AT_MOST with the largest size the mask allows lets the grid measure the height of
            // every row.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
