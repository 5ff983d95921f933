/*
 * Shows a news screen: a date header and a two-column list of entries loaded once by
 * GetNewsAsyncTask, started in onCreate behind a progress dialog. The task reports to handler,
 * which dismisses the dialog, fills the week, lunar and date labels from the response, and deals
 * the "informationList" entries alternately into the left and right columns, each opening
 * WebActivity when tapped. The back key and the top-left button drive a MenuLeft side menu, and
 * onDestroy strips backgrounds and child views to release drawables.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetNewsAsyncTask;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MenuLeft;
import com.talbevik.util.ProgressDialogOperate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻界面
 * 
 */
public class MessageMainActivity extends FragmentActivity implements
		View.OnClickListener {

	private Context mContext = null;
	private LinearLayout viewTop;
	private LinearLayout llMesLeft = null;
	private LinearLayout llMesRight = null;
	private JSONArray jsonArray;
	private TextView tv_week, tv_date1, tv_date2, tv_calendar;
	private MenuLeft menuLeft = null;

	private ImageView img_top_back_back, img_top_add, img_top_preview, img_top_find;
	private ImageView img_top_back_logo, img_top_menu_logo, img_top_share;

	private GetNewsAsyncTask getNewsAsyncTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mes_main);
		mContext = this;
		initTopBar();
		initValue();

		llMesLeft = (LinearLayout) findViewById(R.id.ll_mes_left);
		llMesRight = (LinearLayout) findViewById(R.id.ll_mes_right);
		tv_week = (TextView) findViewById(R.id.tv_week);
		tv_date1 = (TextView) findViewById(R.id.tv_date1);
		tv_date2 = (TextView) findViewById(R.id.tv_date2);
		tv_calendar = (TextView) findViewById(R.id.tv_calendar);
	}

	private void initValue() {
		// The dialog is given the same handler, and every message the handler receives dismisses
		// it.
		ProgressDialogOperate.showProgressDialog(this, handler);
		getNewsAsyncTask = new GetNewsAsyncTask(this, handler);
		getNewsAsyncTask.execute();
	}

	@Override
	public void onDestroy() {
		// One exception anywhere skips the rest of the cleanup, but finally still runs gc and
		// super.onDestroy.
		try {
			// 释放顶部栏和列表项控件的背景图片
			destroyView(viewTop.findViewById(R.id.img_top_back_back));
			destroyView(viewTop.findViewById(R.id.img_top_back_logo));
			destroyView(viewTop.findViewById(R.id.img_top_menu_logo));
			destroyView(viewTop.findViewById(R.id.et_search_text));
			destroyView(viewTop.findViewById(R.id.img_top_share));
			destroyView(viewTop.findViewById(R.id.img_top_add));
			destroyView(viewTop.findViewById(R.id.img_top_preview));
			destroyView(viewTop.findViewById(R.id.img_top_find));

			viewTop.removeAllViews();
			viewTop.removeAllViewsInLayout();

			// Each item in a column has its image and container backgrounds released before the
			// column's children are removed.
			for (int i = 0; i < llMesLeft.getChildCount(); i++) {
				View view_parent = llMesLeft.getChildAt(i);

				destroyView(view_parent.findViewById(R.id.iv_offersImages));
				destroyView(view_parent.findViewById(R.id.ll_news));
			}
			llMesLeft.removeAllViews();
			llMesLeft.removeAllViewsInLayout();

			for (int i = 0; i < llMesRight.getChildCount(); i++) {
				View view_parent = llMesRight.getChildAt(i);

				destroyView(view_parent.findViewById(R.id.iv_offersImages));
				destroyView(view_parent.findViewById(R.id.ll_news));
			}
			llMesRight.removeAllViews();
			llMesRight.removeAllViewsInLayout();

			menuLeft.onDestroy();
			this.getResources().flushLayoutCache();

		} catch (Exception e) {

		} finally {
			System.gc();
			super.onDestroy();
		}

	}

	/**
	 * Null views are skipped; a view without a background throws inside the try, which is logged
	 * and leaves that view's other steps undone.
	 */
	private void destroyView(View v) {
		if (v != null) {
			try {
				v.getBackground().setCallback(null);
				v.destroyDrawingCache();
				v.setBackgroundDrawable(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initTopBar() {
		viewTop = (LinearLayout) findViewById(R.id.view_top);
		img_top_back_back = (ImageView) findViewById(R.id.img_top_back_back);
		img_top_back_logo = (ImageView) findViewById(R.id.img_top_back_logo);
		img_top_menu_logo = (ImageView) findViewById(R.id.img_top_menu_logo);
		img_top_share = (ImageView) findViewById(R.id.img_top_share);
		img_top_add = (ImageView) findViewById(R.id.img_top_add);
		img_top_preview = (ImageView) findViewById(R.id.img_top_preview);
		img_top_find = (ImageView) findViewById(R.id.img_top_find);

		menuLeft = new MenuLeft(this, 5);
		((TextView) findViewById(R.id.tv_top_title))
				.setText(R.string.MessageMainActivity_title);

		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_back);
		ll_menu.setVisibility(View.VISIBLE);
		ll_menu.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {

		// The first back press opens the side menu; a press while it is showing asks whether to
		// exit.
		if (menuLeft.isMenuShowing()) {
			LoginLogoutAction.showExitDialog(mContext);
		} else {
			menuLeft.showMenu();
		}
	}

	@Override
	public void onClick(View v) {
		Log.i("mainactivity", "onClick");

		switch (v.getId()) {
		// 返回键
		case R.id.ll_back:
			menuLeft.showMenu();
			break;
		}

	}

	private void addTime(JSONObject jsonObject) {
		try {
			tv_week.setText(jsonObject.getString("week"));
			tv_calendar.setText(jsonObject.getString("lunarCalendar"));
			String date = jsonObject.getString("date");
			// The date is split at its last dash: "a-b-c" puts "a-b" in tv_date1 and "c" in
			// tv_date2; with no dash the substring throws and is caught.
			tv_date1.setText(date.substring(0, date.lastIndexOf('-')));
			tv_date2.setText(date.substring(date.lastIndexOf('-') + 1));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void addListView() {
		// Even indices go left and odd ones right, so five entries give left 0, 2, 4 and right 1,
		// 3.
		for (int i = 0; i < jsonArray.length(); i += 2) {
			View itemLeft = getListItem(i);
			llMesLeft.addView(itemLeft);

			if (i + 1 < jsonArray.length()) {
				View itemRight = getListItem(i + 1);
				llMesRight.addView(itemRight);
			}
		}
	}

	/**
	 * 消息的列表，加载图片
	 * 
	 * @param position
	 * @return
	 */
	private View getListItem(final int position) {
		// Only a holder for the views while this item is built; it is not kept on the returned
		// view.
		ItemView itemView = new ItemView();

		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.item_news, null);

		itemView.ll_news = (LinearLayout) convertView
				.findViewById(R.id.ll_news);
		itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		itemView.tv_effectiveTime = (TextView) convertView
				.findViewById(R.id.tv_effectiveTime);
		itemView.iv_offersImages = (ImageView) convertView
				.findViewById(R.id.iv_offersImages);

		try {
			JSONObject jsonObject = (JSONObject) jsonArray.getJSONObject(position);
			final String title = jsonObject.getString("title");
			itemView.tv_title.setText("" + title);
			itemView.tv_effectiveTime.setText(""
					+ jsonObject.getString("effectiveTime"));
			final String url = jsonObject.getString("url");

			JSONArray array = jsonObject.getJSONArray("Images");
			String productImage = null;
			// Only the first image is used; its URL is set as the view's tag before loading, and
			// an empty list shows the launcher icon and leaves imgurl null.
			if (array.length() > 0) {
				productImage = array.getJSONObject(0).getString("offersImages");// 第一张图片
				itemView.iv_offersImages.setTag(productImage);
				DownloadImageFile downloadImageFile = new DownloadImageFile(156,
						98);
				downloadImageFile.reflash_tag = false;
				downloadImageFile.loadimage(itemView.iv_offersImages,
						productImage, itemView.iv_offersImages);
			} else {
				itemView.iv_offersImages.setImageResource(R.drawable.ic_launcher);
			}

			// The listener captures these values, so they must be final copies.
			final String imgurl = productImage;
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WebActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("img", imgurl);
					intent.putExtra("info", title);
					intent.putExtra("preview", true);
					intent.putExtra("sharenews", true);
					startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;

	}

	class ItemView {
		LinearLayout ll_news;
		TextView tv_title;
		TextView tv_effectiveTime;
		ImageView iv_offersImages;
	}

	/**
	 * Cancels and forgets the news task; safe to call repeatedly since it checks for null.
	 */
	public void stopAllTask() {
		if (getNewsAsyncTask != null) {
			getNewsAsyncTask.cancel(true);
			getNewsAsyncTask = null;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				switch (msg.what) {

				case 25:// 请求成功
					jsonObject = new JSONObject(msg.obj.toString());
					addTime(jsonObject);
					jsonArray = jsonObject.getJSONArray("informationList");
					// An empty list leaves both columns empty.
					if (jsonArray.length() != 0) {
						addListView();
					}
					break;
				case 155:
					stopAllTask();
					break;
				case 0:
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}

		}
	};

}
