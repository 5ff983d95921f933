// Stand-in for ShareSDK platform ShortMessage: its name for ShareSDK.getPlatform.
package cn.sharesdk.system.text;

public class ShortMessage {
    public static final String NAME = "ShortMessage";
}
