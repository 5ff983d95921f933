/*
 * Popup listing goods categories parsed from a JSON array string, each shown by its "Name" field.
 * The constructor inflates and sizes the popup, parses the JSON into a list of objects, then binds
 * a list adapter over that list. The entry whose name matches the previously chosen object is
 * drawn in the main color. Tapping an entry sends message 108 to the handler with the chosen
 * JSONObject.
 */
package com.talbevik.util;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

	/**
	 * 商品分类
	 */
	public class GoodsTypeFilterDropMenu extends PopupWindow implements View.OnClickListener{

		private Context mContext;
		private LinearLayout mlinearLayout;
		private ListView listview;
		private int text_blue,text_gray ;
		private Handler mhandler;
		private JSONObject last = null;
		private ArrayList<JSONObject> type = null;
		private int mType = 1;
		
		public GoodsTypeFilterDropMenu(Context context ,Handler handler,JSONObject last, String json) {
			super(context);
			this.mContext = context;
			this.mhandler= handler;
			if(last != null)
				this.last = last;
			createLayout(context);
			initValue(json);
			initView();
		}

		/**
		 * A parse failure is swallowed, and the list keeps only the objects added before it. Bad
		 * JSON therefore gives a shorter or empty menu rather than an exception.
		 */
		private void initValue(String json) {
			text_blue = mContext.getResources().getColor(R.color.default_color_main);
			text_gray = mContext.getResources().getColor(R.color.default_text_content);
			type = new ArrayList<JSONObject>();
			try{
				Log.i("zzzz", "json:"+json);
				JSONArray ja = new JSONArray(json);
				for(int i = 0 ; i < ja.length(); i++){
					type.add(ja.getJSONObject(i));
				}
			}catch(Exception e){
				
			}
		}

		private void initView() {
			listview = (ListView) mlinearLayout.findViewById(R.id.listview);
			listview.setAdapter(new MyListAdapter());
		}

		private void createLayout(Context context) {
			mlinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menu_goods_type, null);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(mlinearLayout);
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			setWidth(width*2/8);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setBackgroundDrawable(new BitmapDrawable());
		}

		private class MyListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return type.size();
			}

			@Override
			public Object getItem(int position) {
				return type.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Rows are recycled through a holder stored as the view tag, so the font is set only
			 * once per row view.
			 */
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				TypeItemView itemView;
				if (convertView == null) {
					itemView = new TypeItemView();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_type_menu,null);
					itemView.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
					FontManager.setFont(itemView.tv_type, mContext, "fonts/xiyuan.ttf");
					convertView.setTag(itemView);
				} else {
					itemView = (TypeItemView) convertView.getTag();
				}
				try{
					JSONObject jo = (JSONObject) type.get(position);
					itemView.tv_type.setText(jo.getString("Name"));
					
					// A new listener is attached on every bind and captures the current position,
					// so a recycled row reports the item it now shows.
					itemView.tv_type.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							switch (v.getId()) {
							case R.id.tv_type:
								Message msg = new Message();
								msg.what = 108;
								// arg1 carries mType, which stays 1 in this class.
								msg.arg1 = mType;
								msg.obj = type.get(position);
								mhandler.sendMessage(msg);
								break;
							}
						}
					});
					
					// A row without Name, or a last object without one, throws and is caught. That
					// row keeps whatever the recycled view last showed.
					if(last != null 
								&& last.get("Name").equals(jo.getString("Name"))){
						itemView.tv_type.setTextColor(text_blue);
					}else{
						itemView.tv_type.setTextColor(text_gray);
					}
				}catch(Exception e){
					
				}
				return convertView;
			}
		}
		private class TypeItemView {
			TextView tv_type;
		}

		@Override
		public void onClick(View v) {
			
		}
	}
