/*
 * Shows a two-pane category browser, with top-level categories in a list on the left and the
 * selected category's Childs in a grid on the right. Category data comes from value if it is
 * already set, otherwise from the category_data cache in SharedPreferences, otherwise from a
 * GetCategoryTask. The task's reply reaches handler and then reflashView, which binds it and
 * writes the cache. index holds the selected category and drives both adapters. Taps on a
 * category, a brand tile, the back button or the search bar all go through onClick.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.adapter.VisitSearchLeftAdapter;
import com.talbevik.adapter.VisitSearchRightAdapter;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMainActivity extends BaseActivity {
	ListView lv_left;
	GridView gv_right;
	/** 搜索栏 */
	LinearLayout top_search_bar;
	/** 返回 */
	LinearLayout ll_back;
	/** 搜索图标 */
	LinearLayout ll_search;
	/** 标题 */
	TextView tv_title;

	VisitSearchRightAdapter rightAdapter;
	VisitSearchLeftAdapter leftAdapter;

	GetCategoryTask getCategoryTask = null;

	JSONArray value = null;

	int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_main);
		// mContext must be set before initValue, whose cache lookup, dialog and task all use it.
		mContext = this;
		initView();
		initValue();
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				// Code 72 carries category data for reflashView, 73 a server Message to show, and
				// 0 a timeout; the finally clears getCategoryTask so a later load can run.
				super.handleMessage(msg);
				ProgressDialogOperate.dismissProgressDialog();
				switch (msg.what) {
				case 72:
					reflashView(msg.obj);
					break;
				case 73:
					JSONObject jo = new JSONObject(msg.obj.toString());
					Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			} finally {
				stopAllTask();
			}

		};
	};

	@Override
	public void onClick(View v) {
		Intent intent = null;
		try {
			switch (v.getId()) {
			// The search bar and the icon both open SearchActivity without the tag_search_all
			// extra, so it runs the all-products search.
			case R.id.top_search_bar:
			case R.id.ll_search:
				intent = new Intent(mContext, SearchActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_back:
				finish();
				break;
			case R.id.ll_brand:
				// Brand tiles carry their category JSON as the view tag: its Name becomes the
				// result title and its Id the categoryId, with type fixed to 1.
				JSONObject jo = (JSONObject) v.getTag();
				intent = new Intent(mContext, SearchResultActivity.class).putExtra("type", "1");
				intent.putExtra("title", jo.getString("Name"));
				intent.putExtra("categoryId", jo.getInt("Id"));
				startActivity(intent);
				break;
			case R.id.tv_category:
				jo = (JSONObject) v.getTag();
				int temp = jo.getInt("index");
				// Tapping the category already selected does nothing; otherwise the left list
				// redraws its highlight and the right grid gets a new adapter for that category's
				// Childs.
				if (temp != index) {
					index = temp;
					leftAdapter.index = jo.getInt("index");
					leftAdapter.notifyDataSetChanged();
					rightAdapter = new VisitSearchRightAdapter(SearchMainActivity.this, value.getJSONObject(index).getJSONArray("Childs"));
					gv_right.setAdapter(rightAdapter);
				}
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		destroyValue();
		super.onDestroy();
	}

	private void initView() {

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(this);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		ll_search.setVisibility(View.VISIBLE);
		ll_search.setOnClickListener(this);
		top_search_bar = (LinearLayout) findViewById(R.id.top_search_bar);
		top_search_bar.setVisibility(View.VISIBLE);
		top_search_bar.setOnClickListener(this);
		((TextView) findViewById(R.id.et_search_text)).setText(R.string.layout_activitysearch_key);
		tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText(R.string.layout_activitysearch_start);
		tv_title.setVisibility(View.GONE);
		lv_left = (ListView) findViewById(R.id.lv_left);
		gv_right = (GridView) findViewById(R.id.gv_right);
		FontUtil.setFont(tv_title, this, "fonts/xiyuan.ttf");
		FontUtil.changeFonts(top_search_bar, this, "fonts/xiyuan.ttf");
	}

	private void initValue() {
		try {
			// value starts null on a new instance, so onCreate falls through to initCategoryData.
			if (value != null) {
				leftAdapter = new VisitSearchLeftAdapter(this, value, index);
				lv_left.setAdapter(leftAdapter);

				rightAdapter = new VisitSearchRightAdapter(SearchMainActivity.this, value.getJSONObject(index).getJSONArray("Childs"));
				gv_right.setAdapter(rightAdapter);
			} else {
				initCategoryData();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 初始化分类数据
	 */
	private void initCategoryData() {
		// A non-empty cached string is used instead of the network; a cache that fails to parse is
		// blanked and replaced by a fresh download, so the bad text is not read again.
		String list = SharedPreferencesHelper.getInstance(mContext).getStringValue("category_data");
		if (list != null && list.length() > 0) {
			JSONArray ja;
			try {
				ja = new JSONArray(list);
				value = ja;
				leftAdapter = new VisitSearchLeftAdapter(this, value, index);
				lv_left.setAdapter(leftAdapter);

				rightAdapter = new VisitSearchRightAdapter(SearchMainActivity.this, value.getJSONObject(index).getJSONArray("Childs"));
				gv_right.setAdapter(rightAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
				SharedPreferencesHelper.getInstance(mContext).putStringValue("category_data", "");
				runGetCategoryTask();
			}
		} else {
			runGetCategoryTask();
		}
	}

	/**
	 * 执行获得分类任务
	 */
	private void runGetCategoryTask() {
		// The dialog is shown before the guard, and a task is created only when none is pending;
		// handler's finally nulls it again.
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		if (getCategoryTask == null) {
			String[] categoryPar = { String.valueOf(0), String.valueOf(0) };
			getCategoryTask = new GetCategoryTask(mContext, handler);
			getCategoryTask.execute(categoryPar);
		}
	}

	/**
	 * 刷新分类数据
	 * 
	 * @param obj
	 */
	private void reflashView(Object obj) {
		try {
			JSONObject jo = new JSONObject(obj.toString());
			String data = jo.getString("Data");
			// Data is accepted unless it is empty or the text "null". It is saved once binding
			// succeeds, so later visits read the cache instead of the network.
			if (!data.equalsIgnoreCase("") && !data.equalsIgnoreCase("null")) {
				// 绑定到显示界面
				value = jo.getJSONArray("Data");
				leftAdapter = new VisitSearchLeftAdapter(this, value, index);
				lv_left.setAdapter(leftAdapter);

				// The grid is filled from the first category's Childs.
				rightAdapter = new VisitSearchRightAdapter(SearchMainActivity.this, value.getJSONObject(0).getJSONArray("Childs"));
				gv_right.setAdapter(rightAdapter);

				// 保存本地
				SharedPreferencesHelper.getInstance(mContext).putStringValue("category_data", data);

			} else {
				Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
		}

	}

	private void destroyValue() {
		stopAllTask();
	}

	private void stopAllTask() {
		if (getCategoryTask != null) {
			getCategoryTask.cancel(true);
			getCategoryTask = null;
		}
	}
}
