/*
 * Shows a grid of share targets and, when one is tapped, does two things at once: posts a share
 * record through ShareService in an AsyncTask and opens the Umeng ShareAction for that platform
 * with the title, text, link and thumbnail taken from the launching intent. The Umeng callback and
 * the record result can arrive in either order; shareRequest, shareRecorded and updatePending let
 * whichever comes second call udpteshare with the returned shareStaffId. A successful share sets
 * result code 11 and finishes, while an error or cancel just finishes.
 */
package com.talbevik.talbevik.ui.share;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.talbevik.R;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.model.share.ReturnShare;
import com.talbevik.talbevik.module.service.share.ShareService;
import com.talbevik.talbevik.module.service.share.ShareudpteService;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.ui.widget.LoadingDialog;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.talbevik.talbevik.utils.ShareUtil;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareAty extends NewBaseAty implements View.OnClickListener {

    private Intent intent;                                  //Intent对象
    @Bind(R.id.share_grid)
    GridView shareGrid;                                     //分享选择栏
    private String content;                                 //分享文本内容
    private String title;                                   //分享的标题
    private List<Map<String, Object>> sharegridlist = new ArrayList<>();        //分享集合
    private SimpleAdapter adapter;                          //分享适配器
    protected LoadingDialog mLoadingDialog;                 //Dialog对象
    private String targetUrl;                               //分享的链接地址
    private UMImage image;                                  //缩略图
    private String img;

    /**
     * Each callback clears isshare first. Every outcome finishes the activity, but only onResult
     * sets a result, so after an error or cancel the caller receives the default RESULT_CANCELED.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

            isshare = false;

            // Compares the enum name so a WeChat favorite gets a "saved" message instead of a
            // "shared" one.
            if (platform.name().equals("WEIXIN_FAVORITE")) {
                Toast.makeText(ShareAty.this, platform + " 收藏成功啦", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ShareAty.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
            }
            //分享成功之后更新分享
            if (!shareRecorded) {
                // The share record has not come back yet, so the update is deferred to
                // onPostExecute in share(), which checks this flag.
                updatePending = true;
            } else if (shareStaffId != null) {
                // The record has already returned; if it produced no shareStaffId, because the
                // response or its message was missing, no update is sent.
                udpteshare(shareStaffId);
            }
            // Hands the launching intent back with result code 11 before closing.
            setResult(11, intent);
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

            isshare = false;

            Toast.makeText(ShareAty.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            isshare = false;

            Toast.makeText(ShareAty.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
            finish();
        }
    };
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @SuppressLint("NewApi")
        @Override
        public void
        onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

        }
    };
    private PackageManager mPackageManager;

    URL fileUrl = null;
    Bitmap bitmap = null;
    Bitmap newbitmap = null;
    /**
     * Id returned by the share record call; udpteshare needs it, and it stays null until that call
     * succeeds.
     */
    private String shareStaffId;
    /**
     * Incremented on every tap so that results from an earlier share() call can be recognised and
     * dropped.
     */
    private int shareRequest;
    /**
     * True once the current request's record call has returned, whether or not it yielded an id.
     */
    private boolean shareRecorded;
    /**
     * Set when Umeng reports success before the record call has returned.
     */
    private boolean updatePending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_share);
        ButterKnife.bind(this);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initView() {
        // shareclick handles positions 0 to 4 as QQ, QZONE, WEIXIN, WEIXIN_FAVORITE and SMS, so the
        // order of Constact.HUILIFE_ICON must match.
        SystemUtils.getData(sharegridlist, Constact.HUILIFE_ICON, Constact.HUILIFE_MONEYTEXT);
        adapter = new SimpleAdapter(this, sharegridlist, R.layout.item_grid, Constact.HUILIFE_GRID_FROM, Constact.ITEM_GRID);
        shareGrid.setAdapter(adapter);
        shareclick();
        intent = getIntent();
        content = intent.getStringExtra("ShareContent");
        targetUrl = intent.getStringExtra("TargetUrl");
        img = intent.getStringExtra("img");
        title = intent.getStringExtra("title");

        // If ShareContent is empty the title is used as the text, so SMS then sends the title
        // followed by the link.
        if (SystemUtils.isEmpty(content)) {
            content = title;
        }

        // Config.OpenEditor is a static Umeng setting, so it stays on for the rest of the process
        // and not just for this screen.
        Config.OpenEditor = true;

        // Built once from the img extra and reused for every platform except SMS.
        image = new UMImage(this, img);
    }

    private void shareclick() {
        // The position decides the platform. Each branch records the share, sets isshare, then
        // starts the Umeng share with umShareListener as its callback.
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The record is requested first and runs in the background while Umeng
                        // opens the platform; content is passed as the remark and partnerInfoID is
                        // empty.
                        share(String.valueOf(ShareUtil.getType("QQ")), NDSharedPref.getOfferCombID(), title, content, img, "", targetUrl);
                        isshare = true;
                        new ShareAction(ShareAty.this).setPlatform(SHARE_MEDIA.QQ)
                                .setCallback(umShareListener)
                                .withText(content)
                                .withTitle(title)
                                .withTargetUrl(targetUrl)
                                .withMedia(image)
                                .share();
                        break;
                    case 1:
                        share(String.valueOf(ShareUtil.getType("QZONE")), NDSharedPref.getOfferCombID(), title, content, img, "", targetUrl);
                        isshare = true;
                        new ShareAction(ShareAty.this).setPlatform(SHARE_MEDIA.QZONE)
                                .setCallback(umShareListener)
                                .withText(content)
                                .withTitle(title)
                                .withTargetUrl(targetUrl)
                                .withMedia(image)
                                .share();
                        break;
                    case 2:
                        share(String.valueOf(ShareUtil.getType("WEIXIN")), NDSharedPref.getOfferCombID(), title, content, img, "", targetUrl);
                        isshare = true;
                        new ShareAction(ShareAty.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                .setCallback(umShareListener)
                                .withText(content)
                                .withTitle(title)
                                .withTargetUrl(targetUrl)
                                .withMedia(image)
                                .share();
                        break;
                    case 3:
                        share(String.valueOf(ShareUtil.getType("WEIXIN_FAVORITE")), NDSharedPref.getOfferCombID(), title, content, img, "", targetUrl);
                        isshare = true;
                        new ShareAction(ShareAty.this).setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE)
                                .setCallback(umShareListener)
                                .withText(content)
                                .withTitle(title)
                                .withTargetUrl(targetUrl)
                                .withMedia(image)
                                .share();
                        break;
                    case 4:
                        share(String.valueOf(ShareUtil.getType("SMS")), NDSharedPref.getOfferCombID(), title, content, img, "", targetUrl);
                        isshare = true;
                        // SMS gets no image, and the link is appended to the text with no
                        // separator: content "abc" and targetUrl "xyz" send "abcxyz".
                        new ShareAction(ShareAty.this).setPlatform(SHARE_MEDIA.SMS)
                                .setCallback(umShareListener)
                                .withText(content + targetUrl)
                                .withTitle(title)
                                .withTargetUrl(targetUrl)
                                .share();
                        break;
                    default:
                        break;
                }

            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the activity result to Umeng, which is how platforms that return through
        // onActivityResult deliver their outcome to umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 展示进度dialog
     */
    @Override
    public void showLoading() {
        // Created on the first call and reused afterwards.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.show();
    }
    /**
     * Dismissing a visible dialog also finishes the activity. It returns true only in that case,
     * and false when there is no dialog, the dialog is hidden, or dismissing throws.
     */
    @Override
    public boolean dismissLoading() {
        try {
            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                ShareAty.this.finish();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {

        // Clears the sharing flag when the activity closes without any Umeng callback having
        // arrived.
        isshare = false;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    //调用分享接口
    private void share(final String shareType, final String offerCombID, final String title, final String remark, final String imgurl, final String partnerInfoID, final String linkurl) {
        // The captured counter value lets onPostExecute tell whether a newer tap has started
        // since. Tapping QQ (request 1) and then WEIXIN (request 2) makes the late QQ result
        // return early.
        final int request = ++shareRequest;
        // Reset for each request so that a success callback from this share never uses the id or
        // flags of the previous one.
        shareStaffId = null;
        shareRecorded = false;
        updatePending = false;
        new AsyncTask<Void, Void, ReturnShare>() {
            @Override
            protected void onPostExecute(ReturnShare s) {
                super.onPostExecute(s);
                if (request != shareRequest) {
                    return;
                }
                // A null response or message throws here and is caught, leaving shareStaffId null
                // so no update is sent.
                try {
                    shareStaffId = s.getMessage().getShareStaffId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marked as recorded even on failure, so a later onResult takes the direct branch
                // and simply skips the update.
                shareRecorded = true;
                // onResult already ran and deferred the update. That callback also finished the
                // activity, but this AsyncTask is not cancelled, so its result still arrives here
                // and sends the update.
                if (updatePending) {
                    updatePending = false;
                    if (shareStaffId != null) {
                        udpteshare(shareStaffId);
                    }
                }
            }

            @Override
            protected ReturnShare doInBackground(Void... voids) {
                return ShareService.getshare(shareType, offerCombID, title, remark, imgurl, partnerInfoID, linkurl);
            }
        }.execute();
    }

    //分享成功更新
    private void udpteshare(final String shareStaffId) {
        // Sent without waiting for the outcome: the returned string is ignored and a failure is
        // not shown to the user.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }

            @Override
            protected String doInBackground(Void... voids) {
                return ShareudpteService.udpteservice(shareStaffId);
            }
        }.execute();

    }


}
