/*
 * Presents a three-level area picker (province, city, county) as three spinners and hands the
 * chosen texts back to the activity that started it. onCreate fills the static arrays before
 * initView binds them to adapters, because setDataForSpinner reads those arrays. Picking a
 * province rebuilds the city adapter through updateCity, while the county list keeps only its
 * prompt entry. OK returns the three selected texts as "province", "city" and "county" extras with
 * RESULT_OK, and Cancel finishes without setting a result.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.FontManager;
import com.talbevik.util.VpAux;

public class ChoiseAreaActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Static, so the arrays are shared by every instance of this activity and rewritten by each
	 * onCreate; index 0 of each holds a prompt string from resources.
	 */
	private static String[] arrayProvince = null;
	private static String[] arrayCity = null;
	private static String[] arrayCounty = null;
	private Context mContext =null;

	private TextView tv_choise_area =null;
	
	private TextView tv_province = null;
	private Spinner sp_province = null;
	
	private TextView tv_city = null;
	private Spinner sp_city = null;
	
	private TextView tv_county = null;
	private Spinner sp_county = null;
	
	private Button btn_cancel = null;
	private Button btn_ok = null;
	
	private ArrayAdapter adapterProvince = null;
	private ArrayAdapter adapterCity = null;
	private ArrayAdapter adapterCounty = null;
	
	/**
	 * Filled only when OK is pressed, from the spinners' selected items; if the prompt is still
	 * selected, the prompt text itself is returned.
	 */
	private String area_province =null;
	private String area_city =null;
	private String area_county =null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_choise_area);
		mContext =this;
		initSpinnerData();
		initView();
	}

	private void initView() {
		tv_choise_area = (TextView)this.findViewById(R.id.tv_choise_area);
		
		tv_province = (TextView)this.findViewById(R.id.tv_province);
		sp_province = (Spinner)this.findViewById(R.id.sp_province);
		
		tv_city = (TextView)this.findViewById(R.id.tv_city);
		sp_city = (Spinner)this.findViewById(R.id.sp_city);
		
		tv_county = (TextView)this.findViewById(R.id.tv_county);
		sp_county = (Spinner)this.findViewById(R.id.sp_county);
		
		btn_cancel = (Button)this.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		
		btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		sp_province.setOnItemSelectedListener(listenerProvince);
		sp_city.setOnItemSelectedListener(listenerCity);
		sp_county.setOnItemSelectedListener(listenerCounty);
		
		// The arrays must already be set by initSpinnerData, which onCreate calls first; with null
		// arrays no usable adapter can be built.
		setDataForSpinner(1, arrayProvince);
		setDataForSpinner(2, arrayCity);
		setDataForSpinner(3, arrayCounty);

		
		FontManager.setFont(tv_county, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_province, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_city, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_county, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(btn_cancel, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(btn_ok, mContext, "fonts/zhunyuan.ttf");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			area_province =sp_province.getSelectedItem().toString();
			area_city =sp_city.getSelectedItem().toString();
			area_county =sp_county.getSelectedItem().toString();
			Intent intent =new Intent();
			intent.putExtra("province", area_province);
			intent.putExtra("city", area_city);
			intent.putExtra("county", area_county);
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private AdapterView.OnItemSelectedListener listenerProvince = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The view is the row built from simple_spinner_item, so it is cast to TextView to
			// restyle the shown text each time the selection changes.
			TextView tv = (TextView) view;
			FontManager.setFont(tv, mContext, "fonts/xiyuan.ttf");
			String provinceValue =(String) sp_province.getItemAtPosition(position);
			// Every province change replaces the city adapter, which sets the city spinner back to
			// its first entry, the prompt.
			updateCity(provinceValue);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Falls back to the prompt entry at position 0.
			sp_province.setSelection(0);
		}
	};
	
	private void updateCity(String provinceValue) {
		// Only this one province has a city list: the prompt plus ten names, eleven entries in
		// all. Any other value, including the province prompt, leaves just the city prompt.
		if(provinceValue.equals("陕西省")) {
			arrayCity = new String[] {
					getString(R.string.choise_city), "西安市", "铜川市",
					"宝鸡市", "咸阳市", "渭南市", "延安市","汉中市",
					"榆林市","安康市","商洛市" };
		}else {
			arrayCity = new String[] {
					getString(R.string.choise_city)};
		}
		adapterCity = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrayCity);
		adapterCity
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_city.setAdapter(adapterCity);
	}

	private void initSpinnerData() {
		// Thirteen entries: the prompt plus twelve names. City and county start with only their
		// prompt until a province is picked.
		arrayProvince = new String[] {
				getString(R.string.choise_province), "北京市", "天津市",
				"河北省", "山西省", "内蒙古自治区", "辽宁省","吉林省",
				"黑龙江省", "上海市", "江苏省", "浙江省", "陕西省"};
		arrayCity = new String[] {
				getString(R.string.choise_city)};
		arrayCounty = new String[] {
				getString(R.string.choise_county)};
	}
	
	private AdapterView.OnItemSelectedListener listenerCity = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			TextView tv = (TextView) view;
			FontManager.setFont(tv, mContext, "fonts/xiyuan.ttf");
		}

        public void onNothingSelected(AdapterView<?> parent) {
        	sp_city.setSelection(0);
        }
    };
    

	private AdapterView.OnItemSelectedListener listenerCounty = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			TextView tv = (TextView) view;
			FontManager.setFont(tv, mContext, "fonts/xiyuan.ttf");
		}

		public void onNothingSelected(AdapterView<?> parent) {
			sp_county.setSelection(0);
		}
	};
    
	/**
	 * The type selects the target: 1 is province, 2 is city, and any other value is county. Each
	 * call builds a fresh adapter over the given array.
	 */
	private void setDataForSpinner(int type, String[] arrayValue) {
		if (type == 1) {
			adapterProvince = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arrayValue);
			adapterProvince
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_province.setAdapter(adapterProvince);
		}else if(type ==2){
			adapterCity = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arrayValue);
			adapterCity
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_city.setAdapter(adapterCity);
		}else {
			adapterCounty = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arrayValue);
			adapterCounty
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_county.setAdapter(adapterCounty);
		}
	}

	@Override
	protected void onDestroy() {
		VpAux.destroyView(this);
		super.onDestroy();
	}
	
}
