// Stand-in for the old WeChat SDK (libammsdk): a request to WeChat; getType() is its command type.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
