package com.talbevik.util;

/**
 * 子类实体
 */
public class SubCategory {
	/**
	 * 分类ID
	 */
	public String subCategoryId = null;
	/**
	 * 分类名称
	 */
	public String subCategoryName = null;
	
	/**
	 * 父类ID
	 */
	public String subCategoryParentId = "";
	/**
	 * 分类排序ID
	 */
	public String subCategorySortId = null;

}
