/*
 * Shows one page of comments for an article or other source passed in through the launching
 * intent, and lets the user page through them, reply to a comment or post a new one. Each page
 * load runs as a MyTask, which fetches from CommentBLL off the UI thread, then stores the result
 * in the shared array field and rebuilds MyAdapter, which reads that array for every row. Posting
 * or replying goes through CommentPost; when it returns OK, the count sent back to the caller
 * grows by one and the current page is fetched again. The new comment is placed first on page 1 by
 * the following fetch.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.CommentBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.AsyncImageLoader.ImageCallback;
import com.wellalin.lezhi.utils.GetTime;
import com.umeng.analytics.MobclickAgent;

public class Comment extends Activity {

	/**
	 * Number of comments posted from this screen during its lifetime; it starts at 0 and is
	 * returned to the caller as "commentCount".
	 */
	private int nComment;
	
	private ImageButton ibtnPrePageComment;
	private ImageButton ibtnNextPageComment;
	
	private ListView lvListviewComment;
	private TextView tvTitle;
	private TextView tvSummary;
	
	private final static int FROM_COMMENT = 1;
    private final static int FROM_LOGIN = 2;
	
	/**
	 * Rows of the page currently on screen. MyTask replaces it on the UI thread, and the adapter
	 * and the reply listeners read it by row position.
	 */
	private volatile JSONArray array;
	/**
	 * Page number the screen is on, starting at 1. The paging buttons change it before a fetch,
	 * and an empty or failed fetch moves it back by one.
	 */
	private int page ; 
    /**
     * Holds the id of the last comment whose reply button was tapped, and stays 0 until then.
     */
    private long cid ;
	private MyAdapter adapter;
	private ProgressDialog mProgressDlg;
	/**
	 * JSON of the last posted comment. The next fetch replaces index 0 of page 1 with it and
	 * clears it.
	 */
	private String postedCommentJson;
    private long sourceId;
    private String title;
    private String summary;
    private String url;
    
	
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.comment);
		page = 1;
		// A missing sourceId reads as 0; the toast below warns about it, but the first page is
		// still requested with id 0.
		sourceId = getIntent().getLongExtra("sourceId", 0);
		title = getIntent().getStringExtra("title");
		summary = getIntent().getStringExtra("summary");
		url = getIntent().getStringExtra("url");
		Log.d("online", "sourceId"+sourceId + " title:"+title + " summary:"+summary);

		
		if(sourceId == 0)
		{
			Toast.makeText(this, getString(R.string.comment_no_source_id), Toast.LENGTH_SHORT).show();
		}
		
		
		lvListviewComment = (ListView)findViewById(R.id.lv_listview_Comment);
		//评论中的文章标题
		tvTitle = (TextView) findViewById(R.id.tv_article_title_Comment);
		tvSummary = (TextView) findViewById(R.id.tv_fromIcon_Comment);
		
		
		//标记,是否需要限制title的长度
		if(title.length()>10)title = title.substring(0, 10);
		tvTitle.setText(title+"...");
		if(summary.length()>30)summary = summary.substring(0, 29);
		tvSummary.setText(summary+"...");
		
		//添加事件
		//返回按钮
		ImageButton ibtnFanhuiComment = (ImageButton)findViewById(R.id.ibtn_fanhui_Comment);
		ibtnFanhuiComment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
					finish();
			}	
		});
		ibtnPrePageComment = (ImageButton)findViewById(R.id.ibtn_prePage_Comment);
		ibtnNextPageComment = (ImageButton)findViewById(R.id.ibtn_nextPage_Comment);
		ibtnPrePageComment.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// No lower bound is checked here; onPostExecute disables this button once page 1
				// is showing. Apart from this line, nothing enables the next-page button again
				// after a short page has disabled it.
				page--;
				Log.d("Comment","page--:" + page);
				ibtnNextPageComment.setEnabled(true);
				//run thread-->get request
				new MyTask(page,sourceId).execute();
				
			}	
		});
        ibtnNextPageComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps forward before fetching; if the new page comes back empty, onPostExecute
				// steps page back again.
				page ++;
				new MyTask(page,sourceId).execute();
			}
		});
		Button btCommentComment = (Button)findViewById(R.id.bt_comment_Comment);
		btCommentComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A positive user id counts as logged in. Without one, the login screen opens
				// first, and onActivityResult opens the post screen if the login succeeded.
				Long lezhiUID = UserInfo.getLezhiUserId(getApplication());
				if(lezhiUID != null && lezhiUID >0){
					startActivityForResult(buildPostCommentIntent(),FROM_COMMENT);
				}
				else{
					Intent i = new Intent(getApplication(), Login.class);
					startActivityForResult(i,FROM_LOGIN);
				}
			    Log.d("online", "cid:" + cid + "id:" + sourceId);
			}
		});
		
		new MyTask(page,sourceId).execute();
	} 
	
	@Override  
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		if(requestCode == FROM_COMMENT){
			if(resultCode == Activity.RESULT_OK){
				// The result intent is set again on each successful post, so after two posts the
				// caller receives commentCount 2.
				nComment += 1;
				Intent i = new Intent();
				i.putExtra("commentCount", nComment);
				setResult(Activity.RESULT_OK, i); 
				postedCommentJson = data.getExtras().getString("common_json");
				Log.d("onActivityResult", "ok" + postedCommentJson);
				try {
					if(!TextUtils.isEmpty(postedCommentJson)){
						// The reload below replaces array. postedCommentJson stays set until that fetch,
						// which puts the new comment first on page 1.
						array.add(postedCommentJson);
					}
					new MyTask(page, sourceId).execute();
					Log.d("onActivityResult--MyTask","ok");
				} catch (JSONException e) {
					Log.d("Comment", e.toString());
				}
			}else if(resultCode == Activity.RESULT_CANCELED){
				if(resultCode == Activity.RESULT_CANCELED){
					Toast.makeText(this, getString(R.string.comment_cancel_comment), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == FROM_LOGIN){
            Long lezhiUID = UserInfo.getLezhiUserId(getApplication());
            if (lezhiUID != null && lezhiUID > 0)
            	startActivityForResult(buildPostCommentIntent(), FROM_COMMENT);
        }
	}
	
	/**
	 * Builds the request for a new top-level comment. cid 0 makes CommentPost take its non-reply
	 * branch, and no "comment" extra is sent, so the editor opens empty.
	 */
	private Intent buildPostCommentIntent() {
        Intent intent = new Intent(this, CommentPost.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", sourceId);
        bundle.putLong("cid", 0);
        bundle.putString("title", title);
        bundle.putString("url", url);

        intent.putExtras(bundle);
        return intent;
    }


	public void gotoUserHomePage(int position){
	}
		
		
		/**
		 * Fetches one page and shows it. page and sourceId are copied at construction, so a later
		 * change to the activity's fields does not affect a running task. Its callbacks run on the
		 * UI thread and update the buttons and the shared dialog.
		 */
		private class MyTask extends AsyncTask<Object, Object, JSONArray>{
			private int page;
			private long sourceId; 
			
			public MyTask(int pageNo, long articleId){
				this.page = pageNo;
				this.sourceId = articleId;
			}
			
			@Override
			protected void onPreExecute() {
				// Each task replaces the shared dialog reference; a cancelable dialog lets the
				// user dismiss it while the fetch continues.
				mProgressDlg = ProgressDialog.show(Comment.this, getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_content),true);
				mProgressDlg.setCancelable(true);
			}

			@Override
			protected JSONArray doInBackground(Object... params) {
				try{
					JSONArray array = CommentBLL.Instance().returnJsonArrayDefault(page,sourceId);
					// 新发表的评论只在发表后的这次刷新中、且只在第一页放到最前
					if(page == 1 && !TextUtils.isEmpty(postedCommentJson)){
						Log.d("Comment", "join");
						JSONObject jso = JSON.parseObject(postedCommentJson);
						array.set(0, jso);
					}
					// Runs only after a fetch returned without an exception, on any page, so a
					// failed fetch leaves the posted comment pending for the next one.
					postedCommentJson = null;
					return array;
				}catch(NullOrEmptyException e){
		    		Log.d("Comment", "Comment NullOrEmptyException:"+e.toString());
		    	}catch(Exception e){
		    		Log.d("Comment", "Comment Exception:"+e.toString());
		    	}
				return null;
			}
			
			@Override
		    protected void onPostExecute(JSONArray result) {
				Log.d("Comment", "result1111111111:" + result);
				if(result != null && result.size()>0){
					array = result;
					adapter = new MyAdapter(Comment.this);
					lvListviewComment.setAdapter(adapter);
					// Uses the task's own page number. A full page of 20 or more leaves the next
					// button as it was, while a shorter page disables it.
					if(page == 1){
						ibtnPrePageComment.setEnabled(false);
					}else{
						ibtnPrePageComment.setEnabled(true);
					}
					if(result.size() < 20 ){
						ibtnNextPageComment.setEnabled(false);
					}
				}else{
					// Empty or failed: the screen's page steps back, the list is cleared and both
					// paging buttons are disabled.
					Comment.this.page--;
					try {				
							array = new JSONArray();
							adapter = new MyAdapter(Comment.this);
							lvListviewComment.setAdapter(adapter);
						    ibtnNextPageComment.setEnabled(false);
						    ibtnPrePageComment.setEnabled(false);
					} catch (NullOrEmptyException e) {
						Log.e("Comment", "NullOrEmptyException" ,e);
					}
				}
				mProgressDlg.dismiss();
			}
			
			
			@Override
			protected void onCancelled() {
				mProgressDlg.dismiss();
				super.onCancelled();
			}

		}
	
	//写一个内部类,是标准listview的写法
	public class MyAdapter extends BaseAdapter {
		private Context context;
		public MyAdapter(Context context){
			this.context = context;
		}
		//生成多少行
		@Override
		public int getCount() {
			// Row count follows the shared array, so setting a new adapter after array changes
			// makes the list reflect the latest fetch.
			return array==null?0:array.size();
		}
		
		//依据编号来得到每一个对象
		@Override
		public Object getItem(int arg0) {
			// Returns the position itself rather than the JSON row; getView reads array directly.
			return arg0;
		}
		//每一项的编号
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.commentitem, null);
				holder.ivIconItemComment = (ImageView)convertView.findViewById(R.id.iv_iconItem_Comment);
				holder.tvUserNameItemComment = (TextView)convertView.findViewById(R.id.tv_userNameItem_Comment);
				holder.tvContentItemComment = (TextView)convertView.findViewById(R.id.tv_contentItem_Comment);
				holder.tvTimeItemComment = (TextView)convertView.findViewById(R.id.tv_timeItem_Comment);
				holder.huifu = (Button)convertView.findViewById(R.id.huifu);
				convertView.setTag(holder);
			}
			//当自带的view不为空时,直接通过改造后的xml来得到每一个自定义的组件.
			else{
				holder = (ViewHolder)convertView.getTag(); 
			}
			// Rows are recycled, so a new listener is attached on every bind to capture the
			// current position. Tapping reply stores the row's id in cid and opens CommentPost
			// with the text prefilled as "//@name:content" and that cid, which selects the reply
			// call there.
			holder.huifu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Comment.this,   
							CommentPost.class);  
					Bundle bundle = new Bundle();  
					//首先,还是得把取出来的comment中的内容取回来,这个比较麻烦,数据要一管一管的来
					
					String content = "", userName = "";
					// If a field is missing, the error is logged and the defaults are used: empty
					// name and text, and cid keeps its previous value.
					try {
						content = array.getJSONObject(position).getString("text");
						cid =  array.getJSONObject(position).getLong("id");
						userName = array.getJSONObject(position).getJSONObject("user").getString("name");
						Log.d("online", "content:" + content + "cid:" + cid + " json array:" + array.toString());
					} catch (JSONException e1) {
						Log.d("Comment", e1.toString());
					}
					bundle.putString("comment", "//@" + userName + ":" + content);
					bundle.putLong("id", sourceId);
					bundle.putLong("cid", cid);

					intent.putExtras(bundle);  
					startActivityForResult(intent,FROM_COMMENT);  
				}
			});
			try {
				holder.tvUserNameItemComment.setText(array.getJSONObject(position).getJSONObject("user").getString("name"));
				String content = array.getJSONObject(position).getString("text");			
				holder.tvContentItemComment.setText(content);
				String createAt  = GetTime.getTime(array.getJSONObject(position).getLong("createdAt"));
				holder.tvTimeItemComment.setText(createAt);
				String imageUrl = array.getJSONObject(position).getJSONObject("user").getString("profileImageUrl");
				long userid = array.getJSONObject(position).getJSONObject("user").getLong("id");
				ImageView imageView = holder.ivIconItemComment;
				// Tags the image view with its position so the asynchronous callback can find the
				// view still showing that row. If the row has scrolled off or been reused,
				// findViewWithTag returns null and the image is dropped.
				imageView.setTag(Integer.valueOf(position));
				Log.d("position set", ":" + position);
				// The profile URL is compared with the literal string "null", and in that case no
				// image is loaded.
				if(!"null".equals(imageUrl)){
					// Returns the drawable at once when the loader already has it; otherwise the
					// default avatar is shown until imageLoaded arrives. The user id names the
					// cached file under "user_head/".
					Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(imageUrl,
							Integer.valueOf(position), "user_head/", String.valueOf(userid), new ImageCallback() {
						
						public void imageLoaded(Drawable imageDrawable, Integer position) {
							ImageView imageViewByTag = (ImageView) lvListviewComment.findViewWithTag(position);
							Log.d("position get", ":" + position);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
					if (cachedImage == null) {
						imageView.setImageResource(R.drawable.touxiangdefault);
					} else {
						imageView.setImageDrawable(cachedImage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		

	}
	
	//减少findViewById 的次数
	public final class ViewHolder{
		protected Button huifu;
		protected ImageView ivIconItemComment;		
		protected TextView tvUserNameItemComment;
		protected TextView tvContentItemComment;
		protected TextView tvTimeItemComment;
		protected ImageButton ibtnPrePageComment;
		protected ImageButton ibtnNextPageComment;
	}
}
