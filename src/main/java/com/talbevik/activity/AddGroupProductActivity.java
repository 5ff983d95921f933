/*
 * Lets the user build a named group of two to five store products, either creating a new group or
 * editing one passed in through the "group_info" extra. A pull-to-refresh list shows store
 * products page by page, with sort, search and category controls in its first row. Async tasks
 * send their results as JSON strings to one Handler, which dispatches on the message code.
 * Selected products are kept in mProductIds and shown as thumbnails in llGroupItem, and one shared
 * click listener keeps both in step. Each task field stays non-null while its request runs, and
 * the list, category, add and edit requests check it before starting another.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.AddStoreProductGroupTask;
import com.talbevik.task.EditStoreProductGroupTask;
import com.talbevik.task.GetProductCategoryAsyncTask;
import com.talbevik.task.GetStoreProductListAsyncTask;
import com.talbevik.task.PublicAsyncTask;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupProductActivity extends FragmentActivity{

       private Context mContext = null;
       /**
        * Row 0 is the top bar with sort labels, category button and search box, and every later
        * row is one product from visibleJsonArray.
        */
       private PullToRefreshListView lvStoreProduct = null;
       /**
        * Thumbnail strip of the selected products, in the same order as mProductIds; each child
        * view is tagged with its ProductInfo so it can be found again on removal.
        */
       private LinearLayout llGroupItem = null;
       private EditText etGroupName = null;
       private TextView tvOkBtn = null;
       
       /**
        * A task field is non-null only while its request is in flight; the handler nulls it when a
        * result arrives, and stopAllTask cancels and nulls them all.
        */
       private MyListAdapter adapter=null;
       private GetStoreProductListAsyncTask getStoreProductListTask=null;
       private PublicAsyncTask getMyShopCategoryTask=null;
       private AddStoreProductGroupTask addStoreProductGroupTask = null;
       private EditStoreProductGroupTask editStoreProductGroupTask = null;
       
       /**
        * Category dropdown, rebuilt on every tap of the type button and dismissed in getTypeList
        * once a category is chosen.
        */
       private PopupWindow typeGoodMenu=null;

       /**
        * 1-based page number. Pulling up increments it before the request, and a failed or empty
        * response decrements it, so the same page is asked for again next time.
        */
       private int page=1;
       /** 排序 1 默认 2 销量 3 库存 7 销售价 8 返利 9 分类 */
       private int sort = 1;
       /**
        * Sent with every list request and also used by searchGoods to filter locally; null means
        * no filter.
        */
       private String keyword = null;
       /**
        * Every product loaded so far, across all pages of the current sort.
        */
       private JSONArray allJsonArray=new JSONArray();
       /**
        * The subset of allJsonArray that the adapter shows; it may be the same array object when
        * no keyword is set.
        */
       private JSONArray visibleJsonArray=new JSONArray();
       /**
        * Category data from handler code 113, handed to the dropdown; it stays null until that
        * result arrives.
        */
       private JSONObject myshoptypejson=null;
       /**
        * Category chosen last; while sort is 9, load-more requests read its categoryId.
        */
       private JSONObject lastTypeMenu=null;
       
       /**
        * Selected products in the order they were picked. Ids stay unique because picking an
        * already selected id removes it, and addGroupProduct caps the size at five.
        */
       private List<ProductInfo> mProductIds = new ArrayList<ProductInfo>();
       /**
        * When true the OK button sends an edit request for mGroupId instead of creating a new
        * group.
        */
       private boolean mIsModify = false;
       private String mGroupInfo = "";
       private String mGroupId = "";
       /**
        * Product id and image URL, used as the tag on check boxes and thumbnails so a click can
        * tell which product it belongs to.
        */
       public class ProductInfo
       {
    	   private String id;
    	   private String url;
       }
       @Override
       protected void onCreate(Bundle savedInstanceState) {
              // initView must run before initValue, because initValue fills etGroupName and
              // llGroupItem when an existing group is passed in.
              super.onCreate(savedInstanceState);
              setContentView(R.layout.activity_add_group_product);
              mContext = this;
              initTitle();
              initView();
              initValue();
       }
       
       /**
        * Loads an existing group from the extras, then starts the first product page and the
        * category load. A JSON error part way leaves the products parsed before it selected, and
        * mGroupId may stay empty.
        */
       private void initValue()
       {
    	   Bundle bundle = getIntent().getExtras();
    	   if(bundle != null)
    	   {
		   		mIsModify = bundle.getBoolean("modify_group",false);
		   		mGroupInfo = bundle.getString("group_info");
		   		if(mGroupInfo == null)
		   		{
		   			mGroupInfo = "";
		   		}
    	   }
		   // Group JSON is read as {"id", "title", "product": [{"id", "productImage"}, ...]}, and
		   // each product becomes both a ProductInfo and a thumbnail.
		   if(!"".equals(mGroupInfo))
		   {
			   try 
			   {
				   JSONObject json = new JSONObject(mGroupInfo);
				   JSONArray ja = json.getJSONArray("product");
				   for(int i = 0;i < ja.length();i ++)
				   {
					   JSONObject tmp = ja.getJSONObject(i);
					   ProductInfo info = new ProductInfo();
					   info.id = tmp.getString("id");
					   info.url = tmp.getString("productImage");
					   mProductIds.add(info);
					   addItemImage(info);
				   }
				   etGroupName.setText(json.getString("title"));
				   mGroupId = json.getString("id");
			   }
			   catch (JSONException e) 
			   {
				   e.printStackTrace();	
			   }
		   }
		   else
		   {
			   // Without group data there is no group id to edit, so the screen always creates a
			   // new group.
			   mIsModify = false;
		   }
    	   // First load has no category filter; it uses the default sort 1 and page 1.
    	   getProductListTask(null);
    	   getMyShopCategoryTask();
       }
       
       /**
        * Clicking the thumbnail image reaches the iv_productImage case of the listener, which
        * reads the ProductInfo from the image's parent, so the tag must be on the inflated root.
        */
       private void addItemImage(ProductInfo info)
       {
    	   View view = LayoutInflater.from(mContext).inflate(R.layout.item_group_product_small, null);
    	   view.setTag(info);
    	   ImageView iv = (ImageView)view.findViewById(R.id.iv_productImage);
    	   iv.setTag(info.url);
    	   iv.setOnClickListener(listener);
    	   DownloadImageFile downloadImageFile = new DownloadImageFile();
    	   downloadImageFile.loadimage(null, info.url, iv);
    	   llGroupItem.addView(view);
       }
       
       /**
        * Parameters go in the order sort, page, keyword, categoryId, with keyword and categoryId
        * allowed to be null. If a list request is still pending, only a toast is shown and no
        * dialog or task starts.
        */
       private void getProductListTask(String categoryid){
    	   if(getStoreProductListTask == null){
   			ProgressDialogOperate.showProgressDialog(mContext,handler);
   			 String[] par = {String.valueOf(sort),String.valueOf(page),keyword,categoryid};
   			getStoreProductListTask = new GetStoreProductListAsyncTask(handler,mContext);
   			getStoreProductListTask.execute(par);
    		}else{
    			Toast.makeText(mContext, getString(R.string.MyShopActivity_getproducttask_exist), Toast.LENGTH_SHORT).show();
    		}
       }
       
       /**
        * Each sort helper sets a code from the table above and returns to page 1, so the next
        * result starts the list over.
        */
       private void getStockList(){
			sort = 3;
			page = 1;
			getProductListTask(null);
	   }
	   
	   private void getRebatesList(){
			sort = 8;
			page = 1;
			getProductListTask(null);
	   }
	   
	   private void getPriceList(){
			sort = 7;
			page = 1;
			getProductListTask(null);
	   }
	   
	   private void getMySalesList(){
			sort = 2;
			page = 1;
			getProductListTask(null);
	   }
	   
	   /**
	    * Reached from handler code 108 with the chosen category object, which must hold
	    * "categoryId"; a missing key throws JSONException into the handler's catch. The menu is
	    * dismissed and cleared only if it is still showing.
	    */
	   private void getTypeList(JSONObject json) throws JSONException{
			if(typeGoodMenu != null){
				if(typeGoodMenu.isShowing()){
					typeGoodMenu.dismiss();
					typeGoodMenu = null;
				}
			}
			itemViewTopView.tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			itemViewTopView.tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			itemViewTopView.tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			itemViewTopView.tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			
			itemViewTopView.tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
			itemViewTopView.tv_title_type.setTextColor(getResources().getColor(R.color.default_color_main));

			// sort 9 together with lastTypeMenu lets later pages keep the same category filter.
			page = 1;
			sort = 9;
			lastTypeMenu = json;
			getProductListTask(json.getString("categoryId"));
		}
	   
	   /**
	    * Keyword searches use the default sort 1; the keyword itself travels in the request
	    * parameters.
	    */
	   private void getKeywordList(){
			sort = 1;
			page = 1;
			getProductListTask(null);
	   }
		   
		/**
		 * Categories are loaded only when no category request is pending; codes 113 and 114 clear
		 * the field, so a later call could load them again.
		 */
		private void getMyShopCategoryTask(){
			if(getMyShopCategoryTask == null){
			getMyShopCategoryTask = new GetProductCategoryAsyncTask(
					mContext, handler, "1");
			getMyShopCategoryTask.execute(new String[0]);
			}
		}
		
	   /**
	    * Highlights the tapped sort label and resets the other three plus the brand and type
	    * labels. Any other id changes nothing. itemViewTopView must already be set, which happens
	    * once the adapter has drawn row 0.
	    */
	   private void setTextColor(int id){
			switch(id){
			case R.id.tv_stock:
				itemViewTopView.tvStock.setTextColor(getResources().getColor(R.color.default_color_main));
				itemViewTopView.tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
				break;
			case R.id.tv_rebates:
				itemViewTopView.tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvRebates.setTextColor(getResources().getColor(R.color.default_color_main));
				itemViewTopView.tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
				break;
			case R.id.tv_price:
				itemViewTopView.tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvPrice.setTextColor(getResources().getColor(R.color.default_color_main));
				itemViewTopView.tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
				break;
			case R.id.tv_sales:
				itemViewTopView.tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tvSales.setTextColor(getResources().getColor(R.color.default_color_main));
				itemViewTopView.tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
				itemViewTopView.tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
				break;
			}
		}
	   
	   /**
	    * cancel(true) may interrupt a running request, and nulling each field lets the guards
	    * start new requests afterwards.
	    */
	   private void stopAllTask(){
			if(addStoreProductGroupTask != null){
				addStoreProductGroupTask.cancel(true);
				addStoreProductGroupTask = null;
			}
			if(getStoreProductListTask != null){
				getStoreProductListTask.cancel(true);
				getStoreProductListTask = null;
			}
			if(getMyShopCategoryTask != null){
				getMyShopCategoryTask.cancel(true);
				getMyShopCategoryTask = null;
			}
			if(editStoreProductGroupTask != null){
				editStoreProductGroupTask.cancel(true);
				editStoreProductGroupTask = null;
			}
	   }
       
       /**
        * Created while the activity is built, so messages are handled on the main thread, where
        * views and adapter state can be changed directly.
        */
       private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// Closed first on every message, so any result, success or failure, ends the spinner.
    		ProgressDialogOperate.dismissProgressDialog();
    		JSONObject json=null;
    		
    		try{
	    		if(msg.obj!=null){
	    			// Results arrive as JSON text in msg.obj; with no obj, json stays null for the
	    			// case that follows.
	    			json=new JSONObject(msg.obj.toString());
	    		}
	    		switch(msg.what){
	    			case 80:
	    				onRefreshStoreProductSuccess(json);
	    				break;
	    			case 81:
	    				onRefreshStoreProductListFailed();
	    				break;
	    			case 113:
				    	myshoptypejson=json;
				    	getMyShopCategoryTask=null;
	    				break;
	    			case 114:
				    	getMyShopCategoryTask=null;
	    				break;
	    			case 78:
	    				onGetStoreProductSuccess(json);
		    		    break;
	    			case 79:
	    				getStoreProductListTask=null;
		    			break;
	    			case 108:
			      	        getTypeList(json);
			      	        break;
	    			case 128:
	    				onAddStoreProductGroupSuccess(json);
	    				break;
	    			case 129:
	    				onAddStoreGroupFail();
	    				break;
	    			case 130:
	    				onEditStoreProductGroupSuccess(json);
	    				break;
	    			case 131:
	    				onEditStoreGroupFail();
	    				break;
	    			case 0:
	    				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
	    				// Checked before stopAllTask clears the field. Only a pending list request
	    				// past page 1 steps back, so a timed-out load-more is retried on the same
	    				// page.
	    				if (getStoreProductListTask != null && page > 1) {
	    					page--;
	    				}
	    				lvStoreProduct.onRefreshComplete();
	    				stopAllTask();
	    				break;
					case 155:
						stopAllTask();
						break;
	    		}
    		}catch(JSONException e){
    			e.printStackTrace();
    			Toast.makeText(AddGroupProductActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
    			stopAllTask();
    		}
    	}

		private void onAddStoreGroupFail() {
			addStoreProductGroupTask = null;
			Toast.makeText(mContext, getString(R.string.add_group_fail), Toast.LENGTH_SHORT).show();
		}

		// The response carries a boolean "result"; when false, the server's "Message" text is
		// shown and the screen stays open for another try.
		private void onAddStoreProductGroupSuccess(JSONObject json)
				throws JSONException {
			addStoreProductGroupTask = null;
			if(!json.getBoolean("result"))
			{
				Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(mContext, getString(R.string.add_group_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		}
		private void onEditStoreGroupFail() {
			editStoreProductGroupTask = null;
			Toast.makeText(mContext, getString(R.string.edit_group_fail), Toast.LENGTH_SHORT).show();
		}

		// On success, the first element of "productGroup" is returned under "group_info", the same
		// key initValue reads, so the caller gets the updated group.
		private void onEditStoreProductGroupSuccess(JSONObject json)
				throws JSONException {
			editStoreProductGroupTask = null;
			if(!json.getBoolean("result"))
			{
				Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(mContext, getString(R.string.edit_group_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("group_info",json.getJSONArray("productGroup").getJSONObject(0).toString());
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		}
		
		// Undoes the page++ made in onRefresh before the failed request.
		private void onRefreshStoreProductListFailed() {
			getStoreProductListTask=null;
			page--;
			lvStoreProduct.onRefreshComplete();
		}

		// An empty page means nothing more is left: page goes back one, so pulling again asks for
		// the same page. Any error while reading also rolls the page back.
		private void onRefreshStoreProductSuccess(JSONObject jsonObject) {
			getStoreProductListTask=null;
			try{
				JSONArray products = jsonObject.getJSONArray("product");
				if(products.length()==0) {
					page--;
					Toast.makeText(mContext, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
					lvStoreProduct.onRefreshComplete();
				} else {
					handleRefreshStoreProdListRet(products);
				}
			} catch(Exception e) {
				page--;
				lvStoreProduct.onRefreshComplete();
				Toast.makeText(mContext, getString(R.string.CkGoods_refresh_error), Toast.LENGTH_SHORT).show();
			}
		}
		
		// Appends new products to allJsonArray, skipping any whose exact JSON text already occurs
		// in the whole array's text. Example: 20 loaded and 10 arrive, 2 of them already present,
		// so 8 go in at indexes 20 to 27.
		private void handleRefreshStoreProdListRet(JSONArray products) throws JSONException {
			if(products.length()>0){
				int index=allJsonArray.length();
				for(int i=0;i<products.length();i++){
					if(!allJsonArray.toString().contains(products.get(i).toString())){
						allJsonArray.put(index, products.get(i));
						index++;
					}
				}
				
				// visibleJsonArray now refers to the same array; searchGoods then swaps in a new
				// filtered array when a keyword is set.
				visibleJsonArray=allJsonArray;
				if(keyword!=null) searchGoods(keyword);
				
				adapter.notifyDataSetChanged();
				lvStoreProduct.onRefreshComplete();
			}
		}

		// Replaces everything loaded so far with this result and restarts paging at 1, then
		// applies the current keyword before choosing between the "no results" toast and showing
		// the list.
		private void onGetStoreProductSuccess(JSONObject jsonObject) throws JSONException {
			getStoreProductListTask=null;
			page=1;
			allJsonArray=jsonObject.getJSONArray("product");
			visibleJsonArray=jsonObject.getJSONArray("product");
			
			if(keyword!=null) {
				searchGoods(keyword);
			}
			
			if(visibleJsonArray.length() <= 0) {
				Toast.makeText(mContext, getString(R.string.layout_activitysearch_none), Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
				lvStoreProduct.onRefreshComplete();
			} else addListview();
		}
		
		// Filters allJsonArray into a new visibleJsonArray by a case-insensitive substring match
		// on "productName", after trimming. Example: " Tea " becomes "tea" and matches "Green
		// TEA". A blank keyword copies everything, null leaves the current view as is, and an
		// error stops the filter keeping the matches found so far.
		public void searchGoods(String keywords) {
			keyword=keywords;
			int index=0;
			if(keyword!=null) {
				String temp=keyword.trim().toLowerCase();
				visibleJsonArray=new JSONArray();
				
				try{
					if(temp.equals("")) {
						for(int i=0;i<allJsonArray.length();i++) {
							visibleJsonArray.put(index,allJsonArray.get(i));
							index++;
						}
					} else {
						for(int i=0;i<allJsonArray.length();i++) {
							if(new JSONObject(allJsonArray.getString(i)).getString("productName").toLowerCase().contains(temp)){
								visibleJsonArray.put(index,allJsonArray.get(i));
								index++;
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		// The listener asks for the next page with the current sort and keyword; it passes a
		// category only when sort is 9, taken from lastTypeMenu. These requests do not check for a
		// pending list task or show the progress dialog.
		public void addListview() throws JSONException {
			lvStoreProduct.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					try{
						page++;
						if(sort == 9) {
							// 分类排序
							String[] par = {String.valueOf(sort),String.valueOf(page),keyword,lastTypeMenu.getString("categoryId")};
							getStoreProductListTask = new GetStoreProductListAsyncTask(handler,mContext);
							getStoreProductListTask.execute(par);
						} else {
							String[] par = {String.valueOf(sort),String.valueOf(page),keyword,null};
							getStoreProductListTask = new GetStoreProductListAsyncTask(handler,mContext);
							getStoreProductListTask.execute(par);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
			adapter.notifyDataSetChanged();
			lvStoreProduct.onRefreshComplete();
		}
    };
    
    private View.OnClickListener listener = new View.OnClickListener()
    {
		// One listener serves the title bar, the OK button, the top row, product rows and
		// thumbnails, and it dispatches on the clicked view's id.
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			
			case R.id.iv_search_clear:
				onSearchClear();
			break;
			case R.id.iv_search_btn:
				onSearch();
			break;
			case R.id.ll_type:
				//显示Type弹出框
				showTypePopupWindow(v);
			break;
			case R.id.tv_ok_btn:
				addStoreProductGroup();
			break;
			case R.id.iv_productImage:
				// The image's parent is the thumbnail root tagged in addItemImage. The product is
				// removed from both mProductIds and the strip, and the adapter is notified so its
				// row's check box is drawn unchecked.
				View view = (View) v.getParent();
				ProductInfo info = (ProductInfo)view.getTag();
				for(int i = 0;i < mProductIds.size();i ++)
				{
					if(mProductIds.get(i).id.equals(info.id))
					{
						mProductIds.remove(i);
						int num = llGroupItem.getChildCount();
						for(int j = 0;j < num;j ++)
						{
							ProductInfo tmp = (ProductInfo) llGroupItem.getChildAt(j).getTag();
							if(tmp.id.equals(info.id))
							{
								llGroupItem.removeViewAt(j);
								break;
							}
						}
						adapter.notifyDataSetChanged();
				    lvStoreProduct.onRefreshComplete();
					}
				}
			break;
            case R.id.ll_group_store_product:
				try
				{
					// The row's tag is its index in visibleJsonArray, set in addStoreProductView,
					// and the product's "url" opens in WebActivity.
					String url = visibleJsonArray.getJSONObject(Integer.parseInt(v.getTag().toString())).getString("url");
				    Intent intent = new Intent(AddGroupProductActivity.this, WebActivity.class);
					intent.putExtra("url", url);
			       	startActivity(intent);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
              break;
			case R.id.iv_add:
				addGroupProduct(v);
				break;
			case R.id.ll_back:
				finish();
				break;
			case R.id.tv_stock:
				setTextColor(R.id.tv_stock);
				getStockList();
				break;
			case R.id.tv_rebates:
				setTextColor(R.id.tv_rebates);
				getRebatesList();
				break;
			case R.id.tv_price:
				setTextColor(R.id.tv_price);
				getPriceList();
				break;
			case R.id.tv_sales:
				setTextColor(R.id.tv_sales);
				getMySalesList();
				break;
			}
		}
		
		// The dropdown gets the handler and the category data; handler code 108 passes a chosen
		// category to getTypeList. It is placed 5 px below the tapped view's bottom-left corner on
		// screen, so a view at y=300 with height 40 gives y=345.
		private void showTypePopupWindow(View v){
			typeGoodMenu=new GoodsTypeDropdownMenuWindow(mContext, handler, null,myshoptypejson);
			if(!typeGoodMenu.isShowing()){
			  int[] location = new int[2];
			  v.getLocationOnScreen(location);
			  int x=location[0];
			  int y=location[1]+5+v.getHeight();
			  typeGoodMenu.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
			}
		}
		
		// The search box lives in the list's top row, so it is found through lvStoreProduct. An
		// empty entry still sets keyword to "" but starts no reload.
		private void onSearch(){
			EditText etSearch=(EditText)lvStoreProduct.findViewById(R.id.et_search_text);
			keyword=etSearch.getText().toString().trim();
			if(!"".equals(keyword)){
				getKeywordList();
			}
		}
		
		// Clearing resets the keyword to "" rather than null, so searchGoods later copies every
		// product instead of skipping the filter.
		private void onSearchClear(){
			EditText etSearch=(EditText)lvStoreProduct.findViewById(R.id.et_search_text);
			etSearch.setText("");
			keyword="";
			getKeywordList();
		}
		
		// v is the row's check box, which the framework has already toggled before onClick runs,
		// so every branch sets its state explicitly. Tapping a selected product removes it.
		// Otherwise it is added while fewer than five are selected, and a sixth stays unchecked
		// with a toast.
		private void addGroupProduct(View v)
		{
			ProductInfo info = (ProductInfo)v.getTag();
			CheckBox view = (CheckBox)v;
			for(int i = 0;i < mProductIds.size();i ++)
			{
				if(mProductIds.get(i).id.equals(info.id))
				{
					view.setChecked(false);
					mProductIds.remove(i);//删除
					//删除item
					int num = llGroupItem.getChildCount();
					for(int j = 0;j < num;j ++)
					{
						ProductInfo tmp = (ProductInfo) llGroupItem.getChildAt(j).getTag();
						if(tmp.id.equals(info.id))
						{
							llGroupItem.removeViewAt(j);
							return ;
						}
					}
					return ;
				}
			}
			if(mProductIds.size() < 5)
			{
				view.setChecked(true);
				mProductIds.add(info);
				addItemImage(info);
			}
			else
			{
				view.setChecked(false);
				Toast.makeText(mContext, getString(R.string.add_group_over_size), Toast.LENGTH_SHORT).show();
			}
		}

		// Needs a non-empty title and at least two products; zero and one product give different
		// messages. Ids are joined with commas, so 11, 12 and 13 become "11,12,13". The size check
		// ensures there is a trailing comma to cut.
		private void addStoreProductGroup()
		{
			String title = etGroupName.getText().toString().trim();
			if("".equals(title))
			{
				Toast.makeText(mContext, getString(R.string.add_group_input_name), Toast.LENGTH_SHORT).show();
				return ;
			}
			if(mProductIds.size() == 0)
			{
				Toast.makeText(mContext, getString(R.string.add_group_product), Toast.LENGTH_SHORT).show();
				return ;
			}
			if(mProductIds.size() < 2)
			{
				Toast.makeText(mContext, getString(R.string.add_group_insufficient_num), Toast.LENGTH_SHORT).show();
				return ;
			}
			
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			String ids = "";
			for(int i = 0;i < mProductIds.size();i ++)
			{
				ids += mProductIds.get(i).id + ",";
			}
			ids = ids.substring(0, ids.length()-1);
			if(mIsModify)
			{
				// Edit sends group id, title and ids; add sends title and ids. Each ends with a
				// null parameter.
				String[] params = new String[] {mGroupId,title,ids,null};
				if(editStoreProductGroupTask == null){
					editStoreProductGroupTask = new EditStoreProductGroupTask(AddGroupProductActivity.this,handler);
					editStoreProductGroupTask.execute(params);
				}
			}
			else
			{
				String[] params = new String[] {title,ids,null};
				if(addStoreProductGroupTask == null){
					addStoreProductGroupTask = new AddStoreProductGroupTask(AddGroupProductActivity.this,handler);
					addStoreProductGroupTask.execute(params);
				}
			}
		}
    };
    
    /**
     * Holder for the top row's views, set each time the adapter builds or reuses row 0;
     * setTextColor and getTypeList read it.
     */
    StoreProductTopView itemViewTopView=null;
    public class StoreProductTopView{
    	private TextView tvStock;
    	private TextView tvRebates;
    	private TextView tvPrice;
    	private TextView tvSales;
    	private LinearLayout llType;
    	private LinearLayout llBrand;
    	private EditText etSearchText;
    	private ImageView ivSearchClear,ivSearchBtn;
    	private TextView tv_title_brand,tv_title_type;
    }
    
    /**
     * BaseAdapter reports a single view type by default, so a recycled view offered for one row
     * may have the other row's layout; these values in ItemTag let isTypeCorrect tell them apart.
     */
    private class ItemType{
    	public static final int TYPE_TOP_VIEW = 0;
    	public static final int TYPE_PRODUCT_ITEM = 1;
    }
    
    private class ItemTag{
    	 Object item;
    	 int type;
    }
    
    public class MyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One extra row for the top bar, so an empty product list still shows sort and search
			// controls.
			return visibleJsonArray.length() + 1;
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
			if (position == 0){
				convertView = addStoreProductTopView(convertView);
			} else{
				// Shifts from list position to product index, so list row 3 shows visibleJsonArray
				// entry 2.
				position -= 1;
				try {
					convertView = addStoreProductView(convertView, position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
		/**
		 * Reuses the holder when the recycled view is a top row, otherwise inflates a new one.
		 * Listeners and the keyword text are bound again either way, so a reused view shows the
		 * current search.
		 */
		private View addStoreProductTopView(View convertView){
			if(convertView != null && isTypeCorrect(convertView, ItemType.TYPE_TOP_VIEW)){
				ItemTag tag = (ItemTag) convertView.getTag();
				itemViewTopView =  (StoreProductTopView) tag.item;
			}else{
				itemViewTopView = new StoreProductTopView();
				convertView = LayoutInflater
						.from(mContext)
						.inflate(R.layout.view_store_group_product_top,
								null);
				// 当前店铺商品列表页面TopView
				itemViewTopView.tvStock=(TextView)convertView.findViewById(R.id.tv_stock);
				itemViewTopView.tvRebates=(TextView)convertView.findViewById(R.id.tv_rebates);
				itemViewTopView.tvPrice=(TextView)convertView.findViewById(R.id.tv_price);
				itemViewTopView.tvSales=(TextView)convertView.findViewById(R.id.tv_sales);
				itemViewTopView.llType=(LinearLayout)convertView.findViewById(R.id.ll_type);
				itemViewTopView.llBrand=(LinearLayout)convertView.findViewById(R.id.ll_brand);
				itemViewTopView.etSearchText=(EditText)convertView.findViewById(R.id.et_search_text);
				itemViewTopView.ivSearchClear=(ImageView)convertView.findViewById(R.id.iv_search_clear);
				itemViewTopView.ivSearchBtn=(ImageView)convertView.findViewById(R.id.iv_search_btn);
				itemViewTopView.tv_title_brand=(TextView)convertView.findViewById(R.id.tv_brand);
				itemViewTopView.tv_title_type=(TextView)convertView.findViewById(R.id.tv_type);
				
				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_TOP_VIEW;
				tag.item = (Object) itemViewTopView;
				convertView.setTag(tag);
			}
			itemViewTopView.tvStock.setOnClickListener(listener);
			itemViewTopView.tvRebates.setOnClickListener(listener);
			itemViewTopView.tvPrice.setOnClickListener(listener);
			itemViewTopView.tvSales.setOnClickListener(listener);
			itemViewTopView.llType.setOnClickListener(listener);
			itemViewTopView.llBrand.setOnClickListener(listener);
			itemViewTopView.etSearchText.setText(keyword);
			itemViewTopView.ivSearchClear.setOnClickListener(listener);
			itemViewTopView.ivSearchBtn.setOnClickListener(listener);
			return convertView;
		}
		
		/**
		 * Reads "productImage", "id", "productName", "productPrice", "rebates" and "Superb"; a
		 * missing key throws JSONException, which getView catches and logs.
		 */
		private View addStoreProductView(View convertView,int position) throws JSONException{
			StoreProductView itemView = null;
			if(convertView != null && isTypeCorrect(convertView, ItemType.TYPE_PRODUCT_ITEM)){
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView =  (StoreProductView) tag.item;
			}else{
				itemView = new StoreProductView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_store_group_product, null);
				itemView.llGroupStoreProduct = (LinearLayout)convertView
						.findViewById(R.id.ll_group_store_product);
				itemView.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
				itemView.tvProductName = (TextView) convertView
						.findViewById(R.id.tv_product_name);
				itemView.tvPrice = (TextView) convertView
						.findViewById(R.id.tv_price);
				itemView.tvRebates = (TextView) convertView
						.findViewById(R.id.tv_rebates);
				itemView.llAdd = (LinearLayout)convertView
						.findViewById(R.id.ll_add);
				itemView.ivAdd = (CheckBox)convertView
						.findViewById(R.id.iv_add);
				itemView.tvFavour = (TextView) convertView
						.findViewById(R.id.tv_favour);
				
				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_PRODUCT_ITEM;
				tag.item = (Object) itemView;
				convertView.setTag(tag);
			}
			
			itemView.llGroupStoreProduct.setOnClickListener(listener);
			itemView.llGroupStoreProduct.setTag(position);
			JSONObject json = visibleJsonArray.getJSONObject(position);

			final String imgUrl = json.getString("productImage");
			itemView.llAdd.setOnClickListener(listener);
			itemView.ivAdd.setOnClickListener(listener);
			
			String id = json.getString("id");
			ProductInfo info = new ProductInfo();
			info.id = id;
			info.url = imgUrl;
			
			itemView.llAdd.setTag(info);
			itemView.ivAdd.setTag(info);
			// Reset before the lookup because a recycled row keeps the checked state of the
			// product it showed before.
			itemView.ivAdd.setChecked(false);
			for(int i = 0;i < mProductIds.size();i ++)
			{
				if(mProductIds.get(i).id.equals(info.id)){
					itemView.ivAdd.setChecked(true);
					break;
				}
			}
			itemView.ivImage.setTag(imgUrl);
			DownloadImageFile downloadImageFile = new DownloadImageFile();
			downloadImageFile.loadimage(null, imgUrl, itemView.ivImage);
			itemView.tvProductName.setText(json.getString("productName"));
			itemView.tvPrice.setText(json.getString("productPrice"));
			itemView.tvRebates.setText(json.getString("rebates"));
			itemView.tvFavour.setText(json.getString("Superb"));
			return convertView;
		}
		
		/**
		 * Returns false for a null or untagged view, which makes the caller inflate a fresh row.
		 */
		private boolean isTypeCorrect(View convertView,int type){
			boolean ret=false;
			if (convertView != null && convertView.getTag() != null) {
				ItemTag tag = (ItemTag) convertView.getTag();
				if(tag.type==type){
					ret=true;
				}
			}
			return ret;
		}
    }
    
    public class StoreProductView{
    	private LinearLayout llGroupStoreProduct;
    	private  ImageView ivImage;
    	private  TextView tvProductName;
    	private  TextView tvPrice;
    	private  TextView tvRebates;
    	private  TextView tvFavour;
    	private LinearLayout llAdd;
    	private CheckBox ivAdd;
    } 
    private void initTitle() {
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(R.string.add_group_product_title);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(listener);
		ll_back.setVisibility(View.VISIBLE);
	}
    
    private void initView() {
		lvStoreProduct = (PullToRefreshListView) findViewById(R.id.pull_ref_add_group_product_list);
		adapter = new MyListAdapter();
		// Pull from the end only, so pulling past the last row is what triggers loading the next
		// page.
		lvStoreProduct.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ListView actualListView = lvStoreProduct.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		
		// These views must be found before initValue runs, since it fills them for an existing
		// group.
		llGroupItem = (LinearLayout)findViewById(R.id.ll_group_item);
		etGroupName = (EditText)findViewById(R.id.et_group_name);
		tvOkBtn = (TextView)findViewById(R.id.tv_ok_btn);
		tvOkBtn.setOnClickListener(listener);
    }
    
    @Override
    protected void onDestroy() {
    	 // Cancelling the tasks clears every task field, so no request stays tracked after the
    	 // screen is destroyed.
    	 destoryImageBackGround();
           super.onDestroy();
           stopAllTask();
    }
    private void destoryImageBackGround() {
        VpAux.destroyView(this);
        VpAux.destroyView(findViewById(R.id.ll_add_goods));
        VpAux.destroyView(findViewById(R.id.et_group_name));
        VpAux.destroyView(findViewById(R.id.tv_ok_btn));
    }
}
