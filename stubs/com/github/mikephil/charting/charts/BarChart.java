// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): bar chart; the bars of all series at
// one x-index stand side by side as a group, from the zero line (or the axis edge) to the value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A grey full-height bar behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    private float barWidth() {
        return slotWidth() / (mData.getDataSets().size() + mData.getGroupSpace() / 100f);
    }

    /** Left edge of the bar of the series at the x-index. */
    private float barLeft(int dataSetIndex, int xIndex) {
        float barWidth = barWidth();
        return slotLeft(xIndex) + (slotWidth() - mData.getDataSets().size() * barWidth) / 2f + dataSetIndex * barWidth;
    }

    @Override
    protected float entryX(int dataSetIndex, int xIndex) {
        return barLeft(dataSetIndex, xIndex) + barWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float barWidth = barWidth();
        float base = yPixel(Math.max(mYMin, Math.min(0f, mYMax)));
        int visible = visibleXCount();
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            BarDataSet set = mData.getDataSets().get(s);
            for (BarEntry e : set.getYVals()) {
                if (e.getXIndex() >= visible)
                    continue;
                float left = barLeft(s, e.getXIndex());
                if (mDrawBarShadow) {
                    mRenderPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, left + barWidth, mContent.bottom, mRenderPaint);
                }
                float top = yPixel(e.getVal() * mPhaseY);
                mRenderPaint.setColor(set.getColor(e.getXIndex()));
                canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), mRenderPaint);
                if (mDrawYValues) {
                    float y = e.getVal() >= 0 ? top - dp(4f) : top + mValuePaint.getTextSize() + dp(4f);
                    canvas.drawText(formatValue(mValueFormatter, e.getVal()), left + barWidth / 2f, y, mValuePaint);
                }
            }
        }
    }
}
