/*
 * Builds float-property animators for views and starts several at once through an AnimatorSet.
 */
package com.sysato.tv.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class AnimationHelper {

	/**
	 * Returns the animator unstarted, fixed at 200 ms with a decelerating curve.
	 */
	public static Animator animateProperty(View v, String property, float startValue, float endValue) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(v, property, startValue, endValue);
		animator.setDuration(200);
		animator.setInterpolator(new DecelerateInterpolator());
		return animator;
	}

	/**
	 * Sets no duration or interpolator, so ObjectAnimator's defaults apply.
	 */
	public static Animator fadeAlpha(View v, float... values) {
		return ObjectAnimator.ofFloat(v, "alpha", values);
	}
	
	public static void playAll(Animator... animators) {
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);
		animatorSet.start();
	}

}
