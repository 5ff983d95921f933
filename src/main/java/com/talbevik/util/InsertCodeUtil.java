/*
 * Declares hooks for page loading, clicks, customers and processes that take strings and return
 * without doing anything.
 */
package com.talbevik.util;

public class InsertCodeUtil {   
	
	/**
	 * 
	 * 功能描述：插入页面加载代码
	 */
	public static void insertCodePageLoading(String pageContent){
	}
	
	public static void insertCodePageOnClick(String pageContent , String onClickContent){
	}

	public static void insertCodeCustomer(String customerContact){
	}
	
	public static void insertCodeProcess(String processID,String berfore,String after){
	}
	
}
