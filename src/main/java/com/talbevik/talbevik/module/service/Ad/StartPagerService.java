/*
 * Fetches start-page ad data. getStartPager posts the paging and space-code arguments, plus a
 * fixed channel value, to the ads URL and parses the JSON reply with Gson into a ReturnAppadBean.
 * Any failure while logging or parsing is caught and printed, so the caller gets null instead of
 * an exception.
 */
package com.talbevik.talbevik.module.service.Ad;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.URLConfig;
import com.talbevik.talbevik.model.appad.ReturnAppadBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

/**
 * 描述:  获取广告参数,用于和服务器交互
 */
public class StartPagerService {
    public static ReturnAppadBean  getStartPager(String StartNum,String size,String SpaceCode){
        ReturnAppadBean  message = null;
        // Date fields in the reply are read with this minute-precision pattern.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
        HashMap<Object, Object> paramall = new HashMap<>();
        paramall.put("startNum",StartNum);
        paramall.put("size",size);
        paramall.put("spaceCode",SpaceCode);
        paramall.put("channel","136");
        LogUtils.i("启动图请求数据",paramall);
        String result = NDApi.getAPI().postContentByHttpUrlConnection((URLConfig.GET_ADS_URL), paramall);
        LogUtils.i("启动图请求url",URLConfig.GET_ADS_URL);
        try {
            LogUtils.d("启动图返回数据",result.toString());
            // A null or unparseable reply lands in the catch below and leaves message null; a
            // successful parse is returned even if only partly filled.
            message =  gson.fromJson(result,ReturnAppadBean.class);
            LogUtils.d("启动图返回数据",message.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

        return  message;
    }


}
