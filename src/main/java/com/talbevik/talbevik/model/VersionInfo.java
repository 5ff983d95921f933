package com.talbevik.talbevik.model;

import com.google.gson.Gson;

public class VersionInfo {
    private MessageBean message;

    public MessageBean getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class MessageBean {
        private String SUMMARY;
        private int VERSIONID;
        private int MIN_VERSIONID;
        private String URL;
        private String MD5;

        public String getMD5() {
            return MD5;
        }

        public String getSUMMARY() {
            return SUMMARY;
        }

        public int getVERSIONID() {
            return VERSIONID;
        }

        public int getMIN_VERSIONID() {
            return MIN_VERSIONID;
        }

        public String getURL() {
            return URL;
        }
    }
}
