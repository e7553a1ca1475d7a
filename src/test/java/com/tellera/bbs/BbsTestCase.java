/*
 * Base class for the Robolectric tests. Before each test it starts a ForumServer once per JVM,
 * points the bbs.address system property at it, resets the server, drops any saved account and
 * marks the main screen for reload. Background requests post their results through the main
 * looper, so waitFor runs that looper in a loop until a condition holds or ten seconds pass. The
 * helpers stand in for the user and the device: login stores an account from a real login reply,
 * click and href act like taps, and MediaStoreProvider with takePhoto plays the gallery and the
 * camera. get and post reach the server directly over HttpURLConnection.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.DataSingleton;
import com.selvador.interfaces.LoginUser;

import bbs.server.ForumServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * 测试共用：启动论坛服务器的替身(bbs.address指向它)，等待后台请求的结果
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BbsTestCase {

	/**
	 * Static, so one server serves every test in the JVM; startServer creates it on first use.
	 */
	protected static ForumServer server;

	public interface Condition {
		boolean done() throws Exception;
	}

	@Before
	public void startServer() throws Exception {
		// The system property is set only when the server is created; later tests reuse the same
		// address.
		if (server == null) {
			server = new ForumServer(0);
			System.setProperty("bbs.address", server.address());
		}
		// Each test starts from server.reset(), with no saved account in DataSingleton, and with
		// the left-panel reload flag set.
		server.reset();
		if (DataSingleton.getInstance() != null) {
			DataSingleton.getInstance().Destruct();
		}
		MainActivity.setReloadLeftInf(true);
	}

	/** 运行主线程的消息，直到条件成立(后台请求的结果经主线程送回) */
	protected static void waitFor(Condition condition) throws Exception {
		// Ten-second limit. The condition is checked after every idle pass, so one already true
		// returns on the first pass without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs every main-looper task that is due, including results that background
			// threads posted since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.done()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The 20 ms sleep gives background threads time to progress before the next pass.
			Thread.sleep(20);
		}
	}

	/** 让主线程的时钟走过延时的任务(下拉刷新等延时2秒) */
	protected static void idleFor(long millis) {
		// Moves the looper's clock forward by millis and runs the tasks that fall due, without any
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** 用服务器的登录结果保存帐号，如同LoginActivity */
	protected static LoginUser login(String username, String password) throws Exception {
		LoginUser user = new LoginUser();
		// Posts the login form straight to the server and stores the parsed LoginUser as the
		// current account, so screens opened later see a logged-in user.
		user.fillDataFromJSON(post(server.address() + "/mobile/login/t/android/", "username=" + username
				+ "&password=" + password + "&type=13"));
		DataSingleton.getInstance(RuntimeEnvironment.getApplication()).setAccount(RuntimeEnvironment.getApplication(),
				user);
		return user;
	}

	/** 用调用方给的附加数据启动界面 */
	protected static <T extends Activity> T start(Class<T> c, Intent it) {
		// setClass replaces any component already on the intent, and setup runs create through
		// resume before returning.
		return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 列表末尾的一行(XListView的查看更多)，用户点它加载下一页 */
	protected static TextView footer(ListView list) {
		// The last adapter position is the footer row.
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** 点按钮，返回它启动的界面 */
	protected static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity gives null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** 等到最近的Toast是text */
	protected static void waitToast(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean done() {
				// Only the latest toast is looked at, so this passes at once if that toast already
				// shows the text.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** 页面里第一个href含有text或文字是text的链接，href原样取出(交给WebViewClient，如同点了它) */
	protected static String href(String page, String text) {
		// Matches only links written exactly as <a href="...">text</a>, with no other attributes
		// and no tags inside the text.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(page);
		while (m.find()) {
			// Either test is enough: text appears somewhere in the href, or text is the whole link
			// text.
			if (m.group(1).contains(text) || m.group(2).equals(text)) {
				return m.group(1);
			}
		}
		fail("no link " + text);
		// Never reached, because fail throws.
		return null;
	}

	/**
	 * 扮演设备的媒体库(MediaStore)：图库里有这些图片；相机的输出文件(targetSdk 17的file uri)由它扫描，
	 * 换成content uri交给相机
	 */
	protected static void playMediaStore(File... pictures) {
		// pictures is static, so the provider instance that Robolectric creates sees the same
		// files.
		MediaStoreProvider.pictures = pictures;
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	public static class MediaStoreProvider extends ContentProvider {
		static File[] pictures;
		/**
		 * The last path given to call. takePhoto writes the picture into this file.
		 */
		static File scanned;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_display_name", "_data", "_size" });
			// Each picture becomes a row whose _id is i+1, so the first file has id 1. Projection,
			// selection and order are ignored.
			for (int i = 0; i < pictures.length; i++) {
				cursor.addRow(new Object[] { i + 1, pictures[i].getName(), pictures[i].getPath(), pictures[i].length() });
			}
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			// The arg is taken as the path to scan, and every call answers with the same content
			// uri, with id 99.
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99));
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 扮演系统相机：把拍的照片写进输出位置(媒体库扫描过的文件)，返回RESULT_OK */
	protected static void takePhoto(Activity activity) throws Exception {
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		// The next activity started for a result must be the image capture intent, or the test
		// fails here.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// Writes to the file the provider last scanned, so playMediaStore must have been called
		// and the camera request made first.
		writePicture(MediaStoreProvider.scanned);
		// RESULT_OK with no data, like a camera that wrote to the output it was given.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	protected static void writePicture(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// A blank 40x30 JPEG at quality 90 is enough to act as a picture.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	protected static String get(String url) throws Exception {
		// No method is set, so the connection uses the default GET.
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	protected static String post(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		// The form string is written as UTF-8 bytes exactly as the caller joined it with = and &.
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// getInputStream throws for error statuses, so a failed request fails the test.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies in 4 KB chunks until read returns -1 at the end of the stream.
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
