package com.talbevik.talbevik.model.share;

import com.google.gson.Gson;

public class ReturnShare {
    private MessageBean message;

    public MessageBean getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class MessageBean {
        private String shareStaffId;

        public String getShareStaffId() {
            return shareStaffId;
        }
    }
}
