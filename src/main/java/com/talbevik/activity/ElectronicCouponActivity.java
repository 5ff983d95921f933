/*
 * Shows the e-coupon shopping page: a header row with the user's coupon balance, two tabs and a
 * category grid, followed by a paged product list. initValue starts a balance request and a
 * category request, and the category reply selects the first category and starts the first product
 * request. Every reply comes back through handler, keyed by msg.what, which clears that request's
 * task field so another request of the same kind can start. cate_id, sellPrice, page and the JSON
 * arrays are shared by the request parameters and both adapters, so each filter change resets page
 * to 0 and empties productsJsonArray before fetching again.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GainActivityByIdTask;
import com.talbevik.task.GainActivityProductCategory;
import com.talbevik.task.GainEcouponValue;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.widget.MyGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：电子券购物首页
 * 
 * 类名：ElectronicCouponActivity
 * 
 **/
public class ElectronicCouponActivity extends BaseActivity{
	private static final String TAG = "ElectronicCouponActivity";  // tag
	private ListView actualListView = null;
	/**
	 * Value put into sellPrice for the unfiltered list, set in initValue and by the right tab; a
	 * category fetch sends 0 instead. It travels as the fourth product-request parameter.
	 */
	private final int goodsPrice = 50;    //products默认排序
	/**
	 * page counts product pages already requested: runGainProducts increments it before each
	 * fetch, and empty or failed replies step it back, so 0 means nothing is loaded.
	 */
	private int cate_id,sellPrice,page; //cate_id 0 表示未选类别
    /**
     * categoryShowNum caps the collapsed category grid at 8 entries; gridviewNum divides the
     * screen width to size each grid cell.
     */
    private final int categoryShowNum = 8, gridviewNum = 4;
	private SharedPreferencesHelper helper; // SharedPreferencesHelper
	private TextView tv_value, tv_coupon, tv_top_title;
	/**
	 * Passed on as a string extra when a product opens its detail page.
	 */
	private int ActivityType;
	private String ActivityId,selectCatrgory = null;
    private String ActivityName = null;
	private LinearLayout ll_back;
	private ImageView iv_top;
	private int screenWidth;
	private PullToRefreshListView ll_pullview;
    private ElectronicCouponAdapter mAdapter;
    private GridAdapter mGridAdapter;
    /**
     * Each task field is non-null only while its request is pending; the run methods refuse to
     * start a second one, and the handler or stopAllTask sets it back to null.
     */
    private GainActivityByIdTask gainProductsByIdTask = null;
    private GainActivityProductCategory gainCategoryByIdTask = null;
    private GainEcouponValue gainEcouponValueTask = null;
    /**
     * productsJsonArray backs the list rows after the header; tempCategoryJsonArray holds the full
     * category reply, categoryJsonArray what the grid shows, and selectCatrgoryJsonArray the grid
     * contents parked while a category click keeps the grid empty.
     */
    private JSONArray productsJsonArray,tempCategoryJsonArray,categoryJsonArray,selectCatrgoryJsonArray;
    /**
     * Balance already divided by 100; shown in tv_value whenever the header row is bound.
     */
    private float EcouponValue;
    /** DisplayImageOptions */
	private DisplayImageOptions options;
	/** ImageLoader */
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecoupon_activity);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		// initView must run first: it creates the adapters and widgets that initValue writes to
		// and that the task replies notify.
		initView();
		initValue();

	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		// Sets up the widgets and list; the two adapters are created here, before any request
		// starts, because every reply calls notifyDataSetChanged on them.
		ll_back = (LinearLayout) findViewById(R.id.ll_back); // 导航回退按钮
		ll_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_back.setVisibility(View.VISIBLE);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title); // 标题
		FontUtil.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");
		iv_top = (ImageView) findViewById(R.id.img_top);
		iv_top.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Scrolls both the pull wrapper and the inner list back to the header row.
				ll_pullview.scrollTo(0, 0);
				actualListView.setSelection(0);
			}
		});
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_list);
		mAdapter = new ElectronicCouponAdapter();
        mGridAdapter = new GridAdapter();
		// Only a pull from the list end triggers onRefresh, so the gesture loads the next page
		// instead of reloading.
		ll_pullview.setMode(Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(mAdapter);
		actualListView.setOnScrollListener(new OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}
					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// The back-to-top button shows only once the header row at position 0 has
						// scrolled out of view.
						if (firstVisibleItem  < 1) {
							iv_top.setVisibility(View.GONE);
						} else {
							iv_top.setVisibility(View.VISIBLE);
						}
					}
		});
		ll_pullview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {runGainProducts();
					}
				});
		ll_pullview.onRefreshComplete();
		/* 设置ImageLoader的配置参数 */
		options = UILApplication.setOptionsLength();
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * 控件赋值操作
	 */
    private void initValue() {
    	//获取屏幕宽度
	    DisplayMetrics dm = new DisplayMetrics();      
	    // Screen width is kept for GridAdapter, which splits it into equal cell widths.
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Starts with the unfiltered filter values; the category reply later replaces them with
        // the first category.
        cate_id = 0;
        sellPrice = goodsPrice;
        page = 0;
        //得到所传ActivityId
        ActivityId = getIntent().getStringExtra("ActivityId");
        ActivityType =  getIntent().getIntExtra("ActivityType",0);
        ActivityName = getIntent().getStringExtra("ActivityName");
        // Falls back to the coupon page name when no ActivityName extra was passed or it is empty.
        if (null != ActivityName &&!ActivityName.isEmpty()) {
        	tv_top_title.setText(ActivityName);
        }else {
        	tv_top_title.setText(getResources().getString(R.string.ecoupon_name));
		}
        // Records a page-load event named after the coupon page.
        insertCodeLoading(getResources().getString(R.string.ecoupon_name)+"加载");
        productsJsonArray = new JSONArray();
        categoryJsonArray = new JSONArray();
        // Balance and categories are requested side by side; products are not requested here
        // because gainCategorySuccess starts the first product request once categories arrive.
        runGainEcouponValue();
        runGainCategory();
	}
    
    /**
     * 埋点
     */
    private void inserCodeOnClick(String title,String decrip) {
    	// Reports the customer as null when logged out, otherwise the stored value under the "
    	// username" key, then records the click with its title and description.
    	if (!LoginLogoutAction.isLoginSuccess()) {
    		InsertCodeUtil.insertCodeCustomer(null);
		}else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title,decrip);
	}
    /**
     * 埋点
     */
    private void insertCodeLoading(String str) {
    	 // Same customer reporting as inserCodeOnClick, followed by a page-load event.
    	 if (!LoginLogoutAction.isLoginSuccess()) {
	    		InsertCodeUtil.insertCodeCustomer(null);
		  }else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		  }
	     InsertCodeUtil.insertCodePageLoading(str);
	} 
    
    /**
     * 电子券余额run
     */
    private void runGainEcouponValue() {
    	// Starts only when no balance request is pending; the progress dialog is dismissed when
    	// the handler receives code 445 or 0, or on its catch path.
    	if (gainEcouponValueTask == null) {
    		ProgressDialogOperate.showProgressDialog(mContext, handler);
			gainEcouponValueTask = new GainEcouponValue(mContext,handler);
			String[] p = {LoginLogoutAction.gainUserName()};
			gainEcouponValueTask.execute(p);
    	}
	}
    
    /**
     * 分页获取ActivityById的商品 run
     */
    private void runGainProducts() {
		if (gainProductsByIdTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext,handler);
			// page is advanced before the request so the task asks for the next page; e.g. with
			// page 2 loaded the next pull sends 3, and an empty or failed reply brings it back to
			// 2.
			page = page+ 1;
			gainProductsByIdTask = new GainActivityByIdTask(mContext,handler,page);
			// Parameter order is ActivityId, an empty second value, cate_id, then sellPrice.
			String[] p = {ActivityId,"",String.valueOf(cate_id),String.valueOf(sellPrice)};
			gainProductsByIdTask.execute(p);
		}
	}
	
	/**
     * 活动商品详情页, Activity类别 run
     */
    private void runGainCategory() {
    	// Starts only when no category request is pending; it sends ActivityId alone.
    	if (gainCategoryByIdTask == null) {
    		ProgressDialogOperate.showProgressDialog(mContext, handler);
			gainCategoryByIdTask = new GainActivityProductCategory(mContext,handler);
			String[] p = {ActivityId};
			gainCategoryByIdTask.execute(p);
    	}
	}
    
    /**
     * handler
     */
    Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
            // Runs every task reply on the main thread: msg.obj, when present, is parsed as a JSON
            // object and msg.what picks the branch. A null payload leaves jsonObject null, so the
            // success method's first getString throws and the catch shows the timeout toast and
            // cancels pending requests.
            JSONObject jsonObject = null;
            try {
            	if(msg.obj!=null){
                   jsonObject = new  JSONObject(msg.obj.toString());
            	}
                Log.i(TAG, "msg.what=" + msg.what);
                switch (msg.what) {
                // 169 is a page of products; the task field is cleared before parsing so that the
                // catch can tell whether the page increment still needs undoing.
                case 169:
					ProgressDialogOperate.dismissProgressDialog();
					gainProductsByIdTask = null;
					gainProductsSuccess(jsonObject);
					break; 
                // 444 is the category reply.
                case 444:
                	ProgressDialogOperate.dismissProgressDialog();
                	gainCategoryByIdTask = null;
                	gainCategorySuccess(jsonObject);
                	break;
                // 445 is the coupon balance reply.
                case 445:
                	ProgressDialogOperate.dismissProgressDialog();
                	gainEcouponValueTask = null;
                	gainEcouponValueSuccess(jsonObject);
                	break;
                // 0 is handled as a general failure: the parked category grid comes back, every
                // pending request is cancelled and the pull indicator is released.
                case 0:
                	ProgressDialogOperate.dismissProgressDialog();
                	addCategory();
                	stopAllTask();
                	 ll_pullview.onRefreshComplete();
                break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (msg.what == 169) {
                    // For a product reply whose field was already cleared, the page increment is
                    // undone here; if parsing failed before the switch the field is still set, and
                    // stopAllTask below does the decrement, so page drops only once.
                    if (gainProductsByIdTask == null && page != 0) page--;
                    ll_pullview.onRefreshComplete();
                }
                ProgressDialogOperate.dismissProgressDialog();
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT)
						.show();
                stopAllTask();
            }
        }
	};
	
	/**
	 * 分页获取ActivityById的商品
	 */
	private void gainProductsSuccess(JSONObject value) throws JSONException {
        
        // addCategory puts back the category grid that a category click emptied, now that products
        // for that category have arrived.
        gainProductsByIdTask = null;
        addCategory();
        // The reply counts only when ResultCode is "1000" and Data is neither the text null nor
        // empty; otherwise a hint is shown and the page increment is undone.
        if ((value.getString("ResultCode").equals("1000"))	&& (!value.getString("Data").equalsIgnoreCase("null"))&& (value.getString("Data").length()>0)) {
        	JSONArray temp = value.getJSONArray("Data");
        	if (temp.length() == 0) {
        		// An empty page means the end was reached, so page returns to the last page that
        		// had data.
        		if (page != 0) page--;
			}else {
				// Page 1 replaces the list outright; later pages append to it.
				if(page == 1){
					productsJsonArray =  value.getJSONArray("Data");
				}else{
					int index =  productsJsonArray.length();
					for (int i = 0; i < temp.length(); i++) {
						// Items are skipped when their JSON text already occurs in the whole
						// array's text; e.g. if page 2 repeats an object already shown from page
						// 1, it is not added again. The array's string is rebuilt for each item
						// checked.
						if (!productsJsonArray.toString().contains(temp.get(i).toString())) {
							// index starts at the current length and advances only on a put, so
							// accepted items are appended in order with no gaps.
							productsJsonArray.put(index, temp.get(i));
							index++;
						}
					}
				}
			}
        	mAdapter.notifyDataSetChanged();
        	ll_pullview.onRefreshComplete();
        } else {
        	Toast.makeText(mContext, getResources().getString(R.string.ecoupon_hint), Toast.LENGTH_SHORT).show();
        	ll_pullview.onRefreshComplete();
        	if (page != 0) page--;
        }
	}
	
	/**
	 * 分页获取ActivityById的品类
	 */
	private void gainCategorySuccess(JSONObject value) throws JSONException {
        
        gainCategoryByIdTask = null;
        if ((value.getString("ResultCode").equals("1000"))	&& (!value.getString("Data").equalsIgnoreCase("null"))&& (value.getString("Data").length()>0)) {
        	value.getJSONArray("Data");
        	tempCategoryJsonArray = value.getJSONArray("Data");
        	// With more than 8 categories only the first 8 are appended to categoryJsonArray,
        	// which initValue and the left tab reset to empty before requesting; with 8 or fewer
        	// the reply array itself is shown. E.g. 11 categories show 8, and the other 3 appear
        	// through the expand control.
        	if (tempCategoryJsonArray.length() > categoryShowNum ) {
        		 for (int i = 0; i < categoryShowNum; i++) {
        			 categoryJsonArray.put(tempCategoryJsonArray.get(i));
				}
			}else{
				 categoryJsonArray =  tempCategoryJsonArray;
			   }
        	mGridAdapter.notifyDataSetChanged();
        	// The first shown category becomes the selection with page 0 and sellPrice 0, and its
        	// products are requested; if the grid is empty, jo is null and getInt throws into the
        	// handler's catch.
        	JSONObject jo = categoryJsonArray.optJSONObject(0);
        	page = 0;
        	cate_id = jo.getInt("cate_id");
			selectCatrgory = jo.getString("new_title");
			sellPrice = 0;
			productsJsonArray = new JSONArray();
			mAdapter.notifyDataSetChanged();
			runGainProducts();
        } else {
        	Toast.makeText(mContext,  value.getString("Message"), Toast.LENGTH_SHORT).show();
        	ll_pullview.onRefreshComplete();
        }
	}
	
	/**
	 * 电子券余额
	 */
	private void gainEcouponValueSuccess(JSONObject value) throws JSONException {
        
        gainEcouponValueTask = null;
        // Data is an object whose state "1" means success; any other state shows its msg text.
        if ((value.getString("ResultCode").equals("1000"))	&& (!value.getString("Data").equalsIgnoreCase("null"))&& (value.getString("Data").length()>=0)) {
        	JSONObject jo = value.getJSONObject("Data");
        	if (!jo.getString("state").equals("1")) {
        		Toast.makeText(mContext, jo.getString("msg"), Toast.LENGTH_SHORT).show();
        		
			}else {
				// amt is divided by 100 for display, e.g. "1250" gives 12.5; tv_value is null
				// until the header row is inflated, and addTopView shows EcouponValue when it
				// binds.
				EcouponValue = Float.parseFloat(jo.getString("amt"))/100;
				if (tv_value != null) {
					tv_value.setText(String.valueOf(EcouponValue));
				}
			}
        } else {
        	Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Swaps back the category list parked by a grid click, then clears the parking field so it is
	 * restored only once.
	 */
	private void addCategory() {
		if (null != selectCatrgoryJsonArray) {
			categoryJsonArray =  selectCatrgoryJsonArray;
			mGridAdapter.notifyDataSetChanged();
			selectCatrgoryJsonArray = null;
		}
	}
	
	
	/*
	 * 取消所有Task 并置为null
	 */
	private void stopAllTask() {
        // Cancels each pending request and nulls its field; a pending product request also undoes
        // its page increment and shows a hint, and a pending balance request shows its own notice.
        ProgressDialogOperate.dismissProgressDialog();
        if (gainProductsByIdTask != null) {
            Toast.makeText(mContext,getResources().getString(R.string.ecoupon_hint),	Toast.LENGTH_SHORT).show();
            page--;
            gainProductsByIdTask.cancel(true);
            gainProductsByIdTask = null;
        }
        if (gainCategoryByIdTask != null) {
            gainCategoryByIdTask.cancel(true);
            gainCategoryByIdTask = null;
        }
        if (gainEcouponValueTask != null) {
        	Toast.makeText(mContext, getString(R.string.common_network_ecoupon),Toast.LENGTH_SHORT).show();
        	gainEcouponValueTask.cancel(true);
        	gainEcouponValueTask = null;
		}
	}
	


/*--------------------------------------------------------------------
 * PullAdapter
 * -------------------------------------------------------------------
 */
	private class ItemView {
    	/**
    	 * View holder shared by the header row, the product rows and the grid cells; each layout
    	 * fills only its own fields.
    	 */
    	LinearLayout ll_goods,ll_category_dropdown;
    	ImageView iv_eCoupon_product,iv_eCoupon_quan,iv_logo; 
    	TextView tv_eCoupon_profuctName, tv_eCoupon_profuct_price,tv_eCoupon_buyNow,tv_item1,tv_username,tv_left_quan,tv_right_quan,tv_logo;
    	MyGridView gridview_quan;
    	RelativeLayout rl_gridview_bottom;
    	/**
    	 * The grid cell's original background and text colours, kept so a recycled cell can drop
    	 * the selected highlight.
    	 */
    	Drawable categoryBg;
    	ColorStateList categoryColors;
    }

	private class ItemTag {
		/**
		 * Tag on list rows: the holder plus which row layout it came from, checked by
		 * isTypeCorrect before a row is reused.
		 */
		ItemView itemView;
		int type;
	}
	
	private class ItemsTag {
		/**
		 * Data carried on a clicked view: the product JSON for a goods row, or the category id and
		 * title for a grid cell.
		 */
		JSONObject jo;
		int cate_id;
		String selectCatrgory;
	}
	
	private class ItemType {
		public static final int TYPE_TOPVIEW = 0;
		public static final int TYPE_GOODSVIEW = 1;
	}

	private View addTopView(View convertView) {
		ItemView itemView = null;
		// Builds the header row, or reuses a recycled header. tv_value and tv_coupon go into
		// activity fields rather than the holder so the balance reply can update them directly;
		// every listener is attached again on each bind.
		if (convertView == null || !isTypeCorrect(convertView, 0)) {
			itemView = new ItemView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.e_coupon_top, null);
			tv_value = (TextView) convertView.findViewById(R.id.tv_value);
			itemView.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
			tv_coupon = (TextView) convertView.findViewById(R.id.tv_coupon);
			itemView.tv_left_quan = (TextView) convertView.findViewById(R.id.tv_left_quan);
			itemView.tv_right_quan = (TextView) convertView.findViewById(R.id.tv_right_quan);
			itemView.gridview_quan = (MyGridView) convertView.findViewById(R.id.gridview_quan);
			itemView.rl_gridview_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_gridview_bottom);
			itemView.iv_logo  = (ImageView) convertView.findViewById(R.id.iv_logo);
			itemView.tv_logo  = (TextView) convertView.findViewById(R.id.tv_logo);
			ItemTag tag = new ItemTag();
			tag.itemView = itemView;
			tag.type = ItemType.TYPE_TOPVIEW;
			convertView.setTag(tag);
		} else {
			ItemTag tag = (ItemTag) convertView.getTag();
			itemView = tag.itemView;
		}
		// The grid adapter is bound on every bind, so the header always shows the current
		// categoryJsonArray.
		itemView.gridview_quan.setAdapter(mGridAdapter);
		mGridAdapter.notifyDataSetChanged();
		tv_value.setText(String.valueOf(EcouponValue));
		itemView.tv_username.setText(LoginLogoutAction.gainUserName());
		tv_coupon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				inserCodeOnClick(getResources().getString(R.string.ecoupon_name),
						getResources().getString(R.string.ecoupon_search));
				// Tapping the coupon text requests the balance again.
				runGainEcouponValue();
			}
		});
		// Each tab carries the holder as its tag so the click handler can reach the header's other
		// widgets.
		itemView.tv_left_quan.setTag(itemView);
		itemView.tv_left_quan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ItemView itemView = (ItemView) v.getTag();
				inserCodeOnClick(getResources().getString(R.string.ecoupon_name),
						getResources().getString(R.string.ecoupon_category_left));
				// Left tab: shows the grid, empties both lists and reloads categories, whose reply
				// selects the first category and loads its products. Disabling this tab keeps a
				// second tap from restarting it.
				itemView.tv_left_quan.setTextColor(getResources().getColor(R.color.selectCoupon));
				itemView.tv_right_quan.setTextColor(getResources().getColor(R.color.unselectCoupon));
				itemView.tv_left_quan.setEnabled(false);
				itemView.tv_right_quan.setEnabled(true);
				itemView.gridview_quan.setVisibility(View.VISIBLE);
				itemView.rl_gridview_bottom.setVisibility(View.VISIBLE);
				categoryJsonArray  = new JSONArray();
				mGridAdapter.notifyDataSetChanged();
				productsJsonArray = new JSONArray();
				mAdapter.notifyDataSetChanged();
				runGainCategory();
			}
		});
		itemView.tv_right_quan.setTag(itemView);
		itemView.tv_right_quan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ItemView itemView = (ItemView) v.getTag();
				inserCodeOnClick(getResources().getString(R.string.ecoupon_name),
						getResources().getString(R.string.ecoupon_category_right));
				// Right tab: hides the grid, clears the selection and requests page 1 with cate_id
				// 0 and sellPrice 50.
				itemView.tv_left_quan.setTextColor(getResources().getColor(R.color.unselectCoupon));
				itemView.tv_right_quan.setTextColor(getResources().getColor(R.color.selectCoupon));
				itemView.tv_left_quan.setEnabled(true);
				itemView.tv_right_quan.setEnabled(false);
				itemView.gridview_quan.setVisibility(View.GONE);
				itemView.rl_gridview_bottom.setVisibility(View.GONE);
				selectCatrgory  = null;
				cate_id = 0;
				sellPrice = goodsPrice;
				page = 0;
				productsJsonArray = new JSONArray();
				mAdapter.notifyDataSetChanged();
				runGainProducts();
			}
		});
		itemView.rl_gridview_bottom.setTag(itemView);
		itemView.rl_gridview_bottom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ItemView itemView = (ItemView) v.getTag();
				// Expand and collapse apply only when the last reply had more than 8 categories;
				// otherwise a hint is shown. The current state is read from tv_logo's text: when
				// it shows the expand string the full list is shown, otherwise the grid is cut
				// back to the first 8.
				if (tempCategoryJsonArray != null && tempCategoryJsonArray.length() > categoryShowNum) {
					// The selection is cleared so no cell stays highlighted after the grid
					// changes.
					selectCatrgory  = null;
					if (itemView.tv_logo.getText().toString().equalsIgnoreCase(getResources().getString(R.string.ecoupon_strench))) {
						categoryJsonArray = tempCategoryJsonArray;
						mGridAdapter.notifyDataSetChanged();
						itemView.iv_logo.setBackgroundDrawable(getResources().getDrawable(R.drawable.cb_common_arrow_down));
						itemView.tv_logo.setText(getResources().getString(R.string.ecoupon_unstrench));
					}else {
						categoryJsonArray  = new JSONArray();
						for (int i = 0; i < categoryShowNum; i++) {
							try {
								categoryJsonArray.put(tempCategoryJsonArray.get(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mGridAdapter.notifyDataSetChanged();
						itemView.iv_logo.setBackgroundDrawable(getResources().getDrawable(R.drawable.cb_common_arrow_up));
						itemView.tv_logo.setText(getResources().getString(R.string.ecoupon_strench));
					}
				}else {
					Toast.makeText(mContext,getString(R.string.ecoupon_category_hint), Toast.LENGTH_SHORT).show();
				}	
			}
		});
		// When a category is selected but this header's left tab is still enabled, the left tab's
		// click handler runs, which shows the grid, empties the lists and reloads categories.
		if (null != selectCatrgory) {
			if (itemView.tv_left_quan.isEnabled()) {
				itemView.tv_left_quan.performClick();
			}
		}
		return convertView;
	}
	
	private View addGoodsView(int position,View convertView) {
		ItemView itemView = null;
		// position is already an index into productsJsonArray, because the adapter passes its own
		// position minus one.
		if (convertView == null || !isTypeCorrect(convertView, 1)) {
			itemView = new ItemView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.e_coupon_goods, null);
			itemView.ll_goods = (LinearLayout) convertView.findViewById(R.id.ll_goods);
			itemView.tv_eCoupon_profuctName = (TextView) convertView.findViewById(R.id.tv_eCoupon_profuctName);
			itemView.tv_eCoupon_profuct_price = (TextView) convertView.findViewById(R.id.tv_eCoupon_profuct_price);
			itemView.tv_eCoupon_buyNow = (TextView) convertView.findViewById(R.id.tv_eCoupon_buyNow);
			itemView.iv_eCoupon_product = (ImageView) convertView.findViewById(R.id.iv_eCoupon_product);
			itemView.iv_eCoupon_quan = (ImageView) convertView.findViewById(R.id.iv_eCoupon_quanlogo);
			ItemTag tag = new ItemTag();
			tag.itemView = itemView;
			tag.type = ItemType.TYPE_GOODSVIEW;
			convertView.setTag(tag);
		} else {
			ItemTag tag = (ItemTag) convertView.getTag();
			itemView = tag.itemView;
		}
		try {
			JSONObject jo = productsJsonArray.getJSONObject(position);
			// The badge is hidden first because the row may be recycled, then shown only when
			// IsEnableUseECoupon is present and equals 1.
			itemView.iv_eCoupon_quan.setVisibility(View.GONE);
			if (jo.has("IsEnableUseECoupon")) {
				if (jo.getInt("IsEnableUseECoupon") == 1) {
					itemView.iv_eCoupon_quan.setVisibility(View.VISIBLE);
				}
			}
			ItemsTag tag = new ItemsTag();
			tag.jo = jo;
			// The product JSON rides on ll_goods so the shared click listener reads the row's
			// current item rather than a captured one.
			itemView.ll_goods.setTag(tag);
			itemView.tv_eCoupon_profuctName.setText(jo.getString("ProductName"));
			itemView.tv_eCoupon_profuct_price.setText("￥:" + jo.getString("SellPrice"));
			imageLoader.displayImage(jo.getString("Image_688_320"),itemView.iv_eCoupon_product, options);
			itemView.ll_goods.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ItemsTag tag = (ItemsTag) v.getTag();
							// Opens the product detail page with the product Id, the ActivityId
							// parsed to an int, fixed order extras and this page's ActivityType as
							// a string.
							Intent intent = new Intent(mContext,GoodsDetailActivity.class);
							try {
								inserCodeOnClick(getResources().getString(R.string.ecoupon_name),
										"product-"+tag.jo.getString("Id"));
								intent.putExtra("id", tag.jo.getString("Id"));
								intent.putExtra("activityId",
										Integer.parseInt(tag.jo
												.getString("ActivityId")));
								intent.putExtra("orderStyleid", 2);
								intent.putExtra("orderType",
										5);
								intent.putExtra("ACTIVITY_TYPE",String.valueOf(ActivityType));
								intent.putExtra("sharetype", "productarctive");
								startActivity(intent);
								((Activity) mContext).overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return convertView;
	}
	
	private boolean isTypeCorrect(View convertView, int type) {
		// True only for a non-null view whose ItemTag type matches the requested layout type.
		if (convertView == null || convertView.getTag() == null) {
			return false;
		} else {
			ItemTag tag = (ItemTag) convertView.getTag();
			if (tag.type == type) {
				return true;
			}
		}
		return false;
	}
    
    private class ElectronicCouponAdapter extends BaseAdapter{

    	/**
    	 * getCount reports one more row than there are products, for the header; e.g. 10 products
    	 * give 11 rows, and rows 1 to 10 map to indexes 0 to 9.
    	 */
    	private int count = 0;
		@Override
		public int getCount() {
			if (productsJsonArray != null) {
				count = productsJsonArray.length();
			}
			return count +1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position 0 is always the header; every other position is a product row.
			convertView = position == 0 ? addTopView(convertView) : addGoodsView(position-1,convertView);
			return convertView;
		}
     }
    
    /*--------------------------------------------------------------------
     * GridAdapter
     * -------------------------------------------------------------------
     */
    private class GridAdapter extends BaseAdapter{

		/**
		 * length is refreshed in getCount and reused by getView to skip positions past the current
		 * array.
		 */
		private int length = 0;
    	
		@Override
		public int getCount() {
			if (categoryJsonArray != null) {
				length = categoryJsonArray.length(); 
			}
			return length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemView itemView = null;
			// Reuse needs only a null check because the grid has a single cell layout.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.ecoupon_category_dropdown, null);
				itemView.ll_category_dropdown  = (LinearLayout) convertView.findViewById(R.id.ll_category_dropdown);
				itemView.tv_item1 = (TextView) convertView.findViewById(R.id.tv_category);
				itemView.categoryBg = itemView.tv_item1.getBackground();
				itemView.categoryColors = itemView.tv_item1.getTextColors();
				// Each cell is a quarter of the screen width, e.g. 1080 px gives 270 px cells.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth/gridviewNum, LayoutParams.WRAP_CONTENT);  
				itemView.ll_category_dropdown.setLayoutParams(params);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}	
			JSONObject jo = categoryJsonArray.optJSONObject(position);
			try {
				if (position < length) {
					ItemsTag tag = new ItemsTag();
					tag.cate_id = jo.getInt("cate_id");
					tag.selectCatrgory = jo.getString("new_title");
					itemView.tv_item1.setTag(tag);
					// The cell whose title matches selectCatrgory, ignoring case, is highlighted;
					// other cells get back their original look.
					if (selectCatrgory != null && selectCatrgory.equalsIgnoreCase(jo.getString("new_title"))) {
						itemView.tv_item1.setTextColor(getResources().getColor(R.color.selectCoupon));
						itemView.tv_item1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_yellow2));
					} else {
						itemView.tv_item1.setTextColor(itemView.categoryColors);
						itemView.tv_item1.setBackgroundDrawable(itemView.categoryBg);
					}
					itemView.tv_item1.setText(jo.getString("new_title"));
					itemView.tv_item1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ItemsTag tag = (ItemsTag) arg0.getTag();
							// Parks the current grid in selectCatrgoryJsonArray and empties it
							// while products load; addCategory restores it when the product reply
							// or a code 0 arrives. The filter becomes this category with page 0
							// and sellPrice 0.
							selectCatrgory = tag.selectCatrgory;
							inserCodeOnClick(getResources().getString(R.string.ecoupon_name),
									"category-"+selectCatrgory);
							selectCatrgoryJsonArray = categoryJsonArray;
							categoryJsonArray = new JSONArray();
							mGridAdapter.notifyDataSetChanged();
							page = 0;
							cate_id = tag.cate_id;
							sellPrice = 0;
							productsJsonArray = new JSONArray();
							mAdapter.notifyDataSetChanged();
							runGainProducts();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
    }

   /* 统计 */
	@Override
	protected void onResume() {
		// Page-start and page-end statistics are reported under the coupon page name, paired in
		// onResume and onPause.
		StatService.onPageStart(mContext,mContext.getString(R.string.ecoupon_name));
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPageEnd(mContext,mContext.getString(R.string.ecoupon_name));
		super.onPause();
	}
}
