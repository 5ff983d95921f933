/*
 * Static helpers: a blocking HTTP GET that returns the response body as one string, a reader that
 * pulls the city and error code out of an AMap location result, and a package-name lookup.
 * commonGET does network I/O on the calling thread. On Android it must run off the main thread,
 * where the platform throws NetworkOnMainThreadException.
 */
package com.talbevik.talbevik.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.talbevik.androidsdk.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Utils {

    public static String commonGET(String path) {
        // 返回值，用来保存URL的数据
        String resultDate = null;
        try {
            // 1.创建一个连接对象url，传入我们的路径
            URL url = new URL(path);
            // 2.通过URL打开 一个连接对象--openConnection
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // 3.设置读取超时
            connection.setReadTimeout(50000);
            // 4.可读不可读
            connection.setDoInput(true);
            // 5.请求方式，注意方式要大写
            connection.setRequestMethod("GET");
            // 6.使用缓存默认是 true
            connection.setUseCaches(true);
            // This replaces the 50000 ms read timeout set above, so reads give up after 5000 ms;
            // connecting is also limited to 5000 ms.
            connection.setReadTimeout(5000);// 请求的时间
            connection.setConnectTimeout(5000);
            // 建立链接
            connection.connect();
            // 7.是否连接成功--通过状态码
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 返回200--成功
                InputStream in = connection.getInputStream();
                // 将字节输入流转换为字符输入流
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line = null;
                try {
                    // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                    while ((line = bufferedReader.readLine()) != null) {

                        response.append(line);
                    }
                } finally {
                    // This runs even if reading throws, so the stream is closed and the connection
                    // released before the IOException reaches the catch below and the method
                    // returns null.
                    bufferedReader.close();
                    connection.disconnect();
                }
                System.out.println(response.toString());
                resultDate = response.toString();
            } else {
                // A status other than 200 throws RuntimeException, which the IOException catch
                // does not handle, so it reaches the caller. Timeouts and connection failures are
                // IOExceptions and make the method return null instead.
                throw new RuntimeException("请求服务器错误.");

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultDate;
    }

    public static final int MSG_LOCATION_START = 0;
    public static final int MSG_LOCATION_FINISH = 1;
    public static final int MSG_LOCATION_STOP = 2;


    /**
     * Being static and synchronized, calls lock on the Utils class and run one at a time. A null
     * location gives null. Otherwise the map holds "city" from getCity() and "code" from
     * getErrorCode().
     */
    public static synchronized HashMap<Object, Object> getLocationStr(AMapLocation location) {
        if (null == location) {
            return null;
        }
        HashMap<Object, Object> mdta = new HashMap<>();
        StringBuffer sb = new StringBuffer();
        if (location.getErrorCode() == 0) {
            sb.append("定位成功" + "\n");
            sb.append("定位类型: " + location.getLocationType() + "\n");
            sb.append("经    度    : " + location.getLongitude() + "\n");
            sb.append("纬    度    : " + location.getLatitude() + "\n");
            sb.append("精    度    : " + location.getAccuracy() + "米" + "\n");
            sb.append("提供者    : " + location.getProvider() + "\n");

            if (location.getProvider().equalsIgnoreCase(
                    android.location.LocationManager.GPS_PROVIDER)) {
                // 以下信息只有提供者是GPS时才会有
                sb.append("速    度    : " + location.getSpeed() + "米/秒" + "\n");
                sb.append("角    度    : " + location.getBearing() + "\n");
            } else {
                // 网络定位结果
                sb.append("国    家    : " + location.getCountry() + "\n");
                sb.append("省            : " + location.getProvince() + "\n");
                sb.append("市            : " + location.getCity() + "\n");
                sb.append("城市编码 : " + location.getCityCode() + "\n");
                sb.append("区            : " + location.getDistrict() + "\n");
                sb.append("区域 码   : " + location.getAdCode() + "\n");
                sb.append("地    址    : " + location.getAddress() + "\n");
                sb.append("街道    : " + location.getRoad() + "\n");
            }
        } else {
            // 定位失败
            sb.append("定位失败" + "\n");
            sb.append("错误码:" + location.getErrorCode() + "\n");
            sb.append("错误信息:" + location.getErrorInfo() + "\n");
            sb.append("错误描述:" + location.getLocationDetail() + "\n");
        }

        LogUtils.d("chengshi", location.getCity() + "," + location.getErrorCode() + "," + location.getLocationDetail());
        mdta.put("city", location.getCity());
        // The error code is stored as text, so a successful fix gives the string "0", not the
        // integer 0; compare it with "0".
        mdta.put("code", String.valueOf(location.getErrorCode()));

        return mdta;
    }


    public static String getLocationStr(String string) {
        return null;
    }

    public static String getAppInfo(Context context) {
        String pkName = null;
        try {
            // Any exception from getPackageName is swallowed, including the NullPointerException
            // thrown for a null context, and the method then returns null.
            pkName = context.getPackageName();
        } catch (Exception e) {
        }
        return pkName;
    }
}
