/*
 * Lists the products of one order from a JSON array; every row shows image, name, price, specs and
 * quantity, plus appraise and share buttons when the item's flags allow. Clicks on those buttons
 * go to the hosting ActOrderInfo2, which also receives each appraise button with its product id
 * through runJudgeComments during binding. addProductCommentStatus keeps a per-product map that
 * the next binding reads to show the appraise button as already appraised and disabled. A click on
 * the row itself opens WebActivity with the item's preview URL.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.WebActivity;
import com.talbevik.util.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class OrderInfoAdapter extends BaseAdapter {
	private static final String TAG = "OrderInfoAdapter";

	/**
	 * Used as the layout inflater's owner, as the click listener for the appraise and share
	 * buttons, and as the target for starting WebActivity.
	 */
	private ActOrderInfo2 mContext;
	private ImageLoader mImageLoader;
	private JSONArray mItems;
	/**
	 * Overwritten by each getView call with the item being bound; the button tags and click
	 * handlers take their own references at bind time.
	 */
	private JSONObject item;
	/**
	 * Product id mapped to comment flag: false marks the product as already appraised, while a
	 * missing entry restores the button's original look.
	 */
	private HashMap<String, Boolean> productCommentStatus=new HashMap<String, Boolean>();
	public OrderInfoAdapter(ActOrderInfo2 context) {
		mContext = (ActOrderInfo2) context;
		mImageLoader = BaseActivity.mImageLoader;
	}

	@Override
	public int getCount() {

		
		try {
			// A null array, which is the state until addJsonArray is called, yields an empty list.
			return mItems == null ? 0 : mItems.length();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {

		try {
			return mItems.get(position);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the row and redraws right away; mItems must already be set.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	public void addJsonArray(JSONArray mItems) {
		this.mItems = mItems;
		notifyDataSetChanged();
	}
	/**
	 * 记录每一个产品的评论状态
	 * @param productId 产品id
	 * @param isCommented 为false时评价按钮显示为已评价并禁用
	 */
	public void addProductCommentStatus(String productId,boolean isCommented){
		// Any earlier entry for the product is dropped first, so the map holds one flag per id,
		// and the new flag takes effect on the next binding of that row.
		if(productCommentStatus.containsKey(productId)){
			productCommentStatus.remove(productId);
		}
		productCommentStatus.put(productId, isCommented);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// Any failure below, from a wrong type to a missing key, is caught and logged at the
			// end, and the view is returned as far as it has been bound.
			item = (JSONObject) mItems.get(position);
			final ViewHolders holder;
			if (null == convertView) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.layout_order_info_item, parent, false);
				holder = new ViewHolders();
				holder.mHttpImages = (ImageView) convertView.findViewById(R.id.http_images);
				holder.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mColors = (TextView) convertView.findViewById(R.id.colors);
				holder.mPrice = (TextView) convertView.findViewById(R.id.price);
				holder.mCount = (TextView) convertView.findViewById(R.id.count);
				holder.mGift = (TextView) convertView.findViewById(R.id.gift);

				holder.mSunBtn = (Button) convertView.findViewById(R.id.sun_btn);
				holder.mAppraiseBtn = (Button) convertView.findViewById(R.id.appraise_btn);
				// The appraise button's initial text and colors are saved once per inflated view
				// so that a recycled row disabled for one product can be restored for another.
				holder.mAppraiseText = holder.mAppraiseBtn.getText();
				holder.mAppraiseColors = holder.mAppraiseBtn.getTextColors();
				holder.mCancelBtn = (Button) convertView.findViewById(R.id.cancel_btn);

				FontUtil.setFont(holder.mTitle, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mColors, mContext, "fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.mPrice, mContext,"fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.mCount, mContext, "fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.mGift, mContext, "fonts/zhunyuan.ttf");
	
				FontUtil.setFont(holder.mSunBtn, mContext,"fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.mAppraiseBtn, mContext,"fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.mCancelBtn, mContext,"fonts/zhunyuan.ttf");

				convertView.setTag(holder);
			} else {
				holder = (ViewHolders) convertView.getTag();
			}
			
			if (!TextUtils.isEmpty(item.toString())) {
				final int isCanJudge =item.getInt("isCanJudge");
				int isCanShow= item.getInt("isCanShow");

				final String id = item.getString("id");
				// Reset to GONE on every bind so a recycled row never keeps a coupon mark from
				// another item; it is shown only when the key exists and equals 1.
				holder.img_quan.setVisibility(View.GONE);
				if(item.has("IsEnableUseECoupon")){
					if (item.getInt("IsEnableUseECoupon")==1) {
						holder.img_quan.setVisibility(View.VISIBLE);
					}
				}
				
				if (isCanJudge == 1) {
					// The item is stored on the button so the shared listener in ActOrderInfo2 can
					// tell which product was clicked.
					holder.mAppraiseBtn.setTag(item);
					holder.mAppraiseBtn.setOnClickListener(mContext);
					holder.mAppraiseBtn.setVisibility(View.VISIBLE);
				} else {
					// The listener is removed as well as hiding the button, so a recycled row
					// cannot still send clicks for another product.
					holder.mAppraiseBtn.setOnClickListener(null);
					holder.mAppraiseBtn.setVisibility(View.GONE);
				}
				
				if(isCanShow==1){
					holder.mSunBtn.setTag(item);
					holder.mSunBtn.setOnClickListener(mContext);
					holder.mSunBtn.setVisibility(View.VISIBLE);
				}else{
					holder.mSunBtn.setOnClickListener(null);
					holder.mSunBtn.setVisibility(View.GONE);
				}

				// A false flag marks the product as already appraised: the button text changes, it
				// turns gray and is disabled. With no entry, the saved text and colors come back
				// and the button is enabled again; a true flag changes nothing here.
				if(productCommentStatus.containsKey(id)&&!productCommentStatus.get(id)){
					holder.mAppraiseBtn.setText("已评价");
					holder.mAppraiseBtn.setTextColor(Color.GRAY);
					holder.mAppraiseBtn.setEnabled(false);
				} else if (!productCommentStatus.containsKey(id)) {
					holder.mAppraiseBtn.setText(holder.mAppraiseText);
					holder.mAppraiseBtn.setTextColor(holder.mAppraiseColors);
					holder.mAppraiseBtn.setEnabled(true);
				}
				String url = item.getString("productImage_300_300");
				mImageLoader.displayImage(url, holder.mHttpImages);
				String title = item.getString("productName");
				holder.mTitle.setText(title);
				String price = item.getString("productPrice");
				holder.mPrice.setText("价格："+price);
				String size = item.getString("specs");
				// An empty specs string hides the view; otherwise it is shown again, which matters
				// for recycled rows.
				if (TextUtils.isEmpty(size)) {
					holder.mColors.setVisibility(View.GONE);
				}else {
					holder.mColors.setVisibility(View.VISIBLE);
					holder.mColors.setText(size);
				}
				String count = item.getString("quantity");
				holder.mCount.setText("数量："+count);
				
				final String previewUrl = item.getString("previewUrl");
				// Each bind installs a new listener that captures this item's preview URL,
				// replacing the one from the row's previous use.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentWebView = new Intent(mContext, WebActivity.class);
						intentWebView.putExtra("url", previewUrl);
						mContext.startActivity(intentWebView);
					}
				});
				// Runs on every bind, after the button has been set up, handing the activity the
				// button and this product's id.
				mContext.runJudgeComments(holder.mAppraiseBtn, id);

			}

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return convertView;
	}

	private class ViewHolders {
		ImageView mHttpImages;
		ImageView img_quan;
		TextView mTitle, mColors, mPrice, mCount, mGift;
		Button mSunBtn, mAppraiseBtn, mCancelBtn;
		CharSequence mAppraiseText;
		ColorStateList mAppraiseColors;
	}
}
