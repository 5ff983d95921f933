/*
 * Holds request settings: the parameter encoding, a log switch, an encryption flag and an error
 * flag. The nested Builder sets them. Builder setters return the builder so calls can chain, and
 * build() copies each builder field into a new options object. When the builder has a context,
 * only its Resources are kept.
 */
package com.talbevik.androidsdk;

import android.content.Context;
import android.content.res.Resources;

/**
 *
 * 此类是用来进行网络请求参数编码、日志开关、数据加密等配置。
 *
 */
public class NDApiOptions {
    private static final String ENCODE_TYPE = "UTF-8";//默认网络请求参数编码方式
    private String encodType;//请求参数编码方式
    private boolean logSwitch = false;//日志开放状态
    private boolean isencrypt = true;//数据加密
    private boolean iserr = false;

    final Resources resources;//上下文资源管理器

    /**
     * With the no-argument Builder, context is null and resources is left null.
     */
    private NDApiOptions(Builder builder) {
        // Only the Resources are taken from the context, so the options object keeps no reference
        // to the context itself.
        resources = builder.context == null ? null : builder.context.getResources();
        encodType = builder.encodType;
        logSwitch = builder.logSwitch;
        isencrypt = builder.isencrypt;
        iserr = builder.iserr;
    }

    /**
     * 获取http请求的编码格式
     *
     * @return http请求的编码格式
     */
    public String getHttpEncodType() {
        // A null or empty encoding falls back to UTF-8, so a Builder that never calls
        // setHttpEncodingType yields "UTF-8".
        return encodType == null || "".equals(encodType) ? "UTF-8" : encodType;
    }

    /**
     * 日志输出开关
     */
    public boolean isOpenLogSwitch() {
        return logSwitch;
    }

    /**
     * 数据加密状态
     */
    public boolean isIsEncrypt() {
        return isencrypt;
    }

    /**
     * 错误状态
     */
    public boolean isIsErr() {
        return iserr;
    }

    /**
     * 配置类
     */
    public static class Builder {
        private Context context;
        private boolean logSwitch = false;//日志开放状态
        private String encodType;//表单提交请求参数编码方式
        private boolean isencrypt = true;
        private boolean iserr = false;

        public Builder() {
        }

        /**
         * @param context 应用上下文
         */
        public Builder(Context context) {
            // Stores the application context rather than the one passed in. A null argument throws
            // NullPointerException here.
            this.context = context.getApplicationContext();
        }

        /**
         * 表单提交请求参数编码方式配置
         *
         * @param httpEncodType http请求编码
         */
        public Builder setHttpEncodingType(String httpEncodType) {
            encodType = httpEncodType;
            return this;
        }

        /**
         * 日志输出控制
         *
         * @param logSwitch true：启用日志 false：关闭日志 默认false
         * @return builder
         */
        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public Builder setIsencrypt(boolean isencrypt) {
            this.isencrypt = isencrypt;
            return this;
        }

        public Builder seterr(boolean iserr) {
            this.iserr = iserr;
            return this;
        }

        /**
         * Each call builds a new options object from the builder's current values, so setter calls
         * made afterwards do not change options that were already built.
         */
        public NDApiOptions build() {
            return new NDApiOptions(this);
        }


    }

}
