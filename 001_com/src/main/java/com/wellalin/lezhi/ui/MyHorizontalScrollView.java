package com.wellalin.lezhi.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import com.wellalin.lezhi.utils.LezhiApplication;

public class MyHorizontalScrollView extends HorizontalScrollView {

	private final String tag = "MyHorizontalScrollView";
	private boolean leftMenuOut = false;
	private Scroller scroller;
	private boolean isAnimation;
	private View leftMenu;
	/**
	 * Shared by all instances; posts run on the main thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());//handler on the main thread
	private int leftButtonWidth;
	private boolean allowDrop;

	public boolean isAllowDrop() {
		return allowDrop;
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d("test", "x=" + ev.getX());
			// A press in the left third of the screen, or any press while the menu is out, sets
			// allowDrop; this class only stores it for isAllowDrop.
			if(ev.getX() <= LezhiApplication.getWidth() / 3 || leftMenuOut)
				allowDrop = true;
			else
				allowDrop = false;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void setLeftButtonWidth(int leftButtonWidth) {
		this.leftButtonWidth = leftButtonWidth;
	}
	
	public boolean isLeftMenuOut() {
		return leftMenuOut;
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	void init(Context context) {
		scroller = new Scroller(context);
		this.setHorizontalFadingEdgeEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);
		// Stays hidden until the first layout has scrolled past the first child, so the unscrolled
		// position is never drawn.
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Children are first added invisible so the container gets laid out; the listener then re-adds
	 * them with sizes from sizeCallback.
	 */
	public void initViews(View[] children, SizeCallback sizeCallback, View leftMenu) {
		this.leftMenu = leftMenu;
		ViewGroup parent = (ViewGroup) this.getChildAt(0);//the container inside this scroll view
		for(int i = 0; i < children.length; i++) {
			children[i].setVisibility(View.INVISIBLE);
			parent.addView(children[i]);
		}
		ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new MyOnGlobalLayoutListener(parent, children, sizeCallback));
	}
	
	class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		ViewGroup parent;
		View[] children;
		int scrollToViewPos = 0;
		SizeCallback sizeCallback;
		
		public MyOnGlobalLayoutListener(ViewGroup parent, View[] children, SizeCallback sizeCallback) {
			this.parent = parent;
			this.children = children;
			this.sizeCallback = sizeCallback;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			getViewTreeObserver().removeGlobalOnLayoutListener(this);//only needed once
			sizeCallback.onGlobalLayout();
			// Assumes the children occupy indices 0 to n-1 of the container.
			parent.removeViewsInLayout(0, children.length);//remove the children added in initViews
			
			int w = getMeasuredWidth();//this view has been measured by now
			int h = getMeasuredHeight();
			
			int[] dims = new int[2];
			scrollToViewPos = 0;
			for(int i = 0; i < children.length; i++) {
				// The callback fills dims[0] with the width and dims[1] with the height of child
				// i.
				sizeCallback.getViewSize(i, w, h, dims);
				children[i].setVisibility(View.VISIBLE);
				parent.addView(children[i], dims[0], dims[1]);
				
				// Only the first child's width sets the start offset; a 600 px first child gives
				// scrollBy(600).
				if (i == 0) {
					scrollToViewPos += dims[0];
				}
				
				Log.d(tag, children[i] + ": w=" + dims[0] + ", h=" + dims[1]);
				Log.d(tag, "scrollToViewIdx:0," + "scrollToViewPos:" + scrollToViewPos);
			}
			// Posted so the scroll runs after the layout pass that re-added the children.
			handler.post(new Runnable() {
				@Override
				public void run() {
					scrollBy(scrollToViewPos, 0);//scroll past the first child without any animation
					MyHorizontalScrollView.this.setVisibility(View.VISIBLE);//show this view
					leftMenu.setVisibility(View.VISIBLE);//show the left menu part
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With onTouchEvent also returning false, the user cannot drag this view; only
		// clickLeftButton and clickLeftButtonImmediately move it.
		return false;//never intercept touch events
	}
	
	/**
	 * The parameter shadows the field; clickLeftButtonImmediately uses the field set by
	 * setLeftButtonWidth.
	 */
	public void clickLeftButton(int leftButtonWidth) {
		// Clicks are ignored while an animation runs; computeScroll clears isAnimation when the
		// scroller finishes.
		if(!isAnimation) {//if no animation then we can do something here
			leftMenu.setVisibility(View.VISIBLE);//which we can scan out left menu
			// With a 600 px menu and an 80 px button, dx is 520: opening scrolls from 520 to 0 and
			// closing from 0 to 520.
			int dx = leftMenu.getMeasuredWidth() - leftButtonWidth;
			scroller.abortAnimation();
			if(!leftMenuOut) {//if not scan out the menu
				isAnimation = true;
				scroller.startScroll(dx, 0, -dx, 0, 1200);//scan to the left
			} else {//if already scan out the menu
				isAnimation = true;
				scroller.startScroll(0, 0, dx, 0, 1200);//scan to the right
			}
			invalidate();//start to draw the scroller 
			// Flips when the animation starts, not when it ends.
			leftMenuOut = !leftMenuOut;//adjust the current status
		}
	}
	
	public void setLeftMenuOut(boolean leftMenuOut) {
		this.leftMenuOut = leftMenuOut;
	}

	public void clickLeftButtonImmediately() {
		if(!isAnimation) {//if no animation then we can do something here
			leftMenu.setVisibility(View.VISIBLE);//which we can scan out left menu
			int dx = leftMenu.getMeasuredWidth() - leftButtonWidth;
			scroller.abortAnimation();
			if(!leftMenuOut) {//if not scan out the menu
				isAnimation = true;
				// Zero duration, so the scroll jumps to its end on the next computeScroll.
				scroller.startScroll(dx, 0, -dx, 0, 0);//scan to the left
			} else {//if already scan out the menu
				isAnimation = true;
				scroller.startScroll(0, 0, dx, 0, 0);//scan to the right
			}
			invalidate();//start to draw the scroller 
			leftMenuOut = !leftMenuOut;//adjust the current status
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()) {
			isAnimation = true;
			int curX = scroller.getCurrX();
			// Only x follows the scroller; y is always 0.
			scrollTo(curX, 0);
			postInvalidate();
		} else {//animation finished
			isAnimation = false;
		}
		super.computeScroll();
	}
	
	public static interface SizeCallback{//called from the global layout listener to lay out the children
		void onGlobalLayout();
		void getViewSize(int idx, int width, int height,
				int[] dims);
	}

	public void setAllowDrop(boolean b) {
		allowDrop = b;
	}

}
