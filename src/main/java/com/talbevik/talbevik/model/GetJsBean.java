package com.talbevik.talbevik.model;

//页面通过 webViewFuaction.doAction 传来的指令
public class GetJsBean {
    private int actionId;
    private String offerCombID;
    private String shareContent;
    private String targetUrl;
    private String img;
    private String title;
    private String orderNo;
    private String code;
    private String message;
    private String id;
    public String phone;

    public int getActionId() {
        return actionId;
    }

    public String getOfferCombID() {
        return offerCombID;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        //不输出登录code和电话
        return "GetJsBean{actionId=" + actionId + ", offerCombID=" + offerCombID + ", title=" + title
                + ", targetUrl=" + targetUrl + ", orderNo=" + orderNo + ", id=" + id + "}";
    }
}
