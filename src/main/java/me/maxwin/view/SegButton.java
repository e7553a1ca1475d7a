/*
 * A segment-style button built from an inflated layout whose single label carries both the text
 * and the background colour.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellera.bbs.R;

public class SegButton extends LinearLayout{

	public TextView buttonText=null;
	
	private LinearLayout linearLayout=null;
	
	public SegButton(Context context) {
		super(context);
		initView(context);
	}
	private void  initView(Context context)
	{
		linearLayout=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.seg_button, null);
		addView(linearLayout);
		buttonText=(TextView)findViewById(R.id.seg_btn_text);
	}
	public void setText(String text)
	{
		buttonText.setText(text);
	}
	/**
	 * The colour goes to the label, not to this container, so the outer layout keeps its own
	 * background.
	 */
	@Override
	public void setBackgroundColor(int color) {
		buttonText.setBackgroundColor(color);
	}
	
}
