/*
 * Holds one homework entry parsed from a JSON object and builds list row views for it.
 * fillDataFromJSON copies recognised keys into the public string fields. getView or
 * getViewWithIndex then inflates a row layout and shows the title, author name and brand name from
 * those fields, so parsing must come first or the rows show unset values.
 */
package com.selvador.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tellera.bbs.R;

import org.json.JSONObject;

/**
 * JSON解析的作业类
 */
public class HomeworkType implements IElement, IJSONData {

	public String imgUrl = null;

	public String title;

	public String url;

	public String branname;

	public String authorname;

	public String tid;

	public String totalPage;

	public Drawable mIcon = null;

	public HomeworkType() {

	}

	/**
	 * Matches each key ignoring case and stores the value's toString() form, so a number such as
	 * 12 becomes "12". Unknown keys are ignored, and absent keys leave their field unchanged.
	 */
	@Override
	public void fillDataFromJSON(JSONObject jsonObject) throws Exception {
		int jsonLen = jsonObject.names().length();
		for (int i = 0; i < jsonLen; i++) {
			String name = jsonObject.names().getString(i);
			Object obj = jsonObject.get(name);
			String valueStr = obj.toString();

			if (name.equalsIgnoreCase("img")) {
				imgUrl = valueStr;
			}
			if (name.equalsIgnoreCase("title")) {
				title = valueStr;
			}
			if (name.equalsIgnoreCase("url")) {
				url = valueStr;
			}
			if (name.equalsIgnoreCase("brand_name")) {
				branname = valueStr;
			}
			if (name.equalsIgnoreCase("author_name")) {
				authorname = valueStr;
			}
			if (name.equalsIgnoreCase("tid")) {
				tid = valueStr;
			}
			if (name.equalsIgnoreCase("totalpage")) {
				totalPage = valueStr;
			}
		}
	}

	public View getViewWithIndex(Context ctx, View.OnClickListener listener, int index) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View v = null;
		// Index 0 gets the fourm_item_1 layout and any other index gets brand_list_item. Both
		// layouts need the item1_title, user_name and brand_name views, because the lookups below
		// use them without a null check.
		if(index == 0){
			v = inflater.inflate(R.layout.fourm_item_1, null);
		}else{
			v =  inflater.inflate(R.layout.brand_list_item, null);
		}
		TextView titleTextView = (TextView) v.findViewById(R.id.item1_title);
		titleTextView.setText(title);
		TextView username = (TextView) v.findViewById(R.id.user_name);
		username.setText(authorname);
		TextView brandname = (TextView) v.findViewById(R.id.brand_name);
		brandname.setText(branname);

		if (listener != null) {
			v.setOnClickListener(listener);
		}
		return v;
	}

	@Override
	public View getView(Context ctx, View.OnClickListener listener) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View v = inflater.inflate(R.layout.fourm_item_1, null);
		TextView titleTextView = (TextView) v.findViewById(R.id.item1_title);
		titleTextView.setText(title);
		TextView username = (TextView) v.findViewById(R.id.user_name);
		username.setText(authorname);
		TextView brandname = (TextView) v.findViewById(R.id.brand_name);
		brandname.setText(branname);

		if (listener != null) {
			v.setOnClickListener(listener);
		}
		return v;
	}

}
