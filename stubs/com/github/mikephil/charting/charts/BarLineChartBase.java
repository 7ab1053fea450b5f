// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): base of the bar and line charts. It
// lays out the value area with y labels at the left and x labels below, draws grid, border, labels, the selection and
// the marker, and lets the user zoom (pinch) and drag the value area; fitScreen() undoes that.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each x-index to an equal slot across the value area and each value linearly onto its
 * height, both scaled and shifted by the zoom and drag state that zoom, clampTranslation and
 * fitScreen keep. Subclasses draw through slotLeft, slotWidth and yPixel, and highlightAt selects
 * the series whose entry lies nearest the tap. drawChart recomputes the y range and the value area
 * on every draw, before any data is drawn.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    public enum BorderPosition {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * The y labels are always six values read at evenly spaced pixels, so they are not rounded,
     * whereas the library spaces its labels at rounded value steps.
     */
    private static final int Y_LABEL_COUNT = 6;

    protected final RectF mContent = new RectF();
    protected float mYMin;
    protected float mYMax;
    /**
     * Only the centring flag of XLabels and the formatter of YLabels are read; x labels always go
     * below the value area, whereas the library also places them by the XLabels position.
     */
    private final XLabels mXLabels = new XLabels();
    private final YLabels mYLabels = new YLabels();
    private boolean mStartAtZero = true;
    private boolean mDrawBorder = true;
    private BorderPosition[] mBorderPositions = {BorderPosition.LEFT, BorderPosition.BOTTOM};
    private boolean mDrawGridBackground = true;
    private boolean mDrawHorizontalGrid = true;
    private boolean mHighlightIndicatorEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private float mScaleX = 1f, mScaleY = 1f, mTransX = 0f, mTransY = 0f;
    private float mLastTouchX, mLastTouchY;
    private final ScaleGestureDetector mScaleDetector;
    protected final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGridPaint.setStrokeWidth(dp(0.5f));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float fx, fy;
                if (mPinchZoom) {
                    fx = fy = detector.getScaleFactor();
                } else {
                    fx = detector.getPreviousSpanX() > 0 ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : 1f;
                    fy = detector.getPreviousSpanY() > 0 ? detector.getCurrentSpanY() / detector.getPreviousSpanY() : 1f;
                }
                zoom(fx, fy, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    /** true: the y axis always includes zero; false: it spans only the values. */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
        invalidate();
    }

    public void setDrawBorder(boolean enabled) {
        mDrawBorder = enabled;
    }

    public void setBorderPositions(BorderPosition[] positions) {
        mBorderPositions = positions;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        mDrawHorizontalGrid = enabled;
    }

    /** The lines through the selected value; the marker is shown either way. */
    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighlightIndicatorEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** true: pinching zooms both axes alike; false: each axis follows the pinch along it. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Undoes all zooming and dragging. */
    public void fitScreen() {
        mScaleX = mScaleY = 1f;
        mTransX = mTransY = 0f;
        invalidate();
    }

    private void zoom(float fx, float fy, float focusX, float focusY) {
        float w = mContent.width(), h = mContent.height();
        float newScaleX = Math.max(1f, Math.min(20f, mScaleX * fx));
        float newScaleY = Math.max(1f, Math.min(20f, mScaleY * fy));
        // keeps the value under the focus point where it is
        mTransX = focusX - mContent.left - (focusX - mContent.left - mTransX) * newScaleX / mScaleX;
        mTransY = focusY - mContent.bottom - (focusY - mContent.bottom - mTransY) * newScaleY / mScaleY;
        mScaleX = newScaleX;
        mScaleY = newScaleY;
        clampTranslation(w, h);
        invalidate();
    }

    private void clampTranslation(float w, float h) {
        mTransX = Math.max(w - w * mScaleX, Math.min(0f, mTransX));
        mTransY = Math.max(0f, Math.min(h * mScaleY - h, mTransY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return super.onTouchEvent(event);
        if (mScaleEnabled)
            mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragEnabled && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()
                        && (mScaleX > 1f || mScaleY > 1f)) {
                    mTransX += event.getX() - mLastTouchX;
                    mTransY += event.getY() - mLastTouchY;
                    clampTranslation(mContent.width(), mContent.height());
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                }
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Width of one x-index's slot, in pixels. */
    protected float slotWidth() {
        return mContent.width() * mScaleX / mData.getXValCount();
    }

    /** Left edge of the slot of the x-index. */
    protected float slotLeft(int xIndex) {
        return mContent.left + mTransX + xIndex * slotWidth();
    }

    protected float yPixel(float value) {
        return mContent.bottom + mTransY - (value - mYMin) / (mYMax - mYMin) * mContent.height() * mScaleY;
    }

    /** The y value at the pixel. */
    private float yValue(float pixel) {
        return mYMin + (mContent.bottom + mTransY - pixel) / (mContent.height() * mScaleY) * (mYMax - mYMin);
    }

    /** y pixel of the i-th y label, from the bottom. */
    private float labelY(int i) {
        return mContent.bottom - mContent.height() * i / (Y_LABEL_COUNT - 1);
    }

    /** Number of entries of each series drawn at the current x animation phase. */
    protected int visibleXCount() {
        return (int) Math.ceil(mData.getXValCount() * mPhaseX);
    }

    /** Draws the series into mContent (clipped), values included when mDrawYValues. */
    protected abstract void drawData(Canvas canvas);

    /** x pixel of the entry of the series at the x-index. */
    protected abstract float entryX(int dataSetIndex, int xIndex);

    @Override
    protected void drawChart(Canvas canvas) {
        mYMin = mData.getYMin();
        mYMax = mData.getYMax();
        if (mStartAtZero) {
            mYMin = Math.min(0f, mYMin);
            mYMax = Math.max(0f, mYMax);
        }
        if (mYMax == mYMin) {
            mYMax += 1f;
            if (!mStartAtZero)
                mYMin -= 1f;
        }

        // value area: y labels at the left, x labels and a line for legend/description at the bottom
        float textHeight = mTextPaint.getTextSize();
        mContent.set(0f, dp(15f), getWidth(), getHeight() - 2 * textHeight - dp(25f));
        clampTranslation(mContent.width(), mContent.height());
        String[] yLabels = new String[Y_LABEL_COUNT];
        float labelWidth = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            yLabels[i] = formatValue(mYLabels.getFormatter(), yValue(labelY(i)));
            labelWidth = Math.max(labelWidth, mTextPaint.measureText(yLabels[i]));
        }
        mContent.left = labelWidth + dp(10f);
        mContent.right = getWidth() - dp(15f);
        clampTranslation(mContent.width(), mContent.height());

        if (mDrawGridBackground) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mRenderPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mGridPaint.setColor(Color.GRAY);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float y = labelY(i);
            canvas.drawText(yLabels[i], mContent.left - dp(5f), y + textHeight / 3f, mTextPaint);
            if (mDrawHorizontalGrid)
                canvas.drawLine(mContent.left, y, mContent.right, y, mGridPaint);
        }

        int save = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        canvas.restoreToCount(save);

        drawXLabels(canvas, textHeight);
        if (mDrawBorder && mBorderPositions != null)
            drawBorder(canvas);

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectSetLegend(labels, colors);
        drawLegend(canvas, labels, colors, mContent.right, mContent.top);

        drawHighlight(canvas);
    }

    private void drawXLabels(Canvas canvas, float textHeight) {
        List<String> xVals = mData.getXVals();
        float widest = 0f;
        for (String label : xVals)
            widest = Math.max(widest, mTextPaint.measureText(label == null ? "" : label));
        // every step-th label, so that neighbours do not overlap
        int step = Math.max(1, (int) Math.ceil((widest + dp(5f)) / slotWidth()));
        boolean center = mXLabels.isCenterXLabelTextEnabled();
        mTextPaint.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
        for (int i = 0; i < xVals.size(); i += step) {
            float x = slotLeft(i) + slotWidth() / 2f;
            if (x < mContent.left || x > mContent.right)
                continue;
            canvas.drawText(xVals.get(i) == null ? "" : xVals.get(i), x, mContent.bottom + textHeight + dp(5f), mTextPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawBorder(Canvas canvas) {
        mGridPaint.setColor(Color.BLACK);
        for (BorderPosition position : mBorderPositions) {
            switch (position) {
                case LEFT:
                    canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mGridPaint);
                    break;
                case RIGHT:
                    canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mGridPaint);
                    break;
                case TOP:
                    canvas.drawLine(mContent.left, mContent.top, mContent.right, mContent.top, mGridPaint);
                    break;
                case BOTTOM:
                    canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mGridPaint);
                    break;
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (mHighlightX < 0 || mHighlightSet < 0 || mHighlightSet >= mData.getDataSets().size())
            return;
        Entry e = mData.getDataSets().get(mHighlightSet).getEntryForXIndex(mHighlightX);
        if (e == null)
            return;
        float x = entryX(mHighlightSet, mHighlightX);
        float y = yPixel(e.getVal() * mPhaseY);
        if (mHighlightIndicatorEnabled) {
            mGridPaint.setColor(Color.rgb(255, 187, 115));
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mGridPaint);
            canvas.drawLine(mContent.left, y, mContent.right, y, mGridPaint);
        }
        if (mMarkerView != null) {
            mMarkerView.refreshContent(e, mHighlightSet);
            mMarkerView.draw(canvas, x, y);
        }
    }

    @Override
    protected void highlightAt(float x, float y) {
        int xIndex = (int) Math.floor((x - mContent.left - mTransX) / slotWidth());
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        if (mContent.contains(x, y) && xIndex >= 0 && xIndex < mData.getXValCount()) {
            for (int i = 0; i < mData.getDataSets().size(); i++) {
                Entry e = mData.getDataSets().get(i).getEntryForXIndex(xIndex);
                if (e == null)
                    continue;
                float distance = Math.abs(yPixel(e.getVal()) - y) + Math.abs(entryX(i, xIndex) - x);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        // a second tap on the selected value clears the selection
        if (best < 0 || (xIndex == mHighlightX && best == mHighlightSet)) {
            mHighlightX = -1;
            mHighlightSet = -1;
        } else {
            mHighlightX = xIndex;
            mHighlightSet = best;
        }
        invalidate();
    }
}
