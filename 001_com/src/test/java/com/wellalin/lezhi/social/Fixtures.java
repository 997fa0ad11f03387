package com.wellalin.lezhi.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;

import server.ReplacementServer;

/**
 * What the social tests share: more data on the server than its seed holds, and looking at lists as a user
 * does. (The app's singletons keep the Application of the first test in a JVM, so a test that logs in is the
 * only one of its class.)
 */
final class Fixtures {
	private Fixtures() {
	}

	/** A user who follows {@code follows} and is followed by {@code followedBy}. */
	static void addUser(ReplacementServer server, long id, String name, long followedBy, long follows) {
		// Writes straight into the server's public maps; call it before the screen that reads them
		// is built.
		ReplacementServer.User u = new ReplacementServer.User();
		u.id = id;
		// uid is the id offset by 1900000000, e.g. 2001 gives "1900002001", so distinct ids give
		// distinct uids.
		u.uid = String.valueOf(1900000000L + id);
		// Login, display name and password are all the name, so such a user logs in as (name,
		// name).
		u.login = u.name = u.password = name;
		server.users.put(id, u);
		// Two links go into following: followedBy → id and id → follows. computeIfAbsent creates a
		// missing set, and a repeated link is ignored by the set. Passing the user's own id, as
		// LikeTest does, makes the user follow itself.
		server.following.computeIfAbsent(followedBy, k -> new LinkedHashSet<Long>()).add(id);
		server.following.computeIfAbsent(id, k -> new LinkedHashSet<Long>()).add(follows);
	}

	/** n newer feed entries "动态0".."动态n-1" on article 102, taking the users in turn. */
	static void addFeeds(ReplacementServer server, int n, long... userIds) {
		for (int i = 0; i < n; i++) {
			ReplacementServer.Feed f = new ReplacementServer.Feed();
			// fid continues from the list size, so with 5 entries already present the next two get
			// 6 and 7; entries must only be appended for fids to stay distinct.
			f.fid = server.feeds.size() + 1;
			// Users are taken in turn: with ids 1002, 1003 and n = 22, even i go to 1002 and odd i
			// to 1003, so 动态21 is by 1003.
			f.userId = userIds[i % userIds.length];
			f.articleId = 102;
			f.text = "动态" + i;
			f.createdAt = System.currentTimeMillis();
			server.feeds.add(f);
		}
	}

	/** A comment by {@code userId} on an article, a reply when {@code cid} is not 0. */
	static ReplacementServer.Comment addComment(ReplacementServer server, long userId, long articleId, long cid, String text) {
		ReplacementServer.Comment c = new ReplacementServer.Comment();
		// Ids are 1000 plus the list size, e.g. with the seed's 3 comments the first one added
		// gets 1003.
		c.id = server.comments.size() + 1000;
		c.userId = userId;
		c.articleId = articleId;
		c.cid = cid;
		c.text = text;
		c.createdAt = System.currentTimeMillis();
		server.comments.add(c);
		return c;
	}

	/** The comment on the server whose text is this, or null. */
	static ReplacementServer.Comment commentWithText(ReplacementServer server, String text) {
		// Locked on the server object, the lock the tests also take when reading its lists;
		// returns the first match in list order.
		synchronized (server) {
			for (ReplacementServer.Comment c : server.comments) {
				if (c.text.equals(text)) {
					return c;
				}
			}
			return null;
		}
	}

	/** PersonNews for a user, as Friends and Business start it. */
	static Intent personNewsIntent(long userId) {
		// userid goes in as a long inside a Bundle, the same form PersonNews is started with.
		Bundle b = new Bundle();
		b.putLong("userid", userId);
		return new Intent().putExtras(b);
	}

	/**
	 * Measures and lays out at a fixed 480×800 px, so an AdapterView creates the rows that fit;
	 * the tests then read rows with getChildAt.
	 */
	static void layout(View v) {
		v.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/**
	 * Throws if the id is missing or the view is not a TextView, which fails the calling test
	 * directly.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Intent next(Activity a) {
		// Each call takes one started intent off the shadow's queue, so a second call returns the
		// next start, or null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Scrolls the list to its end and lets it come to rest, as a user's fling does. */
	static void scrollToEnd(ListView list) {
		// The first layout gives the list a size, and the second after setSelection makes the last
		// row visible. The idle state is then sent straight to the list's scroll listener, which
		// is what triggers loading more.
		layout(list);
		list.setSelection(list.getCount() - 1);
		layout(list);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
