// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): line chart; each series is a straight
// or cubic line through its values, optionally with the area below filled and a circle at each value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float entryX(int dataSetIndex, int xIndex) {
        // Each point is centred in its x-slot here. In MPAndroidChart's line chart, the point for
        // x-index i sits on axis position i itself, so the first point lies on the left edge of
        // the chart.
        return slotLeft(xIndex) + slotWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        int visible = visibleXCount();
        float base = yPixel(Math.max(mYMin, Math.min(0f, mYMax)));
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            LineDataSet set = mData.getDataSets().get(s);
            Path line = new Path();
            float firstX = 0f, prevX = 0f, prevY = 0f;
            int count = 0;
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() >= visible)
                    continue;
                float x = entryX(s, e.getXIndex());
                float y = yPixel(e.getVal() * mPhaseY);
                if (count == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else if (set.isDrawCubicEnabled()) {
                    float mid = (prevX + x) / 2f;
                    line.cubicTo(mid, prevY, mid, y, x, y);
                } else {
                    line.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
                count++;
            }
            if (count == 0)
                continue;
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(prevX, base);
                fill.lineTo(firstX, base);
                fill.close();
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getFillColor());
                mRenderPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mRenderPaint);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
            mRenderPaint.setColor(set.getColor(0));
            canvas.drawPath(line, mRenderPaint);

            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(set.getCircleColor());
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() >= visible)
                    continue;
                float x = entryX(s, e.getXIndex());
                float y = yPixel(e.getVal() * mPhaseY);
                canvas.drawCircle(x, y, dp(set.getCircleSize()), mRenderPaint);
                if (mDrawYValues)
                    canvas.drawText(formatValue(mValueFormatter, e.getVal()), x, y - dp(set.getCircleSize()) - dp(4f), mValuePaint);
            }
        }
    }
}
