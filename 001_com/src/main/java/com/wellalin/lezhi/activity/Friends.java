/*
 * Shows the friends of the user whose id arrives in the launching intent, as a paged grid with
 * tappable cells. MyTask fetches the list off the UI thread through FriendsBLL. Its onPostExecute
 * turns each JSON entry into a map of icon URL, name and id, and collects the maps in arrList. The
 * grid shows only arrListPage, the slice for pageindex, which MyAdapter reads straight from the
 * field. The previous and next buttons ask checkButton before BindPage rebuilds that slice.
 * Tapping a cell opens PersonNews for that friend.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.wellalin.lezhi.business.FriendsBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class Friends extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Activity-wide holder used only for the four header and paging buttons; MyAdapter keeps its
	 * own holders for the cells.
	 */
	private ViewHolder holder = new ViewHolder();
	private GridView gvGvFriends;
	
		
	/**
	 * Friends on the current page; replacing this list and re-setting the adapter is how the grid
	 * changes pages.
	 */
	private ArrayList<HashMap<String, Object>> arrListPage = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> arrList = new ArrayList<HashMap<String, Object>>();
	
	private MyAdapter adMaFriends;
	/**
	 * Set by the background task only when the reply is non-empty, so it stays 0 for a missing or
	 * empty reply.
	 */
	private int arrayLenth;
	/**
	 * One-based; getView also uses it to turn a cell position into an arrList index.
	 */
	private int pageindex = 1;
	private int pagesize = 5;
	
	private Long idIntent;
		
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute.
	 */
	private JSONArray array = new JSONArray();
	private ProgressDialog mProgressDlg;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends);
       
        holder.ibtnFanhuiFriends = (ImageButton) findViewById(R.id.ibtn_fanhui_Friends);
        holder.ibtnReturnFriends = (ImageButton) findViewById(R.id.ibtn_return_Friends);
        holder.ibtnFanhuiFriends.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		Friends.this.finish();
        	}
        });
        holder.ibtnReturnFriends.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Hosted inside Main, the host swaps its content to Navigation; launched on its
				// own, the activity just closes.
				if (getParent() instanceof Main)
					((Main)getParent()).changeContent(Navigation.class);
				else
					finish();
			}
        });
        
                
        Intent intent = getIntent();
        // The launching intent must carry extras; a missing "id" key reads as 0.
        idIntent = intent.getExtras().getLong("id");
        
        // onPostExecute runs on the UI thread only after onCreate returns, so gvGvFriends is
        // already assigned when the task result arrives.
        new MyTask(idIntent).execute();
        
        holder.ibtnPrePageFriends = (ImageButton) findViewById(R.id.ibtn_prePage_Friends);
        holder.ibtnNextPageFriends = (ImageButton) findViewById(R.id.ibtn_nextPage_Friends);

        holder.ibtnPrePageFriends.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(checkButton(pageindex-1)){
					Log.d("Friends", "Friends size is " + arrList.size());
					pageindex--;
					BindPage(pageindex);
				}				
			}
		});
        
        holder.ibtnNextPageFriends.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(checkButton(pageindex+1)){
					pageindex++;
					BindPage(pageindex);				
				}
			}
		});
                      	
    	gvGvFriends = (GridView) findViewById(R.id.gv_gv_Friends);
    	gvGvFriends.setOnItemClickListener(this);
    }
    
   
        
    /**
     * Returns whether page can be shown and updates the enabled state of the paging buttons. An
     * empty list returns false without a toast.
     */
    public boolean checkButton(int page){
		
	    if(arrList.size() != 0){
			// number of pages
			// Ceiling division gives the page count. For example, 11 friends with a page size of 5
			// gives (10)/5+1 = 3.
			int pageCount = (arrList.size()-1)/pagesize + 1;				
				
			// The buttons only step by one, so 0 and pageCount+1 are the only out-of-range targets. The
			// button in that direction is disabled and a toast is shown. Any in-range move
			// re-enables both buttons.
			if(page == 0){
				holder.ibtnPrePageFriends.setEnabled(false);				
				Toast.makeText(this, R.string.str_ibtn_firstpage, Toast.LENGTH_SHORT).show();
				return false;
			}else if(page == pageCount + 1){
				holder.ibtnNextPageFriends.setEnabled(false);				
				Toast.makeText(this, R.string.str_ibtn_lastpage, Toast.LENGTH_SHORT).show();
				return false;
			}else{
				holder.ibtnPrePageFriends.setEnabled(true);
				holder.ibtnNextPageFriends.setEnabled(true);
				return true;
			}
		}else{
			return false;
		}
	}
    
    
    /**
     * Slices arrList for a one-based page. For example, page 3 with 11 friends and a page size of
     * 5 gives from 10 and to 14, which is clamped to 10, so one friend is shown.
     */
    void BindPage(int page){
			
		
		int from =  (page-1)*pagesize;
		int to =  (page-1)*pagesize + pagesize - 1;
		if(to >= arrList.size()){			
			to = arrList.size()-1;			
		}
		
		arrListPage = new ArrayList<HashMap<String, Object>>();
		for(int i = from; i<=to; i++){
			arrListPage.add(arrList.get(i));			
		}
		// adMaFriends is non-null here because paging needs a non-empty arrList, and then
		// onPostExecute created it. Setting it again makes the grid re-read the new slice.
		gvGvFriends.setAdapter(adMaFriends);
	}
    
	private class MyAdapter extends BaseAdapter{
    	
    	private Context context;
    	    	
    	MyAdapter(Context c){
    		context = c;
    	}
    	
    	@Override
    	public int getCount() {
    		// Both branches return the size of the current slice.
    		return arrListPage.size()!=0 ? arrListPage.size() : 0;
    	}

    	@Override
    	public Object getItem(int position) {
    		// onItemClick reads arrListPage by position, so neither getItem nor getItemId is used
    		// for lookups.
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// A fresh holder is filled for new views; for recycled views it is swapped for the one
    		// stored in the tag.
    		ViewHolder holder = new ViewHolder();
    		
    		if(convertView == null){
    			
    			convertView = LayoutInflater.from(context).inflate(R.layout.friendsitem, null);
    			
    			holder.ivUserIconItemFriends = (ImageView) convertView.findViewById(R.id.iv_userIconItem_Friends);
    			holder.tvUserNameItemFriends = (TextView) convertView.findViewById(R.id.tv_userNameItem_Friends);
    			convertView.setTag(holder);
    		}else{
    			
    			holder = (ViewHolder)convertView.getTag();
    		}
    		 
    		// Stored as a Long by onPostExecute; its string form is passed to the image loader.
    		Long useridLong = (Long) arrListPage.get(position).get("userIdItem");
    		Log.d("Friends", "userid" + useridLong);
    		
    		// A name or URL missing from the reply is null here: no name, default avatar.
    		holder.tvUserNameItemFriends.setText((String) arrListPage.get(position).get("userNameItem"));
    		
       		String urlString = (String) arrListPage.get(position).get("userIconItem");
       		// The tag, the friend's index in arrList, lets the load callback find this ImageView
       		// later. A recycled view, or the same cell on another page, carries another index.
       		Integer index = Integer.valueOf((pageindex-1)*pagesize + position);
       		holder.ivUserIconItemFriends.setTag(index);
       		Log.d("position", "position="+position);
       		       		
       		// Only an icon URL equal to the text "null" skips the loader.
       		if(!"null".equals(urlString)){
           					
    			// A drawable returned at once is shown straight away. On null, the default avatar
    			// shows until the callback supplies the image.
    			Drawable cacheImage = AsyncImageLoader.getInstance().loadDrawable(urlString, index, 
    					"user_head/", useridLong.toString(), new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, Integer position) {
						// If the cell with this index has scrolled away or now shows another page,
						// the lookup returns null and the image is dropped.
						ImageView imageViewByTag = (ImageView) gvGvFriends.findViewWithTag(position);
						Log.d("position get" , ":" + position);
						if(imageViewByTag != null){
							imageViewByTag.setImageDrawable(imageDrawable);
			
        				}
    				}
		        });
    		
		        if(cacheImage == null){
    				holder.ivUserIconItemFriends.setImageResource(R.drawable.touxiangdefault);
    			}else{
    		
    				holder.ivUserIconItemFriends.setImageDrawable(cacheImage);
    			}
       		}
    		    			
    		return convertView;
    	}    	
    }   
   
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the current page slice, not the whole friend list.
		long userid = (Long)arrListPage.get(position).get("userIdItem");
		Log.d("Friends", "item was clicked");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The friend's id goes to PersonNews under the key "userid".
		bundle.putLong("userid", userid);
		Log.d("Friends", "userid:" + userid);
		intent.putExtras(bundle);
		intent.setClass(Friends.this, PersonNews.class);
		startActivity(intent);
		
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
	
	private final class ViewHolder {

		protected ImageButton ibtnFanhuiFriends;
		protected ImageButton ibtnReturnFriends;
		
		protected ImageButton ibtnPrePageFriends;
		protected ImageButton ibtnNextPageFriends;
    	
    	protected TextView tvUserNameItemFriends;
    	protected ImageView ivUserIconItemFriends;    	
    }
	
    /**
     * Loads the friend list for one user id, with a modal progress dialog shown while it runs.
     */
    private class MyTask extends AsyncTask<Object, Object, JSONArray>{

    	private Long id;
    	
    	public MyTask(Long id) {
    		this.id = id;
		}
    	
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the fetch; both branches of onPostExecute dismiss it.
			mProgressDlg = ProgressDialog.show(Friends.this, getString(R.string.friends_dialog_title),getString(R.string.friends_dialog_message), true);
		}

		@Override
		protected JSONArray doInBackground(Object... params) {
			try {
				// If NullOrEmptyException is thrown, array keeps its earlier value. On the first
				// run that is an empty JSONArray, so onPostExecute gets a non-null array with
				// arrayLenth 0 and shows nothing.
				array = FriendsBLL.Instance().returnJsonArrayDefault(id);
				
				if(array!= null && !array.isEmpty()){
					arrayLenth = array.size();
				}
			} catch (NullOrEmptyException e) {
				e.printStackTrace();
			}
						
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray arrayStrings) {
			// Null only when FriendsBLL itself returned null.
			if(arrayStrings == null){
				mProgressDlg.dismiss();
				
				Log.d("Friends", "result is empty!");
			}else{
				
				for(int i = 0; i< arrayLenth; i++){
				
					HashMap<String, Object> map = new HashMap<String, Object>();
					
					// A JSONException on any of the three keys drops that friend, since the map is
					// added only after all three puts succeed.
					try {
						
						map.put("userIconItem", array.getJSONObject(i).getString("profileImageUrl"));
						map.put("userNameItem", array.getJSONObject(i).getString("name"));
						map.put("userIdItem", array.getJSONObject(i).getLong("id"));
						
						arrList.add(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// When fewer friends arrive than one page holds, the page size shrinks to the
				// friend count and stays that way for all later paging. For example, 3 friends
				// gives a page size of 3 and a single page. If it drops to 0, arrList is empty, so
				// checkButton returns before dividing by it. Skipped friends are not counted.
				if(pagesize > arrList.size())
					pagesize = arrList.size();
				
				// The first page is filled here directly rather than through BindPage, which needs
				// the adapter that is created below.
				for(int j=0; j < pagesize; j++){
						
						arrListPage.add(arrList.get(j));
				}
				
			
				// With no friends the grid gets no adapter and stays empty.
				if(!(arrListPage.size() == 0)){
					
					adMaFriends = new MyAdapter(Friends.this);
            		    		
    	        	gvGvFriends.setAdapter(adMaFriends);       	        	
            	}
				
				mProgressDlg.dismiss();
  
			}
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
    }

}
