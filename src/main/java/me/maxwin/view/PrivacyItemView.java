/*
 * One row view that inflates the privacy_item layout and exposes its button and right arrow image
 * for callers to set up.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tellera.bbs.R;

public class PrivacyItemView extends RelativeLayout{
	public Button button=null;
	private LinearLayout linearLayout=null;
	public ImageView imageView;
	public PrivacyItemView(Context context) {
		super(context);
		initView(context);
	}
	private void initView(Context context)
	{
		linearLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.privacy_item, null);
		addView(linearLayout);
		// The lookups run after addView, so findViewById finds the inflated children.
		button =(Button)findViewById(R.id.privacy_btn);
		imageView=(ImageView)findViewById(R.id.right_arrow);
	}
	
}
