/*
 * Plain data holder for the signed-in user, filled from login or registration JSON responses or
 * edited through updateInfoElements. Every string field starts as an empty string rather than
 * null.
 */
package com.selvador.interfaces;

import org.json.JSONObject;

/**
 * 登陆用户纯数据类
 */
public class LoginUser {

	public String code = "";
	public String userid = "";
	public String userkey = "";

	public String username = "";
	public String password = "";
	public String strType = "";

	public String otherId = "";
	public String accessToken = "";
	public String errorStr = "";
	// 用户下载下来的信息
	public String nickname = "";
	public String sex = "";
	public String city = "";
	public String province = "";
	public String avatar = "";// 头像
	public String attention = "";// 关注数
	public String fans = "";// 粉丝数
	public String praise = "";// 获赞数
	public String love = "";// 收藏数
	public String watchComment = "";// 追贴数
	public String birthday = "";
	public String email = "";
	public String relation = "";// 关系
	public String br_secret_type = "";

	public boolean isSucLogin = false;

	// 更新用户资料信息
	/**
	 * @param nickName 昵称
	 * @param img 头像url
	 * @param birthday 生日
	 * @param sex 性别
	 */
	public void updateInfoElements(String nickName, String img, String birthday, String sex) {
		// Overwrites the four profile fields as given, with no checks, so null arguments replace
		// the empty-string defaults with null.
		this.nickname = nickName;
		this.avatar = img;
		this.birthday = birthday;
		this.sex = sex;
	}

	/**
	 * The login parse reads the result flag from "success" and the avatar from "img". optString
	 * yields "" for any missing key, so every listed field is overwritten on each call. Invalid
	 * JSON throws before any field changes.
	 */
	public void fillDataFromJSON(String jsonString) throws Exception {

		JSONObject jsonObj = new JSONObject(jsonString);
		code = jsonObj.optString("success");
		username = jsonObj.optString("username");
		userid = jsonObj.optString("userid");
		province = jsonObj.optString("province");
		city = jsonObj.optString("city");
		nickname = jsonObj.optString("nickname");
		sex = jsonObj.optString("sex");
		avatar = jsonObj.optString("img");// 图片
		userkey = jsonObj.optString("userkey");
		email = jsonObj.optString("email");
		birthday = jsonObj.optString("birthday");
		br_secret_type = jsonObj.optString("br_secret_type");
	}

	// 用作用户注册使用
	public void fillDataFromJSONForRegister(String jsonString) throws Exception {
		// Unlike the login parse, this takes the result flag from "code" and the avatar from
		// "avatar". Neither parse touches password, accessToken, the counters, relation or
		// isSucLogin, which keep their earlier values.
		JSONObject keyvalue = new JSONObject(jsonString);
		code = keyvalue.optString("code");
		username = keyvalue.optString("username");
		userid = keyvalue.optString("userid");
		province = keyvalue.optString("province");
		city = keyvalue.optString("city");
		nickname = keyvalue.optString("nickname");
		sex = keyvalue.optString("sex");
		avatar = keyvalue.optString("avatar");// 图片
		userkey = keyvalue.optString("userkey");
		email = keyvalue.optString("email");
		birthday = keyvalue.optString("birthday");
		br_secret_type = keyvalue.optString("br_secret_type");

	}
}
