/*
 * Posts share details with the stored refer token to the share endpoint and parses the JSON reply
 * into a ReturnShare, returning null when parsing fails.
 */
package com.talbevik.talbevik.module.service.share;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.model.share.ReturnShare;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.google.gson.Gson;

import java.util.HashMap;

public class ShareService {
    public static ReturnShare getshare(String shareType, String offerCombID, String title, String remark, String imgurl,String partnerInfoID,String linkurl){
        ReturnShare shared=null;
        Gson gson=new Gson();
        HashMap<Object,Object> paramall=new HashMap<>();
        paramall.put("accessToken",NDSharedPref.getRefertoken());
        paramall.put("shareType",shareType);
        paramall.put("offerCombID",offerCombID);
        // This channel code is a fixed value sent with every share request.
        paramall.put("nChannelCode","1001");
        paramall.put("title",title);
        paramall.put("remark",remark);
        paramall.put("imgurl",imgurl);
        paramall.put("partnerInfoID",partnerInfoID);
        paramall.put("linkurl",linkurl);
        // 日志中不输出令牌
        HashMap<Object,Object> logParams=new HashMap<>(paramall);
        logParams.remove("accessToken");
        LogUtils.i("分享数据请求参数",logParams.toString());
        String result1 = NDApi.getAPI().postContentByHttpUrlConnection(NDSharedPref.getMainUrl()+"share", paramall);
        try {
           shared=gson.fromJson(result1,ReturnShare.class);
            // If fromJson yields null, this toString throws, the catch absorbs it, and the method
            // returns null.
            LogUtils.i("分享数据采集",shared.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  shared;
    }
}
