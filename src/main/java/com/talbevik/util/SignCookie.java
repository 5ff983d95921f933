/*
 * Static accessors for login and photo-selection state kept in the private "weidain_xml"
 * preferences file. Each call looks the file up afresh through the application singleton, except
 * removeSharedPreferences, which uses the Context it is given. Writes commit synchronously. String
 * getters default to "" and boolean getters default to false, so a missing value reads the same as
 * an empty one.
 */
package com.talbevik.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.talbevik.bean.SelectPhoto;

import java.util.List;

public class SignCookie {
	
	/**
	 * Deletes one key from the same file, so it can undo any setter below by passing that setter's
	 * key name.
	 */
	public static void removeSharedPreferences(Context context,String key){
		SharedPreferences store = context.getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		store.edit().remove(key).commit();
	}
	public static void setUserID(String uId){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = store.edit();
		editor.putString("user_id", uId);
		editor.commit();
	}
	
	
	/**
	 * "" means either that no id was ever stored or that an empty one was.
	 */
	public static String getUserID(){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		return store.getString("user_id", "");
	}
	public static void setSignToken(String userToken){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = store.edit();
		editor.putString("user_token", userToken);
		editor.commit();
	}
	
	
	public static String getSignToken(){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		return store.getString("user_token", "");
	}
	public static void setSignResult(String userResult){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = store.edit();
		editor.putString("user_result", userResult);
		editor.commit();
	}
	
	
	public static String getSignResult(){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		return store.getString("user_result", "");
	}
	
	public static void setSign(boolean sign){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = store.edit();
		editor.putBoolean("is_sign", sign);
		editor.commit();
	}
	
	
	/**
	 * Reads the flag set by setSign; it stays false until setSign(true) has been committed.
	 */
	public static boolean isSign(){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		return store.getBoolean("is_sign", false);
	}
	
	public static void setSelectMark(boolean selectMark){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = store.edit();
		editor.putBoolean("select_mark", selectMark);
		editor.commit();
	}
	
	
	public static boolean isSelectMark(){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		return store.getBoolean("select_mark", false);
	}
	/**
	 * Serialises the list with fastjson. Any element type is accepted here, but getSelectPhotos
	 * reads the text back as SelectPhoto, so the elements need fields that type can bind.
	 */
	public static void setSelectPhotosToJson(List<?> selectPhotos){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		String toJson = JSON.toJSONString(selectPhotos);
		SharedPreferences.Editor editor = store.edit();
		editor.putString("select_photos", toJson);
		editor.commit();
	}
	/**
	 * Parses the saved JSON into SelectPhoto objects; the wildcard return type means callers must
	 * cast the elements to use them.
	 */
	public	static List<?> getSelectPhotos(){
		SharedPreferences store = CaiyunApplication.getInstance().getApplicationContext().getSharedPreferences("weidain_xml", Context.MODE_PRIVATE);
		String photosJson=store.getString("select_photos", "");
		List<?> tempImages =JSON.parseArray(photosJson ,SelectPhoto.class);
		return tempImages;
	}
}
