/*
 * A frame layout whose content is dragged sideways between closed (scrollX 0) and open (scrollX
 * -boundRight). A gesture is taken over only when it starts in a strip at the content's visible
 * left edge and then moves more than 10px. onTouchEvent then follows each move within the bounds.
 * On release it animates open or closed by velocity, or jumps there by position. Scroller
 * animations advance frame by frame in computeScroll.
 */
package com.wellalin.lezhi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.wellalin.lezhi.utils.LezhiApplication;

public class MyFrameLayout extends FrameLayout {
	private Scroller scroller;
	private static final int TOUCH_REST = 0;
	private static final int TOUCH_SCROLLING = 1;
	/**
	 * On a slow release, the content stays open only if it was dragged right at least half the
	 * screen width.
	 */
	private static final int BASIC_SCROLL_WIDTH = LezhiApplication.getWidth() / 2;
	private static final int BASIC_VELOCITY_SPEED = 600;//每秒600px
	private VelocityTracker tracker;
	private static final int MIN_SCROLL_WIDTH = 10;//10个像素点
	private int touchState;
	private float lastMotionX;
	private boolean locked;//是否需要锁住ScrollView
	/**
	 * Both bounds are in scroll units: scrollX may range from -boundRight (content moved right) to
	 * boundLeft.
	 */
	private int boundRight = LezhiApplication.getWidth();
	private int boundLeft = 0;
	private float lastMotionY;
	private int resFieldLeft;
	private int resFieldTop;
	
	public MyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public MyFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyFrameLayout(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		if(scroller == null)
			scroller = new Scroller(context);
		// The drag strip is 58dp wide and begins 90dp below the top. Both values are converted to
		// pixels for the display density.
		resFieldLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58,context.getResources().getDisplayMetrics());
		resFieldTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());
		touchState = TOUCH_REST;
	}
	
	/**
	 * setting the maximum scroll distance right
	 * @param boundRight
	 */
	public void setBoundRight(int boundRight) {
		this.boundRight = boundRight;
	}
	
	/**
	 * to setting the maximum scroll distance left
	 * @param boundLeft
	 */
	public void setBoundLeft(int boundLeft) {
		this.boundLeft = boundLeft;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a drag is in progress, every move is taken without recomputing any state.
		if(ev.getAction() == MotionEvent.ACTION_MOVE && touchState == TOUCH_SCROLLING)
			return true;
		final float x = ev.getX();
	    final float y = ev.getY();
	    int scrollX = Math.abs(getScrollX());
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press while an animation still runs counts as scrolling, so that gesture is
				// intercepted at once.
				touchState = scroller.isFinished() ? TOUCH_REST : TOUCH_SCROLLING;
			    lastMotionX = x;
			    lastMotionY = y;
			    //防误触：按下位置不在拖动区域内时锁住
			    if(x < scrollX || x > resFieldLeft + scrollX || y < resFieldTop)
			    	locked = true;
			    else
			    	locked = false;
			    break;
			case MotionEvent.ACTION_MOVE:
				if(locked)
					touchState = TOUCH_REST;
				else {
					// For example, a finger moving from x=100 to x=115 gives deltaX 15, past the
					// 10px slop. lastMotionX stays at the press point until then.
					final int deltaX = (int)(x - lastMotionX);
					if(Math.abs(deltaX) > MIN_SCROLL_WIDTH)
						touchState = TOUCH_SCROLLING;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_REST;
				lastMotionX = 0;
				break;
		}
		return touchState != TOUCH_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// The default touch handling runs only while not dragging. The tracker records every
		// event, even those of locked gestures.
		if(touchState == TOUCH_REST)
			super.onTouchEvent(event);
		if(tracker == null)
			tracker = VelocityTracker.obtain();
		tracker.addMovement(event);
		if(!locked) {
			final float x = event.getX();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(!scroller.isFinished())
						scroller.abortAnimation();
				    lastMotionX = x;
				    break;
				case MotionEvent.ACTION_MOVE:
					int scrollX = getScrollX();
					int deltaX = (int)(lastMotionX - x);
					Log.d("scroll", "scrollX=" + scrollX + ",deltaX=" + deltaX);
					// A move that would pass a bound is dropped whole, not clamped. For example,
					// with boundRight 600 and scrollX -595, a deltaX of -10 is ignored.
					if(getScrollX() + deltaX >= - boundRight && getScrollX() + deltaX <= boundLeft)
						scrollBy(deltaX, 0);
					lastMotionX = x;
					break;
				case MotionEvent.ACTION_UP:
					// Velocity is in pixels per second. A positive X velocity is a rightward
					// swipe, which opens the content.
					tracker.computeCurrentVelocity(1000);
					Log.d("scroll", "velocityX=" + tracker.getXVelocity() + ",scrollX=" + getScrollX());
					if(tracker.getXVelocity() >= BASIC_VELOCITY_SPEED) {
						//向右疾速滑动
						int dx = -boundRight - getScrollX();
						smoothScroll(getScrollX(), getScrollY(), dx, 0);
					} else if(tracker.getXVelocity() <= -BASIC_VELOCITY_SPEED) {
						//向左疾速滑动
						smoothScroll(getScrollX(), getScrollY(), -getScrollX(), 0);
					} else {
						// A slow release jumps without animation. With a 1080px screen the
						// threshold is -540, so scrollX -600 opens and -500 closes.
						if(getScrollX() <= -BASIC_SCROLL_WIDTH) {
							scrollTo(-boundRight, 0);
						} else {
							scrollTo(0, 0);
						}
					}
					touchState = TOUCH_REST;
					if(tracker != null){
						tracker.recycle();
						tracker = null;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					touchState = TOUCH_REST;
					break;
				default:
					break;
			}
			// Returns true only for an unlocked gesture that is scrolling.
			result = touchState == TOUCH_SCROLLING;
		}
		return result;
	}
	
	/**
	 * The overloads without a start point begin at the current scroll position, and those without
	 * a duration use the Scroller default. postInvalidate leads to computeScroll, which runs the
	 * animation.
	 */
	public void smoothScroll(int dx, int dy, int during) {
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy, during);
		postInvalidate();
	}
	
	public void smoothScroll(int dx, int dy) {
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
		postInvalidate();
	}
	
	public void smoothScroll(int startX, int startY, int dx, int dy) {
		scroller.startScroll(startX, startY, dx, dy);
		postInvalidate();
	}
	
	public void smoothScroll(int startX, int startY, int dx, int dy, int during) {
		scroller.startScroll(startX, startY, dx, dy, during);
		postInvalidate();
	}
	
	@Override
	public void computeScroll() {
		// computeScrollOffset() is false once the animation has ended or been aborted.
		if(scroller.computeScrollOffset()) {
			Log.d("scroll", "x=" + scroller.getCurrX() + ",y=" + scroller.getCurrY());
			// Moves to the scroller's position for every frame until the animation ends; the next
			// frame is asked for even when the position did not change (scrollTo then redraws nothing).
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else
			super.computeScroll();
	}

}
