package com.talbevik.onekeyshare;

import android.content.Context;

import java.util.HashMap;

/**
 * 一键分享：收集分享内容(键名即 MySharePlatformView 读取的键)，show 时弹出平台选择页
 */
public class OnekeyShare {
	private HashMap<String, Object> shareParamsMap = new HashMap<String, Object>();
	private Context myShopActivity;
	private boolean silent;
	private boolean flag;
	private String tvShareTitle;
	private boolean btnCopyInfoHidden, btnPreHidden, btnEditHidden, btnDelHidden;
	private ShareContentCustomizeCallback customizeCallback;

	public void setMyShopActvity(Context context) {
		myShopActivity = context;
	}

	// 平台页没有底部按钮，也不发通知：这两项设置不起作用
	public void setShareDialogOnClickListener(MySharePlatformView.ShareDialogOnClickListener listener) {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		shareParamsMap.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		shareParamsMap.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		shareParamsMap.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		shareParamsMap.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		shareParamsMap.put("url", url);
	}

	public void setSite(String site) {
		shareParamsMap.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		shareParamsMap.put("siteUrl", siteUrl);
	}

	public void setComment(String comment) {
		shareParamsMap.put("comment", comment);
	}

	public void setProductId(String productId) {
		shareParamsMap.put("productid", productId);
	}

	public void setStoreId(String storeId) {
		shareParamsMap.put("storeid", storeId);
	}

	public void setCaller(String caller) {
		shareParamsMap.put("caller", caller);
	}

	public void setRebate(String rebate) {
		shareParamsMap.put("rebate", rebate);
	}

	public void setIntegral(String integral) {
		shareParamsMap.put("integral", integral);
	}

	public void setShareType(String shareType) {
		shareParamsMap.put("sharetype", shareType);
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void setTvShareTitle(String title) {
		tvShareTitle = title;
	}

	public void setBtnCopyInfoHidden(boolean hidden) {
		btnCopyInfoHidden = hidden;
	}

	public void setBtnPreHidden(boolean hidden) {
		btnPreHidden = hidden;
	}

	public void setBtnEditHidden(boolean hidden) {
		btnEditHidden = hidden;
	}

	public void setBtnDelHidden(boolean hidden) {
		btnDelHidden = hidden;
	}

	public void show(Context context) {
		Context ctx = myShopActivity != null ? myShopActivity : context;
		MySharePlatformView view = new MySharePlatformView(ctx);
		view.setData(shareParamsMap, silent);
		view.setShowShareCredit(flag);
		view.setRebate((String) shareParamsMap.get("rebate"));
		if (tvShareTitle != null) {
			view.setTvShareTitle(tvShareTitle);
		}
		view.setBtnCopyInfoHidden(btnCopyInfoHidden);
		view.setBtnPreHidden(btnPreHidden);
		view.setBtnEditHidden(btnEditHidden);
		view.setBtnDelHidden(btnDelHidden);
		new MyPlatformListPage(ctx, view, shareParamsMap, customizeCallback).show();
	}
}
