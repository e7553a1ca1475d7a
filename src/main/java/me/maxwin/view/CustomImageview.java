/*
 * Wraps an inflated image layout that has a cancel button. Callers set the bitmap and scale type,
 * then install one of two cancel handlers. Each handler removes an entry through DataBox and
 * detaches the view passed in from the row passed in.
 */
package me.maxwin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.data.element.DataBox;
import com.tellera.bbs.R;

public class CustomImageview extends RelativeLayout {

	private  RelativeLayout relativeLayout=null;
	private  ImageView imageView=null;
	public Button cancelBtn=null;
	public CustomImageview(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context)
	{
		// Width is fixed at 160 pixels, not density-scaled, and height follows content. These
		// params are needed because inflating with a null parent leaves the XML root's own layout
		// params unused.
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(160,RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayout=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.custom_imageview, null);
		addView(relativeLayout,params);
		// The lookups search this view's children, so they find these ids only after the addView
		// call above.
		imageView=(ImageView)findViewById(R.id.cus_image);
		cancelBtn=(Button)findViewById(R.id.x_btn);
	}
	public void setScaleType(ImageView.ScaleType scaleType)
	{
		imageView.setScaleType(scaleType);
	}
	public void setImageBitmap(Bitmap bitmap)
	{
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Setting a listener replaces any earlier one, so whichever of this method or setCancelAction
	 * runs last decides what a tap removes.
	 */
	public void setCancelButtonAction(final CustomImageview imgview,final LinearLayout horiLinearLayout,final String id,final String path)
	{
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DataBox.removeData(id,path);
				horiLinearLayout.removeView(imgview);
			}
		});
	}

	public void setCancelAction(final CustomImageview imgview,final LinearLayout horiLinearLayout,final String path) {
		cancelBtn.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			DataBox.removeBitPath(path);
			horiLinearLayout.removeView(imgview);
		}
	});
		
	}
}
