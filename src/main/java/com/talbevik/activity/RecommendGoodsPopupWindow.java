/*
 * A popup window, one third of the screen wide, lists one of three things: categories, the brands
 * of one category, or a fixed set of sort options. It reports the tapped row to the caller's
 * Handler. The constructor inflates the layout, fills the shared list of JSONObjects according to
 * the type, and then binds a ListView whose adapter reads that same list. Each row's text is
 * compared case-insensitively with the given title, so the matching row is colored red and the
 * others grey. A tap sends a message with what 108 and a JSONObject holding the row's id, the
 * popup type and the shown text.
 */
package com.talbevik.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.FontManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendGoodsPopupWindow extends PopupWindow implements
View.OnClickListener {
	static public int TYPE_CATEGORIES = 1;
	static public int TYPE_BRAND = 2;
	static public int TYPE_SORT = 3;
	private LinearLayout mlinearLayout;
	private Handler mhandler;
	private ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	private Context mContext;
	private ListView listview;
	private int mType = TYPE_CATEGORIES;
	private int mCategoryId = 0;
	private String mtitle = null;

	/**
	 * Order matters: initValue fills list before the adapter is attached, and createLayout must
	 * run before initView because initView finds the ListView inside mlinearLayout. ja is read
	 * only for the category and brand types. title must be non-null, since getView calls
	 * equalsIgnoreCase on it for every type.
	 */
	public RecommendGoodsPopupWindow(Context context, Handler handler, int type, int CategoryId, JSONArray ja, String title) {
		super(context);
		mContext = context;
		mhandler = handler;
		mType = type;
		mCategoryId = CategoryId;
		mtitle = title;
		createLayout(context);
		initValue(ja);
		initView();
	}

	@Override
	public void onClick(View arg0) {

	}

	private void createLayout(Context context) {
		mlinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.menu_goods_type, null);
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(mlinearLayout);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// This is integer arithmetic, so a 1080-pixel-wide display gives a 360-pixel popup.
		setWidth(width * 1 / 3);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());

	}

	/**
	 * Any exception, such as a missing JSON key, is printed and swallowed, leaving list with
	 * whatever was added before the failure. An unknown type leaves list empty.
	 */
	private void initValue(JSONArray ja) {
		try {
			if (mType == TYPE_CATEGORIES) {
				initCategoriesList(ja);
			} else if (mType == TYPE_BRAND) {
				initBrandList(ja);
			} else if(mType == TYPE_SORT){
				initSortList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Six fixed entries are added, with sortid 1 to 6 in display order. The labels come from
	 * string resources, so title matching in getView compares against localized text.
	 */
	private void initSortList()throws JSONException{
		JSONObject tmpJson1 = new JSONObject();
		tmpJson1.put("sortname", mContext.getString(R.string.myshop_default));
		tmpJson1.put("sortid", 1);
		list.add(tmpJson1);
		
		JSONObject tmpJson2 = new JSONObject();
		tmpJson2.put("sortname", mContext.getString(R.string.myshop_price));
		tmpJson2.put("sortid", 2);
		list.add(tmpJson2);
		
		JSONObject tmpJson3 = new JSONObject();
		tmpJson3.put("sortname", mContext.getString(R.string.myshop_sales));
		tmpJson3.put("sortid", 3);
		list.add(tmpJson3);
		
		JSONObject tmpJson4 = new JSONObject();
		tmpJson4.put("sortname", mContext.getString(R.string.myshop_rebates));
		tmpJson4.put("sortid", 4);
		list.add(tmpJson4);
		
		JSONObject tmpJson5 = new JSONObject();
		tmpJson5.put("sortname", mContext.getString(R.string.myshop_stock));
		tmpJson5.put("sortid", 5);
		list.add(tmpJson5);
		
		JSONObject tmpJson6 = new JSONObject();
		tmpJson6.put("sortname", mContext.getString(R.string.myshop_addtime));
		tmpJson6.put("sortid", 6);
		list.add(tmpJson6);
	}
	
	/**
	 * Walks every category and appends the Brands of each one whose Id, parsed from a string,
	 * equals mCategoryId. A non-numeric Id throws and ends the walk before the extra entry is
	 * added.
	 */
	private void initBrandList(JSONArray ja) throws JSONException {
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			if(Integer.parseInt(jo.getString("Id")) == mCategoryId){
				JSONArray jb = jo.getJSONArray("Brands");
				for(int j=0; j<jb.length(); j++){
					list.add(jb.getJSONObject(j));
				}
			}
		}
		//添加全部品牌
		JSONObject jo = new JSONObject();
		jo.put("BrandId", 0);
		jo.put("BrandName", mContext.getString(R.string.CkGoods_title_brand));
		// The entry with BrandId 0 goes to index 0, so it heads the list even when no category
		// matched.
		list.add(0, jo);
	}

	/**
	 * Copies every category object unchanged; getView later needs Name and Id in each one.
	 */
	private void initCategoriesList(JSONArray ja) throws JSONException {

		for (int i = 0; i < ja.length(); i++) {
			list.add(ja.getJSONObject(i));
		}
	}

	private void initView() {
		listview = (ListView) mlinearLayout.findViewById(R.id.listview);
		listview.setAdapter(new MyListAdapter());
	}

	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern: the TypeItemView is stored as the row's tag, so a recycled
		 * convertView skips findViewById.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TypeItemView itemView = null;
			if (convertView == null) {
				itemView = new TypeItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_type_menu, null);
				itemView.tv_type = (TextView) convertView
						.findViewById(R.id.tv_type);
				convertView.setTag(itemView);
			} else {
				itemView = (TypeItemView) convertView.getTag();
			}
			try {
				// The try covers all of the binding. A missing key silently leaves the row with
				// partial content, or with stale content from a recycled view.
				JSONObject jo = ((JSONObject) list.get(position));

				FontManager.setFont(itemView.tv_type, mContext,
						"fonts/xiyuan.ttf");
				if (mType == TYPE_CATEGORIES) {
					itemView.tv_type.setText(jo.getString("Name"));
					   if(mtitle.equalsIgnoreCase(itemView.tv_type.getText().toString())){
						   itemView.tv_type.setTextColor(mContext.getResources().getColor(R.color.default_color_red));
					   }else{
						   itemView.tv_type.setTextColor(mContext.getResources().getColor(R.color.grey));
					   }	
					
					// org.json's getInt also accepts a numeric string here.
					itemView.id = jo.getInt("Id");
				} else if (mType == TYPE_BRAND) {
					itemView.tv_type.setText(jo.getString("BrandName"));
					itemView.id = jo.getInt("BrandId");
					//将从服务器获取的添加品牌名称“全部品牌”转换成需要的品牌名称
					String allBrand = mContext.getString(R.string.Goods_all_brand);
					if(allBrand.equalsIgnoreCase(itemView.tv_type.getText().toString())){
						itemView.tv_type.setText(mContext.getString(R.string.Goods_brand));
					}
					// The check uses the possibly renamed text, so a title equal to Goods_brand
					// highlights this row.
					if(mtitle.equalsIgnoreCase(itemView.tv_type.getText().toString())){
						   itemView.tv_type.setTextColor(mContext.getResources().getColor(R.color.default_color_red));
					   }else{
						   itemView.tv_type.setTextColor(mContext.getResources().getColor(R.color.grey));
					   }		
				} else if(mType == TYPE_SORT){
					   itemView.tv_type.setText(jo.getString("sortname"));
					   itemView.id = jo.getInt("sortid");
					   if(mtitle.equalsIgnoreCase(itemView.tv_type.getText().toString())){
						   itemView.tv_type.setTextColor(mContext.getResources().getColor(R.color.default_color_red));
					   }else{
						   itemView.tv_type.setTextColor(mContext.getResources().getColor(R.color.grey));
					   }					   
				}
				// The holder is also set as the TextView's tag, so the click listener reads the
				// row's current id and text at tap time, even after the view is reused.
				itemView.tv_type.setTag(itemView);

				// A new listener is attached on every bind; switching on the view id means it
				// reacts only for tv_type.
				itemView.tv_type.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.tv_type:
							Message msg = new Message();
							// Receivers recognise this selection by what equal to 108; obj carries
							// id, type and title.
							msg.what = 108;
							JSONObject json = new JSONObject();
							TypeItemView item = (TypeItemView) view.getTag();
							try {
								json.put("id", item.id);
								json.put("type", mType);
								json.put("title", item.tv_type.getText().toString());
								msg.obj = json;
								mhandler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				});

			} catch (Exception e) {
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's text view plus the id taken from Id, BrandId or sortid, depending on the popup
	 * type.
	 */
	private class TypeItemView {
		TextView tv_type;
		int id;
	}

}
