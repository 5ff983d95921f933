/*
 * Uploads image content with its file name and the stored user access token to the uploadImgData
 * endpoint, then parses the JSON reply into a PhotoBean.
 */
package com.talbevik.talbevik.module.service.photo;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.model.photo.PhotoBean;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.google.gson.Gson;

import java.util.HashMap;

public class PhotoService {
    public static PhotoBean getStartSet(String bitmap,String filaname){
        PhotoBean messae=null;
        Gson gson=new Gson();
        HashMap<Object,Object> paramall=new HashMap<>();
        paramall.put("fileName",filaname);
        paramall.put("userAccessToken", NDSharedPref.getquercode());
        paramall.put("encodeContent",bitmap);
        // 日志中不输出令牌
        HashMap<Object,Object> logParams=new HashMap<>(paramall);
        logParams.remove("userAccessToken");
        LogUtils.d("图片上传请求参数",logParams.toString());

        String result1 = NDApi.getAPI().postContentByHttpUrlConnection(NDSharedPref.getMainUrl()+"uploadImgData", paramall);
        LogUtils.d("返回的配置信息",result1.toString());
        try {
            // Any parse failure is caught and leaves messae null, so callers must handle a null
            // result.
            messae=gson.fromJson(result1,PhotoBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  messae;
    }

}
