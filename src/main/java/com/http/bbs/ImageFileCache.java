/*
 * Loads the image stored locally for a url from the file LocalToolkit.getPathFile maps it to; any
 * exception gives null.
 */
package com.http.bbs;

import android.graphics.Bitmap;

import com.android.common.LocalToolkit;

/**
 * 本地图片文件缓存
 */
public class ImageFileCache {

	/**
	 * @param url
	 *            网络图片的地址
	 * @return 本地已存储的图片，没有时为null
	 */
	public Bitmap getImage(String url) {
		try {
			return LocalToolkit.GetStoreDrawable(LocalToolkit.getPathFile(url));
		} catch (Exception e) {
			return null;
		}
	}
}
