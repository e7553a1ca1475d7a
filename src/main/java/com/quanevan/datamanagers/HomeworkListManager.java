/*
 * Collects homework items parsed from paged JSON responses into the public homeworkArray, clearing
 * it when page 1 arrives so later pages append to it.
 */
package com.quanevan.datamanagers;

import android.content.Context;

import com.selvador.interfaces.HomeworkType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkListManager implements IManager {

	private Context mContext;

	public ArrayList<HomeworkType> homeworkArray= new ArrayList<HomeworkType>();
	@Override
	public void Initialize(Context ctx) {
		mContext = ctx;
	}

	@Override
	public void Destruct() {
		
	}
	/**
	 * Reads "data" as a string and re-parses it as an array; a parse error propagates, keeping any
	 * items this call already added.
	 */
	public void parserHomeworkList(String result,int page) throws Exception {
		if(page == 1){
			homeworkArray.clear();
		}
		JSONObject jsonobject = new JSONObject(result);
		String dataString = jsonobject.getString("data");
		JSONArray jsonArray = new JSONArray(dataString);
		int length = jsonArray.length();
		for(int i=0;i<length;i++){
			 JSONObject itemObject = jsonArray.getJSONObject(i);
			 HomeworkType homeworkType = new HomeworkType();
			 homeworkType.fillDataFromJSON(itemObject);
			 homeworkArray.add(homeworkType);
		}
		
	}
}
