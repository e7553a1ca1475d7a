/*
 * Opens a forum's post list the way the forum list screen does, with url, fid and title extras. It
 * then checks the page the WebView loads, the sort menu, opening a thread and starting a new one.
 * Sorting and filtering reload the web view with a suffix on the forum URL. Starting a thread goes
 * to login first when nobody is logged in.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import me.maxwin.view.PopItem1;
import me.maxwin.view.PopItem2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PostListActivityTest extends BbsTestCase {

	/** 如同FourmListActivity打开一个版块 */
	static PostListActivity openForum(String fid, String name) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class);
		it.putExtra("url", server.address() + "/bbs2/forumdisplay/t/android/fid/" + fid);
		it.putExtra("fid", fid);
		it.putExtra("title", name);
		return Robolectric.buildActivity(PostListActivity.class, it).setup().get();
	}

	/** 点标题，直到排序菜单(Themeorder的结果)弹出 */
	private static LinearLayout openSortMenu(final PostListActivity activity) throws Exception {
		waitFor(new Condition() {
			public boolean done() {
				// Clicking on every poll keeps trying until the sort options have arrived and the
				// popup really shows.
				activity.findViewById(R.id.web_mid_btn).performClick();
				PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				return pop != null && pop.isShowing();
			}
		});
		return (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.linear_pop);
	}

	@Test
	public void listsSortsAndOpensThreads() throws Exception {
		PostListActivity activity = openForum("2", "数学");
		WebView web = (WebView) activity.findViewById(R.id.web_view2);
		String forum = server.address() + "/bbs2/forumdisplay/t/android/fid/2";
		assertEquals(forum, shadowOf(web).getLastLoadedUrl());

		LinearLayout items = openSortMenu(activity);
		assertEquals(4, items.getChildCount());
		((PopItem1) items.getChildAt(1)).textView.performClick();
		// Item 1 orders by dateline, adding /order/dateline, and shows s_logo.
		assertEquals(forum + "/order/dateline", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.s_logo).getVisibility());
		PopItem2 homework = (PopItem2) openSortMenu(activity).getChildAt(2);
		assertEquals("作业帖", homework.textView.getText().toString());
		homework.textView.performClick();
		// The homework filter in a fresh menu gives /type/1 in place of the dateline suffix, hides
		// s_logo and closes the popup.
		assertEquals(forum + "/type/1", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.s_logo).getVisibility());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// The thread link is found in the served forum page by its title; that thread has two
		// pages, sent as totalPage.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(get(forum), "二次函数作业求讲解"));
		Intent thread = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailWebViewActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(server.address() + "/bbs2/postlist/t/android/tid/1", thread.getStringExtra("url"));
		assertEquals("1", thread.getStringExtra("tid"));
		assertEquals("2", thread.getStringExtra("totalPage"));

		View newThread = activity.findViewById(R.id.right_btn2);
		newThread.performClick();
		// Logged out, the new-thread button leads to login only.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
		login("xiaoming", "123456");
		newThread.performClick();
		ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PublicNewPostActivity.class.getName(), form.intent.getComponent().getClassName());
		// Logged in, it asks PublicNewPostActivity for a result under code 77, passing the forum's
		// fid and title.
		assertEquals(77, form.requestCode);
		assertEquals("2", form.intent.getStringExtra("fid"));
		assertEquals("数学", form.intent.getStringExtra("title"));
		shadowOf(activity).receiveResult(form.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result must not reload the list.
		assertEquals(0, shadowOf(web).getReloadInvocations());
	}
}
