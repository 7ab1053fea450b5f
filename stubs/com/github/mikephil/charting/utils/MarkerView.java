// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): the view drawn over a chart at the selected value. It inflates the given
// layout into itself and is measured and laid out on its own (it is never attached to a window); the chart draws it
// at the value's point moved by the offsets.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {
    private float xOffset = 0f;
    private float yOffset = 0f;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    /** Fills the view's content for the selected entry; dataSetIndex is the index of the entry's series. */
    public abstract void refreshContent(Entry e, int dataSetIndex);

    /** Shift of the view's top-left corner from the value's point, in pixels. */
    public void setOffsets(float xOffset, float yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    /** Re-measures after refreshContent, then draws with the top-left corner at (posX, posY) + offsets. */
    public void draw(Canvas canvas, float posX, float posY) {
        measureAndLayout();
        int save = canvas.save();
        canvas.translate(posX + xOffset, posY + yOffset);
        draw(canvas);
        canvas.restoreToCount(save);
    }

    private void measureAndLayout() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
