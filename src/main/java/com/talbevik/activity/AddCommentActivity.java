/*
 * Lets the user write a comment on a wall post, or a reply to another user, and submit it.
 * onCreate reads the post id, a reply prefix and the target user's id and name from the launching
 * intent, and initView then wires the back control and two send controls. Sending runs
 * CommentWishTask, whose results arrive on commentHandler; on success the activity returns
 * RESULT_OK to its caller and closes. commentTask is shared state: while it is non-null a send is
 * in flight and further send taps do nothing.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.CommentWishTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.StringUtils;
import com.talbevik.util.VpAux;

import org.json.JSONObject;

public class AddCommentActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	private LinearLayout backLinearLayout, sendLinearLayout;
	private TextView pageTitle,commentmSend;
	
	private EditText commentEditText;

	private CommentWishTask commentTask = null;
	private String wallId = null;
	private String replayInfo = null;
	private String toUserName = null;
	private String toUserId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);
		mContext = this;
		// These four extras are read once here and reused later by initView and by the send step.
		wallId = getIntent().getStringExtra("wallId");
		replayInfo = getIntent().getStringExtra("replayInfo");
		toUserId = getIntent().getStringExtra("touserid");
		toUserName = getIntent().getStringExtra("tousername");
		Log.i("zhangsan", "wallId:" + wallId);
		initView();
	}

	private void initView(){
		backLinearLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLinearLayout.setOnClickListener(this);
		
		sendLinearLayout = (LinearLayout)findViewById(R.id.ll_send);
		sendLinearLayout.setOnClickListener(this);
		
		pageTitle = (TextView) findViewById(R.id.tv_top_title);
		pageTitle.setText(getResources().getText(R.string.commnet_info).toString());
		FontManager.setFont(pageTitle, mContext, "fonts/zhunyuan.ttf");

		commentmSend = (TextView) findViewById(R.id.et_title_text);
		commentmSend.setText(getResources().getText(R.string.AddWishActivity_send).toString());
		commentmSend.setVisibility(View.VISIBLE);
		commentmSend.setOnClickListener(this);
		FontManager.setFont(commentmSend, mContext, "fonts/zhunyuan.ttf");

		commentEditText = (EditText) findViewById(R.id.et_add_comment);
		FontManager.setFont(commentEditText, mContext, "fonts/xiyuan.ttf");
		commentEditText.setFocusable(true);
		commentEditText.requestFocus();
		// For a touserid of "0" the layout's own hint stays; any other id builds a reply hint from
		// two string resources placed around tousername.
		if(!toUserId.equals("0")){
			commentEditText.setHint(getString(R.string.comment_reply) + toUserName + getString(R.string.comment_more));
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: finish(); break;
		// Both the send container and the title-bar text act as send; input is trimmed first, and
		// whitespace-only text shows a warning instead of sending.
		case R.id.ll_send:
		case R.id.et_title_text:
			if (commentEditText.getText().toString().trim().length() == 0) {
				Toast.makeText(mContext, getResources().getText(R.string.comment_no_content_warning).toString(), Toast.LENGTH_SHORT).show();
			} else {
				runCommentInfoWishTask(commentEditText.getText().toString().trim());
			}
			break;

		default:
			break;
		}
	}
	
	// 发布评论心愿
	private void runCommentInfoWishTask(String content) {
		// The null check blocks duplicate submissions; commentTask is cleared again on success, or
		// by stopAllTask on failure, cancellation or destroy.
		if (commentTask == null) {
			ProgressDialogOperate.showProgressDialog(AddCommentActivity.this,
					commentHandler);
			commentTask = new CommentWishTask(mContext, commentHandler);
			Log.i("wh", "发布评论wallId:" + wallId + "| content:" + content
					+ "|toUserId:" + toUserId);
			String s = StringUtils.changeSign(content);
			// Task parameters in order: post id, the reply prefix followed by the text from
			// StringUtils.changeSign, a fixed "0", and the target user id.
			String[] par = { wallId, replayInfo + s, "0", toUserId };
			commentTask.execute(par);
		}
	}

	// 评论心愿返回消息
	Handler commentHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				// A payload that is not a JSON object throws here and falls into the catch below,
				// which handles it like a network timeout.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 151:
					Log.i("wh", "发表评论成功了");
					ProgressDialogOperate.dismissProgressDialog();
					commentTask = null;
					Toast.makeText(mContext, getString(R.string.AddWishActivity_send_success), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// -1 is Activity.RESULT_OK, telling the opening activity that the comment was
					// posted.
					setResult(-1, intent);
					finish();
					break;
				case 152:
					ProgressDialogOperate.dismissProgressDialog();
					// This branch reads Message from the payload; if msg.obj was null, jsonObject
					// is still null and the catch path runs instead.
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 155:
					stopAllTask();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		};
	};

	private void stopAllTask() {
		if (commentTask != null) {
			commentTask.cancel(true);
			commentTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		destoryImageBackGround();
		super.onDestroy();
		// Cancels any send still in flight when the screen closes.
		stopAllTask();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
		VpAux.destroyView(findViewById(R.id.et_add_comment));
	}

}
