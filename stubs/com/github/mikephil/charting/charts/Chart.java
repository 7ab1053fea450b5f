// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): base View of the charts. It holds the
// data, description, unit, value paint, legend, marker and gesture listener, draws description and legend, runs the
// X/Y build-up animation and turns touches into the listener's callbacks and a tap selection shown by the marker.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Keeps the data, the selection and the build-up phases that subclasses draw with; onDraw calls
 * drawChart only when data with x values is present and then adds the description, and a confirmed
 * tap selects through highlightAt before the listener is told.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    /** getPaint() id of the paint the values are drawn with. */
    public static final int PAINT_VALUES = 8;

    protected T mData;
    protected String mDescription = "";
    protected String mUnit = "";
    protected boolean mDrawUnitsInChart = false;
    protected boolean mDrawYValues = true;
    protected boolean mDrawLegend = true;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightEnabled = true;
    protected ValueFormatter mValueFormatter;
    protected MarkerView mMarkerView;
    protected OnChartGestureListener mGestureListener;
    protected final Legend mLegend = new Legend();
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    /** Selected x-index and the index of its series, -1 when nothing is selected. */
    protected int mHighlightX = -1;
    protected int mHighlightSet = -1;

    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.##");
    private final GestureDetector mGestureDetector;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(dp(9f));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(dp(9f));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mHighlightEnabled)
                    highlightAt(e.getX(), e.getY());
                if (mGestureListener != null)
                    mGestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mGestureListener != null)
                    mGestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null)
                    mGestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null)
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public void setData(T data) {
        mData = data;
        mHighlightX = -1;
        mHighlightSet = -1;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drawn at the bottom right. */
    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    /** Appended to the drawn values when setDrawUnitsInChart(true). */
    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setDrawUnitsInChart(boolean enabled) {
        mDrawUnitsInChart = enabled;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setValueTextColor(int color) {
        mValuePaint.setColor(color);
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        mValuePaint.setTextSize(dp(size));
    }

    /** The chart's paint with the given id (only PAINT_VALUES), or null. */
    public Paint getPaint(int which) {
        // Any id other than PAINT_VALUES gives null in this stub, whereas the library's Chart also
        // hands out its other paints, such as the grid and label paints.
        return which == PAINT_VALUES ? mValuePaint : null;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
        if (!enabled) {
            mHighlightX = -1;
            invalidate();
        }
    }

    /** Builds the chart up along x (durationX) and y (durationY), in milliseconds. */
    public void animateXY(int durationX, int durationY) {
        ValueAnimator animX = ValueAnimator.ofFloat(0f, 1f);
        animX.setDuration(durationX);
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator animY = ValueAnimator.ofFloat(0f, 1f);
        animY.setDuration(durationY);
        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseX = 0f;
        mPhaseY = 0f;
        animX.start();
        animY.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return super.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this stub draws only the description, whereas the library's Chart shows a
        // no-data message.
        if (mData != null && mData.getXValCount() > 0)
            drawChart(canvas);
        if (mDescription != null && mDescription.length() > 0) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - dp(10f), getHeight() - dp(10f), mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Draws data, labels, legend and marker; only called with data present. */
    protected abstract void drawChart(Canvas canvas);

    /** Selects the value at the touched point (or clears the selection); sets mHighlightX/mHighlightSet. */
    protected abstract void highlightAt(float x, float y);

    /** The formatted value, with the unit when setDrawUnitsInChart(true). */
    protected String formatValue(ValueFormatter formatter, float value) {
        String text = formatter != null ? formatter.getFormattedValue(value) : mDefaultFormat.format(value);
        return mDrawUnitsInChart && mUnit != null ? text + mUnit : text;
    }

    /** Draws the legend labels with their colour boxes at the legend's position. */
    protected void drawLegend(Canvas canvas, List<String> labels, List<Integer> colors, float contentRight, float contentTop) {
        if (!mDrawLegend || labels.isEmpty())
            return;
        float box = dp(8f);
        float space = dp(5f);
        float lineHeight = Math.max(box, mTextPaint.getTextSize()) + space;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // Only RIGHT_OF_CHART_INSIDE is placed by its position here; every other position draws
        // one row at the bottom left, whereas the library places each legend position apart.
        if (mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_INSIDE) {
            float widest = 0f;
            for (String label : labels)
                widest = Math.max(widest, mTextPaint.measureText(label == null ? "" : label));
            float x = contentRight - widest - box - 2 * space;
            float y = contentTop + space;
            for (int i = 0; i < labels.size(); i++) {
                drawLegendItem(canvas, labels.get(i), colors.get(i), x, y + i * lineHeight, box, space);
            }
        } else {
            float x = dp(10f);
            float y = getHeight() - dp(10f) - box;
            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i) == null ? "" : labels.get(i);
                drawLegendItem(canvas, label, colors.get(i), x, y, box, space);
                x += box + space + mTextPaint.measureText(label) + 2 * space;
            }
        }
    }

    private void drawLegendItem(Canvas canvas, String label, int color, float x, float y, float box, float space) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(color);
        canvas.drawRect(x, y, x + box, y + box, mRenderPaint);
        canvas.drawText(label == null ? "" : label, x + box + space, y + box, mTextPaint);
    }

    /** Legend labels and colours of bar/line charts: one per series. */
    protected void collectSetLegend(List<String> labels, List<Integer> colors) {
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            labels.add(set.getLabel());
            // Each series gets one box in its first colour, whereas the library gives a series
            // with several colours a box per colour.
            colors.add(set.getColor(0));
        }
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
