/*
 * Runs a swipeable five-page image tutorial with a dot indicator that follows the selected page.
 * Tapping a page moves to the next one; tapping the last page, or dragging on past it, calls go().
 * go() records through SystemInfo that tutorials are no longer to be shown, opens Main with
 * isFirst set and finishes this activity. The page images are loaded once, when the class is
 * loaded, and shared.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellalin.lezhi.components.PointPager;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.LezhiApplication;

/**
 * 教程页面
 * 
 */
public class Tutorial extends Activity {

	private static final int[] TUTORIAL_IDS = new int[] {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3,
			R.drawable.tutorial4, R.drawable.tutorial5};

	/**
	 * Filled by the static block through the application context, so each Tutorial instance in the
	 * process uses the same drawables.
	 */
	private static final Drawable[] BITMAPS = new Drawable[TUTORIAL_IDS.length];

	/**
	 * Makes go() act once, since a tap and the drag check on the last page can both call it.
	 */
	private boolean gone;

	static {
		for (int i = 0; i < TUTORIAL_IDS.length; i ++) {
			BITMAPS[i] = LezhiApplication.getContext().getResources().getDrawable(TUTORIAL_IDS[i]);
		}
	}

	private PointPager pointPager;
	private ViewPager tutorialViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tutorial);
		pointPager = (PointPager) this.findViewById(R.id.tutorial_point_pager);
		pointPager.setPageSize(TUTORIAL_IDS.length);
		pointPager.setPageIndex(0);
		tutorialViewPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
		tutorialViewPager.setAdapter(new PagerAdapter() {

			public void startUpdate(View arg0) {
				Log.d("Tutorial::viewPager", "startUpdate");
			}

			public Parcelable saveState() {
				return null;
			}

			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}

			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			public Object instantiateItem(View container, final int pos) {
				ImageView iv = null;
				// For a null container or a position past the last image, no view is added and
				// null is returned.
				if (container != null && pos < TUTORIAL_IDS.length) {
					iv = new ImageView(Tutorial.this);
					iv.setBackgroundColor(Tutorial.this.getResources().getColor(R.color.black));
					iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setImageDrawable(BITMAPS[pos]);
					iv.setClickable(true);
					iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (pos == TUTORIAL_IDS.length - 1) {
								go();
							} else {
								tutorialViewPager.setCurrentItem(pos + 1, true);
							}
						}
					});

					((ViewPager) container).addView(iv, 0);
				}

				return iv;
			}

			public int getCount() {
				return TUTORIAL_IDS.length;
			}

			public void finishUpdate(View arg0) {
			}

			// The drawable is detached before the view is removed, so the discarded ImageView no
			// longer holds the shared static drawable.
			public void destroyItem(View arg0, int arg1, Object arg2) {
				if (arg0 != null) {
					if (arg2 instanceof ImageView) {
						ImageView iv = (ImageView) arg2;
						iv.setImageDrawable(null);
						((ViewPager) arg0).removeView(iv);
					}
				}
			}
		});
		tutorialViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// lastPos keeps the previous pixel offset, and zeroTimes counts consecutive callbacks
			// in which that offset did not change.
			private int lastPos;
			private int zeroTimes = 0;

			public void onPageSelected(int pageNo) {
				pointPager.setPageIndex(pageNo);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The check runs before zeroTimes is updated. On the last page, with the offset
				// repeating, the second call makes zeroTimes 1 and the third makes it 2, so the
				// fourth call reaches go().
				if (position == TUTORIAL_IDS.length - 1 && zeroTimes > 1) {
					go();
				}
				if (lastPos == positionOffsetPixels) {
					zeroTimes ++;
				} else {
					zeroTimes = 0;
				}
				lastPos = positionOffsetPixels;
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void go() {
		if (!gone) {
			gone = true;
			// Saved before Main starts, so Main and later launches can read the new setting.
			SystemInfo.setShowTutorials(Tutorial.this, false);
			Intent intent = new Intent();
			intent.setClass(Tutorial.this, Main.class);
			intent.putExtra("isFirst", true);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The bitmaps are static and shared by every Tutorial of the process, so they are not
		// recycled here (a later Tutorial would draw recycled bitmaps).
		super.onDestroy();
	}
}
