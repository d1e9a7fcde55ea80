/*
 * Builds and starts animations that lift or lower a view. scaleUp grows it by ten percent on both
 * axes while raising translationZ to the card_select_elevation dimension, and scaleDown runs both
 * back to scale 1 and card_no_elevation. Each gathers its animators and hands them to
 * playAnimators, which runs them together at once.
 */
package com.bravovio.account.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.bravovio.account.R;

public class ElevationAnimations {

    /**
     * Only the end value is given, so the animation starts from the view's current translationZ;
     * it lasts 270 ms and slows toward the end.
     */
    public static Animator elevationAnimator(View view, float elevation) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                "translationZ", elevation);
        animator.setDuration(270);
        animator.setInterpolator(new DecelerateInterpolator());

        return animator;
    }

    public static void scaleUp(Context context, View view) {
        // Scale starts from a fixed 1, not the current value, so calling this while scaleDown is
        // running makes the view jump to 1 first.
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f);
        scaleUpY.setInterpolator(new DecelerateInterpolator());
        scaleUpY.setDuration(660);
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f);
        scaleUpX.setInterpolator(new DecelerateInterpolator());
        scaleUpX.setDuration(660);
        float elevation = context.getResources().getDimension(R.dimen.card_select_elevation);
        playAnimators(scaleUpY, scaleUpX, elevationAnimator(view, elevation));
    }

    /**
     * A new AnimatorSet is started right away and nothing is returned, so callers keep no handle
     * to cancel it.
     */
    public static void playAnimators(Animator ... animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    public static void scaleDown(Context context, View view) {
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1f);
        scaleDownY.setInterpolator(new DecelerateInterpolator());
        scaleDownY.setDuration(660);
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1f);
        scaleDownX.setInterpolator(new DecelerateInterpolator());
        scaleDownX.setDuration(660);
        float elevation = context.getResources().getDimension(R.dimen.card_no_elevation);
        playAnimators(scaleDownY, scaleDownX, elevationAnimator(view, elevation));
    }
}
