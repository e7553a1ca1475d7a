/*
 * Opens the forum list from item 2 of the main screen's left menu and waits for all seven rows. It
 * checks that row 4 is the disabled group header 兴趣论坛 and row 5 is the forum 美术. Tapping that
 * forum must start PostListActivity with the url and fid of forum 4.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FourmListActivityTest extends BbsTestCase {

	@Test
	public void showsForumsUnderTheirGroupsAndOpensOne() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((ListView) main.findViewById(R.id.left_list)).performItemClick(null, 2, 0);
		FourmListActivity activity = Robolectric.buildActivity(FourmListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.fourm_list);
		waitFor(new Condition() {
			public boolean done() {
				// The adapter may still be null before the first reply, so it is checked first;
				// seven is the full count, with group headers included.
				return list.getAdapter() != null && list.getAdapter().getCount() == 7;
			}
		});
		TextView header = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.tag_item_text);
		assertEquals("兴趣论坛", header.getText().toString());
		// Header rows are disabled, so tapping them does nothing.
		assertFalse(list.getAdapter().isEnabled(4));
		TextView forum = (TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.brand_title);
		assertEquals("美术", forum.getText().toString());
		list.performItemClick(null, 5, 0);
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(PostListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(server.address() + "/bbs2/forumdisplay/t/android/fid/4", it.getStringExtra("url"));
		assertEquals("4", it.getStringExtra("fid"));
	}
}
