/*
 * Holds device and system properties as public string fields and serializes them into a JSONObject
 * under fixed snake_case keys. Callers fill the fields directly and then call toJson. Fields left
 * null are skipped, so the output has only the keys that were set, plus "type".
 */
package com.talbevik.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：设备信息
 *
 */
public class MyDeviceInfo {
	private static final String TAG = "MyDeviceInfo";
	/**
	 * Written under the "type" key by every toJson call, whatever the other fields hold.
	 */
	private static final String type = "1";

	public static final String JSONKEY_type = "type";
	public static final String JSONKEY_driverversion = "driver_version";// 系统版本号
	public static final String JSONKEY_board = "board"; // 主板
	public static final String JSONKEY_fingerprint = "fingerprint"; // 设备指纹
	public static final String JSONKEY_imei = "imei";
	public static final String JSONKEY_installedPakages = "installed_pakages";// 安装在设备上的软件列表
	public static final String JSONKEY_internalModel = "internal_model"; // 手机的内部型号
	public static final String JSONKEY_manufacturer = "manufacturer";// 硬件制造商
	public static final String JSONKEY_model = "model";// 型号
	public static final String JSONKEY_operatorCode = "operator_code";// 当前手机所用的运营商代码
	public static final String JSONKEY_operatorName = "operator_name";// 当前手机所用的运营商名称
	public static final String JSONKEY_version = "version";// api版本号
	public static final String JSONKEY_versionName = "version_name"; // 安卓版本号
	public static final String JSONKEY_wifiMacs = "wifi_mac";// wifi Mac

	public String driver_version;// 系统版本号
	public String board;// 主板
	public String fingerprint;// 设备指纹
	public String imei;
	public String installedPakages;// 安装在设备上的软件列表
	public String internalModel; // 手机的内部型号
	public String manufacturer;// 硬件制造商
	public String model;// 型号
	public String operatorCode;// 当前手机所用的运营商代码
	public String operatorName;// 当前手机所用的运营商名称
	public String version;// api版本号
	public String versionName; // 安卓版本号
	public String wifiMacs;// wifi Mac

	/**
	 * Declares JSONException, but every put goes through safePut, which catches it, so a failing
	 * pair is just left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonDeviceInfo = new JSONObject();
		safePut(jsonDeviceInfo, JSONKEY_type, type);
		safePut(jsonDeviceInfo, JSONKEY_driverversion, driver_version);
		safePut(jsonDeviceInfo, JSONKEY_board, board);
		safePut(jsonDeviceInfo, JSONKEY_fingerprint, fingerprint);
		safePut(jsonDeviceInfo, JSONKEY_imei, imei);
		safePut(jsonDeviceInfo, JSONKEY_installedPakages, installedPakages);
		safePut(jsonDeviceInfo, JSONKEY_internalModel, internalModel);
		safePut(jsonDeviceInfo, JSONKEY_manufacturer, manufacturer);
		safePut(jsonDeviceInfo, JSONKEY_model, model);
		safePut(jsonDeviceInfo, JSONKEY_operatorCode, operatorCode);
		safePut(jsonDeviceInfo, JSONKEY_operatorName, operatorName);
		safePut(jsonDeviceInfo, JSONKEY_version, version);
		safePut(jsonDeviceInfo, JSONKEY_versionName, versionName);
		safePut(jsonDeviceInfo, JSONKEY_wifiMacs, wifiMacs);
		return jsonDeviceInfo;
	}

	/**
	 * A null key or value writes nothing, and a JSONException from put is swallowed, so one bad
	 * entry never aborts the whole object.
	 */
	public void safePut(JSONObject jsonObject, String key, Object value) {
		if ((null == value) || (key == null))
			return;

		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
		}
	}

}
