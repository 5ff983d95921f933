package com.talbevik.talbevik.model.appad;

public class AppadMessageBean {
    private String imgUrl;
    private String attchId;
    private String md5;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getAttchId() {
        return attchId;
    }

    public String getMd5() {
        return md5;
    }
}
