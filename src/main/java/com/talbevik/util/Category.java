/*
 * Holds one category with its id, name, parent id, sort id and a subcategory list that starts
 * empty.
 */
package com.talbevik.util;

import java.util.ArrayList;

public class Category {
	public String categoryId = null;
	public String categoryName = null;
	public String categoryParentId = null;
	public String categorySortId = null;
	public ArrayList<SubCategory> subcategory = null;

	public Category() {
		subcategory = new ArrayList<SubCategory>();
	}
}
