/*
 * Lets the user edit their shop's name, WeChat number, other contacts, phone visibility, theme and
 * logo. It pre-fills the form from the cached "myshop" JSON in shared preferences, then loads the
 * theme list in the background and builds a grid of selectable thumbnails from it. A logo passes
 * through gallery or camera, a 1:1 crop, a saved JPEG copy and an upload whose reply path becomes
 * mStoreLogo. Saving sends the form values, mStoreLogo and mThemeId to EditStoreTask. Every task
 * reply arrives in the single handler, keyed by msg.what, and a successful save rewrites the
 * cached JSON before the screen closes.
 */
package com.talbevik.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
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
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.EditStoreTask;
import com.talbevik.task.GetStoreThemeTask;
import com.talbevik.task.UploadImageTask;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.PictureUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.util.VpAux;
import com.talbevik.widget.CircleImageViewNew;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditShopActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * Straight and curly single and double quotes that are refused in the name, WeChat number and
	 * other contacts; isContainSpecialChar appends each one it finds, plus a space, to specialChar
	 * for the error toast.
	 */
	private final String[] arraySpecialChar = { "'", "\"", "‘", "’", "“", "”" };

	/** 图片源选择项 */
	private String[] imageSourceOptions = null;
	private EditText etStoreName;
	private EditText etWeixin;
	private EditText etOtherContacts;
	private CheckBox cbShowPhoneNum;
	private TextView tvSave;
	/**
	 * Updated from the field on every save click and sent as params[2] by runEditStoreTask.
	 */
	private String weixin = "";
	private CircleImageViewNew ibStoreIc;

	private LinearLayout llStoreTheme; 
	/**
	 * Values of the isShowPhoneNo flag: getIsShowPhoneNum maps the checkbox to them, and
	 * setIsShowPhoneNum checks the box only for 1.
	 */
	private int SHOW_PHONE_NUM = 1;			//显示手机号码
	private int HIDE_PHONE_NUM = 2;			//隐藏手机号码
	/**
	 * Set only after a successful save, so onBackPressed returns RESULT_OK only in that case.
	 */
	private boolean mod_store = false;
	/**
	 * Each task field doubles as a running guard: the run methods start a task only while the
	 * field is null, and the handler or stopAllTask resets it to null.
	 */
	private EditStoreTask editStoreTask = null;
	private GetStoreThemeTask getStoreThemeTask = null;
	private TextView tv_change_img = null;
	private TextView tv_store_theme = null;
	private TextView tv_phone_num = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_shop);
		// initView must run before initValue, because initValue writes into the views it looks up;
		// mThemeId is set before the theme reply arrives, so the saved theme can be highlighted.
		initTitleBar();
		initView();
		initValue();
		runGetStoreThemeTask();
	}

	private void runGetStoreThemeTask() {
		if (getStoreThemeTask == null) {
			getStoreThemeTask = new GetStoreThemeTask(EditShopActivity.this, handler);
			getStoreThemeTask.execute(new String[] { "" });
		}
	}

	private void initView() {
		ibStoreIc = (CircleImageViewNew) findViewById(R.id.edit_shop_store_ic);
		etStoreName = (EditText) findViewById(R.id.edit_shop_store_name);
		etWeixin = (EditText) findViewById(R.id.edit_shop_weixin);
		etOtherContacts = (EditText) findViewById(R.id.edit_shop_other_contacts);
		cbShowPhoneNum = (CheckBox) findViewById(R.id.edit_shop_show_phone_num);
		llStoreTheme = (LinearLayout) findViewById(R.id.ll_store_theme);
		tvSave = (TextView) findViewById(R.id.edit_shop_save);
		tv_change_img = (TextView) findViewById(R.id.tv_change_img);
		tv_store_theme = (TextView) findViewById(R.id.tv_store_theme);
		tv_phone_num = (TextView) findViewById(R.id.tv_phone_num);
		
		// Only the logo and save views listen here; the back button gets this listener in
		// initTitleBar, and onClick dispatches on the view id.
		ibStoreIc.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		FontManager.setFont(this.etStoreName, EditShopActivity.this, "fonts/xiyuan.ttf");
		FontManager.setFont(this.etWeixin, EditShopActivity.this, "fonts/xiyuan.ttf");
		FontManager.setFont(this.etOtherContacts, EditShopActivity.this, "fonts/xiyuan.ttf");
		FontManager.setFont(this.tv_store_theme, EditShopActivity.this, "fonts/xiyuan.ttf");
		FontManager.setFont(this.tv_phone_num, EditShopActivity.this, "fonts/xiyuan.ttf");
		FontManager.setFont(this.tv_change_img, EditShopActivity.this, "fonts/xiyuan.ttf");
		FontManager.setFont(this.tvSave, EditShopActivity.this, "fonts/zhunyuan.ttf");
	}
	
	private void initTitleBar(){
		TextView titleTv = (TextView) findViewById(R.id.tv_top_title);
		titleTv.setText(R.string.edit_shop_name_title);
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.ll_back);
		btnBack.setOnClickListener(this);	//返回按钮
		btnBack.setVisibility(View.VISIBLE);
	}

	private void initValue() {
		imageSourceOptions = new String[] { getString(R.string.Activity_album),
				getString(R.string.Activity_taking_photo)};
		// An empty string means no shop is cached, and the form stays blank with mThemeId at 0.
		String storeinfo = SharedPreferencesHelper.getInstance(this).getStringValue("myshop");
		Log.i("zzzz", "storeinfo:"+storeinfo);
		if(!"".equals(storeinfo)){
			// A missing key throws and stops filling at that point; for example, without
			// "otherContacts" the checkbox and mThemeId are left untouched.
			try {
				JSONObject json = new JSONObject(storeinfo);
				int storeId = json.getInt("id");
				mStoreName = json.getString("storeName");
				String weixinNum = json.getString("weixinNum");
				String operatingTime = json.getString("operatingTime");
				String storeUrl = json.getString("storeUrl");
				mStoreLogo = json.getString("storeLogo");
				DisplayImageOptions options;
				ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
				options = UILApplication.setOptions();
				imageLoader.displayImage(mStoreLogo, ibStoreIc, options);
				
				etStoreName.setText(""+mStoreName);
				// Places the cursor at the end of the loaded name.
				etStoreName.setSelection(etStoreName.getText().toString().length());
				etWeixin.setText(""+weixinNum);
				String otherContacts = json.getString("otherContacts");
				etOtherContacts.setText(""+otherContacts);
				int isShowPhoneNum = json.getInt("isShowPhoneNo");
				setIsShowPhoneNum(isShowPhoneNum);
				// The save handler stores themeId as an int, and getString returns its text form,
				// so Integer.valueOf reads it back.
				mThemeId = Integer.valueOf(json.getString("themeId"));
				Log.i("zzzz", "mThemeId:"+mThemeId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels with interruption and clears both fields, so the next run call can start a fresh
	 * task.
	 */
	private void stopAllTask(){
		if (editStoreTask != null) {
			editStoreTask.cancel(true);
			editStoreTask = null;
		}
		if (getStoreThemeTask != null) {
			getStoreThemeTask.cancel(true);
			getStoreThemeTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Views are released first, then pending tasks are cancelled before the framework
		// teardown.
		destoryImageBackGround();
		stopAllTask();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
		VpAux.destroyView(findViewById(R.id.ll_edit_shop));
		VpAux.destroyView(findViewById(R.id.edit_shop_store_ic));
		VpAux.destroyView(findViewById(R.id.edit_shop_store_name));
		VpAux.destroyView(findViewById(R.id.edit_shop_weixin));
		VpAux.destroyView(findViewById(R.id.edit_shop_other_contacts));
		VpAux.destroyView(findViewById(R.id.edit_shop_show_phone_num));
		VpAux.destroyView(findViewById(R.id.edit_shop_save));
	}

	public int getIsShowPhoneNum() {
		return cbShowPhoneNum.isChecked() ? SHOW_PHONE_NUM : HIDE_PHONE_NUM;
	}
	
	public void setIsShowPhoneNum(int show) {
		// Any value other than SHOW_PHONE_NUM, such as 0 or 2, leaves the box unchecked.
		if(show == SHOW_PHONE_NUM){
			cbShowPhoneNum.setChecked(true);
		}else{
			cbShowPhoneNum.setChecked(false);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.edit_shop_store_ic:
			cbImage();
			break;
		case R.id.edit_shop_save:
			// Copies the fields into mStoreName and weixin, which runEditStoreTask reads.
			mStoreName = etStoreName.getText().toString();
			weixin = etWeixin.getText().toString();
			String otherContacts = etOtherContacts.getText().toString();

			// The trimmed name is only tested, so "   " counts as blank, but the untrimmed text is
			// what gets sent.
			if (mStoreName.trim().equals("")) {
				Toast.makeText(this, getString(R.string.shopName_blank), Toast.LENGTH_SHORT).show();
			} else if (isContainSpecialChar(mStoreName, weixin,
					otherContacts)) {
				Toast.makeText(this,
						getString(R.string.RegActivity_contain_special_char)
								+ specialChar, Toast.LENGTH_SHORT).show();
			} else {
				// 保存店铺
				runEditStoreTask(otherContacts);
			}
			// Cleared after every save click, so characters found in a rejected attempt don't
			// repeat in the next toast.
			specialChar = "";
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	private String specialChar = "";

	/**
	 * 判断名称、微信、其他联系方式是否存在特殊字符，找到的字符记入 specialChar
	 */
	private boolean isContainSpecialChar(String name, String nick,
			String otherContacts) {
		// Example: name "Tom's" and other contacts "“a”" give specialChar "' “ ” " and a true
		// result, in array order.
		for (int i = 0; i < arraySpecialChar.length; i++) {
			if (name.contains(arraySpecialChar[i])
					|| nick.contains(arraySpecialChar[i])
					|| otherContacts.contains(arraySpecialChar[i]))
				specialChar += arraySpecialChar[i].toString() + " ";
		}
		// Depends on specialChar being empty on entry, which the reset in onClick ensures.
		if (specialChar.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	private void runEditStoreTask(String otherContacts) {
		// Ignored while a save is pending, so repeated taps send one request until the handler
		// clears editStoreTask.
		if (editStoreTask == null) {
			editStoreTask = new EditStoreTask(EditShopActivity.this, handler);
			String[] params = new String[6];
			params[0] = mStoreName;
			// This is the cached logo URL unless an upload reply (case 17) has replaced it with a
			// new path.
			params[1] = mStoreLogo;
			params[2] = weixin;
			params[3] = "" + mThemeId;
			// Sends 1 when the box is checked and 2 when it is not.
			params[4] = ""+getIsShowPhoneNum();
			params[5] = otherContacts;
			editStoreTask.execute(params);
		}
	}

	// 添加图片
	private void cbImage() {
		// The chosen item starts either the gallery picker (request 0) or the camera (request 1);
		// both results lead on to the crop in startPhotoZoom.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.RegActivity_choose_info))
				.setItems(imageSourceOptions,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:// 从相册
									Intent intentFromGallery = new Intent();
									// 设置文件类型
									intentFromGallery.setType("image/*");
									intentFromGallery
											.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intentFromGallery, 0);
									break;
								case 1:// 拍照
									Intent intentFromCapture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);

									// 判断存储卡是否可用，存储照片文件
									if (Environment
											.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										// The camera writes its full image to faceImage.jpg under
										// Contents.imagepath, and onActivityResult case 1 reads
										// that file back.
										intentFromCapture.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														Contents.imagepath,
														"faceImage.jpg")));
									}
									startActivityForResult(intentFromCapture,
											1);
									break;
								}
							}
						})
				.setNegativeButton(getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Chain of request codes: 0 and 1 start the crop with code 2, and code 2's result is
		// turned into the logo and uploaded.
		if (resultCode != RESULT_CANCELED) {
			@SuppressWarnings("unused")
			ContentResolver resolver = getContentResolver();
			switch (requestCode) {
			case 0:
				startPhotoZoom(data.getData());
				break;
			case 1:
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File temp = new File(Contents.imagepath + "faceImage.jpg");
					startPhotoZoom(Uri.fromFile(temp));
				} else {
					Toast.makeText(EditShopActivity.this,
							getString(R.string.RegActivity_no_take_photo),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (data != null)
					getImageToView(data);
				break;
			}
		}
		// The superclass call runs for every result, cancelled ones included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 启动系统裁剪图片，4.4及以上系统先取得图片的绝对路径
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Log.i("==========android.os.Build.VERSION.SDK_INT: "
				+ android.os.Build.VERSION.SDK_INT);
		Intent intent = new Intent("com.android.camera.action.CROP");
		// From KitKat on, the picked URI is resolved to an absolute path through
		// PictureUtil.getPath and passed to the crop as a file URI; older versions pass the URI
		// unchanged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			String imagePath = PictureUtil.getPath(EditShopActivity.this, uri); // 根据图片的Uri获取图片的绝对路径
			intent.setDataAndType(Uri.fromFile(new File(imagePath)),
					"image/*");// 设置要裁剪的图片
		} else {
			intent.setDataAndType(uri, "image/*");// 设置要裁剪的图片
		}
		// Asks for a square crop scaled to 100 by 100 and returned inline, because return-data
		// puts the bitmap in the "data" extra that getImageToView reads.
		intent.putExtra("crop", "true"); // 开启裁剪
		// 裁剪宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪图片的宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		// 发送数据
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// The logo view shows the crop at once, before the upload finishes.
			Drawable drawable = new BitmapDrawable(photo);
			ibStoreIc.setImageDrawable(drawable);
			try {
				// 保存裁剪后的图片
				String loadfilepath = Contents.imagepath
						+ Calendar.getInstance().getTime().getTime() + ".jpg";
				FileOutputStream out = new FileOutputStream(loadfilepath);
				try {
					// JPEG quality 90; the finally block closes the stream even if compress
					// throws, and any exception skips the upload.
					photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
				uploadImage(loadfilepath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void uploadImage(String image) {
		// The handler dismisses this dialog at the start of every message it receives.
		ProgressDialogOperate.showProgressDialog(EditShopActivity.this, handler);
		try {
			// The saved file is reduced with PictureUtil.compressBitmap(image, 128, 128) and
			// re-encoded as JPEG at quality 80; those bytes and the file path go to
			// UploadImageTask.
			Bitmap compressbitmap = PictureUtil.compressBitmap(image, 128, 128);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			compressbitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			byte[] filebyte = baos.toByteArray();

			new UploadImageTask(EditShopActivity.this, handler, image, filebyte)
					.execute(new String[] { "0", "10" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String mStoreName;
	private String mStoreLogo;
	private int mThemeId;
	/**
	 * Created on the main thread during construction, so every task reply is handled on the UI
	 * thread, where views and fields can be touched directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgressDialogOperate.dismissProgressDialog();
			switch (msg.what) {
			case 17:
				// Both null and the text "anyType{}" are treated as an empty reply.
				if (msg.obj != null && !msg.obj.equals("anyType{}")) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						// Only the in-memory logo changes here; the new path reaches the server
						// and the cache on the next save.
						mStoreLogo = jsonObject.getString("path");
						Toast.makeText(EditShopActivity.this,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("zzzz", "msg.obj:" + msg.obj.toString());
				break;
			case 37:
				// Cleared first so that the user can retry after any outcome.
				editStoreTask = null;
				Log.i("zzzz", "msg.obj:" + msg.obj.toString());
				JSONObject jsonObject = null;
				try {
					if (msg.obj != null && !msg.obj.equals("anyType{}")) {
						jsonObject = new JSONObject(msg.obj.toString());
					}
					// Turns an empty reply into a JSONException so it takes the same path as a bad
					// reply: timeout toast and stopAllTask.
					if (jsonObject == null) {
						throw new JSONException("empty reply");
					}
					Log.i("zzzz", "jsonObject:" + jsonObject);
					// Success only when ResultCode is exactly "1000"; any other code shows the
					// server Message and keeps the screen open.
					if ("1000".equals(jsonObject.getString("ResultCode"))) {
						JSONObject data = jsonObject.getJSONObject("Data");
						String storeName = data.getString("storeName");
						String weixinNum = data.getString("weixinNum");
						String storeLogo = data.getString("storeLogo");
						// A JSON null is read back as the text "null", so it is turned into an
						// empty string before caching.
						if(weixinNum.equals("null")){
							weixinNum = "";
						}
						String otherContacts = data.getString("otherContacts");	//其他联系方式
						if(otherContacts.equals("null")){
							otherContacts = "";
						}
						int isShowPhoneNo = data.getInt("isShowPhoneNo");
						int themeID = data.getInt("themeID");
						SharedPreferencesHelper attrSpHelper = SharedPreferencesHelper
								.getInstance(EditShopActivity.this);
						String storeinfo = attrSpHelper.getStringValue("myshop");
						// Merges the server values into the cached JSON, so keys it doesn't touch,
						// such as id and storeUrl, are kept; the server's "themeID" is stored
						// under "themeId".
						JSONObject json = new JSONObject(storeinfo);
						json.put("storeName",storeName);
						json.put("weixinNum",weixinNum);
						json.put("otherContacts",otherContacts);
						json.put("isShowPhoneNo",isShowPhoneNo);
						json.put("themeId",themeID);
						json.put("storeLogo",storeLogo);

						attrSpHelper.putStringValue("myshop", json.toString());
						Toast.makeText(EditShopActivity.this,
								jsonObject.getString("Message"),
								Toast.LENGTH_SHORT).show();
						// Both static flags are raised so that MyShopActivity and
						// ManageShopActivity can tell a save has happened.
						MyShopActivity.isNeedRefreshMyShop = true;
						ManageShopActivity.isNeedRefreshMyShop = true;
						// Must be set before onBackPressed so that the result is RESULT_OK.
						mod_store = true;
						//返回上一页面
						onBackPressed();
					} else {
						Toast.makeText(
								EditShopActivity.this,
								jsonObject.getString("Message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(EditShopActivity.this,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
				}
				break;
			case 45:
				// Cleared whatever the reply; thumbnails are built only when obj is non-null.
				getStoreThemeTask = null;
				if (msg.obj != null) {
					showStoreTheme(msg);
				}
				break;
			// Codes 0 and 46 show the timeout toast and cancel all tasks, 221 only shows the
			// toast, and 155 cancels all tasks silently.
			case 0:
				// 网络连接超时
				Toast.makeText(EditShopActivity.this,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
				break;
			case 221:
				Toast.makeText(EditShopActivity.this,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				break;
			case 155:
				stopAllTask();
				break;
			case 46:
				Toast.makeText(EditShopActivity.this,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
				break;
			default:
				break;
			}
		}

		private void showStoreTheme(Message msg) {
			// Get JSONArray From Server
			JSONObject jsonObject;
			try {
				// A malformed reply or a missing "Data" array stops building at that point; rows
				// added before the failure stay on screen.
				jsonObject = new JSONObject(msg.obj.toString());
				JSONArray ja = jsonObject.getJSONArray("Data");
				// Create LayoutInflater
				LayoutInflater layoutInflater = LayoutInflater
						.from(EditShopActivity.this);
				
				// Themes are laid out two per row; with an odd count the last row holds one.
				for (int i = 0; i < (ja.length() + 1) / 2; i++) {
					JSONObject json;
					// Create Inner Linear Layout
					LinearLayout ll_inner = addInnerLinearLayout();
					// innerCount covers indices 2i and 2i+1 but stops at the array length; with 5
					// themes, rows 0 and 1 hold two items each and row 2 holds only index 4.
					for (int innerCount = i * 2; innerCount < i * 2 + 2 && innerCount < ja.length(); innerCount++) {
						json = ja.getJSONObject(innerCount);
						// 商形ID
						int id = Integer.valueOf(json.getString("id"));
						View viewitem = layoutInflater.inflate(
								R.layout.item_store_theme, null);
						// The item's view id is the theme id, so the click listener can find the
						// previous selection with llStoreTheme.findViewById(mThemeId) and read the
						// new id from the image's parent.
						viewitem.setId(id);
						// 商形名称
						TextView tv = (TextView) viewitem
								.findViewById(R.id.item_store_theme_text);
						tv.setText(json.getString("theme_name"));
						FontManager.setFont(tv, EditShopActivity.this, "fonts/xiyuan.ttf");
						// 商形缩略图
						ImageView iv = (ImageView) viewitem
								.findViewById(R.id.item_store_theme_img);
						String imgUrl = json.getString("theme_thumbnail");
						iv.setTag(imgUrl);
						DownloadImageFile mDownloadImageFile = new DownloadImageFile();
						mDownloadImageFile.loadimage(null,imgUrl , iv);
						// Highlights the theme that was loaded from the cache.
						if(id == mThemeId){
							iv.setBackgroundResource(R.drawable.bg_theme_on);
						}
						iv.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Turns off the old highlight when an item with the old id exists
								// (with mThemeId at 0 and no match, nothing changes), then
								// highlights the clicked image and stores its item's id.
								LinearLayout tempLl = (LinearLayout) llStoreTheme.findViewById(mThemeId);
								if(tempLl != null){
									tempLl.findViewById(R.id.item_store_theme_img).setBackgroundResource(R.drawable.bg_theme_off);
								}
								v.setBackgroundResource(R.drawable.bg_theme_on);
								mThemeId = ((View)v.getParent()).getId();
							}
						});
						// Zero width with weight 1 inside a row whose weight sum is 2 makes each
						// item half the row, so a lone last item stays half width.
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						// Margins are in raw pixels, 10 on each side.
						param.setMargins(10, 0, 10, 0);
						ll_inner.addView(viewitem, param);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 添加中间线形布局
		 * 
		 * @return 新加入的水平线形布局
		 */
		private LinearLayout addInnerLinearLayout() {
			LinearLayout ll_inner = new LinearLayout(EditShopActivity.this);
			ll_inner.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ll_inner.setWeightSum(2);
			ll_inner.setOrientation(LinearLayout.HORIZONTAL);
			llStoreTheme.addView(ll_inner);// 线形布局添加组件
			return ll_inner;
		}

	};

	@Override
	public void onBackPressed() {
		if(mod_store){
			// The intent carries no extras; without a save, the default result is left in place.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);	
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		//使用百度统计分析，统计时长等
		//在 activity的onPause()方法中调用以下代码 
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		//在 activity的onResume()方法中调用以下代码 
		StatService.onResume(this);
		super.onResume();
	}
}
