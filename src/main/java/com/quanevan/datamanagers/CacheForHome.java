/*
 * Persists the home screen's navigation entries and hot items in the default SharedPreferences,
 * each entry as one comma-joined string under an indexed key such as HOT_0, plus a count key per
 * list. Save methods first clear the old keys through the matching remove method, then write the
 * new count and entries in one commit. Get methods read the count, load the raw strings into an
 * instance list, then split each string by position into typed objects. Because sp is static, each
 * constructed instance replaces the reference shared by all instances.
 */
package com.quanevan.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.data.element.HotType;
import com.selvador.interfaces.NaviInf.NaviType;

import java.util.ArrayList;

public class CacheForHome {
	private static SharedPreferences sp ;
	
	private ArrayList<String> hotlist = new ArrayList<String>();
	private ArrayList<String> naviList = new ArrayList<String>();
	public CacheForHome(Context context){
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor=sp.edit();
		// Seeds both count keys at zero so later reads of the size start from a known value; both
		// puts are applied by the single commit below.
		if(!sp.contains("NAVI_size"))
		{ 
			editor.putInt("NAVI_size", 0);
		}
		//第一次登陆HOT_size是空 建立HOT_size
		if(!sp.contains("HOT_size")){
			editor.putInt("HOT_size", 0);
		}
		editor.commit();
	}
	
	//导航栏
	public ArrayList<NaviType> getNavCache(){
		// Cleared first so repeated calls do not append duplicates to the buffer.
		naviList.clear();
		// For example, NAVI_size 3 reads NAVI_0, NAVI_1 and NAVI_2 in that order.
		int size = sp.getInt("NAVI_size", 0);
		for (int i = 0; i < size; i++) {
			String value=sp.getString("NAVI_"+i, null);
			naviList.add(value);
		}
		ArrayList<NaviType> tmpNaviType = getNaviListFromString();
		return tmpNaviType;
	}
	
	private ArrayList<NaviType> getNaviListFromString() {
		ArrayList<NaviType> tmpNaviList = new ArrayList<NaviType>();
		for (int i = 0; i < naviList.size(); i++) {
			String value = naviList.get(i);
			NaviType nt = new NaviType();
			// Fields map by position, so "Home,u" gives name "Home" and urlString "u"; split drops
			// trailing empty parts, so "Home," leaves urlString null, and any parts after the
			// second are ignored.
			String arr[] = value.split(",");
			for (int j = 0; j < arr.length; j++) {
				String v = arr[j];
				switch (j) {
				case 0:
					nt.name = v;
					break;

				case 1:
					nt.urlString = v;
					break;

				}
			}
			tmpNaviList.add(nt);
		}
		return tmpNaviList;
	}
	
	//热点
	public ArrayList<HotType> getHotCache(){
		hotlist.clear();
		int size = sp.getInt("HOT_size", 0);
		for (int i = 0; i < size; i++) {
			String value=sp.getString("HOT_"+i, null);
			hotlist.add(value);
		}
		ArrayList<HotType> tmpHotType = getHotListFromString();
		return tmpHotType;
	}
	/**
	 * Parses whatever hotlist holds at the moment, so it reflects the last getHotCache or save
	 * call.
	 */
	public ArrayList<HotType> getHotListFromString(){
		ArrayList<HotType> tmpHotList = new ArrayList<HotType>();
		for (int i = 0; i < hotlist.size(); i++) {
			String value = hotlist.get(i);
			HotType ht = new HotType();
			// Seven positions fill fid through isBrand in order; a string with fewer parts leaves
			// the later fields null.
			String arr[] = value.split(",");
			for (int j = 0; j < arr.length; j++) {
				String v = arr[j];
				switch (j) {
				case 0:
					ht.fid = v;
					break;
				case 1:
					ht.name = v;
					break;
				case 2:
					ht.image = v;
					break;
				case 3:
					ht.theme = v;
					break;
				case 4:
					ht.post = v;
					break;
				case 5:
					ht.url = v;
					break;
				case 6:
					ht.isBrand = v;
					break;
				}
			}
			tmpHotList.add(ht);
		}
		return tmpHotList;
	}
	
	public void saveHotListToString(ArrayList<HotType> hotList){
		//如果cache不为空 删除cache
		removeHotCache();
		hotlist.clear();
		for (int i = 0; i < hotList.size(); i++) {
			HotType tmpHotType = hotList.get(i);
			// A null field is concatenated as the text "null" and is read back as that string.
			String str = tmpHotType.fid+","+tmpHotType.name
										   +","+tmpHotType.image
										   +","+tmpHotType.theme
										   +","+tmpHotType.post
										   +","+tmpHotType.url
										   +","+tmpHotType.isBrand;
			
			hotlist.add(str);
			
		}
		Editor editor=sp.edit();
		editor.putInt("HOT_size", hotlist.size());
		for (int i = 0; i < hotlist.size(); i++) {
			editor.remove("HOT_"+i);
			editor.putString("HOT_"+i, hotlist.get(i));
		}
		editor.commit();
	}
	
	public void saveNavListToString(ArrayList<NaviType> navList){
		//如果cache不为空 删除cache
		removeNaviCache();
		naviList.clear();
		for (int i = 0; i < navList.size(); i++) {
			NaviType tmpNaviType = navList.get(i);
			String str = tmpNaviType.name
					+","+tmpNaviType.urlString;
			naviList.add(str);
		}
		Editor editor=sp.edit();
		editor.putInt("NAVI_size", naviList.size());
		for (int i = 0; i < naviList.size(); i++) {
			editor.remove("NAVI_"+i);
			editor.putString("NAVI_"+i, naviList.get(i));
		}
		editor.commit();
	}
	
	
	public void removeNaviCache(){
		int size = sp.getInt("NAVI_size", 0);
		// With a count of zero there is nothing to remove, so no commit happens.
		if(size != 0){
			Editor editor=sp.edit();
			editor.putInt("NAVI_size", 0);
			for (int i = 0; i < size; i++) {
				editor.remove("NAVI_"+i);
			}
			editor.commit();
		}
		return;
	}
	public void removeHotCache(){
		int size = sp.getInt("HOT_size", 0);
		if(size != 0){
			Editor editor=sp.edit();
			editor.putInt("HOT_size", 0);
			for (int i = 0; i < size; i++) {
				editor.remove("HOT_"+i);
			}
			editor.commit();
		}
		return;
	}
}
