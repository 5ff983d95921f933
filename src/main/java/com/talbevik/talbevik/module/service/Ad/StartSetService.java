/*
 * Loads the ad configuration with a plain GET on a fixed JSON address and parses it with a default
 * Gson into a SettingBean. A missing or malformed reply is caught, and the method returns null.
 */
package com.talbevik.talbevik.module.service.Ad;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.model.appad.SettingBean;
import com.google.gson.Gson;

/**
 * 描述:  广告配置设置
 */
public class StartSetService {

    public static SettingBean getStartSet(){
        SettingBean messae = null;
        Gson gson = new Gson();
        String result = NDApi.getAPI().getContentByHttpUrlConnection("http://config.example/res/conig/conig.json", "", null);
       try {
           LogUtils.d("返回的配置信息",result.toString());
           messae =  gson.fromJson(result,SettingBean.class);
       }catch (Exception e){
           e.printStackTrace();
       }
        return messae;
    }
}
