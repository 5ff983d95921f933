/*
 * Shows a paged list of products for one activity whose Id and title come from the JSON in the
 * "data" intent extra. runGainProducts raises the page number and starts a GainActivityByIdTask
 * that reports back through handler. The handler hides the progress dialog, merges the result
 * through gainProductsSuccess (page 1 replaces the list, later pages append) and, in its finally
 * block, cancels and clears the task so the next load can start. Pulling up at the end of the list
 * asks for the next page, and a top button appears once the list is scrolled past the first row.
 * Each row's buy button logs the click and opens GoodsDetailActivity for that product.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GainActivityByIdTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.widget.CircleImageViewNew;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新品首发
 */
public class XinpinshufaActivity extends BaseActivity{
	
	private static final String TAG = "XinpinshufaActivity";
	private PullToRefreshListView ll_pullview;
	private LinearLayout ll_back;
	private TextView tv_top_title;
	private MyListAdapter mAdapter;
	private ListView actualListView = null;
	/**
	 * Stays null until the first non-empty page arrives, and the adapter counts 0 rows while it is
	 * null; page 1 replaces it, later pages append to it.
	 */
	private JSONArray dataJsonArray;
	/**
	 * Number of the last requested page; it is raised before each request and lowered again when a
	 * request fails or returns nothing, so the next pull asks for the same page again.
	 */
	private int page;
	private ImageView iv_top;
	/**
	 * Non-null while a request is in flight; runGainProducts starts a new request only when this
	 * is null, which prevents overlapping loads.
	 */
	private GainActivityByIdTask gainProductsByIdTask = null;
	private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
	private ImageLoader imageLoader; // 获取实例
	/**
	 * Set from the "Id" key of the intent JSON, sent as the first task parameter and parsed to an
	 * int when a row is clicked.
	 */
	private String ACTIVITY_ID = "";
	private SharedPreferencesHelper helper ;
	/**
	 * Receives the task result on the UI thread; what 169 carries the response text and what 0
	 * signals a failed request.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Dismissed before the switch so the dialog closes for every message code,
				// including codes that no case handles.
				ProgressDialogOperate.dismissProgressDialog();

				switch (msg.what) {
				case 169:// 获取进行中的商品
					gainProductsSuccess(msg.obj.toString());
					break;
				case 0:
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT)
							.show();
					// Rolls back the page that runGainProducts raised, so the failed page is
					// requested again.
					page--;
					ll_pullview.onRefreshComplete();
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Reached when the response cannot be parsed in gainProductsSuccess; page is only
				// lowered while above 0.
				if(page!=0)page--;
				ll_pullview.onRefreshComplete();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				return;
			} finally {
				// Runs even after the return in the catch block, so the task reference is always
				// cleared and runGainProducts is unblocked.
				stopAllTask();
			}
		}
	};
	
	/**
	 * 成功获取进行中的商品
	 * @throws JSONException 
	 */
	private void gainProductsSuccess(String msg) throws JSONException {
		gainProductsByIdTask = null;
		if (msg != null) {
			JSONObject value = new JSONObject(msg);
			// Accepts the payload only when ResultCode is "1000" and Data is neither the literal
			// "null" nor empty; anything else shows a hint toast and rolls the page back.
			if (value.getString("ResultCode").equals("1000")&&!value.getString("Data").equalsIgnoreCase("null")&& value.getString("Data").length() > 0) {
				JSONArray temp=value.getJSONArray("Data");
				// An empty array means there are no more items: for example, if page 3 returns [],
				// page drops back to 2, and the next pull requests page 3 again.
				if(temp.length()==0){
					if(page!=0)page--;
				}else{
					if(page==1){
						dataJsonArray = value.getJSONArray("Data");
					}else{
						// JSONArray has no addAll, so each object of the new page is appended one
						// at a time.
						for(int i=0;i<temp.length();i++)
							dataJsonArray.put(temp.getJSONObject(i));
					}
				}
				mAdapter.notifyDataSetChanged();
				ll_pullview.onRefreshComplete();
			} 
			else {
				Toast.makeText(mContext, getResources().getString(R.string.ecoupon_hint), Toast.LENGTH_SHORT).show();
				ll_pullview.onRefreshComplete();
				if(page!=0)page--;
			}
		}
	}

	private void stopAllTask() {
		if(gainProductsByIdTask != null){
			// cancel(true) is harmless after the task has finished; clearing the field is what
			// lets the next request start.
			gainProductsByIdTask.cancel(true);
			gainProductsByIdTask = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_shichihui);

		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		initView();
		// initView must run first, because initValue sets the title text and starts a request
		// whose result uses the adapter and the pull view.
		initValue();
	}

	private void initView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XinpinshufaActivity.this.finish();
			}
		});
		ll_back.setVisibility(View.VISIBLE);
		
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		FontUtil.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");
		
		iv_top = (ImageView) findViewById(R.id.img_top);		
		iv_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Scrolls both the pull container and the inner ListView back to the first row.
				ll_pullview.scrollTo(0, 0);
				actualListView.setSelection(0);
			}
		});
		
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_list);

		mAdapter = new MyListAdapter();
		// Only pulling up past the end triggers onRefresh, so a refresh always loads the next page
		// rather than reloading page 1.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		actualListView.setAdapter(mAdapter);
		registerForContextMenu(actualListView);
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// The back-to-top button stays hidden while the first row is still the first
				// visible item.
				if (firstVisibleItem < 1) {
					iv_top.setVisibility(view.GONE);
				} else {
					iv_top.setVisibility(view.VISIBLE);
				}

			}
		});

		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runGainProducts();
			}
		});
	}

	private void initValue() {
		// Starting at 0 makes the first runGainProducts call request page 1.
		page = 0;
		options = UILApplication.setOptionsLength();
		imageLoader = ImageLoader.getInstance();
		try {
			// If the extra cannot be parsed or lacks "Id" or "ActivityName", the JSONException is
			// only printed and no products are loaded.
			JSONObject js = new JSONObject(getIntent().getStringExtra("data"));
			ACTIVITY_ID = js.getString("Id");
			tv_top_title.setText(js.getString("ActivityName"));
			runGainProducts();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the tracking customer (null when the user is not logged in, otherwise the stored
	 * username) before recording the click event.
	 */
	private void inserCodeOnClick(String title, String decrip) {
		if (!LoginLogoutAction.isLoginSuccess()) { // 判断是否是登录

			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	/**
	 * Uses the same customer logic as inserCodeOnClick, but records a page-load event instead of a
	 * click.
	 */
	private void insertCodeLoading(String text) {
		if (!LoginLogoutAction.isLoginSuccess()) { // 判断是否是登录

			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(text);
	}
	
	/**
	 * 获取进行中的商品
	 */
	private void runGainProducts() {
		if (gainProductsByIdTask == null) {
			insertCodeLoading(mContext.getString(R.string.new_button_name1));
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			// The page is raised before the task is created, so the task receives the new number;
			// the handler lowers it again on failure.
			page++;
			gainProductsByIdTask = new GainActivityByIdTask(mContext, handler, page);
			String[] params = { ACTIVITY_ID , ""};
			gainProductsByIdTask.execute(params);
		}
	}
	
	private class ViewActivity {
		ImageView img_goods;
		ImageView img_quan;
		TextView tv_brand_name;
		TextView tv_buy;
		CircleImageViewNew img_brand_logo;
	}

	/**
	 * Returns true only when the view is non-null and carries an ItemTag whose type matches; any
	 * other view is inflated fresh by getView.
	 */
	private boolean isTypeCorrect(View view, int type) {
		boolean ret = true;

		if (view == null || (ItemTag) view.getTag() == null) {
			ret = false;
		} else {
			ItemTag tag = (ItemTag) view.getTag();
			if (tag.type != type) {
				ret = false;
			}
		}

		return ret;
	}

	private static class ItemType {
		public final static int TYPE_RECOMMEND_HOT = 4;
	}

	private class ItemTag {
		int type;
		ViewActivity itemHot;
	}
	
	private class MyListAdapter extends BaseAdapter {

		public int getCount() {
			return dataJsonArray != null ? dataJsonArray.length(): 0;
		}

		/**
		 * Returns null because getView reads each row straight from dataJsonArray by position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewActivity itemView = null;

			// A recycled row is reused only when its tag marks it with the same item type;
			// otherwise a new row and holder are built.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_RECOMMEND_HOT)) {
				itemView = new ViewActivity();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_xinpinshoufa, null);

				itemView.img_brand_logo = (CircleImageViewNew) convertView.findViewById(R.id.img_brand_logo);
				itemView.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
				itemView.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				itemView.tv_brand_name = (TextView) convertView.findViewById(R.id.tv_brand_name);
				itemView.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_RECOMMEND_HOT;
				tag.itemHot = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.itemHot;
			}

			try {
				JSONObject jsonObject = dataJsonArray.getJSONObject(position);
				// The coupon icon is shown only when the key exists and its value is 1; rows
				// without the key hide it.
				if(jsonObject.has("IsEnableUseECoupon") && jsonObject.getInt("IsEnableUseECoupon")==1)
					itemView.img_quan.setVisibility(View.VISIBLE);
				else
					itemView.img_quan.setVisibility(View.GONE);
				imageLoader.displayImage(jsonObject.getString("JgLogo"),itemView.img_brand_logo, options);
				imageLoader.displayImage(jsonObject.getString("ImgUrl"),itemView.img_goods, options);
				itemView.tv_brand_name.setText(jsonObject.getString("JgName"));
				// The product Id is stored on the button itself, so the listener reads the Id of
				// the row it is currently bound to, even after recycling.
				itemView.tv_buy.setTag(jsonObject.getString("Id"));
				itemView.tv_buy.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {

						inserCodeOnClick(mContext.getString(R.string.new_button_name1), "product-"+view.getTag().toString());
						Intent intent = new Intent(mContext,GoodsDetailActivity.class);
						intent.putExtra("id", view.getTag().toString());
						intent.putExtra("activityId", Integer.parseInt(ACTIVITY_ID));
						intent.putExtra("orderType", 5);
						intent.putExtra("orderStyleid", 2);
						startActivity(intent);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				// Clearing the tag and listener stops a recycled row from opening the product of
				// the item it showed before.
				itemView.tv_buy.setTag(null);
				itemView.tv_buy.setOnClickListener(null);
			}

			return convertView;
		}

	}
	
	@Override
	protected void onResume() {
		// Start and end use the same page name so the statistics service can pair the two calls.
		StatService.onPageStart(mContext, mContext.getString(R.string.new_button_name1));
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPageEnd(mContext, mContext.getString(R.string.new_button_name1));
		super.onPause();
	}
}
