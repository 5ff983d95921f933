/*
 * Exchanges a code for login token data. The code is posted as "code" to the queryToken endpoint
 * under the stored main URL, and the JSON reply is parsed into a Relstqerytoken; a parse failure
 * is caught and yields null.
 */
package com.talbevik.talbevik.module.service.LoginToken;

import com.talbevik.androidsdk.NDApi;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.talbevik.model.token.Relstqerytoken;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 描述:  获取新的返回登陆参数
 */
public class QueryTokenService {
    public static Relstqerytoken getquertoken(String code){
        Relstqerytoken message = null;
        Gson gson = new Gson();
        HashMap<Object, Object> paramall = new HashMap<>();
        paramall.put("code",code);
        // The path is appended directly to the stored main URL, so that base must already end in a
        // slash.
        String result = NDApi.getAPI().postContentByHttpUrlConnection((NDSharedPref.getMainUrl()+"queryToken"), paramall);
        LogUtils.i("登录后token请求数据",result.toString());
        try {
            message = gson.fromJson(result,Relstqerytoken.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return message;
    }
}
