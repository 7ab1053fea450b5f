/*
 * Draws a numbered ball: a circle outline, optionally filled, with centered text, styled by a
 * preset Type or by explicit colors. Every constructor calls initDefaults for ratios, text and
 * geometry objects, then setType or initPaints creates and colors the paints that onSizeChanged,
 * setChecked and setHit need. onMeasure forces a square, onSizeChanged turns the smaller padded
 * side into a scale for stroke width and text size, and onDraw maps a size-by-size square into the
 * stroke-inset bounds before drawing. setChecked and setHit recolor the shared paints.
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

public class NumberBoxCircle extends View {

	/**
	 * Derived in initPaints as fillColor != 0; when false the fill circle is drawn only while
	 * checked.
	 */
	public boolean filled = false;
	public int fillColor = 0;
	public Paint fillPaint = null;
	public float radius = 0;
	public boolean hit = false;
	public int accentColor = 0;
	public Paint whitePaint = null;
	/**
	 * Set by setStrokeWidth so later resizes keep that width instead of deriving it from
	 * strokeRatio.
	 */
	public boolean strokeWidthFixed = false;
	/**
	 * Read only by setType: a preset with no fill gets white fill when this is already true.
	 */
	public boolean opaque = false;
	
	/**
	 * Reused by onDraw on every frame to build the fit transform.
	 */
	public RectF sourceRect;
	public RectF targetRect;
	public Matrix matrix;
	
	public boolean checked = false;
	public int checkedFillColor = 0;
	public int strokeColor = 0;
	/**
	 * Stroke width as a fraction of scale; 0.04 with a scale of 100 gives a 4 px stroke.
	 */
	public float strokeRatio = 0.0f;
	public Paint strokePaint = null;
	public float strokeWidth = 0.0f;
	public String text = null;
	public int textColor = 0;
	public float textSizeRatio = 0.0f;
	public Paint textPaint = null;
	public Type type = null;

	/**
	 * Brown, BrownFilled and Thumbnail have no case in setType and keep their current colors;
	 * Thumbnail also suppresses the text in onDraw.
	 */
	public enum Type {
		Gray, Black, Blue, Red, RedLight, Yellow, Brown, BrownFilled, Transparent, Thumbnail
	};

	public NumberBoxCircle(Context context) {
		super(context);
		initDefaults();
		initPaints();
	}
	
	/**
	 * Colors come entirely from setType, which also creates the paints.
	 */
	public NumberBoxCircle(Context context, Type type) {
		super(context);
		initDefaults();
		setType(type);
	}
	
	public NumberBoxCircle(Context context, int color) {
		this(context, color, color);
	}

	public NumberBoxCircle(Context context, int strokeColor, int textColor) {
		// Fill defaults to 0, so the circle is unfilled until checked, and the checked fill reuses
		// the stroke color.
		this(context, strokeColor, textColor, 0, strokeColor);
	}
	
	public NumberBoxCircle(Context context, int strokeColor, int textColor,
			int fillColor, int checkedFillColor) {
		super(context);

		this.strokeColor = strokeColor;
		this.textColor = textColor;
		this.fillColor = fillColor;
		this.checkedFillColor = checkedFillColor;

		initDefaults();
		initPaints();
	}

	public NumberBoxCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initDefaults();
		
		// Styleable indices: 0 fill color, 1 type, 2 text color, 3 opaque,
		// 4 checked fill color, 5 stroke color, 6 text
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.NumberBoxCircle);
		
		// With a type the preset sets all colors and only the text color may be overridden;
		// otherwise each color is read on its own, defaulting to transparent stroke and fill,
		// white text and black checked fill.
		if (a.hasValue(1)) {
			int typeIndex = a.getInteger(1, Type.Gray.ordinal());
			// An integer outside the enum's range throws ArrayIndexOutOfBoundsException here.
			setType(Type.values()[typeIndex]);
			if(a.hasValue(2)) {
				setTextColor(a.getColor(2, Color.BLACK));
			}
		} else {
			strokeColor = a.getColor(5, 0);
			textColor = a.getColor(2, Color.WHITE);
			fillColor = a.getColor(0, 0);
			checkedFillColor = a.getColor(4, Color.BLACK);
			initPaints();
		}

		if(a.hasValue(6)) {
			setText(a.getString(6));
		} 
		
		this.opaque = a.getBoolean(3, false);
		
		a.recycle();
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		// Scale is the padded length of the smaller side: a 120x100 view with 10 px top and bottom
		// padding gives scale 80.
		float scale;
		if(w<h) 
			scale = w - getPaddingLeft() - getPaddingRight();
		else
			scale = h - getPaddingTop() - getPaddingBottom();;
		applyScale(scale);
	}
	
	/**
	 * With ratios 0.04 and 0.55, scale 80 gives a 3.2 px stroke and 44 px text; whitePaint gets
	 * the same width as strokePaint.
	 */
	public void applyScale(float scale) {
		if(!strokeWidthFixed) {
			strokeWidth = strokeRatio * scale;
		}
				
		radius = strokeWidth / 2.0f;
		
		strokePaint.setStrokeWidth(strokeWidth);
		whitePaint.setStrokeWidth(strokeWidth);
		
		textPaint.setTextSize(scale * textSizeRatio);
		
		if(!strokeWidthFixed) {
			strokeWidth = strokeRatio * scale;
		}
		strokePaint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Measures a square from the smaller padded dimension, falling back to the larger when the
	 * smaller is zero: sizes 200 and 0 with no padding give 200x200. The spec modes are ignored.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		int w = parentWidth - getPaddingLeft() - getPaddingRight();
		int h = parentHeight - getPaddingTop() - getPaddingBottom();

		int size = Math.min(w, h);

		if (size == 0) {
			size = Math.max(w, h);
		}

		this.setMeasuredDimension(getPaddingLeft() + size + getPaddingRight(), getPaddingTop() + size + getPaddingBottom());
	}

	/**
	 * With equal left and right padding this is simply size / 2.
	 */
	public float centerX(float size) {
		return size / 2.0f + getPaddingLeft() - getPaddingRight();
	}

	public float getHorizontalCenter() {
		return centerX(getMeasuredWidth());
	}

	public float centerY(float size) {
		return size / 2.0f + getPaddingTop() - getPaddingBottom();
	}

	public float getVerticalCenter() {
		return centerY(getMeasuredHeight());
	}

	@Override
	public void onDraw(Canvas canvas) {
		float size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		
		canvas.save();
		
		// Maps the size-by-size square onto the view inset by half the stroke so the outline's
		// outer edge stays inside; CENTER keeps the aspect ratio.
		matrix.reset();
		sourceRect.set(0, 0, size, size);
		targetRect.set(strokeWidth/2.0f, strokeWidth/2.0f, getMeasuredWidth() - strokeWidth/2.0f, getMeasuredHeight() - strokeWidth/2.0f);
		matrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.CENTER);
		canvas.concat(matrix);
		
		float cx = centerX(size);
		float cy = centerY(size);
		
		// Size 100 with 10 px left and right padding gives radius 50 - 20 = 30.
		float radius = size / 2.0f - Math.max(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
		
		// Fill is drawn beneath the outline.
		if (checked || filled) {
			canvas.drawCircle(cx, cy, radius, fillPaint);
		}
		
		canvas.drawCircle(cx, cy, radius, strokePaint);

		// Text is drawn after restore, so it uses unscaled view coordinates.
		canvas.restore();
		
		if(type!=Type.Thumbnail) {
			drawText(canvas);
		}
	}

	public String getText() {
		return text;
	}

	/**
	 * Checking forces white text and checkedFillColor; unchecking restores the text color and,
	 * only with a base fill, the fill color. The stroke color is not touched here.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		
		if(!checked) {
			textPaint.setColor(textColor);
			if(filled)
				fillPaint.setColor(fillColor);
		} else {
			textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
			fillPaint.setColor(checkedFillColor);
		}
		
		invalidate();
	}

	/**
	 * Unhit restores the stroke color and replays setChecked so text and fill return to the
	 * checked or unchecked look.
	 */
	public void setHit(boolean hit) {
		this.hit = hit;

		if(!hit) {
			strokePaint.setColor(strokeColor);
			setChecked(checked);
		} else {
			textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
			strokePaint.setColor(accentColor);
			fillPaint.setColor(accentColor);
		}
		
		invalidate();
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}
	
	/**
	 * applyScale stops overwriting this width; the paints pick it up only on the next applyScale
	 * call.
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		strokeWidthFixed = true;
	}

	/**
	 * Redraws only when the text actually changes; initDefaults starts it as an empty string.
	 */
	public void setText(String text) {
		if(!this.text.equals(text)) {
			this.text = text;
			invalidate();
		}
	}

	public void setTextColor(int textColor) {
		if(this.textColor != textColor) {
			this.textColor = textColor;
			textPaint.setColor(textColor);
			invalidate();
		}
	}

	public void setType(Type type) {
		// Repeating the current type does nothing, so the paints and checked state are not reset.
		if(type == this.type) 
			return;
		
		this.type = type;
		
		// Presets use a thinner stroke and smaller text than the 0.05 and 0.7 from initDefaults.
		strokeRatio = 0.04f;
		textSizeRatio = 0.55f;
		
		switch(type) {
		case Gray:
			textColor = ContextCompat.getColor(getContext(), R.color.ball_grey);
			fillColor = ContextCompat.getColor(getContext(), R.color.grid_item_bg);
			strokeColor = textColor;
			break;
		case Black:
			textColor = ContextCompat.getColor(getContext(), R.color.text_color);
			fillColor = ContextCompat.getColor(getContext(), R.color.grid_item_bg);
			strokeColor = textColor;
			break;
		case Blue:
			textColor = ContextCompat.getColor(getContext(), R.color.text_color);
			fillColor = ContextCompat.getColor(getContext(), R.color.ball_blue);
			strokeColor = textColor;
			break;
		case Yellow:
			textColor = ContextCompat.getColor(getContext(), R.color.text_color);
			fillColor = ContextCompat.getColor(getContext(), R.color.ball_yellow);
			strokeColor = textColor;
			break;
		case Red:
			textColor = ContextCompat.getColor(getContext(), android.R.color.white);
			fillColor = ContextCompat.getColor(getContext(), R.color.appthemejoker_color);
			strokeColor = ContextCompat.getColor(getContext(), R.color.ball_black);
			break;
		case RedLight:
			textColor = ContextCompat.getColor(getContext(), R.color.ball_red_light);
			fillColor = ContextCompat.getColor(getContext(), android.R.color.white);
			strokeColor = textColor;
			break;
		// Transparent has no visible stroke or fill, a thicker 0.075 ratio, and checking it fills
		// with transparent too.
		case Transparent:
			fillColor = 0;
			strokeColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
			checkedFillColor = strokeColor;
			strokeRatio = 0.075f;
		default:
			break;
		}
		
		if(opaque && fillColor == 0) {
			fillColor = ContextCompat.getColor(getContext(), android.R.color.white);
		}
		
		// initPaints also clears checked, so changing the type unchecks the ball.
		initPaints();
		
		invalidate();
	}

	/**
	 * Colors are left alone, which lets the five-color constructor set them before this call.
	 */
	public void initDefaults() {
		text="";
		strokeRatio = 0.05f;
		textSizeRatio = 0.7f;
		strokeWidthFixed = false;
		matrix = new Matrix();
		sourceRect = new RectF();
		targetRect = new RectF();
	}

	/**
	 * Creates each paint once and recolors it from the color fields on every call; also reloads
	 * the accent color that setHit uses.
	 */
	public void initPaints() {
		checked = false;
		
		accentColor = ContextCompat.getColor(getContext(), R.color.accent);
		
		if(strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
		}
		strokePaint.setColor(strokeColor);

		if(whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
			whitePaint.setStyle(Paint.Style.STROKE);
			whitePaint.setAntiAlias(true);
		}
		
		filled = fillColor != 0;
		if(fillPaint == null) {
			fillPaint = new Paint();
		}
		fillPaint.setColor(fillColor);

		if(textPaint == null) {
			textPaint= new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
		textPaint.setColor(textColor);
	}
	
	/**
	 * The baseline is offset by half of descent plus ascent: ascent -40 and descent 10 move it 15
	 * px below the center.
	 */
	public void drawText(Canvas canvas) {
		canvas.drawText(text, getHorizontalCenter(), getVerticalCenter() - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
	}
}
