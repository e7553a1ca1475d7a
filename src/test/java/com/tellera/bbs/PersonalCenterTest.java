/*
 * Opens the personal centre of user 1 (xiaoming) and user 2 (xiaohong) with a uid extra, as other
 * screens do. It checks what each centre shows to its owner, to another logged-in user and to a
 * reader who is logged out. centre waits until the username is filled, since the profile arrives
 * after the screen starts. The tests follow the buttons by inspecting the intents they start. The
 * web-based lists are driven by handing the WebView client a link taken from the page the server
 * returns.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.common.DataSingleton;
import com.http.bbs.CommToolkit;
import com.selvador.interfaces.LoginUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PersonalCenterTest extends BbsTestCase {

	/** 如同MainActivity、DetailWebViewActivity打开某人的个人中心，等资料到达 */
	private static PersonalCenterActivity centre(String uid) throws Exception {
		final PersonalCenterActivity a = start(PersonalCenterActivity.class, new Intent().putExtra("uid", uid));
		waitFor(new Condition() {
			public boolean done() {
				// An empty username means the profile has not arrived yet.
				return text(a, R.id.username).length() > 0;
			}
		});
		return a;
	}

	private static int background(Activity a, int id) {
		// Gives the drawable resource the background was created from, so the follow button's
		// state can be compared by resource id.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void ownAndAnothersCentreFollowAndButtons() throws Exception {
		LoginUser hong = login("xiaohong", "654321");
		post(CommToolkit.reply_the_post_url, "tid=1&content=明白了&loginid=2&loginkey=" + hong.userkey);
		login("xiaoming", "123456");
		PersonalCenterActivity own = centre("1");
		assertEquals("小明", text(own, R.id.username));
		assertEquals("积分 260", text(own, R.id.jifen_text));
		assertEquals("6条回帖", text(own, R.id.huitie_text));
		assertEquals("2条作业帖", text(own, R.id.zuoye_text));
		assertEquals(View.VISIBLE, own.findViewById(R.id.linear_self).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.linear_other).getVisibility());
		assertEquals("1", text(own, R.id.notice_text));
		Intent it = click(own, R.id.huitie_btn);
		assertEquals(ReplyAndThemeListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("uid"));
		// Replies and themes share ReplyAndThemeListActivity and differ only in the type extra: 1
		// for replies, 2 for themes.
		assertEquals(1, it.getIntExtra("type", 0));
		assertEquals(2, click(own, R.id.zhuti_btn).getIntExtra("type", 0));
		it = click(own, R.id.zuoye_btn);
		assertEquals(HomeworkPostListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("uid"));
		assertEquals(MessageListActivity.class.getName(), click(own, R.id.wdsx_btn).getComponent().getClassName());
		assertEquals(NewRemindActivity.class.getName(), click(own, R.id.tixing_btn).getComponent().getClassName());
		// The notice count of 1 is hidden once the reminder screen has been opened.
		assertEquals(View.GONE, own.findViewById(R.id.notice_text).getVisibility());

		PersonalCenterActivity other = centre("2");
		assertEquals("小红", text(other, R.id.username));
		assertEquals(View.VISIBLE, other.findViewById(R.id.linear_other).getVisibility());
		assertEquals(R.drawable.follow, background(other, R.id.attention_btn));
		other.findViewById(R.id.attention_btn).performClick();
		waitToast("关注成功");
		// Following swaps the background from follow to follow_xh and makes the button
		// unclickable, so this screen cannot send a second follow.
		assertEquals(R.drawable.follow_xh, background(other, R.id.attention_btn));
		assertFalse(other.findViewById(R.id.attention_btn).isClickable());
		it = click(other, R.id.fsx_btn);
		assertEquals(SendMessageActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("uid"));
		assertEquals("2", click(other, R.id.huitie_btn).getStringExtra("uid"));
	}

	@Test
	public void loggedOutReaderOpensACentre() throws Exception {
		PersonalCenterActivity a = centre("2");
		assertEquals("小红", text(a, R.id.username));
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_other).getVisibility());
		// Logged out, the follow button leads to login instead of sending a request.
		assertEquals(LoginActivity.class.getName(), click(a, R.id.attention_btn).getComponent().getClassName());
		a.findViewById(R.id.ziliao_btn).performClick();
		// The lookup defaults to true, so the check fails both when isSelf is true and when the
		// extra is missing.
		assertFalse(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("isSelf", true));
	}

	@Test
	public void profileOwnSavedAndReloadedAnothersReadOnly() throws Exception {
		login("xiaoming", "123456");
		final PersonalCenterActivity own = centre("1");
		own.findViewById(R.id.ziliao_btn).performClick();
		IntentForResult req = shadowOf(own).getNextStartedActivityForResult();
		assertEquals(1, req.requestCode);
		assertTrue(req.intent.getBooleanExtra("isSelf", false));
		PersonDetailActivity detail = start(PersonDetailActivity.class, req.intent);
		EditText nick = (EditText) detail.findViewById(R.id.nickname_edit);
		assertEquals("小明", nick.getText().toString());
		assertTrue(text(detail, R.id.info_text).contains("积分: 260"));
		// An empty nickname is refused with a toast and the detail screen stays open.
		nick.setText("");
		detail.findViewById(R.id.save_btn).performClick();
		waitToast("昵称不能为空");
		assertFalse(detail.isFinishing());
		nick.setText("明明");
		detail.findViewById(R.id.save_btn).performClick();
		waitToast("保存成功");
		assertTrue(detail.isFinishing());
		assertEquals(300, shadowOf(detail).getResultCode());
		// The saved nickname is also written to the stored account.
		assertEquals("明明", DataSingleton.getInstance().getAccount(detail).nickname);
		// Passing back request code 1 with result code 300 makes the centre reload, and its
		// username then shows the new nickname.
		shadowOf(own).receiveResult(req.intent, 300, shadowOf(detail).getResultIntent());
		waitFor(new Condition() {
			public boolean done() {
				return text(own, R.id.username).equals("明明");
			}
		});

		PersonalCenterActivity other = centre("2");
		other.findViewById(R.id.ziliao_btn).performClick();
		PersonDetailActivity theirs = start(PersonDetailActivity.class, shadowOf(other).getNextStartedActivityForResult().intent);
		assertEquals("小红", ((EditText) theirs.findViewById(R.id.nickname_edit)).getText().toString());
		// Another user's profile is read-only: the nickname field is disabled and there is no save
		// button.
		assertFalse(theirs.findViewById(R.id.nickname_edit).isEnabled());
		assertEquals(View.GONE, theirs.findViewById(R.id.save_btn).getVisibility());
	}

	@Test
	public void repliesAndThemesOpenThreads() throws Exception {
		ReplyAndThemeListActivity a = start(ReplyAndThemeListActivity.class, new Intent().putExtra("uid", "1").putExtra("type", 1));
		WebView web = (WebView) a.findViewById(R.id.comm_webview);
		// The list is a web page whose URL is reply_post_url or theme_post_url with the uid
		// appended; the two buttons switch between them.
		assertEquals(CommToolkit.reply_post_url + "1", shadowOf(web).getLastLoadedUrl());
		a.findViewById(R.id.theme_btn).performClick();
		assertEquals(CommToolkit.theme_post_url + "1", shadowOf(web).getLastLoadedUrl());
		a.findViewById(R.id.reply_btn).performClick();
		assertEquals(CommToolkit.reply_post_url + "1", shadowOf(web).getLastLoadedUrl());
		// The link matching "tid:eq:1:" is taken from the served page and handed to the WebView
		// client, as a tap in the page would be; the client turns it into an intent carrying the
		// thread url and tid.
		String link = href(get(CommToolkit.reply_post_url + "1"), "tid:eq:1:");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(server.address() + "/bbs2/postlist/t/android/tid/1", it.getStringExtra("url"));
		assertEquals("1", it.getStringExtra("tid"));
		DetailWebViewActivity detail = start(DetailWebViewActivity.class, it);
		// Thread 1 spans two pages, and thread 3 below spans one.
		assertEquals("(共2页)", text(detail, R.id.total_text));
	}

	@Test
	public void homeworkPostsOpenThreads() throws Exception {
		HomeworkPostListActivity a = start(HomeworkPostListActivity.class, new Intent().putExtra("uid", "1"));
		WebView web = (WebView) a.findViewById(R.id.home_web);
		assertEquals(CommToolkit.zuoye_post_url + "1", shadowOf(web).getLastLoadedUrl());
		String page = get(CommToolkit.zuoye_post_url + "1");
		assertTrue(page.contains("二次函数作业求讲解") && page.contains("英语完形填空作业"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(page, "tid:eq:3:"));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals("3", it.getStringExtra("tid"));
		DetailWebViewActivity detail = start(DetailWebViewActivity.class, it);
		assertEquals("(共1页)", text(detail, R.id.total_text));
	}
}
