/*
 * Draws a bitmap according to a ZoomState and redraws whenever that state notifies its observers.
 * setZoomState moves the observer registration from the old state to the new one, so only the
 * current state drives the view.
 */
package com.wellalin.lezhi.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * 按ZoomState显示一张可缩放、可拖动的图片
 */
public class ImageZoomView extends View implements Observer {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();
	private Bitmap bitmap;
	private ZoomState zoomState;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		if (zoomState != null) {
			zoomState.deleteObserver(this);
		}
		zoomState = state;
		if (zoomState != null) {
			zoomState.addObserver(this);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until there is a live bitmap, a state and a laid-out size, which also
		// keeps the fit scale from using a zero view size.
		if (bitmap == null || bitmap.isRecycled() || zoomState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// zoom为1时整张图片放入视图
		float scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh) * zoomState.getZoom();
		matrix.reset();
		// Moves the image point at (panX, panY), given as fractions of bitmap width and height, to
		// the origin, then scales, then moves it to the view centre. Pan 0.5, 0.5 on a 200x100
		// bitmap in a 400x400 view at zoom 1 gives scale min(2, 4) = 2, with the bitmap centre on
		// the view centre.
		matrix.postTranslate(-zoomState.getPanX() * bw, -zoomState.getPanY() * bh);
		matrix.postScale(scale, scale);
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}
}
