/*
 * Builds the navigation tab list: a fixed home tab first, then one NaviType per element of a JSON
 * array, each taking its label and link from "name" and "url".
 */
package com.selvador.interfaces;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航栏目类解析
 */

public class NaviInf {
	public ArrayList<NaviType> naviTypeList = new ArrayList<NaviInf.NaviType>();

	/**
	 * 导航项目
	 */

	public static class NaviType {
		public String name;
		public String urlString;

		public NaviType() {

		}

		/**
		 * Other keys are ignored, and a missing key leaves its field null.
		 */
		public void fillDataFromJsonForNaviType(JSONObject jsonObject) throws JSONException {
			int jsonLen = jsonObject.names().length();
			for (int i = 0; i < jsonLen; i++) {
				String key = jsonObject.names().getString(i);
				String valueString = jsonObject.getString(key);
				if (key.equalsIgnoreCase("name")) {
					name = valueString;
				}
				if (key.equalsIgnoreCase("url")) {
					urlString = valueString;
				}
			}
		}
	}

	public void fillDataFromJson(String result) throws JSONException {
		// The array is parsed before anything is added, so invalid JSON leaves the list untouched.
		// Calls do not clear the list, so a second call appends another home tab and item set.
		JSONArray jsonArray = new JSONArray(result);
		// 固定的首页项放在最前
		NaviType mNaviType = new NaviType();
		mNaviType.name = "首页";
		mNaviType.urlString = "firstPage";
		naviTypeList.add(mNaviType);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject itemObject = jsonArray.getJSONObject(i);
			NaviType naviType = new NaviType();
			naviType.fillDataFromJsonForNaviType(itemObject);
			naviTypeList.add(naviType);
		}

	}
}
