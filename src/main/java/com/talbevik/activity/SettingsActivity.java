/*
 * Lets the user change the shop nickname and round avatar that are stored as a JSON string under
 * the "myshop" preference key. Choosing a picture goes gallery or camera (request 0 or 1), then
 * the system crop screen (request 2). The cropped bitmap is written to a JPEG file, recompressed
 * and uploaded, and the shared handler stores the returned "path" in headerUrl. Save sends
 * nickName and headerUrl through EditLogoAndNicknameTask. On result code "1000" the handler
 * rewrites "myshop", refreshes the other screens and closes, so the upload reply must arrive
 * before save for the new picture to be sent.
 */
package com.talbevik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.EditLogoAndNicknameTask;
import com.talbevik.task.UploadImageTask;
import com.talbevik.util.Contents;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.MenuLeft;
import com.talbevik.util.PictureUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.widget.CircleImageViewNew;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改头像和昵称
 */
public class SettingsActivity extends BaseActivity {


	private LinearLayout ll_modify_logo,ll_modify_nickname,ll_back;
	private Button btn_save;
	private EditLogoAndNicknameTask editLogoAndNicknameTask;
	 private CircleImageViewNew iv_header;
	private TextView tv_nickname;
	private EditText et_nickname;
	/**
	 * Entry order matters: index 0 (album) and 1 (camera) are the which values handled in cbImage.
	 */
	private String[] actions = null;
	private SharedPreferencesHelper helper;
	private TextView tvTopTitle;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// mContext must be set before the helper lookup and the init calls, since they all use it.
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);//行为收集接口

		
		helper  = SharedPreferencesHelper.getInstance(mContext);
		
		initTopBar();
		initView();
		changeFonts();


		actions = new String[] {getString(R.string.Activity_album),getString(R.string.Activity_taking_photo) };
	}

	private void initView() {
		
		//头像
		ll_modify_logo = (LinearLayout)findViewById(R.id.ll_modify_logo);
		ll_modify_logo.setOnClickListener(this);
		
		//修改昵称
		ll_modify_nickname = (LinearLayout)findViewById(R.id.ll_modify_nickname);
		ll_modify_nickname.setOnClickListener(this);
		
		//保存
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		
		//初始化
		initShopHeader();
	}
	
	//字体
		private void changeFonts(){
			ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
			FontManager.changeFonts(root,this,"fonts/xiyuan.ttf");
		}

	/**
	 * Seeds nickName and headerUrl from the stored shop JSON, so a save without edits resends the
	 * current values.
	 */
	private void initShopHeader() {
		
		 iv_header = (CircleImageViewNew)findViewById(R.id.iv_header);
		
		tv_nickname = (TextView)findViewById(R.id.tv_nickname);
		et_nickname = (EditText)findViewById(R.id.et_nickname);
		
		// If "myshop" is not valid JSON or lacks a key, the catch leaves the remaining fields null
		// and the views unchanged.
		try {
			String shopString=SharedPreferencesHelper.getInstance(mContext).getStringValue("myshop");
			JSONObject shopJson = new JSONObject(shopString);
			
			 nickName = shopJson.getString("nickName");//我的店名
		     tv_nickname.setText(nickName);
		     et_nickname.setText(nickName);
		     //设置头像
			     headerUrl = shopJson.getString("storeMasterLogoPath");
				DisplayImageOptions options = UILApplication.setOptions();
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(headerUrl, iv_header, options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initTopBar()
	{
		tvTopTitle = (TextView)findViewById(R.id.tv_top_title);
		tvTopTitle.setText(getString(R.string.setting));
		
		this.ll_back = (LinearLayout)this.findViewById(R.id.ll_back);
		this.ll_back.setOnClickListener(this);
		this.ll_back.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Each branch except back first records the tap through InsertCodeUtil with the stored user
	 * name.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//保存
		case R.id.btn_save:
			String userName=helper.getStringValue(" username");
			InsertCodeUtil.insertCodeCustomer(userName);
			InsertCodeUtil.insertCodePageOnClick("设置", "保存修改的头像和昵称");
			
			// The trimmed text goes into both nickName and the label; updateUserInfo later reads
			// the label, not the field.
			nickName = et_nickname.getText().toString().trim();
		    tv_nickname.setText(nickName);
		    tv_nickname.setVisibility(View.VISIBLE);
		    et_nickname.setVisibility(View.GONE);
		    startEditLogoAndNicknameTask();
			break;
			
		//修改头像
		case R.id.ll_modify_logo:
		
			String userName1=helper.getStringValue(" username");
			InsertCodeUtil.insertCodeCustomer(userName1);
			InsertCodeUtil.insertCodePageOnClick("设置", "修改头像");
			
			
			cbImage();
			break;
			
		//修改昵称
		case R.id.ll_modify_nickname:
			
			String userName2=helper.getStringValue(" username");
			InsertCodeUtil.insertCodeCustomer(userName2);
			InsertCodeUtil.insertCodePageOnClick("设置", "修改昵称");
			
			// Swaps the label for the edit box; save swaps them back.
			tv_nickname.setVisibility(View.GONE);
			et_nickname.setVisibility(View.VISIBLE);

			break;
	    //返回
	    case R.id.ll_back:
		   
		   finish();
	    
		   break;
	    
		}
		
	}

	
	//更新用户头像和昵称
	private String nickName;
	/**
	 * Holds the full stored URL at first, the upload's returned path after message 17, and the
	 * host-stripped form once save starts.
	 */
	private String headerUrl;
	/**
	 * Saves the nickname and logo path. Only one save task runs at a time, and it is cleared by
	 * its reply (435) or by messages 155 and 0, so repeat taps while it runs do nothing.
	 */
	private void startEditLogoAndNicknameTask()
	{
		if(editLogoAndNicknameTask==null)
		{
			ProgressDialogOperate.showProgressDialog(mContext,handler);
			editLogoAndNicknameTask = new EditLogoAndNicknameTask(mContext, handler);
			
			if (headerUrl != null && headerUrl.startsWith("http://")) { //截取logo 相对路径
              int index = headerUrl.indexOf("/", "http://".length());
              headerUrl = headerUrl.substring(index + 1);
              Log.i("", "=====headerUrl: " + headerUrl);
			}		
			String[] par = { nickName,headerUrl };
			editLogoAndNicknameTask.execute(par);
		}
	}
	
	
	// 选择图片
		private void cbImage() {
			// The item index becomes the request code, which onActivityResult dispatches on.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.RegActivity_choose_info))
					.setItems(actions, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// 何处选取图片，这里从图库
								Intent intentFromGallery = new Intent();
								intentFromGallery.setType("image/*");// 设置文件类型
								intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(intentFromGallery, 0);

								break;
							case 1:

								Intent intentFromCapture = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// 判断存储卡是否可用，存储照片文件
								if (Environment.getExternalStorageState().equals(
										Environment.MEDIA_MOUNTED)) {
									// The camera writes to faceImage.jpg only when external
									// storage is mounted; onActivityResult checks the same state
									// before reading it back.
									intentFromCapture
											.putExtra(
													MediaStore.EXTRA_OUTPUT,
													Uri.fromFile(new File(Contents.imagepath,
															"faceImage.jpg")));
								}
								startActivityForResult(intentFromCapture, 1);
								break;
							default:
								break;
							}
						}
					})
					.setNegativeButton(getString(R.string.common_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();

		}
		
		
		/**
		 * Any non-cancel result is handled: 0 gives a content URI to crop, 1 the camera file, 2
		 * the cropped bitmap in the extras.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			if (resultCode != RESULT_CANCELED){//请一定记得判断 resultCode
				getContentResolver();
			switch (requestCode) {
			case 0:
				startPhotoZoom(data.getData());
				break;

			case 1:
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					
					File tempFile = new File(Contents.imagepath + "faceImage.jpg");
					startPhotoZoom(Uri.fromFile(tempFile));
				}
				else {
					Toast.makeText(mContext, getString(R.string.RegActivity_no_take_photo), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 2:
				if (data != null) {
					getImageToView(data);
				}
				break;
			}

			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		/**
		 * The crop result comes back as request 2.
		 */
		public void startPhotoZoom(Uri uri) {
			Log.i("==========android.os.Build.VERSION.SDK_INT: "+android.os.Build.VERSION.SDK_INT);
			Intent intent = new Intent("com.android.camera.action.CROP");
			// From API 19 the picked URI is turned into a file path by PictureUtil.getPath and
			// passed as a file URI.
			if (android.os.Build.VERSION.SDK_INT >= 19) { // 4.4以上版本兼容                                       
				 String path = PictureUtil.getPath(mContext,uri);
				 intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            }else{  
                 intent.setDataAndType(uri, "image/*");  
            }
			
			// Asks for a square 100 by 100 crop returned inline ("return-data"), which
			// getImageToView reads from the "data" extra.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 输出是X方向的比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);// 输出X方向的像素
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			
			startActivityForResult(intent, 2);
		}
		
		
		/**
		 * Shows the cropped bitmap at once, then saves it and starts the upload; a failed write
		 * only prints the stack trace and skips the upload.
		 */
		private void getImageToView(Intent data) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");

				Drawable drawable = new BitmapDrawable(photo);
				iv_header.setImageDrawable(drawable);
				
				//保存文件
				try {
					// The file is named by the current time in milliseconds, so each crop gets a
					// new file.
					String loadfilepath = Contents.imagepath+Calendar.getInstance().getTime().getTime()+".jpg";
					FileOutputStream foutput = new FileOutputStream(loadfilepath);
					try {
						photo.compress(Bitmap.CompressFormat.JPEG, 90, foutput);
					} finally {
						foutput.close();
					}
										
					uploadImage(loadfilepath);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
		
		// 上传用户头像
		public void uploadImage(String image) {
			// The progress dialog is closed by the handler when the task reports back.
			ProgressDialogOperate.showProgressDialog(mContext,handler);
			try {
				
				// Reloads the saved file through PictureUtil.compressBitmap with 128, 128 and
				// re-encodes it at JPEG quality 80 before sending the bytes.
				Bitmap compressbitmap = PictureUtil.compressBitmap(image, 128, 128);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				compressbitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				byte[] filebyte = baos.toByteArray();
				
				UploadImageTask uploadimagetask = new UploadImageTask(mContext, handler, image,filebyte);
				uploadimagetask.execute("0", "10");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	/**
	 * Receives results from both the upload task and the save task. A non-null obj is parsed as
	 * JSON before the switch. A parse failure leaves an empty JSON object.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			try {
			JSONObject json = null;
			
			if(msg.obj!=null) {
				try {
					json = new JSONObject(
							msg.obj.toString());
				} catch (JSONException e) {
					json = new JSONObject();
				}
			}
			
			switch (msg.what) {
			
			
			// A reply other than null or "anyType{}" is parsed for "path"; if that fails,
			// headerUrl keeps its old value.
			case 17: // 图片上传
				ProgressDialogOperate.dismissProgressDialog();
				if (msg.obj!=null &&!msg.obj.equals("anyType{}")) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						headerUrl= jsonObject.getString("path");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				Log.i("zzzz", "msg.obj:" + msg.obj);
							
				break;	
				
		    
			//编辑LOGO和店名返回结果
			case 435:
				ProgressDialogOperate.dismissProgressDialog();
				editLogoAndNicknameTask = null;
				// A missing "ResultCode" or "Message" throws JSONException to the outer catch; the
				// dialog is already closed and the task cleared.
				if(json.getString("ResultCode").equals("1000"))
				{
					updateUserInfo();
				}
	
				// The server message is shown on success and failure alike.
				Toast.makeText(mContext, json.getString("Message"),Toast.LENGTH_SHORT).show();
				break;			
			
			// Messages 155 and 0 both close the dialog and cancel any running save.
			case 155:
				ProgressDialogOperate.dismissProgressDialog();
				stopAllTask();
				break;		
			
			case 221:
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext, getString(R.string.common_network_timeout),Toast.LENGTH_SHORT).show();
				break;
			case 0:
				ProgressDialogOperate.dismissProgressDialog();
				stopAllTask();
				
				break;
				
			default:

				break;
			}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		//更新用户数据
		private void updateUserInfo() throws JSONException {
			// Writes the label text and Contents.url_image plus the relative headerUrl back into
			// the stored shop JSON, so the next read sees a full URL again.
			String shopString=helper.getStringValue("myshop");
			JSONObject shopJson = new JSONObject(shopString);
			
			shopJson.remove("nickName");//我的店名
			shopJson.put("nickName", tv_nickname.getText().toString().trim());
			
			shopJson.remove("storeMasterLogoPath");//店铺logo图片（圆头像）
			shopJson.put("storeMasterLogoPath", Contents.url_image + headerUrl);
			
		    helper.putStringValue("myshop", "");
		    helper.putStringValue("myshop", shopJson.toString());
		    
		    //刷新我的页面
		    MainActivity.getInstance().myinfoFragment.refreshValue();
		    
		    //刷新左边栏
		    MenuLeft.getInstance().refresh(SettingsActivity.this);
		    
		    // Closes only after the preference write and both refresh calls.
		    finish();
		   
		}


		// cancel(true) may interrupt the running task; clearing the field lets the next save start
		// a new one.
		private void stopAllTask()
		{
			if(editLogoAndNicknameTask!=null)
			{
				editLogoAndNicknameTask.cancel(true);
				editLogoAndNicknameTask = null;
			}
			
		}

	};
		
	
	
}
