/*
 * Shows a user's recommended articles in a pull-to-refresh list, loading each page from
 * MyRecommendBLL on a background task. onCreate reads the user id and starts a RefreshListTask,
 * which replaces the shared array, rebuilds the adapter and attaches the "more" footer when a full
 * page arrives. LoadMoreTask starts from a footer tap or from scrolling to the end, and appends
 * the next page to that same array. A tap opens Content with the whole array as a string. A long
 * click records the item that the context menu then comments on, shares, likes or marks read.
 * curTask holds the latest task so pull-to-refresh and back can cancel it.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.MyRecommendBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.ui.PullToRefreshListView;
import com.wellalin.lezhi.ui.PullToRefreshListView.OnRefreshListener;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.AsyncImageLoader.ImageCallback;
import com.wellalin.lezhi.utils.GetTime;
import com.umeng.analytics.MobclickAgent;

/**
 * MyRecommend Activity
 * shows the list of articles recommended by a user
 */
public class MyRecommend extends Activity {
	/**
	 * Shown by beginLoading and hidden by closeLoading around every refresh and load-more task.
	 */
	private ProgressBar loadingProgressBar;
	private ImageView ibtnRefreshMyRecommend;
	private PullToRefreshListView lvListviewMyRecommend;
	
	/**
	 * array is the list to contain the information needed in the MyRecommend Activity. 
	 * it is the primary source to feed the ListView in MyRecommend Activity
	 * The detailed data structure is like: 
	 * JSONArray<JSONObject<title, from, summary, createAt, url>
	 */
	private JSONArray array;
	/**
	 * Rebuilt by every RefreshListTask; LoadMoreTask only notifies it, so a load-more relies on an
	 * earlier completed refresh.
	 */
	private MyAdapter adapter;
	/**
	 * The most recently started task; a pull-down cancels it while it is pending or running, and
	 * back cancels it without interrupting.
	 */
	private AsyncTask curTask;
	/**
	 * Footer spinner; its GONE state is what lets a footer tap start a new LoadMoreTask.
	 */
	private ProgressBar pb ;
	private ImageView moreArrow ;
	private String loadingText ;
	/**
	 * Index of the last visible row, set in onScroll; LoadMoreTask scrolls to the row after it
	 * once new items are appended.
	 */
	private int location;//current location
	/**
	 * Set true only when the last page had at least the page size, which is also when the footer
	 * is attached; RefreshListTask reads it to remove the footer before it may add it again.
	 */
	private Boolean isDataExist = false;//is need to load more?
	private View footView;//footView của ListView
	/**
	 * Taken from the launching intent, 0 when the extra is missing.
	 */
	private long userId;//user id
	private String accessToken;
	private String accessTokenSecret;
	
	/**
	 * A long click on an item stores the clicked item here, for use by the context menu.
	 * The data structure of  the jsonObjectSelect will looks like this:"id":166,"like":false,"related":[],"related_url":[],"tags":
	 * "[]","summary":"据香港媒体报道，有钱任性的卡塔尔老板近......"},
	 */
	private JSONObject jsonObjectSelect;
	/**
	 * Index into array of the long-clicked row: the list position minus one, because row 0 of the
	 * list is not an article.
	 */
	private int longTouchPosition;
	/**
	 * Copied from the selected item so onCreateContextMenu can pick the toggle labels and
	 * onContextItemSelected the action.
	 */
	private boolean isLike;
	private boolean isRead;
	/**
	 * Read once in onCreate; when false, only the footer tap loads more.
	 */
	private boolean isAutoLoad;
	
    /**
     * Request codes checked in onActivityResult.
     */
    private static final int FROMSHARE = 90;
    private static final int FROMCOMMENT = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);	//通过umeng统计，捕捉service的错误
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myrecommend);
		
		loadingText = getString(R.string.myrecommend_loading);
		
		Intent intent = getIntent();
		userId = intent.getLongExtra("userId", 0L);
		// Viewing another user's list switches the screen title to the "another" string.
		if (userId != Long.valueOf(UserInfo.getLezhiUserId(this))) {
			((TextView)findViewById(R.id.tv_title_MyRecommend)).setText(R.string.myrecommend_another_title);
		}
		
		isAutoLoad = SystemInfo.isAutoLoadMore(this);
		// initView must run before refresh, because the task callbacks use the list view and
		// indicators it looks up.
		initView();
		refresh();
	}

	/**
	 * 
	 * it is used to init View, such as getid, 
	 * refresh ListView
	 */
	private void initView() {
		loadingProgressBar = (ProgressBar)findViewById(R.id.ibtn_refresh_button);
		
		lvListviewMyRecommend = (PullToRefreshListView)findViewById(R.id.lv_listview_MyRecommend);
		lvListviewMyRecommend.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Cancelling a pending or running task first keeps a load-more from appending
				// after the refresh has replaced array.
				if (curTask != null && 
						(curTask.getStatus() == AsyncTask.Status.RUNNING || curTask.getStatus() == AsyncTask.Status.PENDING)) {
					curTask.cancel(true);
				}
				refresh();
			}
		});
		
		View ivTop = findViewById(R.id.iv_top_item);
		ivTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoTop();	
			}
		});
		
		
		ImageView ibtnReturnMyRecommend  = (ImageView)findViewById(R.id.iv_return_button);
		
		ibtnRefreshMyRecommend = (ImageView)findViewById(R.id.ibtn_refresh_Recommend);
		
		ibtnReturnMyRecommend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goHome();	
			}
		});
		
		View leftMenuButton = findViewById(R.id.ibtn_return_MyRecommend); 
		leftMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		
		ibtnRefreshMyRecommend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		
		
		//footerview of listview
		footView = LayoutInflater.from(this).inflate(R.layout.more, null);
		RelativeLayout rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);
		//加载更多监听 
		rlRlMore.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// While a load-more runs pb is visible, so repeated taps do not start a second
				// task.
				if(pb.getVisibility() == View.GONE){
					//加载更多
					curTask = new LoadMoreTask().execute();
				}
			}
		});
		pb = (ProgressBar)footView.findViewById(R.id.pb);
		moreArrow = (ImageView)footView.findViewById(R.id.iv_arrow);
		pb.setVisibility(View.GONE);

		lvListviewMyRecommend.setOnScrollListener(new OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Auto-load fires only when scrolling stops with the last row (the footer, when
				// attached) visible and more data is expected. The flag is cleared at once so
				// later idle events cannot start a second task before this one sets it again.
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && isAutoLoad &&
						view.getLastVisiblePosition() == view.getCount()-1 && isDataExist)
				{
					curTask = new LoadMoreTask().execute();
					isDataExist = false;
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem,  
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 3 and 5 rows visible gives location 7.
				location = firstVisibleItem+visibleItemCount - 1;
			}					

		});

		//ListView item listener
		lvListviewMyRecommend.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The list position is one past the array index; tapping position 1 sends indexId
				// 0, and the clamp keeps row 0 from sending -1. The full array is serialized so
				// Content gets every loaded article.
				bundle.putInt("indexId", Math.max(0, position-1));
				bundle.putInt("parentActivity", ContentActivitySource.MYRECOMMEND.getSourceCode());
				bundle.putBoolean("isMyRe", true);
				Log.d("online", "MyRecommend position:"+position);
				bundle.putString("JSONArray", array.toString());
				Log.d("online", "MyRecommend JSONArray:" + array.toString());
				bundle.putString("title", "MyRecommend");
				intent.putExtras(bundle);

				intent.setClass(MyRecommend.this ,Content.class);
				startActivity(intent);

				anim();

			}
		});

		lvListviewMyRecommend.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				longTouchPosition = position - 1;
				// 底部的“更多”不是文章，不弹出菜单
				if (longTouchPosition < 0 || longTouchPosition >= array.size()) {
					return true;
				}
				try {
					jsonObjectSelect = array.getJSONObject(longTouchPosition);
					Log.d("online", "onItemLongClick jsonObjectSelect"+jsonObjectSelect.toString());
					// If reading a flag throws, the exception is only logged and isLike/isRead
					// keep their earlier values.
					isLike = jsonObjectSelect.getBoolean("like");
					isRead = jsonObjectSelect.getBoolean("read");
				} catch (JSONException e) {
					Log.e("MyRecommend", e.toString());
				}
				return false;
			}
			
		});
		this.registerForContextMenu(lvListviewMyRecommend);
	}

	@Override
	public void onBackPressed() {
		if (curTask != null && !curTask.isCancelled()) {
			// cancel(false) does not interrupt a running doInBackground; per AsyncTask,
			// onCancelled runs instead of onPostExecute.
			curTask.cancel(false);
		}
		finish();
		anim();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes are checked in two separate switches; each shows a toast only when
		// that screen returns RESULT_CANCELED.
		switch(requestCode) {
		case FROMSHARE:
			switch (resultCode) {
			// The toast appears only when the share screen was cancelled.
			case RESULT_CANCELED:
				Toast.makeText(this, R.string.myrecommend_share_canceled, Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
		switch(requestCode){
		case FROMCOMMENT:
			if(resultCode == RESULT_CANCELED){
				Toast.makeText(this, R.string.myrecommend_comment_canceled, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.myrecommend_ctx_menu_title);
		// Item ids 0 to 3 are the cases in onContextItemSelected; the labels of 2 and 3 depend on
		// the flags stored by the last long click.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.myrecommend_ctx_menu_comment);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.myrecommend_ctx_menu_share);
		menu.add(Menu.NONE, 2, Menu.NONE, isLike ? R.string.rec_list_menu_cancel_like : R.string.rec_list_menu_like);
		menu.add(Menu.NONE, 3, Menu.NONE, isRead ? R.string.rec_list_menu_cancel_read : R.string.rec_list_menu_read);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Long sourceId = 0L;
		String title = "",summary = "",url = "",feedback = "";
		// If a read throws, the fields after it keep their defaults (empty strings and id 0) and
		// the selected action still runs.
		try {
			sourceId = jsonObjectSelect.getLong("id");
			title = jsonObjectSelect.getString("title");
			summary = jsonObjectSelect.getString("summary");
			url = jsonObjectSelect.getString("url");
			feedback = jsonObjectSelect.getString("feedback");
		} catch (JSONException e) {
			Log.e("MyRecommend", e.toString());
		}
		
		switch(item.getItemId()) {
		case 0:
			// The id goes in both as a plain extra and inside a bundle; the result comes back to
			// onActivityResult as FROMCOMMENT.
			Intent intent = new Intent(this, CommentPost.class);
			intent.putExtra("id", sourceId);
			intent.putExtra("title", title);
			intent.putExtra("summary", summary);
			Bundle bundle = new Bundle();
			bundle.putLong("id", sourceId);
			intent.putExtras(bundle);
			startActivityForResult(intent, FROMCOMMENT);
			anim();
			break;
		case 1:
			// The share text is a fixed tag prefix, then the title, a space and the url; the
			// editor opens through BShare, not through startActivityForResult.
			BSShareItem shareItem = new BSShareItem();
			shareItem.setTitle(title);
			shareItem.setUrl(url);
			shareItem.setContent("#比你更懂你#" + title + " "
					+ url);
			BShare.instance(getBaseContext()).showShareEditor(
					getBaseContext(), shareItem);
			break;
		case 2:
			// The local item and ArticleCache are updated only when the like service call returns
			// true.
			if (isLike) {
				if(ArticleServices.Instance().asynRemoveLike(sourceId, feedback)) {
					try {
						array.getJSONObject(longTouchPosition).put("like", false);
						ArticleCache.updateLikeForArticle(sourceId, false);
					} catch (JSONException e) {
						Log.e("MyRecommend", e.toString());
						Toast.makeText(this, R.string.myrecommend_cancel_like_action_failure, Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(this, R.string.myrecommend_cancel_like_action_success, Toast.LENGTH_SHORT).show();
				}
			}
			else if(ArticleServices.Instance().asynAddLike(sourceId, feedback)) {
				Toast.makeText(this, R.string.myrecommend_mark_as_like_action_success, Toast.LENGTH_SHORT).show();
				try {
					array.getJSONObject(longTouchPosition).put("like", true);
					ArticleCache.updateLikeForArticle(sourceId, true);
				} catch (JSONException e) {
					Toast.makeText(this, R.string.myrecommend_mark_as_like_action_failure, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case 3:
			// The read toggle does not check the service result; it flips the local flag, and the
			// refresh below reloads the list from the server.
			if(isRead) {
				ArticleServices.Instance().asynMarkAsUnread(sourceId, feedback);
				try {
					array.getJSONObject(longTouchPosition).put("read", false);
				} catch (JSONException e) {
					Toast.makeText(this, R.string.myrecommend_mark_as_unread_action_failure, Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(this, R.string.myrecommend_mark_as_unread_action_success, Toast.LENGTH_SHORT).show();
			}
			else {
				ArticleServices.Instance().asynMarkAsRead(sourceId, feedback);
				try {
					array.getJSONObject(longTouchPosition).put("read", true);
				} catch (JSONException e) {
					Toast.makeText(this, R.string.myrecommend_mark_as_read_action_failure, Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(this, R.string.myrecommend_mark_as_read_action_success, Toast.LENGTH_SHORT).show();
			}
			
			refresh();
			break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * 
	 * it is used to begin loading
	 */
	private void beginLoading() {
		// Returns early when the views are not looked up yet, so a task started before initView
		// does nothing here.
		if (ibtnRefreshMyRecommend == null || loadingProgressBar == null) {
			return;
		}
		
		ibtnRefreshMyRecommend.refreshDrawableState();
		
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}		
		return;
	}
	
	/**
	 * 
	 * it is used to end loading
	 */
	private void closeLoading() {
		if (ibtnRefreshMyRecommend == null || loadingProgressBar == null) {
			return;
		}
		
		ibtnRefreshMyRecommend.refreshDrawableState();
		
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * 连接的onResume和onPause放在关联Activity中
	 * 如果要统计应用中某个页面的使用情况，必须在此页面中添加我们提供的函数接口：
	 */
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
	
	
	/**
	 * go to the top of the listview
	 */
	private void gotoTop() {
		if (lvListviewMyRecommend.getCount() > 0) {
			// Selection 1 is the first article, just below row 0.
			lvListviewMyRecommend.setSelection(1);
		}
	}
	
	/**
	 * go to the Home activity
	 */
	private void goHome() {
		// opened on its own (PersonNews' likes), there is no Main: just close
		if (getParent() == null) {
			onBackPressed();
			return;
		}
		((Main)this.getParent()).clickLeftMenu();
	}
	
	
	/**
	 * 
	 * async to refresh
	 */
	private void refresh() {
		// Does not cancel curTask itself; only the pull-down listener cancels before refreshing.
		curTask= new RefreshListTask().execute ();
	}
	
	
	/**
	 * 
	 * add anim effects
	 */
	private void anim() {
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
	
	/**
	 * override the onkeydown event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is consumed here and returns to the home screen through the parent (goHome calls
		// onBackPressed only when there is no parent).
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 
	 *	data adapter
	 */
	private class MyAdapter extends BaseAdapter {
		private Context context;
		public MyAdapter(Context context) {
			this.context=context;
		}
		
		@Override
		public int getCount() {
			// Reads the shared array field directly, so appending to it and then calling
			// notifyDataSetChanged is enough to show new rows.
			return  array==null? 0:array.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the JSON object; callers use array for the data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows get a ViewHolder stored as the tag; recycled rows reuse it instead of
			// calling findViewById again.
			if (convertView == null) {
				holder=new ViewHolder();
				convertView=LayoutInflater.from(context).inflate(R.layout.myrecommenditem, null);
				holder.ivIconItemMyRecommend=(ImageView)convertView.findViewById(R.id.iv_iconItem_MyRecommend);
				holder.tvTitleItemMyRecommend=(TextView)convertView.findViewById(R.id.tv_titleItem_MyRecommend);
				holder.tvFromItemMyRecommend=(TextView)convertView.findViewById(R.id.tv_fromItem_MyRecommend);
				holder.tvTimeItemMyRecommend=(TextView)convertView.findViewById(R.id.tv_timeItem_MyRecommend);
				holder.tvContentItemMyRecommend=(TextView)convertView.findViewById(R.id.tv_contentItem_MyRecommend);
				
				convertView.setTag(holder);
			} else {
				holder= (ViewHolder) convertView.getTag();
			}
			
			
			try {
				holder.tvTitleItemMyRecommend.setText(array.getJSONObject(position).getString("title"));
				holder.tvFromItemMyRecommend.setText(array.getJSONObject(position).getString("from"));
				
				String createAt=GetTime.getTime(array.getJSONObject(position).getLong("createAt"));
				holder.tvTimeItemMyRecommend.setText(createAt);
				
				String strSummaryTemp=array.getJSONObject(position).getString("summary");
				// Summaries over 150 characters are cut to the first 149 plus "..."; a
				// 200-character summary shows 152 characters.
				if(strSummaryTemp.length() > 150)
				{
					strSummaryTemp = strSummaryTemp.substring(0, 149) + "...";
				}
				holder.tvContentItemMyRecommend.setText(strSummaryTemp);
				String imageUrl = array.getJSONObject(position).getString("fromIcon");
				Integer articleId = array.getJSONObject(position).getIntValue("id");
				ImageView imageView = holder.ivIconItemMyRecommend;
				// the position tag lets the image callback find this view again
				imageView.setTag(position);
				Log.d("service2", ":"+position );
				if (!TextUtils.isEmpty(imageUrl)) {				
					if (!"null".equals(imageUrl)) {
						// A non-null return is shown at once; otherwise the placeholder shows
						// until the callback, which finds the view by its position tag and sets
						// the image only if a row still carries that tag.
						Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(imageUrl, position, "user_head/", articleId.toString(), new ImageCallback() {
							
							public void imageLoaded(Drawable imageDrawable, Integer position) {
								ImageView imageViewByTag = (ImageView) lvListviewMyRecommend.findViewWithTag(position);
								Log.d("service2", ":"+position + "imageViewByTag:"+imageViewByTag);
								if (imageViewByTag != null && imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
						
						if (cachedImage == null) {
							imageView.setImageResource(R.drawable.content_picture);
						} else {
							imageView.setImageDrawable(cachedImage);
						}
					}
				}
			} catch (Exception e) {
				Log.e("MyRecommend", "Exception", e);
			}
			return convertView;
		}

	}
	
	/**
	 * 
	 * ui view holder
	 * 
	 */
	private final class ViewHolder {
		protected ImageView ivIconItemMyRecommend;
		protected TextView tvTitleItemMyRecommend;
		protected TextView tvFromItemMyRecommend;
		protected TextView tvTimeItemMyRecommend;
		protected TextView tvContentItemMyRecommend;
	}

	/**
	 * 
	 * Pullrefresh listTask
	 */
	private class RefreshListTask extends AsyncTask<Object, Object, JSONArray> {
		
		@Override
		protected void onPreExecute() {
			beginLoading();
			if( isDataExist) {
				// The footer is removed first so that onPostExecute can add it again without
				// attaching it twice.
				lvListviewMyRecommend.removeFooterView(footView);
			}
			Toast.makeText(MyRecommend.this,loadingText,Toast.LENGTH_SHORT).show();
		}
		@Override
		protected JSONArray doInBackground(Object... params) {
			// The local variable shadows the field; the result is assigned to the field only in
			// onPostExecute, on the UI thread.
			JSONArray array = null;
			try {
				array = MyRecommendBLL.Instance().returnJsonArrayDefault(userId, accessToken, accessTokenSecret);
			} catch (Exception e) {
				Log.e("MyRecommend", "Exception:", e);
			}
			
			return array;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			// The result replaces array even when null; getCount treats null as an empty list.
			array=result;
			if(result != null && array.size()!=0) {
				int pageSize = SystemInfo.getDefaultPageSize(getApplicationContext());
				// A full page suggests more data: with a page size of 20, 20 items attach the
				// footer and allow load-more, while 12 do not.
				if( array.size() >= pageSize) {
					lvListviewMyRecommend.addFooterView(footView);
					adapter=new MyAdapter(MyRecommend.this);
					lvListviewMyRecommend.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					isDataExist = true;
				} else {
					adapter=new MyAdapter(MyRecommend.this);
					lvListviewMyRecommend.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					isDataExist = false;
				}
			} else {
				// A null or empty result still sets an empty adapter, so the old rows disappear,
				// and the "no article" toast is shown.
				adapter=new MyAdapter(MyRecommend.this);
				lvListviewMyRecommend.setAdapter(adapter);
				Toast.makeText(MyRecommend.this,R.string.myrecommend_no_article,Toast.LENGTH_SHORT).show();
			}
			
			closeLoading();
			lvListviewMyRecommend.onRefreshComplete();
		}
		
		@Override
		protected void onCancelled() {
			// Restores the indicators so a cancelled refresh leaves neither the spinner nor the
			// pull header stuck.
			closeLoading();
			lvListviewMyRecommend.onRefreshComplete();
			super.onCancelled();
		}
	}
	

	/**
	 * 
	 * load more task
	 * 
	 */
	private class LoadMoreTask extends AsyncTask<Object, Object, JSONArray> {

		@Override
		protected void onPreExecute() {
			beginLoading();
			Toast.makeText(MyRecommend.this,loadingText,Toast.LENGTH_SHORT).show();
			// A visible pb also blocks further footer taps until this task finishes or is
			// cancelled.
			pb.setVisibility(View.VISIBLE);
			moreArrow.setVisibility(View.INVISIBLE);
		}
		@Override
		protected JSONArray doInBackground(Object... params) {

			JSONArray array=null;
			try {

				array = MyRecommendBLL.Instance().returnJsonArrayBefore(userId, accessToken, accessToken);
			} catch (Exception e) {
				Log.e("MyRecommend", "Exception", e);
			}
			return array;
		}

		@Override  
		protected void onPostExecute(JSONArray result) {
			int pageSize=SystemInfo.getDefaultPageSize(MyRecommend.this);
			// Each returned item is appended to the shared array, and the list scrolls past the
			// previously last visible row. A page smaller than the page size ends paging: with a
			// page size of 20, 7 items remove the footer and clear isDataExist, while 20 keep
			// auto-load armed.
			if(result!=null && result.size()!=0) {

				for(int i = 0; i <result.size(); ++i) {
					try {
						array.add(result.get(i));
					} catch (JSONException e) {
						Log.d("MyRecommend", e.toString());
					}
				}
				adapter.notifyDataSetChanged();

				lvListviewMyRecommend.setSelection(location+1);	
				if( result.size() < pageSize) {
					isDataExist = false;
					lvListviewMyRecommend.removeFooterView(footView);
					Toast.makeText(MyRecommend.this, R.string.myrecommend_no_article, Toast.LENGTH_SHORT).show();
				} else {
					isDataExist = true;
				}
			} else {
				// Nothing returned also ends paging: the footer is removed and auto-load stays off
				// until the next refresh.
				Toast.makeText(MyRecommend.this, R.string.myrecommend_no_article, Toast.LENGTH_SHORT).show();
				isDataExist = false;
				lvListviewMyRecommend.removeFooterView(footView);
			}
			pb.setVisibility(View.GONE);
			moreArrow.setVisibility(View.VISIBLE);
			closeLoading();

		}

		@Override
		protected void onCancelled() {
			// Cancelled by a pull-to-refresh: the footer is usable again; the refresh closes the
			// loading indicator.
			pb.setVisibility(View.GONE);
			moreArrow.setVisibility(View.VISIBLE);
			super.onCancelled();
		}

	}

}
