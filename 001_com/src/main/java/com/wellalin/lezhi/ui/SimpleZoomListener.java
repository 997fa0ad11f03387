/*
 * Turns touches on a view into ZoomState changes: one finger pans and two fingers pinch-zoom. Each
 * change is followed by notifyObservers so observers such as ImageZoomView redraw. Between events
 * it keeps the last finger position and the last two-finger distance.
 */
package com.wellalin.lezhi.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 单指拖动平移，双指捏合缩放（缩放不小于1）
 */
public class SimpleZoomListener implements View.OnTouchListener {
	private ZoomState zoomState;
	private float lastX;
	private float lastY;
	private float lastDistance;

	public void setZoomState(ZoomState state) {
		zoomState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches pass on when no state is set or the view has no size yet, which
		// also avoids dividing by a zero width or height below.
		if (zoomState == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 剩下的手指继续拖动
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float d = distance(event);
				if (lastDistance > 0 && d > 0) {
					// Zoom is multiplied by the ratio of the new to the old finger distance and
					// never goes below 1. At zoom 2, a distance going from 100 to 150 gives zoom
					// 3.
					zoomState.setZoom(Math.max(1f, zoomState.getZoom() * d / lastDistance));
					zoomState.notifyObservers();
				}
				lastDistance = d;
			} else {
				float x = event.getX();
				float y = event.getY();
				float zoom = zoomState.getZoom();
				// The pixel move is divided by the view size times zoom to get a pan fraction.
				// Dragging right by 100px on a 400px wide view at zoom 2 lowers panX by 0.125,
				// shifting the image right.
				zoomState.setPanX(zoomState.getPanX() - (x - lastX) / (v.getWidth() * zoom));
				zoomState.setPanY(zoomState.getPanY() - (y - lastY) / (v.getHeight() * zoom));
				zoomState.notifyObservers();
				lastX = x;
				lastY = y;
			}
			break;
		default:
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
