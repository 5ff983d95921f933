/*
 * Refreshes the login token. The given value is posted as "refreshToken" to the refreshToken
 * endpoint under the stored main URL, and the JSON reply becomes a RefreshToken. A null reply or a
 * parse error is caught and printed, so the caller receives null.
 */
package com.talbevik.talbevik.module.service.LoginToken;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.model.token.RefreshToken;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 描述:  刷新token
 */
public class RefreshTokenService {


    public static RefreshToken getRefreshToken(String code) {
        RefreshToken message = null;
        Gson gson = new Gson();
        HashMap<Object, Object> paramall = new HashMap<>();
        // The code argument is sent as the refresh token value.
        paramall.put("refreshToken",code);
        String result = NDApi.getAPI().postContentByHttpUrlConnection((NDSharedPref.getMainUrl()+"refreshToken"), paramall);
        try {
            LogUtils.d("登录后token请求数据", result.toString());
            message = gson.fromJson(result,RefreshToken.class);
        }catch (Exception e){

            e.printStackTrace();
        }
        return message;
    }


}
