// Stand-in for RecyclingImageView of the BitmapFun sample (not served by any registry):
// a plain ImageView usable in layouts.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
