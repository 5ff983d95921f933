// Stand-in for Umeng Social 6.x: global switches the app sets.
package com.umeng.socialize;

public class Config {
    public static boolean OpenEditor = false;
}
