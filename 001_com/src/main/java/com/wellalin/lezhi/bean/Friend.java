/*
 * Plain holder for one friend's id, names and avatar URL, with a static converter that builds the
 * list from a wrapped list of User objects.
 */
package com.wellalin.lezhi.bean;

import weibo4j.model.User;
import weibo4j.model.UserWapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博好友（保存在lezhi.db的t_friends）
 */
public class Friend {
	private String id;
	private String name;
	private String screenName;
	private String profileImageUrl;

	/**
	 * Always returns a non-null list. A null wrapper or null user list gives an empty one;
	 * otherwise there is one Friend per User, in the same order, with the id taken from getIdstr.
	 */
	public static List<Friend> convertUserToFriend(UserWapper wapper) {
		List<Friend> friends = new ArrayList<Friend>();
		if (wapper == null || wapper.getUsers() == null) {
			return friends;
		}
		for (User u : wapper.getUsers()) {
			Friend f = new Friend();
			f.setId(u.getIdstr());
			f.setName(u.getName());
			f.setScreenName(u.getScreenName());
			f.setProfileImageUrl(u.getProfileImageUrl());
			friends.add(f);
		}
		return friends;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}
}
