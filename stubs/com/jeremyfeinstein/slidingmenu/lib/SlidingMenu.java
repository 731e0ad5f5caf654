/*
 * Stand-in for the SlidingMenu library (package com.jeremyfeinstein.slidingmenu.lib), which no
 * package registry serves. Only the members SetUserActivity calls; no swipe gestures.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content above a menu layout. showMenu shows the menu and moves the
 * content aside, leaving behindOffset pixels of it in view; showContent hides the menu again.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout menuHolder;
	private final FrameLayout contentHolder;
	private int mode;
	private int touchModeAbove;
	private int shadowWidth;
	private int shadowDrawable;
	private int behindOffset;
	private float fadeDegree;
	private boolean slidingEnabled = true;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		menuHolder = new FrameLayout(context);
		menuHolder.setVisibility(View.GONE);
		contentHolder = new FrameLayout(context);
		addView(menuHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/** Moves the children of android.R.id.content into this view and puts this view there. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			contentHolder.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content. */
	public void setMenu(int layoutResId) {
		menuHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuHolder, true);
	}

	public void showMenu(boolean animate) {
		menuHolder.setVisibility(View.VISIBLE);
		contentHolder.setTranslationX(Math.max(getWidth() - behindOffset, 0));
		if (openListener != null) {
			openListener.onOpen();
		}
	}

	public void showContent(boolean animate) {
		menuHolder.setVisibility(View.GONE);
		contentHolder.setTranslationX(0);
		if (closeListener != null) {
			closeListener.onClose();
		}
	}
}
