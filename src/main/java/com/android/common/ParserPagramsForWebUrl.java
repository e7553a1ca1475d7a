/*
 * Turns a string of pairs joined by ":and:", each split on ":eq:", into the public jsonObject;
 * "a:eq:1:and:b:eq:2" gives {"a":"1","b":"2"}.
 */
package com.android.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserPagramsForWebUrl {
	public JSONObject jsonObject;
	public ParserPagramsForWebUrl() {	
		 jsonObject=new JSONObject();
	}
	
	public void parserPagrms(String url) throws JSONException{
		String[] pagramsStr=url.split(":and:");
		int lengthForStr=pagramsStr.length;
		for (int i = 0; i <lengthForStr; i++) {
			String[] pair=pagramsStr[i].split(":eq:");
			// Pieces without ":eq:" are skipped, and text after a second ":eq:" is dropped;
			// repeated keys, even across calls, keep the last value.
			if (pair.length >= 2) {
				jsonObject.put(pair[0], pair[1]);
			}
		}
	}
	

}
