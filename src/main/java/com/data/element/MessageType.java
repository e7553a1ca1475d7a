/*
 * Plain serializable holder for one message entry: sender, time, content, a read flag and an
 * optional drawable icon.
 */
package com.data.element;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MessageType implements Serializable{
	public String uid;
	public String nickname;
	public String img;
	public String time;
	public String content;
	public String newTips;	//1 = 最新, 0=已读
	public String url;

	/**
	 * Left null unless a caller sets it.
	 */
	public Drawable mIcon = null;
}
