/*
 * Fetches all Weibo friends on the calling thread, hands that list to the registered handlers in a
 * separate thread-pool task, then saves it. Only handlers registered by the time that task runs
 * are called. If the fetch throws a WeiboException, it is logged and neither the handlers nor the
 * save run.
 */
package com.wellalin.lezhi.task;

import android.util.Log;

import com.wellalin.lezhi.bean.Friend;
import com.wellalin.lezhi.business.FriendsBLL;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.util.ArrayList;
import java.util.List;

import weibo4j.model.WeiboException;

public class GetFriendsTask implements Runnable{
	
	private volatile List<InitFriendsHandler> handlerList;

	/**
	 * The list is created once, under a lock checked twice, so that two concurrent first
	 * registrations share one list. Duplicate handlers are kept, and the result is the return
	 * value of ArrayList.add.
	 */
	public boolean registerHandler(InitFriendsHandler handler) {
		if(handlerList == null) {
			synchronized (this) {
				if(handlerList == null) {
					handlerList = new ArrayList<InitFriendsHandler>();
				}
			}
		}
		
		return handlerList.add(handler);
	}
	
	public void unregisterHandler(InitFriendsHandler handler) {
		if(handlerList != null) {
			handlerList.remove(handler);
		}
	}
	
	@Override
	public void run() {
		try {
			final List<Friend> friends = FriendsBLL.Instance().getAllWeiboFriends();
			// The handlers run on a pool thread, not this one. Because the task is queued before
			// saveFriends, the handlers may get the list while the save is still in progress.
			ThreadPool.getInstance().addTask(
				new Runnable() {
					@Override
					public void run() {
						if(handlerList != null && !handlerList.isEmpty()) {
							for(InitFriendsHandler handler : handlerList) {
								handler.initFriends(friends);
							}
						}
					}
				});
			FriendsBLL.Instance().saveFriends(friends);
		} catch (WeiboException e) {
			Log.e("GetFriendsTask", "WeiboException",e);
		}
	}

	public static interface InitFriendsHandler {
		void initFriends(List<Friend> friends);
	}
}
