/*
 * Shows a paged product list for one activity, whose id, cover image and name arrive as a JSON
 * string in the launching intent's "data" extra. Each pull at the list's bottom calls
 * runGainProducts, which raises page and starts a GainActivityByIdTask. The task answers through
 * handler with what 169 (response text) or 0 (timeout). gainProductsSuccess then replaces
 * dataJsonArray for page 1 or appends later pages, and HuodongAdapter renders it. Only one request
 * runs at a time because the task field stays non-null until the handler clears it, and failed or
 * empty pages roll page back so the next pull asks for the same page.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
import com.talbevik.util.FontManager;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShichihuiActivity extends BaseActivity {
	
    private static final String TAG = "ShichihuiActivity";
    
	private LinearLayout ll_back;
	private TextView tv_top_title;
	private ImageView iv_top;
	private PullToRefreshListView ll_pullview;
    private ListView actualListView = null;
    private HuodongAdapter mAdapter;
    /**
     * Read from the intent's "Id" key, sent as the task's first parameter and later parsed with
     * Integer.parseInt, so it must hold a decimal integer.
     */
    private String ACTIVITY_ID="";
	/**
	 * Number of the last page requested, starting at 0 so the first request asks for page 1;
	 * raised before each request and lowered again when that request fails or comes back empty.
	 */
	private int page;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Null until a first page arrives; page 1 replaces it and later pages append to it, and the
     * adapter reads it directly.
     */
    private JSONArray dataJsonArray;
    /**
     * Cover image shown above the first row only.
     */
    private String activityImage;
    private SharedPreferencesHelper helper;//本地存储
	// 商品数据接口
	private GainActivityByIdTask gainProductsByIdTask = null;
    /**
     * Every message dismisses the progress dialog, and the finally block clears the task field so
     * runGainProducts can start the next request.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ProgressDialogOperate.dismissProgressDialog();
                switch (msg.what) {
                    // 失败,超时
                    case 0:
                        Toast.makeText(mContext,
                                getString(R.string.common_network_timeout),
                                Toast.LENGTH_SHORT).show();
                        // Lowered without the zero check used elsewhere; a timeout on page 1
                        // brings page back to 0.
                        page--;
                        ll_pullview.onRefreshComplete();
                        break;
                    // 活动商品列表
                    case 169:
                        // A JSONException thrown while parsing lands in the catch below, which
                        // rolls page back and shows the timeout toast.
                        gainProductsSuccess(msg.obj.toString());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            	e.printStackTrace();
                if (page != 0) {
                    page--;
                }
                ll_pullview.onRefreshComplete();
                Toast.makeText(mContext,
                        getString(R.string.common_network_timeout),
                        Toast.LENGTH_SHORT).show();
            } finally {
                stopAllTask();
            }
        }
    };
	/**
	 * Accepts only ResultCode "1000" with a non-empty Data that is not the text "null"; Data must
	 * then be a JSON array, or getJSONArray throws to the handler's catch.
	 */
	private void gainProductsSuccess(String msg)
			throws JSONException {
		// Cleared here before the handler's finally runs, so stopAllTask finds null and cancels
		// nothing for a completed task.
		gainProductsByIdTask = null;
		if (msg != null) {
			JSONObject value = new JSONObject(msg);
			String resultCode = value.getString("ResultCode");
			// 正常处理
			if (resultCode.equals("1000") && !value.getString("Data").equalsIgnoreCase("null")
                    && value.getString("Data").length() > 0) {
				JSONArray temp=value.getJSONArray("Data");
        		// An empty page marks the end of the list: with pages 1 and 2 loaded, a pull
        		// requests 3, gets nothing, and page drops back to 2 so the next pull asks for 3
        		// again.
        		if(temp.length()==0){
        			if(page!= 0)
						page--;
        		}else if (page==1) {
                    dataJsonArray = value.getJSONArray("Data");
                } else {
                    // Appending is reached only after page 1 filled dataJsonArray, since a failed
                    // or empty page 1 always brings page back to 0.
                    for (int i = 0; i < temp.length(); i++) {
                        dataJsonArray.put(temp.getJSONObject(i));
                    }
                }
				mAdapter.notifyDataSetChanged();
				ll_pullview.onRefreshComplete();
			}else {
                // A non-success result code leaves the shown list untouched and only ends the
                // refresh indicator.
                Toast.makeText(mContext,getResources().getString(R.string.ecoupon_hint),Toast.LENGTH_SHORT).show();
                ll_pullview.onRefreshComplete();
                if (page != 0) {//失败后切换，page值回滚
                    page--;
                }
            }
		}
	}
    private void stopAllTask() {
        if (gainProductsByIdTask != null) {
            gainProductsByIdTask.cancel(true);
            gainProductsByIdTask = null;
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.item_shichihui);
        // Set before initView, which passes mContext to the font helper.
        mContext = this;
    	//Webtrends 统计
    	WebtrendsConfigurator.ConfigureDC(mContext);
    	helper = SharedPreferencesHelper.getInstance(mContext);
		// Views must exist before initValue, which sets the title and starts the first load whose
		// callback touches ll_pullview.
		initView();
		initValue();
	}

	private void initView() {
		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ll_back.setVisibility(View.VISIBLE);
		tv_top_title = (TextView)findViewById(R.id.tv_top_title);
		FontUtil.setFont(tv_top_title,mContext, "fonts/zhunyuan.ttf");
		iv_top = (ImageView)findViewById(R.id.img_top);
		iv_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both the pull wrapper and the inner list are reset so the back-to-top tap lands
				// on the first row.
				ll_pullview.scrollTo(0, 0);
				actualListView.setSelection(0);
			}
		});
		ll_pullview = (PullToRefreshListView)findViewById(R.id.pull_list);
		mAdapter = new HuodongAdapter();
		// Only pulling at the bottom triggers a refresh, so every pull loads the next page; there
		// is no pull-down reload.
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
				// The back-to-top button is hidden while the first row is still visible.
				if (firstVisibleItem < 1) {
					iv_top.setVisibility(View.GONE);
				}else {
					iv_top.setVisibility(View.VISIBLE);
				}
			}
		});
        ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
    		@Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    			// A pull during a running request is ignored by runGainProducts' null check.
    			runGainProducts();
    		}
    	});
	}
	   
	private void initValue(){
        // Starting at 0 makes the first runGainProducts call request page 1.
        page = 0;
        options = UILApplication.setOptionsLength();
        imageLoader = ImageLoader.getInstance();
        try {
            // The extra must carry Id, CoverImage and ActivityName; a missing key throws before
            // runGainProducts, so nothing is requested and the list stays empty.
            JSONObject js = new JSONObject(getIntent().getStringExtra("data"));
            ACTIVITY_ID = js.getString("Id");
            activityImage = js.getString("CoverImage");
            tv_top_title.setText(js.getString("ActivityName"));
            runGainProducts();
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
    
	/**
     * 从页面单击
     */
    private void inserCodeOnClick(String title, String decrip){
        // The customer is logged as null when not signed in, otherwise under the stored value of
        // the key " username", spelled with its leading space.
        if(!LoginLogoutAction.isLoginSuccess()){
            InsertCodeUtil.insertCodeCustomer(null);
        }else {
            InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }
    /**
     * 页面加载
     */
    private void insertCodeLoading(String title){
    	// Same customer lookup as inserCodeOnClick, followed by a page-load event instead of a
    	// click event.
    	if(!LoginLogoutAction.isLoginSuccess()){
    		InsertCodeUtil.insertCodeCustomer(null);
    	}else {
    		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
    	}
    	InsertCodeUtil.insertCodePageLoading(title);
    }
    /**
     * The null check keeps to one request at a time; page is raised before the task is built so
     * the task receives the new page number, with the activity id and an empty string as
     * parameters.
     */
    private void runGainProducts() {
        if (gainProductsByIdTask == null) {
        	insertCodeLoading(mContext.getString(R.string.new_button_name4));
            // Dismissed in the handler when the task posts its result.
            ProgressDialogOperate.showProgressDialog(mContext, handler);
            page++;
            gainProductsByIdTask = new GainActivityByIdTask(mContext, handler, page);
            String[] params = {ACTIVITY_ID,""};
            gainProductsByIdTask.execute(params);
        }
    }
    
    /**
     * Page start and end are logged with the same label in onResume and onPause so the statistics
     * service can pair them.
     */
    @Override
    protected void onResume() {
        // 百度统计--页面起始位置标记
        StatService.onPageStart(mContext, mContext.getString(R.string.new_button_name4));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // 百度统计--页面结束位置标记
        StatService.onPageEnd(mContext, mContext.getString(R.string.new_button_name4));
        super.onPause();
    }
    
    /**
     * Returns 0 rows until dataJsonArray exists, and rows bind by position straight from that
     * array.
     */
    private class HuodongAdapter extends BaseAdapter{
    	private int count=0;

		@Override
		public int getCount() {
			if(dataJsonArray!=null)
				count = dataJsonArray.length();
			return count;
		}

		@Override
		public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                // Returns null when the position has no JSON object.
                jsonObject = dataJsonArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
		}

		@Override
		public long getItemId(int position) {
            return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemView itemView;
            // Views found once are cached in an ItemView on the row's tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
            	itemView = new ItemView();
                convertView = LayoutInflater.from(mContext).inflate(
                		R.layout.activity_shichihui, null);
                itemView.iv_goods = (ImageView)convertView.findViewById(R.id.iv_goods);
                itemView.iv_activity_img = (ImageView)convertView.findViewById(R.id.iv_activity_img);
                itemView.img_quan = (ImageView)convertView.findViewById(R.id.img_quan);
                itemView.tv_name = (TextView)convertView.findViewById(R.id.tv_name);// 名称
                itemView.tv_amount = (TextView)convertView.findViewById(R.id.tv_amount);// 份额
                itemView.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
                itemView.tv_fare = (TextView)convertView.findViewById(R.id.tv_fare);

                itemView.tv_buy = (TextView)convertView.findViewById(R.id.tv_buy);
                convertView.setTag(itemView);
            } else {
                itemView = (ItemView) convertView.getTag();
            }
            // The cover is explicitly hidden on other rows because a recycled first row would
            // otherwise keep showing it.
            if (position == 0) {
            	itemView.iv_activity_img.setVisibility(View.VISIBLE);
                imageLoader.displayImage(activityImage, itemView.iv_activity_img, options);
            } else {
            	itemView.iv_activity_img.setVisibility(View.GONE);
            }
            try {
            	FontManager.setFont(itemView.tv_name, mContext, "fonts/zhunyuan.ttf");
            	FontManager.setFont(itemView.tv_amount, mContext, "fonts/zhunyuan.ttf");
            	FontManager.setFont(itemView.tv_fare, mContext, "fonts/zhunyuan.ttf");
                FontManager.setFont(itemView.tv_price, mContext, "fonts/zhunyuan.ttf");
                FontManager.setFont(itemView.tv_buy, mContext, "fonts/zhunyuan.ttf");
                // A fresh tag on the buy button lets the click listener read the product id of
                // whatever row the button currently shows.
                ItemTag tag = new ItemTag();
                JSONObject js = dataJsonArray.getJSONObject(position);
                // Stock must be an integer string, since it is compared to "0" and passed to
                // Integer.valueOf below.
                String stock =js.getString("Stock");
                //是否是可EC卷购买的商品
                if (js.has("IsEnableUseECoupon") && js.getInt("IsEnableUseECoupon") == 1) {
                    itemView.img_quan.setVisibility(View.VISIBLE);
                }else {
                	itemView.img_quan.setVisibility(View.GONE);
                }
                tag.id = js.getString("Id");
                itemView.tv_buy.setTag(tag);
                imageLoader.displayImage(js.getString("Image_300_300"),//商品图片
                        itemView.iv_goods, options);
                // The amount line shows remaining stock over stock plus VirtualSell: Stock "5" and
                // VirtualSell 20 give "剩余5/25份".
                itemView.tv_name.setText(js.getString("ProductName"));
            	//剩余库存/总份数
            	itemView.tv_amount.setText("剩余" + stock + "/"
						+ (js.getInt("VirtualSell") + Integer.valueOf(stock))
						+ "份");
                // The strike-through covers the whole text, yen sign included.
                SpannableString ss = new SpannableString("￥" + js.getString("MarketPrice"));
                StrikethroughSpan span = new StrikethroughSpan();//设置删除线
                ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                itemView.tv_price.setText(ss);//原价
                itemView.tv_fare.setText("￥" + js.getString("SellPrice"));//现价
				// Stock exactly "0" greys out the button; any other value makes it orange and
				// clickable.
				if (stock.equals("0")) {//售罄
					itemView.tv_buy.setClickable(false);
					itemView.tv_buy.setTextColor(mContext.getResources().getColor(R.color.grey));
					itemView.tv_buy.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_btn_grey_empty));
				}else {
					itemView.tv_buy.setClickable(true);
					itemView.tv_buy.setTextColor(mContext.getResources().getColor(R.color.hot_view_color_2));
					itemView.tv_buy.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_btn_orange));
					itemView.tv_buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
                            ItemTag tag = (ItemTag) view.getTag();
                            //单击购买
                            inserCodeOnClick(mContext.getString(R.string.new_button_name4),
                                    "product-" + tag.id);
                            Intent intent = new Intent(mContext,
                                    GoodsDetailActivity.class);
                            intent.putExtra("id", tag.id);
                            // The activity id goes on as an int, alongside fixed orderType and
                            // orderStyleid values.
                            intent.putExtra("activityId", Integer.parseInt(ACTIVITY_ID));
                            intent.putExtra("orderType", 5);
                            intent.putExtra("orderStyleid", 2);
                            startActivity(intent);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse error the button's tag and listener are cleared so a recycled row
				// cannot open the previous product.
				itemView.tv_buy.setTag(null);
				itemView.tv_buy.setOnClickListener(null);
			}
			return convertView;
		}
    }
    /**
     * Holder for one row's views, stored with setTag on the row view.
     */
    private class ItemView {
		ImageView iv_goods,iv_activity_img,img_quan;
        TextView tv_name, tv_amount, tv_price, tv_fare, tv_buy;
    }

    /**
     * Carries the product id from binding to the buy button's click handler.
     */
    private class ItemTag {
        String id;
    }
}
