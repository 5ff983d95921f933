// Stand-in server's in-memory data: the seed file's collections, changed by the requests.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db {
    public final JSONObject root;
    private int seq = 1000;

    Db(JSONObject root) { this.root = root; }

    /** The named collection, made empty on first use. */
    public JSONArray list(String name) throws Exception {
        if (!root.has(name)) root.put(name, new JSONArray());
        return root.getJSONArray(name);
    }

    /** The first row of the collection whose field equals value (compared as text), or null. */
    public JSONObject find(String name, String field, Object value) throws Exception {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (String.valueOf(value).equals(o.optString(field))) return o;
        }
        return null;
    }

    public JSONArray where(String name, String field, Object value) throws Exception {
        JSONArray a = list(name), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(value).equals(a.getJSONObject(i).optString(field))) out.put(a.getJSONObject(i));
        }
        return out;
    }

    public boolean remove(String name, String field, Object value) throws Exception {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(value).equals(a.getJSONObject(i).optString(field))) { a.remove(i); return true; }
        }
        return false;
    }

    public synchronized String nextId() { return String.valueOf(++seq); }

    /** Rows [(page-1)*size, page*size) of a; a page below 1 counts as 1. */
    public static JSONArray page(JSONArray a, int page, int size) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * size; i < a.length() && out.length() < size; i++) out.put(a.get(i));
        return out;
    }

    /** The reply envelope that HttpUtil's callers parse. */
    public static JSONObject reply(String code, String message, Object data) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ResultCode", code);
        o.put("Message", message);
        o.put("Data", data == null ? "" : data);
        return o;
    }

    public static JSONObject ok(Object data) throws Exception { return reply("1000", "成功", data); }
}
