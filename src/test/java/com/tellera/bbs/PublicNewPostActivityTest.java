package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.element.DataBox;

import java.util.Arrays;

import me.maxwin.view.CustomImageview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PublicNewPostActivityTest extends BbsTestCase {

	@Test
	public void postsThreadWithPhotoAndForumReloads() throws Exception {
		DataBox.clearBitPaths();
		DataBox.clearDataBox();
		login("xiaoming", "123456");
		PostListActivity forum = PostListActivityTest.openForum("2", "数学");
		forum.findViewById(R.id.right_btn2).performClick();
		ShadowActivity.IntentForResult form = shadowOf(forum).getNextStartedActivityForResult();
		final PublicNewPostActivity activity = Robolectric.buildActivity(PublicNewPostActivity.class, form.intent)
				.setup().get();
		assertEquals("发表主题(数学)", ((TextView) activity.findViewById(R.id.public_post_title)).getText().toString());
		waitFor(new Condition() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择主题分类", shadowOf(types).getTitle().toString());
		assertEquals(Arrays.asList("作业帖", "美图帖", "综合帖"), Arrays.asList(shadowOf(types).getItems()));
		types.cancel();

		activity.findViewById(R.id.public_send_btn).performClick();
		assertEquals("请输入帖子内容", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.post_content_text)).setText("SSS和SAS该用哪个？");
		activity.findViewById(R.id.public_send_btn).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.subject_text)).setText("全等三角形求助");
		playMediaStore();
		activity.findViewById(R.id.photo_btn).performClick();
		activity.findViewById(R.id.paizhao_btn).performClick();
		takePhoto(activity);
		activity.findViewById(R.id.paizhao_btn).performClick();
		takePhoto(activity);
		LinearLayout photos = (LinearLayout) activity.findViewById(R.id.linear_hori);
		assertEquals(2, photos.getChildCount());
		((CustomImageview) photos.getChildAt(0)).cancelBtn.performClick();
		assertEquals(1, photos.getChildCount());

		activity.findViewById(R.id.public_send_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("美图帖", ((TextView) activity.findViewById(R.id.news_btn)).getText().toString());
		waitFor(new Condition() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
		String thread = get(server.address() + "/bbs2/postlist/t/android/tid/9");
		assertTrue(thread, thread.contains("<h3>全等三角形求助</h3>\n<p>数学 [美图帖]</p>"));
		assertTrue(thread, thread.contains("SSS和SAS该用哪个？</p>\n<img src=\"" + server.address() + "/pic/1.jpg\">\n</div>"));

		shadowOf(forum).receiveResult(form.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals(1, shadowOf((WebView) forum.findViewById(R.id.web_view2)).getReloadInvocations());
	}

	@Test
	public void sendBeforeTypesArriveAsksTypeThenPosts() throws Exception {
		login("xiaoming", "123456");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PublicNewPostActivity.class);
		final PublicNewPostActivity activity = Robolectric.buildActivity(PublicNewPostActivity.class,
				it.putExtra("title", "数学").putExtra("fid", "2")).create().get();
		((EditText) activity.findViewById(R.id.post_content_text)).setText("这道题怎么做？");
		((EditText) activity.findViewById(R.id.subject_text)).setText("求助");
		activity.findViewById(R.id.public_send_btn).performClick();
		assertEquals("选择主题分类", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		waitFor(new Condition() {
			public boolean done() {
				return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 3;
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(new Condition() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
	}
}
