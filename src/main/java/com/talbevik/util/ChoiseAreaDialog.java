/*
 * Shows a cascading province, city and county picker dialog filled from a JSON resource bundled
 * with the app. The constructor inflates the layout, seeds each spinner with a one-entry prompt
 * array, binds views and listeners, and then parses the JSON. getGainAreaList walks the provinces,
 * and getCityList and getCountyList file each level's children into subsCity and subsCounty, keyed
 * by parent areacode. Choosing a province makes its listener call updateCity, which rebuilds the
 * city adapter from subsCity; choosing a city calls updateCounty in the same way. Index 0 of every
 * spinner is a prompt, so the public getters return "" at position 0 and map other names back to
 * codes through getCode.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GainAreaListTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiseAreaDialog extends Dialog{
	private Context mContext = null;

	private TextView tv_choise_area = null;

	private TextView tv_province = null;
	private Spinner sp_province = null;

	private TextView tv_city = null;
	private Spinner sp_city = null;

	private TextView tv_county = null;
	private Spinner sp_county = null;

	private Button btn_cancel = null;
	private Button btn_ok = null;

	private LinearLayout ll_county = null;

	/**
	 * Label arrays for the three spinners: index 0 is always the prompt string, and index i+1
	 * holds the name of entry i in the matching list.
	 */
	private String[] arrayProvince = null;
	private String[] arrayCity = null;
	private String[] arrayCounty = null;
	/** List<GainAreaClass> 地区列表里存放的是对象 */
	private List<GainAreaClass> lstProvince = null;
	/**
	 * Entries behind the current city and county spinners; getCode searches them to turn a
	 * selected name back into an areacode.
	 */
	private List<GainAreaClass> lstCity = null;
	private List<GainAreaClass> lstCounty = new ArrayList<GainAreaClass>();
	
	private ArrayAdapter adapterProvince = null;
	private ArrayAdapter adapterCity = null;
	private ArrayAdapter adapterCounty = null;
	
	private GainAreaListTask gainAreaListTask = null;
	/**
	 * Two-thread pool on which runGainAreaListTask runs GainAreaListTask.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	


	/** 保存返回的地区 json 键 */
	private static final String PRES_AREA_NAME = "area_json";
	private JSONObject allObject = null;
	private JSONArray proviceJsonArray = new JSONArray();
	
	/** 存放子市与子区的列表 */
	private HashMap<String, List<GainAreaClass>> subsCity = new HashMap<String, List<GainAreaClass>>();
	private HashMap<String, List<GainAreaClass>> subsCounty = new HashMap<String, List<GainAreaClass>>();

	/**
	 * Names to preselect. An empty string means no preselection; length() is called on each one,
	 * so null is not accepted.
	 */
	private String defaultProvice = null;
	private String defaultCity = null;
	private String defaultCounty = null;
	
	 public ChoiseAreaDialog(Context context,String provice,String city,String county,boolean countyTag){
		 super(context, R.style.WeidianAlertDialogTheme);
			// The content view must be set before initView, whose findViewById calls look inside
			// it.
			mDialogView = LayoutInflater.from(context).inflate(
					R.layout.activity_choise_area, null);
			setContentView(mDialogView);
		 
		 mContext = context;
		 defaultProvice = provice;
		 defaultCity = city;
		 defaultCounty = county;
		 // The arrays are seeded with their prompts first, so if "Data" cannot be read, the
		 // spinners still get a valid one-entry array.
		 initSpinnerData();
		 // initView must come before initValue because initSpinner calls setAdapter on the
		 // spinners that initView binds.
		 initView();
		 initValue();
		 // Selecting the default province fires listenerProvince, which calls updateCity; that
		 // preselects defaultCity, whose listener in turn calls updateCounty, so one call here
		 // cascades through all three levels.
		 if( defaultProvice.length()>0 )
		 setValueToSpinner(defaultProvice, arrayProvince, sp_province);
		 
		 // Only hides the county row; the county spinner is still filled, so getCounty and
		 // getCountyCode keep working.
		 if(countyTag == false) {
				findViewById(R.id.ll_county).setVisibility(View.GONE);
			}
		 
	 }
	 

	 /**
	  * 取本地地区json信息
	  * @return
	  */
		private String getLocalAreaList() {
			// The stream is closed in finally, so it is released even if reading throws.
			InputStream inputStream = mContext.getResources().openRawResource(
					R.raw.arealist);
			try {
				return getString(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 解析 inputStream 数据流
		 * 取出数据返回字符串
		 * @param is
		 * @return
		 */
		public static String getString(InputStream is) {
			// Decodes as UTF-8 and appends "\n" after every line, including the last. An
			// IOException partway through returns the text read so far.
			InputStreamReader isr=null;
			try {
				isr = new InputStreamReader(is, "utf8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer("");
			String line = "";
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sb.toString();
		}

		private void initValue() {

			String area = getLocalAreaList();
			try {
				allObject = new JSONObject(area);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getGainAreaList(allObject);
		}

		/** 取地址列表 **/
		private void getGainAreaList(JSONObject jsonObject) {
			// lstProvince and the arrays are replaced on each call, but subsCity and subsCounty
			// are not cleared; keys from an earlier parse stay unless a new parse overwrites them.
			allObject = jsonObject;
			lstProvince = new ArrayList<GainAreaClass>();
			try {
				proviceJsonArray = jsonObject.getJSONArray("Data");
				// One slot more than the province count leaves room for the prompt: with 34
				// provinces the array has 35 entries, and province 5 sits at index 6.
				arrayProvince = new String[proviceJsonArray.length()+1];
				arrayProvince[0]=mContext.getString(R.string.choise_province);
				for (int i = 0; i < proviceJsonArray.length(); i++) {
					// JSONObject 为省份
					JSONObject jsonO = proviceJsonArray.getJSONObject(i);
					GainAreaClass proviceC = new GainAreaClass();
					proviceC.areacode = jsonO.getString("areacode");
					proviceC.areaname = jsonO.getString("areaname");
					proviceC.parentareacode = jsonO.getString("parentareacode");
					arrayProvince[i+1]=proviceC.areaname;
					// 处理省份下的子地区
					JSONArray jsonC = jsonO.getJSONArray("countryCode");
					getCityList(proviceC.areacode, jsonC);
					lstProvince.add(proviceC);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    // Binds arrayProvince together with whatever arrayCity and arrayCounty hold at this
		    // point.
		    initSpinner();
		}
		
		private void initSpinner(){
			setDataForSpinner(1, arrayProvince);
			setDataForSpinner(2, arrayCity);
			setDataForSpinner(3, arrayCounty);
		}

		/**
		 * 获取城市
		 * 
		 * @param proviceCode
		 * @param jsonC
		 */
		private void getCityList(String proviceCode, JSONArray jsonC) {
			List<GainAreaClass> lstCityTmp = new ArrayList<GainAreaClass>();
			// A province with an empty child array gets no map entry, and updateCity then falls
			// back to the prompt-only array. Children with a different parentareacode are skipped,
			// so the stored list can be empty.
			if (jsonC.length() > 0) {
				for (int i = 0; i < jsonC.length(); i++) {
					// The try is per element, so one bad city is dropped without losing its
					// siblings. A city without a "countryCode" array throws before add and is also
					// dropped.
					try {
						JSONObject cityO = jsonC.getJSONObject(i);
						GainAreaClass cityC = new GainAreaClass();
						// city的父区码等于省份码才为真
						if (proviceCode.equals(cityO.getString("parentareacode"))) {
							cityC.areacode = cityO.getString("areacode");
							cityC.areaname = cityO.getString("areaname");
							cityC.parentareacode = cityO.getString("parentareacode");
							// 获取市下的子区
							JSONArray jsonCounty = cityO.getJSONArray("countryCode");
							getCountyList(cityC.areacode, jsonCounty);
							lstCityTmp.add(cityC);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 该省份的市有信息后才保存
				subsCity.put(proviceCode, lstCityTmp);
			}
		}
		/**
		 * 获取区县信息
		 * 
		 * @param cityCode
		 * @param jsonC
		 */
		private void getCountyList(String cityCode, JSONArray jsonC) {
			List<GainAreaClass> lstCountyTmp = new ArrayList<GainAreaClass>();
			// Same rules as getCityList, one level down; counties have no children.
			if (jsonC.length() > 0) {
				for (int i = 0; i < jsonC.length(); i++) {
					try {
						JSONObject cityO = jsonC.getJSONObject(i);
						GainAreaClass cityC = new GainAreaClass();
						// 区的父区码等于市区码才为真
						if (cityCode.equals(cityO.getString("parentareacode"))) {
							cityC.areacode = cityO.getString("areacode");
							cityC.areaname = cityO.getString("areaname");
							cityC.parentareacode = cityO
									.getString("parentareacode");
							lstCountyTmp.add(cityC);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 该市有区才保存
				subsCounty.put(cityCode, lstCountyTmp);
			}
		}

		/**
		 * 开始任务取地址列表
		 */
		private void runGainAreaListTask() {
			// Starts a task only if none is running; its result arrives in gainAreaHandler. Each
			// call shows the progress dialog.
			ProgressDialogOperate.showProgressDialog(mContext, gainAreaHandler);
			if (gainAreaListTask == null) {
				gainAreaListTask = new GainAreaListTask(mContext, gainAreaHandler);
				String[] par={""};
				gainAreaListTask.executeOnExecutor(threadPool,par);
			}
		}
		 
		 /**
		  * 绑定控件
		  */
		 private void initView() {
				tv_choise_area = (TextView) findViewById(R.id.tv_choise_area);

				tv_province = (TextView) findViewById(R.id.tv_province);
				sp_province = (Spinner) findViewById(R.id.sp_province);

				tv_city = (TextView) findViewById(R.id.tv_city);
				sp_city = (Spinner) findViewById(R.id.sp_city);

				tv_county = (TextView) findViewById(R.id.tv_county);
				sp_county = (Spinner) findViewById(R.id.sp_county);

				btn_cancel = (Button) findViewById(R.id.btn_cancel);
				btn_ok = (Button) findViewById(R.id.btn_ok);
				
				sp_province.setOnItemSelectedListener(listenerProvince);
				sp_city.setOnItemSelectedListener(listenerCity);
				sp_county.setOnItemSelectedListener(listenerCounty);
				
				FontManager.setFont(tv_county, mContext, "fonts/xiyuan.ttf");
				FontManager.setFont(tv_province, mContext, "fonts/xiyuan.ttf");
				FontManager.setFont(tv_city, mContext, "fonts/xiyuan.ttf");
				FontManager.setFont(tv_county, mContext, "fonts/xiyuan.ttf");
				FontManager.setFont(btn_cancel, mContext, "fonts/zhunyuan.ttf");
				FontManager.setFont(btn_ok, mContext, "fonts/zhunyuan.ttf");

			}
	
		/**
		 * Casts the selected view to TextView to restyle it. Position 0 is the prompt, so instead
		 * of loading cities it resets the city and county spinners to their prompts.
		 */
		private AdapterView.OnItemSelectedListener listenerProvince = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				FontManager.setFont(tv, mContext,"fonts/xiyuan.ttf");
				String provinceValue = (String) sp_province.getItemAtPosition(position);
					if( position > 0 )
						updateCity(provinceValue);
					else{
						sp_city.setSelection(0);
						sp_county.setSelection(0);
					}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				sp_province.setSelection(0);
			}
		};
		
		/**
		 * Mirrors listenerProvince one level down: any position other than 0 loads counties, and
		 * position 0 resets the county spinner.
		 */
		private AdapterView.OnItemSelectedListener listenerCity= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				TextView tv = (TextView) view;
				FontManager.setFont(tv, mContext,"fonts/xiyuan.ttf");
				String cityValue = (String) sp_city.getItemAtPosition(position);
					if( position > 0)
						updateCounty(cityValue);
				else{
					sp_county.setSelection(0);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				sp_city.setSelection(0);
			}
		};
		
		private AdapterView.OnItemSelectedListener listenerCounty= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				FontManager.setFont(tv, mContext,"fonts/xiyuan.ttf");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				sp_county.setSelection(0);
			}
		};
		
		/**
		 * 更新市
		 */
		private void updateCity(String getProviceName) {
			// Looks up the province code by name in lstProvince and then its cities in subsCity.
			// An unknown name, a missing key or an empty list all give the one-entry prompt array.
			// For 3 cities, arrayCity has 4 entries.
			lstCity = new ArrayList<GainAreaClass>();
			String getProvice = getCode(getProviceName,lstProvince);
			// 根据省份取
			if( getProvice.length() > 0){
				if(subsCity.containsKey(getProvice)){
					//取市列表
					List<GainAreaClass> lstC = subsCity.get(getProvice);
					lstCity = lstC;
					if (lstC.size() <= 0) {
					arrayCity = new String[]{mContext.getString(R.string.choise_city)};
					} else {
					arrayCity = new String[lstC.size()+1];
					arrayCity[0]=mContext.getString(R.string.choise_city);
					for (int i = 0; i < lstC.size(); i++) {
						GainAreaClass cityC = lstC.get(i);
						arrayCity[i+1]=cityC.areaname;
					}
					}
				}else{
					arrayCity = new String[]{mContext.getString(R.string.choise_city)};
				}
			}
			else{
				arrayCity = new String[]{mContext.getString(R.string.choise_city)};
			}
			adapterCity = new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, arrayCity);
			adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_city.setAdapter(adapterCity);
			
			// Reapplied on every province change; if the new province has no city with that name,
			// the selection is left unchanged.
			if( defaultCity.length()>0 )
			setValueToSpinner(defaultCity, arrayCity, sp_city);
		}
		
		
		private void updateCounty(String cityValue) {

			lstCounty = new ArrayList<GainAreaClass>();
			// Depends on lstCity coming from the latest updateCity, so a city name resolves only
			// within the chosen province.
			String getCity = getCode(cityValue,lstCity);
			// 根据市取
			if(getCity.length() > 0){
				if(subsCounty.containsKey(getCity)){
					//取区县列表
					List<GainAreaClass> lstC = subsCounty.get(getCity);
					
					lstCounty = lstC;
					if (lstC.size() <= 0) {
					arrayCounty = new String[]{mContext.getString(R.string.choise_county)};
					} else {
					arrayCounty = new String[lstC.size()+1];
					arrayCounty[0]=mContext.getString(R.string.choise_county);
					for (int i = 0; i < lstC.size(); i++) {
						GainAreaClass cityC = lstC.get(i);
						arrayCounty[i+1]=cityC.areaname;
					}
					}
				}else{
					arrayCounty = new String[]{mContext.getString(R.string.choise_county)};
				}
			}
			else{
				arrayCounty = new String[]{mContext.getString(R.string.choise_county)};
			}
			adapterCounty = new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, arrayCounty);
			adapterCounty.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_county.setAdapter(adapterCounty);
			
			if( defaultCounty.length()>0 )
				setValueToSpinner(defaultCounty, arrayCounty, sp_county);
		}
		
		 /**
	     * 根据名称取省市县区 码
	     * @param name
	     * @param lstData
	     * @return
	     */
		private String getCode(String name,List<GainAreaClass> lstData){
			// Linear scan that returns the first entry whose name matches, or "" when none does;
			// duplicate names always resolve to the first code.
			String str = "";
			for(int i=0;i<lstData.size();i++){
				if(name.equals(lstData.get(i).areaname)){
					str = lstData.get(i).areacode;
					return str;
				}
			}
			return str;
		}
		
		private void initSpinnerData(){
			arrayProvince = new String[]{mContext.getString(R.string.choise_province)};
			arrayCity = new String[]{mContext.getString(R.string.choise_city)};
			arrayCounty = new String[]{mContext.getString(R.string.choise_county)};
		}
		
		/**
		 * 绑定填充内容到下拉列表
		 * @param type 1 省份，2 市，其他为区县
		 * @param arrayValue
		 */
		 private void setDataForSpinner(int type,String[] arrayValue){
			    if( type == 1 ){
				 adapterProvince = new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, arrayValue);
				 adapterProvince.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 sp_province.setAdapter(adapterProvince);
			    }else if(type == 2){
			     adapterCity = new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, arrayValue);
			     adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 sp_city.setAdapter(adapterCity);
			    }else{
				 adapterCounty = new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, arrayValue);
				 adapterCounty.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 sp_county.setAdapter(adapterCounty);
			    }
			}

	 /**
	  * There is no break, so when a name occurs more than once the last match is selected; with no
	  * match the spinner keeps its current selection.
	  */
	 private void setValueToSpinner(String name,String[] arrayValue,Spinner sp){
		 for (int i = 0; i < arrayValue.length; i++) {
				if(arrayValue[i].toString().equals(name)){
					sp.setSelection(i, true);
				}
			}
	 }

/**
 * 取消按钮点击事件
 * @param listener
 */
		public void setCancelBtnListener(
			View.OnClickListener listener) {
		btn_cancel.setOnClickListener(listener);
	}
		
		/**
		 * 确定按钮点击事件
		 * @param listener
		 */
		public void setOkBtnListener(
				View.OnClickListener listener) {
			btn_ok.setOnClickListener(listener);
		}
		
		public String getProvince(){
			// Position 0 is the prompt, so it maps to "".
			return sp_province.getSelectedItemPosition() == 0? "": sp_province.getSelectedItem().toString();
		}
		
		public String getProvinceCode(){
			// Resolves the selected name against lstProvince, so the code is correct only while
			// names are unique in that list.
			return sp_province.getSelectedItemPosition() == 0? "": getCode( sp_province.getSelectedItem().toString(),lstProvince );
		}
		
		public String getCity(){
			return sp_city.getSelectedItemPosition() == 0? "":sp_city.getSelectedItem().toString();
		}
		
		public String getCityCode(){
			return sp_city.getSelectedItemPosition() == 0? "":getCode( sp_city.getSelectedItem().toString(),lstCity );
		}
		
		public String getCounty(){
			return sp_county.getSelectedItemPosition() == 0? "":sp_county.getSelectedItem().toString();
		}
		
		public String getCountyCode(){
			return sp_county.getSelectedItemPosition() == 0? "":getCode( sp_county.getSelectedItem().toString(),lstCounty );
		}
		
		/**
		 * 判断地址是否是完整
		 * @return
		 */
		public boolean isFullArea(){
			// True when a province is chosen and either it has no cities or a city is chosen as
			// well; the county is never checked.
			boolean b = false;
			if(getProvince()!="") {
				if(lstCity.size() == 0){
					 b = true;
				}else if(lstCity.size() > 0 && getCity()== ""){
					 b = false;
				}else if( lstCity.size() > 0 && getCity()!=""){
					 b = true;
				  }
			}
			return b;
		}

		private void stopAllTask() {
			// Cancels the running task and clears the reference so that runGainAreaListTask can
			// start a new one.
			if (gainAreaListTask != null) {
				gainAreaListTask.cancel(true);
				gainAreaListTask = null;
			}
		}
		
	 private View mDialogView;
	 	
	 /**
	     * 地址类 
	     *
	     */
	 public class GainAreaClass {
			public String areacode;
			public String areaname;
			public String parentareacode;
		}
	 
		/**
		 * msg.obj is parsed as JSON before the switch, so a payload that is not JSON lands in the
		 * catch block whatever msg.what is.
		 */
		Handler gainAreaHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
			JSONObject jsonObject= null;
			try{
			    if(msg.obj!=null){
			    	jsonObject = new JSONObject(msg.obj.toString());
			    }
			    
			switch (msg.what) {
			// Hides the progress dialog, shows the timeout message and cancels the task.
			case 0:
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext, mContext.getString(R.string.common_network_timeout), Toast.LENGTH_SHORT)
						.show();
				stopAllTask();
				break;
				/** 地址取得反馈信息 */
		 	case 194:
			ProgressDialogOperate.dismissProgressDialog();
			// Clearing the reference lets runGainAreaListTask start again later; the parsed object
			// then replaces the data and rebinds the spinners.
			gainAreaListTask = null;
			getGainAreaList(jsonObject);
			break;
		   // Hides the progress dialog and shows the failure message; the lists already shown stay
		   // as they are.
		   case 195:
			ProgressDialogOperate.dismissProgressDialog();
			gainAreaListTask = null;
			Toast.makeText(mContext, mContext.getString(R.string.get_book_list_fail), Toast.LENGTH_SHORT).show();
			break;
			}
			}catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, mContext.getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
			}
		};
}
