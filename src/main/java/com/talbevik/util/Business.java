/*
 * Holds one business entry with its id, name, sort id and a subcategory list that starts empty.
 */
package com.talbevik.util;

import java.util.ArrayList;

public class Business {
	public String id = null;
	public String businessName = null;
	public String businessSortId = null;
	public ArrayList<SubCategory> subcategory=null;// 子类
	public Business()
	{
		subcategory = new ArrayList<SubCategory>();
	}
}
