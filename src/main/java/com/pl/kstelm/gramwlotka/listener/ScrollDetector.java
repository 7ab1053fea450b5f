package com.pl.kstelm.gramwlotka.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * This class is the base class to run callbacks when the user scrolls
 * (up or down) on any view (provided it is touchable, of course).
 */
public abstract class ScrollDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public final int touchSlop;
    public final GestureDetector gestureDetector;

    public boolean scrollDirectionUp;//true = up, false = down
    public float lastY;
    public boolean paused;

    /**
     * Requires a context to get the touch slop
     * @param context Context
     */
    public ScrollDetector(Context context) {
        gestureDetector = new GestureDetector(context, this);
        touchSlop = computeTouchSlop(context);
    }

    public int computeTouchSlop(Context context) {
        // Uses the paging slop, which is larger than the plain touch slop, so small scrolls do not
        // toggle.
        return ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public abstract void onShowRequested();

    public abstract void onHideRequested();

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        lastY = e.getY();
        // The gesture start is the reference point for the first scroll.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float v, float distanceY) {
        // While paused, which ShowHideOnScroll does during an animation, no callbacks fire and the
        // direction is not tracked.
        if(paused) return false;
        // On a direction change the reference resets to the current Y, so distance counts from the
        // turn.
        if (scrollDirectionUp != (distanceY > 0)) {
            scrollDirectionUp = !scrollDirectionUp;
            lastY = e2.getY();
        }
        // Positive when the finger moved up. With lastY 500, Y 470 and slop 16, yPixels is 30,
        // which is above the slop, so hide is requested. Callbacks fire on every event past the
        // slop, so they must tolerate repeats.
        final float yPixels = lastY - e2.getY();
        if (yPixels < -touchSlop) {
            onShowRequested();
        } else if (yPixels > touchSlop) {
            onHideRequested();
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Always false, so the view still receives and handles the touch itself.
        return false;
    }

}
