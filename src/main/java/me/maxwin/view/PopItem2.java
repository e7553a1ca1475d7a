/*
 * Wraps the pop_item2 layout in a LinearLayout and exposes its pop_text2 TextView. The lookup runs
 * after addView because findViewById searches this view's children.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellera.bbs.R;

public class PopItem2 extends LinearLayout{
	private LinearLayout linearLayout=null;
	public TextView textView;
	public PopItem2(Context context) {
		super(context);
		initView(context);
	}
	private void initView(Context context)
	{
		linearLayout=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.pop_item2, null);
		addView(linearLayout);
		textView =(TextView)findViewById(R.id.pop_text2); 
	}
}
