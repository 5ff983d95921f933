/*
 * Share-platform picker: it inflates a panel of platform icons, tags each with its ShareSDK
 * Platform, and on a click either shares at once or first registers the share with the server. The
 * host must call setData and setParent before any click, since onClick reads reqData and the
 * parent page. In the registration path an AddProductShareAsyncTask replies through handler.
 * goSnsShare then swaps the returned link into reqData, handlePlatformInfo folds it into the text,
 * and sharing proceeds as on the direct path. SMS leaves for the system messaging app, while the
 * other platforms go to the parent's onPlatformIconClick.
 */
package com.talbevik.onekeyshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import com.talbevik.R;
import com.talbevik.task.AddProductShareAsyncTask;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.ShareCreditSettingHelper;
import com.talbevik.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 平台选择界面的Dialog实现
 */
public class MySharePlatformView extends LinearLayout implements Handler.Callback, View.OnClickListener {
	
	
	
	private ShareDialogOnClickListener mShareDialogOnClickListener;
	private MyPlatformListPage parent;
	/**
	 * Share fields keyed by name, such as caller, title, text, url, phone, productid, rebate and
	 * sharetype. goSnsShare and handlePlatformInfo rewrite its entries in place.
	 */
	private HashMap<String, Object> reqData;
	
	TextView desView;
	private boolean silent;
	boolean isShareOrder;
	private Spinner spinner = null;
	View v = null;
	boolean showShareCredit = false;

	
	ImageView ll_share_xl, ll_share_tx,ll_share_qqkj, ll_share_wx_f, ll_share_wx_q, ll_share_sms, ll_share_qq,
			ll_share_yixin, ll_share_qweibo, ll_share_renren;
	
	public void setShareOrder( boolean isShareOrder){
		this.isShareOrder = isShareOrder;
	}
	public void setShowShareCredit( boolean showShareCredit ){
		this.showShareCredit = showShareCredit;
	}
	TextView tvShareTitle;
	public void setTvShareTitle( String values  ){
		this.tvShareTitle.setText(values);
	}
	private String rebate = null;
	public void setRebate( String rebate ){
		this.rebate = rebate;
	}
	
	private Button btn_delete, btn_copy_info, btn_edit, btn_pre, btn_cancel;
	/**
	 * Visibility flags set by the setters below; the two platform flags only take effect when
	 * setVisible runs.
	 */
	boolean isBtnPreHidden,isBtnEditHidden,isBtnDelHidden,isBtnCancelHidden,isBtnCopyInfoHidden,isWechatMovmentHidden,isQzoneHidden;
	public void setWechatMovmentHidden (boolean isWechatMovmentHidden ){
		this.isWechatMovmentHidden = isWechatMovmentHidden;
	}
	public void setQzoneHidden (boolean isQzoneHidden ){
		this.isQzoneHidden = isQzoneHidden;
	}

	protected void onPause() {
	}

	/**
	 * Non-null while a share registration is in flight; onClick refuses to start a second one
	 * until handler clears it.
	 */
	private AddProductShareAsyncTask addtask = null;
	/**
	 * Platform of the last clicked icon, kept so goSnsShare knows where to share once the server
	 * replies.
	 */
	Platform plat = null;
	public MySharePlatformView(Context context) {
		super(context);
		initView(context);
	}

	public void initView(Context context) {
 
		// The SDK is initialised before any of the getPlatform calls below.
		ShareSDK.initSDK(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_share, this, true);
		tvShareTitle = (TextView) layout.findViewById(R.id.tv_share_window_title);

		// 新浪微博
		Platform xl = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		ll_share_xl = (ImageView) layout.findViewById(R.id.ll_share_xl);
		// The tag is how onClick learns which platform an icon stands for; every icon shares this
		// one listener.
		ll_share_xl.setTag(xl);
		ll_share_xl.setOnClickListener(this);

		// 豆瓣
		Platform tx = ShareSDK.getPlatform(context, Douban.NAME);
		ll_share_tx = (ImageView) layout.findViewById(R.id.ll_share_douban);
		ll_share_tx.setTag(tx);
		ll_share_tx.setOnClickListener(this);

		// qq空间
		Platform qqkj = ShareSDK.getPlatform(context, QZone.NAME);
		ll_share_qqkj = (ImageView) layout.findViewById(R.id.ll_share_qqkj);
		ll_share_qqkj.setTag(qqkj);
		ll_share_qqkj.setOnClickListener(this);

		// 微信好友
		Platform wxf = ShareSDK.getPlatform(context, Wechat.NAME);
		ll_share_wx_f = (ImageView) layout.findViewById(R.id.ll_share_wx_f);
		ll_share_wx_f.setTag(wxf);
		ll_share_wx_f.setOnClickListener(this);
		
		// 微信朋友圈
		Platform wxq = ShareSDK.getPlatform(context, WechatMoments.NAME);
		ll_share_wx_q = (ImageView) layout.findViewById(R.id.ll_share_wx_q);
		ll_share_wx_q.setTag(wxq);
		ll_share_wx_q.setOnClickListener(this);
		// 短信
		Platform sms = ShareSDK.getPlatform(context, ShortMessage.NAME);
		ll_share_sms = (ImageView) layout.findViewById(R.id.ll_share_sms);
		ll_share_sms.setTag(sms);
		ll_share_sms.setOnClickListener(this);
		// QQ
		Platform qq = ShareSDK.getPlatform(context, QQ.NAME);
		ll_share_qq = (ImageView) layout.findViewById(R.id.ll_share_qq);
		ll_share_qq.setTag(qq);
		ll_share_qq.setOnClickListener(this);
		// 易信
		Platform yx = ShareSDK.getPlatform(context, Yixin.NAME);
		ll_share_yixin = (ImageView) layout.findViewById(R.id.ll_share_yixin);
		ll_share_yixin.setTag(yx);
		ll_share_yixin.setOnClickListener(this);
		// 腾讯微博
		Platform qweibo = ShareSDK.getPlatform(context, TencentWeibo.NAME);
		ll_share_qweibo = (ImageView) layout.findViewById(R.id.ll_share_qweibo);
		ll_share_qweibo.setTag(qweibo);
		ll_share_qweibo.setOnClickListener(this);
		// 人人网
		Platform rr = ShareSDK.getPlatform(context, Renren.NAME);
		ll_share_renren = (ImageView) layout.findViewById(R.id.ll_share_renren);
		ll_share_renren.setTag(rr);
		ll_share_renren.setOnClickListener(this);
		
	}

	/**
	 * 设置隐藏复制商品信息按钮
	 * 
	 * @param isBtnCopyInfoHidden
	 *            是否隐藏复制商品信息按钮
	 */
	public void setBtnCopyInfoHidden( boolean isBtnCopyInfoHidden ){
		// Acts only when true: passing false records the flag but does not make a hidden button
		// visible again. The three setters below behave the same way.
		this.isBtnCopyInfoHidden = isBtnCopyInfoHidden;
		if( isBtnCopyInfoHidden )
			setCopyInfoGONE();
	}
	public void setBtnPreHidden( boolean isBtnPreHidden ){
		this.isBtnPreHidden = isBtnPreHidden;
		if( isBtnPreHidden )
			setPreGONE();
	}
	public void setBtnEditHidden( boolean isBtnEditHidden ){
		this.isBtnEditHidden = isBtnEditHidden;
		if( isBtnEditHidden )
			setEditGONE();
	}
	public void setBtnDelHidden( boolean isBtnDelHidden ){
		this.isBtnDelHidden = isBtnDelHidden;
		if( isBtnDelHidden )
			setDeleteGONE();
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(final View view) {

		System.out.println("myShareView onClick");
		System.out.println("reqData caller="+(String)reqData.get("caller"));
		System.out.println("reqData title="+(String)reqData.get("title"));
		System.out.println("reqData text="+(String)reqData.get("text"));
		System.out.println("reqData imagePath="+(String)reqData.get("imagePath"));
		System.out.println("reqData imageUrl="+(String)reqData.get("imageUrl"));
		System.out.println("reqData url="+(String)reqData.get("url"));
		System.out.println("reqData parent="+parent);
		System.out.println("reqData context="+parent.getContext());
		
		System.out.println( "showShareCredit "+showShareCredit );
		// The platform comes from the icon tag set in initView.
		plat = (Platform) view.getTag();
		// Because this is set to true just before the test, the branch taken depends only on
		// caller being "shareAppGoods".
		showShareCredit = true;
		if( reqData.get("caller")!=null && ((String) reqData.get("caller")).equals("shareAppGoods") && showShareCredit ){
			//上传分享信息
			try {
				Platform tag = (Platform) view.getTag();
				if (tag != null) {

					// Only one registration runs at a time; a second click while the task is in
					// flight shows a toast instead.
					if (addtask == null) {
						ProgressDialogOperate.showProgressDialog(parent.getContext());
						addtask = new AddProductShareAsyncTask(parent.getContext(), handler);
						// Task parameters in order: the store id from shared preferences,
						// productid, the constant "1", then rebate and sharetype taken from
						// reqData rather than from the rebate field.
						String[] par = { SharedPreferencesHelper.getInstance(parent.getContext().getApplicationContext()).getStringValue("storeid"), (String) reqData.get("productid"), "1", (String) reqData.get("rebate"), (String) reqData.get("sharetype") };
						addtask.execute(par);
					} else {
						Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.MyShopActivity_task_exist), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.MyShopActivity_task_error), Toast.LENGTH_SHORT).show();
			}
		}else{
		//直接分享
			System.out.println("reqData plat=" + plat.getName());
			//短信类在this外分享
			String name = plat.getName();
			// SMS is not sent through ShareSDK. It opens the system composer on smsto:, adding the
			// phone when present, puts text in sms_body, and then closes the parent page.
			if (name != null && name.equals("ShortMessage")) {
				Uri smsToUri = Uri.parse("smsto:");
				if (reqData.containsKey("phone")) {
					smsToUri = Uri.parse("smsto:" + ((String) reqData.get("phone")));
				}

				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", (String) reqData.get("text"));

				parent.getContext().startActivity(intent);
				parent.finish();
			} else {
				// Other platforms are handed to the parent as a one-element list.
				ArrayList<Object> arrayList = new ArrayList<Object>(1);
				arrayList.add(plat);
				parent.onPlatformIconClick(view, arrayList);
			}
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first so the progress dialog closes whatever message arrives.
			ProgressDialogOperate.dismissProgressDialog();
			try {
				switch (msg.what) {
					// Message 62 carries the server response in obj; other codes are ignored.
					case 62: {

						goSnsShare(msg.obj.toString());
						break;
					}
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Clearing addtask in finally lets the next click start a new registration even
				// when handling the response failed.
				if (addtask != null) {
					addtask.cancel(true);
					addtask = null;
				}
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		// Always returns false, so this callback never consumes a message.
		return false;
	}

	public void setData(HashMap<String, Object> data, boolean silent) {
		// Must be called before any click, because onClick reads this map straight away.
		this.reqData = data;
		this.silent = silent;
	}

	public void setParent(MyPlatformListPage parent) {
		this.parent = parent;
	}

	/**
	 * 点击事件处理接口
	 */
	public interface ShareDialogOnClickListener {
		public void onClick(final int platformstatus);
	}

	/**
	 * 隐藏复制商品信息按钮
	 */
	public void setCopyInfoGONE(){
		if (this.btn_copy_info != null)
			this.btn_copy_info.setVisibility(View.GONE);
	}
	public void setEditGONE(){
		if (this.btn_edit != null)
			this.btn_edit.setVisibility(View.GONE);
	}
	public void setPreGONE(){
		if (this.btn_pre != null)
			this.btn_pre.setVisibility(View.GONE);
	}
	public void setDeleteGONE(){
		if (this.btn_delete != null)
			this.btn_delete.setVisibility(View.GONE);
	}
	
	/**
	 * Call after setWechatMovmentHidden and setQzoneHidden; it only hides those icons and never
	 * shows them again.
	 */
	public void setVisible(){
		
		if(isWechatMovmentHidden){
			ll_share_wx_q.setVisibility(View.GONE);
		}
		if (isQzoneHidden) {
			ll_share_qqkj.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 处理返回数据
	 */
	private void goSnsShare(String json) {
		try {

			JSONObject jo = new JSONObject(json);

			// Only ResultCode "1000" counts as success; any other code, or a parse error, shows
			// the same error toast.
			if (jo.getString("ResultCode").equals("1000")) {

				// The returned link replaces url and is also stored as titleUrl and siteUrl, so
				// each platform finds it under the key it reads.
				String url = jo.getString("Data");

				System.out.println("分享成功：获得返回数据");
				//分享接口
				reqData.remove("url");//替换url
				reqData.put("titleUrl", url);
				reqData.put("url", url);
				reqData.put("siteUrl", url);
				
				
				// This must follow the url replacement, since handlePlatformInfo copies the new
				// url into text.
				handlePlatformInfo(plat);//加链接到显示信息
				
				System.out.println("goSnsShare reqData plat="+plat.getName());
				System.out.println("goSnsShare reqData url="+(String)reqData.get("url"));
				
				
				String name = plat.getName();
				//短信类在this外分享
				if (name != null && name.equals("ShortMessage")) {
					Uri smsToUri = Uri.parse("smsto:");
					if (reqData.containsKey("phone")) {
						smsToUri = Uri.parse("smsto:" + ((String) reqData.get("phone")));
					}

					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", (String) reqData.get("text"));

					parent.getContext().startActivity(intent);
					parent.finish();
				} else {
					ArrayList<Object> arrayList = new ArrayList<Object>(1);
					arrayList.add(plat);
					parent.onPlatformIconClick(v, arrayList);
				}

				
				
				
			} else {
				Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.MyShopActivity_task_error), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.MyShopActivity_task_error), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 针对各个平台给出简短信息
	 * @param platform
	 */
	private void handlePlatformInfo(Platform platform){
		// Rewrites text for each platform from title, url and text. With title "A", url "u" and
		// text "B": Renren gives "Au\nB" and drops title. SMS gives "AB\nu". Sina and Tencent
		// Weibo give "Au\nB" and keep title. Douban gives "Au", dropping the old text. Other
		// platforms are left unchanged. A missing key is concatenated as "null" by Java string
		// rules.
		String platformName = platform.getName();
		String temp;
		if(platformName != null ) {
			if (platformName.equals(Renren.NAME)) {
				//加上shareUrl
				temp = (String) reqData.get("title") + ((String) reqData.get("url")) + "\n" + ((String) reqData.get("text"));
				reqData.remove("title");
				reqData.remove("text");
				reqData.put("text", temp);
			}else if(platformName.equals(ShortMessage.NAME)) {
				//加上shareUrl
				temp = ((String)reqData.get("title")) + ((String)reqData.get("text")) + "\n" + ((String)reqData.get("url"));
				reqData.remove("text");
				reqData.put("text", temp);
			}else if(platformName.equals(SinaWeibo.NAME)||
					platformName.equals(TencentWeibo.NAME)) {
				temp = ((String) reqData.get("title")) + ((String) reqData.get("url")) + "\n" + ((String) reqData.get("text"));
				reqData.remove("text");
				reqData.put("text", temp);
			}else if(platformName.equals(Douban.NAME)){
				temp = ((String)reqData.get("title")) + ((String)reqData.get("url"));
				reqData.remove("text");
				reqData.put("text", temp);
			}




		}


			
	}
//*******	管理商品代码处理	*******//
	
	TextView spinner_view;
	private ShareCreditSettingHelper shareCreditSet = null;
	private void showIntegalDes(){
	}
	
	private PopupWindow pop = null;
	private void showPop( View v ){
	}
	
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
			// Stores the choice in the static integralIndex, which every instance shares, then
			// shows the matching description and closes the popup if one is open.
			ShareCreditSettingHelper.integralIndex = index;
			spinner_view.setText(ShareCreditSettingHelper.integral_description[ShareCreditSettingHelper.integralIndex]);
			if( pop!=null ){
				pop.dismiss();
				pop = null;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
	
	public class ListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		String[] data = null;

		public ListAdapter( Context ctx ) {
			layoutInflater = LayoutInflater.from(ctx);
			// Copies the description entries at construction, so later changes to that array's
			// elements do not reach this adapter.
			data = new String[ShareCreditSettingHelper.integral_description.length];
			for( int i=0; i<ShareCreditSettingHelper.integral_description.length; i++ )
				data[i] = ShareCreditSettingHelper.integral_description[i];
		}

		public int getCount() {
			return data.length;
		}

		/**
		 * getItem and getItemId return fixed placeholders; only getCount and getView serve real
		 * data.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {

			ItemView itemView = null;

			// View-holder pattern: a row is inflated once and its TextView cached in the tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = layoutInflater.inflate(R.layout.item_integral_one, null);
				itemView.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			itemView.tv_text.setText(data[position]);
			return convertView;
		}

		class ItemView {
			TextView tv_text;
		}
	}
	

}
