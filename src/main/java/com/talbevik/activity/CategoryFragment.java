/*
 * Shows product categories in two panes: top-level categories in a list on the left and the
 * selected category's Childs in a grid on the right. Each time the fragment becomes visible it
 * loads them from the category_data preference if present, otherwise through GetCategoryTask,
 * whose reply the handler passes to refreshView to fill both adapters and store the cache. onClick
 * reads the JSON tag of a tapped category or sub-category view to switch the selection or open
 * search results. A top button appears once the grid scrolls past its first rows and returns the
 * grid to the start.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.adapter.VisitSearchLeftAdapter;
import com.talbevik.adapter.VisitSearchRightAdapter;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment  extends BaseFragment{

	private ListView lv_left;
	private GridView gv_right;
	private TextView tv_title;
	private VisitSearchLeftAdapter leftAdapter;
	private VisitSearchRightAdapter rightAdapter;
	private SharedPreferencesHelper helper;

	private ImageView img_top;


	// 异步任务
	private GetCategoryTask getCategoryTask = null;

	// 拿到左侧的JSON对象
	private JSONArray value = null;

	// 判断是哪一个子项被选中
	private int index = 0;

	/**
	 * True while the fragment is visible, so destroyValue runs only on a real change from visible
	 * to hidden.
	 */
	public boolean TAG_VISIBLE = false;

	int viewStatus = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.activity_search_main, container, false);
		mContext = getActivity();
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		initView(v);
		return v;
	}

	private void initView(View v) {
		lv_left = (ListView) v.findViewById(R.id.lv_left);
		gv_right = (GridView) v.findViewById(R.id.gv_right);

		img_top = (ImageView) v.findViewById(R.id.img_top);
		img_top.setOnClickListener(this);
		img_top.setVisibility(View.GONE);

		// On finger lift the top button is shown only when the grid's own scroll offset equals the
		// view height; this listener never hides it and never consumes the event.
		gv_right.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				 if (event.getAction() == MotionEvent.ACTION_UP) {
					lastY = gv_right.getScrollY();	

					if (lastY == v.getHeight()) {
						img_top.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});

		//添加滚动事件监听
		gv_right.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int getLastVisiblePosition = 0;
			private int lastVisiblePositionY = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				System.out.println("firstVisibleItem:  "+ firstVisibleItem);
				// Example: with firstVisibleItem 0 to 2 the button is hidden, from 3 on it is
				// shown; this runs on every scroll callback, so the latest position decides.
				if (firstVisibleItem< 3) {
					img_top.setVisibility(View.GONE);
				} else {
					img_top.setVisibility(View.VISIBLE);
				}
			}
		});



		// 字体修改
		FontUtil.setFont(tv_title, mContext, "fonts/xiyuan.ttf");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// initValue runs again on each visible change and reuses the cache when present; turning
		// hidden cancels a pending category request.
		if (isVisibleToUser) {
			TAG_VISIBLE = true;
			initValue();
		} else if(TAG_VISIBLE){
			TAG_VISIBLE = false;
			destroyValue();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}



	/**
	 * what 72 carries the category reply and 73 a reply whose Message is only shown; every message
	 * dismisses the dialog, and the finally block clears the task so a later fetch can start one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				ProgressDialogOperate.dismissProgressDialog();
				switch (msg.what) {
				case 0:
					//网络超时
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;
				case 72:
					refreshView(msg.obj);
					break;
				case 73:
					JSONObject jo = new JSONObject(msg.obj.toString());
					Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
					break;
				default:

					break;
				}
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			}finally{
				stopAllTask();
			}

		};
	};


	private void initValue() {
		// Cached categories are used first. Once "category_data" is stored and parses, this path
		// never fetches again.
		String list = helper.getStringValue("category_data");
		if (list != null && list.length() > 0) {
			try {
				value = new JSONArray(list);
				// 这里填充左侧列表适配器
				leftAdapter = new VisitSearchLeftAdapter( CategoryFragment.this, value, index);
				lv_left.setAdapter(leftAdapter);
				//这里填充右侧列表适配器
				rightAdapter = new VisitSearchRightAdapter( CategoryFragment.this, value.getJSONObject(index).getJSONArray("Childs"));
				gv_right.setAdapter(rightAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
				// A cache that fails to parse, or whose entry at index lacks a Childs array, is
				// wiped and the categories are fetched again.
				helper.putStringValue("category_data", "");
				runGetCategoryTask();
			}
		} else {
			// The loading event is recorded only for a network fetch, not when the cache is used.
			insertCodeLoading("分类加载");
			//这里调用获取分类接口
			runGetCategoryTask();
		}
	}
	/**
	 * 插码方法
	 * @param title : 标题
	 * @param decrip : 插码描述
	 */
	private void inserCodeOnClick(String title, String decrip) {
		// The tracked customer is null for a guest and the stored user name after login, set
		// before each page event.
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	private void insertCodeLoading(String title) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(title);
	}


	/**
	 * 获取分类接口
	 */
	private void runGetCategoryTask() {
		// The dialog is shown on every call, but a new task starts only when none is pending; the
		// pending task's reply then dismisses it.
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		if (getCategoryTask == null) {
			String[] categoryPar = new String[] {"0", "0"};
			getCategoryTask = new GetCategoryTask(mContext, handler);
			getCategoryTask.execute(categoryPar);
		}
	}


	@SuppressWarnings("deprecation")
	private void refreshView(Object obj) {
		try{
			JSONObject jo = new JSONObject(obj.toString());
			// An empty Data or the text "null" counts as failure. Any exception below shows an
			// error message.
			String data = jo.getString("Data");
			if(!data.equalsIgnoreCase("") && !data.equalsIgnoreCase("null")){

				value = jo.getJSONArray("Data");
				// 这里填充左侧列表适配器
				leftAdapter = new VisitSearchLeftAdapter( CategoryFragment.this, value, index);
				lv_left.setAdapter(leftAdapter);

				//这里填充右侧列表适配器
				rightAdapter = new VisitSearchRightAdapter( CategoryFragment.this, value.getJSONObject(0).getJSONArray("Childs"));
				gv_right.setAdapter(rightAdapter);

				// The raw Data text is cached once it has parsed, so initValue reuses it on later
				// visits.
				SharedPreferencesHelper.getInstance(mContext).putStringValue("category_data", data);
			} else {
				Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
		}
	}

	private void destroyValue() {
		// Only the request is cancelled; value and the shown adapters are kept.
		stopAllTask();
	}

	/**
	 * 停止所有任务
	 */
	private void stopAllTask() {
		if (getCategoryTask != null) {
			getCategoryTask.cancel(true);
			getCategoryTask = null;
		}

	}


	@Override
	public void onClick(View v) {

		try {
			JSONObject jo;
			switch (v.getId()) {
			case R.id.tv_category://左侧列表栏目点击事件
				jo = (JSONObject) v.getTag();
				int temp = jo.getInt("index");
				// Tapping the category already selected does nothing; otherwise the left highlight
				// moves and the grid gets a new adapter for that category's Childs.
				if (temp != index) {
					index = temp;
					//点击左侧列表进行插码
					inserCodeOnClick("分类", "catogry-" + jo.getString("Name"));

					leftAdapter.index = jo.getInt("index");
					leftAdapter.notifyDataSetChanged();
					//右侧列表适配器
					rightAdapter = new VisitSearchRightAdapter(CategoryFragment.this, value.getJSONObject(index).getJSONArray("Childs"));
					//填充右侧适配器
					gv_right.setAdapter(rightAdapter);
				}
				break;
			case R.id.ll_brand://子分类项监听
				jo = (JSONObject) v.getTag();
				inserCodeOnClick("分类", "childCatogry-" + jo.getString("Name"));
				// Opens search results for the tapped sub-category, passing its Name as the title
				// and its Id as categoryId.
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("title", jo.getString("Name"));
				intent.putExtra("categoryId", jo.getInt("Id"));
				startActivity(intent);
				//这里跳转到搜索结果界面
				//没有其他条件，只有当前分类id，进行查询
				break;
			case R.id.top_search_bar://搜索框点击事件
			case R.id.ll_search:
				intent = new Intent(mContext, SearchActivity.class);
				startActivity(intent);
				break;            
           case R.id.img_top:
        	   // Scrolling and selection both return the grid to its first item.
        	   gv_right.scrollTo(0, 0);
        	   gv_right.setSelection(0);
                
				break;
			}
		} catch (Exception e) {
			// Any failure, such as a tag without index, Name or Id, is printed and the click is
			// ignored.
			e.printStackTrace();
		}

	}
	
	public void onPause() {
		// Page timing for the category page ends here and starts in onResume, so the statistics
		// pair each visit.
		StatService.onPageEnd(mContext, "分类");
		super.onPause();

	}


	@Override
	public void onResume() {
		StatService.onPageStart(mContext, "分类");
		super.onResume();
	}

}
