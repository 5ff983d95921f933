/*
 * Shows a paged, sortable grid of products for one category taken from the launching Intent.
 * onCreate wires the views in initView, then calls initValue, which starts a GetProuctByListTask
 * with the category, sort type, page and direction. The task reports back through handler; message
 * 139 goes to reflashView, which appends the returned "Data" array to value and refreshes the
 * adapter. Tapping a sort tab resets page to 1, clears value in reflashTextView and reloads, while
 * pulling from the end increments page and appends the next page to the same list.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.adapter.SearchResultAdapter;
import com.talbevik.task.GetProuctByListTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity{

	private SharedPreferencesHelper helper;
	private ImageView img_top;
	LinearLayout ll_default,ll_sale,ll_price,ll_new,ll_menu,ll_back,ll_null;
	TextView tv_default,tv_sale,tv_price,tv_new,tv_top_title;
	ImageView iv_default,iv_sale,iv_price,iv_new,iv_menu;
	PullToRefreshGridView gv_search_result;
	SearchResultAdapter adapter;
	
	/**
	 * secquence holds SEARCH_ASC or SEARCH_DESC and sortType holds one of the sort codes; both are
	 * sent as text in the task's parameter array, and SEARCH_DESC and SEARCH_DEFAULT share the
	 * value 0.
	 */
	private int SEARCH_ASC = 1;
	private int SEARCH_DESC = 0;
	private int SEARCH_DEFAULT = 0;
	private int SEARCH_STOCK = 5;
	private int SEARCH_REBATE = 4;
	private int SEARCH_PRICE = 2;
	private int SEARCH_SALE = 3;
	private int SEARCH_TIME = 6;
	/**
	 * Together with index and page, these fields describe the current query, which initValue sends
	 * as a request.
	 */
	int secquence = SEARCH_DESC;
	int sortType = SEARCH_DEFAULT;
	int categoryId = 0;
	GridView actualGridView = null;
	String title = "";
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_search_result);
		mContext = SearchResultActivity.this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		initView();
		initValue(true,true);
	}
	

	/**
	 * Passes the product image of each visible grid child to destroyView; any exception is
	 * swallowed so that super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try{
			for (int i = 0; i < actualGridView.getChildCount(); i++) {
				destroyView(actualGridView.getChildAt(i).findViewById(R.id.iv_product));
			}
		}catch(Exception e){
			
		}finally{
			System.gc();
		}
		super.onDestroy();
	}


	/**
	 * Every registered view routes its click here, and any exception, including a JSON error from
	 * an item's tag, is only printed.
	 */
	@Override
	public void onClick(View v) {
		try{
			switch (v.getId()) {
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.ll_rebate:
				this.inserCodeOnClick(title, "按返利排序");
				// Tapping the active tab again flips the direction, while tapping another tab
				// selects it and starts descending. For example, with index 0 and DESC, tapping
				// this tab gives ASC, and then tapping sale gives index 1 and DESC.
				if(index == 0){
					if(secquence == SEARCH_ASC)
						secquence = SEARCH_DESC;
					else
						secquence = SEARCH_ASC;
				}else{
					index = 0;
					secquence = SEARCH_DESC;
				}
				// Back to the first page, because reflashTextView empties value; the new sort
				// replaces the list instead of appending to it.
				page = 1;
				sortType = SEARCH_DEFAULT;
				// Must run before initValue, since it swaps in an empty value that reflashView
				// will then fill; the adapter keeps showing its old array until the response
				// arrives.
				reflashTextView();
				initValue(false,true);
				break;
			case R.id.ll_sale:
				this.inserCodeOnClick(title, "按销量排序");
				if(index == 1){
					if(secquence == SEARCH_ASC)
						secquence = SEARCH_DESC;
					else
						secquence = SEARCH_ASC;
				}else{
					index = 1;
					secquence = SEARCH_DESC;
				}
				page = 1;
				sortType = SEARCH_SALE;
				reflashTextView();
				initValue(false,true);
				break;
			case R.id.ll_price:
				this.inserCodeOnClick(title, "按价格排序");
				if(index == 2){
					if(secquence == SEARCH_ASC)
						secquence = SEARCH_DESC;
					else
						secquence = SEARCH_ASC;
				}else{
					index = 2;
					secquence = SEARCH_DESC;
				}
				page = 1;
				sortType = SEARCH_PRICE;
				reflashTextView();
				initValue(false,true);
				break;
			case R.id.ll_new:
				if(index == 3){
					if(secquence == SEARCH_ASC)
						secquence = SEARCH_DESC;
					else
						secquence = SEARCH_ASC;
				}else{
					index = 3;
					secquence = SEARCH_DESC;
				}
				page = 1;
				sortType = SEARCH_TIME;
				reflashTextView();
				initValue(false,true);
				break;
			case R.id.ll_menu:
				// sort toggles between 0 (two columns) and 1 (one column). A new adapter over the
				// same value is set so that its item layout follows the new mode.
				if(sort == 0){
					this.inserCodeOnClick(title, "横向显示");
					sort = 1;
					actualGridView.setNumColumns(1);
					iv_menu.setBackgroundResource(R.drawable.ic_search_sort1);
				}else{
					this.inserCodeOnClick(title, "竖向显示");
					sort = 0;
					actualGridView.setNumColumns(2);
					iv_menu.setBackgroundResource(R.drawable.ic_search_sort2);
				}
				adapter = new SearchResultAdapter(this, value);
				adapter.sort = sort;
				actualGridView.setAdapter(adapter);
				break;
			case R.id.ll_search_result:
				// Each item's tag is expected to be its product JSONObject, and its "id" is
				// forwarded as the "id" extra.
				JSONObject data = (JSONObject) v.getTag();
				Intent intent1 = new Intent(mContext,GoodsDetailActivity.class);
				this.inserCodeOnClick(title, "product-"+data.getString("id"));
				intent1.putExtra("id", data.getString("id"));
				startActivity(intent1);
				
				break;
			case R.id.img_top:
				// Scrolls the pull-to-refresh wrapper and selects the first item, so both return
				// to the top.
				gv_search_result.scrollTo(0, 0);
				actualGridView.setSelection(0);
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * ll_default is bound to R.id.ll_rebate, so onClick's ll_rebate case is the default tab with
	 * index 0, matching the initial highlight of tv_default. The adapter starts on the empty
	 * value, and PULL_FROM_END allows only pulling up to load the next page.
	 */
	private void initView(){
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
		
		ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(this);
		ll_menu.setVisibility(View.VISIBLE);
		
		ll_null = (LinearLayout) findViewById(R.id.ll_null);
		ll_null.setVisibility(View.GONE);
		
		tv_top_title =(TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setVisibility(View.VISIBLE);
		
		ll_default = (LinearLayout) findViewById(R.id.ll_rebate);
		ll_default.setOnClickListener(this);
		ll_sale = (LinearLayout) findViewById(R.id.ll_sale);
		ll_sale.setOnClickListener(this);
		ll_price = (LinearLayout) findViewById(R.id.ll_price);
		ll_price.setOnClickListener(this);
		ll_new = (LinearLayout) findViewById(R.id.ll_new);
		ll_new.setOnClickListener(this);
		iv_menu = (ImageView) findViewById(R.id.iv_menu);

		iv_default = (ImageView) findViewById(R.id.iv_default);
		iv_sale = (ImageView) findViewById(R.id.iv_sale);
		iv_price = (ImageView) findViewById(R.id.iv_price);
		iv_new = (ImageView) findViewById(R.id.iv_new);
		img_top = (ImageView) findViewById(R.id.img_top);
		img_top.setOnClickListener(this);
		tv_default = (TextView) findViewById(R.id.tv_default);
		tv_sale = (TextView) findViewById(R.id.tv_sale);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_new= (TextView) findViewById(R.id.tv_new);
		tv_default.setTextColor(getResources().getColor(R.color.white));
		tv_default.setBackgroundColor(getResources().getColor(R.color.top_background_red));
		
		FontUtil.changeFonts((LinearLayout)findViewById(R.id.ll_sort), this, "fonts/xiyuan.ttf");
		gv_search_result = (PullToRefreshGridView) findViewById(R.id.gv_search_result);
		adapter = new SearchResultAdapter(this, value);
		gv_search_result.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualGridView = gv_search_result.getRefreshableView();
		registerForContextMenu(actualGridView);
		actualGridView.setAdapter(adapter);
		gv_search_result.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// page is raised before loading. If the load fails or comes back empty, the
				// handler or reflashView lowers it again so that the next pull retries the same
				// page.
				page++;
				initValue(false,false);
			}
		});
	}
	
	/**
	 * init is true only from onCreate and reads categoryId (default 0) and title from the Intent;
	 * show controls the progress dialog. The parameters are categoryId, "0", sortType, page,
	 * secquence and "0", so first opening category 12 sends {"12","0","0","1","0","0"}.
	 */
	private void initValue(boolean init,boolean show){
		if(init){
			categoryId = getIntent().getIntExtra("categoryId", 0);
			title = getIntent().getStringExtra("title");
			tv_top_title.setText(title);
		}
		if(show)
			ProgressDialogOperate.showProgressDialog(mContext, handler);
		this.insertCodeLoading("childCatory-"+title+"加载");
		getProuctByListTask = new GetProuctByListTask(mContext, handler);
		String[] params = { ""+categoryId, 0 + "", ""+sortType,
				page + "", ""+secquence, "0"};
		// Each call replaces getProuctByListTask, so stopAllTask only ever reaches the most recent
		// task.
		getProuctByListTask.execute(params);
	}
	
	/**
	 * Sets the analytics customer to null when logged out, or to the stored username otherwise,
	 * then records the click with the page title and description.
	 */
	private void inserCodeOnClick(String title,String decrip){
		if(!LoginLogoutAction.isLoginSuccess()){
			InsertCodeUtil.insertCodeCustomer(null);
		}else{
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	/**
	 * Uses the same customer selection as inserCodeOnClick, but records a page-load event instead
	 * of a click.
	 */
	private void insertCodeLoading(String str){
		if(!LoginLogoutAction.isLoginSuccess()){
			InsertCodeUtil.insertCodeCustomer(null);
		}else{
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(str);
	}
	/**
	 * Selected tab, 0 to 3, matching the four sort tabs in onClick; reflashTextView styles the
	 * tabs from it.
	 */
	int index = 0;
	/**
	 * Besides restyling the tabs, this replaces value with an empty array. The tabs for indexes 0
	 * to 2 get an up or down drawable but their arrow stays GONE; only the index 3 branch shows
	 * its arrow, and it leaves the background colours unchanged.
	 */
	private void reflashTextView(){
		value = new JSONArray();
		if(index == 0){
			tv_default.setTextColor(getResources().getColor(R.color.white));
			tv_sale.setTextColor(getResources().getColor(R.color.default_text_tab));
			tv_price.setTextColor(getResources().getColor(R.color.default_text_tab));
			tv_new.setTextColor(getResources().getColor(R.color.default_text_description));
			
			tv_default.setBackgroundColor(getResources().getColor(R.color.top_background_red));
			tv_sale.setBackgroundColor(getResources().getColor(R.color.bg));
			tv_price.setBackgroundColor(getResources().getColor(R.color.bg));
			if(secquence == SEARCH_DESC)
				iv_default.setBackgroundResource(R.drawable.ic_sort_down);
			else
				iv_default.setBackgroundResource(R.drawable.ic_sort_up);
			iv_default.setVisibility(View.GONE);
			iv_sale.setVisibility(View.GONE);
			iv_price.setVisibility(View.GONE);
			iv_new.setVisibility(View.GONE);
		}else if(index == 1){
			tv_default.setTextColor(getResources().getColor(R.color.default_text_tab));
			tv_sale.setTextColor(getResources().getColor(R.color.white));
			tv_price.setTextColor(getResources().getColor(R.color.default_text_tab));
			tv_new.setTextColor(getResources().getColor(R.color.default_text_description));
			
			tv_default.setBackgroundColor(getResources().getColor(R.color.bg));
			tv_sale.setBackgroundColor(getResources().getColor(R.color.top_background_red));
			tv_price.setBackgroundColor(getResources().getColor(R.color.bg));
			if(secquence == SEARCH_DESC)
				iv_sale.setBackgroundResource(R.drawable.ic_sort_down);
			else
				iv_sale.setBackgroundResource(R.drawable.ic_sort_up);
			iv_default.setVisibility(View.GONE);
			iv_sale.setVisibility(View.GONE);
			iv_price.setVisibility(View.GONE);
			iv_new.setVisibility(View.GONE);
		}else if(index == 2){
			tv_default.setTextColor(getResources().getColor(R.color.default_text_tab));
			tv_sale.setTextColor(getResources().getColor(R.color.default_text_tab));
			tv_price.setTextColor(getResources().getColor(R.color.white));
			tv_new.setTextColor(getResources().getColor(R.color.default_text_description));
			
			tv_default.setBackgroundColor(getResources().getColor(R.color.bg));
			tv_sale.setBackgroundColor(getResources().getColor(R.color.bg));
			tv_price.setBackgroundColor(getResources().getColor(R.color.top_background_red));
			if(secquence == SEARCH_DESC)
				iv_price.setBackgroundResource(R.drawable.ic_sort_down);
			else
				iv_price.setBackgroundResource(R.drawable.ic_sort_up);
			iv_default.setVisibility(View.GONE);
			iv_sale.setVisibility(View.GONE);
			iv_price.setVisibility(View.GONE);
			iv_new.setVisibility(View.GONE);
		}else if(index == 3){
			tv_default.setTextColor(getResources().getColor(R.color.default_text_description));
			tv_sale.setTextColor(getResources().getColor(R.color.default_text_description));
			tv_price.setTextColor(getResources().getColor(R.color.default_text_description));
			tv_new.setTextColor(getResources().getColor(R.color.top_background_red));
			if(secquence == SEARCH_DESC)
				iv_new.setBackgroundResource(R.drawable.ic_sort_down);
			else
				iv_new.setBackgroundResource(R.drawable.ic_sort_up);
			iv_default.setVisibility(View.GONE);
			iv_sale.setVisibility(View.GONE);
			iv_price.setVisibility(View.GONE);
			iv_new.setVisibility(View.VISIBLE);
		}
	}


	
	/**
	 * The progress dialog is dismissed before dispatching on msg.what, and the finally block
	 * always calls stopAllTask. Any exception inside shows the same timeout toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				ProgressDialogOperate.dismissProgressDialog();
				switch (msg.what) {
				// product list result
				case 139:
					reflashView(msg.obj);
					break;
				// network timeout
				case 0:
					// Undoes the page++ made by a pull, so page never drops below 1 and the next
					// pull asks for the same page again.
					if (page > 1)
						page--;
					gv_search_result.onRefreshComplete();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			}  finally {
				stopAllTask();
			}
		}
	};
	/**
	 * sort is the layout mode, page is 1-based, and value accumulates the products of every page
	 * loaded since the last sort change.
	 */
	int sort = 0;
	int page = 1;
	int pageSize = 20;
	JSONArray value = new JSONArray();
	int type = 1;

	/**
	 * Parses obj's text as JSON. When handleHttpResult rejects it, a first-page load swaps the
	 * grid for ll_null, while a later page just rolls page back; for example, an empty page 3
	 * returns page to 2 and keeps the grid.
	 */
	private void reflashView(Object obj) {
		try {
			JSONObject jo = new JSONObject(obj.toString());
			if(!handleHttpResult(jo, true, false)) {
				if (page > 1)
					page--;
				else{
					gv_search_result.setVisibility(View.GONE);
					ll_null.setVisibility(View.VISIBLE);
				}
				gv_search_result.onRefreshComplete();
			} else {
				try {
					JSONArray temp = jo.getJSONArray("Data");
					if(temp.length()>0){
						gv_search_result.setVisibility(View.VISIBLE);
						ll_null.setVisibility(View.GONE);
						// Appends rather than replaces, so pages stack in value in load order.
						for(int i =0;i<temp.length();i++)
							value.put(temp.getJSONObject(i));
						
					}else{
						if (page > 1)
							page--;
						else{
							Log.i("", "=====tv_null");
							gv_search_result.setVisibility(View.GONE);
							ll_null.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					if (page > 1)
						page--;
					else{
						gv_search_result.setVisibility(View.GONE);
						ll_null.setVisibility(View.VISIBLE);
					}
					e.printStackTrace();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				}
				// The adapter is pointed at value again because reflashTextView may have replaced
				// value with a new array that the adapter does not yet hold.
				adapter.value = value;
				adapter.notifyDataSetChanged();
				gv_search_result.onRefreshComplete();
			}
		} catch (Exception e) {
			// A parse failure rolls the page back but leaves the current views as they are.
			if (page > 1)
				page--;
			e.printStackTrace();
			gv_search_result.onRefreshComplete();
		}
	}

	GetProuctByListTask getProuctByListTask = null;

	/**
	 * Cancels the stored task with cancel(true) and clears the reference, so the next initValue
	 * starts a new task.
	 */
	private void stopAllTask() {

		if (getProuctByListTask != null) {
			getProuctByListTask.cancel(true);
			getProuctByListTask = null;
		}
	}
	
}
