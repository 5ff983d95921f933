/*
 * Shows the about screen with a back button, the installed version name and a check-update view.
 * Tapping the check view tags an analytics click with the customer, stores a true usercheck flag
 * in the download preferences and starts an immediate update check through UpdateOperation. Page
 * statistics are reported in onResume and onPause. onDestroy passes the activity and three of its
 * views to VpAux.destroyView before the superclass tears down.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.download.DownloadSharedPreferences;
import com.talbevik.util.GSApplication;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UpdateOperation;
import com.talbevik.util.VpAux;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

public class AboutUsActivity extends FragmentActivity implements
        View.OnClickListener {
    // 通用功能参数
    private SharedPreferencesHelper helper;
    /**
     * Both views are looked up in initView; version_view is written in initValue and check_view is
     * the tap target that starts the update check.
     */
    private TextView check_view, version_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        WebtrendsConfigurator.ConfigureDC(this);
        helper = SharedPreferencesHelper.getInstance(this);

        // initView must run before initValue, because initValue writes into version_view, which
        // stays null until initView assigns it.
        initTitleBar();
        initView();
        initValue();
    }

    /**
     * Initialize title bar
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.tv_top_title))
                .setText(R.string.set_menu_aboutus);
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ll_back.setVisibility(View.VISIBLE);
    }

    /**
     * Load and bind the regions to listener
     */
    private void initView() {
        check_view = (TextView) findViewById(R.id.check_view);
        version_view = (TextView) findViewById(R.id.about_version);
        check_view.setOnClickListener(this);
    }

    /**
     * Initialize value
     */
    private void initValue() {
        // The label is the common_version string followed directly by the version name, with no
        // separator added here.
        version_view.setText(getString(R.string.common_version)
                + GSApplication.getInstance().getVersionName(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_view:
                // The analytics customer is null for a logged-out user and the stored username
                // otherwise, and it is set before the page-click event on the following line is
                // recorded.
                if (!LoginLogoutAction.isLoginSuccess()) {
                    InsertCodeUtil.insertCodeCustomer(null);
                } else {
                    InsertCodeUtil.insertCodeCustomer(helper
                            .getStringValue(" username"));
                }
                InsertCodeUtil.insertCodePageOnClick("在线升级", "检查更新");

                // This local helper shadows the SharedPreferencesHelper field for the rest of this
                // case, so helper below refers to the download preferences.
                DownloadSharedPreferences helper = DownloadSharedPreferences
                        .getInstance(this);
                // The flag is written before checkUpdateNow runs, so the stored value is already
                // true when the check starts.
                helper.putBooleanValue("usercheck", true);
                new UpdateOperation(this).checkUpdateNow();
                break;
            case R.id.ll_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatService.onResume(this);
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Views are released before super.onDestroy so the cleanup runs ahead of the superclass
        // teardown.
        destoryImageBackGround();
        super.onDestroy();
    }

    private void destoryImageBackGround() {
        VpAux.destroyView(this);
        VpAux.destroyView(findViewById(R.id.ll_about));
        VpAux.destroyView(findViewById(R.id.aboutapp_app_icon));
        VpAux.destroyView(findViewById(R.id.check_view));
    }

}
