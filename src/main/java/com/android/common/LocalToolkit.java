/*
 * Static helpers for JSON fields, province lists and images. An image is downloaded from a URL
 * into a Drawable, drawn into a Bitmap, encoded as PNG and written under the external storage
 * root, and later decoded back from there. getPathFile turns an image URL into a flat file name,
 * so StoreDrawable and GetStoreDrawable can use the same name for one URL. FILE_DIR is shared by
 * both methods and ends with a separator.
 */
package com.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalToolkit {
	/**
	 * External storage root with a trailing slash, read once when the class loads.
	 */
	static String FILE_DIR=Environment.getExternalStorageDirectory()+"/";
    /**
     * Get string from object by key.
     * 
     * @param key key
     * @param defaultValue default value
     * @return String class
     * @return return value
     */
    public static String getStringFromJSON(JSONObject obj, String key,
            String defaultValue) {
        String retVal = defaultValue;
        try {
            // Strips both spellings of an HTML line break. A missing key, a null obj or any other
            // exception returns defaultValue unchanged.
            retVal = obj.getString(key).replace("<br />", "").replace("<br/>", "");
        } catch (Exception e) {
        }
        return retVal;
    }


    
    
    /**
     * 解析省份。
     * 
     * @param data
     *            省份内容
     * @throws Exception
     */
    public static HashMap<Integer, String> parseProvinces(String data) throws Exception {
        // Unlike DataSingleton.parseProvinces, this returns a new unordered map and changes no
        // shared state; a duplicate id keeps its last name.
        HashMap<Integer, String> maps = new HashMap<Integer, String>();
        JSONArray array = new JSONArray(data);
        int length = array.length();
        for (int i = 0; i < length; ++i) {
            JSONObject o = array.getJSONObject(i);
            int id = o.getInt("id");
            String name =o.getString("province");
            maps.put(id, name);
        }
        return maps;
    }

	/**
	 * 将Drawable对象转换为Bitmap并写入本地。
	 * 
	 * @param drawable
	 *            Drawable对象
	 * @param path
	 *            图片存储路径
	 * @throws Exception
	 */
	public static void StoreDrawable(Drawable drawable, String path) throws Exception {
		File file = new File(FILE_DIR);
		Log.e("path____", "test"+FILE_DIR);
		// Creates the directory chain when it is absent; the result of mkdirs is not checked, so a
		// failure surfaces only when the file is opened.
		if (!file.exists()) {
			Log.e("image___path", "ddd1");
			file.mkdirs();
			Log.e("image___path", "ddd2");
		}
		Log.e("image___path", "ddd3");
        File imageFile = new File(file, path);
        Log.e("image___path", "ddd4");
        String fileP=imageFile.getPath();
        Log.e("file__________", "test____"+fileP);
        FileOutputStream fos = null;
        try {
            // createNewFile keeps an existing file, and the FileOutputStream then truncates it, so
            // storing again under the same path replaces the image.
            imageFile.createNewFile();
            fos = new FileOutputStream(imageFile);
	        Bitmap mBitmap = drawableToBitmap(drawable);
	        byte[] data = Bitmap2Bytes(mBitmap);
            fos.write(data);
            Log.e("save_result", "testsave");
            fos.flush();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          throw e;
        } catch (IOException e) {
          e.printStackTrace();
          throw e;
        } finally {
            // The stream is closed on both success and failure, and caught exceptions are rethrown
            // so callers still see the failure.
            if (fos != null) {
                fos.close();
            }
        }
		
	}

	/**
	 * 从本地读取已存储的图片。
	 * 
	 * @param path
	 *            图片存储路径
	 * @return Bitmap对象，文件不存在时为null
	 * @throws Exception
	 */
	public static Bitmap GetStoreDrawable(String path) throws Exception {
		Bitmap bitmap = null;
		File imageFile = new File(FILE_DIR,path);
        // A missing file returns null instead of throwing, and a file that cannot be decoded also
        // gives null from decodeStream.
        if (imageFile.exists()) {                                
            try {                                             
                FileInputStream in = new FileInputStream(imageFile);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }                           
        }
        return bitmap;
	}
	
	/**
	 * 将图片转换为Drawable对象。
	 * 
	 * @param strUrl
	 *            网络图片的地址
	 * @return Drawable对象
	 */
	public static Drawable GetDrawableFromURL(String strUrl) {
		Log.e("load_url", "" + strUrl);
		Drawable drawable = null;
		// A null or empty URL returns null with no network access and without the delay below.
		if (strUrl == null || strUrl.length() == 0) {
			return drawable;
		}
		BufferedInputStream in = null;
		try {
			// Any failure from here on, such as a malformed URL or a network error, is swallowed
			// and leaves drawable null.
			URL url = new URL(strUrl);
			in = new BufferedInputStream(
					url.openStream(), 1024 * 1024);
			// The whole response is buffered in memory before it is decoded.
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(
					dataStream, 1024 * 1024);
			copy(in, out);
			out.flush();

			final byte[] data = dataStream.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
					data.length);
			// If decodeByteArray returns null, the result is still a non-null BitmapDrawable with
			// no bitmap.
			drawable = new BitmapDrawable(bitmap);

			
		} catch (Exception e) {
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		try {
			// Every call with a non-empty URL waits half a second before returning, whether or not
			// the download succeeded.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return drawable;
	}
	/**
	 * 根据网络图片的html路径，生成本地图片的路径。
	 * 
	 * @param strUrl
	 *            网络图片的地址
	 */
	public static String getPathFile(String strUrl) {
		char c;
		String pathStr="";
		int length=strUrl.length();
		for (int i = 0; i < length; i++) {
			c=strUrl.charAt(i);
			if (c!='/'&&c!=':') {
				pathStr+=c;
				
			}
			
		}
		Log.e("result____Paht", pathStr);
		return pathStr;
	}
	
    /**
     * 将Drawable对象转换为Bitmap。
     * 
     * @param drawable
     *            Drawable对象
     * @return Bitmap对象
     */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A drawable with no intrinsic size reports -1 here, and createBitmap then throws.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Opaque drawables get the 16-bit RGB_565 config with no alpha; any other opacity gets
		// ARGB_8888 so transparency is kept.
		Bitmap bitmap = Bitmap
				.createBitmap(
						width,
						height,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable paints into whatever bounds it had
		// before.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	   
    /**
     * 将Bitmap对象转换为二进制流。
     * 
     * @param bitmap
     *            Bitmap对象
     * @return byte数组
     */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so the same bitmap always encodes the
		// same way.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
    
    private static void copy(BufferedInputStream in, BufferedOutputStream out)
            throws IOException {
        byte[] buff = new byte[1024 * 32];
        int len;

        // Copies in 32 KB chunks until read returns -1 at end of stream.
        while ((len = in.read(buff)) > 0) {
            out.write(buff, 0, len);
        }
    }
    
	    

}
