package app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.HashMap;

import androidx.fragment.app.Fragment;

import app.forum.adapter.TabBadge;

/**
 * Runs the app's endless little animations and knows which view runs which. Kinds: 111 an alarm
 * bell swinging, 222 a typing pencil moving, 333 a count badge blinking, 444 a preloader and 555
 * a message status spinning. Any other kind swings like an alarm.
 * <p>
 * updateTarget(kind, target, true, ...) gives 1 when it has just started the animation (the
 * caller then sets the picture up), 0 when it was already running, and -1 when it can't run
 * (no target, or the owner screen is gone). updateTarget(kind, target, false, ...) gives 0 when
 * it has just stopped the animation and put the view back, and -1 when none was running. The
 * tag names the animation in the log.
 */
public class AnimationManager {

	public static final int ALARM = 111;
	public static final int TYPING = 222;
	public static final int BADGE = 333;
	public static final int PRELOADER = 444;
	public static final int STATUS = 555;

	/** A running animation. */
	private static class Running {
		final int kind;
		final Animator animator;

		Running(int kind, Animator animator) {
			this.kind = kind;
			this.animator = animator;
		}
	}

	/** Running animations by target (an ImageView or a TabBadge). */
	private static final HashMap<Object, Running> running = new HashMap<Object, Running>();

	public static int updateTarget(int kind, ImageView target, boolean on, String tag, Object owner) {
		return update(kind, target, target, on, tag, owner);
	}

	public static int updateTarget(int kind, TabBadge target, boolean on, String tag, Object owner) {
		return update(kind, target, target != null ? target.getFrame() : null, on, tag, owner);
	}

	private static int update(int kind, Object target, View view, boolean on, String tag, Object owner) {
		if (target == null) {
			return -1;
		}
		Running r = running.get(target);
		if (!on) {
			if (r == null) {
				return -1;
			}
			stop(target, r, view);
			return 0;
		}
		if (view == null || !isAlive(owner)) {
			return -1;
		}
		if (r != null) {
			if (r.kind == kind) {
				return 0;
			}
			stop(target, r, view);
		}
		Animator a = create(kind, view);
		running.put(target, new Running(kind, a));
		a.start();
		AppLog.debug("ANIM", String.format("%d started for %s", kind, tag));
		return 1;
	}

	/** False for a screen that is closing or a fragment that has left its screen. */
	private static boolean isAlive(Object owner) {
		if (owner instanceof Activity) {
			return !((Activity) owner).isFinishing();
		}
		if (owner instanceof Fragment) {
			return ((Fragment) owner).isAdded();
		}
		return true;
	}

	private static void stop(Object target, Running r, View view) {
		running.remove(target);
		r.animator.cancel();
		if (view != null) {
			view.setRotation(0f);
			view.setTranslationX(0f);
			view.setAlpha(1f);
		}
	}

	private static Animator create(int kind, final View view) {
		ObjectAnimator a;
		switch (kind) {
			case TYPING: {
				float shift = ViewUtils.dpToPx(3f, view.getContext());
				a = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, shift, 0f);
				a.setDuration(600);
				break;
			}
			case BADGE:
				view.setVisibility(View.VISIBLE);
				a = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f);
				a.setDuration(800);
				break;
			case PRELOADER:
			case STATUS:
				centrePivot(view);
				a = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
				a.setDuration(1000);
				a.setInterpolator(new LinearInterpolator());
				break;
			default:
				centrePivot(view);
				a = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, -20f, 20f, -20f, 20f, 0f);
				a.setDuration(1000);
				break;
		}
		a.setRepeatCount(ValueAnimator.INFINITE);
		return a;
	}

	/** Turns the view about its centre, once it has a size. */
	private static void centrePivot(final View view) {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setPivotX(view.getWidth() / 2f);
				view.setPivotY(view.getHeight() / 2f);
			}
		});
	}
}
