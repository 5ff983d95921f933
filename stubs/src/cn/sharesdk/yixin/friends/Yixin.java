// Stand-in for ShareSDK platform Yixin: its name for ShareSDK.getPlatform.
package cn.sharesdk.yixin.friends;

public class Yixin {
    public static final String NAME = "Yixin";
}
