package com.talbevik.talbevik;

import android.os.Environment;

import com.talbevik.R;

public class Constact {
    private static final String DIR_ROOT = Environment.getExternalStorageDirectory().getPath() + "/talbevik/";
    public static final String DIR_UPDATE_PATH = DIR_ROOT + "update/";
    public static final String DIR_AD_PHOTO_PATH = DIR_ROOT + "ad/";
    public static final String DIR_FILE_PATH = DIR_ROOT + "file/";
    public static final String DIR_TEMP_PHOTO_PATH = DIR_ROOT + "photo/";

    //分享栏: QQ, QQ空间, 微信, 微信收藏, 短信
    public static final int[] HUILIFE_ICON = {R.drawable.share_grid_qq, R.drawable.share_grid_qzone,
            R.drawable.share_grid_weixin, R.drawable.share_grid_weixin_fav, R.drawable.share_grid_sms};
    public static final String[] HUILIFE_MONEYTEXT = {"QQ", "QQ空间", "微信", "微信收藏", "短信"};
    public static final String[] HUILIFE_GRID_FROM = {"icon", "text"};
    public static final int[] ITEM_GRID = {R.id.share_grid_icon, R.id.share_grid_text};
}
