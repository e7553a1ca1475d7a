/*
 * A RelativeLayout wrapping an inflated layout that holds a main button and an extra xButton. A
 * long press on the main button toggles xButton visibility on every CustomButton in a shared list.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tellera.bbs.R;

import java.util.ArrayList;

public class CustomButton extends RelativeLayout {

	private RelativeLayout relativeLayout=null;
	public Button button=null;
	public Button xButton;
	public CustomButton(Context context) {
		super(context);
		initview(context);
	}

	private void initview(Context context)
	{
		// With a null root, the XML root's layout params are dropped, and addView gives it default
		// ones.
		relativeLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.custom_button, null);
		addView(relativeLayout);
		button = (Button)findViewById(R.id.cus_btn);
		button.setLongClickable(true);
		xButton=(Button)findViewById(R.id.x_button);
	}
	/**
	 * This overloads rather than overrides View.setLayoutParams, so calls typed as
	 * RelativeLayout.LayoutParams size the inner button, not this wrapper.
	 */
	public void setLayoutParams(RelativeLayout.LayoutParams layoutParams)
	{
		button.setLayoutParams(layoutParams);
	}
	public void setTextSize(int size)
	{
		button.setTextSize(size);
	}
	public void setText(String name)
	{
		button.setText(name);
	}
	/**
	 * Tests the argument's xButton, not this instance's.
	 */
	public boolean getVisiable(CustomButton button)
	{
		boolean flag = false;
		if(button.xButton.getVisibility()==View.VISIBLE)
		{
			flag = true;
		}
		return flag;
	}
	public void hideXbtn(CustomButton button)
	{
		button.xButton.setVisibility(View.GONE);
	}
	public void setVisiable(CustomButton button)
	{
		// INVISIBLE counts as not visible here, so it becomes VISIBLE.
		if(getVisiable(button))
		{
			button.xButton.setVisibility(View.GONE);
		}
		else
			button.xButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Each listed button is toggled on its own, so mixed states stay mixed; returning true
	 * consumes the press so no click follows.
	 */
	public void setLongClickListener(final ArrayList<CustomButton> buttonlist)
	{
		button.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				for(int i=0;i<buttonlist.size();i++)
				{
					CustomButton btn = buttonlist.get(i);
					setVisiable(btn);
				}
					return true;
			}
		});
	}
	
}
