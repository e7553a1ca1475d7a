// Stand-in for ImageFetcher of the BitmapFun sample (not served by any registry): loads images
// for ImageViews in the background, downloading over HTTP into "<md5 of url>.0" files of the
// "http" cache directory and keeping decoded bitmaps in a memory cache.
package com.example.android.bitmapfun.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	public File mHttpCacheDir;

	private final int mImageSize;
	private int mLoadingImage;
	private ImageCache mImageCache;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		mImageSize = imageSize;
		mHttpCacheDir = ImageCache.getDiskCacheDir(context, "http");
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	// The fragment manager (a retained fragment in the original) is not needed here.
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		synchronized (mPauseWorkLock) {
			mExitTasksEarly = exitTasksEarly;
			mPauseWorkLock.notifyAll();
		}
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Unlike BitmapFun's ImageWorker, which cancels an earlier task bound to the same ImageView,
	 * this stub starts a new task on every call. It relies on the view's tag so that only the
	 * latest url's result is shown.
	 */
	public void loadImage(String url, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		imageView.setTag(url);
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mLoadingImage != 0) {
			imageView.setImageResource(mLoadingImage);
		} else {
			imageView.setImageDrawable(null);
		}
		if (url != null && url.length() > 0) {
			new LoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// Downloads are written straight to their files: nothing to flush or close.
	public void flushCache() {
	}

	public void closeCache() {
	}

	/**
	 * This stub clears on the calling thread and deletes only the ".0" download files. BitmapFun's
	 * clearCache does the clearing in a background task.
	 */
	public void clearCache() {
		File[] files = mHttpCacheDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".0")) {
					files[i].delete();
				}
			}
		}
		if (mImageCache != null) {
			mImageCache.clearMemCache();
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final WeakReference<ImageView> mViewRef;

		LoadTask(String url, ImageView imageView) {
			mUrl = url;
			mViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !mExitTasksEarly && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (mExitTasksEarly || isCancelled()) {
				return null;
			}
			File file = new File(mHttpCacheDir, hashKey(mUrl) + ".0");
			if (!file.exists() && !download(mUrl, file)) {
				return null;
			}
			Bitmap bitmap = decode(file);
			if (bitmap == null) {
				file.delete();
			} else if (mImageCache != null) {
				mImageCache.addBitmapToCache(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mViewRef.get();
			if (bitmap != null && !mExitTasksEarly && imageView != null && mUrl.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	private boolean download(String url, File target) {
		URLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		File tmp = null;
		try {
			mHttpCacheDir.mkdirs();
			tmp = File.createTempFile("download", ".tmp", mHttpCacheDir);
			conn = new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			if (conn instanceof HttpURLConnection
					&& ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "HTTP " + ((HttpURLConnection) conn).getResponseCode() + " for " + url);
				return false;
			}
			in = new BufferedInputStream(conn.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(tmp));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			return tmp.renameTo(target);
		} catch (IOException e) {
			Log.w(TAG, "download failed: " + url, e);
			return false;
		} finally {
			close(in);
			close(out);
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
		}
	}

	// Decodes with a power-of-two sample size that keeps both sides at least mImageSize.
	private Bitmap decode(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (mImageSize > 0 && options.outWidth / (sample * 2) >= mImageSize
				&& options.outHeight / (sample * 2) >= mImageSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private static String hashKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(url.hashCode());
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
