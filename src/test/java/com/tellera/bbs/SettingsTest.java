package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.common.DataSingleton;
import com.data.element.PersonalInfo;
import com.http.bbs.CommToolkit;
import com.selvador.interfaces.LoginUser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends BbsTestCase {

	/** 回答最近的对话框 */
	private static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static LoginUser account() {
		return DataSingleton.getInstance().getAccount(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsButtonsCacheAndLogout() throws Exception {
		LoginUser ming = login("xiaoming", "123456");
		post(CommToolkit.save_userinfo_url, "nickname=明明&loginid=1&loginkey=" + ming.userkey);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		File cached = new File(MainActivity.mImageFetcher.mHttpCacheDir, "avatar.0");
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[3 * 512 * 1024]);
		out.close();
		ListView menu = (ListView) main.findViewById(R.id.left_list);
		menu.performItemClick(null, 5, 0);
		final SettingActivity a = start(SettingActivity.class, shadowOf(main).getNextStartedActivity());
		waitFor(new Condition() {
			public boolean done() {
				return text(a, R.id.set_username).equals("明明");
			}
		});
		assertEquals("清除缓存 (1.5M)", text(a, R.id.set_btn4));
		Intent it = click(a, R.id.set_btn1);
		assertEquals(PersonDetailActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("isSelf", false));
		assertEquals("明明", ((PersonalInfo) it.getSerializableExtra("person")).nickname);
		assertEquals(PrivacySetting.class.getName(), click(a, R.id.set_btn2).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), click(a, R.id.set_btn3).getComponent().getClassName());
		it = click(a, R.id.set_btn5);
		assertEquals(AboutUsActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("type"));
		assertEquals("2", click(a, R.id.set_btn6).getStringExtra("type"));
		assertEquals("3", click(a, R.id.set_btn7).getStringExtra("type"));

		a.findViewById(R.id.set_btn4).performClick();
		assertEquals("确定清除缓存吗？", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getMessage());
		assertTrue(cached.exists());
		a.findViewById(R.id.set_btn4).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(cached.exists());
		assertEquals("清除缓存", text(a, R.id.set_btn4));

		// 帐号在别处登录过，旧的loginkey被拒
		post(CommToolkit.loginUrl, "username=xiaoming&password=123456&type=13");
		a.findViewById(R.id.set_quit_btn).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitToast("请先登录");
		assertNotNull(account());
		assertEquals(View.VISIBLE, a.findViewById(R.id.set_quit_btn).getVisibility());

		login("xiaoming", "123456");
		MainActivity.setReloadLeftInf(false);
		SettingActivity b = start(SettingActivity.class, new Intent());
		b.findViewById(R.id.set_quit_btn).performClick();
		assertEquals("确定退出此帐号？", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getMessage());
		waitToast("已退出登录");
		assertNull(account());
		assertEquals(View.GONE, b.findViewById(R.id.set_quit_btn).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.section0_linear).getVisibility());
		assertTrue(MainActivity.getIsReloadLeftInf());
	}

	@Test
	public void feedbackTooShortThenSent() throws Exception {
		login("xiaoming", "123456");
		FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
		EditText edit = (EditText) a.findViewById(R.id.feedback_edit);
		edit.setText("太慢了");
		a.findViewById(R.id.public_send_btn).performClick();
		assertEquals("至少输入8个汉字", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		edit.setText("希望能增加夜间模式，谢谢");
		a.findViewById(R.id.public_send_btn).performClick();
		waitToast("感谢您的反馈");
		assertTrue(a.isFinishing());
	}

	@Test
	public void aboutBlogAndRecommendedSoftware() throws Exception {
		AboutUsActivity about = start(AboutUsActivity.class, new Intent().putExtra("type", "1"));
		assertEquals("关于我们", text(about, R.id.fourm_list_title));
		String html = shadowOf((WebView) about.findViewById(R.id.about_web)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Tellera BBS") && html.contains("版本 1.0"));
		AboutUsActivity blog = start(AboutUsActivity.class, new Intent().putExtra("type", "2"));
		assertEquals("官方微博", text(blog, R.id.fourm_list_title));
		assertEquals(CommToolkit.sinaBlog_url, shadowOf((WebView) blog.findViewById(R.id.about_web)).getLastLoadedUrl());
		AboutUsActivity soft = start(AboutUsActivity.class, new Intent().putExtra("type", "3"));
		assertEquals("推荐软件", text(soft, R.id.fourm_list_title));
		assertEquals(CommToolkit.friend_url, shadowOf((WebView) soft.findViewById(R.id.about_web)).getLastLoadedUrl());
	}
}
