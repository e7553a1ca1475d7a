/*
 * Fetches an image from a url through LocalToolkit and returns its Bitmap, or null when the fetch
 * yields no drawable.
 */
package com.http.bbs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.android.common.LocalToolkit;

public class ImageGetFromHttp {

	/**
	 * 下载网络图片
	 * 
	 * @param url
	 *            图片地址
	 * @return Bitmap对象，下载失败时为null
	 */
	public static Bitmap downloadBitmap(String url) {
		BitmapDrawable drawable = (BitmapDrawable) LocalToolkit.GetDrawableFromURL(url);
		if (drawable == null) {
			return null;
		}
		return drawable.getBitmap();
	}
}
