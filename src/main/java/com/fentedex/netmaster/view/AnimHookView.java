/*
 * Plays a check-mark animation in three chained stages that share one listener. The outer circle
 * scales from 0 to 1 over 500 ms. The inner circle then scales from 0 to 1.3 over 500 ms and back
 * to 1 over 300 ms. Finally the hook icon turns on its Y axis from 90 to 0 degrees over 700 ms and
 * the listener is notified. animStep counts finished scale animations to pick the next stage, and
 * animating stops startAnimation from restarting a run in progress.
 */
package com.fentedex.netmaster.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.aza2.netmaster.R;

public class AnimHookView extends FrameLayout {

	/**
	 * Called when the hook rotation of a run finishes.
	 */
	public interface AnimHookListener {
		public void onHookAnimEnd();
	}

	private FontIconView hookIcon;
	private View circleInside;
	private View circleOutside;
	/**
	 * Set by startAnimation and cleared only when the hook rotation ends.
	 */
	private boolean animating = false;
	private AnimHookListener hookListener;

	public void setAnimHookListener(AnimHookListener listener) {
		hookListener = listener;
	}

	public AnimHookView(Context context) {
		super(context);
		initViews(context);
	}

	public AnimHookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AnimHookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_anim_hook_view, this);

		circleOutside = findViewById(R.id.circle_outside);
		circleInside = findViewById(R.id.circle_inside);
		hookIcon = (FontIconView) findViewById(R.id.font_icon_hook);
	}

	public void hideCircle() {
		circleOutside.setVisibility(INVISIBLE);
	}

	public void readyAnim() {
		circleOutside.setVisibility(INVISIBLE);
		circleInside.setVisibility(INVISIBLE);
		hookIcon.setVisibility(INVISIBLE);
	}

	/**
	 * Number of scale animations that have ended in the current run; startAnimation resets it to
	 * 0.
	 */
	int animStep = 0;

	Animation.AnimationListener animListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Step 1 follows the outer circle, step 2 the inner grow, and step 3 the inner shrink.
			animStep++;
			switch (animStep) {
			case 1:
				// inside circle grows past full size
				circleOutside.setVisibility(VISIBLE);
				Animation anim = new ScaleAnimation(0, 1.3f, 0, 1.3f, Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F);
				anim.setDuration(500);
				anim.setAnimationListener(animListener);
				circleInside.startAnimation(anim);
				break;
			case 2:
				// circle view
				Animation anim2 = new ScaleAnimation(1.3f, 1, 1.3f, 1, Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F);
				anim2.setDuration(300);
				anim2.setAnimationListener(animListener);
				circleInside.startAnimation(anim2);
				break;
			case 3:
				// hook icon
				circleInside.setVisibility(VISIBLE);
				hookIcon.setVisibility(VISIBLE);
				// At 90 degrees the icon is edge-on, so turning it to 0 makes it appear to swing
				// into view.
				hookIcon.setRotationY(90);
				hookIcon.animate().rotationY(0).setDuration(700).setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animating = false;
						if (hookListener != null) {
							hookListener.onHookAnimEnd();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();

				break;
			case 4:
				break;
			}
		}
	};

	/**
	 * Ignored while a run is in progress. Otherwise it hides all three views, resets the step
	 * count and starts the first stage on the outer circle.
	 */
	public void startAnimation() {
		if (!animating) {
			animating = true;

			readyAnim();

			animStep = 0;

			Animation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			anim.setDuration(500);
			anim.setAnimationListener(animListener);
			circleOutside.startAnimation(anim);
		}
	}
}
