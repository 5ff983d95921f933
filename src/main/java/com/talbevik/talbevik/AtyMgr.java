package com.talbevik.talbevik;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

public class AtyMgr {
    private static AtyMgr instance;
    private Stack<Activity> activityStack = new Stack<Activity>();

    public static synchronized AtyMgr getAppManager() {
        if (instance == null) {
            instance = new AtyMgr();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
        activityStack.clear();
    }

    //退出应用
    public void AppExit(Context context) {
        finishAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
