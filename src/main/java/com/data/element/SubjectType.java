package com.data.element;

//主题block model
public class SubjectType {
	public String id;
	public String type;		// 1 = 作业帖;2= 美图帖; 3= 综合帖; 4=结贴; 5=活动帖;
}
