/*
 * Settings screen whose rows open other activities, clear the image cache on disk, or start
 * logout. The back control and the back key both open the side menu. A single click listener
 * dispatches on view id for the rows, the logout button and the back control. Pressing back while
 * the menu is showing asks to exit instead of closing the screen. On destroy it detaches
 * backgrounds from the row and top-bar views before releasing the menu.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.util.Contents;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MenuLeft;
import com.talbevik.util.SharedPreferencesHelper;

import java.io.File;

/**
 * 系统设置activity
 */
public class SetActivity extends FragmentActivity {
	/** 左侧滑菜单 */
	private MenuLeft menuleft = null;
	/** 主menu按钮 */
	private ImageView ivMenu = null;
	/** 修改密码 */
	private LinearLayout tvPwdModify = null;
	/** 我的信息 */
	private LinearLayout tvMyProfile = null;
	/** 关于我们 */
	private LinearLayout tvAboutUs = null;
	/** 帮助和咨询 */
	private LinearLayout tvHelp = null;
	/** 意见反馈 */
	private LinearLayout tvFeedback = null;
	/** 清楚缓存 */
	private LinearLayout tvClearCache = null;
	private LinearLayout Top = null;
	/** 登出按钮 */
	private Button btnLogout = null;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_set);
		initTopBar();
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		// Built after initTopBar has attached the back listener, which is fine because that
		// listener only reaches menuleft on a click.
		menuleft = new MenuLeft(this, 6);
		tvPwdModify = (LinearLayout) findViewById(R.id.set_menu_pwdmodify);
		tvPwdModify.setOnClickListener(listener);
		tvMyProfile = (LinearLayout) findViewById(R.id.set_menu_myprofile);
		tvMyProfile.setOnClickListener(listener);
		tvAboutUs = (LinearLayout) findViewById(R.id.set_menu_aboutus);
		tvAboutUs.setOnClickListener(listener);
		tvHelp = (LinearLayout) findViewById(R.id.set_menu_help);
		tvHelp.setOnClickListener(listener);
		tvFeedback = (LinearLayout) findViewById(R.id.set_menu_feedback);
		tvFeedback.setOnClickListener(listener);
		tvClearCache = (LinearLayout) findViewById(R.id.set_menu_clear_cache);
		tvClearCache.setOnClickListener(listener);

		btnLogout = (Button) findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(listener);
	}

	/** 设置top view */
	private void initTopBar() {
		Top = (LinearLayout) findViewById(R.id.view_top);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(R.string.n_top_set);
		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_back);
		ll_menu.setVisibility(View.VISIBLE);
		ll_menu.setOnClickListener(listener);

	}

	/**
	 * Shared by every row, the logout button and the back control, and chooses the action by view
	 * id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_menu_pwdmodify:
				Intent intentChgPwd = new Intent(SetActivity.this, RegActivity.class);
				intentChgPwd.putExtra("TAG", 5);
				intentChgPwd.putExtra("isChangePwd", true);
				startActivity(intentChgPwd);
				break;
			case R.id.set_menu_myprofile:
				Intent intentMyProfile = new Intent(SetActivity.this,
						MyProfileActivity.class);
				startActivity(intentMyProfile);
				break;
			case R.id.set_menu_help:
				Intent intentHelp = new Intent(SetActivity.this,
						HelpActivity.class);
				startActivity(intentHelp);
				break;
			case R.id.set_menu_aboutus:
				Intent intentAbout = new Intent(SetActivity.this,
						AboutUsActivity.class);
				startActivity(intentAbout);
				break;
			case R.id.set_menu_feedback:
				Intent intentFeedback = new Intent(SetActivity.this,
						FeedbackActivity.class);
				startActivity(intentFeedback);
				break;
			case R.id.set_menu_clear_cache:
				// The success toast is shown whatever deleteFile did, since deleteFile reports
				// nothing back.
				clearImageFile();
				Toast.makeText(SetActivity.this,
						getString(R.string.set_menu_clear_cache_success),
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_logout:// 退出登陆
				LoginLogoutAction.showLogoutDialog(SetActivity.this);
				break;
			case R.id.ll_back:
				menuleft.showMenu();
				break;
			default:
				break;
			}
		}

		private void clearImageFile() {
			// Contents.imagepath may name a file or a directory; deleteFile handles both and does
			// nothing if the path does not exist.
			File file = new File(Contents.imagepath);
			deleteFile(file);
		}

		private void clearSharedPreferenceFile() {
			// Empties the preferences store but first reads five entries and writes them back, so
			// those survive the clear. The keys are used exactly as spelled, including the leading
			// space in two of them.
			SharedPreferencesHelper sph = SharedPreferencesHelper
					.getInstance(SetActivity.this);
			String username = sph.getStringValue(" username");
			String password = sph.getStringValue(" password");
			String myshop = sph.getStringValue("myshop");
			String storeId = sph.getStringValue("storeid");
			String sales = sph.getStringValue("sales_json");
			sph.clearPreference();
			sph.putStringValue(" username", username);
			sph.putStringValue(" password", password);
			sph.putStringValue("myshop", myshop);
			sph.putStringValue("storeid", storeId);
			sph.putStringValue("sales_json", sales);
		}
	};

	/**
	 * Deletes a plain file or recurses into a directory. A directory itself is deleted only when
	 * listFiles returns null or nothing; for a non-empty one, this call processes its children but
	 * does not remove the directory.
	 */
	public void deleteFile(File file) {
		if (file.exists()) { // 判断文件是否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File[] childFile = file.listFiles();// 声明目录下所有的文件
				// 遍历此目录下所有的文件
				if (childFile == null || childFile.length == 0) {
					file.delete();
					return;
				}
				for (File f : childFile) {
					deleteFile(f); // 递归删除每一个文件
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the screen directly: the first press opens the menu, and a press
		// with the menu open shows the exit dialog.
		if (menuleft.isMenuShowing()) {
			LoginLogoutAction.showExitDialog(SetActivity.this);
		} else {
			menuleft.showMenu();
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception skips the remaining cleanup and returns, but the finally block still runs
		// super.onDestroy.
		try {
			this.destroyView(btnLogout);
			this.destroyView(tvPwdModify);
			this.destroyView(tvPwdModify.findViewById(R.id.img_pwdmodify));

			this.destroyView(tvMyProfile);
			this.destroyView(tvMyProfile.findViewById(R.id.img_myprofile));

			this.destroyView(tvAboutUs);
			this.destroyView(tvAboutUs.findViewById(R.id.img_aboutus));

			this.destroyView(tvHelp);
			this.destroyView(tvHelp.findViewById(R.id.img_help));

			this.destroyView(tvFeedback);
			this.destroyView(tvFeedback.findViewById(R.id.img_feedback));

			this.destroyView(tvClearCache);
			this.destroyView(tvClearCache.findViewById(R.id.img_clear));

			this.destroyView(Top.findViewById(R.id.img_top_back_back));
			this.destroyView(Top.findViewById(R.id.img_top_back_logo));
			this.destroyView(Top.findViewById(R.id.img_top_menu_logo));
			this.destroyView(Top.findViewById(R.id.et_search_text));
			this.destroyView(Top.findViewById(R.id.img_top_share));
			this.destroyView(Top.findViewById(R.id.img_top_add));
			this.destroyView(Top.findViewById(R.id.img_top_preview));
			this.destroyView(Top.findViewById(R.id.img_top_find));
			Top.removeAllViews();
			Top.removeAllViewsInLayout();

			menuleft.onDestroy();
			this.getResources().flushLayoutCache();
		} catch (Exception e) {
			return;
		} finally {
			System.gc();
			super.onDestroy();
		}
	}

	/**
	 * Views without a background are left untouched. For the others, the drawable's callback is
	 * cleared so it no longer refers to the view, and then the background is removed.
	 */
	private void destroyView(View v) {
		try {
			if (null == v) {
				return;
			}

			Drawable d = v.getBackground();
			if (null == d) {
				return;
			}

			d.setCallback(null);
			v.destroyDrawingCache();
			v.setBackgroundDrawable(null);
			v.setBackgroundResource(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
