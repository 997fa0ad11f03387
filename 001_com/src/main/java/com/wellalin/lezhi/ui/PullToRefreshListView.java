/*
 * List view whose first row is a refresh header with four states: tap, pull, release and
 * refreshing. onTouchEvent tracks a downward drag from the top of the list and grows the header's
 * top padding by half the finger travel. It switches to release once that padding passes the
 * header height. Lifting the finger in release, or tapping the header, calls startRefresh. The
 * owner must call onRefreshComplete when done, because the list stays in refreshing and ignores
 * pulls until then.
 */
package com.wellalin.lezhi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellalin.lezhi.activity.R;

/**
 * 下拉刷新列表：第0行是刷新头，下拉超过刷新头高度后松开（或点击刷新头）开始刷新，
 * 刷新结束后调用onRefreshComplete。
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * STATE_TAP is the idle state; setState updates the header views only when the state actually
	 * changes.
	 */
	private static final int STATE_TAP = 1;
	private static final int STATE_PULL = 2;
	private static final int STATE_RELEASE = 3;
	private static final int STATE_REFRESHING = 4;

	private OnRefreshListener onRefreshListener;

	private View header;
	private TextView headerText;
	private TextView headerUpdatedAt;
	private ImageView headerImage;
	private ProgressBar headerProgress;

	/**
	 * Top padding from the layout, restored whenever the header is reset.
	 */
	private int headerPaddingTop;
	private int state = STATE_TAP;
	/** 开始下拉时手指的y，-1表示没有在下拉 */
	private float pullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerPaddingTop = header.getPaddingTop();
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state != STATE_REFRESHING) {
					startRefresh();
				}
			}
		});
		// Added as a non-selectable header, so it always sits at position 0 and data rows start at
		// 1; this is why resets scroll to position 1.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_REFRESHING) {
				break;
			}
			// A pull begins only when the list is fully at the top, meaning the header row is
			// first and its top is not above the view. The finger's y at that moment becomes the
			// reference.
			if (pullStartY < 0 && getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= 0) {
				pullStartY = y;
			}
			if (pullStartY >= 0) {
				// Halving makes the header grow at half the finger's speed: a 300px drag adds
				// 150px of padding, which passes the release threshold for a 120px tall header.
				int pull = (int) ((y - pullStartY) / 2);
				if (pull > 0) {
					header.setPadding(header.getPaddingLeft(), headerPaddingTop + pull, header.getPaddingRight(),
							header.getPaddingBottom());
					setState(pull > Math.max(header.getHeight(), 1) ? STATE_RELEASE : STATE_PULL);
					// Consumed so the list itself does not scroll while the header is being
					// stretched.
					return true;
				}
				if (pull < 0) {
					// 向上滑动，不再下拉
					pullStartY = -1;
					resetHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Any lift or cancel ends pull tracking. Only a real ACTION_UP in release state starts
			// a refresh; a cancel, or lifting while still in pull, just resets.
			pullStartY = -1;
			if (state == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				startRefresh();
			} else if (state == STATE_PULL || state == STATE_RELEASE) {
				resetHeader();
				// Scrolls so the first data row is at the top, hiding the header again.
				setSelection(1);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		setState(STATE_REFRESHING);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/**
	 * 刷新结束，刷新头显示最后更新时间
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			headerUpdatedAt.setText(lastUpdated);
			headerUpdatedAt.setVisibility(View.VISIBLE);
		} else {
			headerUpdatedAt.setVisibility(View.GONE);
		}
		onRefreshComplete();
	}

	/**
	 * 刷新结束，恢复刷新头；刷新头可见时滚到第一条
	 */
	public void onRefreshComplete() {
		// resetHeader returns to STATE_TAP, which allows pulls again. The header is scrolled away
		// only if it is currently showing, so a user who scrolled down during the refresh keeps
		// their position.
		resetHeader();
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}

	private void resetHeader() {
		header.setPadding(header.getPaddingLeft(), headerPaddingTop, header.getPaddingRight(), header.getPaddingBottom());
		setState(STATE_TAP);
	}

	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		switch (newState) {
		case STATE_TAP:
			headerText.setText(R.string.pull_to_refresh_tap_label);
			headerImage.setVisibility(View.GONE);
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_PULL:
			headerText.setText(R.string.pull_to_refresh_pull_label);
			// The arrow points one way while pulling and turns 180 degrees once letting go would
			// refresh.
			headerImage.setRotation(0);
			headerImage.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_RELEASE:
			headerText.setText(R.string.pull_to_refresh_release_label);
			headerImage.setRotation(180);
			headerImage.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_REFRESHING:
			// Padding goes back to normal so the header shows at its usual height while
			// refreshing, and setSelection(0) keeps it in view.
			header.setPadding(header.getPaddingLeft(), headerPaddingTop, header.getPaddingRight(), header.getPaddingBottom());
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			headerImage.setVisibility(View.GONE);
			headerProgress.setVisibility(View.VISIBLE);
			setSelection(0);
			break;
		default:
			break;
		}
	}
}
