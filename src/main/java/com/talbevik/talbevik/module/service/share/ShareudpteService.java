/*
 * Posts a share staff id to the updateShareState endpoint and returns the raw response text
 * without parsing it.
 */
package com.talbevik.talbevik.module.service.share;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.google.gson.Gson;

import java.util.HashMap;

public class ShareudpteService {
        public static String udpteservice(String shareStaffId){
            String result1=null;
            Gson gson=new Gson();
            HashMap<Object,Object> paramall=new HashMap<>();
            paramall.put("shareStaffId",shareStaffId);
           LogUtils.i("刷新分享参数",paramall.toString());
            result1 = NDApi.getAPI().postContentByHttpUrlConnection(NDSharedPref.getMainUrl()+"updateShareState", paramall);
        // The raw body is returned as is, and the caller interprets it.
        return  result1.toString();
        }
}
