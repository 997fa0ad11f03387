/*
 * Shows topics fetched page by page from TopicServices as a pull-to-refresh list, inside a parent
 * Main activity that owns the left menu and content switching. onCreate builds the views through
 * initView and starts a RefreshList task. RefreshList replaces the list with the first page.
 * LoadMore appends the next page when the footer row is tapped or, with auto-loading on, when
 * scrolling stops at the last row. Both tasks share topicList, isDataExist, curTask and the two
 * footer views, and they report back through closeLoading. Tapping a topic opens TopicList with
 * the topic's id, name and source code.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.lezhi.bean.Topic;
import com.wellalin.lezhi.business.TopicServices;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.ui.PullToRefreshListView;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A tab View for topic list
 * 
 */
public class TopicActivity extends Activity {

	private static final String TAG = "TopicList";

	private static final int FROMCONTENT = 1;

	private PullToRefreshListView lvListviewTopic;

	private MyAdapter adapter;

	/**
	 * True while another page may be fetched; scroll auto-loading only starts LoadMore when it is
	 * set, and each task clears it when it starts and sets it again from the result.
	 */
	private boolean isDataExist = true;

	private View footView;

	private ProgressDialog loadingDialog;

	private TextView tvToPoplist;

	/**
	 * Read once in onCreate from SystemInfo; when false, more pages load only by tapping the
	 * footer row.
	 */
	private boolean isAutoLoad;

	/**
	 * Adapter position of the last visible row, with the header counted at 0, updated on every
	 * scroll; LoadMore selects the row after it once new topics are appended.
	 */
	private int location;

	private ProgressBar pb;

	private ImageView moreArrow;

	private ImageView ivReturnButton;

	private ProgressBar loadingProgressBar;

	/**
	 * Last list task started, so a new refresh can cancel one still pending or running; the
	 * item-click tasks are not kept here.
	 */
	private AsyncTask curTask;

	/**
	 * Given to setHeight of the "no articles" footer, so it is in pixels.
	 */
	private static final int TO_POPLIST_HEIGHT = 85;

	/**
	 * Null until a refresh returns topics; LoadMore appends to it in place, and MyAdapter reads it
	 * directly rather than holding a copy.
	 */
	private List<Topic> topicList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(R.layout.recommend, null);
		// The inflated root is sized to the width and height that LezhiApplication reports.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LezhiApplication.getWidth(), LezhiApplication
				.getHeight());

		view.setLayoutParams(lp);
		setContentView(view);

		TextView tvMainTitle = (TextView) findViewById(R.id.tv_title_Recommend);
		tvMainTitle.setText(R.string.navigation_item_name_topic);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.recommend_loading_dialog_message));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);
		isAutoLoad = SystemInfo.isAutoLoadMore(this);
		initView();
		// topicList is still null in a new instance, so this starts the first refresh.
		if (topicList == null || topicList.size() == 0) {
			curTask = new RefreshList().execute();
		}
	}

	private void initView() {

		// Footer shown only when a refresh finds no topics and the list has none; tapping it asks
		// Main to switch to PopularityContainer.
		tvToPoplist = new TextView(this);
		tvToPoplist.setText(this.getString(R.string.rec_list_no_rec_articles));
		tvToPoplist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvToPoplist.setTextColor(this.getResources().getColor(R.color.blue));
		tvToPoplist.setGravity(Gravity.CENTER);
		tvToPoplist.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				((Main) getParent()).changeContent(PopularityContainer.class);
			}
		});
		tvToPoplist.setHeight(TO_POPLIST_HEIGHT);

		lvListviewTopic = (PullToRefreshListView) findViewById(R.id.lv_listview_Recommend);
		lvListviewTopic.requestFocus();
		final PullToRefreshListView.OnRefreshListener refresh = new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				// Cancelling the previous task first keeps two fetches from both writing topicList
				// and the footers.
				if (curTask != null
						&& (curTask.getStatus() == AsyncTask.Status.PENDING || curTask.getStatus() == AsyncTask.Status.RUNNING)) {
					curTask.cancel(true);
				}
				curTask = new RefreshList().execute();
			}
		};
		lvListviewTopic.setOnRefreshListener(refresh);

		ImageView ivRefreshButton = (ImageView) findViewById(R.id.ibtn_refresh_Recommend);
		ivReturnButton = (ImageView) findViewById(R.id.iv_return_button);
		loadingProgressBar = (ProgressBar) findViewById(R.id.ibtn_refresh_button);
		View ibtnReturnHome = findViewById(R.id.ibtn_return_home);
		ibtnReturnHome.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((Main) TopicActivity.this.getParent()).clickLeftMenu();
			}
		});

		ivRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// As pull-to-refresh does: the earlier task is cancelled first.
				refresh.onRefresh();
			}
		});

		ivReturnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome();
			}
		});

		// "More" footer row; its progress bar pb shows while LoadMore runs, and a tap starts a
		// load only while pb is GONE.
		footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.more, null);
		RelativeLayout rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);

		rlRlMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pb.getVisibility() == View.GONE) {
					curTask = new LoadMore().execute();
				}
			}
		});

		pb = (ProgressBar) footView.findViewById(R.id.pb);
		moreArrow = (ImageView) footView.findViewById(R.id.iv_arrow);

		pb.setVisibility(View.GONE);

		if (topicList != null && topicList.size() > 0) {
			isDataExist = true;
			lvListviewTopic.addFooterView(footView);
			adapter = new MyAdapter(getApplicationContext());
			lvListviewTopic.setAdapter(adapter);
		}

		lvListviewTopic.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {

					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// True when the last row, footer included, is visible; for example, with a
						// count of 22 this fires when position 21 is on screen.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							if (isAutoLoad && isDataExist) {
								curTask = new LoadMore().execute();
							}
						}

						break;

					default:
						break;
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				location = firstVisibleItem + visibleItemCount - 1;
			}
		});

		lvListviewTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Position 0 is treated as the header, so list position p maps to topicList index
				// p - 1; for example, tapping position 3 opens topicList.get(2).
				if (position != 0) {
					new AsyncTask() {

						@Override
						protected void onPreExecute() {
							loadingDialog.show();
						}

						@Override
						protected Object doInBackground(Object... arg0) {
							final Topic topic = topicList.get(position - 1);

							Intent intent = new Intent(getApplicationContext(), TopicList.class);
							Bundle bundle = new Bundle();
							bundle.putInt("topicId", topic.getTopicId());
							bundle.putString("topicName", topic.getTitle());
							bundle.putInt("parentActivity", ContentActivitySource.TOPIC.getSourceCode());
							intent.putExtras(bundle);
							// A task cancelled before this point does not launch TopicList.
							if (!isCancelled()) {
								startActivity(intent);
								anim();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}

						protected void onCancelled() {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						};

					}.execute();

				}
			}
		});

		// rec_item_index picks the starting row: +1 skips the header and Math.max keeps it at
		// least 1, so index 4 selects position 5 and a negative index selects position 1.
		int i = getIntent().getIntExtra("rec_item_index", 0);
		lvListviewTopic.setSelection(Math.max(1, i + 1));

		ImageView ivGotoTopItem = (ImageView) this.findViewById(R.id.iv_top_item);

		ivGotoTopItem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (lvListviewTopic.getCount() > 0) {
					lvListviewTopic.setSelection(1);
				}
			}
		});
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For FROMCONTENT results, scrolls to the row of the returned topicId. A zero id or an
		// empty list triggers a refresh instead, and null data is ignored.
		switch (requestCode) {
			case FROMCONTENT:
				if (data != null) {
					int topicId = data.getExtras().getInt("topicId");
					if (topicId != 0 && topicList != null && topicList.size() != 0) {

						for (int i = 0; i < topicList.size(); i++) {

							try {
								if (topicList.get(i).getTopicId() == topicId) {
									// The header offset again: topic index i sits at list position
									// i + 1.
									lvListviewTopic.setSelection(Math.max(1, i + 1));
									break;
								}

							} catch (Exception e) {
								Log.w(TAG, e.toString());
								break;
							}

						}
					} else {
						curTask = new RefreshList().execute();
					}
				}
				break;
			default:
				break;
		}
	}

	private void beginLoading() {
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts both the title spinner and the footer back to idle; because pb becomes GONE here,
	 * footer taps work again after either task finishes.
	 */
	private void closeLoading() {
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
		}
		moreArrow.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);
	}

	/**
	 * getCount reads topicList live, so after LoadMore's addAll a notifyDataSetChanged is enough.
	 * getItem and getItemId return the position itself, not the topic.
	 */
	private class MyAdapter extends BaseAdapter {

		private Context context;

		public MyAdapter(Context ctx) {
			context = ctx;
		}

		public int getCount() {
			if (topicList == null) {
				return 0;
			} else {
				return topicList.size();
			}
		}

		public Object getItem(int pos) {
			return pos;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A new row is inflated only when there is no view to recycle; its holder, stored as
			// the tag, saves repeating the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.topic_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.topic_item_title);
				holder.count = (Button) convertView.findViewById(R.id.topic_item_count);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			Topic topic = topicList.get(position);
			if (topic != null) {
				String title = topic.getTitle();
				holder.title.setText(title);
				// Counts of 100 or more are shown as "99+", so 99 shows "99" and 100 shows "99+".
				holder.count.setText(topic.getCount() >= 100 ? "99+" : String.valueOf(topic.getCount()));
				Log.d("RecommendList::textColor", holder.title.getTextColors().toString());
			}
			return convertView;
		}
	}

	private final class ViewHolder {
		protected TextView title;
		protected Button count;
	}

	private void goHome() {
		((Main) this.getParent()).clickLeftMenu();
	}

	private void anim() {
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	/**
	 * Fetches the first page and rebuilds the adapter and footers from the result.
	 */
	private class RefreshList extends AsyncTask<Object, Object, List<Topic>> {

		private volatile boolean hasIOException;

		@Override
		protected void onPreExecute() {
			beginLoading();
			// Clearing the flag while fetching keeps scroll auto-loading from starting LoadMore in
			// the middle of a refresh.
			isDataExist = false;
			Toast.makeText(getApplicationContext(), getString(R.string.rec_loading), Toast.LENGTH_SHORT).show();
			// Both footers are removed up front, so the outcome adds back at most the one it
			// needs.
			lvListviewTopic.removeFooterView(tvToPoplist);
			lvListviewTopic.removeFooterView(footView);
		}

		protected List<Topic> doInBackground(Object... params) {
			List<Topic> result = null;
			try {
				// Any exception is logged and leaves result null, which onPostExecute handles like
				// an empty page.
				result = TopicServices.getInstance().getFirstPageTopics(getApplicationContext());
			} catch (Exception e) {
				Log.e("service", "Exception:" + e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Topic> list) {
			closeLoading();
			Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
			lvListviewTopic.onRefreshComplete(getText(R.string.pull_to_refresh_lastupdate_label)
					+ StringUtils.formatDate(c.getTime()));
			isDataExist = true;

			if (hasIOException) {
				Toast.makeText(getApplicationContext(), R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
			} else if (list != null && list.size() > 0) {
				topicList = list;
				int defaultPageSize = SystemInfo.getDefaultPageSize(getApplicationContext());
				// A full page (size at least the default page size) means more may exist, so the
				// "more" footer is added; a short page, such as 15 of 20, marks the end.
				if (list.size() >= defaultPageSize) {
					lvListviewTopic.addFooterView(footView);
				} else {
					isDataExist = false;
				}
				adapter = new MyAdapter(getApplicationContext());
				lvListviewTopic.setAdapter(adapter);
				// Position 1 is the first topic below the header.
				lvListviewTopic.setSelection(1);
				Log.d("online", "gogo");
			} else {
				// An empty result leaves topicList as it was, so earlier topics stay on screen.
				adapter = new MyAdapter(getApplicationContext());
				lvListviewTopic.setAdapter(adapter);
				isDataExist = false;

				Toast.makeText(getApplicationContext(), getString(R.string.rec_no_rec_article), Toast.LENGTH_SHORT).show();

				// The popularity link is added only when the list holds nothing but headers and no
				// topics were ever loaded; the adapter is then set again after addFooterView.
				if (lvListviewTopic.getCount() == lvListviewTopic.getHeaderViewsCount() && (topicList == null || topicList.size() == 0)) {
					lvListviewTopic.addFooterView(tvToPoplist);
					adapter = new MyAdapter(getApplicationContext());
					lvListviewTopic.setAdapter(adapter);
				}
			}

		}

		@Override
		protected void onCancelled() {
			// Resets the pull header and the loading indicators so the list does not stay in its
			// refreshing state.
			lvListviewTopic.onRefreshComplete();
			closeLoading();
		}

	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Appends the page returned by getNextPageTopics, which takes no page argument, to topicList.
	 */
	private class LoadMore extends AsyncTask<Object, Object, List<Topic>> {
		private volatile boolean hasIOException;

		protected void onPreExecute() {
			isDataExist = false;
			beginLoading();
			pb.setVisibility(View.VISIBLE);
			moreArrow.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplicationContext(), getString(R.string.rec_loading), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected List<Topic> doInBackground(Object... arg0) {
			try {
				return TopicServices.getInstance().getNextPageTopics(getApplicationContext());
			} catch (NullOrEmptyException e) {
				Log.e(TAG, "NullOrEmptyException", e);
			} catch (IOException e) {
				hasIOException = true;
				Log.e(TAG, "IOException", e);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return null;
		}

		protected void onPostExecute(List<Topic> result) {
			closeLoading();

			if (hasIOException) {
				// A failed request is not the end of the list: the footer stays and auto-loading
				// may retry.
				isDataExist = true;
				Toast.makeText(getApplicationContext(), R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
			} else if (result == null || result.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.rec_no_more_article), Toast.LENGTH_SHORT).show();
				isDataExist = false;
				lvListviewTopic.removeFooterView(footView);
			} else {
				topicList.addAll(result);
				int defaultPageSize = SystemInfo.getDefaultPageSize(getApplicationContext());
				// A short page, such as 7 when the page size is 20, is the last one, so the footer
				// is removed and auto-loading stops.
				if (result.size() < defaultPageSize) {
					isDataExist = false;
					lvListviewTopic.removeFooterView(footView);
				} else {
					isDataExist = true;
				}
				adapter.notifyDataSetChanged();
				// Keeps the view near where the user was by selecting the row after the last one
				// visible before the load.
				lvListviewTopic.setSelection(Math.max(1, location + 1));
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled load clears nothing on the list, so more pages may still be fetched.
			isDataExist = true;

		}
	}

}
