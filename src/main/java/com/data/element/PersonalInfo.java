/*
 * Holds a user profile as public string fields, filled from a JSON object string by
 * paserPersonInfo. Several fields are fed by JSON keys with other names: grouptitle to level,
 * threads to themes, credits to scores, weiwang to prestige, zuoyenum to zuoyes.
 */
package com.data.element;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfo implements Serializable{
	public String nickname;
	public String sex;	//0=male ; 1=female
	public String birthday;
	public String img;
	public String level;
	public String starsUrl;
	public String nextLevel;
	public String themes;
	public String posts;
	public String scores;
	public String prestige;
	public String money;
	public String regdate;
	public String lastact;
	public String zuoyes;
	public String relation;
	public String notice;
	
	/**
	 * Walks every key of the parsed object and compares it case-insensitively with a fixed set of
	 * names, assigning its value as a string. Unknown keys are ignored, and a field whose key is
	 * absent keeps whatever it held before.
	 */
	public void paserPersonInfo(String result){
		try {
			JSONObject obj = new JSONObject(result);
			for(int i=0;i<obj.names().length();i++){
				String key = obj.names().getString(i);
				String value = obj.getString(key);
				if(key.equalsIgnoreCase("nickname")){
					this.nickname = value;
				}
				if(key.equalsIgnoreCase("sex")){
					this.sex = value;
				}
				if(key.equalsIgnoreCase("birthday")){
					this.birthday = value;
				}
				if(key.equalsIgnoreCase("img")){
					this.img = value;
				}
				if(key.equalsIgnoreCase("grouptitle")){
					this.level = value;
				}
				if(key.equalsIgnoreCase("stars")){
					this.starsUrl = value;
				}
				// The key read here is nextstart.
				if(key.equalsIgnoreCase("nextstart")){
					this.nextLevel = value;
				}
				if(key.equalsIgnoreCase("threads")){
					this.themes = value;
				}
				if(key.equalsIgnoreCase("posts")){
					this.posts = value;
				}
				if(key.equalsIgnoreCase("credits")){
					this.scores = value;
				}
				if(key.equalsIgnoreCase("weiwang")){
					this.prestige = value;
				}
				if(key.equalsIgnoreCase("money")){
					this.money = value;
				}
				if(key.equalsIgnoreCase("regdate")){
					this.regdate = value;
				}
				if(key.equalsIgnoreCase("lastact")){
					this.lastact = value;
				}
				if(key.equalsIgnoreCase("zuoyenum")){
					this.zuoyes = value;
				}
				if(key.equalsIgnoreCase("relation")){
					this.relation = value;
				}
				if(key.equalsIgnoreCase("notice")){
					this.notice = value;
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the stack trace is printed and the method returns normally, so
			// fields assigned before the failure stay set and no error reaches the caller.
			e.printStackTrace();
		}
		
	}
}
