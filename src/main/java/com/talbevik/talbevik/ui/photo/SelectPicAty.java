package com.talbevik.talbevik.ui.photo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import com.talbevik.R;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.ui.widget.NDToast;
import com.talbevik.talbevik.utils.NDSharedPref;

import java.io.File;

//拍照或从相册选择照片, 以 photo_path 返回照片路径
public class SelectPicAty extends NewBaseAty implements View.OnClickListener {
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aty_select_pic);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void initView() {
        findViewById(R.id.select_pic_camera).setOnClickListener(this);
        findViewById(R.id.select_pic_album).setOnClickListener(this);
        findViewById(R.id.select_pic_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_pic_camera:
                if (!SystemUtils.checkDirExists(Constact.DIR_TEMP_PHOTO_PATH)) {
                    NDToast.showToast("请检查SD卡是否插入");
                    return;
                }
                photoPath = Constact.DIR_TEMP_PHOTO_PATH + System.currentTimeMillis() + ".jpg";
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                startActivityForResult(camera, TAKE_PHOTO);
                break;
            case R.id.select_pic_album:
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == TAKE_PHOTO) {
            path = photoPath;
        } else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
            path = getPath(data.getData());
        }
        if (SystemUtils.isEmpty(path)) {
            NDToast.showToast("获取图片失败");
            return;
        }
        if (getIntent().getBooleanExtra("changemypic", false)) {
            NDSharedPref.setMypicpath(path);
        }
        Intent result = new Intent();
        result.putExtra("photo_path", path);
        setResult(RESULT_OK, result);
        finish();
    }

    private String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
