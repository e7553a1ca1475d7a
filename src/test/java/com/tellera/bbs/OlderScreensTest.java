/*
 * Covers the older home screen FourmTypeActivity and the older side menu LeftListActivity against
 * the same test server. The first test opens a hot forum from MainActivity, so that forum is
 * already recent when FourmTypeActivity starts. It then checks that screen's hot bar, homework
 * list, load-more footer and menu button. The second test checks the menu first logged out, then
 * logged in. The static helpers take the list as an argument, since this class keeps no activity
 * fields.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.http.bbs.CommToolkit;

import me.maxwin.view.CustomButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderScreensTest extends BbsTestCase {

	@Test
	public void olderHomeShowsHotForumsLoadsHomeworkAndOpensThreadAndMenu() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final LinearLayout mainBar = (LinearLayout) main.findViewById(R.id.linearLayout);
		waitFor(new Condition() {
			public boolean done() {
				return mainBar.getChildCount() == 3;
			}
		});
		// Opening fid 4 here puts that forum first in the older screen's recent bar below.
		mainBar.getChildAt(1).performClick();
		assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("fid"));
		final FourmTypeActivity activity = Robolectric.setupActivity(FourmTypeActivity.class);
		final LinearLayout bar = (LinearLayout) activity.findViewById(R.id.linearLayout);
		((CustomButton) bar.getChildAt(0)).button.performClick();
		Intent recent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PostListActivity.class.getName(), recent.getComponent().getClassName());
		assertEquals("4", recent.getStringExtra("fid"));
		activity.findViewById(R.id.hot_btn).performClick();
		waitFor(new Condition() {
			public boolean done() {
				return bar.getChildCount() == 3;
			}
		});
		bar.getChildAt(2).performClick();
		assertEquals("语文", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
		// This screen fills its list only after a refresh; a count of 5 is three threads plus the
		// header and footer rows.
		activity.onRefresh();
		idleFor(2000);
		final ListView list = (ListView) activity.findViewById(R.id.homework_list);
		waitFor(new Condition() {
			public boolean done() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 5;
			}
		});
		// With the header at position 0, position 3 is the third thread, whose intent carries tid
		// 2.
		list.performItemClick(null, 3, 0);
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailWebViewActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("tid"));
		// 查看更多：请求失败时底部回到查看更多；第2页接在后面，列表不跳回顶部；最后一页之后不再请求
		String url = CommToolkit.zuoyelistUrl;
		try {
			CommToolkit.zuoyelistUrl = "http://127.0.0.1:1/";
			tapMore(list, 5);
		} finally {
			CommToolkit.zuoyelistUrl = url;
		}
		// Scrolling to position 3 before the next page loads, and checking the first visible
		// position afterwards, shows the page is appended without jumping to the top; first > 0
		// keeps the check from passing trivially at the top.
		list.setSelection(3);
		idleFor(100);
		int first = list.getFirstVisiblePosition();
		tapMore(list, 6);
		assertTrue(first > 0 && list.getFirstVisiblePosition() == first);
		// Still six after another tap: the one new row was the last page, so nothing more is
		// added.
		tapMore(list, 6);
		activity.findViewById(R.id.button_left).performClick();
		assertEquals(LeftListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void olderMenuListsItemsAndUnreadCounts() throws Exception {
		LeftListActivity activity = Robolectric.setupActivity(LeftListActivity.class);
		ListView menu = (ListView) activity.findViewById(R.id.left_list);
		// Logged out, the menu has four rows and row 0 leads to login; logged in, it has six, with
		// the nickname in row 0.
		assertEquals(4, menu.getAdapter().getCount());
		menu.performItemClick(null, 0, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		JSONObject fan = new JSONObject(post(server.address() + "/mobile/register/t/android/", "username=xiaogang&password=1"));
		get(server.address() + "/bbs2/follow/t/android/uid/1/loginid/" + fan.getString("userid") + "/loginkey/"
				+ fan.getString("userkey"));
		login("xiaoming", "123456");
		activity = Robolectric.setupActivity(LeftListActivity.class);
		final ListView loggedIn = (ListView) activity.findViewById(R.id.left_list);
		waitFor(new Condition() {
			public boolean done() {
				// The unread count on row 4 arrives after the menu is built, so the test waits for
				// it.
				return text(loggedIn, 4, R.id.dotImage).equals("1");
			}
		});
		assertEquals(6, loggedIn.getAdapter().getCount());
		assertEquals("小明", text(loggedIn, 0, R.id.nickText));
		assertEquals("1", text(loggedIn, 3, R.id.dotImage));
		loggedIn.performItemClick(null, 4, 0);
		assertEquals(NewRemindActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** 点列表末尾的查看更多，等到列表有count行(含头尾两行)、底部又是查看更多 */
	private static void tapMore(final ListView list, final int count) throws Exception {
		footer(list).performClick();
		idleFor(2000);
		waitFor(new Condition() {
			public boolean done() {
				return list.getAdapter().getCount() == count && footer(list).getText().toString().equals("查看更多");
			}
		});
	}

	private static String text(ListView list, int position, int id) {
		// Gives an empty string for positions not yet laid out, so a wait condition stays false
		// instead of throwing.
		return list.getChildCount() > position ? ((TextView) list.getChildAt(position).findViewById(id)).getText().toString() : "";
	}
}
