// Stand-in for ShareSDK platform Douban: its name for ShareSDK.getPlatform.
package cn.sharesdk.douban;

public class Douban {
    public static final String NAME = "Douban";
}
