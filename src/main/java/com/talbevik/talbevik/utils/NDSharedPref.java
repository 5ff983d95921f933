/*
 * Static getters and setters over one private SharedPreferences file, "NDSharedPre", opened
 * through AppMgr's context on every call, so AppMgr must hold a context before any of them runs.
 * Every writer uses commit, which writes synchronously on the calling thread, and ignores its
 * boolean result. Readers fall back to an empty string or a boolean default when a key is absent.
 * setToken and getToken keep the token AES-encrypted under TOKEN. The refresh values live under
 * GETREFRSH_TOKEN and REFRESH_TOKEN, and clearAppInfo blanks all three.
 */
package com.talbevik.talbevik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevik.androidsdk.utils.AES;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.AppMgr;

public class NDSharedPref {

    /**
     * These strings are the keys of the stored entries; changing a value leaves data already saved
     * under the old key unreachable on installed devices.
     */
    public static final String FRIST_OPEN = "frist_open";
    public static final String TOKEN = "token";
    public static final String GETREFRSH_TOKEN = "getrefrsh_token";
    public static final String PHONENUM = "phonenum";
    public static final String CITY = "city";
    public static final String CODE = "code";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String SERVICEPICNUM = "servicepicnum";
    public static final String MYPICPATH = "mypicpath";
    public static final String ISAPP = "isapp";
    public static final String MAIN_URL = "main_url";
    public static final String UPLOAD_APK_MD5 = "md5sign";
    public static final String UPLOAD_JPG_MD5 = "md5sign";

    /**
     * A read-and-clear flag. It returns the stored value, which is true when the key has never
     * been written, and then writes false. So the first call after install returns true and every
     * later call returns false. A caller that needs the answer twice must keep the first result.
     */
    public static boolean getFristOpen() {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        boolean isfrist = sp.getBoolean(FRIST_OPEN, true);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FRIST_OPEN, false);
        editor.commit();
        LogUtils.i("第一次打开的", isfrist);

        return isfrist;
    }

    public static void saveLoginToken(String token) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TOKEN, token);
        editor.commit();
    }

    /**
     * Returns the TOKEN entry as stored, or "" when nothing was saved.
     */
    public static String getLoginToken() {
        String token = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(TOKEN, "");
        return token;
    }

    public static void saveMD5Sgin(String md5) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(UPLOAD_APK_MD5, md5);
        editor.commit();
    }

    public static String getMD5Sgin() {
        String md5Sgin = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(UPLOAD_APK_MD5, "");
        return md5Sgin;
    }

    public static void saveJPGMD5Sgin(String md5) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(UPLOAD_JPG_MD5, md5);
        editor.commit();
    }

    public static String getJPGMD5Sgin() {
        String md5Sgin = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(UPLOAD_JPG_MD5, "");
        return md5Sgin;
    }

    /**
     * The token is encrypted with AES.Encrypt and AES.sKey before it is stored under TOKEN. If
     * encryption throws, the trace is printed and commit still runs with nothing put, so the
     * previous TOKEN value stays.
     */
    public static void setToken(String token) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString(TOKEN, AES.Encrypt(token, AES.sKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public static String getToken() {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        String token = null;
        try {
            // An absent key passes "" to AES.Decrypt. Any exception is printed and leaves token
            // null, so callers must handle null here, while the other string readers return "".
            token = AES.Decrypt(sp.getString(TOKEN, ""), AES.sKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    public static void saveAchid(String achid) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("achid", achid);
        editor.commit();
    }

    public static String getAchid() {
        String achid = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString("achid", "");
        return achid;
    }

    /**
     * The three parts are put under separate keys and saved in a single commit, so they are
     * written together.
     */
    public static void saveGuidbMd5(String md1, String md2, String md3) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("md1", md1);
        editor.putString("md2", md2);
        editor.putString("md3", md3);
        editor.commit();
    }

    public static String getGuidbMd5() {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        String md1 = sp.getString("md1", "");
        String md2 = sp.getString("md2", "");
        String md3 = sp.getString("md3", "");
        // The parts are joined with no separator, so they cannot be split apart again. For
        // example, "ab", "cd" and "ef" give "abcdef". Missing parts count as empty, so with
        // nothing saved the result is "".
        return md1 + md2 + md3;
    }


    public static void saveMainUrl(String url) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MAIN_URL, url);
        editor.commit();
    }

    public static String getMainUrl() {
        String url = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(MAIN_URL, "");
        return url;
    }

    /**
     * Writes empty strings instead of removing the keys, so readers of these three entries get ""
     * afterwards, just as if they were never set. Other entries, such as city, url, id and
     * MAIN_URL, are left as they are.
     */
    public static void clearAppInfo() {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TOKEN, "");
        editor.putString(GETREFRSH_TOKEN, "");
        editor.putString(REFRESH_TOKEN, "");
        editor.commit();

    }

    public static void SaveCity(String city) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CITY, city);
        editor.commit();

    }

    public static String getCity() {
        String city = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(CITY, "");
        return city;
    }

    /**
     * The argument is stored under REFRESH_TOKEN, the entry that getquercode reads back and
     * clearAppInfo blanks.
     */
    public static void saveQuerToken(String code) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(REFRESH_TOKEN, code);
        editor.commit();

    }

    public static String getquercode() {
        String code = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(REFRESH_TOKEN, "");
        return code;
    }

    public static void saveurl(String url) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Uses the plain "url" key, a separate entry from the MAIN_URL key used by saveMainUrl and
        // getMainUrl.
        editor.putString("url", url);
        editor.commit();

    }

    public static String geturl() {
        String url = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString("url", "");
        return url;
    }


    public static void setServicepicnum(int value) {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored with putInt, so it must be read back with getInt; reading this key with getString
        // throws ClassCastException.
        editor.putInt(SERVICEPICNUM, value);
        editor.commit();
    }


    public static void setMypicpath(String picpath) {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MYPICPATH, picpath);
        editor.commit();
    }

    public static String getMypicpath() {
        String mypicpath = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(MYPICPATH, "");
        return mypicpath;
    }


    public static void saveisapp(boolean isapp) {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ISAPP, isapp);
        editor.commit();
    }

    public static boolean getisapp() {
        // Returns false when the flag was never saved.
        boolean isapp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getBoolean(ISAPP, false);
        return isapp;
    }

    public static void saveid(String id) {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("id", id);
        editor.commit();
    }

    public static String getid() {
        String id = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString("id", "");
        return id;
    }

    public static void savegetRefertoken(String token) {

        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // GETREFRSH_TOKEN is a separate entry from the REFRESH_TOKEN written by saveQuerToken, and
        // each keeps its own value.
        editor.putString(GETREFRSH_TOKEN, token);
        editor.commit();
    }

    public static String getRefertoken() {
        String token = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString(GETREFRSH_TOKEN, "");
        return token;
    }

    public static void saveOfferCombID(String id) {
        SharedPreferences sp = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("OfferCombID", id);
        editor.commit();
    }

    public static String getOfferCombID() {
        String id = AppMgr.getContext().getSharedPreferences("NDSharedPre", Context.MODE_PRIVATE).getString("OfferCombID", "");
        return id;
    }

}
