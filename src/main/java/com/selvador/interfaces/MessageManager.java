/*
 * Parses pages of message JSON into MessageType records kept in arraylist. Page 1 replaces the
 * list and any other page number appends, so loading pages 1 then 2 leaves the page-1 messages
 * followed by the page-2 ones.
 */
package com.selvador.interfaces;

import com.data.element.MessageType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息类解析与管理
 */
public class MessageManager {
	public ArrayList<MessageType> arraylist = new ArrayList<MessageType>();

	public void getDataFromString(String jsonStr, int index) throws JSONException {

		// 第一页时清空已有数据
		if (index == 1) {
			arraylist.clear();
		}
		// This runs after the clear, so a malformed page-1 response leaves the list empty.
		JSONArray jsonArray = new JSONArray(jsonStr);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			MessageType messageType = new MessageType();
			for (int u = 0; u < jsonObject.names().length(); u += 1) {
				String name = jsonObject.names().getString(u);
				String valueStr = jsonObject.getString(name);
				if (name.equalsIgnoreCase("uid")) {
					messageType.uid = valueStr;
				}
				if (name.equalsIgnoreCase("nickname")) {
					messageType.nickname = valueStr;
				}
				// The "avatar" key feeds img and "new" feeds newTips; keys match ignoring case.
				if (name.equalsIgnoreCase("avatar")) {
					messageType.img = valueStr;
				}
				if (name.equalsIgnoreCase("new")) {
					messageType.newTips = valueStr;
				}
				if (name.equalsIgnoreCase("content")) {
					messageType.content = valueStr;
				}
				if (name.equalsIgnoreCase("time")) {
					messageType.time = valueStr;
				}
				if (name.equalsIgnoreCase("url")) {
					messageType.url = valueStr;
				}

			}
			arraylist.add(messageType);
		}
	}
}
