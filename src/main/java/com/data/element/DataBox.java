/*
 * Keeps two static string lists, one of ids and one of paths, filled in bulk by putData, read by
 * getData, trimmed by removeData and prepended to by addData, plus a third static list of file
 * paths whose files are deleted from disk when removed or cleared. All state is static and shared
 * by every caller, and getData and getBitPaths return the lists themselves rather than copies.
 */
package com.data.element;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataBox {
	private static ArrayList<String> idList = new ArrayList<String>();
	private static ArrayList<String> pathList = new ArrayList<String>();
	
	private static ArrayList<String> bitPaths = new ArrayList<String>();
	
	
	/**
	 * Empties both lists first, then appends every value of each map, ids from id_list and paths
	 * from path_list; within one map, values follow HashMap iteration order, not sorted key order.
	 */
	public static void putData(ArrayList<HashMap<Integer, String>> id_list,
			ArrayList<HashMap<Integer, String>> path_list) {
		clearDataBox();
		Iterator<HashMap<Integer, String>> it;
		HashMap<Integer, String> haMap;
		it = id_list.iterator();
		while (it.hasNext()) {
			haMap = it.next();
			Set<Integer> key = haMap.keySet();
			Map<Integer, String> map = new HashMap<Integer, String>();
			Iterator<Integer> it2 = key.iterator();
			while (it2.hasNext()) {
				Integer inte = it2.next();
				idList.add(haMap.get(inte));
			}
		}

		it = path_list.iterator();
		while (it.hasNext()) {
			haMap = it.next();
			Set<Integer> key = haMap.keySet();
			Map<Integer, String> map = new HashMap<Integer, String>();
			Iterator<Integer> it2 = key.iterator();
			while (it2.hasNext()) {
				Integer inte = it2.next();
				pathList.add(haMap.get(inte));
			}
		}
	}

	/**
	 * Type 1 selects the id list; any other value, such as 0 or 2, selects the path list.
	 */
	public static ArrayList<String> getData(int type) {
		if (type == 1) {
			return idList;
		} else {
			return pathList;
		}
	}

	public static void removeData(String _id, String _path) {
		for (int i = 0; i < idList.size(); i++) {
			String id = idList.get(i);
			if (id.equals(_id)) {
				// Stepping i back re-checks the slot the next element shifted into, so adjacent
				// matches all go; removing a from [a,a,b] leaves [b].
				idList.remove(i--);
			}
		}

		for (int i = 0; i < pathList.size(); i++) {
			String path = pathList.get(i);
			if (path.equals(_path)) {
				pathList.remove(i--);
			}
		}

	}

	public static void clearDataBox() {
		idList.clear();
		pathList.clear();
	}

	/**
	 * Both inserts go at index 0, so the newest entry comes first.
	 */
	public static void addData(String id, String path) {
		idList.add(0, id);
		pathList.add(0, path);
	}
	
	
	public static void addBitPaths(String path){
		bitPaths.add(path);
	}
	
	public static ArrayList<String> getBitPaths(){
		return bitPaths;
	}
	
	/**
	 * Deletes the file on disk if it exists, then drops the first matching entry from the list.
	 */
	public static void removeBitPath(String path){
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		bitPaths.remove(path);
	}
	/**
	 * Deletes each listed file from disk, then empties the list.
	 */
	public static void clearBitPaths(){
		if(bitPaths != null){
			for(int i=0;i<bitPaths.size();i++){
				File file = new File(bitPaths.get(i));
				if (file.exists()) {
					file.delete();
				}
			}
			bitPaths.clear();
		}
	}
}
