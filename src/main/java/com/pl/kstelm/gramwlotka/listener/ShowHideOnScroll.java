package com.pl.kstelm.gramwlotka.listener;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pl.kstelm.gramwlotka.R;

/** This class is used to show or hide views on scroll given the proper animations.
 */
public class ShowHideOnScroll extends ScrollDetector implements Animation.AnimationListener {

    public final int showAnim;
    public final int hideAnim;
    public final View targetView;

    /**
     * @param target Target view to animate
     */
    public ShowHideOnScroll(View target) {
        this(target, R.anim.floating_action_button_show, R.anim.floating_action_button_hide);
    }

    /**
     * @param target Target view to animate
     * @param showAnim Animation to show the view
     * @param hideAnim Animation to hide the view
     */
    public ShowHideOnScroll(View target, int showAnim, int hideAnim) {
        super(target.getContext());
        this.targetView = target;
        this.showAnim = showAnim;
        this.hideAnim = hideAnim;
        // Called in the constructor, so the target starts visible. It animates only if the view
        // was not already visible.
        onShowRequested();
    }

    @Override
    public void onShowRequested() {
        if(targetView.getVisibility() != View.VISIBLE) {
            // Visibility changes at once and the animation is only visual. The visibility check
            // makes repeated requests no-ops.
            targetView.setVisibility(View.VISIBLE);
            playAnimation(showAnim);
        }
    }

    @Override
    public void onHideRequested() {
        if(targetView.getVisibility() == View.VISIBLE) {
            targetView.setVisibility(View.GONE);
            playAnimation(hideAnim);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Resumes scroll detection paused by playAnimation.
        setPaused(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation){}

    public final void playAnimation(int animId) {
        // 0 means no animation. Visibility is still changed, and detection is not paused.
        if(animId != 0) {
            Animation anim = AnimationUtils.loadAnimation(targetView.getContext(), animId);
            anim.setAnimationListener(this);
            targetView.startAnimation(anim);
            // Pauses the detector until the animation ends, so a reverse scroll cannot toggle the
            // view mid-animation.
            setPaused(true);
        }
    }

}
