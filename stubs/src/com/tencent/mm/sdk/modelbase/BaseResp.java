// Stand-in for the old WeChat SDK (libammsdk): WeChat's answer; errCode 0 is success, -2 user cancelled; getType() 5 is a pay answer.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    private final int type;

    public BaseResp(int type, int errCode) {
        this.type = type;
        this.errCode = errCode;
    }

    public int getType() {
        return type;
    }
}
