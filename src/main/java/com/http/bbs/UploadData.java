/*
 * Sends text fields and a list of image byte arrays as one multipart/form-data POST, and returns
 * the response body decoded as UTF-8. Each call makes its own HTTP client and shuts its connection
 * manager down in finally, so calls share no connection state. Any exception is caught and turned
 * into a fixed JSON-shaped reply with status 0 instead of being thrown.
 */
package com.http.bbs;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 带图片的表单上传(multipart/form-data)
 */
public class UploadData {

	/**
	 * @param urlString
	 *            上传地址
	 * @param params
	 *            文本参数(值可为Editable)
	 * @param images
	 *            图片数据，每张一个文件
	 * @param field
	 *            图片的参数名
	 * @return 服务器返回的内容，请求失败时为错误信息
	 */
	public static String postMultipart(String urlString, Map<String, Object> params, ArrayList<byte[]> images,
			String field) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			ContentType text = ContentType.create("text/plain", "UTF-8");
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// String.valueOf sends any value as its toString() text, so an Editable goes as
				// its typed text and a null value as the word null.
				builder.addTextBody(entry.getKey(), String.valueOf(entry.getValue()), text);
			}
			for (int i = 0; i < images.size(); i++) {
				// Every image goes under the same field name and is told apart only by file name:
				// three images become image0.png, image1.png and image2.png, all labelled
				// image/png.
				builder.addBinaryBody(field, images.get(i), ContentType.create("image/png"), "image" + i + ".png");
			}
			HttpPost postMethod = new HttpPost(urlString);
			postMethod.setEntity(builder.build());
			HttpResponse response = httpClient.execute(postMethod);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// The error has the same JSON shape as a server reply, so a caller that parses the
			// result reads status 0.
			return "{\"status\":\"0\",\"message\":\"网络连接失败\"}";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
