/*
 * Binds an org.json array of orders into list rows showing the order number, product image, title,
 * price, quantity, specs and a coupon icon. The owning fragment is the click listener for the
 * single transport button, which carries the row's JSON object as its tag. Tapping the row logs an
 * analytics click built from the order number and opens the order detail screen with it. The array
 * is set by addJsonArray and dropped by clear.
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

import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class WaitReceiptFAdapter extends BaseAdapter
{
    private Context mContext;

    private LayoutInflater inflater;

    private JSONArray mItems;

    private ImageLoader mImageLoader;

    private BaseFragment fragment;

    private SharedPreferencesHelper helper;

    /**
     * Requires an attached fragment, as its activity is the context for inflation, preferences and
     * starting the detail screen.
     */
    public WaitReceiptFAdapter(BaseFragment fra)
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
        // Zero while no array is set or after clear.
        return mItems == null ? 0 : mItems.length();
    }

    @Override
    public Object getItem(int position)
    {
        Object obj;
        try
        {
            obj = mItems.get(position);
        }
        catch (Exception e)
        {
            // On a null array or an out-of-range position, the Integer 0 is returned instead of a
            // row object.
            obj = 0;
        }
        return obj;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Drops the array and redraws, so getCount returns 0 and the list empties.
     */
    public void clear()
    {
        mItems = null;
        this.notifyDataSetChanged();
    }

    /**
     * Stores the array by reference without notifying, so the caller must call
     * notifyDataSetChanged.
     */
    public void addJsonArray(JSONArray mItems)
    {
        this.mItems = mItems;
    }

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
                convertView = inflater.inflate(R.layout.layout_waitpayf_item, null);

                holder = new ViewHolder();
                holder.mHttpImage = (ImageView) convertView.findViewById(R.id.http_image);
                holder.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
                holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                holder.mPrice = (TextView) convertView.findViewById(R.id.price);
                holder.mCount = (TextView) convertView.findViewById(R.id.count);
                holder.mSpecs = (TextView) convertView.findViewById(R.id.specs);
                holder.tv_transport = (TextView) convertView.findViewById(R.id.tv_transport);
                holder.tv_transport.setVisibility(View.VISIBLE);
                holder.tv_orderno = (TextView) convertView.findViewById(R.id.tv_orderno);
                FontUtil.setFont(holder.tv_orderno, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mTitle, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mPrice, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mCount, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.mSpecs, mContext, "fonts/xiyuan.ttf");
                FontUtil.setFont(holder.tv_transport, mContext, "fonts/zhunyuan.ttf");
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (null != item)
            {

                // optString yields an empty string for a missing key, so every field of the row
                // is rebound for this item.
                String url = item.optString("productImage_300_300");
                String product = item.optString("product");
                final String orderNo = item.optString("orderNo");
                // Shows the order number after its label; the value is the same string held in
                // orderNo.
                holder.tv_orderno.setText("订单号：" + item.optString("orderNo"));
                holder.mTitle.setText(product);
                mImageLoader.displayImage(url, holder.mHttpImage);
                holder.mPrice.setText("价格：" + item.optString("productPrice"));
                holder.mCount.setText("数量：" + item.optString("quantity"));
                String specs = item.optString("specs");
                // Hiding empty specs keeps a recycled row from showing the previous item's text.
                if (TextUtils.isEmpty(specs))
                {
                    holder.mSpecs.setVisibility(View.GONE);
                }
                else
                {
                    holder.mSpecs.setVisibility(View.VISIBLE);
                    holder.mSpecs.setText(specs);
                }

                // Hidden first so a recycled row is reset, then shown only when the key exists and
                // its value is 1.
                holder.img_quan.setVisibility(View.GONE);
                if (item.has("IsEnableUseECoupon"))
                {
                    // getInt throws when the value cannot be read as a number, which jumps to the
                    // outer catch before the transport tag and the row click are set.
                    int take = item.getInt("IsEnableUseECoupon");

                    if (take == 1)
                    {
                        holder.img_quan.setVisibility(View.VISIBLE);
                    }
                }

                // No position key is added here, so the fragment's handler receives only the row's
                // JSON object.
                holder.tv_transport.setTag(item);
                holder.tv_transport.setOnClickListener(fragment);
                // A fresh listener per bind captures this row's orderNo; for order A100 the logged
                // button name is order_detail-A100 under the my_sell page name.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        try
                        {
                            insertCodeOnClick(mContext.getString(R.string.my_sell),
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
        TextView tv_orderno;
    }

    /**
     * 关键代码插入（按钮信息）
     * @param page_name 页面名字
     * @param button    按钮名称
     */
    private void insertCodeOnClick(String page_name, String button)
    {
        // The stored user name is registered as the customer before the page click is recorded, so
        // the click is attributed to that user.
        String user_code = helper.getStringValue(" username");
        InsertCodeUtil.insertCodeCustomer(user_code);
        InsertCodeUtil.insertCodePageOnClick(page_name, button);
    }
}
