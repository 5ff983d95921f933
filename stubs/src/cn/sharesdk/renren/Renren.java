// Stand-in for ShareSDK platform Renren: its name for ShareSDK.getPlatform.
package cn.sharesdk.renren;

public class Renren {
    public static final String NAME = "Renren";
}
