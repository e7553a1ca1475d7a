/*
 * Plain holder for one hot item, built from cached comma-joined strings.
 */
package com.data.element;

public class HotType {
	public String fid;
	public String name;
	public String image;
	public String theme;
	public String post;
	public String url;
	public String isBrand;		//1 = 品牌，0=其他
	
}
