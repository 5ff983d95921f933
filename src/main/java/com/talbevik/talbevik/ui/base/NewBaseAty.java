package com.talbevik.talbevik.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talbevik.talbevik.ui.widget.LoadingDialog;

public abstract class NewBaseAty extends Activity {
    public static boolean isshare = false;//是否正在分享
    private LoadingDialog loadingDialog;

    //网络变化: -1 无网络, 否则为 ConnectivityManager 的网络类型
    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            onNetChange(info != null && info.isConnected() ? info.getType() : -1);
        }
    };

    protected abstract void initView();

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(netReceiver);
        super.onPause();
    }

    public void onNetChange(int netMobile) {
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public boolean dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            return true;
        }
        return false;
    }
}
