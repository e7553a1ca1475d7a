/*
 * Starts MainActivity against the test forum server and runs the main looper 100 times with 30 ms
 * pauses, about three seconds, so the home-page requests can finish. It then prints the server
 * address, each tab label, each homework post title and each hot forum name.
 */
package com.tellera.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.maxwin.view.SegButton;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 启动应用(README的启动命令)：论坛服务器的替身，再在Robolectric里启动MainActivity，等三秒，打印首页
 */
public class Launch extends BbsTestCase {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		for (int i = 0; i < 100; i++) {
			// Each pass runs whatever results background requests have posted by then.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		System.out.println("论坛服务器: " + server.address());
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.navi_linear);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("标签: " + ((SegButton) tabs.getChildAt(i)).buttonText.getText());
		}
		ListView list = (ListView) activity.findViewById(R.id.homework_list);
		// The list wraps its rows together with header and footer views, so the wrapped adapter is
		// read to print only the data rows.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			TextView title = (TextView) rows.getView(i, null, list).findViewById(R.id.item1_title);
			System.out.println("作业帖: " + title.getText());
		}
		LinearLayout bar = (LinearLayout) activity.findViewById(R.id.linearLayout);
		for (int i = 0; i < bar.getChildCount(); i++) {
			System.out.println("热门版块: " + ((TextView) bar.getChildAt(i)).getText());
		}
	}
}
