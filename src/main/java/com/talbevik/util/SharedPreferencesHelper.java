/*
 * Wraps the private "EBANK" preferences file for the whole process. One instance, built on the
 * application context, serves typed reads and writes, a clear-all and a JSON-encoded search
 * history. Every write takes a fresh editor and commits synchronously. Int and long reads of
 * absent keys, and null writes, fall back to 1.
 */
package com.talbevik.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class SharedPreferencesHelper {
    /*
     * 一天的时间点
     */
    public static final long VERSION_INTERNAL = 1000 * 3600 * 24;
    /**
     * int long 类型默认值
     */
    public static final long DEFUALT_LONG_VALUES = 1;
    /**
     * Returned for absent int keys and stored in place of a null Integer, so an unset key and a
     * null write both read back as 1.
     */
    private static final int DEFUALT_INTEGER_VALUES = 1;
    private static final String PRES_NAME = "EBANK";
    private SharedPreferences sp ;
    private SharedPreferences.Editor editor;
    private static SharedPreferencesHelper helper;

    private SharedPreferencesHelper(Context context) {
        this.sp = context.getSharedPreferences(PRES_NAME, Context.MODE_PRIVATE);
        this.editor = sp.edit();
    }

    public static SharedPreferencesHelper getInstance(Context context) {
        if (helper == null) {
            // Keeping the application context means the singleton does not hold on to whichever
            // Activity called first.
            helper = new SharedPreferencesHelper(context.getApplicationContext());
        }
        return helper;
    }

    /**
     * @param key   键
     * @param value 值
     */
    public void putStringValue(String key, String value) {
        // A new editor per call keeps each write on its own; commit() writes to disk before
        // returning, and its success flag is ignored.
        editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * @param key   键
     * @param value 值
     */
    public void putBooleanValue(String key, Boolean value) {
        editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * @param key   键
     * @param value 值
     */
    public void putIntegerValue(String key, Integer value) {
        editor = sp.edit();
        value = value == null ? DEFUALT_INTEGER_VALUES : value;

        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 长整型
     *
     * @param key
     * @param value
     */
    public void putLongValue(String key, Long value) {
        editor = sp.edit();
        value = value == null ? DEFUALT_LONG_VALUES : value;

        editor.putLong(key, value);
        editor.commit();
    }


    /**
     * @param key 取值的键
     * @return Boolean 返回值
     * 注:如果不存在此Key会取默认值false
     */
    public Boolean getBooleanValue(String key) {
        return sp.getBoolean(key, false);
    }

    /**
     * @param key 获取取值的键
     * @return String 返回值
     * 注:如果不存在此Key，会返回null
     */
    public String getStringValue(String key) {
        return sp.getString(key, null);
    }

    public int getIntegerValue(String key) {
        return sp.getInt(key, DEFUALT_INTEGER_VALUES);
    }

    public long getLongValue(String key) {
        return sp.getLong(key, DEFUALT_LONG_VALUES);
    }

    public void clearPreference() {
        editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Keeps a JSON array of {"keyword": ...} objects under "key_search_history", oldest first, and
     * adds only keywords with no exact match already stored. A malformed stored value, or an entry
     * without "keyword", is logged and the history is left unchanged.
     */
    public void addSearchHistory(Context context, String keyword) {
        try {
            JSONArray mJsonArray = new JSONArray();
            String historys = getStringValue("key_search_history");
            if (historys != null) {
                mJsonArray = new JSONArray(historys);
            }
            boolean addFlag = true;
            for (int i = 0; i < mJsonArray.length(); i++) {
                JSONObject itemObject = mJsonArray.getJSONObject(i);
                if (itemObject.getString("keyword").equals(keyword)) {
                    addFlag = false;
                }
            }
            if (addFlag) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("keyword", keyword);
                mJsonArray.put(mJsonArray.length(), jsonObject);
                putStringValue("key_search_history", mJsonArray.toString());
            }
        } catch (JSONException e) {
            android.util.Log.e("", e.toString());
        }
    }
}
