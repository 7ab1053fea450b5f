/*
 * Displays a bitmap fitted into the view's padded area and lets the user choose a rectangular part
 * of it by touch. The selection is kept in bitmap pixels in cropRect, while imageRect and scale
 * map bitmap coordinates to view coordinates. updateImageRect recomputes that mapping whenever the
 * bitmap or the view size changes, and getCropInView converts the selection for drawing and
 * hit-testing. A touch-down picks a mode from the corners or the interior, each move passes its
 * pixel delta to dragBy, which converts it to bitmap pixels and clamps it to the image, and onDraw
 * shades everything outside the selection.
 */
package com.pl.kstelm.gramwlotka.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

/**
 * Shows a bitmap scaled to fit the view with a crop rectangle over it. Dragging a corner of the
 * rectangle resizes it, dragging inside it moves it. A new or rotated image starts with the whole
 * image selected. getCroppedImage returns the selected part at the bitmap's own resolution.
 */
public class CropImageView extends View {

    /**
     * Smallest crop side, in view pixels.
     */
    private static final float MIN_CROP_DP = 40f;
    /**
     * How far from a corner a touch still grabs it, in view pixels.
     */
    private static final float TOUCH_RADIUS_DP = 24f;

    /**
     * Drag modes chosen on ACTION_DOWN by findTouchMode and held in touchMode until the finger
     * lifts; NONE means the gesture is not consumed.
     */
    private static final int NONE = 0, MOVE = 1, TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 5;

    @Nullable
    private Bitmap bitmap;

    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    /**
     * Crop rectangle in bitmap pixels.
     */
    private final RectF cropRect = new RectF();
    /**
     * Where the bitmap is drawn in the view, and its scale.
     */
    private final RectF imageRect = new RectF();
    /**
     * View pixels per bitmap pixel, set by updateImageRect; when imageRect is empty it keeps an
     * old value, but drawing and touch handling both return early in that case.
     */
    private float scale = 1f;

    private int touchMode = NONE;
    /**
     * View coordinates of the previous touch event, so each ACTION_MOVE applies only the distance
     * moved since then.
     */
    private float lastX, lastY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * MIN_CROP_DP and TOUCH_RADIUS_DP converted from density-independent units to pixels once, in
     * the constructor.
     */
    private final float minCrop;
    private final float touchRadius;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minCrop = dp(MIN_CROP_DP);
        touchRadius = dp(TOUCH_RADIUS_DP);
        // Alpha 150 of 255 darkens the area outside the selection while leaving it visible.
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(2f));
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(dp(4f));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Shows the bitmap (null clears the view) with the whole image selected.
     */
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // The selection starts as the whole bitmap, e.g. 0,0,4000,3000 for a 4000x3000 photo.
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            cropRect.setEmpty();
        }
        // The view mapping must follow the new bitmap before drawing; before the first layout the
        // view has no size, so imageRect stays empty until onSizeChanged.
        updateImageRect();
        invalidate();
    }

    /**
     * Shows the bitmap turned upright according to the EXIF orientation of its photo.
     */
    public void setImageBitmap(@Nullable Bitmap bitmap, @Nullable ExifInterface exif) {
        int degrees = 0;
        if (bitmap != null && exif != null) {
            // Orientation values other than the three plain rotations, such as mirrored ones,
            // leave degrees at 0 and the bitmap is shown unchanged.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        }
        setImageBitmap(degrees != 0 ? rotate(bitmap, degrees) : bitmap);
    }

    @Nullable
    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /**
     * Turns the image clockwise by the given degrees (a multiple of 90) and selects the whole
     * rotated image.
     */
    public void rotateImage(int degrees) {
        if (bitmap != null) {
            setImageBitmap(rotate(bitmap, degrees));
        }
    }

    private static Bitmap rotate(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With a 90 or 270 degree matrix the result has width and height swapped, e.g. 4000x3000
        // becomes 3000x4000; filtering smooths the resampling.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Keeps the aspect ratio X:Y. The crop rectangle is not bound to it: it stays free, starting
     * as the whole image.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
        }
    }

    /**
     * The selected part of the image, or null without an image.
     */
    @Nullable
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        // Rounding can push edges past the bitmap, so left and top are held at 0 or above and the
        // size is cut to what remains; e.g. a rectangle from 10.4 to 3000.6 on a 3000 pixel wide
        // bitmap gives left 10 and width min(2990, 2990) = 2990.
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(cropRect.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(cropRect.height()));
        // Bitmap.createBitmap rejects a zero or negative size, so such a selection gives null
        // instead.
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size, so a resize recomputes imageRect; cropRect is in
        // bitmap pixels and needs no change.
        updateImageRect();
    }

    /**
     * Centres the bitmap in the view's padded area, scaled to fit.
     */
    private void updateImageRect() {
        imageRect.setEmpty();
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        // The smaller ratio makes the whole bitmap fit: a 4000x3000 bitmap in a 1000x1000 area
        // gets scale 0.25, is drawn 1000x750 and is centred with 125 pixels above and below.
        scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (availableWidth - width) / 2f;
        float top = getPaddingTop() + (availableHeight - height) / 2f;
        imageRect.set(left, top, left + width, top + height);
    }

    /**
     * The crop rectangle in view pixels.
     */
    private RectF getCropInView() {
        // Each edge maps as view = imageRect origin + bitmap coordinate * scale.
        return new RectF(imageRect.left + cropRect.left * scale, imageRect.top + cropRect.top * scale,
                imageRect.left + cropRect.right * scale, imageRect.top + cropRect.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        // A null source rectangle draws the whole bitmap into imageRect, which already has the
        // bitmap's own aspect ratio.
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        RectF crop = getCropInView();
        // Shade the image outside the crop rectangle.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, shadePaint);
        // The top and bottom bands span the full image width, while the left and right bands only
        // cover the height between crop.top and crop.bottom, so no area is shaded twice.
        canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, borderPaint);

        // Corner marks are at most touchRadius long and never longer than half the shorter side,
        // so the marks of opposite corners do not overlap on a small selection.
        float len = Math.min(touchRadius, Math.min(crop.width(), crop.height()) / 2f);
        drawCorner(canvas, crop.left, crop.top, len, len);
        drawCorner(canvas, crop.right, crop.top, -len, len);
        drawCorner(canvas, crop.left, crop.bottom, len, -len);
        drawCorner(canvas, crop.right, crop.bottom, -len, -len);
    }

    /**
     * The signs of dx and dy point both strokes inward from the corner.
     */
    private void drawCorner(Canvas canvas, float x, float y, float dx, float dy) {
        canvas.drawLine(x, y, x + dx, y, cornerPaint);
        canvas.drawLine(x, y, x, y + dy, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty() || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = findTouchMode(x, y);
                lastX = x;
                lastY = y;
                if (touchMode != NONE && getParent() != null) {
                    // Keep a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false for a touch outside the selection and its corners lets the event
                // go elsewhere, and the rest of that gesture is then not delivered here.
                return touchMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == NONE) {
                    return false;
                }
                dragBy(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = touchMode != NONE;
                touchMode = NONE;
                return handled;
        }
        // Other actions, such as a second pointer going down, fall through to the default
        // handling.
        return super.onTouchEvent(event);
    }

    private int findTouchMode(float x, float y) {
        RectF crop = getCropInView();
        // Corners are tested before the interior and in this fixed order, so where grab areas
        // overlap on a small selection the top-left wins; a touch within touchRadius of a corner
        // but just outside the rectangle still grabs it.
        if (near(x, y, crop.left, crop.top)) return TOP_LEFT;
        if (near(x, y, crop.right, crop.top)) return TOP_RIGHT;
        if (near(x, y, crop.left, crop.bottom)) return BOTTOM_LEFT;
        if (near(x, y, crop.right, crop.bottom)) return BOTTOM_RIGHT;
        return crop.contains(x, y) ? MOVE : NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= touchRadius && Math.abs(y - py) <= touchRadius;
    }

    /**
     * Applies a drag given in view pixels. The rectangle stays inside the image and never gets
     * smaller than the minimum side.
     */
    private void dragBy(float dxView, float dyView) {
        // Dividing by scale turns finger movement into bitmap pixels; at scale 0.25, a 10 pixel
        // drag moves an edge by 40 bitmap pixels.
        float dx = dxView / scale;
        float dy = dyView / scale;
        // The minimum side is minCrop in bitmap pixels but never more than the bitmap's shorter
        // side, so a small image can still be selected whole; e.g. minCrop 120 at scale 0.25 gives
        // 480, capped to 200 for a 300x200 bitmap.
        float min = Math.min(minCrop / scale, Math.min(bitmap.getWidth(), bitmap.getHeight()));
        float maxX = bitmap.getWidth();
        float maxY = bitmap.getHeight();

        switch (touchMode) {
            case MOVE:
                // The offset is clamped rather than the edges, so a move stops at the image border
                // while the selection keeps its size.
                dx = Math.max(-cropRect.left, Math.min(maxX - cropRect.right, dx));
                dy = Math.max(-cropRect.top, Math.min(maxY - cropRect.bottom, dy));
                cropRect.offset(dx, dy);
                break;
            case TOP_LEFT:
                // A corner drag moves only its two edges, each held between the image border and
                // the opposite edge minus min.
                cropRect.left = clamp(cropRect.left + dx, 0, cropRect.right - min);
                cropRect.top = clamp(cropRect.top + dy, 0, cropRect.bottom - min);
                break;
            case TOP_RIGHT:
                cropRect.right = clamp(cropRect.right + dx, cropRect.left + min, maxX);
                cropRect.top = clamp(cropRect.top + dy, 0, cropRect.bottom - min);
                break;
            case BOTTOM_LEFT:
                cropRect.left = clamp(cropRect.left + dx, 0, cropRect.right - min);
                cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + min, maxY);
                break;
            case BOTTOM_RIGHT:
                cropRect.right = clamp(cropRect.right + dx, cropRect.left + min, maxX);
                cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + min, maxY);
                break;
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
