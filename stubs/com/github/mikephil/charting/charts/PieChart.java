// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): pie chart of one series, with a hole
// (ringed by a half-transparent circle), a centre text, values on the slices and rotation by dragging. A tap pulls
// the touched slice out.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private String mCenterText;
    private boolean mDrawCenterText = true;
    private boolean mRotationEnabled = true;
    /** Angle where the first slice starts, in degrees clockwise from 3 o'clock. */
    private float mRotation = 270f;
    private float mLastTouchAngle;
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircle = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setTextSize(dp(12f));
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    /** Radius of the half-transparent circle around the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    /** Lines may be split with '\n'. */
    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** Size in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(dp(size));
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    private float angleTo(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - mCircle.centerY(), x - mCircle.centerX()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled && mData != null && mRotationEnabled) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mLastTouchAngle = angleTo(event.getX(), event.getY());
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float angle = angleTo(event.getX(), event.getY());
                mRotation = (mRotation + angle - mLastTouchAngle + 360f) % 360f;
                mLastTouchAngle = angle;
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
            }
        }
        return super.onTouchEvent(event);
    }

    private float valueSum() {
        float sum = 0f;
        for (Entry e : mData.getDataSet().getYVals())
            sum += Math.abs(e.getVal());
        return sum;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        boolean legendBelow = mDrawLegend && mLegend.getPosition() == Legend.LegendPosition.BELOW_CHART_LEFT;
        float height = getHeight() - (legendBelow ? mTextPaint.getTextSize() + dp(20f) : 0f);
        float radius = Math.max(0f, Math.min(getWidth(), height) / 2f - dp(15f));
        mCircle.set(getWidth() / 2f - radius, height / 2f - radius, getWidth() / 2f + radius, height / 2f + radius);

        float sum = valueSum();
        float angle = mRotation;
        List<Entry> entries = set.getYVals();
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size() && sum > 0f; i++) {
            float sweep = Math.abs(entries.get(i).getVal()) / sum * 360f * mPhaseX;
            float gap = Math.min(set.getSliceSpace(), sweep);
            RectF oval = mCircle;
            if (i == mHighlightX) {
                // the selected slice is pulled out along its middle
                double mid = Math.toRadians(angle + sweep / 2f);
                oval = new RectF(mCircle);
                oval.offset((float) Math.cos(mid) * dp(8f), (float) Math.sin(mid) * dp(8f));
            }
            mRenderPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, mRenderPaint);
            angle += sweep;
        }

        mRenderPaint.setColor(Color.WHITE);
        mRenderPaint.setAlpha(100);
        canvas.drawCircle(mCircle.centerX(), mCircle.centerY(), radius * mTransparentCircleRadius / 100f, mRenderPaint);
        mRenderPaint.setAlpha(255);
        canvas.drawCircle(mCircle.centerX(), mCircle.centerY(), radius * mHoleRadius / 100f, mRenderPaint);

        if (mDrawYValues && sum > 0f) {
            float valueRadius = radius * (1f + mHoleRadius / 100f) / 2f;
            angle = mRotation;
            for (Entry e : entries) {
                float sweep = Math.abs(e.getVal()) / sum * 360f * mPhaseX;
                double mid = Math.toRadians(angle + sweep / 2f);
                canvas.drawText(formatValue(mValueFormatter, e.getVal()),
                        mCircle.centerX() + (float) Math.cos(mid) * valueRadius,
                        mCircle.centerY() + (float) Math.sin(mid) * valueRadius + mValuePaint.getTextSize() / 3f, mValuePaint);
                angle += sweep;
            }
        }

        if (mDrawCenterText && mCenterText != null) {
            String[] lines = mCenterText.split("\n");
            float lineHeight = mCenterTextPaint.getTextSize() * 1.2f;
            float y = mCircle.centerY() - lineHeight * (lines.length - 1) / 2f + mCenterTextPaint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, mCircle.centerX(), y, mCenterTextPaint);
                y += lineHeight;
            }
        }

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < mData.getXValCount(); i++) {
            labels.add(mData.getXVals().get(i));
            colors.add(set.getColor(i));
        }
        drawLegend(canvas, labels, colors, getWidth() - dp(5f), dp(5f));
    }

    /** Selects the touched slice (by its angle), or clears the selection outside the ring or on a second tap. */
    @Override
    protected void highlightAt(float x, float y) {
        float dx = x - mCircle.centerX(), dy = y - mCircle.centerY();
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float radius = mCircle.width() / 2f;
        int index = -1;
        float sum = valueSum();
        if (sum > 0f && distance <= radius && distance >= radius * mHoleRadius / 100f) {
            float touch = (angleTo(x, y) - mRotation + 720f) % 360f;
            float start = 0f;
            List<Entry> entries = mData.getDataSet().getYVals();
            for (int i = 0; i < entries.size(); i++) {
                start += Math.abs(entries.get(i).getVal()) / sum * 360f;
                if (touch < start) {
                    index = i;
                    break;
                }
            }
        }
        mHighlightX = index == mHighlightX ? -1 : index;
        mHighlightSet = mHighlightX < 0 ? -1 : 0;
        invalidate();
    }
}
