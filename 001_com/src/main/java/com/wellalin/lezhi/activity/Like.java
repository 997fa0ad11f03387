/*
 * Shows the users who liked one item, a page at a time in a grid, and lets the viewer follow any
 * of them. onCreate reads the item's id, title, summary and like count from the intent, fills the
 * header and starts MyTask, which fetches the likers in the background, turns each into a map in
 * arrList and binds the first page. The paging buttons move pageindex through checkButton and
 * BindPage, which copy a slice of arrList into arrListPage. Tapping a liker not yet followed asks
 * for confirmation and runs FollowTask, which updates that row's icon and map on success. MyTask
 * and FollowTask share one progress dialog field.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.LikeBLL;
import com.wellalin.lezhi.business.PersonInfoBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class Like extends Activity implements OnItemClickListener{

	/**
	 * Row view last tapped; FollowTask's result redraws the follow icon inside whichever row this
	 * holds when the task ends.
	 */
	private View itemView;
	private Long idIntent;
	private String titleIntent, summaryIntent, likeCountIntent;
	private GridView gvGvLike;
	/**
	 * Liker list from the server, replaced in MyTask's background step; it starts empty, so a
	 * failed fetch still leaves a non-null, empty array.
	 */
	private JSONArray array = new JSONArray();
	private MyAdapter adMaLike;
	/**
	 * Number of likers in the server reply; stays 0 when the reply is null or empty.
	 */
	private int arrayLenth;
	private ProgressDialog mProgressDlg;
	/**
	 * Holds the activity's own header and paging controls; grid rows use separate ViewHolder
	 * instances.
	 */
	private ViewHolder holder = new ViewHolder();
	
	
	/**
	 * Slice of arrList shown on the current page; a grid position indexes this list, not arrList.
	 */
	private ArrayList<HashMap<String, Object>> arrListPage = new ArrayList<HashMap<String,Object>>();
	/**
	 * Every parsed liker, as a map with the keys userIconItem, userNameItem, userIdItem and
	 * isConcerned.
	 */
	private ArrayList<HashMap<String, Object>> arrList = new ArrayList<HashMap<String,Object>>();
	/**
	 * 1-based number of the page on screen.
	 */
	private int pageindex = 1;
	/**
	 * Overwritten at the end of onCreate and clamped again in MyTask.onPostExecute.
	 */
	private int pagesize = 12;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.like);
		
		holder.ibtnFanhuiLike = (ImageButton)findViewById(R.id.ibtn_fanhui_Like);
		holder.ibtnReturnLike = (ImageButton)findViewById(R.id.ibtn_return_Like);
		holder.ibtnFanhuiLike.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Like.this.finish();
			}
		});
		holder.ibtnReturnLike.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//设置为返回至Navigation
				if (getParent() instanceof Main)
					((Main)getParent()).changeContent(Navigation.class);
				else
					finish();
			}
		});
		
		// The starting intent must carry extras with title, summary and a likeCount that parses as
		// an integer, or these lines and parseInt below throw.
		idIntent = getIntent().getExtras().getLong("id");
		titleIntent = getIntent().getExtras().getString("title");
		summaryIntent = getIntent().getExtras().getString("summary");
		likeCountIntent = getIntent().getExtras().getString("likeCount");
		// Example: a 20-character title keeps its first 15 characters plus the ellipsis.
		if(titleIntent.length()>15){
			titleIntent = titleIntent.substring(0, 15)+"···";
		}
		if(summaryIntent.length()>35){
			summaryIntent =summaryIntent.substring(0, 35)+"···";
		}
		holder.tvTitleLike = (TextView)findViewById(R.id.tv_title_Like);
		holder.tvFromIconLike = (TextView)findViewById(R.id.tv_fromIcon_Like);
		holder.tvLikeCountLike = (TextView)findViewById(R.id.tv_LikeCount_Like);
		holder.tvTitleLike.setText(titleIntent);
		holder.tvFromIconLike.setText(summaryIntent);
		// Negative counts show as 0; MyTask replaces this text with the size of the fetched list.
		holder.tvLikeCountLike.setText(Integer.parseInt(likeCountIntent)<0?"0":likeCountIntent);
		
		// The task's onPostExecute runs on this UI thread only after onCreate returns, so the page
		// size read below is already set when the first page is cut.
		MyTask myTask =  new MyTask(idIntent);
		myTask.execute();
		
		gvGvLike = (GridView)findViewById(R.id.gv_gv_Like);
		gvGvLike.setOnItemClickListener(this);
		holder.ibtnPrePageLike = (ImageButton)findViewById(R.id.ibtn_prePage_Like);
		holder.ibtnNextPageLike = (ImageButton)findViewById(R.id.ibtn_nextPage_Like);
		holder.ibtnPrePageLike.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkButton(pageindex-1)){
					pageindex--;
					BindPage(pageindex);
				}
			}
		});
		holder.ibtnNextPageLike.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkButton(pageindex + 1)) {
					pageindex++;
					BindPage(pageindex);
				}
			}
		});
		
		pagesize = SystemInfo.getDefaultPageSize(this);
	}
	
	/**
	 * Tells whether page may be shown and sets the paging buttons as a side effect. Any value at
	 * or below zero counts as page 0 and disables the previous button, the page just past the last
	 * disables the next button, and any other page enables both. Example: 25 likers with pagesize
	 * 12 give pageCount 24/12+1 = 3, so page 4 is refused.
	 */
	public boolean checkButton(int page){
		if(page<=0){
			page=0;
		}
		// pagesize is 0 when there are no likes
		int pageCount = pagesize > 0 ? (arrList.size() - 1 ) / pagesize + 1 : 1;
		if(page==0){
			holder.ibtnPrePageLike.setEnabled(false);
			Toast.makeText(this, R.string.str_ibtn_firstpage, Toast.LENGTH_SHORT).show();
			return false;
		}else if(page==pageCount +1){
			holder.ibtnNextPageLike.setEnabled(false);
			Toast.makeText(this, R.string.str_ibtn_lastpage, Toast.LENGTH_SHORT).show();
			return false;
		}else{
			// set button enabled
			holder.ibtnPrePageLike.setEnabled(true);
			holder.ibtnNextPageLike.setEnabled(true);
			return true;
		}
	}
	
	/**
	 * 绑定页面（实现分页）
	 */
	void BindPage(int page) {
		int from = (page - 1) * pagesize;
		int to = from + pagesize - 1;
		if (to >= arrList.size()) { // last page
			to = arrList.size()-1;
		}
		arrListPage = new ArrayList<HashMap<String,Object>>();
		for (int i = from; i <= to; i++) {
			arrListPage.add(arrList.get(i));
		}
		// MyAdapter reads the arrListPage field on each call, so setting the adapter again makes
		// the grid rebuild its rows from the new slice.
		gvGvLike.setAdapter(adMaLike);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Kept so FollowTask can redraw this row's icon after the follow call.
		itemView = arg1;
		final Boolean isConcerned = (Boolean) arrListPage.get(position).get("isConcerned");
		final long userid = (Long)arrListPage.get(position).get("userIdItem");
		// Taps on likers already followed do nothing; this screen offers no unfollow.
		if(!isConcerned){
			Log.d("Like", "yes");
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.like_dialog_title)
			.setMessage(R.string.like_dialog_confirm_follow)
			.setPositiveButton(R.string.like_dialog_confirm_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The row position travels as a Long beside the user id because the task takes
					// only Long parameters; FollowTask turns it back into an int index into
					// arrListPage.
					new FollowTask().execute(userid, (long)position);
				}
			})
			.setNegativeButton(R.string.like_dialog_confirm_cancel, null);
			builder.show();
		}
	}
	
	
	
	/**
	 * Follows one user, given the user id and the row position. A NullOrEmptyException or
	 * JSONException from the call counts as failure and yields false.
	 */
	private class FollowTask extends AsyncTask<Long, Integer, Boolean>{
		private int iPosition;
		@Override
		protected void onPreExecute() {
			// Assigns the dialog field MyTask also uses; onPostExecute dismisses whichever dialog
			// the field holds at that time.
			mProgressDlg = ProgressDialog.show(Like.this, 
					getString(R.string.like_dialog_title), 
					getString(R.string.like_dialog_following_message), true);
			mProgressDlg.setCancelable(true);
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			Log.d("Like", "dsfs"+params[0]);
			iPosition = Integer.valueOf(params[1].toString());
			try {
				JSONObject result = PersonInfoBLL.Instance().followUser(params[0]);
				return result.getBoolean("following").booleanValue();
			} catch (NullOrEmptyException e) {
				Log.e("Like", e.toString());
			} catch (JSONException e) {
				Log.d("Like", e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				Toast.makeText(Like.this, R.string.like_follow_success, Toast.LENGTH_LONG).show();
				ImageView endImage = (ImageView)itemView.findViewById(R.id.iv_userIsConcernedItem_Like);
				endImage.setImageResource(R.drawable.liang);
				// Marking the map stops onItemClick from offering to follow again and makes
				// getView draw the lit icon if the row is rebuilt.
				arrListPage.get(iPosition).put("isConcerned", true);
				Log.d("Like", "onPostExecute isCocerned="+arrListPage.get(iPosition).get("isConcerned"));
			}else{
				Toast.makeText(Like.this, R.string.like_follow_failure, Toast.LENGTH_LONG).show();
			}
			mProgressDlg.dismiss();
		}
		
	}
	
	/**
	 * Keeps no list of its own. Every count and row comes from the activity's current arrListPage.
	 */
	private class MyAdapter extends BaseAdapter{
		private Context context;
		
		
		MyAdapter(Context ctx){
			context = ctx;
		}
		@Override
		public int getCount() {
			return arrListPage.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			// Only newly inflated rows fill a new holder; recycled rows reuse the holder stored in
			// their tag.
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.likeitem, null);
				viewHolder.ivUserIconItemLike = (ImageView)convertView.findViewById(R.id.iv_userIconItem_Like);
				viewHolder.tvUserNameItemLike = (TextView)convertView.findViewById(R.id.tv_userNameItem_Like);
				viewHolder.ivUserIsConcernedItemLike = (ImageView)convertView.findViewById(R.id.iv_userIsConcernedItem_Like);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			Boolean isConcerned = (Boolean)arrListPage.get(position).get("isConcerned");
			if(isConcerned){
				viewHolder.ivUserIsConcernedItemLike.setImageResource(R.drawable.liang);
			}else{
				viewHolder.ivUserIsConcernedItemLike.setImageResource(R.drawable.hui);
			}
			Log.d("Like", "isConcerned:"+isConcerned);
			Long userid = (Long)arrListPage.get(position).get("userIdItem");
			Log.d("Like", "userid"+userid);
			// A name or URL missing from the reply is null here.
			viewHolder.tvUserNameItemLike.setText((String) arrListPage.get(position).get("userNameItem"));
			
			String imageUrl = (String) arrListPage.get(position).get("userIconItem");
			// Example: page 2, pagesize 12 and position 3 give 15, the liker's index in arrList;
			// the loader receives this index and passes it back to imageLoaded.
			int index = (pageindex - 1) * pagesize + position;
			viewHolder.ivUserIconItemLike.setTag(index);
			Log.d("position", "position="+position);
			
			// Null or empty URLs and the literal text "null" skip loading.
			if(!TextUtils.isEmpty(imageUrl)&&!"null".equals(imageUrl)){
				Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(imageUrl, index, "user_head/",userid.toString(),
						new AsyncImageLoader.ImageCallback() {
							
							@Override
							public void imageLoaded(Drawable imageDrawable, Integer position) {
								// Each icon view is tagged with its liker's index in arrList in
								// getView. A view that was recycled for another row, or shows
								// another page, is not found under this index, so a late image
								// lands only on the row that asked for it.
								ImageView imageViewByTag = (ImageView)gvGvLike.findViewWithTag(position);
								Log.d("position get", ":"+position);
								if(imageViewByTag!=null){
									imageViewByTag.setImageDrawable(imageDrawable);
								}
								
							}
						});
					// A null result shows the default head until the callback supplies the image.
					if(cachedImage==null){
						viewHolder.ivUserIconItemLike.setImageResource(R.drawable.touxiangdefault);
					} else{
						viewHolder.ivUserIconItemLike.setImageDrawable(cachedImage);
					}
			}
			return convertView;
		}
		
		
	}
	/**
	 * One holder type for both uses: the activity's header and paging controls, and each row's
	 * icon, name and follow views. Each instance fills only its own subset.
	 */
	public final class ViewHolder{
		protected TextView tvTitleLike,tvFromIconLike,tvLikeCountLike,tvUserNameItemLike;
		protected ImageView ivUserIconItemLike,ivUserIsConcernedItemLike;
		protected ImageButton ibtnFanhuiLike,ibtnReturnLike,ibtnPrePageLike,ibtnNextPageLike;
		protected RelativeLayout rlRlItemLike;
	}
	
	/**
	 * Loads the likers of the item with the given id and binds the first page once they arrive.
	 */
	private class MyTask extends AsyncTask<Object, Object, JSONArray>{
		
		private Long id;
		
		
		public MyTask(Long id){
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			mProgressDlg = ProgressDialog.show(Like.this, 
						getString(R.string.like_dialog_title), 
						getString(R.string.like_dialog_message), true);
			mProgressDlg.setCancelable(true);
		}


		@Override
		protected JSONArray doInBackground(Object... params) {
				try {
					// On NullOrEmptyException, array keeps its earlier value, the empty array at
					// start, so onPostExecute receives an empty list rather than null.
					array = LikeBLL.Instance().returnJsonArrayDefault(id);
					Log.d("Like", "Like_idIntent2222"+id);
					Log.d("Like", "array_Like"+String.valueOf(array));
					if(array!=null&&array.size()!=0){
						arrayLenth = array.size();
					}
				} catch (NullOrEmptyException e) {
					Log.e("Like", "NullOrEmptyException", e);
				}
				return array;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// A null reply only closes the dialog; the header keeps the count from the intent and
			// the grid stays empty.
			if(result==null){
				mProgressDlg.dismiss();
			}else{
				// Shows the reply's size even if some entries fail to parse below.
				holder.tvLikeCountLike.setText(arrayLenth>0?String.valueOf(arrayLenth):"0");
				HashMap<String, Object> map ;
				for (int i = 0; i < arrayLenth; i++) {
					map = new HashMap<String, Object>();
					try {
						map.put("userIconItem", array.getJSONObject(i).getString("profileImageUrl"));
						map.put("userNameItem", array.getJSONObject(i).getString("name"));
						map.put("userIdItem", array.getJSONObject(i).getLong("id"));
						map.put("isConcerned", array.getJSONObject(i).getBoolean("following"));
						Log.d("Like", "array.getJSONObject(i).getLong"+array.getJSONObject(i).getLong("id"));
						arrList.add(map);
					} catch (JSONException e) {
						Log.d("Like", e.toString());
					}
				}
				// The page size is clamped to the number of likers read so the first page fits. With
				// none it becomes 0, which checkButton and BindPage must tolerate.
				if(pagesize > arrList.size()) pagesize=arrList.size();
				// Fills page 1 directly rather than through BindPage; after the clamp above,
				// pagesize never exceeds arrList.size().
				for(int i=0;i<pagesize;i++){
					arrListPage.add(arrList.get(i));
				}
				if(array!=null){
					adMaLike = new MyAdapter(Like.this);
				}
				gvGvLike.setAdapter(adMaLike);
				mProgressDlg.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Starts the Umeng analytics session for this screen; onPause below ends it.
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
}
