/*
 * Lets the user pick a friend's screen name, which is returned to the caller as "friend_name" with
 * RESULT_OK. Friends come from the local database. When it has none, GetFriendsTask fetches them
 * on the thread pool while a progress dialog shows, and the handler appends the result to the
 * list. Each keystroke starts a fresh FindFriendFromList that filters the current friendsList by
 * case-insensitive substring and replaces the adapter's contents. The typed text is also shown as
 * a tappable entry that returns the raw text.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.bean.Friend;
import com.wellalin.lezhi.task.GetFriendsTask;
import com.wellalin.lezhi.utils.DBHelper;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FriendListEditor extends Activity {
	private ListView userList;
	private EditText pyInput;
	private TextView txtTyping;
	private LinearLayout txtTypingContainer;
	private ProgressDialog pd;
	private FindFriendFromList task;
	private List<Friend> friendsList;
	private List<String> nameList;
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobclickAgent.onError(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_user_list);
		// initView must run first: it creates pd, which the message sent by initParams shows, and
		// userList, which is configured below.
		initView();
		initParams();
		listAdapter = new ArrayAdapter<String>(this, R.layout.friend_textview,
				nameList);
		((ArrayAdapter<String>) listAdapter).setNotifyOnChange(true);

		TextView tv = new TextView(this);
		tv.setText(R.string.friends_title);
		tv.setTextColor(getResources().getColor(R.color.gray));
		tv.setBackgroundColor(getResources().getColor(R.color.white));
		// The header sits at position 0 and is added before setAdapter; the item click listener
		// therefore ignores index 0.
		userList.addHeaderView(tv);
		userList.setSelection(0);
		userList.setAdapter(listAdapter);
	}

	private void initParams() {
		friendsList = getFriendList();
		// Also needs a non-null list from loadFriends. When the list is empty, the screen opens
		// with no names and fills in when message 2 arrives.
		if (friendsList.isEmpty()) {
			GetFriendsTask task = new GetFriendsTask();
			task.registerHandler(new GetFriendsTask.InitFriendsHandler() {
				public void initFriends(List<Friend> friends) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = friends;
					handler.sendMessage(msg);
				}
			});
			// Shows the progress dialog through the handler queue before the fetch starts.
			handler.sendEmptyMessage(1);
			ThreadPool.getInstance().addTask(task);
		}
		nameList = initListViewData(friendsList);
	}

	private List<String> initListViewData(List<Friend> friendsList) {
		List<String> list;
		if (friendsList == null || friendsList.isEmpty()) {
			list = new ArrayList<String>(0);
		} else {
			list = new ArrayList<String>(friendsList.size());
			for (Friend f : friendsList) {
				list.add(f.getScreenName());
			}
		}
		return list;
	}

	private void initView() {
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setMessage(getString(R.string.friend_list_init_message));
		txtTypingContainer = (LinearLayout) findViewById(R.id.py_typing_container);
		txtTyping = (TextView) findViewById(R.id.py_typing);
		txtTyping.setClickable(true);
		txtTyping.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((TextView) v).getText().toString();
				Intent i = new Intent();
				i.putExtra("friend_name", name);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		pyInput = (EditText) findViewById(R.id.py_input);
		pyInput.requestFocus();
		pyInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)
						&& txtTypingContainer.getVisibility() == View.VISIBLE) {
					// Empty text hides the typed-text entry; the first character typed shows it
					// again.
					txtTypingContainer.setVisibility(View.GONE);
				} else if (txtTypingContainer.getVisibility() == View.GONE) {
					txtTypingContainer.setVisibility(View.VISIBLE);
					txtTyping.setText(s);
				} else {
					txtTyping.setText(s);
				}

				// Each keystroke gets a new task because an AsyncTask can run only once; the
				// previous search is cancelled so its stale result is dropped in onPostExecute.
				if (task == null) {
					task = new FindFriendFromList(friendsList);
				} else {
					task.cancel(true);
					task = new FindFriendFromList(friendsList);
				}
				task.execute(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		userList = (ListView) findViewById(R.id.weibo_user_list);
		userList.setClickable(true);
		userList.setScrollbarFadingEnabled(true);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id) {
				if (index != 0) {
					String name = ((TextView) v).getText().toString();
					Intent i = new Intent();
					i.putExtra("friend_name", name);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
	}

	private List<Friend> getFriendList() {
		DBHelper db = new DBHelper(this);
		return db.loadFriends();
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pd.show();
				break;
			case 2:
				// returns list of friends
				@SuppressWarnings("unchecked")
				List<Friend> items = (List<Friend>) msg.obj;
				if (items != null && !items.isEmpty()) {
					// An empty or missing fetch result leaves the list unchanged. The dialog is
					// hidden in every case.
					friendsList = items;
					nameList = initListViewData(friendsList);
					for (String name : nameList) {
						((ArrayAdapter<String>) listAdapter).add(name);
					}
				}
				if (pd.isShowing())
					pd.hide();
				break;
			default:
			}

		}

	};

	private class FindFriendFromList extends
			AsyncTask<String, Object, List<String>> {
		private List<Friend> friends;

		public FindFriendFromList(List<Friend> friends) {
			this.friends = friends;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected List<String> doInBackground(String... params) {
			if (params == null || params.length == 0)
				return null;
			List<String> results = new ArrayList<String>();
			for (Friend f : friends) {
				for (String param : params) {

					// cancel(true) interrupts the worker thread, so a superseded search stops
					// early.
					if (Thread.currentThread().isInterrupted()) {
						return null;
					}
					// Case-insensitive substring match; for example, "an" matches both "Anna" and
					// "Dan". The break adds each friend at most once, even when several params
					// match.
					if (f.getScreenName().toLowerCase().contains(
							param.toLowerCase())) {
						results.add(f.getScreenName());
						break;
					}
				}
			}
			return results;
		}

		protected void onPostExecute(List<String> result) {
			// A search replaced by a newer keystroke does not touch the list.
			if (isCancelled()) {
				return;
			}
			// No match keeps the list as it is. Empty text matches every name, so clearing the
			// input brings back the full list.
			if (!(result == null || result.isEmpty())) {
				((ArrayAdapter<String>) listAdapter).clear();
				for (String s : result) {
					((ArrayAdapter<String>) listAdapter).add(s);
				}
			}
		}
	}
}
