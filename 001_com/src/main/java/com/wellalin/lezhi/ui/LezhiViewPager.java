/*
 * A ViewPager that obtains a VelocityTracker when it is built and recycles it on its first touch
 * event. Otherwise all touch handling goes to ViewPager unchanged.
 */
package com.wellalin.lezhi.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class LezhiViewPager extends ViewPager {
	
	VelocityTracker tracker = VelocityTracker.obtain();

	public LezhiViewPager(Context context) {
		super(context);
	}

	public LezhiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Recycled at the first touch event, before ViewPager handles the event.
		if (tracker != null) {
			tracker.recycle();
			// Nulling the field after recycle() keeps later events from recycling the same tracker
			// again.
			tracker = null;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

}
