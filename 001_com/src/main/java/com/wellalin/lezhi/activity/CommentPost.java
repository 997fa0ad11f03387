/*
 * Edit screen for a new comment or a reply. It counts characters against a 140 limit, inserts
 * "@name " mentions picked in FriendListEditor, and posts the text in the background. A positive
 * cid in the launching intent selects the reply call. On success the same launching intent, with
 * the server's JSON added as "common_json", is returned with RESULT_OK, which is how Comment
 * learns about the new comment. Optionally the text is also posted to Weibo, prefixed with the
 * article title and url.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.CommentPostBLL;
import com.wellalin.lezhi.business.WeiboBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.umeng.analytics.MobclickAgent;

public class CommentPost extends Activity{
    private final static int FROM_FRIEND_LIST_EDITOR = 1;
	private ImageButton atButton;
	private EditText editText;
	private CheckBox syncToWeibo;
	private TextView textViewAlready;
	private TextView textViewRemain;
	private Button postButton;
	/**
	 * Launching intent, kept because it doubles as the result intent carrying "common_json" back
	 * to the caller.
	 */
	private Intent intent;
	private Long id;
	private Long cid;
	/**
	 * Counter texts shown on open. A prefilled reply of 20 characters changes them to "20" and
	 * "120".
	 */
	private String alreadyCount = "0";
	private String remainCount = "140";
	private String comment;
	private ProgressDialog progressDlg;
	private String url;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.comment_post);
		progressDlg = new ProgressDialog(this);
	    progressDlg.setIndeterminate(true);
		progressDlg.setCanceledOnTouchOutside(true);
    	progressDlg.setCancelable(true);
    	progressDlg.setTitle(R.string.post_message_dialog_title);
    	progressDlg.setMessage(getString(R.string.post_message_dialog_upload_message));
    	intent = getIntent();
    	id = intent.getLongExtra("id", 0);
    	url = intent.getStringExtra("url");
    	title = intent.getStringExtra("title");
    	comment = intent.getStringExtra("comment");
    	// A missing cid reads as 0, which PostCommentTask treats as a new top-level comment, not a
    	// reply.
    	cid = intent.getLongExtra("cid", 0);
    	Log.d("online", "CommentPost get cid:" + cid);


    	//处理 @
    	atButton = (ImageButton)findViewById(R.id.btn_at);
    	atButton.setClickable(true);
    	atButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View view){
    			Intent i = new Intent();
    			i.setClass(CommentPost.this, FriendListEditor.class);
    			startActivityForResult(i, FROM_FRIEND_LIST_EDITOR);
    		}
    	});
    	
    	
	   
	    //处理文字内容
	    editText = (EditText)findViewById(R.id.etComment);
	    editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
	    
	    //如果要转发的话，插入传入的评论内容
	    if (!TextUtils.isEmpty(comment)) {
            editText.setText(comment);
	    	alreadyCount = String.valueOf(comment.length());
            remainCount = String.valueOf(140 - comment.length());
            Log.d("remainCount",remainCount + "iiii");
        }

        
	    //文字输入的监视
	    editText.addTextChangedListener(watcher);
	    
		textViewAlready = (TextView)findViewById(R.id.tvAlready);
		textViewAlready.setText(alreadyCount);
		textViewRemain = (TextView)findViewById(R.id.tvRemain);
		textViewRemain.setText(remainCount);
	    //发送之后同步到新浪微博
		syncToWeibo = (CheckBox) findViewById(R.id.sync_to_weibo_checkbox);
		syncToWeibo.setChecked(SystemInfo.isSyncToWeibo(this));
	    
	    postButton = (Button)findViewById(R.id.btCommentPost);
	    postButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View view){
	    		// Disabled until the task ends, so repeated taps cannot start overlapping posts.
	    		// Both onPostExecute and onCancelled enable it again.
	    		postButton.setEnabled(false);
	    		new PostCommentTask().execute();
	    	}
	    });
	    
	    
	    Button btCommentCancel = (Button)findViewById(R.id.btCommentCancel);
	    btCommentCancel.setOnClickListener(new OnClickListener(){
	    	public void onClick(View view){
	    		setResult(RESULT_CANCELED);
	    		finish();
	    	}
	    });
	}

	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	switch(requestCode){
    		case FROM_FRIEND_LIST_EDITOR:
    			if(data == null || resultCode != RESULT_OK) break;
    			String friendName = data.getStringExtra("friend_name");
    		    int start = editText.getSelectionStart();   //这一行是获取TextView中光标所在位置
    		    int end = editText.getSelectionEnd();
    		    if(!TextUtils.isEmpty(friendName)){
    		    	// Replaces the current selection with the mention. min and max cover a
    		    	// selection made backwards. With a bare cursor at 5, start and end are equal,
    		    	// so "@name " is inserted at 5.
    		    	editText.getText().replace(Math.min(start, end),Math.max(start, end), "@" + friendName + " ");
    		    }
    			break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
    protected void onResume(){
    	super.onResume();
    	
    	MobclickAgent.onResume(this);
    }
    
	@Override
    protected void onPause(){
    	super.onPause();
    	
    	MobclickAgent.onPause(this);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reports a cancelled post to the caller, which then shows its cancel toast.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	  private TextWatcher watcher = new TextWatcher(){

		  private CharSequence temp;
		  private int selectionStart;
		  private int selectionEnd;
		  private static final int MAX_TEXT_LENGTH = 140;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
	        temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Counters follow every edit. Remaining is 140 minus the length, so text longer than
			// 140 would briefly show a negative number before afterTextChanged trims it.
			textViewAlready.setText(String.valueOf(s.length()));
			textViewRemain.setText(String.valueOf(MAX_TEXT_LENGTH - s.length()));
		}

		@Override
        public void afterTextChanged(Editable s) {
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();
            // When the text is over 140, deletes from one character before the cursor up to the
            // selection end, or from the cursor itself at position 0, then warns. Typing a 141st
            // character at the end, with the cursor at 141, removes the range 140–141.
            if (temp.length() > MAX_TEXT_LENGTH) {
                s.delete(selectionStart - 1 >= 0 ? selectionStart - 1 : selectionStart, selectionEnd);
                Toast.makeText(CommentPost.this, getString(R.string.comment_too_much_word), Toast.LENGTH_SHORT).show();
            }
        }
	  };
	  
	  private class PostCommentTask extends AsyncTask<Object, Object, JSONArray> {
	    	
	    	/**
	    	 * Stays false unless the server returned an object, and decides whether onPostExecute
	    	 * finishes with RESULT_OK.
	    	 */
	    	private boolean postResult;
	    	
			@Override
			protected void onPreExecute() {
				if(!progressDlg.isShowing()){
					progressDlg.show();
				}
				super.onPreExecute();
			}
	    	@Override
			protected JSONArray doInBackground(Object... arg0) {
	    		try {
				    //获取评论内容
					//strComment是发送给服务器的
					String strComment = editText.getText().toString();
					// Empty text returns null, which onPostExecute turns into the "empty comment"
					// toast. Every other path returns a non-null empty array, so a failed post
					// shows the post-error toast instead.
					if(TextUtils.isEmpty(strComment))return null;
					
					//发送评论到服务器
					JSONObject jsonObject = null;
					if(cid != null && cid != 0 ){
						Log.d("online", "CommentPost  cid:" + String.valueOf(cid));
						jsonObject = CommentPostBLL.Instance().returnJsonArrayDefault(id, strComment, cid);
					}else{
						Log.d("online", "CommentPost  id:" + String.valueOf(id));
						jsonObject = CommentPostBLL.Instance().returnJsonArrayDefault(id, strComment);
					}
					if(jsonObject != null ){
						// Only a non-null response bumps the cached comment count for the article
						// and stores the JSON for the caller.
						ArticleCache.updateCommentCountForArticle(id, true);
						String strJson = jsonObject.toString();
						intent.putExtra("common_json", strJson);
						postResult = true;
						Log.d("online", "CommentPost   jsonObject:" + strJson);
					}else{
						Log.d("online", "CommentPost  jsonObject is null");
					}
					
					// The Weibo post runs whenever the box is checked, whether or not the comment
					// post returned an object.
					if(syncToWeibo.isChecked()){
						WeiboBLL.Instance().returnStatus(buildCommentForWeibo(strComment));
					}
					

				} catch (NullOrEmptyException e) {
					postResult = false;
					Log.d("online", "CommentPost strJson NullOrEmptyException:" + e.toString());
				}
				return new JSONArray();
			}
	    		
			/**
			 * Builds "【title】url | comment", leaving out a missing title or url, and cuts the
			 * result to 140 characters. A 10-character title, a 30-character url and a
			 * 110-character comment make 155 characters, and the last 15 are dropped.
			 */
			private String buildCommentForWeibo(String strComment) {
			    StringBuilder builder = new StringBuilder();
			    if (!TextUtils.isEmpty(title)) {
			        builder.append("【").append(title).append("】");
			    }
			    if (!TextUtils.isEmpty(url)) {
			        builder.append(url).append(" ").append("| ");
			    }
			    builder.append(strComment);
			    return builder.length() > 140 ? builder.subSequence(0, 140).toString() : builder.toString();
			}

			@Override
			protected void onCancelled() {
				if(progressDlg.isShowing()){
					progressDlg.hide();
				}
				postButton.setEnabled(true);
				super.onCancelled();
			}
			@Override
			protected void onPostExecute(JSONArray result) {
				if(progressDlg.isShowing()){
					progressDlg.hide();
				}
				
				// Enabled again even on success, before finish closes the screen.
				postButton.setEnabled(true);
				if(postResult){
					setResult(RESULT_OK,intent);
					finish();
				}else{
					if(result == null){
						Toast.makeText(CommentPost.this, getString(R.string.comment_empty), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(CommentPost.this, getString(R.string.comment_post_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
	    }
}
