// The web shell's side of the stand-in server: start-up config, splash ads and their images, app version and apk,
// login tokens, share records, photo upload and the shell's pages. Seeded from stubs/web-seed.json into db "web".
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class WebApi {
    private static final String API = "http://api.example/";
    private static final Map<String, byte[]> IMAGES = new HashMap<String, byte[]>();
    private static JSONObject web;

    static void load() throws Exception {
        File f = new File(StubServer.dataFile().getParentFile(), "web-seed.json");
        web = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getJSONObject("web");
        StubServer.db.root.put("web", web);
    }

    static void register(Map<String, StubServer.Route> routes) throws Exception {
        final String home = web.getJSONObject("config").getString("deaultHref"), base = new URL(home).getPath();
        routes.put("/res/conig/conig.json", r -> web.getJSONObject("config"));
        routes.put("/getAds", WebApi::ads);
        routes.put("/adImg", r -> adImage(need(find(web.getJSONArray("ads"), "attchId", r.get("id")))));
        routes.put("/getApkVersion", WebApi::version);
        routes.put("/apk", r -> apk(need(find(web.getJSONArray("versions"), "VERSIONID", r.get("v")))));
        routes.put(base + "queryToken", r -> {
            JSONObject u = find(web.getJSONArray("users"), "code", r.get("code"));
            if (u == null) return msg("登录码无效", null);
            u.put("refreshToken", UUID.randomUUID().toString());
            return msg("成功", new JSONObject().put("REFRESH_TOKEN", u.getString("refreshToken")));
        });
        routes.put(base + "refreshToken", r -> {
            JSONObject u = find(web.getJSONArray("users"), "refreshToken", r.get("refreshToken"));
            if (u == null) return msg("登录已失效", null);
            u.put("accessToken", UUID.randomUUID().toString());
            return msg("成功", new JSONObject().put("access_token", u.getString("accessToken")));
        });
        routes.put(base + "share", r -> {
            JSONObject u = user(r.get("accessToken")), s = new JSONObject(r.p);
            s.remove("accessToken");
            s.put("shareStaffId", StubServer.db.nextId()).put("userId", u == null ? "" : u.getString("id")).put("state", "0");
            list("shares").put(s);
            return msg("成功", new JSONObject().put("shareStaffId", s.getString("shareStaffId")));
        });
        routes.put(base + "updateShareState", r -> {
            JSONObject s = find(list("shares"), "shareStaffId", r.get("shareStaffId"));
            if (s == null) return msg("分享记录不存在", null);
            return msg("成功", s.put("state", "1"));
        });
        routes.put(base + "uploadImgData", r -> {
            JSONObject u = user(r.get("userAccessToken"));
            if (u == null) return msg("请先登录", null);
            byte[] b = Base64.getMimeDecoder().decode(r.get("encodeContent"));
            if (b.length == 0) return msg("图片为空", null);
            String id = StubServer.db.nextId();
            list("photos").put(new JSONObject().put("id", id).put("userId", u.getString("id"))
                    .put("fileName", r.get("fileName")).put("data", Base64.getEncoder().encodeToString(b)));
            return msg("上传成功", new JSONObject().put("imgUrl", home + "photo?id=" + id).put("attchID", id));
        });
        routes.put(base + "photo", r -> Base64.getDecoder().decode(need(find(list("photos"), "id", r.get("id"))).getString("data")));
        for (Iterator<String> it = web.getJSONObject("pages").keys(); it.hasNext(); ) {
            final String name = it.next();
            routes.put(base + name, r -> page(r, name));
        }
    }

    // Ads of the requested space, from row startNum (1-based), at most size of them.
    static Object ads(StubServer.Request r) throws Exception {
        JSONArray all = web.getJSONArray("ads"), out = new JSONArray();
        int skip = Math.max(r.num("startNum", 1), 1) - 1, size = r.num("size", 10);
        for (int i = 0; i < all.length() && out.length() < size; i++) {
            JSONObject ad = all.getJSONObject(i);
            if (!ad.getString("spaceCode").equals(r.get("spaceCode")) || skip-- > 0) continue;
            out.put(new JSONObject().put("attchId", ad.getString("attchId"))
                    .put("imgUrl", API + "adImg?id=" + ad.getString("attchId")).put("md5", md5(adImage(ad))));
        }
        return msg("成功", out);
    }

    // The newest version published for the request's channel and type, with its apk's URL and MD5.
    static Object version(StubServer.Request r) throws Exception {
        JSONArray all = web.getJSONArray("versions");
        JSONObject best = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (v.getString("channel").equals(r.get("channel")) && v.getString("type").equals(r.get("type"))
                    && (best == null || v.getInt("VERSIONID") > best.getInt("VERSIONID"))) best = v;
        }
        if (best == null) return msg("没有版本信息", null);
        return msg("成功", new JSONObject(best.toString()).put("URL", API + "apk?v=" + best.getInt("VERSIONID"))
                .put("MD5", md5(apk(best))));
    }

    static byte[] adImage(JSONObject ad) throws Exception {
        byte[] b = IMAGES.get(ad.toString());
        if (b == null) {
            BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.decode(ad.getString("color")), 0, 640, Color.WHITE));
            g.fillRect(0, 0, 360, 640);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            IMAGES.put(ad.toString(), b = out.toByteArray());
        }
        return b;
    }

    static byte[] apk(JSONObject v) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry e = new ZipEntry("AndroidManifest.xml");
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(("versionCode=" + v.getInt("VERSIONID")).getBytes("UTF-8"));
        zip.close();
        return out.toByteArray();
    }

    // A page of the shell: who the token belongs to; the main page also links the others and calls the app's bridge.
    static Object page(StubServer.Request r, String name) throws Exception {
        JSONObject pages = web.getJSONObject("pages"), u = user(r.get("userAccessToken"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(pages.getString(name)).append("</title></head><body><h1>").append(pages.getString(name))
                .append("</h1><p>").append(u == null ? "未登录" : "你好, " + u.getString("name")).append("</p>");
        if (!r.get("size").isEmpty()) h.append("<p>缓存: ").append(r.get("size")).append("</p>");
        if (name.isEmpty()) {
            h.append("<p>城市: ").append(r.get("location")).append("</p>");
            for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
                String p = it.next();
                if (!p.isEmpty()) h.append("<a href=\"").append(p).append("\">").append(pages.getString(p)).append("</a> ");
            }
            JSONArray acts = web.getJSONArray("actions");
            for (int i = 0; i < acts.length(); i++) {
                h.append("<button onclick='a(").append(acts.getJSONArray(i).get(1)).append(")'>")
                        .append(acts.getJSONArray(i).getString(0)).append("</button>");
            }
            h.append("<input id=\"c\"><button onclick='a({actionId:4,code:c.value})'>登录</button><p id=\"r\"></p><script>")
                    .append("function a(o){webViewFuaction.doAction(JSON.stringify(o))}function registerFunc(c){r.innerHTML='分享 '+c}")
                    .append("function setImgUrl(j){r.innerHTML=j}function getVersion(v){r.innerHTML='版本 '+v}</script>");
        }
        return h.append("</body></html>").toString();
    }

    // The user holding this access or refresh token (the app sends either, depending on the call).
    static JSONObject user(String token) throws Exception {
        JSONObject u = find(web.getJSONArray("users"), "accessToken", token);
        return u != null ? u : find(web.getJSONArray("users"), "refreshToken", token);
    }

    static JSONObject find(JSONArray a, String field, String value) throws Exception {
        for (int i = 0; i < a.length() && !value.isEmpty(); i++) {
            if (value.equals(a.getJSONObject(i).optString(field))) return a.getJSONObject(i);
        }
        return null;
    }

    static JSONObject need(JSONObject o) {
        if (o == null) throw new IllegalArgumentException("not found");
        return o;
    }

    static JSONArray list(String name) throws Exception {
        if (!web.has(name)) web.put(name, new JSONArray());
        return web.getJSONArray(name);
    }

    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    static JSONObject msg(String retMsg, Object message) throws Exception {
        return new JSONObject().put("retMsg", retMsg).put("message", message);
    }
}
