/*
 * Maps a share platform name to an integer code. Matching is exact and case-sensitive, unknown
 * names give 0, and a null name throws NullPointerException.
 */
package com.talbevik.talbevik.utils;

public class ShareUtil {
    public static int getType(String type){
        int num=0;
        if (type.equals("QQ")){
            num=1;
        }else if(type.equals("WEIXIN")){
            num=2;
        }else if (type.equals("SMS")){
            num=3;
        }else if (type.equals("WEIXIN_CIRCLE")){
            num=4;
        }else if (type.equals("QZONE")){
            num=5;
        }else if (type.equals("SINA")){
            num=6;
        }else if (type.equals("TENCENT")){
            num=7;
        }else if (type.equals("RENREN")){
            num=8;
        }else if (type.equals("WEIXIN_FAVORITE")){
            num=10;
        }
        return num;
    }
}
