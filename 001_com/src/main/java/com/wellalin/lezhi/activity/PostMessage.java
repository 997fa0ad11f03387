/*
 * Shows a comment editor with a 140-character counter and posts its text in the background, either
 * as a comment on an item or as a reply to a comment. onCreate reads the item id, optional
 * prefilled text and comment id from the launching intent's extras. It fills the editor and
 * counters, then wires the watcher and the send button. PostCommentTask shares the activity's
 * intent and bundle: it posts, stores any returned JSON in the bundle, sets the activity result
 * and finishes, then reports success or failure with a toast.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.CommentPostBLL;
import com.wellalin.lezhi.business.WeiboBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息回复发送界面
 * 
 */
public class PostMessage extends Activity {

	/** 已经输入字数计数器 */
	private TextView mzTextViewAlready;
	/** 剩余字数计数器 */
	private TextView mzTextViewRemain;
	/** 评论编辑框 */
	private EditText editTextComment;
	/** 微博id */
	private Long Id = null;
	/** 评论id */
	private Long Cid = null;

	/** 评论的数据 */
	private String strComment;

	/** 页面跳转包裹集 */
	private Bundle bundle;
	/** 页面跳转的意图 */
	private Intent intent;
	/** 进度条 */
	private ProgressDialog mProgressDlg;
	/** 已经输入的字数 */
	private String alreadyCount = "0";
	/** 剩余字数 */
	private String remainCount = "140";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.comment_post);
		intent = getIntent();
		bundle = intent.getExtras();
		// Bundle.getLong returns 0 when the key is absent, so Id and Cid are never null after
		// these reads; a missing "cid" gives 0, which the send task treats as a top-level comment.
		Id = bundle.getLong("id");
		strComment = bundle.getString("comment");
		Cid = bundle.getLong("cid");
		Log.v("online", "CommentPost get cid:" + Cid);

		// 显示输入框，并且同步一下键盘
		editTextComment = (EditText) findViewById(R.id.etComment);
		editTextComment.requestFocus();

		InputMethodManager inputManager = (InputMethodManager) 
		        getSystemService(Context.INPUT_METHOD_SERVICE); 
		// requestFocus above gives the keyboard its target.
		inputManager.showSoftInput(editTextComment, InputMethodManager.SHOW_FORCED);

		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		// 分享时传进来的数据 显示在编辑框里
		if (strComment != null && strComment.length() >= 0) {
			editTextComment.setText(strComment);
			// Counters start from any prefilled text; for example a 20-character share text gives
			// 20 typed and 140 - 20 = 120 remaining.
			alreadyCount = String.valueOf(strComment.length());
			remainCount = String.valueOf(140
					- strComment.length());
			Log.v("remainCount", remainCount + "iiii");
		}

		// 数据输入监控
		editTextComment.addTextChangedListener(watcher);

		mzTextViewAlready = (TextView) findViewById(R.id.tvAlready);
		mzTextViewAlready.setText(alreadyCount);

		mzTextViewRemain = (TextView) findViewById(R.id.tvRemain);
		mzTextViewRemain.setText(remainCount);

		// 发表评论
		((Button) findViewById(R.id.btCommentPost))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A new task is made on each click, since an AsyncTask instance can
						// execute only once.
						new PostCommentTask().execute();
					}
				});
	}

	/**
	 * Posts off the UI thread; postResult carries the outcome from doInBackground to
	 * onPostExecute, and the JSONArray result is always null.
	 */
	private class PostCommentTask extends AsyncTask<Object, Object, JSONArray> {
		private boolean postResult;

		@Override
		protected void onPreExecute() {
			mProgressDlg = ProgressDialog.show(
					PostMessage.this,
					getString(R.string.post_message_dialog_title),
					getString(R.string.post_message_dialog_upload_message),
					true);
			mProgressDlg.setCancelable(true);
		}

		@Override
		protected JSONArray doInBackground(Object... params) {
			try {
				String strComment = editTextComment.getText().toString();
				JSONObject jsonObject = null;
				/** 判断是主贴评论还是回复评论 */
				if (Cid == null || Cid == 0) {
					Log.v("online", "CommentPost  id:" + String.valueOf(Id));
					jsonObject = CommentPostBLL.Instance().returnJsonArrayDefault(Id,
							strComment);
				} else {
					Log.v("online", "CommentPost  cid:" + String.valueOf(Cid));
					jsonObject = CommentPostBLL.Instance().returnJsonArrayDefault(Id,
							strComment, Cid);
				}
				
				if (jsonObject != null) {
					postResult = true;
					setResult(RESULT_OK, intent);
					String temp = jsonObject.toString();
					// The returned JSON goes into the shared bundle, which is copied into the
					// result intent below so the caller can read it under "common_json".
					bundle.putString("common_json", temp);
					Log.v("online", "CommentPost   jsonObject:" + temp);
				} else {
					postResult = false;
					// Result code 1 tells the caller the post failed, both when the call returns
					// null and when a NullOrEmptyException is thrown.
					setResult(1, intent);
				}
				

				/** 判断是否同步到微博 */
				if (SystemInfo.isSyncToWeibo(PostMessage.this)) {
					WeiboBLL.Instance().returnStatus(strComment);
				}
			} catch (NullOrEmptyException e) {
				postResult = false;
				setResult(1, intent);
			}
			// Runs on success and on caught failure alike, so the caller always gets the bundle
			// back, holding "common_json" only when the post returned JSON.
			intent.putExtras(bundle);
			PostMessage.this.finish();
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			mProgressDlg.dismiss();
			// postResult was set in doInBackground, which has finished before this runs on the UI
			// thread.
			if (postResult) {
				Toast.makeText(PostMessage.this,
						R.string.post_message_reply_success, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(PostMessage.this,
						R.string.post_message_reply_failure, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
			Toast.makeText(PostMessage.this,
					R.string.post_message_reply_cancelled, Toast.LENGTH_SHORT)
					.show();
			super.onCancelled();
		}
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

	/** 监控输入框改变事件（负责字数统计和到达上限的替换字符） */
	private TextWatcher watcher = new TextWatcher() {

		// temp keeps the text seen before each change; afterTextChanged tests its length against
		// the limit.
		private CharSequence temp;
		private int selectionStart;
		private int selectionEnd;
		private final static int MAX_TEXT_LENGTH = 140;

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Counters follow every change; past the limit the remaining count goes negative, e.g.
			// 141 characters shows -1, until afterTextChanged trims the text.
			mzTextViewAlready.setText(String.valueOf(s.length()));
			mzTextViewRemain.setText(String.valueOf(MAX_TEXT_LENGTH
					- s.length()));
		}

		public void afterTextChanged(Editable s) {
			selectionStart = editTextComment.getSelectionStart();
			selectionEnd = editTextComment.getSelectionEnd();
			if (temp.length() > MAX_TEXT_LENGTH) {
				// Over the limit, removes from one before the cursor through the selection end,
				// i.e. the character just typed: with the cursor at 141 and no selection,
				// delete(140, 141) drops one character, and Math.max keeps the start from going
				// below 0. The deletion fires the watcher again, which refreshes the counters.
				s.delete(Math.max(0, selectionStart - 1), selectionEnd);
				Toast.makeText(PostMessage.this,
						R.string.post_message_too_much_word, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

}
