// Stand-in for SlidingMenu (cn.brivolia.app.slidingmenu, not served by any registry): a menu view
// behind and a content view above; showing the menu slides the content aside.
package cn.brivolia.app.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing = false;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private int mBehindOffset;
	private float mBehindScrollScale;
	private final int mDragThreshold;
	private final int mMarginWidth;
	private float mDownX;
	private float mDownY;
	private boolean mTracking = false;

	public SlidingMenu(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		mDragThreshold = (int) (30 * density);
		mMarginWidth = (int) (48 * density);
		setWillNotDraw(false);
	}

	public void setMenu(View view) {
		mMenu = replaceChild(mMenu, view, 0);
		updatePosition();
	}

	public View getMenu() {
		return mMenu;
	}

	public void setContent(View view) {
		mContent = replaceChild(mContent, view, mMenu == null ? 0 : 1);
		updatePosition();
	}

	public View getContent() {
		return mContent;
	}

	private View replaceChild(View old, View view, int index) {
		if (old != null) {
			removeView(old);
		}
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, Math.min(index, getChildCount()), new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		return view;
	}

	public void showMenu() {
		mMenuShowing = true;
		updatePosition();
	}

	public void showSecondaryMenu() {
		// Shows the same menu as showMenu in this stub, unlike the library, which opens its
		// separate secondary menu on the other side.
		showMenu();
	}

	public void showContent() {
		mMenuShowing = false;
		updatePosition();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		updatePosition();
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		updatePosition();
	}

	private void updatePosition() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int open = Math.max(0, width - mBehindOffset);
		if (mContent != null) {
			// The content jumps straight to its open offset in this stub, where the library slides
			// it over with an animation.
			mContent.setTranslationX(mMenuShowing ? open : 0);
		}
		if (mMenu != null) {
			mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
			// the menu lags behind the content by the scroll scale (0: it stays put)
			mMenu.setTranslationX(mMenuShowing ? 0 : -open * mBehindScrollScale);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePosition();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mContent != null && mShadowDrawable != null && mShadowWidth > 0) {
			int left = (int) mContent.getTranslationX();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleDrag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleDrag(ev);
		return true;
	}

	// A horizontal drag past the threshold opens (right) or closes (left) the menu. Children that
	// scroll sideways keep their touches by requestDisallowInterceptTouchEvent, as usual.
	private boolean handleDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mMarginWidth;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// A drag past the threshold switches the menu at once in this stub, while in the
			// library the content follows the finger and settles on release.
			if (mTracking && Math.abs(dx) > mDragThreshold && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mTracking = false;
				if (dx > 0 && !mMenuShowing) {
					showMenu();
					return true;
				}
				if (dx < 0 && mMenuShowing) {
					showContent();
					return true;
				}
			}
			return false;
		default:
			mTracking = false;
			return false;
		}
	}
}
