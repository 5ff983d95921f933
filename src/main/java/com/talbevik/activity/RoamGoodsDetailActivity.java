/*
 * Shows one product's details in a read-only roaming mode and lets the user share it. onCreate
 * binds the views, then starts GetProductByIdTask, which reports back through the handler by
 * message code. On success, handleGetProductInfo fills the header texts, the gift list, the
 * seven-day badge and the image pager with its dot indicators, and keeps the product JSON for
 * sharing. Buy, cart and praise taps only open a dialog whose confirm button leads to
 * LoginActivity. Running tasks are cancelled and pending messages dropped in onDestroy, so no late
 * result reaches the destroyed views.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.demo.ShareContentCustomizeDemo;
import com.talbevik.onekeyshare.MySharePlatformView;
import com.talbevik.onekeyshare.OnekeyShare;
import com.talbevik.task.AddPraiseTask;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetProductByIdTask;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.MyViewPager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoamGoodsDetailActivity extends FragmentActivity implements
		View.OnClickListener {

	private LinearLayout ll_goodpraise;
	private ImageView iv_add, iv_praise; private View iv_share, iv_tocart;
	private ImageView img_seven_deal;
	private TextView tv_seven_deal, tv_top_title, tv_header_oldprice,
			tv_header_price, tv_header_stock, tv_header_sold,
			tv_header_praisnum;
	private TextView tv_gift, tv_header_title;
	private LinearLayout ll_back;
	private MyViewPager viewPager;
	private LinearLayout viewGroup;
	private ImageView[] imageViews;
	private List<String> imglist;
	private String id, storeId;
	private ImageView imageView;
	private JSONObject mJsonObject;
	private AddProductsTask addProductsTask = null;
	private AddPraiseTask addPraiseTask;
	private boolean addPraiseSuc = false;
	private Button btn_buy, btn_cart;
	private Boolean isHotSale = false;
	private boolean addGood = false;
	private boolean addGoodRet = false;
	private Context mContext;
	private GuidePageChangeListener guidePageChangeListener;
	private SharedPreferencesHelper sharedPreferencesHelper;
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		mContext = this;
		// getExtras() is read without a null check, so this screen expects to be started with
		// extras.
		isHotSale = getIntent().getExtras().getBoolean("isHotSale", false);
		activityId=getIntent().getIntExtra("activityId", 0);
		initview();
		getStoreID();
		// A missing id becomes an empty string, so the task always receives a non-null first
		// parameter.
		id = getIntent().getExtras().getString("id");
		if (id == null) {
			id = "";
		}
		runGetProductByIdTask();
	}

	@Override
	protected void onDestroy() {
		// Tasks are cancelled before the handler's queue is cleared, so a cancelled task cannot
		// post a new message after the cleanup.
		stopAllTask();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void runGetProductByIdTask() {
		// The task posts its result to the handler; that message clears this field again (codes
		// 122 and 123).
		mGetProductByIdTask = new GetProductByIdTask(mContext, handler);
		String[] params = new String[] { id, "0", null, null };
		mGetProductByIdTask.execute(params);
	}

	/**
	 * Each task is cancelled with interruption and its field set to null, so repeated calls, such
	 * as from the handler and then onDestroy, skip tasks already stopped.
	 */
	protected void stopAllTask() {
		if (mGetProductByIdTask != null) {
			mGetProductByIdTask.cancel(true);
			mGetProductByIdTask = null;
		}
		if (addPraiseTask != null) {
			addPraiseTask.cancel(true);
			addPraiseTask = null;
		}

		if (addProductsTask != null) {
			addProductsTask.cancel(true);
			addProductsTask = null;
		}
	}

	/**
	 * Pages are built from imglist, which is created in handleGetProductInfo before this adapter
	 * is attached, so getCount never runs while imglist is null.
	 */
	private FragmentStatePagerAdapter fragmentPagerAdp = new FragmentStatePagerAdapter(
			getSupportFragmentManager()) {
		@Override
		public int getCount() {
			return imglist.size();
		}

		@Override
		public Fragment getItem(int position) {
			return EnlargeFragment.newInstance(imglist.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every page whenever the
			// adapter's data set changes, instead of keeping cached fragments.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			container.removeView(viewPager);
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first closes any progress dialog, whatever its code.
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					// The payload is parsed as JSON, and when its Data field is not the string
					// "null" the object is replaced by the parsed Data. For example,
					// {"Data":"{\"ProductName\":\"X\"}"} yields {"ProductName":"X"}.
					jsonObject = new JSONObject(msg.obj.toString());
					if (!jsonObject.getString("Data").equals("null"))
						jsonObject = new JSONObject(jsonObject
								.getString("Data"));
				}

				switch (msg.what) {
				case 0:// 通信超时
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				// Only this code goes on to fill the screen, and it passes the unwrapped Data
				// object.
				case 122:
					mGetProductByIdTask = null;
					handleGetProductInfo(jsonObject);
					break;
				case 123:
					mGetProductByIdTask = null;
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					break;
				case 155:
					stopAllTask();
					break;
				// The raw payload is parsed again here, because the top-level Message field is
				// lost once jsonObject has been replaced by its Data.
				case 214:
					addPraiseTask = null;
					JSONObject j = new JSONObject(msg.obj.toString());
					Toast.makeText(mContext, j.getString("Message"),
							Toast.LENGTH_SHORT).show();

					break;

				default:
					break;
				}
			} catch (JSONException e) {
				// A payload that is not valid JSON, or that lacks a required key, stops every
				// running task.
				stopAllTask();
				e.printStackTrace();
			}
		}
	};

	GetProductByIdTask mGetProductByIdTask;

	/**
	 * Any missing key throws JSONException, which is caught and printed at the end. Views set
	 * before the failing key keep their new values, and the image pager is left unbuilt.
	 */
	private void handleGetProductInfo(JSONObject jsonObject) {
		try {
			mJsonObject = jsonObject;
			tv_header_title.setText(jsonObject.getString("ProductName"));

			// The market price is shown after the old-price label, with a strikethrough from index
			// 4 to the end. The first four characters of the combined text stay unstruck.
			SpannableString ss = new SpannableString(
					getString(R.string.GoodsDetailActivity_oldprice)
							+ jsonObject.getString("MarketPrice"));
			ss.setSpan(new StrikethroughSpan(), 4, ss.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_header_oldprice.setText(ss);
			String praisnum = jsonObject.getString("Superb");
			// The praise icon depends on whether the Superb count is the exact string "0"; any
			// other string, including "00", shows the filled icon.
			if (praisnum.equals("0")) {
				iv_praise.setBackgroundResource(R.drawable.ic_wish_praise);
			} else {
				iv_praise.setBackgroundResource(R.drawable.img_praise);

			}
			tv_header_praisnum.setText(jsonObject.getString("Superb"));
			tv_header_price.setText(getString(R.string.common_money_unit)
					+ jsonObject.getString("SellPrice"));
			tv_header_stock.setText(getString(R.string.GoodsDetailActivity_stock)
					+ jsonObject.getString("Stock"));
			tv_header_sold.setText(getString(R.string.GoodsDetailActivity_sales)
					+ jsonObject.getString("Sales"));
			JSONArray GiftJsonArray = jsonObject.getJSONArray("Gifts");
			if (GiftJsonArray.length() > 0) {
				tv_gift.setVisibility(View.VISIBLE);
				// Gift names are joined with a newline plus tabs. Two gifts A and B give the gift
				// label + "A\n\t\t\t\t\tB", with no separator after the last name.
				StringBuilder giftString = new StringBuilder();
				giftString.append(getString(R.string.GoodsDetailActivity_gift));
				for (int i = 0; i < GiftJsonArray.length(); i++) {
					JSONObject giftJsonObject = GiftJsonArray.getJSONObject(i);
					giftString.append(giftJsonObject.get("ProductName"));

					if (i != GiftJsonArray.length() - 1) {
						giftString.append("\n\t\t\t\t\t");
					}
				}
				tv_gift.setText(giftString.toString());
			} else {
				tv_gift.setVisibility(View.GONE);
			}
			// Any non-zero ReturnMoney7day shows both the seven-day icon and its text; zero hides
			// both.
			int returnMoney7day = jsonObject.getInt("ReturnMoney7day");
			if (returnMoney7day == 0) {
				img_seven_deal.setVisibility(View.GONE);
				tv_seven_deal.setVisibility(View.GONE);
			} else {
				img_seven_deal.setVisibility(View.VISIBLE);
				tv_seven_deal.setVisibility(View.VISIBLE);

			}

			JSONArray path = jsonObject.getJSONArray("Albums");
			int isAdded = jsonObject.getInt("IsAdded");
			// 热销 不显示购物车按钮
			if (isHotSale) {
				iv_tocart.setVisibility(View.INVISIBLE);
				btn_cart.setVisibility(View.INVISIBLE);
			} else {
				if (isAdded == 0) {
					iv_share.setVisibility(View.VISIBLE);
					iv_add.setVisibility(View.GONE);
					addGood = true;

					iv_tocart.setVisibility(View.VISIBLE);
					btn_cart.setVisibility(View.VISIBLE);
				} else {
					iv_share.setVisibility(View.VISIBLE);
					iv_add.setVisibility(View.GONE);
					addGood = true;

					iv_tocart.setVisibility(View.VISIBLE);
					btn_cart.setVisibility(View.VISIBLE);
				}
			}

			if (imglist == null) {
				imglist = new ArrayList<String>();
			}

			// 初始化商品图片
			for (int i = 0; i < path.length(); i++) {
				String filepath = (String) path.getJSONObject(i).getString(
						"original_path");
				imglist.add(filepath);
			}
			// The adapter is attached only after the image list is filled, so the first layout
			// already sees every page.
			viewPager.setAdapter(fragmentPagerAdp);
			int mpage = path.length();
			imageViews = new ImageView[mpage];

			// Each indicator dot is 12 by 12 pixels with 5 pixels of space on either side. All
			// dots share one LayoutParams instance.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					12, 12);
			layoutParams.setMargins(5, 0, 5, 0);
			for (int i = 0; i < mpage; i++) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(layoutParams);
				imageViews[i] = imageView;
				// Dot 0 gets no background here because onPageSelected(0) below sets it to the
				// selected drawable.
				if (i != 0) {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_indicator);
				}
				viewGroup.addView(imageViews[i]);
			}
			guidePageChangeListener = new GuidePageChangeListener(imageViews);
			viewPager.setOnPageChangeListener(guidePageChangeListener);
			// The listener is not called for the initial page, so it is invoked by hand to mark
			// the first dot. With three albums, dot 0 shows page_indicator_sel and dots 1 and 2
			// show page_indicator.
			guidePageChangeListener.onPageSelected(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initview() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getString(R.string.myshop_product_info));

		ll_goodpraise = (LinearLayout) findViewById(R.id.ll_goodpraise);
		ll_goodpraise.setOnClickListener(this);
		btn_buy = (Button) findViewById(R.id.btn_buy);
		btn_buy.setOnClickListener(this);
		btn_cart = (Button) findViewById(R.id.btn_cart);
		btn_cart.setOnClickListener(this);
		iv_praise = (ImageView) findViewById(R.id.iv_praise);
		img_seven_deal = (ImageView) findViewById(R.id.img_seven_deal);
		tv_seven_deal = (TextView) findViewById(R.id.tv_seven_deal);
		tv_header_title = (TextView) findViewById(R.id.tv_product_name);
		tv_header_praisnum = (TextView) findViewById(R.id.tv_header_praisnum);
		tv_header_price = (TextView) findViewById(R.id.tv_header_price);
		tv_header_oldprice = (TextView) findViewById(R.id.tv_header_oldprice);
		tv_header_stock = (TextView) findViewById(R.id.tv_header_stock);
		tv_header_sold = (TextView) findViewById(R.id.tv_header_sold);
		tv_gift = (TextView) findViewById(R.id.tv_gift);
		// Titles, price, stock and sales use one font file, while the gift, free-shipping and
		// seven-day texts use another.
		FontManager.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_header_praisnum, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_header_price, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_header_oldprice, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_header_stock, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_header_sold, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_header_title, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_gift, mContext, "fonts/xiyuan.ttf");
		TextView tv_message = (TextView) findViewById(R.id.tv_freeshipping);
		FontManager.setFont(tv_message, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_seven_deal, mContext, "fonts/xiyuan.ttf");

		viewPager = (MyViewPager) findViewById(R.id.vp_gooddetail);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);

		iv_share = findViewById(R.id.ll_share);
		// Sharing is shown from the start; handleGetProductInfo only keeps it visible.
		iv_share.setVisibility(View.VISIBLE);
		iv_share.setOnClickListener(this);
		iv_tocart = findViewById(R.id.ll_cart);
		iv_tocart.setOnClickListener(this);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_add.setVisibility(View.GONE);

	}

	@Override
	public void onBackPressed() {

		// The result depends on how the page was opened. Coming from the shop with a successful
		// praise, the shop list is flagged for refresh and no result is set. After a product load
		// that set addGood, the id is returned only if addGoodRet is true. Otherwise an empty
		// RESULT_OK is returned.
		if (getIntent().getBooleanExtra("isFromMyShop", false)
				&& this.addPraiseSuc) {
			MyShopFragment.setRefreshGoods();
			this.addPraiseSuc = false;
		} else if (addGood) {
			if (this.addGoodRet) {
				Intent intent = new Intent();
				intent.putExtra("add_goods_id", this.id);
				setResult(RESULT_OK, intent);
			}
		} else {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// The same branches as onBackPressed are followed here, but with the extra key
			// "FromMyShop", and finish() is called directly.
			if (getIntent().getBooleanExtra("FromMyShop", false)
					&& this.addPraiseSuc) {
				MyShopFragment.setRefreshGoods();
				this.addPraiseSuc = false;
			} else if (addGood) {
				if (this.addGoodRet) {
					Intent intent = new Intent();
					intent.putExtra("add_goods_id", this.id);
					setResult(RESULT_OK, intent);
				}
			} else {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			}
			this.finish();
			break;
		case R.id.btn_buy:
		case R.id.btn_cart:
			// Buying, the cart and praising are not carried out on this page; each one only shows
			// a tip that offers login.
			showTip(R.string.goods_detail_roam);
			break;
		case R.id.ll_share:
			onShareGoods();
			break;
		case R.id.ll_cart:
			showTip(R.string.goods_detail_roam);
			break;
		case R.id.ll_goodpraise:
			showTip(R.string.goods_praise_roam);
			break;
		default:
			break;
		}
	}

	private void showTip(int tipcontent) {
		// The dialog is final so that both button listeners can close it. Confirm dismisses it and
		// starts LoginActivity; cancel just cancels it.
		final CommonTipDialog mDialog = new CommonTipDialog(mContext);
		mDialog.setPositiveBtnStr(mContext.getString(R.string.dialog_ok_roam));
		mDialog.setNegativeBtnStr(mContext
				.getString(R.string.dialog_cancel_roam));
		mDialog.setContainHeadVisi(View.GONE);
		mDialog.setOneContentViewVisi(View.VISIBLE);
		mDialog.setOneContentViewText(mContext.getString(tipcontent));

		mDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent(RoamGoodsDetailActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		});
		mDialog.setNegativeBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		mDialog.show();
	}

	private int activityId;

	/** 分享商品到各个平台 */
	private void onShareGoods() {
		try {
			// mJsonObject is set only once a product load succeeds. A tap before that throws a
			// NullPointerException, which the broad catch below prints, and no share panel opens.
			String retult = mJsonObject.getString("Rebates");
			String id = mJsonObject.getString("Id");
			String body = mJsonObject.getString("ProductName");
			String product_img = mJsonObject.getString("Image_300_300");
			String product_url = mJsonObject.getString("PreviewUrl");
			String sellprice = mJsonObject.getString("SellPrice");

			MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {
				@Override
				public void onClick(int itembtn) {
				}
			};
			// The store id read from preferences in getStoreID is overwritten here with a fixed
			// value before it is passed to the share panel.
			this.storeId="137";
			// The share title is the product name, a price label and the sell price. Flag true
			// makes the share text the fixed share message plus the preview URL, and no integral
			// is passed.
			OnekeyShare oks = setshareParam(body + " "
					+ getString(R.string.MyShopActivity_price) + sellprice,
					product_img, product_url, shareDialogOnClickListener, true,
					this.storeId, id, retult, null);
			oks.setTvShareTitle(getString(R.string.MyShopActivity_share_to));
			setShareFrameBtnVisibility(oks, false, false, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The four flags are applied before show(), so the panel opens with the chosen buttons already
	 * hidden; this page passes false for all four.
	 */
	public void setShareFrameBtnVisibility(OnekeyShare oks,
			boolean isBtnCopyInfoHidden, boolean isBtnPreHidden,
			boolean isBtnEditHidden, boolean isBtnDelHidden) {
		oks.setBtnCopyInfoHidden(isBtnCopyInfoHidden);
		oks.setBtnPreHidden(isBtnPreHidden);
		oks.setBtnEditHidden(isBtnEditHidden);
		oks.setBtnDelHidden(isBtnDelHidden);
		oks.show(mContext);
	}

	/**
	 * Both values are read once in onCreate; storeId is later replaced in onShareGoods.
	 */
	private void getStoreID() {
		sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(mContext);
		this.storeId = sharedPreferencesHelper.getStringValue("storeid");
		this.mobile = sharedPreferencesHelper.getStringValue(" username");
	}

	/** 设置分享参数 */
	public OnekeyShare setshareParam(String info, String img, String url,
			MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener, boolean flag,
			String sid, String pid, String rebates, String integ) {
		// The object is only configured here; setShareFrameBtnVisibility calls show().
		OnekeyShare oks = new OnekeyShare();
		oks.setMyShopActvity(mContext);
		oks.setShareDialogOnClickListener(shareDialogOnClickListener);
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher,
				getResources().getString(R.string.app_name));
		// title标题
		oks.setTitle(info);
		// titleUrl跳转链接
		oks.setTitleUrl(url);
		// text分享文本
		if (flag) {
			oks.setText(getString(R.string.MyShopActivity_share_msg) + " "
					+ url);
		} else {
			oks.setText(info + " " + url);
		}
		oks.setFlag(flag);

		/** 分享网络图片，无图或gif时使用默认图标 */
		if (img == null || TextUtils.isEmpty(img) || img.endsWith(".gif")) {
			oks.setImageUrl(Contents.url_image + "images/ic_launcher.png");
		} else {
			oks.setImageUrl(img);
		}
		oks.setUrl(url);
		oks.setSite(getResources().getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(url);
		// comment是对这条分享的评论
		oks.setComment(getString(R.string.MyShopActivity_share_des));
		oks.setProductId(pid);
		oks.setStoreId(sid);
		oks.setSilent(false);
		// The caller tag is set only for a non-null, non-empty product id, so a share without a
		// product id carries no caller.
		if ((pid != null) && (!pid.equals(""))) {
			oks.setCaller("shareAppGoods");
		}
		oks.setRebate(rebates);

		oks.setIntegral(integ);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		return oks;
	}

	public static class EnlargeFragment extends Fragment {
		/**
		 * The URL is kept in the fragment arguments rather than in a field, so it is still there
		 * when FragmentStatePagerAdapter recreates the fragment from saved state.
		 */
		public static EnlargeFragment newInstance(String imgUrl) {
			EnlargeFragment fragment = new EnlargeFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", imgUrl);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Each page is a single ImageView with no inflated layout; the image is loaded into it
			// by DownloadImageFile after the view is tagged with its URL.
			ImageView img = new ImageView(getActivity());
			String imageUrl = getArguments().getString("url");

			DownloadImageFile downloadImageFile = new DownloadImageFile();
			downloadImageFile.reflash_tag = false;
			img.setTag(imageUrl);
			downloadImageFile.loadimage(img, imageUrl, null);
			return img;
		}
	}

	/**
	 * The dot array is fixed when the listener is built, so its length must match the number of
	 * pager pages, as in handleGetProductInfo.
	 */
	private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		private ImageView[] mImageViews;

		public GuidePageChangeListener(ImageView[] imageViews) {
			mImageViews = imageViews;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// On each pass, the selected dot is set to the highlighted drawable and every other
			// dot to the normal one. Selecting page 2 of 3 leaves dot 2 highlighted and dots 0 and
			// 1 normal.
			for (int i = 0; i < mImageViews.length; i++) {
				mImageViews[arg0]
						.setBackgroundResource(R.drawable.page_indicator_sel);
				if (arg0 != i) {
					mImageViews[i]
							.setBackgroundResource(R.drawable.page_indicator);
				}
			}
		}

	}
}
