package com.talbevik.onekeyshare;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.demo.ShareContentCustomizeDemo;
import com.talbevik.util.Contents;
import com.talbevik.util.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品、店铺、促销、资讯的分享入口
 */
public class SharePlatformUtil {

	/** 商品: 列表项的键(productName...)或商品详情的键(ProductName...) */
	public static void onShareGoods(Context context, JSONObject product) {
		String id = opt(product, "id", "Id");
		String url = opt(product, "url", "Url");
		String img = opt(product, "productImage", "productImage_300_300");
		JSONArray albums = product.optJSONArray("Albums");
		if (img.length() == 0 && albums != null && albums.length() > 0) {
			img = albums.optJSONObject(0).optString("original_path");
		}
		OnekeyShare oks = build(context, opt(product, "productName", "ProductName") + " "
				+ context.getString(R.string.MyShopActivity_price) + opt(product, "productPrice", "Pricerange"),
				context.getString(R.string.MyShopActivity_share_msg) + " " + url, img, url);
		oks.setFlag(true);
		oks.setProductId(id);
		oks.setStoreId(SharedPreferencesHelper.getInstance(context).getStringValue("storeid"));
		if (id.length() > 0) {
			oks.setCaller("shareAppGoods");
		}
		oks.setRebate(opt(product, "rebates", "Rebates"));
		oks.setShareType(product.optString("sharetype", null));
		oks.show(context);
	}

	/** 我的店铺(登录时保存的 myshop) */
	public static void onShareShop(Context context) {
		try {
			JSONObject shop = new JSONObject(SharedPreferencesHelper.getInstance(context).getStringValue("myshop"));
			String url = shop.getString("storeUrl");
			OnekeyShare oks = build(context, shop.getString("storeName"),
					context.getString(R.string.MyShopActivity_share_msg) + " " + url, shop.optString("storeLogo"), url);
			oks.setStoreId(shop.getString("id"));
			oks.show(context);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.MyShopActivity_task_error), Toast.LENGTH_SHORT).show();
		}
	}

	/** 促销活动: 整个回复(Data 内)或活动本身 */
	public static void onShareSalse(Context context, JSONObject sales) {
		JSONObject data = sales.optJSONObject("Data");
		if (data == null) {
			data = sales;
		}
		String url = data.optString("activityUrl");
		String name = data.optString("activityName");
		build(context, name, name + " " + url, data.optString("activityImage"), url).show(context);
	}

	/** 资讯: shareUrl 为空时分享页面 url */
	public static void onShareNews(Context context, String img, String shareUrl, String url, String title) {
		String link = TextUtils.isEmpty(shareUrl) ? url : shareUrl;
		build(context, title, title + " " + link, img, link).show(context);
	}

	private static OnekeyShare build(Context context, String title, String text, String img, String url) {
		OnekeyShare oks = new OnekeyShare();
		oks.setMyShopActvity(context);
		oks.setTitle(title);
		oks.setTitleUrl(url);
		oks.setText(text);
		// 无图或gif时使用默认图标
		if (TextUtils.isEmpty(img) || img.endsWith(".gif")) {
			oks.setImageUrl(Contents.url_image + "images/ic_launcher.png");
		} else {
			oks.setImageUrl(img);
		}
		oks.setUrl(url);
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.setComment(context.getString(R.string.MyShopActivity_share_des));
		oks.setSilent(false);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		oks.setTvShareTitle(context.getString(R.string.MyShopActivity_share_to));
		return oks;
	}

	private static String opt(JSONObject jo, String key, String otherKey) {
		return jo.has(key) ? jo.optString(key) : jo.optString(otherKey);
	}
}
