/*
 * Turns a JSON array of titled groups, each with a "data" array of entries, into flat lists of
 * BrandType records, and builds list-row or tag views for one entry. fillDataFromJSON appends to
 * arrayList only; fillDataFromJSON2 appends to arrayList and also builds arrayList2 with a
 * name-only header record before each group's entries. Neither method clears the lists, so
 * repeated calls accumulate entries.
 */
package com.selvador.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tellera.bbs.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品牌列表
 */
public class BrandListType implements Serializable {
	private static final long serialVersionUID = 1L;

	public BrandType BrandType;

	public ArrayList<BrandType> arrayList = new ArrayList<BrandListType.BrandType>();

	public ArrayList<BrandType> arrayList2 = new ArrayList<BrandListType.BrandType>();

	/**
	 * 品牌类
	 */
	public static class BrandType implements Serializable {

		private static final long serialVersionUID = 1L;

		public String title;
		public String name;
		public String themeNum;
		public String postNum;
		public String imgUrl;
		public String isbrand;
		public String fidStr;
		public String nextUrl;

		public Drawable mIcon = null;

		public BrandType() {

		}

		/**
		 * Inflates a fresh row with no parent on every call and fills it from name, themeNum and
		 * postNum; a null count still shows as "null" after the label, through string
		 * concatenation.
		 */
		public View getItemView(Context ctx, View.OnClickListener listener) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			View v = inflater.inflate(R.layout.brand_list_item, null);
			TextView nameText = (TextView) v.findViewById(R.id.brand_title);
			nameText.setText(name);
			TextView themeText = (TextView) v.findViewById(R.id.theme_title);
			String themeStr = "主题: " + themeNum;
			themeText.setText(themeStr);
			TextView postText = (TextView) v.findViewById(R.id.post_title);
			String postStr = "帖数: " + postNum;
			postText.setText(postStr);
			if (listener != null) {
				v.setOnClickListener(listener);
			}
			return v;
		}

		/**
		 * A lighter variant of the row view that shows only the name; the listener is attached
		 * only when non-null.
		 */
		public View getTagItemView(Context ctx, View.OnClickListener listener) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			View v = inflater.inflate(R.layout.tag_item, null);
			TextView textView = (TextView) v.findViewById(R.id.tag_item_text);
			textView.setText(name);
			if (listener != null) {
				v.setOnClickListener(listener);
			}
			return v;
		}
	}

	/**
	 * A parse error or a missing "title" or "data" key throws part way through, leaving the
	 * entries already added in arrayList.
	 */
	public void fillDataFromJSON(String jsonString) throws Exception {
		JSONArray jsonArray = new JSONArray(jsonString);
		for (int n = 0; n < jsonArray.length(); n++) {
			JSONObject jsonObject = jsonArray.getJSONObject(n);
			String title = jsonObject.getString("title");

			JSONArray jsonArray2 = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray2.length(); i++) {
				JSONObject nextNode = jsonArray2.getJSONObject(i);
				BrandType brandType = new BrandType();

				// Keys match case-insensitively and unknown keys are ignored; if two keys differ
				// only in case, the one that comes later in names() wins.
				for (int u = 0; u < nextNode.names().length(); u += 1) {
					String name = nextNode.names().getString(u);
					// getString converts numeric values to their text form, so theme and post
					// counts are stored as strings.
					String valueStr = nextNode.getString(name);
					if (name.equalsIgnoreCase("fid")) {
						brandType.fidStr = valueStr;
					}
					if (name.equalsIgnoreCase("name")) {
						brandType.name = valueStr;
					}
					if (name.equalsIgnoreCase("theme")) {
						brandType.themeNum = valueStr;
					}
					if (name.equalsIgnoreCase("post")) {
						brandType.postNum = valueStr;
					}
					if (name.equalsIgnoreCase("isBrand")) {
						brandType.isbrand = valueStr;
					}
					if (name.equalsIgnoreCase("image")) {
						brandType.imgUrl = valueStr;
					}
					if (name.equalsIgnoreCase("url")) {
						brandType.nextUrl = valueStr;
					}

				}
				// Set after the key loop, so every entry carries its group's title.
				brandType.title = title;
				arrayList.add(brandType);
			}
		}
	}

	/**
	 * Example: [{title:"A",data:[x,y]},{title:"B",data:[z]}] gives arrayList x,y,z and arrayList2
	 * A,x,y,B,z, where A and B are header records.
	 */
	public void fillDataFromJSON2(String jsonString) throws Exception {
		JSONArray jsonArray = new JSONArray(jsonString);
		for (int n = 0; n < jsonArray.length(); n++) {
			JSONObject jsonObject = jsonArray.getJSONObject(n);
			String title = jsonObject.getString("title");

			JSONArray jsonArray2 = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray2.length(); i++) {
				JSONObject nextNode = jsonArray2.getJSONObject(i);
				BrandType brandType = new BrandType();

				for (int u = 0; u < nextNode.names().length(); u += 1) {
					String name = nextNode.names().getString(u);
					String valueStr = nextNode.getString(name);
					if (name.equalsIgnoreCase("fid")) {
						brandType.fidStr = valueStr;
					}
					if (name.equalsIgnoreCase("name")) {
						brandType.name = valueStr;
					}
					if (name.equalsIgnoreCase("theme")) {
						brandType.themeNum = valueStr;
					}
					if (name.equalsIgnoreCase("post")) {
						brandType.postNum = valueStr;
					}
					if (name.equalsIgnoreCase("isBrand")) {
						brandType.isbrand = valueStr;
					}
					if (name.equalsIgnoreCase("image")) {
						brandType.imgUrl = valueStr;
					}
					if (name.equalsIgnoreCase("url")) {
						brandType.nextUrl = valueStr;
					}

				}
				brandType.title = title;
				arrayList.add(brandType);

				// 每组第一项之前插入一个以组标题为名的分组项
				if (i == 0) {
					// The header sets only name, so its count fields stay null.
					BrandType brandType2 = new BrandType();
					brandType2.name = title;
					arrayList2.add(brandType2);
				}
				// The same instance is added to both lists, so a change to it shows up in both.
				arrayList2.add(brandType);
			}
		}
	}

}
