/*
 * Walks through picking gallery pictures for a reply. Ten JPEGs are written to external storage
 * and served by the fake media store, a photo is taken first, and then the grid picker is opened
 * from the thread screen. The test checks the ten-picture limit with the photo counted,
 * unchecking, the DataBox lists returned, removing a thumbnail, and that the reply carries the two
 * remaining pictures in order.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.data.element.DataBox;

import java.io.File;
import java.util.Arrays;

import me.maxwin.view.CustomImageview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class GridViewActivityTest extends BbsTestCase {

	/** 点图库第i张图片的勾选框 */
	private static CheckBox check(GridView grid, int i) {
		// Builds the row for position i, clicks its checkbox and returns it so the caller can read
		// the new state.
		CheckBox box = (CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_checkbox);
		box.performClick();
		return box;
	}

	@Test
	public void choosesUpToTenPicturesWithPhotoAndRemovesOneBeforeReplying() throws Exception {
		DataBox.clearBitPaths();
		DataBox.clearDataBox();
		File[] gallery = new File[10];
		for (int i = 0; i < gallery.length; i++) {
			gallery[i] = new File(Environment.getExternalStorageDirectory(), "IMG_" + i + ".jpg");
			writePicture(gallery[i]);
		}
		playMediaStore(gallery);
		DetailWebViewActivity thread = DetailWebViewActivityTest.openThread();
		thread.findViewById(R.id.photo_btn).performClick();
		thread.findViewById(R.id.pz_btn).performClick();
		takePhoto(thread);
		thread.findViewById(R.id.xcxz_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(thread).getNextStartedActivityForResult();
		// The picker is built from the exact intent the thread screen asked for, as the system
		// would start it.
		GridViewActivity activity = Robolectric.buildActivity(GridViewActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.photo_grid);
		Button done = (Button) activity.findViewById(R.id.finish_btn);
		assertEquals(10, grid.getAdapter().getCount());
		// The counter starts at 1 because the camera photo already counts toward the 10.
		assertEquals("完成 1/10", done.getText().toString());

		for (int i = 0; i < 9; i++) {
			check(grid, i);
		}
		// The photo plus nine gallery picks reach the limit, so the tenth box is refused and stays
		// unchecked.
		assertFalse(check(grid, 9).isChecked());
		assertEquals("最多可以选择10张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("完成 10/10", done.getText().toString());
		// Clicking boxes 2 to 8 again unchecks them, leaving pictures 0 and 1 plus the photo,
		// which shows as 3/10.
		for (int i = 2; i < 9; i++) {
			check(grid, i);
		}
		assertEquals("完成 3/10", done.getText().toString());
		done.performClick();
		// 10 is the result code the picker returns when done is pressed.
		assertEquals(10, shadowOf(activity).getResultCode());
		// DataBox slot 1 holds the chosen ids, which are the provider's _id of i+1, so pictures 0
		// and 1 give "1" and "2". Slot 2 holds their paths.
		assertEquals(Arrays.asList("1", "2"), DataBox.getData(1));
		assertEquals(Arrays.asList(gallery[0].getPath(), gallery[1].getPath()), DataBox.getData(2));

		shadowOf(thread).receiveResult(pick.intent, 10, shadowOf(activity).getResultIntent());
		LinearLayout thumbs = (LinearLayout) thread.findViewById(R.id.linear_hori_detail);
		// There are three thumbnails: the photo, then gallery pictures 0 and 1. The next line taps
		// the cancel button of picture 0, which also drops it from both DataBox lists.
		assertEquals(3, thumbs.getChildCount());
		((CustomImageview) thumbs.getChildAt(1)).cancelBtn.performClick();
		assertEquals(2, thumbs.getChildCount());
		assertEquals(Arrays.asList("2"), DataBox.getData(1));
		assertEquals(Arrays.asList(gallery[1].getPath()), DataBox.getData(2));

		login("xiaoming", "123456");
		((EditText) thread.findViewById(R.id.reply_text)).setText("看图");
		thread.findViewById(R.id.send_btn).performClick();
		waitFor(new Condition() {
			public boolean done() {
				return "回复成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		String page = get(server.address() + "/bbs2/postlist/t/android/tid/1/page/2");
		// The two remaining pictures, the photo and gallery picture 1, appear in order as
		// /pic/1.jpg and /pic/2.jpg.
		assertTrue(page, page.contains("看图</p>\n<img src=\"" + server.address() + "/pic/1.jpg\">\n<img src=\""
				+ server.address() + "/pic/2.jpg\">\n</div>"));
	}
}
