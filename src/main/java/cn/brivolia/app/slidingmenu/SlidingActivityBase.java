package cn.brivolia.app.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

	/**
	 * set the menu view
	 * 
	 * @param view
	 */
	public void setBehindContentView(View view);

	/**
	 * set the menu view
	 * 
	 * @param view
	 * @param layoutParams
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * set the menu view
	 * 
	 * @param id
	 */
	public void setBehindContentView(int id);

	/**
	 * get sliding menu control class
	 * 
	 * @return
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * set sliding bar
	 * 
	 * @param slidingActionBarEnabled
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

	public void toggle();

	/**
	 * display main content window
	 */
	public void showContent();

	/**
	 * display menu view
	 */
	public void showMenu();

	/**
	 * display sub menu view
	 */
	public void showSecondaryMenu();
}
