/*
 * Builds a left-edge sliding drawer on top of an activity, fills its header with the shop's
 * nickname, level icon and avatar, and routes every menu row through one shared click listener.
 * The header data comes from JSON strings kept in shared preferences. The constructor reads them
 * once. refresh, refreshShopInfo and showMenu read the "myshop" entry again, so changes saved
 * elsewhere appear the next time the drawer opens. The constructor also stores itself in a static
 * field, so other code can reach the most recently built menu through getInstance. onDestroy
 * strips backgrounds and child views when the host activity ends.
 */
package com.talbevik.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.activity.AboutUsActivity;
import com.talbevik.activity.ActMySell;
import com.talbevik.activity.FeedbackActivity;
import com.talbevik.activity.HelpActivity;
import com.talbevik.activity.MyProfileActivity;
import com.talbevik.activity.RegActivity;
import com.talbevik.activity.SettingsActivity;
import com.talbevik.widget.CircleImageViewNew;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：侧滑
 *
 */
public class MenuLeft {
	/**
	 * Assigned by each constructor call, so it holds the latest menu built and stays null until
	 * the first one exists.
	 */
	public static MenuLeft instance;
	SlidingMenu menuLeft = null;
	int type = 0;

	View v = null;
	/**
	 * Parsed from the "sales_json" preference only in the constructor, and only when logged in;
	 * setNowProfit reads its "monthSummary" array.
	 */
	JSONObject SALES_JSON = null;
	/**
	 * Parsed from the "myshop" preference; the constructor, refresh and refreshShopInfo each
	 * replace it with a fresh parse.
	 */
	JSONObject SHOP_JSON = null;
	/**
	 * Obtained in the constructor and read by the click listener when a click happens; refresh
	 * swaps it for the helper of the activity it is given.
	 */
	SharedPreferencesHelper sharedPreferencesHelper = null;
	Context context;

	/**
	 * A single listener shared by every clickable view; it switches on the view id, and ids
	 * without a case fall to default and do nothing.
	 */
	View.OnClickListener clickListener;

	TextView tv_shop, tv_profit, tv_level_name;
	ImageView img_level;
	CircleImageViewNew img_titleshop;
	LinearLayout ll_titleshop;
	LinearLayout ll_mysell, ll_changepw, ll_myinfo, ll_help, ll_update,ll_feedback,
			ll_cleancache;

	ImageView img_mysell, img_shop, img_sales, img_information, img_set,
			img_logout, img_order;
	LinearLayout ll_logout;
	LinearLayout ll_exit;

	/**
	 * Two labels of which exactly one is visible; the constructor shows the first, and each
	 * checkbox click swaps them.
	 */
	TextView tv_menu_theme1, tv_menu_theme2;
	CheckBox cb_menu_theme;

	/**
	 * Builds the whole drawer at once: listener, drawer settings, inflated layout, view lookups,
	 * fonts, header data, theme toggle, and finally the menu view and a header refresh.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public MenuLeft(Activity activity, int type) {
		// Set before any view is looked up, so getInstance already returns this object while its
		// view fields are still being filled.
		instance = this;
		context = activity;
		
		// Created before menuLeft and sharedPreferencesHelper are assigned. That works because the
		// listener reads those fields only when a click arrives, after the constructor has
		// finished.
		clickListener = new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Avatar tap. The login check is still needed because refreshShopInfo attaches
				// this listener to the avatar in the logged-out case too.
				case R.id.img_titleshop:
					if (!LoginLogoutAction.isLoginSuccess()) {
						LoginLogoutAction.showLoginDialog(context);
					} else {
						// Each tracked action tags the customer first and then records the page
						// event under the sidebar page name.
						InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
								.getStringValue(" username"));
						InsertCodeUtil.insertCodePageOnClick("侧边栏", "修改头像和昵称");
						Intent intentEditShop = new Intent(context,
								SettingsActivity.class);
						context.startActivity(intentEditShop);
						menuLeft.showMenu(false);
					}
					break;
				case R.id.ll_mysell:
					if (!LoginLogoutAction.isLoginSuccess()) {
						LoginLogoutAction.showLoginDialog(context);
					} else {
						Intent intentMysell = new Intent(context,
								ActMySell.class);
						context.startActivity(intentMysell);
						((Activity) context).overridePendingTransition(
								R.anim.slide_right_in, R.anim.slide_left_out);
						menuLeft.showMenu(false);
					}
					break;
				case R.id.ll_myinfo:
					if (!LoginLogoutAction.isLoginSuccess()) {
						LoginLogoutAction.showLoginDialog(context);
					} else {
						Intent intent = new Intent(context,
								MyProfileActivity.class);
						((Activity) context).startActivityForResult(intent,1);
						((Activity) context).overridePendingTransition(
								R.anim.slide_right_in, R.anim.slide_left_out);
						menuLeft.showMenu(false);
					}
					break;
				// Feedback is open to everyone; the login state decides only whether the analytics
				// customer tag carries the stored username or null.
				case R.id.ll_feedback:
					if (!LoginLogoutAction.isLoginSuccess()) {
						InsertCodeUtil.insertCodeCustomer(null);
					} else {
						InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
								.getStringValue(" username"));
					}
					InsertCodeUtil.insertCodePageOnClick("侧边栏", "反馈咨询");
					Intent intent = new Intent(context, FeedbackActivity.class);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
					menuLeft.showMenu(false);
					break;
				case R.id.ll_changepw:
					if (!LoginLogoutAction.isLoginSuccess()) {
						LoginLogoutAction.showLoginDialog(context);
					} else {
						InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
								.getStringValue(" username"));
						InsertCodeUtil.insertCodePageOnClick("侧边栏", "修改密码");
						Intent intentChgPwd = new Intent(context,
								RegActivity.class); // 再次调用OTP
						// These extras make RegActivity run its password-change path instead of a
						// plain registration.
						intentChgPwd.putExtra("TAG", 5);
						intentChgPwd.putExtra("isChangePwd", true);
						context.startActivity(intentChgPwd);
						((Activity) context).overridePendingTransition(
								R.anim.slide_right_in, R.anim.slide_left_out);
						menuLeft.showMenu(false);
					}
					break;
				// Reachable without login; the login state only changes the analytics customer tag
				// before AboutUsActivity opens.
				case R.id.ll_update:
					if (!LoginLogoutAction.isLoginSuccess()) {
						InsertCodeUtil.insertCodeCustomer(null);
					} else {
						InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
								.getStringValue(" username"));
					}
					InsertCodeUtil.insertCodePageOnClick("侧边栏", "在线升级");
					Intent intent2 = new Intent(context,
							AboutUsActivity.class);
					context.startActivity(intent2);
					((Activity) context).overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
					menuLeft.showMenu(false);
					break;
				case R.id.ll_help:
					Intent intent3 = new Intent(context, HelpActivity.class);
					context.startActivity(intent3);
					((Activity) context).overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
					menuLeft.showMenu(false);
					break;
				// The success toast is shown whatever happened on disk, since deleteFile reports
				// nothing back.
				case R.id.ll_cleancache:
					clearImageFile();
					Toast.makeText(context,
							context.getString(R.string.set_menu_clear_cache_success),
							Toast.LENGTH_SHORT).show();
					break;
				// A logged-out user tapping logout is offered the login dialog instead.
				case R.id.ll_logout:
					if (!LoginLogoutAction.isLoginSuccess()) {
						LoginLogoutAction.showLoginDialog(context);
					} else {
						LoginLogoutAction.showLogoutDialog(context);
					}
					break;
				case R.id.ll_exit:
					LoginLogoutAction.showExitDialog(context);
					break;
				
        		// The labels flip on every click, whatever the checkbox's checked state is.
        		case R.id.cb_menu_theme:
        			if (tv_menu_theme1.getVisibility()==View.GONE) {
        				tv_menu_theme1.setVisibility(View.VISIBLE);
        				tv_menu_theme2.setVisibility(View.GONE);
        			} else {
        				tv_menu_theme1.setVisibility(View.GONE);
        				tv_menu_theme2.setVisibility(View.VISIBLE);
        			}
        			break;
				default:
					break;
				}
			}
		};
		
		// Analytics collection is configured with this context before any click can record an
		// event.
		WebtrendsConfigurator.ConfigureDC(context);

		sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(activity);

		menuLeft = new SlidingMenu(activity);
		// Opens from the left, and only a drag starting at the screen margin pulls it out. The
		// behind offset dimension leaves part of the content visible.
		menuLeft.setMode(SlidingMenu.LEFT); // 设置菜单左滑
		menuLeft.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); // 仅边缘手势滑出
		menuLeft.setBehindOffsetRes(R.dimen.slidingmenu_offset);// 不覆盖整个屏幕

		// With a fade degree of 0.35 the content dims partly while the drawer opens. Attaching
		// with SLIDING_CONTENT moves only the activity's content area.
		menuLeft.setFadeDegree(0.35f);
		menuLeft.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

		// Inflated without a parent; setMenu near the end of the constructor places it in the
		// drawer.
		v = LayoutInflater.from(activity).inflate(R.layout.view_slide_menu,
				null);

		tv_shop = (TextView) v.findViewById(R.id.tv_shop);
		tv_profit = (TextView) v.findViewById(R.id.tv_profit);
		tv_level_name = (TextView) v.findViewById(R.id.tv_level_name);
		img_level = (ImageView) v.findViewById(R.id.img_level);

		img_titleshop = (CircleImageViewNew) v.findViewById(R.id.img_titleshop);
		ll_titleshop = (LinearLayout) v.findViewById(R.id.ll_titleshop);

		ll_mysell = (LinearLayout) v.findViewById(R.id.ll_mysell);
		ll_changepw = (LinearLayout) v.findViewById(R.id.ll_changepw);
		ll_myinfo = (LinearLayout) v.findViewById(R.id.ll_myinfo);
		ll_help = (LinearLayout) v.findViewById(R.id.ll_help);

		ll_update = (LinearLayout) v.findViewById(R.id.ll_update);
		ll_feedback = (LinearLayout) v.findViewById(R.id.ll_feedback);
		ll_cleancache = (LinearLayout) v.findViewById(R.id.ll_cleancache);

		img_mysell = (ImageView) v.findViewById(R.id.img_mysell);
		img_shop = (ImageView) v.findViewById(R.id.img_shop);
		img_sales = (ImageView) v.findViewById(R.id.img_sales);
		img_information = (ImageView) v.findViewById(R.id.img_information);
		img_set = (ImageView) v.findViewById(R.id.img_set);
		img_logout = (ImageView) v.findViewById(R.id.img_logout);
		img_order = (ImageView) v.findViewById(R.id.img_order);

		// Only the rows are wired here. The avatar gets the listener later, in the login branch
		// below and again in refreshShopInfo.
		ll_mysell.setOnClickListener(clickListener);
		ll_changepw.setOnClickListener(clickListener);
		ll_myinfo.setOnClickListener(clickListener);
		ll_help.setOnClickListener(clickListener);

		ll_cleancache.setOnClickListener(clickListener);
		ll_update.setOnClickListener(clickListener);
		ll_feedback.setOnClickListener(clickListener);

		ll_logout = (LinearLayout) v.findViewById(R.id.ll_logout);
		ll_logout.setOnClickListener(clickListener);

		ll_exit = (LinearLayout) v.findViewById(R.id.ll_exit);
		ll_exit.setOnClickListener(clickListener);

		// The header name and each row label get the same font from the app's assets.
		FontManager.setFont(tv_shop, context,
				"fonts/zhunyuan.ttf");
		FontManager.setFont(
				(TextView) v.findViewById(R.id.menu_sliding_help), context,
				"fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) v.findViewById(R.id.menu_sliding_myprofile),
				context, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) v.findViewById(R.id.menu_sliding_feed),
				context, "fonts/zhunyuan.ttf");
		FontManager.setFont(
				(TextView) v.findViewById(R.id.menu_sliding_changepassword),
				context, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) v.findViewById(R.id.menu_sliding_update),
				context, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) v.findViewById(R.id.menu_sliding_clear),
				context, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) v.findViewById(R.id.tv_logout),
				context, "fonts/zhunyuan.ttf");

		// Header filling is wrapped as a whole. A missing preference or JSON key throws, and the
		// remaining header steps are skipped: for example, a missing "levelNo" leaves the default
		// level icon and loads no avatar.
		try {
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();

			if (LoginLogoutAction.isLoginSuccess()) {
				SALES_JSON = new JSONObject(
						sharedPreferencesHelper
								.getStringValue("sales_json"));
				SHOP_JSON = new JSONObject(
						sharedPreferencesHelper
								.getStringValue("myshop"));
				System.out.println("menu SALES_JSON="+SALES_JSON);
				System.out.println("menu SHOP_JSON="+SHOP_JSON);
				tv_shop.setText(SHOP_JSON.getString("nickName"));
				String level = SHOP_JSON.getString("levelNo");
				// Levels are compared as strings, so only "1" to "4" get their own icon. Any other
				// value, such as "0", "5" or "01", shows ic_menu_level0.
				if (level.equals("1")) {
					img_level.setBackgroundResource(R.drawable.ic_menu_level1);
				} else if (level.equals("2")) {
					img_level.setBackgroundResource(R.drawable.ic_menu_level2);
				} else if (level.equals("3")) {
					img_level.setBackgroundResource(R.drawable.ic_menu_level3);
				} else if (level.equals("4")) {
					img_level.setBackgroundResource(R.drawable.ic_menu_level4);
				}else
				{
					img_level.setBackgroundResource(R.drawable.ic_menu_level0);
				}
				// The image loader fetches the logo path asynchronously into the round avatar
				// view, using the app-wide display options.
				imageLoader.displayImage(
						SHOP_JSON.getString("storeMasterLogoPath"),
						img_titleshop, options);
				img_titleshop.setOnClickListener(clickListener);
				tv_shop.setText(SHOP_JSON.getString("nickName"));
			} else {
				tv_shop.setText(R.string.common_pls_login);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Looked up after the try block, so a failure while parsing the header JSON cannot leave
		// the theme toggle unwired.
		tv_menu_theme1 = (TextView)v.findViewById(R.id.tv_menu_theme1);
		tv_menu_theme2 = (TextView)v.findViewById(R.id.tv_menu_theme2);
		tv_menu_theme1.setVisibility(View.VISIBLE);
		tv_menu_theme2.setVisibility(View.GONE);
		cb_menu_theme = (CheckBox)v.findViewById(R.id.cb_menu_theme);
		cb_menu_theme.setOnClickListener(clickListener);

		// The menu view must be set before refreshShopInfo runs. That call also handles the
		// logged-out header: default avatar, avatar listener and the login prompt text.
		menuLeft.setMenu(v);
		refreshShopInfo();
	}
	
	//清空缓存中的图片
	private void clearImageFile() {

		// 获取image的文件的根目录;
		File file = new File(Contents.imagepath);
		// 删除该目录下的所有子文件
		deleteFile(file);
	}
	
	/**
	 * Walks the tree depth-first and deletes regular files only; every directory, including the
	 * root, is left in place. A path that does not exist is a no-op.
	 */
	public void deleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				//如果是文件,删除
				file.delete();
			}else if(file.isDirectory()){
				//如果是目录,递归遍历
				File[] childFile = file.listFiles();
				// listFiles returns null when the directory cannot be read, and that subtree is
				// then skipped.
				if (childFile == null) {
					return;
				}
				for(File f : childFile){
					deleteFile(f);
				}
			}
		}
	}

	/**
	 * Runs only when logged in, and updates just the avatar and nickname; the level icon set by
	 * the constructor is not touched.
	 */
	public void refresh(Activity activity) {
		if (LoginLogoutAction.isLoginSuccess()) {
			try {
				sharedPreferencesHelper = SharedPreferencesHelper
						.getInstance(activity);
				DisplayImageOptions options = UILApplication.setOptions();
				ImageLoader imageLoader = ImageLoader.getInstance();
				SHOP_JSON = new JSONObject(
						sharedPreferencesHelper
								.getStringValue("myshop"));
				imageLoader.displayImage(
						SHOP_JSON.getString("storeMasterLogoPath"),
						img_titleshop, options);
				tv_shop.setText(SHOP_JSON.getString("nickName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the profit of the "monthSummary" entry whose month matches MUtil.getStringMonth(), and
	 * stops at the first match. If nothing matches or parsing fails, tv_profit keeps its text.
	 */
	private void setNowProfit() {
		try {
			JSONArray ja = new JSONArray(SALES_JSON.getString("monthSummary"));
			String now = MUtil.getStringMonth();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject j = ja.getJSONObject(i);
				String month = j.getString("month");
				// Pads a one-digit month after a five-character year prefix. For example, "2015-3"
				// has length 6, so it becomes "2015-" + "0" + "3" = "2015-03".
				if (month.length() < 7) {
					month = month.substring(0, 5) + "0"
							+ month.substring(5);
				}
				if (now != null && now.equals(month)) {
					tv_profit.setText(j.getString("monthProfit"));
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-reads the shop info before the animated open, so the header reflects the latest saved
	 * profile.
	 */
	public void showMenu() {
		refreshShopInfo();
		menuLeft.showMenu(true);
	}

	public void hideMenu() {
	}

	/**
	 * Draws a filled rounded rectangle as a mask, then draws the source bitmap with SRC_IN so only
	 * pixels inside the mask survive. The paint colour matters only as opaque coverage.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The integer division happens before the conversion to float. For a 100×100 bitmap the
		// radius is 50 and the result is a circle; for a width of 101 it is also 50.
		final float roundPx = bitmap.getWidth() / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public boolean isMenuShowing() {
		return menuLeft.isMenuShowing();
	}

	/**
	 * Clears view backgrounds and empties the drawer when the host activity ends. Any exception
	 * part-way through stops the remaining steps silently, and the finally block still requests a
	 * collection.
	 */
	public void onDestroy() {
		try {
			destroyView(ll_titleshop);
			destroyView(img_titleshop);
			destroyView(img_level);
			destroyView(img_mysell);
			destroyView(img_shop);
			destroyView(img_sales);
			destroyView(img_order);
			destroyView(img_information);
			destroyView(img_set);
			destroyView(img_logout);
			destroyView(cb_menu_theme);

			// After this the inflated menu view is released, and the drawer has no children left.
			v.destroyDrawingCache();
			v = null;
			menuLeft.destroyDrawingCache();
			menuLeft.removeAllViews();
			menuLeft.removeAllViewsInLayout();
			menuLeft.invalidate();
			menuLeft.setDrawingCacheEnabled(false);
		} catch (Exception ex) {

		} finally {
			System.gc();
		}
	}

	/**
	 * Acts only on views that have a background. It detaches the drawable's callback first, so the
	 * drawable no longer refers back to the view, and then removes the background.
	 */
	private void destroyView(View v) {
		if (v != null) {
			try {
				Drawable d = v.getBackground();
				if (d != null) {
					d.setCallback(null);
					v.destroyDrawingCache();
					v.setBackgroundDrawable(null);
					v.setBackgroundResource(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static MenuLeft getInstance() {
		return instance;
	}

	/**
	 * When logged in, it reloads "myshop" and shows its logo and nickname. When logged out, it
	 * loads the built-in drawable URI through the same image loader and shows the login prompt. In
	 * both cases the avatar gets the click listener.
	 */
	public void refreshShopInfo() {
		String imageUri = "drawable://2130837859";
		try {
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (LoginLogoutAction.isLoginSuccess()) {
				SHOP_JSON = new JSONObject(
						sharedPreferencesHelper
								.getStringValue("myshop"));
				imageLoader.displayImage(
						SHOP_JSON.getString("storeMasterLogoPath"),
						img_titleshop, options);
				img_titleshop.setOnClickListener(clickListener);
				tv_shop.setText(SHOP_JSON.getString("nickName"));
			}else
			{
				imageLoader.displayImage(imageUri, img_titleshop,
						options);
				img_titleshop.setOnClickListener(clickListener);
				tv_shop.setText(context.getText(R.string.common_pls_login));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
