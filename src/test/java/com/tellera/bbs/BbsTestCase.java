package com.tellera.bbs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.common.DataSingleton;
import com.selvador.interfaces.LoginUser;

import bbs.server.ForumServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 测试共用：启动论坛服务器的替身(bbs.address指向它)，等待后台请求的结果
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BbsTestCase {

	protected static ForumServer server;

	public interface Condition {
		boolean done() throws Exception;
	}

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new ForumServer(0);
			System.setProperty("bbs.address", server.address());
		}
		server.reset();
		if (DataSingleton.getInstance() != null) {
			DataSingleton.getInstance().Destruct();
		}
		MainActivity.setReloadLeftInf(true);
	}

	/** 运行主线程的消息，直到条件成立(后台请求的结果经主线程送回) */
	protected static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.done()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** 让主线程的时钟走过延时的任务(下拉刷新等延时2秒) */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** 用服务器的登录结果保存帐号，如同LoginActivity */
	protected static LoginUser login(String username, String password) throws Exception {
		LoginUser user = new LoginUser();
		user.fillDataFromJSON(post(server.address() + "/mobile/login/t/android/", "username=" + username
				+ "&password=" + password + "&type=13"));
		DataSingleton.getInstance(RuntimeEnvironment.getApplication()).setAccount(RuntimeEnvironment.getApplication(),
				user);
		return user;
	}

	/** 用调用方给的附加数据启动界面 */
	protected static <T extends Activity> T start(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 点按钮，返回它启动的界面 */
	protected static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** 等到最近的Toast是text */
	protected static void waitToast(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean done() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** 页面里第一个含有text的链接，href原样取出 */
	protected static String href(String page, String text) {
		Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(text) + "[^\"]*)\"").matcher(page);
		if (!m.find()) {
			fail("no link with " + text);
		}
		return m.group(1);
	}

	protected static String get(String url) throws Exception {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	protected static String post(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
