// Stand-in for JPush (old 2.x API): result of setAliasAndTags, code 0 on success.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
