/*
 * Shows the current user's messages in a paged list. onCreate sets up a footer "more" row and a
 * scroll listener, then starts a LoadTask for the first page. Each LoadTask fetches a page from
 * MessageBLL off the main thread and appends it to the shared array that MyAdapter renders. The
 * footer's progress bar doubles as the in-flight flag, so another page load starts only while it
 * is GONE. Tapping Reply on a row opens PostMessage for a result, and a cancelled reply shows a
 * toast.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.MessageBLL;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.AsyncImageLoader.ImageCallback;
import com.wellalin.lezhi.utils.GetTime;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息中心：当前用户收到的消息（notification/timeline），分页加载，点"回复"进入 PostMessage
 */
public class MessageCenter extends Activity {

	/**
	 * Request code for PostMessage; onActivityResult checks it so only a cancelled reply from that
	 * screen triggers the toast.
	 */
	private static final int FROM_REPLY = 1;

	private ListView lvListviewMessageCenter;
	private View footView;
	private ProgressBar pb;
	/**
	 * All messages loaded so far, in fetch order. LoadTask only appends to it and MyAdapter reads
	 * it by position, both on the main thread (onPostExecute runs there).
	 */
	private JSONArray array = new JSONArray();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.messagecenter);

		lvListviewMessageCenter = (ListView) findViewById(R.id.lv_listview_MessageCenter);
		// Assumes this activity runs as a child of Main, since getParent() is cast to Main to open
		// its left menu.
		findViewById(R.id.ibtn_return_MessageCenter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) getParent()).clickLeftMenu();
			}
		});

		footView = LayoutInflater.from(this).inflate(R.layout.more, null);
		pb = (ProgressBar) footView.findViewById(R.id.pb);
		// A hidden progress bar means no load is running; the footer click and the scroll listener
		// both test this before starting another LoadTask.
		pb.setVisibility(View.GONE);
		footView.findViewById(R.id.rl_rl_More).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pb.getVisibility() == View.GONE) {
					new LoadTask(true).execute();
				}
			}
		});
		// Added before setAdapter, as older ListView versions require for footers.
		lvListviewMessageCenter.addFooterView(footView);
		adapter = new MyAdapter(this);
		lvListviewMessageCenter.setAdapter(adapter);
		lvListviewMessageCenter.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page when scrolling stops with the last row visible. getCount()
				// includes the footer, so the last position is the footer itself. After a load
				// returns nothing the footer is hidden and this check no longer passes.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& footView.getVisibility() == View.VISIBLE && pb.getVisibility() == View.GONE) {
					new LoadTask(true).execute();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// First page: more=false selects returnJsonArrayDefault.
		new LoadTask(false).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the cancelled case is reported; any other result returns silently.
		if (requestCode == FROM_REPLY && resultCode == RESULT_CANCELED) {
			Toast.makeText(this, R.string.message_center_cancel_reply, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 第一页或下一页
	 */
	private class LoadTask extends AsyncTask<Object, Object, JSONArray> {
		/**
		 * true calls returnJsonArrayBefore for a following page; false calls
		 * returnJsonArrayDefault for the first page.
		 */
		private final boolean more;

		LoadTask(boolean more) {
			this.more = more;
		}

		@Override
		protected void onPreExecute() {
			// Showing the bar marks a load as running, which blocks footer and scroll triggers
			// until onPostExecute hides it again.
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONArray doInBackground(Object... params) {
			return more ? MessageBLL.Instance().returnJsonArrayBefore() : MessageBLL.Instance().returnJsonArrayDefault();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			pb.setVisibility(View.GONE);
			// A null or empty result both end paging. The footer is hidden for good, and the toast
			// says whether the first page or a later one was empty.
			if (result == null || result.isEmpty()) {
				footView.setVisibility(View.GONE);
				Toast.makeText(MessageCenter.this, more ? R.string.message_center_no_more_data
						: R.string.message_center_no_data, Toast.LENGTH_SHORT).show();
				return;
			}
			// Rows are appended after the existing ones exactly as returned, with no check for
			// duplicates.
			array.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}

	public class MyAdapter extends BaseAdapter {
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and a reused view keeps its old avatar and listener until they
			// are overwritten. That is why every field is set on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.messagecenteritem, null);
			}
			final JSONObject message = array.getJSONObject(position);
			// Expects each message to carry a user object with name, id and profileImageUrl, plus
			// text and createdAt in milliseconds.
			final String userName = message.getJSONObject("user").getString("name");
			((TextView) convertView.findViewById(R.id.tv_userNameItem_MessageCenter)).setText(userName);
			((TextView) convertView.findViewById(R.id.tv_contentItem_MessageCenter)).setText(message.getString("text"));
			((TextView) convertView.findViewById(R.id.tv_timeItem_MessageCenter)).setText(GetTime.getTime(message.getLongValue("createdAt")));
			// 头像：先显示默认头像，下载完成后按 tag 找回这一行的 ImageView
			ImageView icon = (ImageView) convertView.findViewById(R.id.iv_iconItem_MessageCenter);
			// The position is stored as the tag so the async callback can find the ImageView that
			// still shows this position. If the row has since been recycled for another position,
			// the lookup no longer finds it and the late image is dropped.
			icon.setTag(position);
			// Returns a drawable at once when one is available, otherwise null, with imageLoaded
			// called later for this position.
			Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(message.getJSONObject("user").getString("profileImageUrl"),
					position, "user_head/", message.getJSONObject("user").getString("id"), new ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, Integer position) {
							ImageView imageViewByTag = (ImageView) lvListviewMessageCenter.findViewWithTag(position);
							if (imageViewByTag != null && imageDrawable != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// Nothing available yet, so the default avatar shows until the callback replaces it.
			if (cachedImage == null) {
				icon.setImageResource(R.drawable.touxiangdefault);
			} else {
				icon.setImageDrawable(cachedImage);
			}
			convertView.findViewById(R.id.bt_huifu_MessageCenter).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MessageCenter.this, PostMessage.class);
					// id is the message's sourceId and cid is its own id. comment pre-fills the
					// reply as //@name:text, so user "Ann" with text "hi" gives "//@Ann:hi".
					intent.putExtra("id", message.getLongValue("sourceId"));
					intent.putExtra("cid", message.getLongValue("id"));
					intent.putExtra("comment", "//@" + userName + ":" + message.getString("text"));
					startActivityForResult(intent, FROM_REPLY);
				}
			});
			return convertView;
		}
	}
}
