/*
 * Draws one dot per page, centred in the view, with sizes fixed at construction from screen
 * density. setPageSize requests a new layout because the measured width depends on the count,
 * while setPageIndex only redraws.
 */
package com.wellalin.lezhi.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面指示器：一排圆点，当前页为白色，其余为灰色
 */
public class PointPager extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int pageSize;
	private int pageIndex;
	private final float radius;
	private final float gap;

	public PointPager(Context context) {
		this(context, null);
	}

	public PointPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// A 4dp radius and 10dp gap converted to pixels; density 2 gives an 8px radius and a 20px
		// gap.
		radius = 4 * density;
		gap = 10 * density;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		requestLayout();
		invalidate();
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted width is all dot diameters plus the gaps between them: 3 pages at density 2
		// give 3*16 + 2*20 = 88px plus padding. max keeps a zero count from subtracting a gap.
		int w = (int) (pageSize * radius * 2 + Math.max(0, pageSize - 1) * gap) + getPaddingLeft() + getPaddingRight();
		int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageSize <= 0) {
			return;
		}
		float total = pageSize * radius * 2 + (pageSize - 1) * gap;
		// Starts one radius in from the left edge of the centred row, because drawCircle takes
		// centre points.
		float x = (getWidth() - total) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < pageSize; i++) {
			// An index outside 0..pageSize-1 leaves every dot grey.
			paint.setColor(i == pageIndex ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x, y, radius, paint);
			x += radius * 2 + gap;
		}
	}
}
