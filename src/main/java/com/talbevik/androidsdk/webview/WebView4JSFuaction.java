/*
 * Bridges JavaScript running in a WebView to native Android actions. Page script calls doAction
 * with a JSON string, and the Handler built in the constructor receives it on the thread that
 * created this object. There it is parsed into GetJsBean and dispatched by its action id to
 * sharing, cache clearing, token lookup, toasts, app exit, picture selection, dialing, version
 * reporting or an update check. Network work runs in AsyncTasks that report back on the UI thread.
 * The most recently parsed bean stays in jsBean, and the share board listener and ShareForm read
 * it later.
 */
package com.talbevik.androidsdk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.androidsdk.network.Downloader;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.AtyMgr;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.model.GetJsBean;
import com.talbevik.talbevik.model.VersionInfo;
import com.talbevik.talbevik.model.share.ReturnShare;
import com.talbevik.talbevik.model.token.Relstqerytoken;
import com.talbevik.talbevik.module.service.LoginToken.QueryTokenService;
import com.talbevik.talbevik.module.service.UpdateService;
import com.talbevik.talbevik.module.service.share.ShareService;
import com.talbevik.talbevik.module.service.share.ShareudpteService;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.ui.photo.SelectPicAty;
import com.talbevik.talbevik.ui.share.ShareAty;
import com.talbevik.talbevik.ui.widget.LoadingDialog;
import com.talbevik.talbevik.ui.widget.NDToast;
import com.talbevik.talbevik.ui.widget.NoticeDialog;
import com.talbevik.talbevik.utils.DataCleanManager;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.talbevik.talbevik.utils.ShareUtil;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.IOException;

public class WebView4JSFuaction {
    /**
     * Shared across instances; while true, the update dialog is not built even when a newer
     * version is found.
     */
    public static Boolean isloadfinish = false;
    // 定义参数常量

    private static final String TAG = "WebViewFuaction";

    private static final int OPEN_LOGIN = 0;
    public static final int DOWNLOAD_NEW_VERSION = 1;

    /**
     * FOUND_NEW_VERSION and INIT_FINISH are the two results the update-check task can return;
     * onPostExecute uses them to choose its toast.
     */
    public static final int FOUND_NEW_VERSION = 101;

    private static final int INIT_FINISH = 102;

    /**
     * Set to true when the update dialog is shown, and back to false when either of its buttons is
     * clicked.
     */
    public Boolean isdialogshow = false;
    private NoticeDialog warnDialog;

    /**
     * These values are matched against the actionId field of the JSON sent from the page. An id
     * with no case, such as ZD_LOGIN (7), falls to default and does nothing.
     */
    private static final int SHARE = 1;
    private static final int GONE_TITLE = 2;
    private static final int SHOW_DIALOG = 3;
    private static final int LOGIN = 4;
    private static final int SHOW_TOAST = 5;
    private static final int GO_BACK = 6;
    private static final int ZD_LOGIN = 7;
    private static final int QRCODE = 8;
    private static final int CALL_NO = 9;
    private static final int VISION_NUMBER = 10;
    private static final int COMPLECT_SERVICE = 11;

    private Context context;
    private Activity activity;
    String shareStaffId;//员工ID
    private GetJsBean jsBean;//接受json串
    /**
     * Moves work from the JavaScript bridge thread onto the thread that constructed this object,
     * so views and dialogs are touched only from there.
     */
    private final Handler handler;//ui线程
    private WebView webView;
    private LoadingDialog mLoadingDialog;//进度条对话框


    @SuppressLint("HandlerLeak")
    public WebView4JSFuaction(Context context, Activity activity, WebView webView, RelativeLayout rl_nav_bar, String url) {
        Log.i("ceshi", "WebView4JSFuaction");
        this.context = context;
        this.activity = activity;
        this.webView = webView;

        // Handler() binds to the Looper of the calling thread, so the constructor has to run on a
        // thread that has one, normally the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i("ceshi", "handleMessage");
                String jsResult = msg.getData().getString("jsResult");
                Log.i("ceshi", jsResult);
                Gson gson = new Gson();
                // The result replaces jsBean for every message, so later share callbacks see the
                // fields of the latest message rather than those of the SHARE message.
                jsBean = gson.fromJson(jsResult, GetJsBean.class);
                Log.i("ceshi", jsBean.toString());
                switch (jsBean.getActionId()) {
                    case SHARE:
                        LogUtils.i(TAG, "SHARE");
                        // The offer id is saved even when the other share fields are incomplete,
                        // so a later share record can still read it from preferences.
                        if ((jsBean != null && jsBean.getOfferCombID() != null)) {
                            NDSharedPref.saveOfferCombID(jsBean.getOfferCombID());//存储 服务、套餐和合约计划id
                        }
                        // ShareAty is opened only when content, target URL, image and title are
                        // all non-null and non-empty; if any one is missing, nothing is launched.
                        if (jsBean != null && jsBean.getShareContent() != null && jsBean.getTargetUrl() != null && jsBean.getImg() != null && jsBean.getTitle() != null &&
                                !"".equals(jsBean.getShareContent()) && !"".equals(jsBean.getTargetUrl()) && !"".equals(jsBean.getImg()) && !"".equals(jsBean.getTitle())) {
                            showLoading();
                            Intent shareintent = new Intent(activity, ShareAty.class);
                            shareintent.putExtra("ShareContent", jsBean.getShareContent());
                            shareintent.putExtra("TargetUrl", jsBean.getTargetUrl());
                            shareintent.putExtra("img", jsBean.getImg());
                            shareintent.putExtra("title", jsBean.getTitle());
                            activity.startActivityForResult(shareintent, 0);
                            // startActivityForResult returns at once, so the loading dialog is
                            // hidden almost immediately after it appears.
                            dismissLoading();
                        }
                        break;
                    case GONE_TITLE:
                        //清除缓存
                        DataCleanManager.cleanApplicationData(context, Constact.DIR_UPDATE_PATH,Constact.DIR_FILE_PATH,Constact.DIR_AD_PHOTO_PATH,Constact.DIR_TEMP_PHOTO_PATH);
                        NDToast.showToast("已清除缓存");
                        webView.loadUrl(url);
                        break;
                    case SHOW_DIALOG:
                        NDSharedPref.clearAppInfo();
                        LogUtils.i(TAG, "SHOW_DIALOG");
                        break;
                    case LOGIN:
                        LogUtils.i(TAG, "PAY");
                        LogUtils.i(TAG, "PAY:" + jsBean.getOrderNo());
                        // Without a code no token request is sent.
                        if (jsBean.getCode()!=null)
                        queryToken(jsBean.getCode());
                        break;
                    case SHOW_TOAST:
                        LogUtils.i(TAG, "SHOW_TOAST");
                        NDToast.showToast(jsBean.getMessage());
                        break;
                    case GO_BACK:
                        LogUtils.i(TAG, "GO_BACK");
                        // Exits through the activity manager first and then finishes every tracked
                        // activity.
                        AtyMgr.getAppManager().AppExit(context);
                        AtyMgr.getAppManager().finishAllActivity();
                        break;
                    case QRCODE:
                        LogUtils.i(TAG, "QRCODE");
                        // The id is stored before the picker opens, so the result handler with
                        // request code 10 can read it from preferences.
                        NDSharedPref.saveid(jsBean.getId());
                        Intent intent1 = new Intent(context, SelectPicAty.class);
                        intent1.putExtra("changemypic", true);
                        activity.startActivityForResult(intent1, 10);
                        break;
                    case CALL_NO:
                        // ACTION_DIAL only opens the dialer with the number filled in and does not
                        // place the call.
                        Intent phoneintent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + jsBean.phone);
                        phoneintent.setData(data);
                        context.startActivity(phoneintent);
                        break;
                    case VISION_NUMBER:
                        String version = SystemUtils.getVersion();
                        LogUtils.d("版本号", version);
                        // Passes the version back to the page by calling its getVersion function,
                        // with the value wrapped in single quotes.
                        webView.loadUrl("javascript:getVersion('" + version + "')");
                        break;
                    case COMPLECT_SERVICE:
                        InitTask();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * 用于与JS交互的API接口，参数为JS传过来的json字符串
     *
     * @param jsResult
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    @JavascriptInterface
    public void doAction(String jsResult) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Empty or null input is dropped here, so the handler never sees it.
        if (jsResult == null || "".equals(jsResult)) {
            return;
        }

        // Message.obtain reuses a pooled message; the JSON travels in its Bundle under the key
        // "jsResult", which handleMessage reads back.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("jsResult", jsResult);
        LogUtils.d("jsResult", jsResult);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }


    /**
     * The dialog is created once and then reused by every later call.
     */
    public void showLoading() {
        if (mLoadingDialog == null)
            mLoadingDialog = new LoadingDialog(context);
        mLoadingDialog.show();
    }

    /**
     * Returns true only when a visible dialog was actually dismissed. Errors are logged and yield
     * false.
     */
    public boolean dismissLoading() {
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * The token request runs off the UI thread. Only the refresh token from the reply is stored.
     */
    private void queryToken(final String code) {
        new AsyncTask<Void, Void, Relstqerytoken>() {
            @Override
            protected void onPostExecute(Relstqerytoken relst) {
                super.onPostExecute(relst);
                // A null reply or a missing message lands in this catch, which also triggers the
                // login-failed toast.
                try {
                    NDSharedPref.saveQuerToken(relst.getMessage().getREFRESH_TOKEN());
                } catch (Exception e) {
                    e.printStackTrace();
                    NDToast.showToast("登录失败");
                }
            }

            @Override
            protected Relstqerytoken doInBackground(Void... voids) {
                return QueryTokenService.getquertoken(code);
            }
        }.execute();
    }
    /**
     * Checks the server for a newer APK with the loading dialog visible. If one is needed, an
     * update dialog is shown through onProgressUpdate; otherwise the user gets a toast when the
     * task ends.
     */
    public void InitTask() {
        new AsyncTask<Void, Integer, Integer>() {
            // Set in doInBackground and read later by the download button, so the URL crosses from
            // the worker thread to the UI thread through this field.
            String url;
            VersionInfo returnVersionInfo;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                long startTimeMills = System.currentTimeMillis();
                returnVersionInfo = UpdateService.getApkVersion();
                Integer result;
                // A null reply means the check failed; onPostExecute turns that into the "检查更新失败"
                // toast.
                if (returnVersionInfo == null ) {
                    result = INIT_FINISH;
                } else {

                    // The dialog is shown when the server VERSIONID is above the local version
                    // code, or when MIN_VERSIONID equals the local code and VERSIONID differs from
                    // it. With a local code of 5, a server VERSIONID of 7 prompts, while VERSIONID
                    // 5 with MIN 4 does not.
                    if (returnVersionInfo != null && returnVersionInfo.getMessage() != null && returnVersionInfo.getMessage().getSUMMARY() != null &&( returnVersionInfo.getMessage().getVERSIONID()>SystemUtils.getVersionCode()|| returnVersionInfo.getMessage()
                            .getMIN_VERSIONID() == SystemUtils.getVersionCode() && returnVersionInfo.getMessage().getVERSIONID() != SystemUtils.getVersionCode())) {
                        LogUtils.d("下载这一步?", "");
                        url = returnVersionInfo.getMessage()
                                .getURL();

                        // publishProgress runs onProgressUpdate on the UI thread, which is where
                        // the dialog can be built.
                        publishProgress(DOWNLOAD_NEW_VERSION);
                        result = FOUND_NEW_VERSION;
                    } else {
                        // 保证检查至少持续1秒
                        try {
                            long endTimeMills = System.currentTimeMillis();
                            // If the check took 300 ms, the thread sleeps 700 ms more; a check
                            // over 1000 ms adds no delay.
                            long keepTimeMills = endTimeMills - startTimeMills;
                            if (keepTimeMills < 1000) {
                                Thread.sleep(1000 - keepTimeMills);
                            }
                        } catch (Exception exp) {
                        }
                        result = INIT_FINISH;
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // A null progress value maps to 0 and reaches default, so no dialog is shown.
                int actionType = values[0] == null ? 0 : values[0];
                switch (actionType) {
                    case DOWNLOAD_NEW_VERSION:
                        // Turns the literal backslash-n sequences in the server summary into real
                        // line breaks for the dialog text.
                        String summary = returnVersionInfo.getMessage().getSUMMARY().replaceAll("\\\\n", "\n");
                        LogUtils.d("下载", !isloadfinish);
                        if (!isloadfinish) {
                            warnDialog = new NoticeDialog(activity, new View.OnClickListener() {
                                /**
                                 * 低于最低版本时直接关闭应用
                                 */
                                @Override
                                public void onClick(View v) {
                                    warnDialog.dismiss();
                                    isdialogshow = false;
                                    // The app closes only when it is strictly below the minimum.
                                    // With MIN_VERSIONID 4, local code 3 exits, while local code 4
                                    // just dismisses the dialog.
                                    if (SystemUtils.getVersionCode() < returnVersionInfo.getMessage().getMIN_VERSIONID()) {
                                        activity.finish();
                                        AtyMgr.getAppManager().AppExit(activity);
                                    }
                                }
                            }, new View.OnClickListener() {
                                /**
                                 * 确定更新，在通知栏下载安装包
                                 */
                                @Override
                                public void onClick(View v) {
                                    warnDialog.dismiss();
                                    isdialogshow = false;
                                    String updatePath = Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk";

                                    // Downloads the APK into the update directory through a
                                    // notification download, using the URL captured in
                                    // doInBackground.
                                    Downloader.getInstance(activity).startDownloadInNotifyMode(url, Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk", 10021, 1);
                                    LogUtils.d("本地版本号", SystemUtils.getVersionCode());
                                    LogUtils.d("获取版本号", returnVersionInfo.getMessage().getMIN_VERSIONID());
                                }
                            }).setMessage(summary).setDialogTitle(R.string.app_name_upgrade_notes);
                            warnDialog.show();
                            isdialogshow = true;
                            // The dialog cannot be closed with the back key, so one of the two
                            // buttons must be chosen.
                            warnDialog.setCancelable(false);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                dismissLoading();
                try {
                    if (returnVersionInfo == null) {
                        NDToast.showToast("检查更新失败");
                    } else if (result.intValue() != FOUND_NEW_VERSION) {
                        NDToast.showToast("您当前版本已是最新版本");
                    }
                } catch (Exception e) {

                }
            }
        }.execute();
    }
    /**
     * Starts the social share for the chosen platform using jsBean's fields. In this call the
     * share content goes in as the title and the title goes in as the text.
     */
    private void ShareForm(SHARE_MEDIA share_media) {
        new ShareAction(activity).setPlatform(share_media)//传入平台
                .withTitle(jsBean.getShareContent())
                .withText(jsBean.getTitle())
                .withMedia(new UMImage(context, jsBean.getImg()))
                .withTargetUrl(jsBean.getTargetUrl())
                .setCallback(umShareListener)//回调监听器
                .share();
    }

    /**
     * Each outcome resets NewBaseAty.isshare to false. Only a success reports back to the server,
     * through udpteshare.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            NewBaseAty.isshare = false;
            Toast.makeText(activity, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
            // Uses whatever staff id the last share() call stored; if that request has not
            // finished yet, the value is the earlier one or null.
            udpteshare(shareStaffId);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            NewBaseAty.isshare = false;
            Toast.makeText(activity, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            NewBaseAty.isshare = false;
            Toast.makeText(activity, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 监听分享面板的点击事件
     */

    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {

        @SuppressLint("NewApi")
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            LogUtils.i("分享渠道", share_media);
            // The share is recorded on the server before the platform share starts, and the staff
            // id from that record is later sent on success.
            share(String.valueOf(ShareUtil.getType(String.valueOf(share_media))), NDSharedPref.getOfferCombID(), jsBean.getTitle(), jsBean.getShareContent()
                    , String.valueOf(new UMImage(context, jsBean.getImg())), "", jsBean.getTargetUrl());
            // Platform types 1 to 8 and 10 go on to the actual share. Any other type is only
            // recorded through share() and never shared.
            switch (ShareUtil.getType(String.valueOf(share_media))) {
                case 1:
                    LogUtils.i("分享渠道", ShareUtil.getType(String.valueOf(share_media)));
                    ShareForm(share_media);
                    break;
                case 2:
                    ShareForm(share_media);
                    break;
                case 3:
                    ShareForm(share_media);
                    break;
                case 4:
                    ShareForm(share_media);
                    break;
                case 5:
                    ShareForm(share_media);
                    break;
                case 6:
                    ShareForm(share_media);
                    break;
                case 7:
                    ShareForm(share_media);
                    break;
                case 8:
                    ShareForm(share_media);
                    break;
                case 10:
                    ShareForm(share_media);
                    break;
            }


        }
    };

    //分享接口
    private void share(final String shareType, final String offerCombID, final String title, final String remark, final String imgurl, final String partnerInfoID, final String linkurl) {
        // Calls the share service off the UI thread. A null or malformed reply is caught and
        // leaves shareStaffId unchanged.
        new AsyncTask<Void, Void, ReturnShare>() {
            @Override
            protected void onPostExecute(ReturnShare returnShare) {
                super.onPostExecute(returnShare);
                try {
                    shareStaffId = returnShare.getMessage().getShareStaffId();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected ReturnShare doInBackground(Void... voids) {
                return ShareService.getshare(shareType, offerCombID, title, remark, imgurl, partnerInfoID, linkurl);
            }
        }.execute();

    }

    //分享更新接口
    private void udpteshare(final String shareStaffId) {
        // Sends the share update for the staff id. The service's return value is ignored.
        new AsyncTask<Void, Void, String>() {


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                int code = 0;
                // Always calls the page's registerFunc with '0' once the update request finishes,
                // whatever it returned.
                webView.loadUrl("javascript:registerFunc('" +code + "')");
            }

            @Override
            protected String doInBackground(Void... voids) {
                return ShareudpteService.udpteservice(shareStaffId);
            }
        }.execute();
    }

}
