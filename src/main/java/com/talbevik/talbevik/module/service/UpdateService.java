/*
 * Asks the server for the latest APK version using fixed channel and type parameters, parses the
 * reply into VersionInfo, and saves the reported MD5 in shared preferences. DownloadService
 * compares a downloaded APK against that saved value before installing it, so this call has to
 * succeed first. Any failure returns null.
 */
package com.talbevik.talbevik.module.service;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.URLConfig;
import com.talbevik.talbevik.model.VersionInfo;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * @title: 获取升级版本信息
 */

public class UpdateService {
    public static VersionInfo getApkVersion(){
        VersionInfo message = null;
        try
        {
            // 创建Gson对象
            Gson gson = new Gson();
            // 向网络post数据
            HashMap<Object, Object> param = new HashMap<>();
            param.put("channel", "1001");
            param.put("type", "1");
            String result = NDApi.getAPI().postContentByHttpUrlConnection(URLConfig.GET_APK_VERSION, param);
            // 返回数据转为实体类
            message = gson.fromJson(result, VersionInfo.class);
            LogUtils.i("获取版本信息",message.toString());
            NDSharedPref.saveMD5Sgin(message.getMessage().getMD5());
        }catch (Exception e){
             e.printStackTrace();
             // Resetting here drops a half-finished result, for example a parsed VersionInfo whose
             // MD5 lookup or save threw.
             message = null;
        }
        return message;
    }
}
