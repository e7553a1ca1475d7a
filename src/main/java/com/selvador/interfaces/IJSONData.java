/*
 * Contract for items that fill their own fields from a JSON object.
 */
package com.selvador.interfaces;

import org.json.JSONObject;

/**
 * JSON纯数据解析类(无view的操作)
 */
public interface IJSONData {

	public void fillDataFromJSON(JSONObject jsonObject) throws Exception;

}
