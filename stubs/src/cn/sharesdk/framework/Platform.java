// Stand-in for ShareSDK (Mob): a share platform; share() sends nothing and keeps the params, which getLastShareParams() gives back.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    private final String name;
    private ShareParams lastShareParams;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void share(ShareParams params) {
        lastShareParams = params;
    }

    public ShareParams getLastShareParams() {
        return lastShareParams;
    }

    public static class ShareParams {
        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = params;
        }

        public HashMap<String, Object> toMap() {
            return params;
        }
    }
}
