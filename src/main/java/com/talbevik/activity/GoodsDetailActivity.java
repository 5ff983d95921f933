/*
 * Shows the detail screen for one product. onCreate reads entry flags from the Intent, binds views
 * and starts an asynchronous product fetch. The result comes back through the shared handler,
 * which renders prices, stock, gifts, phone numbers, an image slider and a paged image view with
 * dot indicators. Clicks start add-to-shop and praise tasks or open the buy/cart option dialog,
 * and those results also return through the handler by message code. Each task field is non-null
 * only while its task runs, which blocks repeat clicks. mJsonObject keeps the last loaded product
 * for later clicks, and back navigation sets the activity result from the praise and add flags.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.onekeyshare.SharePlatformUtil;
import com.talbevik.task.AddPraiseTask;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetProductByIdTask;
import com.talbevik.util.ChooseInfoDialog;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MyViewPager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.StringUtils;
import com.talbevik.util.UILApplication;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情界面
 */
public class GoodsDetailActivity extends FragmentActivity implements View.OnClickListener {

    private Context mContext;
    private MyViewPager viewPager;
    private LinearLayout viewGroup;
    /**
     * Pager adapter over imglist, one EnlargeFragment per image URL. It is attached only after
     * handleGetProductInfo has created imglist, so getCount never sees a null list.
     */
    private FragmentStatePagerAdapter fragmentPagerAdp = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return imglist.size();
        }

        @Override
        public Fragment getItem(int position) {
            return EnlargeFragment.newInstance(imglist.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as gone when the data set
            // changes. After a reload, the fragments are rebuilt from the new imglist instead of
            // reusing old pages.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            container.removeView(viewPager);
        }
    };
    private SliderLayout mSliderLayout;
	private LinearLayout ll_back;
	private Button btn_buy;
	private Button btn_cart;
	/**
	 * Header text views filled from the product JSON in handleGetProductInfo. The two phone views
	 * also carry the raw number as a tag for the dial intent.
	 */
	private TextView tv_top_title,tv_product_name,tv_header_praisnum,tv_header_price,tv_header_oldprice,tv_header_rebate,
			tv_header_stock,tv_platform_tel,tv_brand_tel,tv_seven_deal,tv_header_sold,tv_gift;
	private ImageView img_seven_deal,iv_praise;
	/**
	 * Non-null while a product fetch runs. The handler and stopAllTask set it back to null.
	 */
	GetProductByIdTask mGetProductByIdTask;
	private ImageView[] imageViews;
	private ImageView imageView;   		
	private String id;
	/**
	 * Last product JSON received. The buy/cart and share handlers add "activityId" and "sharetype"
	 * keys to this same object before passing it on.
	 */
	private JSONObject mJsonObject;
	/**
	 * Album image URLs backing the pager adapter. The list is created on the first load and
	 * refilled on reloads.
	 */
	private List<String> imglist;
	private LinearLayout ll_getmore,ll_related_product,ll_share,ll_cart,ll_add;
	private View ll_good_comment;
	private LinearLayout ll_freeshipping,ll_price_consist;
	private LinearLayout ll_goodpraise;
	private TextView tv_price_consist;
	private AddPraiseTask addPraiseTask;
	/**
	 * Null means no add-to-shop request is pending, and the ll_add click only starts one in that
	 * state.
	 */
	private AddProductsTask addProductsTask=null;
	/**
	 * Set when a praise succeeds. It is read and reset by the back handlers to refresh the shop
	 * list.
	 */
	private boolean addPraiseSuc = false;
	/**
	 * storeId comes from preferences and defaults to "0", see getStoreID. mobile is read from
	 * preferences and passed to the option dialog for hot-sale items.
	 */
	private String storeId,mobile;
	private Boolean isHotSale = false;
	private SharedPreferencesHelper helper;
	private ImageView iv_eCoupon_quanlogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		mContext = this;
		instance = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		// The entry flags must be read before initview, because initview hides or shows the cart,
		// share and add areas from isHotSale, isFromTimeBuy and ACTIVITY_TYPE.
		isHotSale = getIntent().getExtras().getBoolean("isHotSale",false);
		activityId = getIntent().getIntExtra("activityId",0);
		ACTIVITY_TYPE = getIntent().getExtras().getString("ACTIVITY_TYPE");
		// A null type is turned into "" so the equals and isEmpty checks below and in initview do
		// not throw.
		if(ACTIVITY_TYPE == null){
			ACTIVITY_TYPE = "";
		}
		shareType = getIntent().getExtras().getString("sharetype");
		isRebateShown = getIntent().getExtras().getBoolean("isRebateShown", false);
		isFromTimeBuy = getIntent().getExtras().getBoolean("isFromTimeBuy", false);
		
		actid = getIntent().getIntExtra("activityId", 0);
		orderStyleid = getIntent().getIntExtra("orderStyleid", 0);
		orderType = getIntent().getIntExtra("orderType", 0);
		
		initview();
		changeFonts();
		getStoreID();
		// A missing id becomes "", so the tracking keys and the fetch parameters still get a
		// string.
		id = getIntent().getExtras().getString("id");
		if(id == null){
			id = "";
		}
		
		// Tracking calls happen before the fetch starts, so the load event is logged even if the
		// request later fails.
		InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + id, "20", null);
		insertCodeLoading("商品详情加载");  
		runGetProductByIdTask();
	}

	private void changeFonts() {
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		// Applies the named font asset to every view under the content root. It runs after
		// initview, so all bound views exist by then.
		FontManager.changeFonts(root, this, "fonts/xiyuan.ttf");
	}

	/**
	 * Records a click event for analytics. It first attaches the logged-in username as the
	 * customer, or null when no one is logged in.
	 */
	private void insertCodeOnClick(String title, String decrip){
		if(!LoginLogoutAction.isLoginSuccess()){
			InsertCodeUtil.insertCodeCustomer(null);  
		}else{
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip); 
	}
	
	/**
	 * Same customer attachment as insertCodeOnClick, but it logs a page-load event instead of a
	 * click.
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
	 * 查询商品详情
	 */
	private void runGetProductByIdTask() {
		Log.i("GoodsDetail", "runGetProductByIdTask activityId = "+activityId);
		Log.i("GoodsDetail", "runGetProductByIdTask ACTIVITY_TYPE = "+ACTIVITY_TYPE);
        // The task reports back through handler. The success case clears this field and renders
        // the product.
        mGetProductByIdTask = new GetProductByIdTask(mContext, handler);  
        // With an activity id, the fourth and fifth entries carry a tag chosen from ACTIVITY_TYPE
        // and the id as a string. Without one, both entries are null. Example: ACTIVITY_TYPE "4"
        // with activityId 37 gives {id, "0", "qgactive", "37"}. Any type other than "4" or "5",
        // including "2" and "", gets "ztactive".
        if(activityId>0){
            String activityTypeTag="ztactive";  
        	if(ACTIVITY_TYPE.equals("4")){
            	activityTypeTag="qgactive";
            }else if(ACTIVITY_TYPE.equals("2")){
            	activityTypeTag="ztactive";
            }else if(ACTIVITY_TYPE.equals("5")){
            	activityTypeTag="bkactive";
            }else{
            	activityTypeTag="ztactive";
            }  
        	String[] params = { id, "0" , activityTypeTag , activityId + ""};                   
            mGetProductByIdTask.execute(params);      
        }else{
            String[] params = { id, "0" , null , null};  
            mGetProductByIdTask.execute(params);
        }
	}
	
	
	/**
	 * Cancels whichever of the three tasks is running and nulls each field. Nulling matters
	 * because the click handlers only start a new task when their field is null.
	 */
	protected void stopAllTask() {
		if(mGetProductByIdTask!=null){
			mGetProductByIdTask.cancel(true);
			mGetProductByIdTask=null;
		}
		if(addPraiseTask!=null){
			addPraiseTask.cancel(true);
			addPraiseTask=null;
		}
		if (addProductsTask!=null) {
			addProductsTask.cancel(true);
			addProductsTask=null;
		}
	}
	
	private String jgid="",JgName,BusinessName,BusinessPhone;
	private boolean isRebateShown;  
	private int activityId,actid=0,orderStyleid=0,orderType=0;  
	private String ACTIVITY_TYPE="", shareType;
	/**
	 * All task results arrive here, dispatched on msg.what. The progress dialog is dismissed first
	 * for every message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject mJson = null;
			try {
				if(msg.obj != null){
					mJson = new JSONObject(msg.obj.toString());
					// The envelope is unwrapped when "Data" is neither the text "null" nor empty,
					// so the cases below usually read fields of the inner object. A missing "Data"
					// key throws here and ends in stopAllTask.
					if (!mJson.getString("Data").equals("null") && mJson.getString("Data").length()>0) {
						mJson = new JSONObject(mJson.getString("Data"));
					}
				}
				switch (msg.what) {
				// 查询商品信息
				case 122:
					// Success of the product fetch: the task field is cleared before rendering, so
					// reflash can start a new fetch.
					mGetProductByIdTask = null;
					handleGetProductInfo(mJson);
					break;
		        case 123:
		        	mGetProductByIdTask = null;
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
		        	break;
		        case 155:
		    		// Only cancels tasks, with no toast.
		    		stopAllTask();
		        	break;		        	
				case 0:
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();  
					break;		        	
		        case 124:
		        	// Add-to-shop success: the flag lets the back handlers return the product id.
		        	// The shop and recommendation lists are told to refresh, and the add button is
		        	// swapped for the share button.
		        	addProductsTask = null;
		        	addGoodRet = true;
		        	RecommendFragment.setRefreshRecommendGoods();
		        	MyShopFragment.setRefreshGoods();
		        	ll_share.setVisibility(View.VISIBLE);
		        	ll_add.setVisibility(View.GONE);
		        	// Message is read from a fresh parse of msg.obj, the outer envelope, because
		        	// mJson may already be the inner Data object.
		        	Toast.makeText(GoodsDetailActivity.this, new JSONObject(msg.obj.toString()).getString("Message"), Toast.LENGTH_SHORT).show();
		        	break;
		        case 125:
		        	addProductsTask = null;
					// Reads "Message" from mJson, which is the inner Data object whenever the
					// envelope carried one.
					Toast.makeText(GoodsDetailActivity.this, mJson.getString("Message"), Toast.LENGTH_SHORT).show(); 
		        	break;  
		        // Same success handling as the other add result, but without a toast.
		        case 217:
		        	addProductsTask = null;
		        	addGoodRet = true;
		        	RecommendFragment.setRefreshRecommendGoods();
		        	MyShopFragment.setRefreshGoods();
		        	ll_share.setVisibility(View.VISIBLE);
		        	ll_add.setVisibility(View.GONE);
		        	break; 
		        case 213:
		        	// Praise success: the new count comes from the inner Data object, while the
		        	// toast text comes from the outer envelope.
		        	addPraiseSuc = true;
		        	addPraiseTask = null;
		        	JSONObject addPraiseJson = new JSONObject(msg.obj.toString());
		        	String mmsg = addPraiseJson.getString("Message");
		        	Toast.makeText(mContext, mmsg, Toast.LENGTH_SHORT).show();
		        	// curCount replaces the shown count, and the icon switches to the praised
		        	// drawable.
		        	tv_header_praisnum.setText(mJson.getString("curCount"));  
		        	iv_praise.setBackgroundResource(R.drawable.img_praise);
		        	break;
		        case 214:
		        	addPraiseTask = null;
		        	// Praise failure: the message is read from the outer envelope.
		        	JSONObject errorJson = new JSONObject(msg.obj.toString());
		        	String errorStr = errorJson.getString("Message");
					Toast.makeText(mContext, errorStr, Toast.LENGTH_SHORT).show();
		        	break;	        	
				}
			} catch (JSONException e) {
				stopAllTask();
				e.printStackTrace();
			}
		}
	};
	/**
	 * True when the product is shown with the add-to-shop button, meaning not yet in the store
	 * master's shop. It picks "0" as store id for the option dialog and decides the back result.
	 */
	private boolean goodIsNotAdded = false;
	/**
	 * Set when an add-to-shop result reports success. Together with goodIsNotAdded it makes back
	 * navigation return add_goods_id.
	 */
	private boolean addGoodRet = false;
	/**
	 * 处理商品详情数据
	 * @param json
	 */
	@SuppressLint("NewApi")
	private void handleGetProductInfo(JSONObject json) {
		try {			
			// The object is kept for later clicks before any field is read. If a read below
			// throws, mJsonObject is already set while the view is only partly filled.
			mJsonObject = json;
			tv_product_name.setText(json.getString("ProductName"));  	
			SpannableString ss = new SpannableString(getString(R.string.GoodsDetailActivity_oldprice) + json.getString("MarketPrice"));  
			// The strikethrough starts at offset 4 and runs to the end, so it covers everything
			// after the first four characters of the label plus price text.
			ss.setSpan(new StrikethroughSpan(),4, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The price-composition row stays hidden unless the JSON text contains the key and its
			// value is non-empty.
			if(json.toString().contains("PricesComposition")&&!json.getString("PricesComposition").isEmpty()&&json.getString("PricesComposition")!=null){
				ll_price_consist.setVisibility(View.VISIBLE);
				tv_price_consist.setText(json.getString("PricesComposition"));
			}
			tv_header_oldprice.setText(ss);			    			
			String praisnum=json.getString("Superb");
			// A count of exactly "0" shows the not-yet-praised icon. Any other text shows the
			// praised icon.
			if(praisnum.equals("0")){	
				iv_praise.setBackgroundResource(R.drawable.ic_wish_praise);
			}else{
				iv_praise.setBackgroundResource(R.drawable.img_praise); 
			}   
			tv_header_praisnum.setText(json.getString("Superb"));	
			tv_header_price.setText(getString(R.string.common_money_unit)+json.getString("Pricerange"));
			// The rebate text is shown only when the launching screen passed isRebateShown.
			// Otherwise the view is INVISIBLE, so it still takes its space in the layout.
			if (isRebateShown) { 
				tv_header_rebate.setVisibility(View.VISIBLE);
				tv_header_rebate.setText(StringUtils.buildRebateString(mContext, json.getString("Rebates")));
			}else{
				tv_header_rebate.setVisibility(View.INVISIBLE);
			}
			tv_header_stock.setText(getString(R.string.GoodsDetailActivity_stock)+json.getString("Stock"));
			tv_header_sold.setText(getString(R.string.GoodsDetailActivity_sales)+json.getString("VirtualSell"));
			Log.i("GoodsDetail", "IsCanBuy == "+json.getBoolean("IsCanBuy"));
			// Buying is disabled only for hot-sale entries that the server marks as not yet
			// buyable. The button gets a gray background and fixed text.
			if(isHotSale && !json.getBoolean("IsCanBuy")){
				Log.i("GoodsDetail", "IsCanBuy == ");
				btn_buy.setEnabled(false);
				// Below API 16 the older setBackgroundDrawable call is used, because setBackground
				// only exists from API 16.
				if (Build.VERSION.SDK_INT < 16) {
					btn_buy.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_gray)); 
				} else {
					btn_buy.setBackground(getResources().getDrawable(R.drawable.bg_btn_gray));  
				}
				btn_buy.setText("抢购尚未开始");
			}
			
			// These values are kept for the related-products click, which passes them to
			// RelateGoodsActivity.
			jgid = json.getString("JgId");
			JgName = json.getString("JgName");
			BusinessName = json.getString("BusinessName");
			String businessPhone = json.getString("BusinessPhone");
			BusinessPhone = businessPhone;
			tv_brand_tel.setText(getString(R.string.GoodsDetailActivity_brand_tel)+businessPhone); 
			// The number is stored as a tag because the click handler builds the dial URI from
			// v.getTag(). Listeners are attached only here, so the tag is set before any click can
			// happen.
			tv_brand_tel.setTag(businessPhone);
			tv_brand_tel.setOnClickListener(this);
			
			String JgPhone = json.getString("JgPhone");
			tv_platform_tel.setText(getString(R.string.GoodsDetailActivity_platform_tel)+JgPhone); 
			tv_platform_tel.setTag(JgPhone);
			tv_platform_tel.setOnClickListener(this);			
			
			JSONArray giftJsonArray =  json.getJSONArray("Gifts");
			json.getInt("ReturnMoney7day");			
			getString(R.string.GoodsDetailActivity_seven_deal);
			getString(R.string.GoodsDetailActivity_not_seven_deal);
			// With gifts, the free-shipping row gets extra margins, and the gift label is followed
			// by each name, separated by a newline and four tabs. Two gifts "A" and "B" give label
			// + "A\n\t\t\t\tB", with no separator after the last name.
			if(giftJsonArray.length()>0){
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll_freeshipping.getLayoutParams();
				lp.setMargins(0, 12, 0, 6);
				ll_freeshipping.setLayoutParams(lp);
				tv_gift.setVisibility(View.VISIBLE);
				StringBuilder giftString = new StringBuilder();
				giftString.append(getString(R.string.GoodsDetailActivity_gift));
				for (int i =0 ; i<giftJsonArray.length(); i++) {
					JSONObject giftJsonObject = giftJsonArray.getJSONObject(i);
					giftString.append(giftJsonObject.get("ProductName"));
					if(i!=giftJsonArray.length()-1){
						giftString.append("\n\t\t\t\t");
					}
				}
				tv_gift.setText(giftString.toString()); 
			}else{
				tv_gift.setVisibility(View.GONE);
			}
			

			JSONArray path = json.getJSONArray("Albums");
                        
            int IsAdded = json.getInt("IsAdded");
            // Hot-sale and time-buy entries keep the action bar set up in initview. For other
            // entries the server flags decide it. A product with IsAdded 0 viewed by a store
            // master shows the add button and hides share. Every other case shows share. The cart
            // is shown in both cases.
            if(!isHotSale && !isFromTimeBuy){
	            if(IsAdded==0&&isStoreMaster()){
	            	
	            	ll_share.setVisibility(View.GONE);
	            	Log.i("GoodsDetail", "iv_share.setVisibility(View.GONE)");
	            	ll_add.setVisibility(View.VISIBLE);
	            	goodIsNotAdded = true;
	            	ll_cart.setVisibility(View.VISIBLE);
	            	btn_cart.setVisibility(View.VISIBLE);
	            	
	    		}else{
	    			
	    			ll_share.setVisibility(View.VISIBLE);
	    			ll_add.setVisibility(View.GONE); 
	    			goodIsNotAdded = false;
	    			ll_cart.setVisibility(View.VISIBLE);
	            	btn_cart.setVisibility(View.VISIBLE);
	    		}
            }
                
			// The list is created on first load and emptied on later loads before the album
			// paths are added.
			if (imglist==null) {
				imglist = new ArrayList<String>();
			} else {
				imglist.clear();
			}

			// Each album entry must be an object with "original_path". A missing key throws and
			// leaves the pager with a partly filled list.
			for(int i=0;i<path.length();i++){
				String filepath=path.getJSONObject(i).getString("original_path"); 
				imglist.add(filepath);  			
			}

			// 初始化viewpager的数据
			initSliderValus(path);
			// The adapter is set after imglist is filled, so the pager builds its pages from the
			// new URLs.
			viewPager.setAdapter(fragmentPagerAdp);
			int mpage=path.length();
			//小圆点
			viewGroup.removeAllViews();
			imageViews = new ImageView[mpage];
			// Each dot is 12 by 12 pixels with 5-pixel side margins.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(12, 12);  				
			layoutParams.setMargins(5, 0, 5, 0);  
			for(int i=0;i<mpage;i++){
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(layoutParams);
				imageViews[i] = imageView;
				// The first dot is left without a background here. The onPageSelected(0) call
				// below gives it the selected drawable.
				if (i != 0) {
					imageViews[i].setBackgroundResource(R.drawable.page_indicator);
				}			

				viewGroup.addView(imageViews[i]); 
			}

			guidePageChangeListener = new GuidePageChangeListener(imageViews);
			viewPager.setOnPageChangeListener(guidePageChangeListener);
			// Selecting page 0 by hand paints the initial indicator state. With an empty album the
			// dot array has length 0, so the call does nothing.
			guidePageChangeListener.onPageSelected(0);
            // Runs last in this method, so when e-coupons are enabled it overrides every earlier
            // visibility choice: cart, share and add are hidden and the coupon logo is shown.
            if(mJsonObject.has("IsEnableUseECoupon")&&mJsonObject.getInt("IsEnableUseECoupon")==1){
            	ll_cart.setVisibility(View.GONE);
            	btn_cart.setVisibility(View.GONE);
            	ll_share.setVisibility(View.GONE);
            	ll_add.setVisibility(View.GONE);
            	iv_eCoupon_quanlogo.setVisibility(View.VISIBLE);
            }
		} catch (JSONException e) {				
			e.printStackTrace();			
		}
	}
	
	/**
	 * 是否是店长，如果是则显示上架文字，否则显示分享图标
	 * @return
	 */
	private boolean isStoreMaster(){
		// Reads the cached "myshop" JSON. Only storeMasterType 0 counts as master. A missing
		// preference leaves the type at 1, and a parse error keeps false.
		boolean isMaster = false;
		try {
			String str =  SharedPreferencesHelper.getInstance(mContext).getStringValue("myshop");
			int storeMasterType=1;
			if(str !=null){
				storeMasterType=new JSONObject(str).getInt("storeMasterType");
			}
			
			if(storeMasterType==0){
				isMaster = true; 
			}else{
				isMaster = false;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isMaster;
	}
	
	private boolean isFromTimeBuy = false;
	/**
	 * Set to true and not read anywhere in this class.
	 */
	private boolean showShareCredit = true; 
	private void initview() {
		
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		// The back area is made visible and handled in onClick, which sets the result the same way
		// as the system back key.
		ll_back.setVisibility(View.VISIBLE); 
		ll_back.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getString(R.string.myshop_product_info));
		mSliderLayout = (SliderLayout) findViewById(R.id.slider);
		initSliderView(mSliderLayout);
		ll_goodpraise = (LinearLayout)findViewById(R.id.ll_goodpraise);
		ll_goodpraise.setOnClickListener(this);
		
		ll_freeshipping = (LinearLayout) findViewById(R.id.ll_freeshipping); 
		ll_freeshipping.setVisibility(View.GONE);
		
    	btn_buy = (Button) findViewById(R.id.btn_buy);
    	btn_buy.setOnClickListener(this);
    	btn_cart = (Button) findViewById(R.id.btn_cart);
		btn_cart.setOnClickListener(this);

		iv_praise = (ImageView) findViewById(R.id.iv_praise);      
    	img_seven_deal = (ImageView) findViewById(R.id.img_seven_deal); 
    	tv_seven_deal = (TextView) findViewById(R.id.tv_seven_deal);  
    	tv_product_name = (TextView) findViewById(R.id.tv_product_name);
    	tv_header_praisnum = (TextView) findViewById(R.id.tv_header_praisnum); 
    	tv_header_price = (TextView) findViewById(R.id.tv_header_price);
    	tv_header_oldprice = (TextView) findViewById(R.id.tv_header_oldprice); 
    	tv_header_rebate = (TextView) findViewById(R.id.tv_header_rebate);
    	tv_header_stock = (TextView) findViewById(R.id.tv_header_stock);
    	tv_header_sold = (TextView) findViewById(R.id.tv_header_sold);  
    	tv_gift = (TextView) findViewById(R.id.tv_gift);
    	tv_brand_tel = (TextView) findViewById(R.id.tv_brand_tel); 
    	tv_platform_tel = (TextView) findViewById(R.id.tv_platform_tel);
    	ll_getmore = (LinearLayout) findViewById(R.id.ll_getmore);
    	ll_getmore.setOnClickListener(this);
    	ll_good_comment = findViewById(R.id.ll_good_comment);
    	ll_good_comment.setOnClickListener(this);
    	ll_related_product = (LinearLayout) findViewById(R.id.ll_related_product);
    	ll_related_product.setOnClickListener(this);
    	viewPager = (MyViewPager) findViewById(R.id.vp_gooddetail);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
        ll_cart = (LinearLayout) findViewById(R.id.ll_cart);
        ll_cart.setOnClickListener(this);
        ll_add = (LinearLayout) findViewById(R.id.ll_add);
        ll_add.setOnClickListener(this);
        ll_price_consist = (LinearLayout)findViewById(R.id.ll_price_consist);
        tv_price_consist = (TextView)findViewById(R.id.tv_price_consist); 
        iv_eCoupon_quanlogo = (ImageView) findViewById(R.id.iv_eCoupon_quanlogo);
        
        // These defaults apply before any data arrives. For non-hot-sale, non-time-buy entries,
        // handleGetProductInfo later sets the same four areas again from the server flags.
        if(isHotSale||isFromTimeBuy){
        	ll_cart.setVisibility(View.GONE);
        	btn_cart.setVisibility(View.GONE);
        	ll_share.setVisibility(View.VISIBLE); 
        	ll_add.setVisibility(View.GONE);
        }
        
        // Type "10" hides all four action areas. The isEmpty test only short-circuits, since ""
        // could never match "10".
        if((!ACTIVITY_TYPE.isEmpty()) && ACTIVITY_TYPE.equalsIgnoreCase("10")){
        	ll_cart.setVisibility(View.GONE);
        	btn_cart.setVisibility(View.GONE);
        	ll_share.setVisibility(View.GONE); 
        	ll_add.setVisibility(View.GONE);
        }
        
	}

	private void initSliderView(SliderLayout mSliderLayout) {
		mSliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
		mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		mSliderLayout.setCustomAnimation(new DescriptionAnimation());
		// Slider pages advance every 7000 milliseconds.
		mSliderLayout.setDuration(7000);
	}
	               
	/**
	 * 初始化mSliderLayout
	 * @param array
	 */
    private void initSliderValus(JSONArray array) {
    	// Existing sliders are cleared first, so a reload replaces the images instead of appending
    	// them. A JSON error stops the loop, but images already added stay in place.
    	if (mSliderLayout!=null) {
			mSliderLayout.removeAllSliders();
			try { 
        		int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject json = (JSONObject) array.get(i); 
                    DefaultSliderView defaultSliderView = new DefaultSliderView(mContext);    
        			String imgUrl = json.getString("original_path");   
        			Log.i("sliderLayout", "imgUrl："+imgUrl); 
        			defaultSliderView.image(imgUrl)
                            .setScaleType(BaseSliderView.ScaleType.Fit);
                    mSliderLayout.addSlider(defaultSliderView);
                    }
        		 
        	} catch (JSONException e) {    				
        		e.printStackTrace();    			
        	}
		}        	
    }
    /**
     * Keeps the dot indicators in step with the pager. It holds the array built in
     * handleGetProductInfo, and a reload installs a new listener with the new array.
     */
    private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
    	
    	private ImageView[] mImageViews;
    	
    	public GuidePageChangeListener(ImageView[] imageViews) {
    		mImageViews = imageViews;
    	}

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
        	// The chosen dot gets the selected drawable and every other dot gets the normal one.
        	// Example: with 3 dots and page 1 chosen, dots 0 and 2 are normal and dot 1 is
        	// selected.
        	for (int i = 0; i < mImageViews.length; i ++) {
                mImageViews[arg0].setBackgroundResource(R.drawable.page_indicator_sel);  
                if (arg0 != i) {    				
                	mImageViews[i].setBackgroundResource(R.drawable.page_indicator);
                }    				
            }
        }
    }
    private GuidePageChangeListener guidePageChangeListener; 
    
    /**
     * Points to the most recently created instance and is cleared in onDestroy only if it still
     * points to this one. Code elsewhere can reach the live screen through it, for example to call
     * reflash.
     */
    public static GoodsDetailActivity instance = null;

	@Override
    public void onBackPressed() {
		// From the shop with a successful praise, the shop list is refreshed and no result is set.
		// A product shown as not yet added returns RESULT_OK with add_goods_id only once the add
		// succeeded, and otherwise sets no result. Every other case returns RESULT_OK with no
		// extras.
		if (getIntent().getBooleanExtra("isFromMyShop", false) && addPraiseSuc) {
			MyShopFragment.setRefreshGoods();
			addPraiseSuc = false;
		}else if(goodIsNotAdded){
			if (addGoodRet) {
				Intent intent = new Intent();
		        intent.putExtra("add_goods_id", id);
		        setResult(RESULT_OK,intent);
			}
		}else{
			Intent intent = new Intent();
	        setResult(RESULT_OK,intent); 
		}
        super.onBackPressed();
    }   
	   
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_add:
			// Login is checked first. The add request starts only for a product shown as not yet
			// added and when no add task is pending, so repeat taps while waiting do nothing.
			if(!LoginLogoutAction.isLoginSuccess()){
				LoginLogoutAction.showLoginDialog(mContext);
			} else {
				if(goodIsNotAdded){
					insertCodeOnClick("商品详情", "上架_product-" + id);
					 
					if (addProductsTask==null) {
						ProgressDialogOperate.showProgressDialog(this, handler);
						addProductsTask=new AddProductsTask(this, handler);
				    	String[] params = new String[1];
				    	params[0] = id;
				    	addProductsTask.execute(params);
					}
				}
			}
			break;
		case R.id.btn_cart:
		// Cart and buy share one path. They differ only in the tracking events sent and in the
		// button text passed as the dialog title.
		case R.id.btn_buy: 
			if(!LoginLogoutAction.isLoginSuccess()){
				LoginLogoutAction.showLoginDialog(mContext);
			} else { 
				
				if (v.getId() == R.id.btn_buy) {
					InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + id, "1", null);
				}
				
				if (v.getId() == R.id.btn_cart) {
					insertCodeOnClick("商品详情", "加入购物车_product-" + id);
					StatService.onEvent(this, "addShoppingCartId", "加入购物车次数");
				} else {
					InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + id, "21", null);
					insertCodeOnClick("商品详情", "立即购买_product-" + id);
					StatService.onEvent(this, "buyNowId", "立即购买次数");
				}

			            String paramStoreId = null;
			        	// A product not yet in the master's shop is ordered with store id "0".
			        	// Otherwise the id cached by getStoreID is used.
			        	if(goodIsNotAdded){
			        		paramStoreId = "0";
			        	}else{
			        		paramStoreId = storeId;
			        	}
			        	
			        	try {
			        		// Before the product has loaded nothing happens. A stock text of
			        		// exactly "0" shows the sold-out toast. Otherwise the option dialog
			        		// opens.
			        		if (mJsonObject!=null&&!mJsonObject.getString("Stock").equals("0")) {
			        			// activityId is written into the product JSON so the dialog, which
			        			// gets the JSON as a string, can read it.
			        			mJsonObject.put("activityId", activityId);  
			        			ChooseInfoDialog mDialog = new ChooseInfoDialog(mContext, handler,((TextView)v).getText().toString().trim(), paramStoreId, mJsonObject.toString(),isHotSale);        			
			        			if (isHotSale) {
									mDialog.setActivityParam(activityId,mobile);
			        			}
			        			mDialog.setOrderParams(orderType, actid, orderStyleid);
			        			// Gravity and animation are set before show. The width is set
			        			// after show to the display width, so the dialog spans the screen
			        			// at the bottom.
			        			Window win = mDialog.getWindow();
			        			win.setGravity(Gravity.BOTTOM);
			        			win.setWindowAnimations(R.style.ChooseInfoDialog);
			        			
			        			mDialog.show();
			        			
			        			WindowManager windowManager = getWindowManager();      
			        			Display display = windowManager.getDefaultDisplay();     
			        			WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();     
			        			lp.width = (int) display.getWidth();  
			        			mDialog.getWindow().setAttributes(lp);
			        		}else if(mJsonObject!=null){
			        			Toast.makeText(mContext, getString(R.string.GoodsDetailActivity_saled_all), Toast.LENGTH_SHORT).show();
			        		}
			        		
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    			Toast.makeText(mContext, "商品信息有误，请稍后重试", Toast.LENGTH_SHORT).show();
			    			
			    		}
				
			}
						
			break;
		case R.id.ll_back:  
			// Same result rules as onBackPressed.
			if (getIntent().getBooleanExtra("isFromMyShop", false)&&addPraiseSuc) { 
				MyShopFragment.setRefreshGoods();
				addPraiseSuc = false;
			}else if(goodIsNotAdded){
				if (addGoodRet) {
					Intent intent = new Intent();
			        intent.putExtra("add_goods_id", id);
			        setResult(RESULT_OK,intent);  
				}
			}else{
				Intent intent = new Intent();
				setResult(RESULT_OK,intent);
			}
			
			// A different process code is logged depending on login state before the screen
			// closes.
			if(LoginLogoutAction.isLoginSuccess()){  
				InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + id, "-21", null);
			} else {
				InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + id, "1", null);
			}
			finish();
			break;
		case R.id.ll_cart:  

			if(!LoginLogoutAction.isLoginSuccess()){
				LoginLogoutAction.showLoginDialog(mContext);
				
			} else {
				Intent buyIntent = new Intent();
				insertCodeOnClick("商品详情", "购物车_product-" + id);
				buyIntent.setClass(mContext, ShoppingCart.class);
				buyIntent.putExtra("isToCart", true);
				startActivity(buyIntent);
			}
			break;
		case R.id.ll_goodpraise: 
			
			// There is no login check here. A praise request starts only when none is pending, and
			// the progress dialog is opened only if one is not already showing.
			if (addPraiseTask==null) {
				if (!ProgressDialogOperate.isShowing() ) {
					ProgressDialogOperate.showProgressDialog(mContext,handler);
				}
				  

				insertCodeOnClick("商品详情", "点赞_product-" + id);
				  
				addPraiseTask=new AddPraiseTask(mContext, handler);
				String[] params = new String[1];
				params[0] = id;
				addPraiseTask.execute(params);
			}						
			break;

		case R.id.ll_getmore:
			// Any exception, including a null mJsonObject before the product loads or a missing
			// "Url", is swallowed, so the click then does nothing.
			try {
				Intent intent = new Intent();
				insertCodeOnClick("商品详情", "商品介绍_product-" + id);
				intent.setClass(mContext, WebActivity.class);  
				intent.putExtra("url", mJsonObject.getString("Url"));
				intent.putExtra("TAG_FROM_GOODSDETAIL", false);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;    
			
		case R.id.ll_good_comment:  
			Intent intentComment = new Intent(mContext, GoodsCommentActivity.class);
			insertCodeOnClick("商品详情", "宝贝评价_product-" + id);
			intentComment.putExtra("id", id);
			startActivity(intentComment);     
			break;
		case R.id.tv_brand_tel:
			Intent intent = new Intent();        
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			// The number comes from the view tag set in handleGetProductInfo.
			intent.setAction(Intent.ACTION_DIAL);          
			intent.setData(Uri.parse("tel:" + v.getTag()));         
			startActivity(intent);          
			break;

		case R.id.tv_platform_tel:
			Intent platformTelIntent = new Intent();
			insertCodeOnClick("商品详情", "拨打客服电话_product-" + id);
			platformTelIntent.setAction(Intent.ACTION_DIAL);
			platformTelIntent.setData(Uri.parse("tel:" + v.getTag()));
			startActivity(platformTelIntent); 
			break;  
			
		case R.id.ll_related_product:  
			Intent intentrelate = new Intent(mContext, RelateGoodsActivity.class);
			insertCodeOnClick("商品详情", "进入商家店铺_product-" + id);
			
			// These values come from the last product load. Before the first load, jgid is "" and
			// the other two are null.
			intentrelate.putExtra("jqid", jgid);
			intentrelate.putExtra("JgName", BusinessName);
			intentrelate.putExtra("jgPhone", BusinessPhone);
			startActivity(intentrelate);
			break;

		case R.id.ll_share:
			if(!LoginLogoutAction.isLoginSuccess()){
				LoginLogoutAction.showLoginDialog(mContext);
			} else if (mJsonObject != null) {
				// The share type from the launching Intent is added to the product JSON only when
				// one was passed.
				if (shareType != null) {
					try {
						mJsonObject.put("sharetype", shareType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}  
				insertCodeOnClick("商品详情", "分享_product-" + id);
				SharePlatformUtil.onShareGoods(this, mJsonObject);
			}
			break;  
		default:
			break;
		}
		
	}
	
	private void getStoreID (){
		// A missing "storeid" preference gives storeId "0", the same value used for products not
		// yet in the shop.
		String id = helper.getStringValue("storeid");
		if(id ==null){
			storeId="0";
		}else{  
			storeId = id;
		}
		mobile = helper.getStringValue(" username");
	}
	
	 /**
	  * Static, with arguments kept in a Bundle, so the fragment manager can recreate it after a
	  * state restore and still find its image URL.
	  */
	 public static class EnlargeFragment extends Fragment {  
	        /**
	         * 工厂方法，创建一个存放图像URL的Fragment
	         * @param imageUrl
	         * @return
	         */
	        public static EnlargeFragment newInstance(String imageUrl) {
	        	EnlargeFragment fragment = new EnlargeFragment();
	            final Bundle args = new Bundle();
	            args.putString("url", imageUrl);
	            fragment.setArguments(args);
	            return fragment;
	        }
	        @Override
	        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        	// FIT_XY stretches the image to fill the page without keeping its aspect ratio.
	        	ImageView img =new ImageView(getActivity());
	        	img.setScaleType(ImageView.ScaleType.FIT_XY);	        		
	            // 获取URL并开启（下载）图像异步加载  
	            String imageUrl = getArguments().getString("url");	
	            //displayImage直接就把Bitmap塞给了传入的view
	            ImageLoader.getInstance().displayImage(imageUrl, img, UILApplication.setOptions());
	            return img;  
	        }
	    }   
	 
	 @Override
		protected void onPause() { 
			// Analytics session tracking is paired with onResume on every pause and resume.
			StatService.onPause(this);
			super.onPause();
		}     
		@Override
		protected void onResume() {
			StatService.onResume(this); 
			super.onResume();
		}

		@Override
		protected void onDestroy() {
			// Tasks are cancelled and queued messages dropped, so a late result does not reach
			// views of a destroyed screen.
			stopAllTask();
			handler.removeCallbacksAndMessages(null);
			// The static reference is cleared only if it still points to this instance, so a newer
			// screen that replaced it keeps its reference.
			if (instance == this) {
				instance = null;
			}
			super.onDestroy();
		}
		
		/**
		 * Runs the product fetch again with the same id and activity parameters. The new result is
		 * rendered over the current views by the handler.
		 */
		public void reflash(){
			runGetProductByIdTask();
		}
}
