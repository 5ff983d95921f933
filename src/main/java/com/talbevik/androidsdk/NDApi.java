/*
 * Wraps HttpURLConnection for two kinds of request: a GET with an optional query string and extra
 * headers, and a POST of URL-encoded form fields. Both go through open for shared settings
 * (10-second connect and read timeouts, no caches) and through read for the body. Both catch every
 * exception, log it and return the empty string, so callers cannot tell a failure from an empty
 * response. getAPI hands out one shared instance, created on first use.
 */
package com.talbevik.androidsdk;

import com.talbevik.androidsdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

//网络请求: GET 与表单 POST, 返回响应文本, 失败时返回 ""
public class NDApi {
    private static final String TAG = "NDApi";
    private static final String ENCODE = "UTF-8";
    private static NDApi api;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NDApi getAPI() {
        if (api == null) {
            api = new NDApi();
        }
        return api;
    }

    public String getContentByHttpUrlConnection(String url, String query, Map<String, String> headers) {
        String result = "";
        HttpURLConnection conn = null;
        try {
            if (query != null && query.length() > 0) {
                // Uses & when the URL already has a query: "a?x=1" with "y=2" becomes "a?x=1&y=2".
                url += (url.indexOf('?') == -1 ? "?" : "&") + query;
            }
            conn = open(url, "GET");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // The headers are set before read opens the connection, as HttpURLConnection requires.
            result = read(conn);
        } catch (Exception e) {
            LogUtils.e(TAG, "GET " + url + " failed: " + e);
        } finally {
            // Runs on both success and failure, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    public String postContentByHttpUrlConnection(String url, HashMap<Object, Object> params) {
        String result = "";
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // A null params map throws here and, like any other failure, yields the empty string.
            for (Map.Entry<Object, Object> p : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Keys and values are both encoded, and a null value is sent as an empty field,
                // e.g. {a=null} gives "a=".
                body.append(URLEncoder.encode(String.valueOf(p.getKey()), ENCODE)).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : String.valueOf(p.getValue()), ENCODE));
            }
            byte[] data = body.toString().getBytes(ENCODE);
            conn = open(url, "POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODE);
            // The declared length must equal the bytes written below, which holds because data is
            // written in full.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            result = read(conn);
        } catch (Exception e) {
            LogUtils.e(TAG, "POST " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        return conn;
    }

    //非200时 getInputStream 抛出 IOException
    private String read(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Copies in 4096-byte chunks until the end of the stream.
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        in.close();
        // Decodes as UTF-8, whatever charset the server declares.
        return bos.toString(ENCODE);
    }
}
