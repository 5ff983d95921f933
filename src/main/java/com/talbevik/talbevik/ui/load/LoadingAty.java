/*
 * Runs the splash screen. onCreate binds the layout and calls initView, which starts a single
 * low-power location request and shows a locally saved ad picture as the background if the file
 * exists. initView also fetches the start settings in the background and, when a stored code
 * exists, refreshes the access token. The settings result schedules a delayed openActivity through
 * myhandler and starts the ad lookup, which downloads a new ad picture when the stored ad id
 * changes or the file is gone. openActivity goes to the guide screen on first launch and to the
 * main web screen otherwise. Location results travel through mHandler so the city is saved on the
 * main thread.
 */
package com.talbevik.talbevik.ui.load;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talbevik.R;
import com.talbevik.androidsdk.network.Downloader;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.AtyMgr;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.URLConfig;
import com.talbevik.talbevik.model.VersionInfo;
import com.talbevik.talbevik.model.appad.AppadMessageBean;
import com.talbevik.talbevik.model.appad.ReturnAppadBean;
import com.talbevik.talbevik.model.appad.SettingBean;
import com.talbevik.talbevik.model.appupgrade.AdInfo;
import com.talbevik.talbevik.model.token.RefreshToken;
import com.talbevik.talbevik.module.service.Ad.StartPagerService;
import com.talbevik.talbevik.module.service.Ad.StartSetService;
import com.talbevik.talbevik.module.service.LoginToken.RefreshTokenService;
import com.talbevik.talbevik.module.service.UpdateService;
import com.talbevik.talbevik.ui.MainWebAty;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.ui.widget.NoticeDialog;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.talbevik.talbevik.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadingAty extends NewBaseAty implements AMapLocationListener {
    /**
     * Result returned by the version-check task when no upgrade prompt was needed.
     */
    private static final int INIT_FINISH = 102;
    private int time = 0;//广告时长
    /**
     * Read by runnable, so that it does not navigate away while the upgrade dialog waits for a
     * choice.
     */
    public Boolean isdialogshow = false;//是否显示升级对话框，显示广告
    /**
     * Used as the progress value that asks for the upgrade dialog, and also passed as an argument
     * to both download calls.
     */
    public static final int DOWNLOAD_NEW_VERSION = 1;//下载升级文件
    public static final int FOUND_NEW_VERSION = 101;//找到升级文件
    private Handler handler;
    private NoticeDialog warnDialog;
    /**
     * Static, so it outlives this instance; onDestroy sets it to true, which stops a late
     * version-check result from showing a dialog.
     */
    public static Boolean isloadfinish = false;//是否完成升级过程

    private AMapLocation location;
    //声明mLocationOption对象
    private AMapLocationClientOption locationOption;
    private AMapLocationClient locationClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        AtyMgr.getAppManager().addActivity(this);
        setContentView(R.layout.aty_load);
        ButterKnife.bind(this);
        // Needed because a previous instance's onDestroy may have left the shared static flag set
        // to true.
        isloadfinish = false;//回到初始值
        initView();
    }

    private Animation outAnimation;//渐隐动画

    @Bind(R.id.welcome_layout)
    RelativeLayout welcomeLayout;

    private List<AdInfo> Adlist = new ArrayList<AdInfo>();
    private List<String> Md5List = new ArrayList<String>();
    /**
     * This path is the one the ad download writes to and the one the "same id" branch checks,
     * while initView reads URLConfig.AD_PIC_PATH.
     */
    private String AD_PIC_PATH = Constact.DIR_AD_PHOTO_PATH + "welcome.jpg";

    private boolean isapp = true;

    @Override
    protected void initView() {
        //获取app标识
        NDSharedPref.saveisapp(isapp);
        // setOnceLocation(true) makes the client report a single fix; mHandler still calls
        // stopLocation when that result arrives.
        locationClient = new AMapLocationClient(this);
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // 设置定位监听
        locationClient.setLocationListener(this);
        //设置仅定位一次
        locationOption.setOnceLocation(true);
        // The option object must be fully configured before it is handed to the client and
        // startLocation is called.
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();


        //当本地广告图片存在时，读取广告页显示
        try {
            // If creating the drawable throws, the catch block falls back to the bundled adwelcome
            // image; if the file is absent, the layout keeps its default background.
            File f = new File(URLConfig.AD_PIC_PATH);
            if (f.exists()) {
                Drawable d = Drawable.createFromPath(URLConfig.AD_PIC_PATH);
                welcomeLayout.setBackgroundDrawable(d);
            }
        } catch (Exception e) {
            e.printStackTrace();
            welcomeLayout.setBackgroundResource(R.mipmap.adwelcome);
        }


        // The splash timing comes from this call, so navigation only happens once its background
        // task has finished.
        getStartSetting();

        // The token refresh runs only when a code was saved earlier; it works on its own,
        // alongside the settings request.
        if (NDSharedPref.getquercode() != null) {
            refreshtoken(NDSharedPref.getquercode());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this); //JPush
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this); //JPush
    }

    /**
     * 初始化任务
     */
    public void InitTask() {
        // A background check for a newer APK that keeps the splash visible for at least one second
        // and asks for the upgrade dialog through publishProgress.
        new AsyncTask<Void, Integer, Integer>() {//异步使用  前试图  后台处理  后试图
            //初始化的变量
            String url;
            VersionInfo returnVersionInfo;

            @Override
            protected void onPreExecute() {//前试图
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {//后台处理
                long startTimeMills = System.currentTimeMillis();

                // A null answer from the update service ends the check at once, with no minimum
                // wait.
                if ((returnVersionInfo = UpdateService.getApkVersion()) == null) {
                    return INIT_FINISH;
                }
                if (returnVersionInfo != null) {//有数据则
                    // The prompt appears when the server version is newer than the installed one,
                    // or when the installed version equals the minimum but differs from the
                    // latest. Example: installed 5 and server 6 gives a prompt; installed 5,
                    // server 5, minimum 5 gives none.
                    if (returnVersionInfo.getMessage() != null
                            && returnVersionInfo.getMessage().getSUMMARY() != null

                            && (
                            (returnVersionInfo.getMessage().getVERSIONID() > SystemUtils.getVersionCode())

                                    || (returnVersionInfo.getMessage().getMIN_VERSIONID() == SystemUtils.getVersionCode()
                                    && returnVersionInfo.getMessage().getVERSIONID() != SystemUtils.getVersionCode())//实时获取版本号
                    )
                            ) {
                        LogUtils.d("下载这一步?", "");//弹出对话框
                        url = returnVersionInfo.getMessage().getURL();//下载地址
                        publishProgress(DOWNLOAD_NEW_VERSION);
                    } else {
                        // This pads the check so it takes at least one second: if the request took
                        // 300 ms, the thread sleeps for 700 ms.
                        long diffTimeMills = System.currentTimeMillis() - startTimeMills;
                        try {
                            if (diffTimeMills < 1000L) {
                                Thread.sleep(1000L - diffTimeMills);
                            }
                        } catch (Exception e) {
                        }
                        return INIT_FINISH;
                    }
                }
                // Reached only after publishProgress has asked for the dialog, so onPostExecute
                // returns without doing anything else.
                return FOUND_NEW_VERSION;

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // A null progress value is treated as 0, which matches no case.
                int update_version = values[0] == null ? 0 : values[0];
                if (update_version == DOWNLOAD_NEW_VERSION) {
                    // The summary carries literal backslash-n pairs; the pattern matches a
                    // backslash followed by n and turns each pair into a real newline.
                    final String messages = returnVersionInfo.getMessage().getSUMMARY().replaceAll("\\\\n", "\n");
                    LogUtils.d("下载", !isloadfinish);
                    // If the activity has already been destroyed, the flag is true and no dialog
                    // is created.
                    if (!isloadfinish) {
                        warnDialog = new NoticeDialog(LoadingAty.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warnDialog.dismiss();
                                isdialogshow = false;
                                // Closing the dialog while the installed version is below the
                                // server's minimum ends the activity and exits the app, so the
                                // user cannot skip a required upgrade.
                                if (SystemUtils.getVersionCode() < returnVersionInfo.getMessage().getMIN_VERSIONID()) {
                                    finish();
                                    AtyMgr.getAppManager().AppExit(LoadingAty.this);
                                } else {//最小版本的字段
                                    try {
                                        if (!isloadfinish) {//未完成升级
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warnDialog.dismiss();//取消
                                isdialogshow = false;
                                String str = Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk";//下载

                                // The APK downloads in notification mode to the update directory;
                                // the arguments 10021 and DOWNLOAD_NEW_VERSION are passed to the
                                // downloader as shown.
                                Downloader.getInstance(LoadingAty.this).startDownloadInNotifyMode(url,
                                        Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk",
                                        10021,
                                        DOWNLOAD_NEW_VERSION);

                                LogUtils.d("本地版本号", SystemUtils.getVersionCode());
                                LogUtils.d("获取版本号", returnVersionInfo.getMessage().getMIN_VERSIONID());
                                if (SystemUtils.getVersionCode() < returnVersionInfo.getMessage().getMIN_VERSIONID()) {

                                } else {//最小版本的字段
                                    try {
                                        if (!isloadfinish) {//未完成升级
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }).setMessage(messages).setDialogTitle(R.string.app_name_upgrade_notes);
                        warnDialog.show();
                        isdialogshow = true;
                        // With cancelable set to false, the back key cannot close the dialog, so
                        // one of the two buttons must be pressed.
                        warnDialog.setCancelable(false);
                    }
                } else {

                }


            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    // FOUND_NEW_VERSION means the dialog path was taken, so post-processing stops
                    // here.
                    if (result == FOUND_NEW_VERSION) {
                        return;
                    }

                } catch (Exception e) {

                }
                try {
                    if (!isloadfinish) {//未完成升级
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.execute();
    }

    private Handler myhandler = new Handler();
    /**
     * Opens the next screen only when no upgrade dialog is showing, then removes its own pending
     * posts from myhandler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.i("ceshi", "isdialogshow:" + isdialogshow);
            if (!isdialogshow) {
                openActivity();
            }
            myhandler.removeCallbacks(this);
        }
    };

    /**
     * Cancels any pending post of runnable; delayed tasks posted by Handlertime are not affected.
     */
    public void stopHandler() {
        if (myhandler != null && runnable != null) {
            myhandler.removeCallbacks(runnable);
        }
    }

    //进入首页 判断是否是第一次打开
    private void openActivity() {

        // The first-open flag sends the user to the guide screen instead of the main page; both
        // branches finish this activity, so back does not return to the splash.
        if (NDSharedPref.getFristOpen()) {
            Intent intent = new Intent(getApplicationContext(), GuideAty.class);
            intent.setPackage(Utils.getAppInfo(LoadingAty.this));
            startActivity(intent);
            finish();
        } else {

            Intent intent = new Intent(getApplicationContext(), MainWebAty.class);

            // The main URL was saved by getStartSetting before the delayed navigation fires, and
            // the channel query is appended to it.
            intent.putExtra("tempUrl", NDSharedPref.getMainUrl() + "?nChannelCode=1001");
            intent.setPackage(Utils.getAppInfo(LoadingAty.this));
            startActivity(intent);
            finish();
        }
    }

    /**
     * USAGE: 下载启动广告图片
     */
    private void getStartPagerTask(final String StartNum, final String size, final String SpaceCode) {

        // Asks the ad service for the start ad picture, then compares the first returned ad's id
        // with the id saved from the last download.
        new AsyncTask<Void, Void, ReturnAppadBean>() {
            @Override
            protected ReturnAppadBean doInBackground(Void... params) {
                return StartPagerService.getStartPager(StartNum, size, SpaceCode);
            }

            @Override
            protected void onPostExecute(ReturnAppadBean result) {

                try {
                    if (result != null && result.getMessage() != null) {
                        LogUtils.d("zheyibu", result.toString());
                        // An empty message list makes get(0) throw; the catch below absorbs it,
                        // and no download happens.
                        String url = ((AppadMessageBean) result.getMessage().get(0)).getImgUrl();//广告图url
                        String attchId = ((AppadMessageBean) result.getMessage().get(0)).getAttchId(); //广告图id
                        String md5 = ((AppadMessageBean) result.getMessage().get(0)).getMd5();//广告图md5
                        String localid = NDSharedPref.getAchid();//获取最新广告的id
                        LogUtils.d("00000", localid);
                        LogUtils.d("00000", !attchId.equals(localid));
                        // Choosing a branch: no saved id means download; a different id means
                        // download; the same positive id means download only when the picture file
                        // is missing. Example: saved 7 and new 9 downloads; saved 7, new 7 and the
                        // file present does nothing.
                        if (localid == null || "".equals(localid)) {
                            LogUtils.d("000001", "000");

                            downloadADPic(attchId, md5, url);
                        } else if (localid != null && !attchId.equals(localid)) {//id不等了
                            LogUtils.d("000002", localid + "," + localid);

                            downloadADPic(attchId, md5, url);
                        } else if (Integer.valueOf(attchId) > 0 && Integer.valueOf(localid) >= 0 && attchId.equals(localid)) {//ID相同
                            if (!new File(AD_PIC_PATH).exists()) {
                                LogUtils.d("000003", localid + "," + localid);

                                downloadADPic(attchId, md5, url);
                            }

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * USAGE: 获取启动页配置
     */
    private void getStartSetting() {
        // Loads the start-page settings in the background, then uses the display time and default
        // link from the result on the main thread.
        new AsyncTask<Void, Void, SettingBean>() {

            @Override
            protected void onPostExecute(SettingBean relst) {
                super.onPostExecute(relst);
                //启动页的时间，显示，后台去拉数据List<ADBan>,如果新的数据和旧的不一样（只存一个版本），就重新下载。
                try {

                    // The display time is used directly as milliseconds: "3000" delays navigation
                    // by three seconds.
                    time = Integer.valueOf(relst.getStartDiagramTime());
                    NDSharedPref.saveMainUrl(relst.getDeaultHref());
                    Handlertime(Integer.valueOf(relst.getStartDiagramTime()));


                    //获取启动图片及时间
                    getStartPagerTask("1", "1", "QiDongTu");


                } catch (Exception e) {
                    e.printStackTrace();
                    // A null or non-numeric settings result still leads to navigation, after one
                    // second.
                    Handlertime(1000);
                }
            }

            @Override
            protected SettingBean doInBackground(Void... voids) {
                return StartSetService.getStartSet();
            }
        }.execute();
    }


    /**
     * USAGE: 下载启动广告图片
     */

    private void downloadADPic(String attchid, String md5, final String url) {
        // The old picture is cleared and the new id is saved before the download starts, so a
        // failed download is only noticed through the missing-file check on a later launch.
        SystemUtils.clearCaches(new File(URLConfig.AD_PIC_PATH));
        NDSharedPref.saveAchid(attchid);//存这一次广告id

        LogUtils.d("进入启动图下载", "000000000000000000000000");
        Downloader.getInstance(LoadingAty.this).startDownload(url, AD_PIC_PATH, DOWNLOAD_NEW_VERSION);
    }


    /**
     * Shows a dialog whose button opens the system settings screen and finishes this activity;
     * touching outside does not close it.
     */
    private void showNetWarn() {
        warnDialog = new NoticeDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_SETTINGS);//进入设置页
                startActivity(intent);
                finish();//关闭应用
            }
        }).setMessage(R.string.net_error);
        warnDialog.setCanceledOnTouchOutside(false);
        warnDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on, a version check that is still running will not open its dialog.
        isloadfinish = true;
        // A null token removes every pending callback and message, including the delayed
        // openActivity from Handlertime, so navigation cannot fire after destruction.
        myhandler.removeCallbacksAndMessages(null);
        try {
            // The dialog is dismissed so it does not outlive the activity window; any error from
            // doing so is only logged.
            if (warnDialog != null && warnDialog.isShowing()) {
                warnDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Posts a one-time delayed openActivity; unlike runnable, this path does not check
     * isdialogshow.
     */
    private void Handlertime(int time) {
        myhandler.postDelayed(new Runnable() {
            public void run() {
                openActivity();
            }
        }, time);   //time是SplashScreen等待的时间
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Forwards the fix as message 1 so mHandler handles it on the main thread; a null
            // location is ignored.
            Message msg = mHandler.obtainMessage();
            msg.obj = aMapLocation;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }


    }


    Handler mHandler = new Handler() {
        // Overriding dispatchMessage means every message goes through this switch directly, and
        // only what equal to 1 does anything.
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                // 定位完成
                case 1:
                    locationClient.stopLocation();
                    // 定位结果
                    AMapLocation loc = (AMapLocation) msg.obj;
                    // The city is read from the map that Utils.getLocationStr builds; an empty
                    // city leaves the saved value unchanged.
                    HashMap<Object, Object> mdata = new HashMap<Object, Object>();
                    mdata = Utils.getLocationStr(loc);
                    String result = (String) mdata.get("city");
                    if (!SystemUtils.isEmpty(result)) {
                        LogUtils.d("定位", mdata.toString());
                        NDSharedPref.SaveCity(result);
                    }

                    break;
                default:
                    break;
            }
        }

    };


    private void refreshtoken(String code) {
        // Exchanges the stored code for a new access token in the background and saves it on the
        // main thread.
        new AsyncTask<Void, Void, RefreshToken>() {

            @Override
            protected void onPostExecute(RefreshToken refreshToken) {

                super.onPostExecute(refreshToken);
                try {
                    // A null response or message makes this call throw; the catch logs the error,
                    // and the old token stays saved.
                    NDSharedPref.savegetRefertoken(refreshToken.getMessage().getAccess_token());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected RefreshToken doInBackground(Void... voids) {
                return RefreshTokenService.getRefreshToken(code);
            }
        }.execute();


    }

}
