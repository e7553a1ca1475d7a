/*
 * Tests private letters, privacy settings and reminders against the ForumServer. writeToMing
 * creates other users directly on the server: each registers, follows xiaoming, who is uid 1, and
 * then posts letters to him, so list screens have data before they open. The message list is read
 * row by row through its adapter, and waitRows waits on both the row count and the first row.
 * SendMessageActivity, PrivacySetting and NewRemindActivity are checked through their WebView
 * urls, toasts and results.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.http.bbs.CommToolkit;
import com.selvador.interfaces.LoginUser;

import me.maxwin.view.PrivacyItemView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class LettersTest extends BbsTestCase {

	/** 新用户注册(mobile/register)，关注小明，再给小明写信 */
	private static void writeToMing(String name, String... letters) throws Exception {
		// The register reply gives userid and userkey, which later requests send as loginid and
		// loginkey.
		JSONObject u = new JSONObject(post(CommToolkit.registerUrl, "username=" + name + "&password=pw"));
		// The follow url takes the same auth as path segments: loginid=5&loginkey=k becomes
		// loginid/5/loginkey/k after the two replaces.
		String auth = "loginid=" + u.getString("userid") + "&loginkey=" + u.getString("userkey");
		get(CommToolkit.follow_url + "1/" + auth.replace('=', '/').replace('&', '/'));
		for (String letter : letters) {
			// Each letter is sent as a form with its raw text, giving the sender a row in
			// xiaoming's list.
			post(CommToolkit.message_send_url, "uid=1&content=" + letter + "&" + auth);
		}
	}

	/** 私信列表第i行：昵称 内容 [未读数] */
	private static String row(MessageListActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.msg_list);
		// Row i sits at adapter position i+1, one past the list's header.
		View v = list.getAdapter().getView(i + 1, null, list);
		TextView tips = (TextView) v.findViewById(R.id.new_tips);
		// The unread count is appended only while its badge is visible.
		return ((TextView) v.findViewById(R.id.msg_username)).getText() + " "
				+ ((TextView) v.findViewById(R.id.msg_content)).getText()
				+ (tips.getVisibility() == View.VISIBLE ? " " + tips.getText() : "");
	}

	private static void waitRows(final MessageListActivity a, final int n, final String first) throws Exception {
		waitFor(new Condition() {
			public boolean done() {
				// Both must hold, because the count alone could match before a refresh has
				// replaced the rows.
				return a.typelist.size() == n && row(a, 0).startsWith(first);
			}
		});
	}

	private static String send(Activity a, String letter) {
		((EditText) a.findViewById(R.id.msg_edit)).setText(letter);
		a.findViewById(R.id.msg_send).performClick();
		// Returns what is left in the box after sending; an empty string means the send cleared
		// it.
		return ((EditText) a.findViewById(R.id.msg_edit)).getText().toString();
	}

	/** 隐私选项：标题，选中的带* */
	private static String options(PrivacySetting a) {
		LinearLayout items = (LinearLayout) a.findViewById(R.id.linear_corner);
		String s = "";
		for (int i = 0; i < items.getChildCount(); i++) {
			PrivacyItemView v = (PrivacyItemView) items.getChildAt(i);
			// Each option becomes its label, then * when its check image is visible, then a
			// semicolon.
			s += v.button.getText() + (v.imageView.getVisibility() == View.VISIBLE ? "*" : "") + ";";
		}
		return s;
	}

	private static PrivacySetting privacy() throws Exception {
		final PrivacySetting a = Robolectric.setupActivity(PrivacySetting.class);
		waitFor(new Condition() {
			public boolean done() {
				// Options are added only after the settings load, so an empty string means the
				// screen is not ready yet.
				return options(a).length() > 0;
			}
		});
		return a;
	}

	@Test
	public void conversationsPagedRefreshedAndOpened() throws Exception {
		writeToMing("lily", "第一封信");
		writeToMing("lucy", "在吗", "回个信");
		for (int i = 1; i <= 8; i++) {
			writeToMing("tom" + i, "周末打球");
		}
		// xiaoming opens his conversation with uid 2 before the list, so 小红's row shows no unread
		// count.
		LoginUser ming = login("xiaoming", "123456");
		get(CommToolkit.message_content_url + "2/loginid/1/loginkey/" + ming.userkey);
		MessageListActivity a = Robolectric.setupActivity(MessageListActivity.class);
		// Ten senders fill the first page, newest first: tom8 at the top, lucy at row 8 with 2
		// unread, lily at row 9.
		waitRows(a, 10, "tom8");
		assertEquals("lucy 回个信 2", row(a, 8));
		assertEquals("lily 第一封信 1", row(a, 9));
		ListView list = (ListView) a.findViewById(R.id.msg_list);
		assertEquals("查看更多", footer(list).getText().toString());
		// The footer loads the next page after a 2-second delay, which idleFor moves past.
		footer(list).performClick();
		idleFor(2000);
		waitRows(a, 11, "tom8");
		// Page 2 holds only the older conversation with 小红.
		assertEquals("小红 小明你好，数学作业第三题怎么做？", row(a, 10));
		footer(list).performClick();
		idleFor(2000);
		// Asking for a further page adds nothing: the footer still reads 查看更多 and there are still
		// 11 rows.
		assertEquals("查看更多", footer(list).getText().toString());
		assertEquals(11, a.typelist.size());

		writeToMing("jack", "新来的");
		// Refresh reloads from the first page, so the list drops back to 10 rows, now headed by
		// jack.
		a.onRefresh();
		idleFor(2000);
		waitRows(a, 10, "jack 新来的 1");
		View first = list.getAdapter().getView(1, null, list);
		list.performItemClick(first, 1, 0);
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SendMessageActivity.class.getName(), req.intent.getComponent().getClassName());
		// jack is uid 13: uids 1 and 2 already exist, then lily, lucy and tom1 to tom8 take 3 to
		// 12.
		assertEquals("13", req.intent.getStringExtra("uid"));
		// Opening a conversation hides the unread badge on its row.
		assertEquals(View.GONE, first.findViewById(R.id.new_tips).getVisibility());
		a.findViewById(R.id.right_btn).performClick();
		assertEquals(PrivacySetting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void letterSentRefusedAndShownToReceiver() throws Exception {
		LoginUser hong = login("xiaohong", "654321");
		SendMessageActivity a = start(SendMessageActivity.class, new Intent().putExtra("uid", "1"));
		WebView web = (WebView) a.findViewById(R.id.send_msg_web);
		String url = CommToolkit.message_content_url + "1/loginid/2/loginkey/" + hong.userkey;
		// The conversation url carries the other user's uid, then the logged-in user's loginid and
		// key.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		a.findViewById(R.id.msg_send).performClick();
		// An empty box is refused before any request is sent.
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("", send(a, "作业做完了"));
		waitToast("发送成功");
		// A successful send reloads the conversation page exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(get(url), "uid:eq:2"));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(PersonalCenterActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("uid"));

		login("xiaoming", "123456");
		SendMessageActivity b = start(SendMessageActivity.class, new Intent().putExtra("uid", "2"));
		send(b, "在的");
		// xiaohong's privacy is still at its default, so xiaoming's letter is refused and his page
		// is not reloaded.
		waitToast("对方设置了隐私，无法发送私信");
		assertEquals(0, shadowOf((WebView) b.findViewById(R.id.send_msg_web)).getReloadInvocations());
		MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
		// xiaoming's list shows xiaohong's new letter on top.
		waitRows(list, 1, "小红 作业做完了 2");
	}

	@Test
	public void privacyChosenIsSavedAndKept() throws Exception {
		login("xiaohong", "654321");
		PrivacySetting a = privacy();
		// The line after this taps child 2, 接收所有人私信.
		assertEquals("仅接收粉丝的私信(默认)*;仅接收相互关注人的私信;接收所有人私信;", options(a));
		((PrivacyItemView) ((LinearLayout) a.findViewById(R.id.linear_corner)).getChildAt(2)).button.performClick();
		waitToast("设置成功");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isload", false));
		// A newly opened settings screen shows the new choice, so it was saved and not only
		// displayed.
		assertEquals("仅接收粉丝的私信(默认);仅接收相互关注人的私信;接收所有人私信*;", options(privacy()));
		LoginUser ming = login("xiaoming", "123456");
		// With every sender now allowed, a direct send from xiaoming succeeds.
		assertTrue(post(CommToolkit.message_send_url, "uid=2&content=你好&loginid=1&loginkey=" + ming.userkey).contains("发送成功"));
	}

	@Test
	public void remindersOpenThreadsAndAreSeen() throws Exception {
		LoginUser hong = login("xiaohong", "654321");
		// xiaohong replies in thread 1 and lily follows xiaoming, which gives him two new
		// reminders.
		post(CommToolkit.reply_the_post_url, "tid=1&content=懂了&loginid=2&loginkey=" + hong.userkey);
		writeToMing("lily");
		LoginUser ming = login("xiaoming", "123456");
		// Cleared first so the check below shows that opening the reminders sets it again.
		MainActivity.setReloadLeftInf(false);
		NewRemindActivity a = start(NewRemindActivity.class, new Intent().putExtra("uid", "1"));
		WebView web = (WebView) a.findViewById(R.id.notice_web);
		String url = CommToolkit.notice_list_url + "loginid/1/loginkey/" + ming.userkey;
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Opening the screen records in the default preferences that reminders were seen.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("hasSeenNotice", false));
		assertTrue(MainActivity.getIsReloadLeftInf());
		String page = get(url);
		assertTrue(page.contains("[新] lily 关注了你") && page.contains("[新] <a "));
		// Tapping the thread link starts DetailWebViewActivity with the thread url and its page
		// count, instead of loading the thread in this WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(page, "tid:eq:1:"));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailWebViewActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(server.address() + "/bbs2/postlist/t/android/tid/1", it.getStringExtra("url"));
		assertEquals("2", it.getStringExtra("totalPage"));
	}
}
