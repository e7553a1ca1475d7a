/*
 * Splits a custom web link parameter string into the public JSON object; for example
 * "id:eq:5:and:page:eq:2" gives {"id":"5","page":"2"}.
 */
package com.selvador.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析自定义网页协议中的参数(以":and:"分隔参数，以":eq:"分隔键值)
 */
public class ParserPagramsForWebUrl {
	public JSONObject jsonObject = new JSONObject();

	public void parserPagrms(String url) throws JSONException {
		String[] pagramsStr = url.split(":and:");
		int lengthForStr = pagramsStr.length;
		for (int i = 0; i < lengthForStr; i++) {
			String string = pagramsStr[i];
			String[] str = string.split(":eq:");
			// Pieces without ":eq:" are skipped, and a repeated key keeps its last value.
			if (str.length >= 2) {
				jsonObject.put(str[0], str[1]);
			}
		}
	}

}
