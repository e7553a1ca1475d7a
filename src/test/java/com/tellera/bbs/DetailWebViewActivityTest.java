/*
 * Drives the thread screen as a reader would. It opens thread 1, uses the top-right menu to switch
 * to host-only posts and to jump pages, follows page and user links, and replies with text and a
 * camera photo. Pages are fetched from the ForumServer with get, and links are pulled out with
 * href and handed to the WebViewClient's shouldOverrideUrlLoading as if tapped. Results are
 * checked through the WebView's last loaded url, started intents, dialogs and toasts.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.data.element.DataBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DetailWebViewActivityTest extends BbsTestCase {

	/** 打开列表页的帖子链接所给的Intent */
	private static DetailWebViewActivity open(Intent link) {
		// The intent is used as given, and setup runs create through resume before returning.
		return Robolectric.buildActivity(DetailWebViewActivity.class, link).setup().get();
	}

	/** 如同PostListActivity打开帖子1(8楼，共2页) */
	static DetailWebViewActivity openThread() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DetailWebViewActivity.class);
		it.putExtra("url", thread());
		it.putExtra("tid", "1");
		// totalPage is passed as a string, and the screen shows it as (共2页).
		it.putExtra("totalPage", "2");
		return open(it);
	}

	private static String thread() {
		return server.address() + "/bbs2/postlist/t/android/tid/1";
	}

	private static String started(Activity activity) {
		// Throws a NullPointerException if nothing was started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** 点右上角，弹出菜单(只看楼主/跳页) */
	private static View menu(Activity activity) {
		activity.findViewById(R.id.right_btn).performClick();
		// Returns the content of the application's newest popup window, which is the menu just
		// opened.
		return popup().getContentView();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** 只看楼主之后菜单延时300毫秒收起 */
	private static void waitForMenuClosed() throws Exception {
		waitFor(new Condition() {
			public boolean done() {
				return !popup().isShowing();
			}
		});
	}

	@Test
	public void readsThreadWithMenu() throws Exception {
		// lastUrl is a static field of the activity and outlives a single test. It is cleared so
		// the first load can be checked against thread().
		ReflectionHelpers.setStaticField(DetailWebViewActivity.class, "lastUrl", null);
		DetailWebViewActivity activity = openThread();
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		assertEquals(thread(), shadowOf(web).getLastLoadedUrl());
		assertEquals("(共2页)", ((TextView) activity.findViewById(R.id.total_text)).getText().toString());

		menu(activity).findViewById(R.id.small_pop_btn1).performClick();
		// The host-only view inserts lz/1 before tid in the url.
		assertEquals(server.address() + "/bbs2/postlist/t/android/lz/1/tid/1", shadowOf(web).getLastLoadedUrl());
		// Waits for the delayed close so that the next menu() call works on a menu that is no
		// longer showing.
		waitForMenuClosed();
		Button onlyHost = (Button) menu(activity).findViewById(R.id.small_pop_btn1);
		// The same button now switches back, and its label flips again after the click.
		assertEquals("查看全部帖子", onlyHost.getText().toString());
		onlyHost.performClick();
		assertEquals(thread(), shadowOf(web).getLastLoadedUrl());
		assertEquals("只看楼主", onlyHost.getText().toString());
		waitForMenuClosed();

		menu(activity).findViewById(R.id.small_pop_btn2).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_skip).getVisibility());
		EditText page = (EditText) activity.findViewById(R.id.page_edit);
		// Typing 9 into a two-page thread is changed at once to 2, the last page.
		page.setText("9");
		assertEquals("2", page.getText().toString());
		activity.findViewById(R.id.done_btn).performClick();
		// The jump appends /page/2 to the thread url.
		assertEquals(thread() + "/page/2", shadowOf(web).getLastLoadedUrl());

		String first = get(thread());
		// The link comes from the server's own page 1 and is passed to the WebViewClient as if
		// tapped.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(first, "下一页"));
		String second = shadowOf(web).getLastLoadedUrl();
		assertEquals(thread() + "/page/2", second);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(get(second), "上一页"));
		// Going back loads an explicit /page/1, not the bare thread url.
		assertEquals(thread() + "/page/1", shadowOf(web).getLastLoadedUrl());

		String user = href(first, "小红");
		// A user link opens a dialog titled with the name. Item 0 leads to the personal page and
		// item 1 to a private letter.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, user);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("小红", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(0);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonalCenterActivity.class.getName(), home.getComponent().getClassName());
		// uid 2 comes from the link for 小红.
		assertEquals("2", home.getStringExtra("uid"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, user);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// With nobody logged in, item 1 sends the reader to LoginActivity instead.
		assertEquals(LoginActivity.class.getName(), started(activity));
		// After login, the same link and item start SendMessageActivity.
		login("xiaoming", "123456");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, user);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent letter = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), letter.getComponent().getClassName());
		assertEquals("2", letter.getStringExtra("uid"));
	}

	@Test
	public void repliesWithPhotoAndShowsLastPage() throws Exception {
		// Both DataBox stores are emptied so that only this test's photo is attached.
		DataBox.clearBitPaths();
		DataBox.clearDataBox();
		final DetailWebViewActivity activity = openThread();
		final WebView web = (WebView) activity.findViewById(R.id.web_view);
		activity.findViewById(R.id.send_btn).performClick();
		// Sending while logged out opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), started(activity));

		login("xiaoming", "123456");
		activity.findViewById(R.id.send_btn).performClick();
		// Logged in but with no text, the reply is refused with 内容不能为空, and the url check below
		// shows the page was not reloaded.
		waitFor(new Condition() {
			public boolean done() {
				return "内容不能为空".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(thread(), shadowOf(web).getLastLoadedUrl());
		EditText text = (EditText) activity.findViewById(R.id.reply_text);
		text.setText("最小值是2，我懂了");
		// An empty media store is enough here: only the camera path is used, and its output file
		// comes from the provider's call.
		playMediaStore();
		activity.findViewById(R.id.photo_btn).performClick();
		activity.findViewById(R.id.pz_btn).performClick();
		takePhoto(activity);
		// One thumbnail appears for the photo just taken.
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.linear_hori_detail)).getChildCount());
		activity.findViewById(R.id.send_btn).performClick();
		// A successful reply moves the view to page 2, the thread's last page, where the new post
		// shows as 9楼.
		final String last = thread() + "/page/2";
		waitFor(new Condition() {
			public boolean done() {
				return last.equals(shadowOf(web).getLastLoadedUrl());
			}
		});
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// The reply box is emptied after a successful send.
		assertEquals("", text.getText().toString());
		String page = get(last);
		// The new post links to uid 1, the logged-in xiaoming.
		assertTrue(page, page.contains("9楼 <a href=\"type:eq:user:and:uid:eq:1:"));
		// The server serves the uploaded photo as /pic/1.jpg, placed right after the reply text.
		assertTrue(page, page.contains("最小值是2，我懂了</p>\n<img src=\"" + server.address() + "/pic/1.jpg\">"));
	}
}
