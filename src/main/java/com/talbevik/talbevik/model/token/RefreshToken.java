package com.talbevik.talbevik.model.token;

public class RefreshToken {
    private MessageBean message;

    public MessageBean getMessage() {
        return message;
    }

    public static class MessageBean {
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
