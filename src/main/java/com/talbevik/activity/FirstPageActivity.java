/*
 * Start-up screen that picks, on each launch, between a first-run guide pager, an advertisement
 * and a background auto-login, and then hands off to the next screen. onCreate reads the saved
 * credentials and either shows a data-charge reminder dialog or goes straight to initialization.
 * That step builds four guide pages on first run, or otherwise starts an ad request task. One
 * Handler takes both task results and delayed timer messages: an ad result leads to initLogin,
 * which runs a login task with a 10-second timeout or goes on to the ad. The ad shows for 3
 * seconds, then login either passes the saved login response to LoginLogoutAction or opens
 * MainActivity. The task fields, flags and JSON objects are state shared between these steps, and
 * stopAllTask plus the message-removal helpers cancel pending work before leaving.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GetAdvertisementImageTask;
import com.talbevik.task.LoginAsyncTask;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FileUtils;
import com.talbevik.util.GSHandler;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SDCardPathHelper;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.util.ZteUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstPageActivity extends FragmentActivity implements OnClickListener{
	/**
	 * Static reference to the activity most recently created, set in onCreate.
	 */
	public static FirstPageActivity instance;
	private static final String TAG = "FirstPageActivity";
	SharedPreferencesHelper sharedPreferencesHelper = null;
	private GetAdvertisementImageTask getAdvertisementImageTask = null;
	ArrayList<View> pageViews = new ArrayList<View>();
	private LoginAsyncTask loginTask = null;
	private Button btn_first_register = null;
	private	Button	btn_first_Preview = null;
	private Button btn_first_login = null;
	/**
	 * Set from the ad's target_url whenever an ad is shown.
	 */
	private String target_url = null;
	/**
	 * True only when the ad response (message 175) carried a non-empty Data value;
	 * onShowAdvertisementImage branches on it.
	 */
	private boolean showADFlag = false;
	/**
	 * True when initLogin started a login task with saved credentials; login() then relies on
	 * loginJsonObject from message 68.
	 */
	private boolean longinBackgroundFlag = false;
	private JSONObject adJsonObject = null;
	private JSONObject loginJsonObject = null;
	private LinearLayout ll_button = null;
	private RelativeLayout advertisementPages = null;
	private ImageView advertisementImage = null;
	private	TextView	imag_advertisement_negative = null;   
	private ViewPager guidePages;
	private GuidePageChangeListener guidePageChangeListener;
	/**
	 * Timer message codes for the handler; the tasks post their own codes (0, 68, 69, 175, 176) to
	 * the same handler, so these values must not collide with them.
	 */
	private static final int MSG_LOGIN_TIMEOUT = 2000;
	private static final int MSG_AD_SHOW_TIME = 4000;
	private static final int CHANGE_PAGE = 1000;
	private static final int CLEAR_CACHE= 3000;
	
	/**
	 * Delay in milliseconds before the guide pager moves from page 0 to page 1 on its own.
	 */
	private static final int INTERVAL = 2000;
	public static final String fistload="firstload";
	String username;
	String password;
	private Context mContext;
	 private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		UILApplication.initImageLoader(this);
		initView();
		mContext = this;
		instance = this;
		Contents.VERSION_CODE = ZteUtil.GetVersionCode(mContext);
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(FirstPageActivity.this);
		// The keys include a leading space and must match exactly the ones initLogin reads.
		username = sharedPreferencesHelper.getStringValue(" username");
		password = sharedPreferencesHelper.getStringValue(" password");
		// Until the user ticks the checkbox in the reminder dialog, initialization is deferred to
		// the dialog's positive button.
		if (!sharedPreferencesHelper.getBooleanValue("netRemind")){
			showDataChargeDialog();
		}
		else{
			initialization();
		}
	}
	
	/**
	 * Deletes the image cache folder on a background thread, only if it exists; any exception is
	 * logged and swallowed, and the call returns at once without waiting for the delete.
	 */
	public  void clearCache(){
		if(FileUtils.isFolderExist(Contents.imagepath)){
		new Thread(){
		public void run(){
			Log.i("eeee", "folder is exit");
			try {
				FileUtils.deleteFile(Contents.imagepath);
				Log.i("eeee", "step2");
				
					super.run();
				
			} catch (final Exception e) {
				Log.i("eeee", "catch:"+e.getMessage());
			}
		}
	}.start();
		}
		else{
			Log.i("eeee", "step 3");
		}
	}
	
	/**
	 * Either builds the guide pages or starts the ad request, then makes sure the storage
	 * directories exist; createFileDir also initializes GSHandler.
	 */
	private void initialization(){
		initGuidePage();
		createFileDir();
	}
	
	@Override
	public void onBackPressed() {
		// Cancels the login timeout, the ad timer, the automatic page change and both tasks, so no
		// pending message or task result opens another screen after this one goes back.
		removeLoginTimeoutMsg();
		stopADTimer();
		handler.removeMessages(CHANGE_PAGE);
		stopAllTask();
		super.onBackPressed();
	}

	/**
	 * Uses the Contents paths when external storage is mounted; otherwise it builds paths from the
	 * second entry of SDCardPathHelper's list, so that list must have at least two entries.
	 */
	private void createFileDir(){
		GSHandler crashHandler = GSHandler.getInstance();
    	crashHandler.init(this);
		File fileapp = null;
		File filememo = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Log.i("FirstPage","Enter 1");
			fileapp = new File(Contents.HOME_DIR);
			filememo = new File(Contents.imagepathmemo);

		}else{
			Log.i("FirstPage","Enter 2");

	    	String[] SDCardPath = SDCardPathHelper.StorePathList(this);
	        String pathString = SDCardPath[1] + "/zteweidian/";
	    	fileapp = new File(pathString.trim());	
	    	filememo= new File(SDCardPath[1] + "/zteweidian/image/memo/");
		}
	
		Log.i("LoginActivity","YBB1-createFileDir-fileapp" + fileapp);
		// mkdirs creates any missing parent folders; its result is not checked.
		if(!fileapp.exists()){
			Log.i("FirstPage","1 not exist");
			fileapp.mkdirs();
		}
		if(!filememo.exists())
		{
			Log.i("FirstPage","2 not exist");
			filememo.mkdirs();	
		}

	}
	
	/**
	 * The "oneint" flag is set as soon as the guide is built, so the guide appears only once even
	 * if the user leaves before the last page.
	 */
	private void initGuidePage(){
		Log.i("","initGuidePage");
		guidePages = (ViewPager)findViewById(R.id.guidePages);
		if(!sharedPreferencesHelper.getBooleanValue("oneint"))
        {
			sharedPreferencesHelper.putBooleanValue("oneint", true);
			guidePages.setVisibility(View.VISIBLE);
			// Buttons stay hidden on page 0; GuidePageChangeListener shows them once the pager
			// scrolls past it.
			ll_button.setVisibility(View.GONE);
			
			View view1 = new View(this);
			view1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			view1.setBackgroundResource(R.drawable.image_ing_1);
			pageViews.add(view1);
			
			View view2 = new View(this);
			view2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			view2.setBackgroundResource(R.drawable.image_ing_2);
			pageViews.add(view2); 
		
			View view3 = new View(this);
			view3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			view3.setBackgroundResource(R.drawable.image_ing_3);
			pageViews.add(view3); 
		
			View view4 = new View(this);
			view4.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			view4.setBackgroundResource(R.drawable.image_ing_4);
			pageViews.add(view4);
			// Only the last page reacts to a click: it hides the pager and starts the login flow.
			view4.setOnClickListener(new OnClickListener() {
			    @Override
				public void onClick(View v) {
			     FirstPageActivity.this.guidePages.setVisibility(View.GONE);
			     initLogin();
			    }
			});
			Log.i("","initGuidePage-onPageSelected(0)");
			guidePageChangeListener=new GuidePageChangeListener();
			guidePages.setAdapter(new GuidePageAdapter(pageViews));
			guidePages.setOnPageChangeListener(guidePageChangeListener);
			guidePageChangeListener.onPageSelected(0);  
			// Automatically advances to page 1 after INTERVAL ms, unless the user has already
			// reached a later page, in which case onPageSelected removes this message.
			handler.sendEmptyMessageDelayed(CHANGE_PAGE, INTERVAL); 
		   
        }
		else
		{
			getADpage();
		}
	}
	
	/**
	 * The ad container and skip text start non-clickable and become clickable only in
	 * onShowAdvertisementImage; the advertisementPages and advertisementImage ids have no case in
	 * onClick, so clicks on them fall to default.
	 */
	private void initView() {
		Log.i("","initView");
		ll_button = (LinearLayout) findViewById(R.id.ll_button);
		btn_first_register = (Button) findViewById(R.id.btn_first_register);
		btn_first_register.setOnClickListener(this);
		btn_first_login = (Button) findViewById(R.id.btn_first_login);
		btn_first_login.setOnClickListener(this);
		btn_first_Preview = (Button) findViewById(R.id.btn_first_Preview);
		btn_first_Preview.setOnClickListener(this);
		advertisementPages = (RelativeLayout) findViewById(R.id.advertisementPages);
		advertisementPages.setOnClickListener(this);
		advertisementPages.setClickable(false);
		advertisementImage = (ImageView) findViewById(R.id.advertisementImage);
		advertisementImage.setOnClickListener(this);
		imag_advertisement_negative = (TextView) findViewById(R.id.btn_negative);
		imag_advertisement_negative.setOnClickListener(this);
		imag_advertisement_negative.setClickable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Skip ad: clicking is disabled first so a second tap cannot call login again, and the
		// pending ad timer is removed so MSG_AD_SHOW_TIME does not also call login.
		case R.id.btn_negative:
			advertisementPages.setClickable(false);
			imag_advertisement_negative.setClickable(false);
			stopADTimer();
			login();
			break;
		case R.id.btn_first_login:
			// Removes the timeout and cancels the tasks before leaving, so neither a timeout nor a
			// task result opens MainActivity behind LoginActivity.
			removeLoginTimeoutMsg();
			stopAllTask();
			Intent intentLogin = new Intent(this, LoginActivity.class);
			startActivity(intentLogin);
			finish();
			break;
		case R.id.btn_first_Preview:
			Intent intentPreview = new Intent(this, WebActivity.class);
		    // Opens a fixed preview page in WebActivity without finishing this screen, so the
		    // start-up flow keeps running behind it.
		    intentPreview.putExtra("url", "http://preview.example/page/137.html");
		    intentPreview.putExtra("web_title", getString(R.string.login_preview_title));
		    startActivity(intentPreview);
			break;
		case R.id.btn_first_register:
			removeLoginTimeoutMsg();
			stopAllTask();
			Intent intent = new Intent(this, RegActivity.class);
			// Passes the extra "login" with value 1 to RegActivity.
			intent.putExtra("login", 1);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any OK result continues to login, whatever the requestCode.
		if (resultCode == RESULT_OK) {
			login();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Created as a field on the main thread, so every message runs on the UI thread. Each message
	 * first dismisses any progress dialog. msg.obj is parsed as JSON text; timer messages carry no
	 * obj, so jsonObject stays null for them. A parse or key error falls back to MainActivity.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ProgressDialogOperate.dismissProgressDialog();
				JSONObject jsonObject = null;
				if(msg!=null&&msg.obj!=null)
				{
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				// Code 0 shows a network timeout toast, cancels the tasks and moves to
				// MainActivity.
				case 0: 
					removeLoginTimeoutMsg();
					Toast.makeText(FirstPageActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					startLoginActivity();
					break;

				// Keeps the login response for login(), then goes on to the ad or straight to
				// login.
				case 68:
					removeLoginTimeoutMsg();
					loginTask = null;
					loginJsonObject = jsonObject;
					onShowAdvertisementImage();
					break;

				case 69:
					removeLoginTimeoutMsg(); 
					stopAllTask();
					startLoginActivity();
					break;

				// Data that is the literal "null" or empty means no ad; for example
				// {"Data":"null"} gives showADFlag false, while {"Data":{"pic_url":...}} stores
				// the object and sets it true. Either way, initLogin runs next.
				case 175:
					getAdvertisementImageTask = null;
					if (!jsonObject.getString("Data").equalsIgnoreCase("null") && jsonObject.getString("Data").length() > 0) {
						adJsonObject = jsonObject.getJSONObject("Data");
						showADFlag = true;
					} else {
						showADFlag = false;
					}

					initLogin();

					break;

				case 176:
					getAdvertisementImageTask = null;
					showADFlag = false;
					initLogin();
					break;
					
				// Fires 10 seconds after initLogin started the login task, unless code 0, 68 or 69
				// removed it first.
				case MSG_LOGIN_TIMEOUT:
					Toast.makeText(FirstPageActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					startLoginActivity();
					break;
				// Posted by startADTimer(3000): the ad stays visible for 3 seconds, then login
				// proceeds.
				case MSG_AD_SHOW_TIME:
					stopAllTask();
					login();
					break;
					
				case CHANGE_PAGE:
					guidePages.setCurrentItem(1);
					break;
					
				// Starts a new instance of this activity; nothing shown here sends CLEAR_CACHE.
				case CLEAR_CACHE:
					Log.i("eeee", "receive clear cache");
					Intent intent = new Intent(mContext,FirstPageActivity.class);      
					mContext.startActivity(intent);
					Log.i("eeee", "delete finished");
					
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				startLoginActivity();
			}
		}
	};

	private void getADpage() {
		// Guarded so only one ad request runs at a time; messages 175 and 176 reset the field to
		// null.
		if (getAdvertisementImageTask == null) {
			getAdvertisementImageTask = new GetAdvertisementImageTask(this, handler);
			getAdvertisementImageTask.execute();
		}
	}

	/**
	 * Reads the credentials again; only when both are non-empty does it start the background login
	 * and its 10000 ms timeout, otherwise it goes straight to the ad or to login.
	 */
	private void initLogin() {
		username = sharedPreferencesHelper.getStringValue(" username");
		password = sharedPreferencesHelper.getStringValue(" password");
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			String[] par = { username, password };
			longinBackgroundFlag = true;
			loginTask = new LoginAsyncTask(this, handler);
			loginTask.execute(par);
			handler.sendEmptyMessageDelayed(MSG_LOGIN_TIMEOUT, 10000);
		} else {
			longinBackgroundFlag = false;
			onShowAdvertisementImage();
		}
	}

	/**
	 * Opens MainActivity with a slide transition and finishes this screen.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		finish();
	}

	/**
	 * Loads a config class by reflection and calls each of its declared methods with no arguments,
	 * casting each result to Integer and comparing it with the NETWORK_VER field. It returns true
	 * on the first match and false when none match. Any exception leaves isNetWork at its initial
	 * true.
	 */
	@SuppressWarnings("unused")
	private boolean isNetWorkVersion()
	{
		boolean isNetWork = true;
		try{
			Class cl = Class.forName("com.zte.config.zteConfig");  
			Method[] methods = cl.getDeclaredMethods();
			Field[] fieldlist = cl.getDeclaredFields();
			Constructor ct = cl.getConstructor();
			Object configobj = ct.newInstance();
			for( int i=0; i<methods.length; i++)
			{
				Method md = methods[i];
				Object o = md.invoke(configobj);
				Integer istype = (Integer)o;
				int j = 0;
				for( j=0; j<fieldlist.length; j++)
				{
					if( fieldlist[j].getName().equals("NETWORK_VER"))
					{
						int netver = fieldlist[j].getInt(fieldlist);
						if( netver==istype.intValue())
						{
							return true;
						}
					}
				}
			}
			isNetWork = false;
		}
		catch( Exception ex)
		{
		
		}
		return isNetWork;
	}
	
	/**
	 * The dialog cannot be dismissed with back: declining finishes the activity, and accepting
	 * saves netRemind only when the checkbox is ticked, so an unticked accept shows the dialog
	 * again on the next launch.
	 */
	private void showDataChargeDialog(){
		final CommonTipDialog mDialog=new CommonTipDialog(FirstPageActivity.this);
		mDialog.setCancelable(false);
		mDialog.setContainHeadVisi(View.GONE);
		mDialog.setOneContentViewVisi(View.VISIBLE);
		mDialog.setOneContentViewGravity(Gravity.LEFT);
		mDialog.setOneContentViewText(getString(R.string.common_remind_info));
		mDialog.setCheckBoxVisible(true);
		mDialog.setNegativeBtnListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.cancel();
				finish();	
			}
		});
		mDialog.setPositiveBtnListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.cancel();	
				if (mDialog.getCheckBoxChecked()){
					sharedPreferencesHelper.putBooleanValue("netRemind", true);
				}
				initialization();
				clearCache();
			}
		});
		mDialog.show();
		
	}
	/**
	 * Cancels the pending 10-second login timeout, if any.
	 */
	private void removeLoginTimeoutMsg()
	{
		if( handler.hasMessages(MSG_LOGIN_TIMEOUT))
		{
			handler.removeMessages(MSG_LOGIN_TIMEOUT);
		}
	}
	
	/**
	 * Loads pic_url into the ad container and starts the 3-second ad timer; a missing pic_url or
	 * target_url key throws JSONException and skips the ad.
	 */
	private void onShowAdvertisementImage() {
		if (!showADFlag) {
			login();
		} else {
			try {
				android.util.Log.i(TAG, "onShowAdvertisementImage adJsonObject = " + adJsonObject.toString());
				String productImage = adJsonObject.getString("pic_url");
				target_url = adJsonObject.getString("target_url");
				advertisementPages.setTag(productImage);
				DownloadImageFile downloadImageFile=new DownloadImageFile();
				downloadImageFile.rectangle_tag=true;
				downloadImageFile.pixels=25;
				downloadImageFile.loadimage(advertisementPages,productImage,null);
				advertisementPages.setVisibility(View.VISIBLE);
				advertisementPages.setClickable(true);
				imag_advertisement_negative.setClickable(true);
				startADTimer(3000);
			} catch (JSONException e) {
				android.util.Log.e(TAG, e.toString());
				login();
			}
		}
	}

	/**
	 * With a background login, the stored response and credentials go to LoginLogoutAction and
	 * this screen finishes; a JSON error or no background login opens MainActivity instead.
	 */
	private void login() {
		if (longinBackgroundFlag) {
			try {
				LoginLogoutAction.onLoginSuccess(FirstPageActivity.this, loginJsonObject, username, password, false);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				startLoginActivity();
			}
		} else {
			startLoginActivity();
		}
	}
	
	/**
	 * Any pending ad timer is replaced, so only one MSG_AD_SHOW_TIME is ever queued.
	 */
	private void startADTimer( int time)
	{
		if( handler.hasMessages(MSG_AD_SHOW_TIME))
		{
			handler.removeMessages(MSG_AD_SHOW_TIME);
		}
		handler.sendEmptyMessageDelayed(MSG_AD_SHOW_TIME, time);
	}
	
	private void stopADTimer()
	{
		if( handler.hasMessages(MSG_AD_SHOW_TIME))
		{
			handler.removeMessages(MSG_AD_SHOW_TIME);
		}
	}

	/**
	 * Cancels both tasks with interruption and clears the fields, so getADpage can start a new ad
	 * task later.
	 */
	private void stopAllTask() {
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		
		if (getAdvertisementImageTask != null) {
			getAdvertisementImageTask.cancel(true);
			getAdvertisementImageTask = null;
		}
	}
	
	/**
	 * Releases the guide page backgrounds. If initialization never ran, for example after the
	 * dialog was declined, guidePages is null and the exception is caught.
	 */
	public void onDestroy() {
		try{
		for (int i = 0; i < pageViews.size(); i++) {
            View  view = (View)pageViews.get(i);
            destroyView(view);
		}
		guidePages.removeAllViews();
        guidePages.removeAllViewsInLayout();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * A view without a background throws NullPointerException on the first call; it is caught and
	 * the remaining steps are skipped.
	 */
	private void destroyView(View view) {
		if(view!=null)
		{
		try
		{
			view.getBackground().setCallback(null);
			view.destroyDrawingCache();
			view.setBackgroundDrawable(null);
		}
		catch(Exception ex){ex.printStackTrace();}
		}
	}

	@Override
	protected void onPause() {
		// StatService is paired with onResume to track how long the screen is visible.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
	  /**
	   * Shares the activity's pageViews list and uses each View itself as the page key, so
	   * isViewFromObject is an identity check.
	   */
	  class GuidePageAdapter extends PagerAdapter {
	        
	        ArrayList<View> mlistview;
	        
	        public GuidePageAdapter(ArrayList<View> listview) {
	            mlistview = listview;
	        }
	        @Override
	        public int getCount() {
	            return mlistview.size();
	        }
	        
	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            return (view == object);
	        }
	        
	        @Override
	        public int getItemPosition(Object object) {
	          return super.getItemPosition(object);
	        }
	        
	        @Override
	        public void destroyItem(View container, int position, Object object) {
	            ((ViewPager)container).removeView(mlistview.get(position));
	            
	        }
	        
	        @Override
	        public Object instantiateItem(View container, int position) {
	            ((ViewPager)container).addView(mlistview.get(position));
	            
	            return (mlistview.get(position));
	        }

			@Override
			public void finishUpdate(View arg0) {
				
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
				
			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public void startUpdate(View arg0) {
				
			}
	    }
	  
	 // 指引页面更改事件监听器
	    private   class  GuidePageChangeListener  implements  OnPageChangeListener {

	        @Override
	        public   void  onPageScrollStateChanged( int  arg0) {
	        }
	        
	        @Override
	        public   void  onPageScrolled( int  arg0,  float  arg1,  int  arg2) {
	        	// arg0 is the leftmost visible page, so the buttons are hidden only while page 0
	        	// is showing.
	        	if (arg0 == 0) {
	        		ll_button.setVisibility(View.GONE);
				} else {
					ll_button.setVisibility(View.VISIBLE);
				}
	        }
	        
	        @Override
	        public   void  onPageSelected( int  arg0) {
	        	// Once the user reaches any page after 0, the pending automatic advance is removed
	        	// so it cannot jump back to page 1.
	        	if(arg0>0&&handler.hasMessages(CHANGE_PAGE))
	        		handler.removeMessages(CHANGE_PAGE);

	        }
	    }
}
