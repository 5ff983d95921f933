package com.talbevik.talbevik.model.photo;

public class PhotoBean {
    private String retMsg;
    private MessageBean message;

    public String getRetMsg() {
        return retMsg;
    }

    public MessageBean getMessage() {
        return message;
    }

    public static class MessageBean {
        private String imgUrl;
        private String attchID;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getAttchID() {
            return attchID;
        }
    }
}
