// Stand-in for Umeng Social 6.x: the share platforms the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_FAVORITE, SMS
}
