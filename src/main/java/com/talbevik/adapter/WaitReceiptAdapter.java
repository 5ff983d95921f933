/*
 * Binds a fastjson array of orders into list rows showing the product image, title, price,
 * quantity, specs and a coupon icon. The owning fragment is the click listener for both row
 * buttons, each tagged with the row's JSON object after a "position" key is written into it.
 * Tapping the row logs an analytics click built from the order number, then opens the order detail
 * screen with that number.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

@SuppressLint("InflateParams") public class WaitReceiptAdapter extends BaseAdapter
{
    private Context mContext;

    private LayoutInflater inflater;

    private JSONArray mItems;

    private ImageLoader mImageLoader;

    private BaseFragment fragment;

    private SharedPreferencesHelper helper;

    /**
     * The fragment must already be attached, because its activity is the context for inflation,
     * preferences and starting activities. The image loader is BaseActivity's static one, so it
     * must be set up before the first row is bound.
     */
    public WaitReceiptAdapter(BaseFragment fra)
    {
        mContext = fra.getActivity();
        inflater = LayoutInflater.from(mContext);
        fragment = fra;
        mImageLoader = BaseActivity.mImageLoader;
        WebtrendsConfigurator.ConfigureDC(mContext);
        helper = SharedPreferencesHelper.getInstance(mContext);
    }

    @Override
    public int getCount()
    {
        // A null array, as before addJsonArray is called, yields an empty list.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null when the array is null or the position is out of range, because the
        // exception is swallowed.
        Object obj = null;
        try
        {
            obj = mItems.get(position);
        }
        catch (Exception e)
        {
        }
        return obj;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Stores the array by reference without notifying, so the caller has to call
     * notifyDataSetChanged to redraw.
     */
    public void addJsonArray(JSONArray mItems)
    {
        this.mItems = mItems;
    }

    /**
     * Removes from the array that was passed in, then redraws; a null array or a bad position
     * throws to the caller.
     */
    public void remove(int position)
    {
        mItems.remove(position);
        this.notifyDataSetChanged();
    }

    /**
     * Overwritten by every getView call; the click code relies on the local orderNo and the view
     * tags instead.
     */
    JSONObject item;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Any binding exception is swallowed and convertView is returned as it stands, which is
        // null if the row was never inflated.
        try
        {
            item = (JSONObject) mItems.get(position);
            // Lookups and fonts run once per inflated row; recycled rows take the holder from the
            // tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.layout_waitpay_item, null);

                holder = new ViewHolder();
                holder.mHttpImage = (ImageView) convertView.findViewById(R.id.http_image);
                holder.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
                holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                holder.mPrice = (TextView) convertView.findViewById(R.id.price);
                holder.mCount = (TextView) convertView.findViewById(R.id.count);
                holder.mSpecs = (TextView) convertView.findViewById(R.id.specs);
                holder.tv_transport = (TextView) convertView.findViewById(R.id.tv_transport);
                holder.tv_suredelivery = (TextView) convertView.findViewById(R.id.tv_suredelivery);
                holder.tv_transport.setVisibility(View.VISIBLE);
                holder.tv_suredelivery.setVisibility(View.VISIBLE);
                FontUtil.setFont(holder.mTitle, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mPrice, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mCount, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mSpecs, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.tv_transport, mContext, "fonts/zhunyuan.ttf");
                FontUtil.setFont(holder.tv_suredelivery, mContext, "fonts/zhunyuan.ttf");
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (null != item)
            {
                String url = item.getString("productImage_300_300");
                String product = item.getString("product");
                final String orderNo = item.getString("orderNo");
                // The icon shows only when the serialized item contains the key name and its value
                // reads as 1; otherwise it is hidden, which also resets a recycled row.
                if (item.toString().contains("IsEnableUseECoupon") && item.getIntValue("IsEnableUseECoupon") == 1)
                {
                    holder.img_quan.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.img_quan.setVisibility(View.GONE);
                }

                holder.mTitle.setText(product);
                mImageLoader.displayImage(url, holder.mHttpImage);
                holder.mPrice.setText("价格：" + item.getString("productPrice"));
                holder.mCount.setText("数量：" + item.getString("quantity"));
                String specs = item.getString("specs");
                // Hiding an empty or missing specs value keeps a recycled row from showing the
                // previous item's text.
                if (TextUtils.isEmpty(specs))
                {
                    holder.mSpecs.setVisibility(View.GONE);
                }
                else
                {
                    holder.mSpecs.setVisibility(View.VISIBLE);
                    holder.mSpecs.setText(specs);
                }

                // Both tags point to the same mutated object, so the fragment can read the row
                // index from its "position" key whichever button is clicked.
                item.put("position", position);
                holder.tv_transport.setTag(item);
                holder.tv_transport.setOnClickListener(fragment);
                item.put("position", position);
                holder.tv_suredelivery.setTag(item);
                holder.tv_suredelivery.setOnClickListener(fragment);
                // A new listener on every bind captures this row's order number: for order A100
                // the logged button name is order_detail-A100, and A100 goes to the detail screen
                // as the orderNo extra.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        try
                        {
                            inserCodeOnClick(mContext.getString(R.string.my_buy),
                                    new StringBuilder("order_detail-").append(orderNo).toString());
                            Intent intent = new Intent(mContext, ActOrderInfo2.class);
                            intent.putExtra("orderNo", orderNo);
                            mContext.startActivity(intent);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    class ViewHolder
    {
        ImageView mHttpImage;

        ImageView img_quan;

        TextView mTitle;

        TextView mPrice;

        TextView mCount;

        TextView mSpecs;

        TextView tv_transport;

        TextView tv_suredelivery;
    }

    /**
     * 关键代码插入（按钮信息）
     * @param page_name 页面名字
     * @param button    按钮名称
     */
    private void inserCodeOnClick(String page_name, String button)
    {
        // The stored user name is registered as the customer before the page click is recorded, so
        // the click is attributed to that user.
        String user_code = helper.getStringValue(" username");
        InsertCodeUtil.insertCodeCustomer(user_code);
        InsertCodeUtil.insertCodePageOnClick(page_name, button);
    }
}
