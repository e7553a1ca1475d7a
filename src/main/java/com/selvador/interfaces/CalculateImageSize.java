/*
 * Decodes a local image file at reduced size so that its longer side is at most 800 pixels, and
 * passes bitmaps to LocalToolkit.Bitmap2Bytes for conversion to bytes.
 */
package com.selvador.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.common.LocalToolkit;

/**
 * 上传图片的尺寸处理
 */
public class CalculateImageSize {

	private static final int MAX_SIDE = 800;

	/**
	 * 按比例缩小本地图片，长边不超过MAX_SIDE
	 * 
	 * @param path
	 *            图片路径
	 */
	public static Bitmap lessenUriImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// The sample size doubles until the long side fits. For a 3000-pixel side, 3000/2 is 1500
		// and 3000/4 is 750, so inSampleSize ends at 4.
		while (side / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		return LocalToolkit.Bitmap2Bytes(bitmap);
	}
}
