/*
 * Adapts a JSON array of product reviews to list rows, or to a single placeholder row when the
 * array is empty. getView picks the row kind, and addCommentItem fills a review row from one JSON
 * object: an average of three scores, the user's photo and level badge, the text, the time and up
 * to six attached images. Each inflated row carries an ItemTag that records its kind, so
 * isTypeCorrect can tell whether a recycled view can be reused or must be inflated again. The
 * shared ImageLoader loads every picture asynchronously.
 */
package com.talbevik.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.FontUtil;
import com.talbevik.util.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 商品评价Adapter
 */
public class GoodsCommentAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts as an empty array so getCount and getView work before setmJaComment is called; an
     * empty array yields one placeholder row.
     */
    private JSONArray mJaComment = new JSONArray();
    /**
     * The user's photo uses options built with UILApplication.DEGREE_90, while the level badge and
     * the attached images share mPicOptions.
     */
    private DisplayImageOptions mLogoOptions;
    private DisplayImageOptions mPicOptions;
    private ImageLoader mImageLoader;

    public GoodsCommentAdapter(Context ctx) {
        mContext = ctx;
        mLogoOptions = UILApplication.setOptions(UILApplication.DEGREE_90);
        mPicOptions = UILApplication.setOptions();
        mImageLoader = ImageLoader.getInstance();
    }

    public JSONArray getmJaComment() {
        return mJaComment;
    }

    /**
     * Only swaps the array reference; the list redraws with the new data once notifyDataSetChanged
     * is called on this adapter.
     */
    public void setmJaComment(JSONArray mJaComment) {
        this.mJaComment = mJaComment;
    }

    @Override
    public int getCount() {
        // Returns 1 for an empty array so the list still has one row, which getView fills with the
        // placeholder layout.
        return mJaComment.length() > 0 ? mJaComment.length() : 1;
    }

    @Override
    public Object getItem(int position) {
        // Rows are bound by position alone, so no item object or stable id is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same length test as getCount decides the row kind, so with an empty array the single
        // position 0 always gets the placeholder.
        if (mJaComment.length() > 0) {
            convertView = addCommentItem(position, convertView);
        } else {
            // A recycled review row has the wrong tag type here, so it is discarded and the
            // placeholder is inflated in its place.
            if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_NULL)) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_goods_comment_null, null);
                // The font is set only when the view is inflated; a reused placeholder view keeps
                // it.
                FontUtil.setFont(convertView.findViewById(R.id.tv_goods_comment_null), mContext, "fonts/xiyuan.ttf");
                ItemTag itemTag = new ItemTag();
                itemTag.type = ItemType.TYPE_NULL;
                // The placeholder tag leaves itemView null, since this layout has no holder.
                convertView.setTag(itemTag);
            }
        }
        return convertView;
    }

    /*
     * 添加商品评论item
     */
    private View addCommentItem(int position, View convertView) {
        ItemGoodsComment item = null;
        // Reuse needs a tag of TYPE_COMMENT; a null view, or a recycled placeholder row, leads to
        // a fresh inflate and holder.
        if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_COMMENT)) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_goods_comment, null);
            item = new ItemGoodsComment();
            item.tv_comment_line = (TextView) convertView.findViewById(R.id.tv_comment_line);
            item.ll_total_comment = (LinearLayout) convertView.findViewById(R.id.ll_total_comment);
            item.rb_total_rate = (RatingBar) convertView.findViewById(R.id.rb_total_rate);
            item.tv_total_rate = (TextView) convertView.findViewById(R.id.tv_total_rate);
            item.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
            item.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            item.iv_level = (ImageView) convertView.findViewById(R.id.iv_level);
            item.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
            item.ll_comment_imgs = (LinearLayout) convertView.findViewById(R.id.ll_comment_imgs);
            item.iv_imgs1 = (ImageView) convertView.findViewById(R.id.iv_imgs1);
            item.iv_imgs2 = (ImageView) convertView.findViewById(R.id.iv_imgs2);
            item.iv_imgs3 = (ImageView) convertView.findViewById(R.id.iv_imgs3);
            item.iv_imgs4 = (ImageView) convertView.findViewById(R.id.iv_imgs4);
            item.iv_imgs5 = (ImageView) convertView.findViewById(R.id.iv_imgs5);
            item.iv_imgs6 = (ImageView) convertView.findViewById(R.id.iv_imgs6);
            item.ll_other = (LinearLayout) convertView.findViewById(R.id.ll_other);
            item.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
            item.tv_goods_info = (TextView) convertView.findViewById(R.id.tv_goods_info);

            // Fonts are applied only here, at inflate time; reused rows keep their typefaces, so
            // binding below does not set them again.
            FontUtil.setFont(item.tv_total_rate, mContext, "fonts/xiyuan.ttf");
            FontUtil.setFont(item.tv_name, mContext, "fonts/xiyuan.ttf");
            FontUtil.setFont(item.tv_comment, mContext, "fonts/xiyuan.ttf");
            FontUtil.setFont(item.tv_comment_time, mContext, "fonts/xiyuan.ttf");
            FontUtil.setFont(item.tv_goods_info, mContext, "fonts/xiyuan.ttf");

            ItemTag itemTag = new ItemTag();
            itemTag.type = ItemType.TYPE_COMMENT;
            itemTag.itemView = item;
            convertView.setTag(itemTag);
        } else {
            // Safe to cast: isTypeCorrect has just confirmed that this tag is an ItemTag of the
            // review kind, which carries a holder.
            ItemTag itemTag=(ItemTag) convertView.getTag();
            item=itemTag.itemView;
        }
        try {
            // If any key read below is missing, the JSONException skips the rest of the binding,
            // and views not yet set keep the values of whatever review the row showed before.
            JSONObject object = mJaComment.getJSONObject(position);
            String express = object.getString("expressscore");
            String qualityscore = object.getString("qualityscore");
            String servicescore = object.getString("servicescore");
            // The three scores arrive as strings and are averaged: "5", "4" and "3" give 12 / 3 =
            // 4.0, and "4", "4" and "5" give 13 / 3 ≈ 4.333.
            float ratecore = (Float.parseFloat(express) + Float.parseFloat(qualityscore) + Float
                    .parseFloat(servicescore)) / 3;
            Log.i("zy", " zy average ratecore = " + ratecore);
            item.rb_total_rate.setRating(ratecore);
            // The pattern keeps one decimal and at least one integer digit, so 4.333 is shown as
            // "4.3" and 5 as "5.0".
            DecimalFormat fnum = new DecimalFormat("##0.0");
            String strRate = fnum.format(ratecore);
            item.tv_total_rate.setText(strRate);

            String logo = object.getString("userPhotoPath");
            mImageLoader.displayImage(logo, item.iv_logo, mLogoOptions);

            String user = object.getString("username");
            item.tv_name.setText(user);
            String level = object.getString("userlevelpic");
            mImageLoader.displayImage(level, item.iv_level, mPicOptions);

            String comment = object.getString("content");
            item.tv_comment.setText(comment);

            String time = object.getString("addtime");
            item.tv_comment_time.setText(time);

            JSONArray imgs = object.getJSONArray("AttachList");
            int length = imgs.length();
            // Every slot is reset, so a recycled row shows no images from another comment: a row of
            // slots with no image is GONE (the layout's default), then the loop shows one slot per
            // image. With 2 images, slot 3 stays INVISIBLE and keeps its space in the layout.
            int firstRow = length > 0 ? View.INVISIBLE : View.GONE;
            int secondRow = length > 3 ? View.INVISIBLE : View.GONE;
            item.iv_imgs1.setVisibility(firstRow);
            item.iv_imgs2.setVisibility(firstRow);
            item.iv_imgs3.setVisibility(firstRow);
            item.iv_imgs4.setVisibility(secondRow);
            item.iv_imgs5.setVisibility(secondRow);
            item.iv_imgs6.setVisibility(secondRow);

            // Slots are filled in order: image i goes to slot i + 1, and any image past the sixth
            // falls to the default case and is not shown.
            for (int i = 0; i < length; i++) {
                JSONObject obj = imgs.getJSONObject(i);
                String img = obj.getString("File_Path");
                switch (i) {
                case 0:
                    item.iv_imgs1.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(img, item.iv_imgs1, mPicOptions);
                    break;
                case 1:
                    item.iv_imgs2.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(img, item.iv_imgs2, mPicOptions);
                    break;
                case 2:
                    item.iv_imgs3.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(img, item.iv_imgs3, mPicOptions);
                    break;
                case 3:
                    item.iv_imgs4.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(img, item.iv_imgs4, mPicOptions);
                    break;
                case 4:
                    item.iv_imgs5.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(img, item.iv_imgs5, mPicOptions);
                    break;
                case 5:
                    item.iv_imgs6.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(img, item.iv_imgs6, mPicOptions);
                    break;

                default:
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the row's views so a reused row is bound without repeated findViewById calls; several
     * fields are looked up here but never bound.
     */
    private class ItemGoodsComment {
        TextView tv_comment_line;
        LinearLayout ll_total_comment;
        RatingBar rb_total_rate;
        TextView tv_total_rate;
        ImageView iv_logo;
        TextView tv_name;
        ImageView iv_level;
        TextView tv_comment;
        LinearLayout ll_comment_imgs;
        ImageView iv_imgs1;
        ImageView iv_imgs2;
        ImageView iv_imgs3;
        ImageView iv_imgs4;
        ImageView iv_imgs5;
        ImageView iv_imgs6;
        LinearLayout ll_other;
        TextView tv_comment_time;
        TextView tv_goods_info;
    }

    /**
     * The view tag for both row kinds: type is one of the ItemType values, and itemView is set
     * only for review rows.
     */
    private class ItemTag {
        int type;
        ItemGoodsComment itemView;
    }

    /*
     * Item类型
     */
    private class ItemType {
        private static final int TYPE_COMMENT = 1;
        private static final int TYPE_NULL = 2;
    }
    
    /**
     * Returns false for a null view, for a view with no tag, or when the tag's type differs, so
     * callers inflate a new view in each of those cases; the cast assumes any tag present is an
     * ItemTag.
     */
    private boolean isTypeCorrect(View convertView,int type) {
        boolean isTypeCorrect = false;
        if (convertView!=null) {
            if (convertView.getTag()!=null) {
                ItemTag itemTag=(ItemTag) convertView.getTag();
                isTypeCorrect = itemTag.type==type;
            } 
        } 
        return isTypeCorrect;
    }
}
