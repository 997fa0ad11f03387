/*
 * Logs in, adds user 2001, who follows and is followed by user 1001, then opens FriendListEditor.
 * The list fetched through the replacement server shows three rows, typing in the filter field
 * narrows them, and tapping a row returns its name as the result. A second editor, built after the
 * friends are saved, shows the same three rows at once.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.FriendListEditor;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.business.FriendsBLL;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Alice picks a mutual Weibo friend (bob, dave) to @, as CommentPost opens the list; the list is kept in lezhi.db. */
@RunWith(RobolectricTestRunner.class)
public class FriendListEditorTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void fetchesMutualFriendsFiltersAndReturnsTheOneTapped() {
		// 2001 follows 1001 and 1001 follows 2001, so it joins the seed's mutual friend.
		addUser(server.get(), 2001, "dave", 1001, 1001);
		final FriendListEditor fle = Robolectric.buildActivity(FriendListEditor.class, new Intent()).setup().get();
		final ListView list = (ListView) fle.findViewById(R.id.weibo_user_list);
		// 3 rows for the 2 mutual friends saved below; the names are checked from child 1 onward.
		Host.waitFor(() -> list.getCount() == 3);
		layout(list);
		assertEquals("阿博", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals("dave", ((TextView) list.getChildAt(2)).getText().toString());

		((EditText) fle.findViewById(R.id.py_input)).setText("DA");
		// The filter "DA" leaves two rows, with 2001's name then at child 1.
		Host.waitFor(() -> list.getCount() == 2);
		layout(list);
		// Position 1 matches the row passed in; the id argument 0 is not checked.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(fle).getResultCode());
		assertEquals("dave", shadowOf(fle).getResultIntent().getStringExtra("friend_name"));

		// kept in lezhi.db: the next list is there at once, without asking Weibo
		Host.waitFor(() -> FriendsBLL.Instance().getAllSavedWeiboFriends().size() == 2);
		FriendListEditor again = Robolectric.buildActivity(FriendListEditor.class, new Intent()).setup().get();
		// No wait here: the count is read right after setup, so the rows must come from the saved
		// list.
		assertEquals(3, ((ListView) again.findViewById(R.id.weibo_user_list)).getCount());
	}
}
