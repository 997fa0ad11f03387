/*
 * Shows the signed-in user's friend feed as a list. Each row is one friend, with avatar, name,
 * time and shortened content lines. MyTask fetches the first page in the background with the
 * access token from LezhiApplication, then builds MyAdapter over the shared array field. MyTaskAdd
 * fetches a following page and appends it to that same array on the UI thread before refreshing
 * the adapter. More pages load either by scrolling to the bottom, when auto-load is on, or by
 * tapping the "more" footer; isDataExist and feedsLenth decide whether another page may be
 * requested.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.wellalin.lezhi.business.FriendsNewsBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.GetTime;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

public class FriendsNews extends Activity{
	private LezhiApplication application;
	private String accessToken;
	private ListView lvListviewFriendsNews;
	private ProgressDialog mProgressDlg;
	private String accessTokenSecret;
	/**
	 * All feed entries loaded so far, read by the adapter and by redirect; each entry is read for
	 * a "user" object (id, name, profileImageUrl), "createdAt" and a "content" array whose items
	 * carry "fid" and "text".
	 */
	private JSONArray array;
	private JSONArray contentArray;
	private MyAdapter adapter;
	private boolean isAutoLoad;
	private JSONArray arrayadd;
	private View footView;
	/**
	 * Index of the last visible row, updated on every scroll and restored after a page is
	 * appended.
	 */
	private int location;
	/**
	 * Gate for auto-loading: cleared as soon as a load starts and set again only when the new page
	 * looks full.
	 */
	private Boolean isDataExist = true;
    private ProgressBar pb;
    /**
     * Number of content items in the most recent page; 20 is treated as a full page, meaning more
     * may follow.
     */
    private int feedsLenth;
	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendsnews);
		
		application = ((LezhiApplication) getApplication());
		accessToken =application.getAccessToken();      // 从全局数据读取accesstoken

		Log.d("FriendsNews" , "FriendsNews read accessToken: "+(accessToken != null)+ "  accessTokenSecret: "+ (accessTokenSecret != null));
		

		lvListviewFriendsNews = (ListView) findViewById(R.id.lv_listview_FriendsNews);
		ImageButton ibtnReturnFriendsNews = (ImageButton) findViewById(R.id.ibtn_return_FriendsNews);
		ImageButton ibtnRefreshFriendsNews = (ImageButton) findViewById(R.id.ibtn_refresh_FriendsNews);
		ibtnReturnFriendsNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // When hosted inside Main, the back button swaps Main's content to Navigation
                // instead of finishing, since finishing would leave the host without this screen's
                // replacement.
                if (getParent() instanceof Main)
                    ((Main)getParent()).changeContent(Navigation.class);
                else
                    finish();
			}
		});

		ibtnRefreshFriendsNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh relaunches this activity with CLEAR_TOP; with the default launch mode
				// the current instance is finished and recreated, so onCreate runs MyTask again
				// from an empty list.
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.setClass(FriendsNews.this, FriendsNews.class);
			    startActivity(intent);
				
			}
		});			
		MyTask task = new MyTask();
	    task.execute();	
	    
	    // Read once here; it selects both the paging trigger (scroll versus footer tap) and the
	    // progress UI the tasks show.
	    isAutoLoad = SystemInfo.isAutoLoadMore(this);
		
	    // Footer is only inflated here; MyTask attaches it later, and only in manual mode with a
	    // full first page.
	    footView = LayoutInflater.from(this).inflate(R.layout.more, null);
		RelativeLayout rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);
		rlRlMore.setOnClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View v) {
				   new MyTaskAdd().execute();
			}
			
		});
		pb = (ProgressBar) footView.findViewById(R.id.pb);	
		
		pb.setVisibility(View.GONE);
		
		lvListviewFriendsNews.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// Fires only when scrolling stops with the final row visible; clearing isDataExist
				// right after starting the task stops further idle events from launching a second
				// load before the first one finishes.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && isAutoLoad && (view.getLastVisiblePosition() == (view.getCount() - 1))&&isDataExist) {
					new MyTaskAdd().execute();
					isDataExist = false;
                }
			}
			
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
				// For example, firstVisibleItem 5 with 8 visible rows stores 12.
				location = firstVisibleItem + visibleItemCount-1;	
				

            }
			
		});
		lvListviewFriendsNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The flag is set before leaving for PersonNews; its reader is elsewhere in the
				// application.
				application.setFlag(true);
			    redirect(position,0);
			}
			
		});
	}

	
    public void redirect(int position,int x){//1:点击头像,0:点击除头像之外content，需要进入最新动态页面
    	String fidmax = null;
        try {
        	Log.d("FriendsNews","array_FriendsNew:"+array);
        	long userid =   array.getJSONObject(position).getJSONObject("user").getLong("id");
        	JSONArray jsarray =  array.getJSONObject(position).getJSONArray("content");
        	ArrayList<Integer> arrlist = new ArrayList<Integer>();
        	// fid values arrive as strings and are parsed to integers so the sort below is
        	// numeric, not lexical.
        	for(int i = 0; i <jsarray.size();i++){
        		String str = jsarray.getJSONObject(i).getString("fid");
        		arrlist.add(Integer.parseInt(str));
         	}
        	Log.d("FriendsNews","arrlist_FriendsNew:"+arrlist);
        	// Sorting ascending puts the largest fid last; for fids "12", "5", "30" the list
        	// becomes [5, 12, 30] and fidmax is "30".
        	Collections.sort(arrlist);
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();    
    		bundle.putLong("userid", userid);
			// With x of 0 the content array needs at least one entry, because the maximum is read
			// from the end of the sorted list.
			if(x==0){//点击除头像	以外content，需要显示最新动态内容
        	fidmax = arrlist.get(arrlist.size()-1).toString();
        	bundle.putString("fidmax", fidmax);
        	Log.d("FriendsNews","arrlist_Max22222_FriendsNew:"+arrlist.get(arrlist.size()-1).toString());
			}
        	Log.d("FriendsNews", "userid:"+userid + "fidmax:"+fidmax);
        	intent.putExtras(bundle);
			intent.setClass(FriendsNews.this, PersonNews.class);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}  	
    }
    
    
    protected void onStart() {
		super.onStart();
		Log.d("FriendsNews", "FriendsNewsonStart");
	};
	protected void onRestart() {
		super.onRestart();
		Log.d("FriendsNews", "FriendsNewsonRestart");
	};
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};
	protected void onStop() {
		super.onStop();
		Log.d("FriendsNews", "FriendsNewsonStop");
	};
    protected void onDestroy() {
    	super.onDestroy();
		Log.d("FriendsNews", "FriendsNewsonDestroy");
    };
    
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		protected ImageView ivIconItemFriendsNews;
		protected TextView tvUserNameItemFriendsNews;
		protected TextView tvContentItemFriendsNews;
		protected TextView tvTimeItemFriendsNews;
	}
    private class MyAdapter extends BaseAdapter{
    	private Context context;	
		public MyAdapter(Context context)
		{
			this.context=context;
		}
	

		public int getCount() {
			// array stays null until MyTask succeeds, so the count falls back to 0.
			return array == null ? 0 : array.size();
		}


		public Object getItem(int position) {
			return position;
		}


		public long getItemId(int position) {
			return position;
		}


		public View getView(final int position, View convertView, ViewGroup parent) {		
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.friendsnewsitem, null);
			    holder.ivIconItemFriendsNews = (ImageView) convertView.findViewById(R.id.iv_iconItem_FriendsNews);
   			    holder.tvUserNameItemFriendsNews = (TextView) convertView.findViewById(R.id.tv_userNameItem_FriendsNews);
   			    holder.tvContentItemFriendsNews = (TextView) convertView.findViewById(R.id.tv_contentItem_FriendsNews);
   			    holder.tvTimeItemFriendsNews = (TextView) convertView.findViewById(R.id.tv_timeItem_FriendsNews); 
			    convertView.setTag(holder);
			} else {		
				holder = (ViewHolder) convertView.getTag();
			}	
			
			// The listener is replaced on every bind, including recycled rows, so the click always
			// uses the current position.
			holder.ivIconItemFriendsNews.setOnClickListener(new View.OnClickListener() {  // 头像跳转到	PersonNews		
				@Override
				public void onClick(View v) {	
					redirect(position,1);
				}
				
			});			
			
			try {
				
				holder.tvUserNameItemFriendsNews.setText(array.getJSONObject(position).getJSONObject("user").getString("name"));
				String imageUrl = array.getJSONObject(position).getJSONObject("user").getString("profileImageUrl");
				Log.d("service2", "imageUrl="+imageUrl);
				Integer userid = array.getJSONObject(position).getJSONObject("user").getInteger("id");
				ImageView imageView = holder.ivIconItemFriendsNews;								
				// Tagging the ImageView with its position lets the async callback find the row
				// still showing that position; if the row has since been recycled for another
				// position, findViewWithTag returns null and the image is dropped.
				imageView.setTag(position);
				Log.d("service2", ":"+position);
				Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(imageUrl, position,"user_head/", userid.toString(),new AsyncImageLoader.ImageCallback() {
					                public void imageLoaded(Drawable imageDrawable,
					                        Integer position) {
					               	    ImageView imageViewByTag =   (ImageView) lvListviewFriendsNews.findViewWithTag(position);    
					               	    Log.d("service2", ":"+position+"imageViewByTag:"+imageViewByTag);
					               	    if (imageViewByTag != null) {
					               	    	Log.d("service2", "imageDrawable_FriendsNews");
					               	    	imageViewByTag.setImageDrawable(imageDrawable);
					               	    }
					               	}
					           });   
				
				// A null return means the image is not cached yet; the placeholder shows until the
				// callback sets the loaded drawable.
				if (cachedImage == null) {
					imageView.setImageResource(R.drawable.touxiangdefault);

				} else {
					imageView.setImageDrawable(cachedImage);
				}
				String createdAt = GetTime.getTime(array.getJSONObject(position).getLong("createdAt"));
							
			     holder.tvTimeItemFriendsNews.setText(createdAt);	     
				 // contentArray is a field, overwritten by each row bound.
				 contentArray = array.getJSONObject(position).getJSONArray("content");	 		
				 String content = "";
			     for(int i = 0;i<contentArray.size();i++){
				     String str = contentArray.getJSONObject(i).getString("text");
			         // Each text is cut to 13 characters plus an ellipsis, so a 20-character text
			         // shows its first 13; items are joined by newlines with none after the last.
			         if(str.length()>13){
					    str = str.substring(0,13)+"···";
				    }
			        if(i<contentArray.size()-1){
				        str = str + "\n";
			       }
			        content += str;	
			      }
			      holder.tvContentItemFriendsNews.setText(content);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			return convertView;			
		}		
    }
	private class MyTaskAdd extends AsyncTask<Object, Object, JSONArray> {
		protected void onPreExecute() {
			// Auto mode shows a modal dialog, while manual mode shows the footer's spinner;
			// onPostExecute undoes whichever was chosen.
			if(isAutoLoad == true){
				mProgressDlg = ProgressDialog.show(FriendsNews.this, "提示","正在加载数据，请稍后...", true);
														
				mProgressDlg.setCancelable(true);
			}else{
				pb.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected JSONArray doInBackground(Object... params) {
			try {
				// Result goes to arrayadd only; array is left untouched until onPostExecute runs
				// on the UI thread.
				arrayadd =  FriendsNewsBLL.Instance().returnJsonArrayBefore(accessToken, accessToken);
				// feedsLenth counts the content entries of the new page.
				feedsLenth = 0;
				for(int i = 0;i<arrayadd.size();i++){
					feedsLenth +=arrayadd.getJSONObject(i).getJSONArray("content").size();
				}
				Log.d("FriendsNews", "FriendsNews feedsLenth:" + feedsLenth);
			
			}catch (NullOrEmptyException e) {
				arrayadd = null;			
			}catch (Exception e) {				
				e.printStackTrace();
			} 
			
			return arrayadd;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			// End of feed: the footer is removed and isDataExist stays false, so neither trigger
			// loads again.
			if(result == null||result.size()==0){
				Toast.makeText(FriendsNews.this, "没有更多数据", Toast.LENGTH_SHORT).show();
				isDataExist = false;
				lvListviewFriendsNews.removeFooterView(footView);
			}else{
				// appended here, on the UI thread, so the list never sees its adapter change unnotified
				for (int i = 0; i < arrayadd.size(); i++) {
			   		array.add(arrayadd.get(i));
			    }	  
			    adapter.notifyDataSetChanged(); // 重新刷新adapter
				// Keeps the viewport on the row that was last visible instead of jumping back to
				// the top.
				lvListviewFriendsNews.setSelection(location);
				
		      // A page with fewer than 20 content items is taken as the last one; exactly 20 or
		      // more re-enables loading.
		      if(feedsLenth < 20){
				  isDataExist = false;
				  lvListviewFriendsNews.removeFooterView(footView);
				  Toast.makeText(FriendsNews.this, "没有更多数据", Toast.LENGTH_SHORT).show();				
			   }else{
				  isDataExist = true;
			   }						
			}		
			if(isAutoLoad == true){
				mProgressDlg.dismiss();
			}else{
				pb.setVisibility(View.GONE);
			}
			
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	private class MyTask extends AsyncTask<Object, Object, JSONArray> {
		protected void onPreExecute() {
			
			mProgressDlg = ProgressDialog.show(FriendsNews.this, getString(R.string.friends_news_dialog_title), getString(R.string.friends_news_dialog_loading), true);
														
			mProgressDlg.setCancelable(true);
		}
		
		@Override
		protected JSONArray doInBackground(Object... params) {
			try {			
				// Both the result and the shared array field are set here, so the adapter created
				// later reads the same data.
				array =  FriendsNewsBLL.Instance().returnJsonArrayDefault(accessToken, accessTokenSecret);				
				if(array!= null && array.size()>0){

					Log.d("FriendsNews", "FriendsNews array:" + array.toString());

					 feedsLenth = 0;
					 for(int i = 0;i<array.size();i++){
						feedsLenth +=array.getJSONObject(i).getJSONArray("content").size();
				    }					
					Log.d("FriendsNews", "FriendsNews feedsLenth:" + feedsLenth);
				}else{
					// Returning null on an empty feed makes onPostExecute show the "no news" toast
					// and skip creating the adapter.
					return null;
				}				    
				
			} catch (Exception e) {	
				Log.d("FriendsNews", "FriendsNews Exception", e);
				e.printStackTrace();
			}			
			return array;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			if(result == null||result.size()==0){
				Toast.makeText(FriendsNews.this, "暂时没有动态！", Toast.LENGTH_SHORT).show();		
			}else{
				 // Footer is added before setAdapter; the paging footer is only offered in manual
				 // mode and only when the first page holds exactly 20 content items.
				 if(!isAutoLoad && feedsLenth == 20){
					 lvListviewFriendsNews.addFooterView(footView);
					 isDataExist = true;
			   }
				// The adapter is created only once data exists, and MyTaskAdd later calls
				// notifyDataSetChanged on it.
				adapter = new MyAdapter(FriendsNews.this);
				lvListviewFriendsNews.setAdapter(adapter);
			}
			
			// Dismissed on both outcomes, since onPreExecute always shows the dialog for the first
			// load.
			mProgressDlg.dismiss();
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
