/*
 * Shows one order fetched by its id and lets the user open its details or share it. onCreate binds
 * the views, reads orderid and order_type from the intent extras, shows a progress dialog and
 * starts a GetOrderTask that reports back through the handler. The handler parses each message
 * payload into JSON_ORDER and, for code 26, handlerOrder fills the price, rebate, order number and
 * image from the first product. JSON_ORDER is the state shared with the click handlers: preview
 * and share refuse with a toast while it is null. stopAllTask cancels a pending fetch on error
 * codes, parse failures and in onDestroy.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.demo.ShareContentCustomizeDemo;
import com.talbevik.onekeyshare.MySharePlatformView;
import com.talbevik.onekeyshare.OnekeyShare;
import com.talbevik.task.GetOrderTask;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.VpAux;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享订单的页面
 */
public class OrderShareActivity extends FragmentActivity
{

	ImageView img_product = null;// 图片
	TextView tv_order_info;//订单信息
	TextView tv_order_price;//订单总价
	TextView tv_order_rebate;//返利
	TextView tv_order_share;//分享
	
	/**
	 * Holds the parsed payload of the latest handler message. handlerOrder clears it when the
	 * result is not a usable order, and onPreview and onShare refuse to act while it is null.
	 */
	private JSONObject JSON_ORDER = null;// 获取服务端下发订单
	private String orderid;//订单id
	/**
	 * Taken from the first product in handlerOrder, then passed to setshareParam by onShare.
	 */
	private String imageUrl;// 图片 URL地址
	private String shareUrl;// 分享链接
	private int order_type;// 订单类型

	/**
	 * Non-null while a fetch is running, so runGetOrderAsyncTask will not start a second one. It
	 * is cleared when the result arrives or the task is cancelled.
	 */
	private GetOrderTask getOrderAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_share);

		// 初始化控件
		initView();
		// 初始化控件值
		initValue();
	}

	/**
	 * 初始化控件
	 */
	private void initView()
	{
		img_product = (ImageView) findViewById(R.id.img_product);
		tv_order_info = (TextView)findViewById(R.id.tv_order_info);
		tv_order_price = (TextView)findViewById(R.id.tv_order_price);
		tv_order_rebate = (TextView)findViewById(R.id.tv_order_rebate);
		tv_order_share = (TextView) findViewById(R.id.tv_order_share);
		// Both the share label and the product image go to the one clickListener, which dispatches
		// on the view id.
		tv_order_share.setOnClickListener(clickListener);
		img_product.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running fetch before the screen is torn down.
		stopAllTask();
		destoryImageBackGround();
		super.onDestroy();
	}

         /***
          * 消毁界面中的背景图
          */
	private void destoryImageBackGround()
    {
      VpAux.destroyView(this);
    }
	
	/**
	 * 初始化控件值
	 */
	private void initValue()
	{
		Bundle bundle = getIntent().getExtras();
		// Without extras no fetch starts, so JSON_ORDER stays null and both clicks answer with the
		// no-order toast.
		if (bundle != null)
		{
			orderid = bundle.getString("orderid");
			// Defaults to 0 when the extra is missing; it is only passed on to OrderInfoActivity.
			order_type = bundle.getInt("order_type");
			// 显示等待框
			ProgressDialogOperate.showProgressDialog(this, handler);
			// 获取订单
			runGetOrderAsyncTask();
		}
		else
		{
			Toast.makeText(OrderShareActivity.this, getString(R.string.activity_order_no_order), Toast.LENGTH_SHORT).show();
		}
	}

	// 点击事件
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			// 预览订单
			case R.id.img_product:
				onPreview();
				break;
			// 分享
			case R.id.tv_order_share:
				onShare();
				break;
			default:
				break;
			}
		}
	};
    
       /***
        * 处理获取订单任务的结果
        */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// 隐藏等待框
			ProgressDialogOperate.dismissProgressDialog();
			try
			{
				JSON_ORDER = null;
				if (msg.obj != null)
				{
					// A payload that is not a JSON object throws JSONException and lands in the
					// catch below, which shows the timeout toast.
					JSON_ORDER = new JSONObject(msg.obj.toString());
				}
				switch (msg.what)
				{
				// 订单
				case 26:
					// Dropping the reference first lets a later runGetOrderAsyncTask call start a
					// new fetch.
					getOrderAsyncTask = null;
					// 处理订单信息
					handlerOrder();
					break;
				// 网络超时
				case 0:
					stopAllTask();
					Toast.makeText(OrderShareActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;
				// Code 155 only cancels the running task and tells the user nothing.
				case 155:
					stopAllTask();
					break;
				default:
					break;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Toast.makeText(OrderShareActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};

	/**
	 * 运行获取订单的异步任务
	 */
	private void runGetOrderAsyncTask()
	{
		// The null guard turns repeated calls into no-ops while a fetch is pending.
		if (getOrderAsyncTask == null)
		{
			getOrderAsyncTask = new GetOrderTask(OrderShareActivity.this, handler);
			// The order id is the task's single argument; a null orderid becomes the text "null"
			// through String.valueOf.
			getOrderAsyncTask.execute(new String[]{String.valueOf(orderid)});
		}
	}

	/**
	 * 处理订单信息
	 */
	private void handlerOrder()
	{
		// A response counts only when ResultCode is "1000" and Data is non-empty and not the text
		// "null". For example, {"ResultCode":"1000","Data":null} fails, because getString turns
		// JSON null into "null". Only the first product's image and preview link are used, however
		// many products the order holds.
		try
		{
			// 成功下发订单
			if ("1000".equals(JSON_ORDER.getString("ResultCode")) && JSON_ORDER.getString("Data").length() > 0
					&& !JSON_ORDER.getString("Data").equalsIgnoreCase("null"))
			{
				//获取订单data数据
				JSONObject dataJSON = JSON_ORDER.getJSONObject("Data");
				
				// 设置订单价格  
				tv_order_price.setText(getString(R.string.common_money_unit) + dataJSON.getString("totalPrice"));  
				
				// 设置返利
				tv_order_rebate.setText(getString(R.string.common_money_unit) + dataJSON.getString("profit")); 
				
				// 设置编号
				tv_order_info.setText(getString(R.string.layout_item_customer_info_number) + dataJSON.getString("orderNo"));  
			
				// 获取第一个商品的内容
				JSONObject json = dataJSON.getJSONArray("productList").getJSONObject(0);				
				
				// 获取图片路径
				imageUrl = json.getString("productImage");
				// 获取商品分享链接
				shareUrl = json.getString("previewUrl");

				// 设置图片
				DownloadImageFile downloadImageFile = new DownloadImageFile();
				img_product.setTag(imageUrl);
				downloadImageFile.loadimage(null, imageUrl, img_product);			
			}
			else
			{
				// 下发订单失败，显示服务器下发失败原因
				Toast.makeText(OrderShareActivity.this, JSON_ORDER.getString("Message"), Toast.LENGTH_SHORT).show();
				// Clearing the order after showing the server's Message keeps preview and share
				// refusing this response.
				JSON_ORDER = null;
			}
		}
		catch (Exception e)
		{
			// Any failure here, such as a missing key or an empty productList, clears the order
			// and cancels the task, so preview and share stay disabled.
			JSON_ORDER = null;
			e.printStackTrace();
			Toast.makeText(OrderShareActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			stopAllTask();
		}
	}

	/**
	 * 预览
	 */
	private void onPreview()
	{
		if (JSON_ORDER == null)
		{
			Toast.makeText(OrderShareActivity.this, getString(R.string.activity_order_no_order), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// OrderInfoActivity receives the already loaded order as a string, with load_info
			// false and the order_type that came in.
			Intent intent = new Intent(this, OrderInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("order_type", order_type);
			bundle.putString("order_info", JSON_ORDER.toString());
			bundle.putBoolean("load_info", false);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * 分享
	 */
	private void onShare() {
		try {
			if (JSON_ORDER == null) {
				Toast.makeText(OrderShareActivity.this, getString(R.string.activity_order_no_order), Toast.LENGTH_SHORT).show();
			} else {
				// 监听分享平台按钮事件
				MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {
					// Taps on a share platform are ignored here.
					@Override
					public void onClick(int itembtn) {
					}
				};

				String title = "亲，给您分享我的成功订单!";
				// flag is false, so the text becomes the title plus the share link. The empty sid,
				// pid, rebate and integral strings mean no caller tag is set.
				OnekeyShare oks = setshareParam(title, imageUrl, shareUrl,shareDialogOnClickListener, false, "", "","","");
				oks.setTvShareTitle(getString(R.string.MyShopActivity_share_to));
				// Passing false for all four buttons leaves every one shown, and this call also
				// opens the dialog.
				setShareFrameBtnVisibility(oks, false, false, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置分享参数
	 * @param info 标题和正文
	 * @param img 图片链接
	 * @param url 网址链接
	 * @param shareDialogOnClickListener 平台区域按钮点击事件
	 * @param flag 是否为滚动推广分享
	 * @param sid 店铺id
	 * @param pid 分享商品id
	 * @param rebates 返利
	 * @param integ 积分
	 * @return OnekeyShare
	 */
	 public OnekeyShare setshareParam(String info, String img, String url,
				MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener,
				boolean flag, String sid,String pid,String rebates,String integ) {

			// Builds a fully configured OnekeyShare but does not show it; callers show it through
			// setShareFrameBtnVisibility.
			OnekeyShare oks = new OnekeyShare();
			// 初始化
			oks.setMyShopActvity(this);
			// 设置平台按钮的监听事件
			oks.setShareDialogOnClickListener(shareDialogOnClickListener);

			// 显示状态栏的通知消息
			oks.setNotification(R.drawable.ic_launcher, getResources().getString(R.string.app_name));
			// title标题
			oks.setTitle(info);
			oks.setTitleUrl(url);
			// text是分享文本
			if (flag) {
				// With flag set, the text is the fixed share message plus the link; otherwise it
				// is info plus the link, e.g. onShare's title, a space, then shareUrl.
				oks.setText(getString(R.string.MyShopActivity_share_msg) + " " + url);
			} else {
				oks.setText(info + " " + url);
			}

			oks.setFlag(flag);
			// 分享网络图片，没有可用图片或为gif时使用默认图标
			if (img != null && !TextUtils.isEmpty(img) && !img.endsWith(".gif")) {
				oks.setImageUrl(img);
			} else {
				// A null, empty or .gif image URL falls back to the launcher icon under
				// Contents.url_image. The suffix test is case-sensitive.
				oks.setImageUrl(Contents.url_image + "images/ic_launcher.png");
			}

			oks.setUrl(url);
			// site是分享此内容的網站名稱
			oks.setSite(getResources().getString(R.string.app_name));
			// siteUrl是分享此内容的網站地址
			oks.setSiteUrl(url);
			// comment是我对这条分享的评论
			oks.setComment(getString(R.string.MyShopActivity_share_des));
			// 商品id
			oks.setProductId(pid);
			// 店铺id
			oks.setStoreId(sid);

			// 分享对话框显示
			oks.setSilent(false);
			// 标记分享操作类型
			if(pid!=null&&!pid.equals(""))
			{
				// The caller tag is set only for a non-empty product id, so onShare's empty pid
				// leaves it unset.
				oks.setCaller("shareAppGoods");
			}
			
			oks.setRebate(rebates);//返利
			oks.setIntegral(integ);//积分
			// 自定义不同平台的分享内容
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());

			return oks;
		}	
	 
	 /**
		 * 分享页面设置底下按钮显示并显示分享页面
		 * @param oks
		 * @param isBtnCopyInfoHidden 分享页面复制信息按钮是否隐藏
		 * @param isBtnPreHidden 分享页面预览按钮是否隐藏
		 * @param isBtnEditHidden 分享页面编辑按钮是否隐藏
		 * @param isBtnDelHidden 分享页面删除按钮是否隐藏
		 */
		public void setShareFrameBtnVisibility(OnekeyShare oks, boolean isBtnCopyInfoHidden, boolean isBtnPreHidden, boolean isBtnEditHidden, boolean isBtnDelHidden)
		{
			oks.setBtnCopyInfoHidden(isBtnCopyInfoHidden);
			oks.setBtnPreHidden(isBtnPreHidden);
			oks.setBtnEditHidden(isBtnEditHidden);
			oks.setBtnDelHidden(isBtnDelHidden);
			// show runs last, so the four visibility settings are already in place when the dialog
			// opens.
			oks.show(this);
		}
	 
	/**
	 * 停止所有任务
	 */
	private void stopAllTask()
	{
		// Does nothing when no task is running. Otherwise it cancels the task with interruption
		// allowed and drops the reference, so a new fetch can start.
		if (getOrderAsyncTask != null)
		{
			getOrderAsyncTask.cancel(true);
			getOrderAsyncTask = null;
		}
	}
}
