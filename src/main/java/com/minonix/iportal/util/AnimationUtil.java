package com.minonix.iportal.util;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Quarter-turn animations of an icon (the "+" that turns into "x" and back).
 */
public class AnimationUtil {
	/**
	 * Milliseconds.
	 */
	private static final long DURATION = 200;

	/** Turns the view 45 degrees anticlockwise from where it stands. */
	public static void rotateLeft45(View view) {
		rotate(view, -45);
	}

	/** Turns the view 45 degrees clockwise from where it stands. */
	public static void rotateRight45(View view) {
		rotate(view, 45);
	}

	private static void rotate(View view, float degrees) {
		// Starts from the current angle, so calls add up: two rotateRight45 calls give 90 degrees.
		// A call made mid-animation starts from the angle reached so far.
		float from = view.getRotation();
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", from, from + degrees);
		animator.setDuration(DURATION);
		animator.start();
	}
}
