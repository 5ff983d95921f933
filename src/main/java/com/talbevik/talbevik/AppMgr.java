package com.talbevik.talbevik;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import cn.jpush.android.api.JPushInterface;

import com.talbevik.talbevik.ui.widget.NDToast;

public class AppMgr extends Application {
    private static AppMgr instance;
    private long lastBackTime;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        JPushInterface.init(this);
    }

    public static AppMgr getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    //两秒内再按一次返回键退出
    public void exitBy2Click() {
        long now = SystemClock.uptimeMillis();
        if (lastBackTime == 0 || now - lastBackTime > 2000) {
            lastBackTime = now;
            NDToast.showToast("再按一次退出程序");
        } else {
            lastBackTime = 0;
            AtyMgr.getAppManager().AppExit(this);
        }
    }
}
