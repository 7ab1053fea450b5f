/*
 * Draws a square number tile: a rounded rectangle filled with a border color and outlined by a
 * stroke, with centered text on top. Colors come either from a preset Type or from separate XML
 * attributes, and initPaints copies them into the Paint objects. setHit and setChecked then
 * recolor those paints directly without changing the stored color fields, so a later initPaints or
 * setType resets them. onMeasure forces a square size, and onSizeChanged scales the stroke and
 * text to the shorter inner side. onDraw maps the square into the view, inset by half a stroke,
 * and then draws the text in unscaled view coordinates.
 */
package com.pl.kstelm.gramwlotka.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pl.kstelm.gramwlotka.R;

public class NumberBoxSquare extends View {

    public float strokeWidth;
    /**
     * Fraction of the shorter inner side used as the stroke width unless setStrokeWidth was
     * called; 0.05 by default and 0.04 once a Type is applied.
     */
    public float strokeRatio;
    /**
     * Fraction of the shorter inner side used as the text size; 0.7 by default and 0.55 after
     * setType.
     */
    public float textSizeRatio;
    public Paint outlinePaint;
    public float halfStroke;
    public Paint highlightPaint;
    public int textColor;
    public boolean hit;
    public int hitColor;
    public boolean checked;
    public int checkedColor;
    public Paint textPaint;
    public String text;
    public int strokeColor;
    /**
     * True when borderColor was non-zero at the last initPaints; when the tile is not checked,
     * this decides whether the filled rectangle is drawn.
     */
    public boolean hasBorder;
    public Type type;
    /**
     * Set by setStrokeWidth so that applyScale keeps the explicit width instead of deriving it
     * from the size.
     */
    public boolean strokeWidthSet;
    public Paint borderPaint;
    public int borderColor;
    /**
     * When true and the chosen Type leaves the border color at zero, setType uses white instead.
     */
    public boolean opaque;
    /**
     * Matrix and rectangles are created once and reused by onDraw on every frame.
     */
    public Matrix matrix;
    public RectF srcRect;
    public RectF dstRect;
    public RectF boundsRect;

    /**
     * Preset color schemes applied by setType; the XML type attribute is used as an ordinal into
     * this enum.
     */
    public enum Type {
        Black, Blue, Green, Red;
    }

    public NumberBoxSquare(Context context) {
        // The code-only constructor leaves every color at 0, which is transparent, until setType
        // or setTextColor is called.
        super(context);
        initDefaults();
        initPaints();
    }

    public NumberBoxSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();

        // Attributes are read after initDefaults so that setText finds the empty starting text,
        // which its equals call needs, and setType finds the helper objects.
        TypedArray res = context.obtainStyledAttributes(attrs, R.styleable.NumberBoxSquare);

        // Attribute indices within R.styleable.NumberBoxSquare
        if (res.hasValue(6)) {
            // The integer is an ordinal, so for example 2 selects Green.
            int attrType = res.getInteger(6, Type.Blue.ordinal());
            setType(Type.values()[attrType]);
            // setTextColor writes to textPaint, which exists at this point because setType ran
            // initPaints; an explicit text color overrides only the text of the scheme.
            if (res.hasValue(1)) {
                setTextColor(res.getColor(1, Color.BLACK));
            }
        } else {
            // Without a type, each color comes straight from its attribute; border and stroke
            // default to 0, so a missing border attribute leaves hasBorder false and no fill is
            // drawn.
            strokeColor = res.getColor(4, 0);
            textColor = res.getColor(1, Color.WHITE);
            borderColor = res.getColor(0, 0);
            checkedColor = res.getColor(3, Color.BLACK);
            initPaints();
        }

        if (res.hasValue(5)) {
            setText(res.getString(5));
        }

        // Read after setType, so an opaque attribute in XML does not trigger the white-border
        // fallback during construction.
        opaque = res.getBoolean(2, false);

        // A TypedArray must be recycled once its values are read.
        res.recycle();
    }

    public void initDefaults() {
        text = "";
        strokeRatio = 0.05f;
        textSizeRatio = 0.7f;
        strokeWidthSet = false;

        matrix = new Matrix();
        srcRect = new RectF();
        dstRect = new RectF();
        boundsRect = new RectF();
    }

    public String getText() {
        return text;
    }

    /**
     * Creates each Paint only once and recolors it from the current color fields on every call; it
     * also clears checked and recomputes hasBorder, so calling it drops any checked or hit
     * coloring.
     */
    public void initPaints() {
        checked = false;
        hitColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (outlinePaint == null) {
            outlinePaint = new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setAntiAlias(true);
        }
        outlinePaint.setColor(strokeColor);

        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setAntiAlias(true);
        }

        hasBorder = borderColor != 0;
        if (borderPaint == null) {
            borderPaint = new Paint();
        }
        borderPaint.setColor(borderColor);

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        textPaint.setColor(textColor);
    }

    /**
     * Derives the stroke width and text size from the shorter inner side. For example, 200 px with
     * the default ratios gives a 10 px stroke and 140 px text, and after setType it gives 8 px and
     * 110 px.
     */
    public void applyScale(float smallerDimen) {

        if (!strokeWidthSet) {
            strokeWidth = smallerDimen * strokeRatio;
        }
        halfStroke = strokeWidth / 2;

        outlinePaint.setStrokeWidth(strokeWidth);
        highlightPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(smallerDimen * textSizeRatio);

        if (!strokeWidthSet) {
            strokeWidth = smallerDimen * strokeRatio;
            outlinePaint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Redraws only when the new text differs from the current text.
     */
    public void setText(String text) {
        if (!this.text.equals(text)) {
            this.text = text;
            invalidate();
        }
    }

    /**
     * Applying the same type again does nothing. The new ratios take effect only at the next
     * onSizeChanged, because applyScale is not called here. Each case sets the stroke color equal
     * to the text color.
     */
    public void setType(Type type) {
        if (type == this.type) return;
        this.type = type;
        strokeRatio = 0.04f;
        textSizeRatio = 0.55f;

        switch (type) {
            case Blue:
                textColor = ContextCompat.getColor(getContext(), R.color.text_color);
                borderColor = ContextCompat.getColor(getContext(), R.color.super_szansa_border);
                strokeColor = textColor;
                break;
            case Green:
                textColor = ContextCompat.getColor(getContext(), R.color.text_color_white);
                borderColor = ContextCompat.getColor(getContext(), R.color.apptheme_color);
                strokeColor = textColor;
                break;
            case Red:
                textColor = ContextCompat.getColor(getContext(), R.color.text_color_white);
                borderColor = ContextCompat.getColor(getContext(), R.color.appthemejoker_color);
                strokeColor = textColor;
                break;
            case Black:
                textColor = ContextCompat.getColor(getContext(), R.color.text_color_white);
                borderColor = ContextCompat.getColor(getContext(), R.color.text_color);
                strokeColor = textColor;
                break;
        }

        // The white fallback applies only when the selected border color resolves to 0.
        if (opaque && borderColor == 0) borderColor = ContextCompat.getColor(getContext(), android.R.color.white);
        // Pushes the new colors into the paints; this also clears checked.
        initPaints();
        invalidate();
    }

    /**
     * Updates only the text paint; the stroke and border keep their colors.
     */
    public void setTextColor(int color) {
        if (textColor != color) {
            textColor = color;
            textPaint.setColor(textColor);
            invalidate();
        }
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Uses the inner width when the width is smaller than the height, and the inner height
        // otherwise. For example, 100×120 with 10 px of left and right padding gives 80.
        float smallerDimen = (w < h) ? w - getPaddingLeft() - getPaddingRight() : h - getPaddingTop() - getPaddingBottom();
        applyScale(smallerDimen);
    }

    /**
     * While hit, the text is white and the outline and fill use the accent color; clearing hit
     * restores the checked or normal colors. If the tile is neither checked nor bordered, the fill
     * paint keeps the hit color, but onDraw skips the fill in that state.
     */
    public void setHit(boolean isHit) {
        hit = isHit;
        if (!hit) {
            textPaint.setColor(checked ? ContextCompat.getColor(getContext(), android.R.color.white) : textColor);
            outlinePaint.setColor(strokeColor);
            if (checked) borderPaint.setColor(checkedColor);
            else if (hasBorder) borderPaint.setColor(borderColor);
        } else {
            textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            outlinePaint.setColor(hitColor);
            borderPaint.setColor(hitColor);
        }
        invalidate();
    }

    /**
     * Unlike setHit, this leaves the outline paint unchanged, and calling it while hit replaces
     * the hit text and fill colors.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        if (!checked) {
            textPaint.setColor(textColor);
            if (hasBorder) borderPaint.setColor(borderColor);
        } else {
            textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            borderPaint.setColor(checkedColor);
        }
        invalidate();
    }

    /**
     * Takes effect at the next applyScale, which then keeps sw; the paint width and halfStroke are
     * not updated here.
     */
    public void setStrokeWidth (float sw) {
        strokeWidth = sw;
        strokeWidthSet = true;
    }

    /**
     * Half the edge, shifted by the left padding minus the right padding; for example, edge 100
     * with 10 left and 4 right gives 56.
     */
    public float centerX(float edge) {
        return (edge / 2) + getPaddingLeft() - getPaddingRight();
    }

    public float centerY(float edge) {
        return (edge / 2) + getPaddingTop() - getPaddingBottom();
    }

    public float getVerticalCenter() {
        return centerY(getMeasuredHeight());
    }

    public float getHorizontalCenter() {
        return centerX(getMeasuredWidth());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The square edge is the smaller inner side of the offered sizes, or the larger one when
        // the smaller is zero. For example, 300 wide and 0 high with no padding gives 300×300.
        // Padding is then added back on each axis.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int edge = Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom());

        if (edge == 0) {
            edge = Math.max(w - getPaddingLeft() - getPaddingRight(),
                    h - getPaddingTop() - getPaddingBottom());
        }

        setMeasuredDimension(edge + getPaddingLeft() + getPaddingRight(), edge +
                getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The square side is the smaller measured dimension, including padding.
        float edge = Math.min(getMeasuredWidth(), getMeasuredHeight());

        canvas.save();
        matrix.reset();

        srcRect.set(0, 0, edge, edge);
        // The square is mapped centred into the view, inset by half a stroke, so the outline
        // stroke, which straddles the path, stays inside the view bounds.
        dstRect.set(strokeWidth / 2, strokeWidth / 2,
                getMeasuredWidth() - strokeWidth / 2,
                getMeasuredHeight() - strokeWidth / 2);
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        canvas.concat(matrix);

        // Draw border
        boundsRect.set(0, 0, edge, edge);
        // The fill is drawn before the outline so the outline sits on top; the corner radius of 2
        // is in unscaled square units.
        if (checked || hasBorder) {
            canvas.drawRoundRect(boundsRect, 2, 2, borderPaint);
        }
        canvas.drawRoundRect(boundsRect, 2, 2, outlinePaint);
        // Restored before drawing the text, so the text is not scaled by the matrix.
        canvas.restore();

        drawText(canvas);
    }

    /**
     * Moves the baseline by half of descent plus ascent to center the glyphs vertically; ascent is
     * negative, so ascent -30 and descent 8 put the baseline 11 px below the center.
     */
    public void drawText(Canvas canvas) {
        canvas.drawText(text, getHorizontalCenter(),
                getVerticalCenter() - (textPaint.descent() + textPaint.ascent()) / 2,
                textPaint);
    }
}
