/*
 * Parses a JSON array of hot brand objects into HotType records and appends them to the public
 * list in array order. Each call adds to what earlier calls left, so a caller that reloads must
 * clear list itself.
 */
package com.selvador.interfaces;

import com.data.element.HotType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门品牌管理类
 */
public class HotManager {
	public ArrayList<HotType> list = new ArrayList<HotType>();

	public void getData(String jsonStr) throws JSONException {
		JSONArray hotJsonArray = new JSONArray(jsonStr);
		for (int i = 0; i < hotJsonArray.length(); i++) {
			JSONObject jsonObject = hotJsonArray.getJSONObject(i);
			HotType hotType = new HotType();

			// Keys are compared ignoring case; unknown keys are skipped, and missing ones leave
			// the HotType field unset.
			for (int u = 0; u < jsonObject.names().length(); u += 1) {
				String name = jsonObject.names().getString(u);
				String valueStr = jsonObject.getString(name);
				if (name.equalsIgnoreCase("fid")) {
					hotType.fid = valueStr;
				}
				if (name.equalsIgnoreCase("name")) {
					hotType.name = valueStr;
				}
				if (name.equalsIgnoreCase("image")) {
					hotType.image = valueStr;
				}
				if (name.equalsIgnoreCase("theme")) {
					hotType.theme = valueStr;
				}
				if (name.equalsIgnoreCase("post")) {
					hotType.post = valueStr;
				}
				if (name.equalsIgnoreCase("url")) {
					hotType.url = valueStr;
				}
				if (name.equalsIgnoreCase("isBrand")) {
					hotType.isBrand = valueStr;
				}

			}

			// One entry is added per array element, even if none of its keys matched.
			list.add(hotType);
		}
	}

}
