// Stand-in for ZTE testcentretools DeviceInfo: device facts read from android.os.Build, TelephonyManager, WifiManager and the package's own info.
package com.zte.testcentretools.mobileinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getInternalModel() {
        return Build.DEVICE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    // Without READ_PHONE_STATE (or on Android 10+) the IMEI is not given: null.
    public static String getIMEI(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getOperatorCode(Context context) {
        return telephony(context).getSimOperator();
    }

    public static String getOperatorName(Context context) {
        return telephony(context).getSimOperatorName();
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getWifiMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
