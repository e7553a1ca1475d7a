/*
 * Exercises the home screen against the test server. open starts MainActivity and waits until the
 * homework list and the hot-forum bar both hold three entries. The tests then tap tabs, rows, the
 * footer, bar buttons and side-menu items, and check the intents started, the SharedPreferences,
 * the home cache and the image cache directory. open fills the activity and list fields that rows,
 * bar and startedActivity read, so it or a direct setupActivity must come first. Two tests point a
 * static CommToolkit URL at a bad address and restore it in a finally block, so later tests reach
 * the real server.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.http.bbs.CommToolkit;
import com.quanevan.datamanagers.CacheForHome;

import me.maxwin.view.CustomButton;
import me.maxwin.view.SegButton;
import me.maxwin.view.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BbsTestCase {

	private MainActivity activity;
	private XListView list;

	private void open() throws Exception {
		activity = Robolectric.setupActivity(MainActivity.class);
		list = (XListView) activity.findViewById(R.id.homework_list);
		waitFor(new Condition() {
			public boolean done() {
				// Both counts must reach three: the list page and the hot bar come from separate
				// requests, so waiting on only one could leave the other still empty.
				return rows().getCount() == 3 && bar().getChildCount() == 3;
			}
		});
	}

	private ListAdapter rows() {
		// The XListView wraps its rows with a header, so click positions are one higher than row
		// indexes: position 1 is row 0 and position 2 is row 1.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private LinearLayout bar() {
		return (LinearLayout) activity.findViewById(R.id.linearLayout);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String startedActivity() {
		Intent it = shadowOf(activity).getNextStartedActivity();
		// Builds a string such as "PostListActivity 音乐 5" from the short class name without its
		// leading dot, then the title and fid extras. Each call takes the next started intent, so
		// it must follow exactly one launch.
		return it.getComponent().getShortClassName().substring(1) + " " + it.getStringExtra("title") + " " + it.getStringExtra("fid");
	}

	@Test
	public void homeScreenShowsTabsHomeworkAndHotForums() throws Exception {
		open();
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.navi_linear);
		assertEquals(3, tabs.getChildCount());
		assertEquals("首页", ((SegButton) tabs.getChildAt(0)).buttonText.getText().toString());
		assertEquals("兴趣论坛", ((SegButton) tabs.getChildAt(2)).buttonText.getText().toString());
		View row = rows().getView(0, null, list);
		assertEquals("几何证明题作业", text(row, R.id.item1_title));
		assertEquals("数学", text(row, R.id.brand_name));
		assertEquals("小红", text(row, R.id.user_name));
		assertEquals("数学", ((TextView) bar().getChildAt(0)).getText().toString());
		assertEquals(3, new CacheForHome(activity).getHotCache().size());
		list.performItemClick(null, 1, 0);
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.address() + "/bbs2/postlist/t/android/tid/4", it.getStringExtra("url"));
		assertEquals("1", it.getStringExtra("totalPage"));
	}

	@Test
	public void tabShowsItsForumsAndAForumOpensAndBecomesRecent() throws Exception {
		open();
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.navi_linear);
		((SegButton) tabs.getChildAt(2)).buttonText.performClick();
		waitFor(new Condition() {
			public boolean done() {
				return rows().getCount() == 2;
			}
		});
		View row = rows().getView(1, null, list);
		assertEquals("音乐", text(row, R.id.brand_title));
		assertEquals("主题: 1", text(row, R.id.theme_title));
		// The same forum is opened twice, yet LIST_size stays 1, so opening a forum again adds no
		// duplicate recent entry.
		list.performItemClick(null, 2, 0);
		assertEquals("PostListActivity 音乐 5", startedActivity());
		list.performItemClick(null, 2, 0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(1, sp.getInt("LIST_size", 0));
		assertTrue(sp.getString("List_0", "").contains("音乐"));
	}

	@Test
	public void anAnswerIsHandledAsTheRequestThatAskedForIt() throws Exception {
		final List<String> got = new ArrayList<String>();
		CommToolkit task = new CommToolkit() {
			public boolean handleMessage(Message msg) {
				// Records both type fields plus the first character of the result, where '['
				// starts a JSON array and '{' an object, so each answer can be matched to the
				// request that asked for it.
				got.add(getLocationType() + " " + getLastType() + " " + msg.getData().getString("result").charAt(0));
				return true;
			}
		};
		// 同一个请求对象(如首页的标签)先后发出两个请求，第一个的结果还没送回
		task.commAsyncGet(null, 200, 2, CommToolkit.hot_url, "");
		// This second call replaces the type fields set by the first before either answer is back;
		// the check needs each answer paired with its own call's types.
		task.commAsyncGet(null, 101, 0, CommToolkit.zuoyelistUrl, "");
		waitFor(new Condition() {
			public boolean done() {
				return got.size() == 2;
			}
		});
		assertTrue(got.toString(), got.contains("200 2 [") && got.contains("101 0 {"));
	}

	/** 点列表末尾的查看更多，等到有count行、底部又是查看更多 */
	private void tapMore(final int count) throws Exception {
		footer(list).performClick();
		idleFor(1000);
		waitFor(new Condition() {
			public boolean done() {
				// Waiting for the footer text as well as the count means a failed page must still
				// restore the footer before the test goes on.
				return rows().getCount() == count && footer(list).getText().toString().equals("查看更多");
			}
		});
	}

	@Test
	public void loadMoreAppendsPagesStopsAtTheEndAndPullDownReloadsTheFirst() throws Exception {
		// A second user posts three more homework threads in forum 1 with its userid and userkey,
		// giving the list a second page.
		JSONObject u = new JSONObject(post(CommToolkit.registerUrl, "username=xiaogang&password=1"));
		for (int i = 1; i <= 3; i++) {
			post(CommToolkit.send_post_url, "fid=1&type=1&subject=作业" + i + "&content=求解&loginid=" + u.getString("userid")
					+ "&loginkey=" + u.getString("userkey"));
		}
		open();
		// 下一页的请求失败(连不上 / 服务器回的不是列表)：底部回到查看更多，再点仍取第2页
		String url = CommToolkit.zuoyelistUrl;
		try {
			CommToolkit.zuoyelistUrl = "http://127.0.0.1:1/";
			// Neither the unreachable host nor the non-list answer adds rows, so the count stays
			// at three and the next good tap still fetches page 2, giving six.
			tapMore(3);
			CommToolkit.zuoyelistUrl = server.address() + "/bbs2/none/t/android/";
			tapMore(3);
		} finally {
			CommToolkit.zuoyelistUrl = url;
		}
		tapMore(6);
		// The three new posts come first, so the old first row moves to index 3.
		assertEquals("几何证明题作业", text(rows().getView(3, null, list), R.id.item1_title));
		tapMore(7);
		assertEquals("二次函数作业求讲解", text(rows().getView(6, null, list), R.id.item1_title));
		// The count goes from 3 to 6 to 7 and then stays at 7, so tapping past the last page adds
		// nothing.
		tapMore(7);
		// Pull-down refresh drops back to the first page of three rows, and the next tap fetches
		// page 2 again instead of going on from the old end.
		activity.onRefresh();
		idleFor(2000);
		waitFor(new Condition() {
			public boolean done() {
				return rows().getCount() == 3;
			}
		});
		tapMore(6);
	}

	@Test
	public void hotAndRecentButtonsOpenForumsAndXRemovesARecentOne() throws Exception {
		open();
		bar().getChildAt(1).performClick();
		assertEquals("PostListActivity 美术 4", startedActivity());
		activity.findViewById(R.id.recent_btn).performClick();
		CustomButton recent = (CustomButton) bar().getChildAt(0);
		recent.button.performClick();
		assertEquals("PostListActivity 美术 4", startedActivity());
		// A long click shows the X button; pressing it empties the stored recent list and the bar
		// shows its empty-list text.
		recent.button.performLongClick();
		assertEquals(View.VISIBLE, recent.xButton.getVisibility());
		recent.xButton.performClick();
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("LIST_size", -1));
		assertEquals("暂时没有最近浏览过的板块", ((TextView) bar().getChildAt(0)).getText().toString());
	}

	@Test
	public void secondStartShowsCachedTabsHotAndRecentAtOnce() throws Exception {
		open();
		bar().getChildAt(0).performClick();
		// No wait follows this second start, so tabs, recent and hot entries must come from what
		// the first run kept, not from new requests.
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(3, ((LinearLayout) activity.findViewById(R.id.navi_linear)).getChildCount());
		activity.findViewById(R.id.recent_btn).performClick();
		assertEquals("数学", ((CustomButton) bar().getChildAt(0)).button.getText().toString());
		activity.findViewById(R.id.hot_btn).performClick();
		assertEquals(3, bar().getChildCount());
	}

	@Test
	public void sideMenuLoggedOutOffersLoginCatalogueAndSettings() throws Exception {
		open();
		activity.findViewById(R.id.Linear_above_toHome).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		ListView menu = (ListView) activity.findViewById(R.id.left_list);
		String[] items = { "登录", "首页", "论坛目录", "设置" };
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], text(menu.getAdapter().getView(i, null, menu), R.id.menu_item_text));
		}
		String[] screens = { "LoginActivity", "FourmListActivity", "SettingActivity" };
		int[] positions = { 0, 2, 3 };
		for (int i = 0; i < screens.length; i++) {
			menu.performItemClick(null, positions[i], 0);
			assertTrue(startedActivity().startsWith(screens[i]));
		}
		// Home, position 1, starts no screen and only closes the menu, so it is clicked after the
		// loop that reads startedActivity.
		menu.performItemClick(null, 1, 0);
		assertTrue(!activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void homeItemBeforeTheTabsArriveJustClosesTheMenu() throws Exception {
		String url = CommToolkit.naviUrl;
		try {
			// With the tabs URL unreachable the tabs never arrive; the home item must still close
			// the menu.
			CommToolkit.naviUrl = "http://127.0.0.1:1/";
			activity = Robolectric.setupActivity(MainActivity.class);
			idleFor(1000);
			activity.findViewById(R.id.Linear_above_toHome).performClick();
			((ListView) activity.findViewById(R.id.left_list)).performItemClick(null, 1, 0);
		} finally {
			CommToolkit.naviUrl = url;
		}
		assertTrue(!activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void sideMenuLoggedInShowsTheUserAndUnreadCounts() throws Exception {
		JSONObject fan = new JSONObject(post(server.address() + "/mobile/register/t/android/", "username=xiaogang&password=1"));
		get(server.address() + "/bbs2/follow/t/android/uid/1/loginid/" + fan.getString("userid") + "/loginkey/"
				+ fan.getString("userkey"));
		login("xiaoming", "123456");
		open();
		final ListView menu = (ListView) activity.findViewById(R.id.left_list);
		// The unread counts from the follow arrive after the menu is first drawn, hence the wait
		// before reading them.
		waitFor(new Condition() {
			public boolean done() {
				return text(menu.getAdapter().getView(3, null, menu), R.id.dotImage).equals("1");
			}
		});
		assertEquals(6, menu.getAdapter().getCount());
		assertEquals("小明", text(menu.getAdapter().getView(0, null, menu), R.id.nickText));
		assertEquals("1", text(menu.getAdapter().getView(4, null, menu), R.id.dotImage));
		assertEquals("2", text(activity.findViewById(R.id.total_num), R.id.total_num));
		String[] screens = { "PersonalCenterActivity", "MessageListActivity", "NewRemindActivity", "SettingActivity" };
		int[] positions = { 0, 3, 4, 5 };
		for (int i = 0; i < screens.length; i++) {
			menu.performItemClick(null, positions[i], 0);
			assertTrue(startedActivity().startsWith(screens[i]));
		}
		// total_num showed 2 for the two rows marked 1 and drops to 0 once both of their screens
		// have been opened.
		assertEquals("0", text(activity.findViewById(R.id.total_num), R.id.total_num));
	}

	@Test
	public void itemPicturesAreFetchedKeptOnDiskAndCleared() throws Exception {
		open();
		final int[] shown = new int[1];
		waitFor(new Condition() {
			public boolean done() {
				shown[0] = 0;
				// Child 0 is the list header and is skipped; rows without an image view are not
				// counted, and any image that is not yet a bitmap restarts the wait.
				for (int i = 1; i < list.getChildCount(); i++) {
					ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.item1_image);
					if (image != null && !(image.getDrawable() instanceof BitmapDrawable)) {
						return false;
					}
					shown[0] += image == null ? 0 : 1;
				}
				return shown[0] > 1;
			}
		});
		File dir = MainActivity.mImageFetcher.mHttpCacheDir;
		String[] files = dir.list();
		// One cache file per picture shown; the first two names end in ".0", and clearCache leaves
		// the directory empty.
		assertEquals(shown[0], files.length);
		assertTrue(files[0].endsWith(".0") && files[1].endsWith(".0"));
		MainActivity.mImageFetcher.clearCache();
		assertEquals(0, dir.list().length);
	}
}
