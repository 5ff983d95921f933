/*
 * Collects a product review made of three star ratings, a text of up to 500 counted characters and
 * optional images picked through the inherited selector grid, then submits it. The product comes
 * from a JSON intent extra. Submitting validates the input, then either uploads the selected
 * images first or goes straight to SubmitCommentsTask. Both background paths report through one
 * Handler. Message 303 ends uploading and turns the collected paths into a comma-separated
 * parameter. Message 160 carries the server reply, where ResultCode 1000 sets RESULT_OK and
 * finishes. mSubmitTask stays non-null while a submission runs, so a second submit cannot start
 * until stopAllTask clears it.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.image.select.BaseSelectActivity;
import com.talbevik.task.SubmitCommentsTask;
import com.talbevik.typeface.TypefaceHelper;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.UiUtils;
import com.talbevik.util.UploadImagesUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * 商品评价界面
 *
 */
@SuppressLint("HandlerLeak")
public class ActAppraise2 extends BaseSelectActivity implements
        RatingBar.OnRatingBarChangeListener {

    private TextView mTopTitle;
    private LinearLayout mBackBtn;
    private EditText mContent;
    private RatingBar mSpeedBar;
    private RatingBar mQualityBar;
    private RatingBar mAttitudeBar;
    /**
     * Filled from the intent's id field; while it is null or empty the submit button only shows an
     * error toast.
     */
    private String mProductId;

    private String title;
    private String price;
    private String imgUrl;
    /**
     * The trimmed text captured on submit, kept so it can still be sent after the asynchronous
     * image upload finishes.
     */
    private String mAppraiseContent;
    /**
     * Non-null from the moment a submission starts until stopAllTask clears it, which is what the
     * null checks in onSubmitComments rely on to avoid a second task.
     */
    private SubmitCommentsTask mSubmitTask;
    /**
     * Kept as a field so releaseUploadImages can clean it up when uploading ends or any task is
     * stopped.
     */
    private UploadImagesUtils uploadImagesUtils;
    public JSONObject orders;

    private TextView mEditCount;
    /**
     * Every message first dismisses the progress dialog, so each outcome ends the waiting state
     * before its own handling.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                ProgressDialogOperate.dismissProgressDialog();
                switch (msg.what) {
                    // msg.obj is parsed as a JSON string, and stopAllTask then nulls mSubmitTask
                    // so a later submit can run again.
                    case 160://提交评论结果返回
                        onJsonProcessing(JSON.parseObject(msg.obj.toString()));
                        stopAllTask();
                        break;
                    case 0://网络连接超时
                        Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        break;
                    case 155:
                        stopAllTask();
                        break;
                    // The upload helper is released before the submission is built; msg.obj
                    // carries the JSON of failed uploads that decides whether the user is asked to
                    // continue.
                    case 303://图片上传结束
                        releaseUploadImages();
                        onFinishUploadImagesPatch((String) msg.obj);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                stopAllTask();
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Gains one path followed by a comma for each successful upload; onFinishUploadImagesPatch
     * consumes and resets it.
     */
    StringBuffer buffer = new StringBuffer();

    /**
     * Each rating is 0 until the user sets it, and 0 is treated as not rated by the submit checks.
     */
    private int speedNum = 0;
    private int qualityNum = 0;
    private int attitudeNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TypefaceHelper.getInstance().setTypeface(this, R.layout.layout_appraise, TypefaceHelper.FONT_NORMAL));
        // mContext is set right after the layout so that every later toast, dialog and task in
        // this activity has it.
        mContext = this;
        // Pans the window instead of resizing it when the soft keyboard opens over the review
        // text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initTitleBar();
    }

    /**
     * Builds the image parameter from the uploaded paths. For example, a buffer holding p1,p2,
     * loses its trailing comma and becomes p1,p2. With no successful uploads an empty parameter is
     * sent, and failJson is passed through to decide whether to ask the user.
     */
    protected void onFinishUploadImagesPatch(String failJson) {
        if (buffer.length() == 0) {
            onSubmitComments(mAppraiseContent, "", failJson);
        } else {
            String str = buffer.deleteCharAt(buffer.length() - 1).toString();
            onSubmitComments(mAppraiseContent, str, failJson);
        }
        // A fresh buffer keeps paths from this attempt out of the next submission.
        buffer = null;
        buffer = new StringBuffer();
    }

    private void initTitleBar() {
        mTopTitle = (TextView) findViewById(R.id.tv_top_title);
        mBackBtn = (LinearLayout) findViewById(R.id.ll_back);
        mBackBtn.setVisibility(View.VISIBLE);
        mTopTitle.setVisibility(View.VISIBLE);
        mTopTitle.setText(getString(R.string.GoodsDetailActivity_comment));
        mBackBtn.setOnClickListener(this);

        // View setup runs from here, so it happens inside onCreate right after the title bar is
        // wired.
        initView();
    }

    /**
     * Ends the progress dialog, the upload helper and the submit task together; clearing
     * mSubmitTask re-enables submitting.
     */
    private void stopAllTask() {
        ProgressDialogOperate.dismissProgressDialog();
        releaseUploadImages();
        if (mSubmitTask != null) {
            mSubmitTask.cancel(true);
            mSubmitTask = null;
        }
    }

    private void onJsonProcessing(JSONObject obj) {
        try {
            Log.e("JSONObject", "JSONObject====" + obj);
            // A missing ResultCode never equals 1000 and so falls through to the error toast.
            String resultcode = obj.getString("ResultCode");
            String message = obj.getString("Message");
            if (TextUtils.equals(resultcode, "1000")) {
                Log.e("JSONObject", "obj====" + obj);
                //成功返回结果
                UiUtils.ToastMessage(mContext, message);
                setResult(RESULT_OK);
                finish();

            } else {
                // The error toast shows the server message with the result code appended directly
                // after it.
                UiUtils.ToastMessage(mContext, message + resultcode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        initSelect((GridView) findViewById(R.id.select_grid));
        mSpeedBar = (RatingBar) findViewById(R.id.speed_rating);
        mQualityBar = (RatingBar) findViewById(R.id.quality_rating);
        mAttitudeBar = (RatingBar) findViewById(R.id.attitude_rating);

        mSpeedBar.setOnRatingBarChangeListener(this);
        mQualityBar.setOnRatingBarChangeListener(this);
        mAttitudeBar.setOnRatingBarChangeListener(this);
        findViewById(R.id.submit_btn).setOnClickListener(this);
        mContent = (EditText) findViewById(R.id.appraise_content);
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remaining count is 500 minus the current length, for example 380 after 120
                // characters.
                int num = 500 - mContent.getText().toString().length();
                mEditCount.setText("还可以输入" + num + "个字符。");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // mEditCount is assigned after the watcher is added; this works because the watcher only
        // fires on later edits, once this assignment has run.
        mEditCount = (TextView) findViewById(R.id.edit_count);
        mEditCount.setText("还可以输入500个字符。");

        //订单信息
        try {
            // Any failure here, including a missing extra, is swallowed and leaves the product
            // fields null, which the submit check on mProductId then catches.
            String json = getIntent().getStringExtra("weidain_xml");

            orders = JSON.parseObject(json);

            Log.e("getIntent", "JSON=====" + orders);
            if (orders != null) {
                title = orders.getString("specs");
                price = orders.getString("productPrice");
                imgUrl = orders.getString("productImage_300_300");
                mProductId = orders.getString("id");

                ((TextView) findViewById(R.id.title)).setText(title);
                ((TextView) findViewById(R.id.price))
                        .setText(getString(R.string.common_money_unit) + price);
                mImageLoader.displayImage(imgUrl, (ImageView) findViewById(R.id.http_image));
            }
        } catch (Exception e) {
            //intent空
        }

    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first, and this switch then handles the back and
        // submit views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_back:
                finishWithAnim();
                break;
            case R.id.submit_btn://点击评论按钮
                Log.e("onClick", "mItems================" + mItems);
                // Checks run in order: text, speed, attitude, quality and product id. The first
                // one that fails shows a toast and stops the submit.
                mAppraiseContent = mContent.getText().toString().trim();
                if (TextUtils.isEmpty(mAppraiseContent)) {
                    UiUtils.ToastMessage(this, "评论内容未填写");
                    break;
                }
                if (speedNum == 0) {
                    UiUtils.ToastMessage(this, "发货速度未打分");
                    break;
                }
                if (attitudeNum == 0) {
                    UiUtils.ToastMessage(this, "服务态度未打分");
                    break;
                }
                if (qualityNum == 0) {
                    UiUtils.ToastMessage(this, "产品质量未打分");
                    break;
                }
                if (TextUtils.isEmpty(mProductId)) {
                    UiUtils.ToastMessage(this, "商品ID错误，请与管理员联系" + mProductId);
                    break;
                }

                // The progress dialog is shown before either path, and the handler dismisses it on
                // the next message.
                ProgressDialogOperate.showProgressDialog(mContext, handler);
                //并且有图片的时候  先上传图片
                if (mItems.size() > 0 && mItems != null) {
                    // With images, submission waits for handler message 303. Without images, the
                    // review is sent directly with an empty image parameter and null failure JSON,
                    // so failCount stays 0.
                    onUploadImages(mItems, mAppraiseContent);
                } else {
                    //直接提交评论
                    onSubmitComments(mAppraiseContent, "", null);
                }
                break;
        }
    }

    private void onUploadImages(List<String> items, final String content) {
        // A reply with status 1 appends its path and a comma to buffer. Any other status goes to
        // onUploadFail, which only logs; failures reach the submit step through the JSON in
        // message 303.
        uploadImagesUtils = new UploadImagesUtils(mContext, handler, items, new UploadImagesUtils.UploadImageListener() {
            @Override
            public void onUploadSuccess(int i, String result) {
                JSONObject jo = JSON.parseObject(result);
                if (jo.getString("status").equals("1")) {
                    Log.i("uploadImages", "=========================上传文件成功");
                    String str = jo.getString("path");
                    buffer.append(str + ",");
                } else {
                    onUploadFail(i, result);
                }
            }

            @Override
            public void onUploadFail(int i, String result) {
                Log.i("uploadImages", "=========================上传文件失败");
            }
        });

        uploadImagesUtils.beginUploadImages();
    }

    private void releaseUploadImages() {
        if (uploadImagesUtils != null) {
            uploadImagesUtils.clean();
            uploadImagesUtils = null;
        }
    }

    /**
     * Counts failed uploads from the JSON array and submits at once when there are none. Otherwise
     * it asks the user whether to post with only the images that succeeded.
     */
    private void onSubmitComments(final String content, final String imgPara, String json) {
        int failCount = 0;
        // A two-element array gives failCount 2 and opens the dialog, while a parse error leaves
        // failCount at 0 and submits directly.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                failCount = jsonArray.length();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        if (failCount == 0) {
            if (mSubmitTask == null) {

                //执行提交评论任务
                ProgressDialogOperate.showProgressDialog(mContext, handler);
                mSubmitTask = new SubmitCommentsTask(this, handler);
                Log.i("uploadImages", "fileList==================：" + imgPara);
                // The task receives its values by position: product id, text, speed, quality,
                // attitude and image paths. Note that this is not the order in which the ratings
                // are validated.
                String[] par = new String[]{mProductId, content, String.valueOf(speedNum),
                        String.valueOf(qualityNum), String.valueOf(attitudeNum), imgPara};

                mSubmitTask.execute(par);
            }
        } else {
            // Cancelling only closes the dialog without submitting. Confirming sends the review
            // with the image parameter built from the successful uploads.
            final CommonTipDialog lmDialog = new CommonTipDialog(mContext);
            lmDialog.setSecondLineContentVisi(View.GONE);
            lmDialog.setFirstLineContent("部分图片上传失败，是否继续发布?");
            lmDialog.setNegativeBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    lmDialog.dismiss();
                }
            });
            lmDialog.setPositiveBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same guard as above keeps a confirmed post from starting a second task
                    // while one is still running.
                    if (mSubmitTask == null) {
                        mSubmitTask = new SubmitCommentsTask(ActAppraise2.this, handler);
                        Log.i("uploadImages", "fileList==================：" + imgPara);
                        String[] par = new String[]{mProductId, content, String.valueOf(speedNum),
                                String.valueOf(qualityNum), String.valueOf(attitudeNum), imgPara};
                        mSubmitTask.execute(par);
                    }
                    lmDialog.dismiss();
                }
            });
            lmDialog.show();
            Log.e("uploadImages", "==============failCount====" + failCount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 8 replaces the selected image list and adds it
        // to the grid adapter.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            mItems = data.getStringArrayListExtra("select_result");
            mAdapter.add(mItems);

            StringBuilder sb = new StringBuilder();
            for (String p : mItems) {
                sb.append(p);
                sb.append("\n");
            }
            Log.e("onActivityResult", "StringBuilder===  " + sb.toString());
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The float rating is truncated, so 3.5 becomes 3, and a half-star rating of 0.5 becomes
        // 0, which counts as unrated.
        int mRating = (int) rating;
        switch (ratingBar.getId()) {
            case R.id.speed_rating:
                speedNum = mRating;
                break;
            case R.id.attitude_rating:
                attitudeNum = mRating;
                break;
            case R.id.quality_rating:
                qualityNum = mRating;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // The statistics call is made before the superclass call, the same order used in onPause.
        StatService.onResume(mContext);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatService.onPause(mContext);
        super.onPause();
    }

}
