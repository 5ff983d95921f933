package com.talbevik.talbevik.model.token;

public class Relstqerytoken {
    private MessageBean message;

    public MessageBean getMessage() {
        return message;
    }

    public static class MessageBean {
        private String REFRESH_TOKEN;

        public String getREFRESH_TOKEN() {
            return REFRESH_TOKEN;
        }
    }
}
