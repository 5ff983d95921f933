/*
 * Shows the user's profile page: it fills a name, an avatar and one of two shop rows from a
 * "myshop" JSON string kept in SharedPreferencesHelper, and turns taps into analytics events and
 * activity launches. onCreateView binds the views, and setUserVisibleHint calls initValue each
 * time the page becomes visible; initValue and refreshValue read the bound view fields, so they
 * rely on initView having run. Every tap except open-shop first needs a logged-in user. The
 * open-shop tap starts CanOpenStoreTask, whose messages come back to the shared handler; the
 * handler closes the progress dialog and either opens OpenShopActivity or shows the server's
 * message.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.CanOpenStoreTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.widget.CircleImageViewNew;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 *
 */
@SuppressLint("InflateParams")
public class MyInfoFragment extends BaseFragment {
	private static final String TAG = "MyInfoFragment";
	/**
	 * Holds whether the last visibility hint was true, so destroyValue runs only when the page
	 * goes from visible to hidden, not on every false hint.
	 */
	private boolean TAG_VISIBLE = false;
	private CircleImageViewNew iv_header;
	private TextView tv_shopname;
	private ImageView iv_setting;
	private TextView tv_not_paid, tv_order_paid, tv_order_ship,
			tv_order_close, tv_order_return;
	private RelativeLayout rl_my_all_order, rl_manage_address,
			rl_my_favourite, rl_my_shop, rl_open_shop;
	private TextView tv_my_favourite_num;
	private SharedPreferencesHelper helper;
	/**
	 * Starts as 1, the same value as CUSTOMER, until a stored shop JSON supplies storeMasterType.
	 */
	private int storeMasterType = 1;
	private final int STORE_MASTER = 0, CUSTOMER = 1;
	/**
	 * Non-null while a store check is running; runCanOpenStoreTask uses it as a guard, so repeated
	 * taps start only one task.
	 */
	private CanOpenStoreTask canOpenStoreTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// mContext is set here from the host Activity and is used by every later method, including
		// the cast in changeFonts.
		mContext = getActivity();
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		View view = inflater.inflate(R.layout.fragment_myinfo, null);

		initView(view);
		changeFonts(view);
		return view;
	}

	private void changeFonts(View v) {
		FontManager.changeFonts((ViewGroup) v, (Activity) mContext,
				"fonts/xiyuan.ttf");
	}

	/**
	 * A true hint calls initValue every time, even if the page was already visible; a false hint
	 * calls destroyValue only after a visible state.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			TAG_VISIBLE = true;
			initValue();
		} else {
			if (TAG_VISIBLE) {
				TAG_VISIBLE = false;
				destroyValue();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * If "myshop" is absent, getStringValue gives null and the views keep their current state. A
	 * missing JSON field throws, and the exception is logged, so the steps after it are skipped.
	 * For example, with nickName present but no storeMasterLogoPath, the name shows but the avatar
	 * and the row visibility stay unchanged.
	 */
	private void initValue() {
		try {
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			String shopString = helper.getStringValue("myshop");
			if (shopString != null) {
				JSONObject shopJson = new JSONObject(shopString);
				tv_shopname.setVisibility(View.VISIBLE);
				tv_shopname.setText(shopJson.getString("nickName"));
				String headerUrl = shopJson.getString("storeMasterLogoPath");
				Log.i("", "=====headerUrl: " + headerUrl);
				imageLoader.displayImage(headerUrl, iv_header, options);
				storeMasterType = shopJson.getInt("storeMasterType");
				// With storeMasterType 0 the my-shop row shows and the open-shop row hides; any
				// other value, such as 1, does the reverse.
				if (storeMasterType == STORE_MASTER) {
					rl_my_shop.setVisibility(View.VISIBLE);
					rl_open_shop.setVisibility(View.GONE);
				} else {
					rl_my_shop.setVisibility(View.GONE);
					rl_open_shop.setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Unlike initValue, this checks login first. When logged out it puts the launcher icon back as
	 * the avatar and hides the name, but leaves the two shop rows as they were.
	 */
	public void refreshValue() {
		try {
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (LoginLogoutAction.isLoginSuccess()) {
				String shopString = SharedPreferencesHelper.getInstance(mContext)
						.getStringValue("myshop");
				JSONObject shopJson = new JSONObject(shopString);
				tv_shopname.setVisibility(View.VISIBLE);
				tv_shopname.setText(shopJson.getString("nickName"));
				String headerUrl = shopJson.getString("storeMasterLogoPath");
				imageLoader.displayImage(headerUrl, iv_header, options);
				storeMasterType = shopJson.getInt("storeMasterType");
				if (storeMasterType == STORE_MASTER) {
					rl_my_shop.setVisibility(View.VISIBLE);
					rl_open_shop.setVisibility(View.GONE);
				} else {
					rl_my_shop.setVisibility(View.GONE);
					rl_open_shop.setVisibility(View.VISIBLE);
				}
			} else {
				iv_header.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
				tv_shopname.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	private void destroyValue() {

	}

	/**
	 * Every clickable view gets the same clickListener, which branches on the view id;
	 * tv_my_favourite_num is bound but has no listener.
	 */
	private void initView(View view) {
		iv_header = (CircleImageViewNew) view.findViewById(R.id.iv_header);
		tv_shopname = (TextView) view.findViewById(R.id.tv_shopname);
		iv_setting = (ImageView) view.findViewById(R.id.iv_setting);
		iv_setting.setOnClickListener(clickListener);
		tv_not_paid = (TextView) view.findViewById(R.id.tv_not_paid);
		tv_not_paid.setOnClickListener(clickListener);
		tv_order_paid = (TextView) view.findViewById(R.id.tv_order_paid);
		tv_order_paid.setOnClickListener(clickListener);
		tv_order_ship = (TextView) view.findViewById(R.id.tv_order_ship);
		tv_order_ship.setOnClickListener(clickListener);
		tv_order_close = (TextView) view.findViewById(R.id.tv_order_close);
		tv_order_close.setOnClickListener(clickListener);
		tv_order_return = (TextView) view.findViewById(R.id.tv_order_return);
		tv_order_return.setOnClickListener(clickListener);
		rl_my_all_order = (RelativeLayout) view
				.findViewById(R.id.rl_my_all_order);
		rl_my_all_order.setOnClickListener(clickListener);
		rl_manage_address = (RelativeLayout) view
				.findViewById(R.id.rl_manage_address);
		rl_manage_address.setOnClickListener(clickListener);
		rl_my_favourite = (RelativeLayout) view
				.findViewById(R.id.rl_my_favourite);
		rl_my_favourite.setOnClickListener(clickListener);
		rl_my_shop = (RelativeLayout) view.findViewById(R.id.rl_my_shop);
		rl_my_shop.setOnClickListener(clickListener);
		rl_open_shop = (RelativeLayout) view.findViewById(R.id.rl_open_shop);
		rl_open_shop.setOnClickListener(clickListener);

		tv_my_favourite_num = (TextView) view
				.findViewById(R.id.tv_my_favourite_num);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Login gate: any tap other than open-shop by a logged-out user shows the login dialog
			// and ends the click there.
			if (v.getId() != R.id.rl_open_shop) {
				if (!LoginLogoutAction.isLoginSuccess()) {
					LoginLogoutAction.showLoginDialog(mContext);
					return;
				}
			}
			switch (v.getId()) {
				case R.id.iv_setting:
					inserCodeOnClick("我的", "设置头像和昵称");
					Intent intent = new Intent(mContext, SettingsActivity.class);
					startActivity(intent);
					break;
				case R.id.tv_not_paid:
				// The not-paid label and the all-orders row share one case and both open ActMyBuy
				// at position 0; the other order labels pass positions 1 to 4.
				case R.id.rl_my_all_order:
					inserCodeOnClick("我的", "订单—未支付");
					Intent all_order = new Intent(mContext, ActMyBuy.class);
					all_order.putExtra("position", 0);
					startActivity(all_order);
					break;
				case R.id.tv_order_paid:
					inserCodeOnClick("我的", "订单—待发货");
					Intent paid_order = new Intent(mContext, ActMyBuy.class);
					paid_order.putExtra("position", 1);
					startActivity(paid_order);
					break;
				case R.id.tv_order_ship:
					inserCodeOnClick("我的", "订单—待收货");
					Intent ship_order = new Intent(mContext, ActMyBuy.class);
					ship_order.putExtra("position", 2);
					startActivity(ship_order);
					break;
				case R.id.tv_order_close:
					inserCodeOnClick("我的", "订单—已完成");
					Intent close_order = new Intent(mContext, ActMyBuy.class);
					close_order.putExtra("position", 3);
					startActivity(close_order);
					break;
				case R.id.tv_order_return:
					inserCodeOnClick("我的", "订单—退款");
					Intent return_order = new Intent(mContext, ActMyBuy.class);
					return_order.putExtra("position", 4);
					startActivity(return_order);
					break;
				case R.id.rl_manage_address:
					inserCodeOnClick("我的", "收货地址");
					Intent addressIntent = new Intent(mContext, ManageAddressActivity.class);
					startActivity(addressIntent);
					break;
				case R.id.rl_my_favourite:
					inserCodeOnClick("我的", "收藏店铺");
					Intent myFavouriteIntent = new Intent(mContext, MyFavouriteActivity.class);
					startActivity(myFavouriteIntent);
					break;
				case R.id.rl_my_shop:
					inserCodeOnClick("我的", "进入我的店铺");
					Intent intentMyShop = new Intent(mContext, ManageShopActivity.class);
					startActivity(intentMyShop);
					break;
				case R.id.rl_open_shop:
					inserCodeOnClick("我的", "开店");
					// Open-shop does not start an activity directly; the decision waits for the
					// task's reply in handler.
					runCanOpenStoreTask();

					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * The customer identity is set before the click event is recorded, so the event carries it:
	 * null when logged out, otherwise the stored username.
	 */
	private void inserCodeOnClick(String title, String decrip) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper
					.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	@Override
	public void onPause() {
		// onPause ends the StatService page under the same name that onResume starts it with, so
		// the two calls pair up.
		StatService.onPageEnd(mContext, "我的");
		super.onPause();
	}

	/**
	 * Sets the customer identity the same way as inserCodeOnClick, then records a page-loading
	 * event instead of a click.
	 */
	private void insertCodeLoading(String str) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper
					.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(str);
	}

	@Override
	public void onResume() {
		StatService.onPageStart(mContext, "我的");
		super.onResume();
	}

	private void runCanOpenStoreTask() {

		// The progress dialog and the task share handler, so the task's replies and the dialog
		// both report back to it; the task runs with an empty argument array.
		if (canOpenStoreTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			canOpenStoreTask = new CanOpenStoreTask(mContext, handler);
			String[] par = {};
			canOpenStoreTask.execute(par);
		}
	}

	/**
	 * Cancels the running task and clears the field, so the next open-shop tap can start a new
	 * one.
	 */
	private void stopAllTask() {
		if (canOpenStoreTask != null) {
			canOpenStoreTask.cancel(true);
			canOpenStoreTask = null;
		}
	}

	/**
	 * msg.obj is parsed as JSON only when present. Messages 0 and 155 both stop the task. Message
	 * 434 closes the dialog, clears the task field and then checks ResultCode. If msg.obj fails to
	 * parse, the exception is printed and no case runs, so even message 0 leaves the task field
	 * set.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				if (msg.obj != null) {
					json = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
					case 0:
						stopAllTask();
						break;
					case 155:
						stopAllTask();
						break;
					case 434:
						ProgressDialogOperate.dismissProgressDialog();
						canOpenStoreTask = null;
						// A ResultCode of exactly "1000" opens OpenShopActivity; any other code
						// shows the JSON's Message text in a short toast.
						if (json.getString("ResultCode").equals("1000")) {
							Intent intentOpenShop = new Intent(mContext, OpenShopActivity.class);
							startActivity(intentOpenShop);
						}else {
							Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		};
	};

}
