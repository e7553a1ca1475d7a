package com.tellera.bbs;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BbsTestCase {

	@Test
	public void opensWithMenuAndTabBar() throws Exception {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView menu = (ListView) activity.findViewById(R.id.left_list);
		assertEquals(4, menu.getAdapter().getCount());
		final LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.navi_linear);
		waitFor(new Condition() {
			public boolean done() {
				return tabs.getChildCount() == 3;
			}
		});
		for (int i = 0; i < 4; i++) {
			System.out.println(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.menu_item_text)).getText());
		}
	}
}
