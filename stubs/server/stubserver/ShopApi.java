// Stand-in for the shop's servers, part 1: the API calls of stubs/endpoints.tsv up to GetAreaListTask, the image upload, the image host
// (uploaded pictures, any other picture path a generated placeholder) and the small web pages the shop opens.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Answers the shop app's HTTP calls from JSON rows in StubServer's Db. Handlers read and change
 * those rows in place, so each call sees what earlier calls did. register must run before any
 * handler, because it sets the shared routes and db fields. add wraps each handler so that a Fail
 * thrown by need or me becomes a reply with its code, its message and result false. Callers are
 * found by token through the tokens and accounts tables. commit turns cart lines into one order
 * per seller, moves stock through takeStock, and gets the payment fields from payInfo.
 */
public class ShopApi {
    static final String IMG = "http://image.example/", PAGE = "http://preview.example/";
    static final String[] STATUS = { "", "待付款", "待发货", "待收货", "已完成", "退货", "已关闭" };
    static final Random RND = new Random();
    static Map<String, StubServer.Route> routes;
    static Db db;

    interface F { Object f(JSONObject o) throws Exception; }

    static class Fail extends Exception {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    static void need(boolean ok, String msg) throws Fail { if (!ok) throw new Fail("1001", msg); }

    static void add(String path, StubServer.Route route) {
        routes.put(path, r -> {
            try {
                return route.handle(r);
            } catch (Fail f) {
                return Db.reply(f.code, f.getMessage(), "null").put("result", false);
            }
        });
    }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject pick(JSONObject src, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, src.opt(k));
        return o;
    }

    /** f of each row, leaving out rows it answers null for. */
    static JSONArray map(JSONArray a, F f) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++) {
            Object v = f.f(a.getJSONObject(i));
            if (v != null) out.put(v);
        }
        return out;
    }

    static JSONArray sort(JSONArray a, Comparator<JSONObject> c) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        Collections.sort(l, c);
        return new JSONArray(l);
    }

    static JSONArray pg(JSONArray a, StubServer.Request r, int size) throws Exception {
        return Db.page(a, r.num("pageindex", 1), r.num("pagesize", size));
    }

    static double num(Object v) {
        try { return Double.parseDouble(String.valueOf(v).trim()); } catch (Exception e) { return 0; }
    }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static List<String> ids(String csv) {
        List<String> l = new ArrayList<String>();
        for (String s : csv.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    static String full(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : IMG + path.replaceFirst("^/+", "");
    }

    static JSONObject ok(String msg) throws Exception { return Db.reply("1000", msg, "null"); }
    static JSONObject okData(String msg, Object data) throws Exception { return Db.reply("1000", msg, data); }

    // ---- accounts, codes, shop data shared with part 2 ----

    /** The account of the request's token, or null. */
    public static JSONObject account(StubServer.Request r) throws Exception {
        JSONObject t = r.get("token").isEmpty() ? null : db.find("tokens", "token", r.get("token"));
        return t == null ? null : db.find("accounts", "id", t.optString("accountid"));
    }

    static JSONObject me(StubServer.Request r) throws Exception {
        JSONObject a = account(r);
        if (a == null) throw new Fail("1009", "登录已过期，请重新登录");
        return a;
    }

    static JSONObject myStore(JSONObject acc) throws Exception {
        JSONObject s = acc.optString("storeid").isEmpty() ? null : db.find("stores", "id", acc.optString("storeid"));
        need(s != null, "您还没有开通店铺");
        return s;
    }

    /** Makes and keeps a 5-digit code (RegActivity takes 5) for the phone (one per phone and type); nothing is sent. */
    public static String sendCode(String phone, String type, String voice) throws Exception {
        JSONArray a = db.list("smscodes");
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject c = a.getJSONObject(i);
            if (c.optString("phone").equals(phone) && c.optString("type").equals(type)) a.remove(i);
        }
        String code = String.format("%05d", RND.nextInt(100000));
        a.put(o("phone", phone, "code", code, "type", type, "voice", voice, "time", System.currentTimeMillis()));
        return code;
    }

    public static boolean codeOk(String phone, String code) throws Exception {
        JSONArray a = db.where("smscodes", "phone", phone);
        for (int i = 0; i < a.length(); i++) if (!code.isEmpty() && a.getJSONObject(i).optString("code").equals(code)) return true;
        return false;
    }

    /** {all rebate of the account's shop's paid orders, what is left to withdraw or exchange}. */
    public static double[] rebates(JSONObject acc) throws Exception {
        String sid = acc.optString("storeid");
        double total = 0, free = 0;
        JSONArray os = sid.isEmpty() ? new JSONArray() : db.where("orders", "storeid", sid);
        for (int i = 0; i < os.length(); i++) {
            int s = os.getJSONObject(i).optInt("status");
            double p = num(os.getJSONObject(i).opt("profit"));
            if (s >= 2 && s <= 4) total += p;
            if (s == 4) free += p;
        }
        JSONArray w = db.where("withdrawals", "accountid", acc.optString("id"));
        for (int i = 0; i < w.length(); i++) free -= num(w.getJSONObject(i).opt("amount"));
        JSONArray x = db.where("rebateexchanges", "accountid", acc.optString("id"));
        for (int i = 0; i < x.length(); i++) free -= num(x.getJSONObject(i).opt("TransMoney"));
        return new double[] { total, free };
    }

    static JSONObject hedou(JSONObject acc) throws Exception { return db.find("hedouaccounts", "accountid", acc.optString("id")); }

    static JSONObject product(String id) throws Exception { return db.find("products", "Id", id); }

    static JSONObject sku(JSONObject p, String skuid) throws Exception {
        JSONArray s = p.optJSONArray("Skus");
        for (int i = 0; s != null && i < s.length(); i++) if (s.getJSONObject(i).optString("Id").equals(skuid)) return s.getJSONObject(i);
        return null;
    }

    static JSONObject actItem(JSONObject act, String pid) throws Exception {
        JSONArray a = act == null ? null : act.optJSONArray("Products");
        for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optString("ProductId").equals(pid)) return a.getJSONObject(i);
        return null;
    }

    static double price(JSONObject p, String skuid, String actid) throws Exception {
        JSONObject ai = actItem(db.find("activities", "Id", actid), p.optString("Id")), s = sku(p, skuid);
        return num(ai != null ? ai.opt("SellPrice") : s != null ? s.opt("Price") : p.opt("SellPrice"));
    }

    static int stock(JSONObject p, String skuid) throws Exception {
        JSONObject s = sku(p, skuid);
        return (s != null ? s : p).optInt("Stock");
    }

    static String specs(JSONObject s) {
        if (s == null) return "";
        return (s.optString("Unit_Title") + " " + s.optString("Color_Title") + " " + s.optString("Package_Title")).trim().replaceAll(" +", " ");
    }

    static boolean running(JSONObject act) {
        String t = now();
        return act.optString("StartTime").compareTo(t) <= 0 && act.optString("EndTime").compareTo(t) >= 0;
    }

    static JSONObject actProduct(JSONObject act, JSONObject ai) throws Exception {
        JSONObject p = product(ai.optString("ProductId"));
        if (p == null) return null;
        JSONObject jg = db.find("jigou", "id", p.optString("JgId"));
        return o("Id", p.optString("Id"), "productId", p.optString("Id"), "ActivityId", act.optString("Id"), "ActivityType", act.optInt("ActivityType"),
                "ProductName", p.optString("ProductName"), "SellPrice", ai.optString("SellPrice"), "MarketPrice", p.optString("MarketPrice"),
                "VirtualSell", ai.optInt("VirtualSell"), "Stock", ai.optInt("Stock"), "Discount", ai.optString("Discount"),
                "Rebates", p.optString("Rebates"), "Image_300_300", p.optString("Image_300_300"), "Image_688_320", p.optString("Image_688_320"),
                "ImgUrl", p.optString("Image_688_320"), "JgLogo", jg == null ? "" : full(jg.optString("BrandLogo")),
                "JgName", jg == null ? "" : jg.optString("displayname"), "LinkUrl", PAGE + "product.html?id=" + p.optString("Id"),
                "IsEnableUseECoupon", p.optInt("IsEnableUseECoupon"));
    }

    static JSONObject actRow(JSONObject a) throws Exception {
        JSONObject row = pick(a, "Id", "ParentId", "ActivityName", "ActivityType", "SecondType", "CoverImage", "ActivityImage",
                "ActivityUrl", "StartTime", "EndTime", "City");
        return row.put("ServerTime", now()).put("ActivitiesProducts", map(a.optJSONArray("Products"), ai -> actProduct(a, ai)));
    }

    static JSONObject orderRow(JSONObject o) throws Exception {
        JSONArray ps = o.getJSONArray("products");
        JSONObject f = ps.getJSONObject(0), p = product(f.optString("productId"));
        int n = map(ps, l -> "1".equals(l.optString("type")) ? l : null).length();
        int s = o.optInt("status");
        return o("orderNo", o.optString("orderNo"), "payOrdeNo", o.optString("payOrderNo"), "productId", f.optString("productId"),
                "product", f.optString("productName") + (n > 1 ? " 等" + n + "件商品" : ""), "productImage_300_300", f.optString("productImage"),
                "productPrice", f.optString("productPrice"), "quantity", f.optString("quantity"), "specs", f.optString("specs"),
                "IsEnableUseECoupon", p == null ? 0 : p.optInt("IsEnableUseECoupon"), "orderStatusName", STATUS[s],
                "orderStatusUrl", PAGE + "order.html?orderno=" + o.optString("orderNo"), "consignee", o.optString("consignee"),
                "phoneNumber", o.optString("phoneNumber"), "deliveryAddress", o.optString("deliveryAddress"), "addtime", o.optString("addtime"),
                "totalPrice", o.optString("totalPrice"), "RealAmount", o.optString("RealAmount"),
                "isCanDrawback", (s == 3 || s == 4) && p != null && p.optInt("ReturnMoney7day") == 1 ? "1" : "0");
    }

    /** Orders whose field is value, of the list type (status; "0" or "" = all), newest first, one page of rows. */
    static JSONObject orderList(StubServer.Request r, String field, String value) throws Exception {
        String t = r.get("type");
        JSONArray a = map(db.where("orders", field, value), x -> t.isEmpty() || t.equals("0") || t.equals(x.optString("status")) ? x : null);
        a = sort(a, (x, y) -> y.optString("addtime").compareTo(x.optString("addtime")));
        JSONArray d = map(pg(a, r, 10), ShopApi::orderRow);
        return Db.reply("1000", d.length() == 0 ? "暂无数据" : "成功", d);
    }

    static JSONObject payInfo(JSONArray orders, int payment, String payNo, double fav) throws Exception {
        double amt = 0;
        String nos = "";
        for (int i = 0; i < orders.length(); i++) {
            JSONObject x = orders.getJSONObject(i);
            amt += num(x.opt("RealAmount"));
            nos += (i > 0 ? "," : "") + x.optString("orderNo");
            x.put("payment", payment).put("payOrderNo", payNo);
        }
        long fen = Math.round(amt * 100);
        if (fen == 0) for (int i = 0; i < orders.length(); i++) orders.getJSONObject(i).put("status", 2).put("orderStatusName", STATUS[2]).put("paymentTime", now());
        String first = orders.getJSONObject(0).getJSONArray("products").getJSONObject(0).optString("productName");
        String nonce = Long.toHexString(RND.nextLong()), ts = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign field is the hex of Java's String.hashCode over payNo, nonce and timestamp.
        // WeChat Pay's app payment expects a signature computed over the request parameters with
        // the merchant key, and this value is not one. A payment started through the real WeChat
        // SDK with these fields would therefore fail its signature check.
        return o("status", fen == 0 ? "3003" : "3001", "payOrdeNo", payNo, "payTitle", first, "payAmount", fen, "payReamrk", "订单号：" + nos,
                "tn", "tn=" + payNo, "backUrl", PAGE + "pay/notify.html", "frontUrl", PAGE + "pay/hebao.html?payorderno=" + payNo,
                "payment", payment, "fav_profit", fav, "ExtendData", o("appid", "YOUR_WX_APP_ID", "partnerid", "1900000109",
                        "prepayid", "wx" + payNo, "package", "Sign=WXPay", "noncestr", nonce, "timestamp", ts,
                        "sign", Integer.toHexString((payNo + nonce + ts).hashCode())));
    }

    static String savePicture(byte[] b, String owner) throws Exception {
        String id = db.nextId(), path = "upload/pic.png?id=" + id;
        db.list("uploads").put(o("id", id, "path", path, "data", Base64.getEncoder().encodeToString(b), "accountid", owner, "addtime", now()));
        return path;
    }

    // ---- endpoints ----

    static void register(Map<String, StubServer.Route> rs) throws Exception {
        routes = rs;
        db = StubServer.db;
        ShopApi2.register(rs);
        account();
        shopping();
        orders();
        activities();
        files();
        pages();
    }

    static void account() {
        add("/StoreServer/Hedou/AddHedouAccount", r -> {
            JSONObject a = me(r);
            need(hedou(a) == null, "您已开通和豆账户");
            need(r.get("loginpassword").equals(a.optString("password")), "登录密码错误");
            need(r.get("paypassword").length() >= 6, "支付密码至少6位");
            db.list("hedouaccounts").put(o("accountid", a.optString("id"), "account", a.optString("mobile"), "paypassword", r.get("paypassword")));
            return ok("和豆账户开通成功");
        });
        add("/StoreServer/Hedou/ChangePayPassword", r -> {
            JSONObject h = hedou(me(r));
            need(h != null, "您还没有开通和豆账户");
            need(r.get("oldpassword").equals(h.optString("paypassword")), "原支付密码错误");
            need(r.get("newpassword").length() >= 6, "支付密码至少6位");
            h.put("paypassword", r.get("newpassword"));
            return ok("支付密码修改成功");
        });
        add("/StoreServer/Hedou/ForgetPayPassword", r -> {
            JSONObject a = me(r), h = hedou(a);
            need(h != null, "您还没有开通和豆账户");
            need(r.get("account").equals(h.optString("account")), "和豆账户不正确");
            sendCode(a.optString("mobile"), r.get("type"), "0");
            return ok("验证码已发送至" + a.optString("mobile"));
        });
        add("/StoreServer/Store/ForgetPwd", r -> {
            need(db.find("accounts", "mobile", r.get("mobile")) != null, "该手机号尚未注册");
            sendCode(r.get("mobile"), r.get("type"), "0");
            return ok("验证码已发送");
        });
        add("/StoreServer/Store/ChangePwd", r -> {
            JSONObject a = me(r);
            need(r.get("oldpassword").equals(a.optString("password")), "原密码错误");
            need(r.get("newpassword").length() >= 6 && r.get("newpassword").length() <= 16, "密码长度为6-16位");
            a.put("password", r.get("newpassword"));
            return ok("密码修改成功");
        });
        add("/StoreServer/Store/ChangePhoneNum", r -> {
            JSONObject a = me(r);
            String m = r.get("mobile");
            need(m.matches("1\\d{10}"), "手机号格式不正确");
            need(db.find("accounts", "mobile", m) == null, "该手机号已被注册");
            need(codeOk(m, r.get("verifycode")), "验证码错误");
            a.put("mobile", m);
            return ok("手机号修改成功");
        });
        add("/StoreServer/Store/BindingEmail", r -> {
            JSONObject a = me(r);
            need(r.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "邮箱格式不正确");
            a.put("email", r.get("email"));
            return ok("邮箱绑定成功");
        });
        add("/StoreServer/Store/Bandbankaccount", r -> {
            JSONObject a = me(r);
            need(!r.get("masterName").isEmpty() && !r.get("bankname").isEmpty(), "请填写完整的银行卡信息");
            need(r.get("bankaccount").matches("\\d{12,19}"), "银行卡号格式不正确");
            for (String k : new String[] { "masterName", "bankaccount", "bankname", "bank_province", "bank_city", "bank_area" }) a.put(k, r.get(k));
            return ok("银行卡绑定成功");
        });
        add("/StoreServer/Store/EditLogoAndNickname", r -> {
            JSONObject a = me(r);
            need(!r.get("nickName").isEmpty(), "请输入昵称");
            a.put("nickName", r.get("nickName"));
            if (!r.get("storeMasterLogoPath").isEmpty()) a.put("storeMasterLogoPath", full(r.get("storeMasterLogoPath")));
            return ok("修改成功");
        });
        add("/StoreServer/Store/CanOpenStore", r -> {
            need(me(r).optString("storeid").isEmpty(), "您已经开通了店铺");
            return ok("可以开店");
        });
        add("/StoreServer/Store/CanUseIvr", r -> {
            String v = db.list("appinit").getJSONObject(0).optString("CanUseIvr");
            return Db.reply("1000", "1".equals(v) ? "可使用语音验证码" : "暂不支持语音验证码", v);
        });
        add("/StoreServer/Store/CreateStore", r -> {
            JSONObject a = me(r);
            need(a.optString("storeid").isEmpty(), "您已经开通了店铺");
            need(!r.get("storename").trim().isEmpty(), "请输入店铺名称");
            String id = db.nextId(), logo = r.get("storelogo").isEmpty() ? "" : full(savePicture(Base64.getDecoder().decode(r.get("storelogo")), a.optString("id")));
            db.list("stores").put(o("id", id, "accountid", a.optString("id"), "storeName", r.get("storename").trim(), "storeLogo", logo,
                    "storeUrl", PAGE + "store.html?id=" + id, "weixinNum", r.get("wechatid"), "themeID", 1, "isShowPhoneNo", 1,
                    "otherContacts", "", "addTime", now()));
            a.put("storeid", id);
            return ok("店铺创建成功");
        });
        add("/StoreServer/Store/EditStore", r -> {
            JSONObject s = myStore(me(r));
            need(!r.get("storeName").trim().isEmpty(), "请输入店铺名称");
            s.put("storeName", r.get("storeName").trim()).put("weixinNum", r.get("weixinNum")).put("otherContacts", r.get("otherContacts"))
                    .put("themeID", r.num("themeID", s.optInt("themeID"))).put("isShowPhoneNo", r.num("isShowPhoneNo", s.optInt("isShowPhoneNo")));
            if (!r.get("storeLogo").isEmpty()) s.put("storeLogo", full(r.get("storeLogo")));
            return okData("店铺信息已保存", pick(s, "storeName", "weixinNum", "storeLogo", "otherContacts", "isShowPhoneNo", "themeID"));
        });
        add("/StoreServer/Store/DailyOrder", r -> daily(r));
        add("/StoreServer/Store/DailyTuenover", r -> daily(r));
        add("/StoreServer/Store/DailyVisit", r -> {
            JSONArray v = map(db.where("visits", "storeid", myStore(me(r)).optString("id")), x -> pick(x, "clickdate", "clicks"));
            return Db.ok(v.length() == 0 ? "null" : o("dayvisits", v));
        });
        add("/StoreServer/Store/ExchangeRebateToHeDou", r -> {
            JSONObject a = me(r);
            myStore(a);
            double amt = num(r.get("amount"));
            need(amt > 0, "请输入兑换金额");
            need(hedou(a) != null, "请先开通和豆账户");
            need(amt <= rebates(a)[1] + 0.001, "可兑换的返利不足");
            String id = db.nextId(), t = now();
            db.list("rebateexchanges").put(o("id", id, "accountid", a.optString("id"), "Add_time", t, "TransMoney", money(amt), "IsSuccess", "1"));
            db.list("hedourecords").put(o("id", id, "accountid", a.optString("id"), "type", "1", "Transaction_Id", "E" + id, "Create_time", t,
                    "Trans_Money", money(amt), "paid", "1", "source", "rebate", "rechargeId", ""));
            return ok("兑换成功");
        });
        add("/StoreServer/Store/GainRebateToHeDouRecord", r -> {
            JSONArray a = sort(db.where("rebateexchanges", "accountid", me(r).optString("id")), (x, y) -> y.optString("Add_time").compareTo(x.optString("Add_time")));
            return ShopApi2.list(map(pg(a, r, 10), x -> pick(x, "Add_time", "TransMoney", "IsSuccess")));
        });
        add("/StoreServer/Wish/CommentWish", r -> {
            JSONObject a = me(r);
            need(!r.get("content").trim().isEmpty(), "请输入评论内容");
            db.list("wishcomments").put(o("id", db.nextId(), "accountid", a.optString("id"), "wallid", r.get("wallid"), "content", r.get("content").trim(),
                    "parentid", r.get("parentid"), "touserid", r.get("touserid"), "addtime", now()));
            return ok("评论成功");
        });
    }

    /** Paid orders of my shop per day: {orderList:[{day, orders, amount}]}, or "null" when there are none. */
    static JSONObject daily(StubServer.Request r) throws Exception {
        Map<String, double[]> days = new LinkedHashMap<String, double[]>();
        JSONArray os = sort(db.where("orders", "storeid", myStore(me(r)).optString("id")), (x, y) -> x.optString("addtime").compareTo(y.optString("addtime")));
        for (int i = 0; i < os.length(); i++) {
            JSONObject x = os.getJSONObject(i);
            if (x.optInt("status") < 2 || x.optInt("status") > 4) continue;
            String d = x.optString("addtime").substring(0, 10);
            if (!days.containsKey(d)) days.put(d, new double[2]);
            days.get(d)[0]++;
            days.get(d)[1] += num(x.opt("RealAmount"));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, double[]> e : days.entrySet()) out.put(o("day", e.getKey(), "orders", (int) e.getValue()[0], "amount", money(e.getValue()[1])));
        return Db.ok(out.length() == 0 ? "null" : o("orderList", out));
    }

    static void shopping() {
        add("/ProductServer/Product/AddPraise", r -> {
            JSONObject a = me(r), p = product(r.get("productid"));
            need(p != null, "商品不存在");
            for (int i = 0; i < db.list("praises").length(); i++) {
                JSONObject x = db.list("praises").getJSONObject(i);
                need(!(x.optString("accountid").equals(a.optString("id")) && x.optString("productid").equals(r.get("productid"))), "您已经赞过了");
            }
            db.list("praises").put(o("accountid", a.optString("id"), "productid", r.get("productid")));
            p.put("Praise", p.optInt("Praise") + 1);
            return okData("点赞成功", o("curCount", p.optInt("Praise")));
        });
        add("/ProductServer/Product/AddProductShare", r -> {
            JSONObject a = me(r), p = product(r.get("productid"));
            need(p != null, "商品不存在");
            String id = db.nextId(), url = "http://share.example/share.html?id=" + id;
            db.list("shares").put(o("id", id, "accountid", a.optString("id"), "storeid", r.get("storeid"), "productid", r.get("productid"),
                    "integralid", r.get("integralid"), "rebate", r.get("rebate"), "sharetype", r.get("sharetype"), "url", url, "addtime", now()));
            return okData("分享成功", url);
        });
        add("/ProductServer/Product/AddProducts", r -> {
            JSONObject s = myStore(me(r));
            int n = 0;
            for (String id : ids(r.get("productids"))) {
                need(product(id) != null, "商品不存在");
                if (inStore(s, id)) continue;
                db.list("storeproducts").put(o("storeid", s.optString("id"), "productid", id, "addtime", now()));
                n++;
            }
            need(n > 0, "商品已在您的店铺中");
            return ok("添加成功").put("result", true);
        });
        add("/ProductServer/Product/DeleteProduct", r -> {
            JSONObject s = myStore(me(r));
            String id = r.get("productid");
            need(inStore(s, id), "该商品不在您的店铺中");
            JSONArray sp = db.list("storeproducts");
            for (int i = sp.length() - 1; i >= 0; i--)
                if (sp.getJSONObject(i).optString("storeid").equals(s.optString("id")) && sp.getJSONObject(i).optString("productid").equals(id)) sp.remove(i);
            JSONArray gs = db.where("productgroups", "storeid", s.optString("id"));
            for (int i = 0; i < gs.length(); i++) {
                List<String> l = ids(gs.getJSONObject(i).optString("productids"));
                l.remove(id);
                gs.getJSONObject(i).put("productids", String.join(",", l));
            }
            return ok("商品已下架");
        });
        add("/ProductServer/ProductGroup/AddStoreProductGroup", r -> {
            JSONObject s = myStore(me(r));
            need(!r.get("title").trim().isEmpty(), "请输入分组名称");
            db.list("productgroups").put(o("id", db.nextId(), "storeid", s.optString("id"), "title", r.get("title").trim(),
                    "description", r.get("description"), "productids", r.get("productids"), "addtime", now()));
            return ok("分组创建成功").put("result", true);
        });
        add("/ProductServer/ProductGroup/EditStoreProductGroup", r -> {
            JSONObject a = me(r), s = myStore(a), g = db.find("productgroups", "id", r.get("groupid"));
            need(g != null && g.optString("storeid").equals(s.optString("id")), "分组不存在");
            need(!r.get("title").trim().isEmpty(), "请输入分组名称");
            g.put("title", r.get("title").trim()).put("description", r.get("description")).put("productids", r.get("productids"));
            JSONArray ps = new JSONArray();
            for (String id : ids(g.optString("productids"))) {
                JSONObject p = product(id);
                if (p != null) ps.put(pick(ShopApi2.view(p, a), "id", "productName", "productPrice", "rebates", "url", "productImage", "productImage_300_300"));
            }
            return ok("分组已保存").put("result", true).put("productGroup", new JSONArray().put(pick(g, "id", "title", "description").put("product", ps)));
        });
        add("/ProductServer/Jigou/ExistsFavoriteJigou", r -> Db.ok(favJigou(me(r), r.get("jgid")) >= 0 ? 1 : 0));
        add("/ProductServer/Jigou/Favoritejigou", r -> {
            JSONObject a = me(r);
            need(db.find("jigou", "id", r.get("jgid")) != null, "店铺不存在");
            need(favJigou(a, r.get("jgid")) < 0, "您已经收藏过该店铺");
            db.list("favjigou").put(o("accountid", a.optString("id"), "jgid", r.get("jgid"), "addtime", now()));
            return ok("收藏成功");
        });
        add("/ProductServer/Jigou/GainFavoriteJigouList", r -> {
            JSONArray f = sort(db.where("favjigou", "accountid", me(r).optString("id")), (x, y) -> y.optString("addtime").compareTo(x.optString("addtime")));
            return Db.ok(map(pg(f, r, 10), x -> {
                JSONObject j = db.find("jigou", "id", x.optString("jgid"));
                return j == null ? null : o("_id", j.optString("id"), "_displayname", j.optString("displayname"), "_BrandLogo", j.optString("BrandLogo"), "_mobilephone", j.optString("mobilephone"));
            }));
        });
        add("/ProductServer/Coupon/BindCard", r -> {
            JSONObject a = me(r), c = db.find("couponcards", "couponCode", r.get("couponCode").trim());
            need(c != null && c.optString("password").equals(r.get("password")), "卡号或密码错误");
            need(c.optString("accountid").isEmpty(), "该卡已被绑定");
            need(c.optString("endTime").compareTo(now().substring(0, 10)) >= 0, "该卡已过期");
            c.put("accountid", a.optString("id"));
            return okData("绑定成功", pick(c, "amount", "beginTime", "endTime", "Description", "couponCode"));
        });
        add("/ProductServer/Coupon/GainMyCoupon", r ->
                Db.ok(map(db.where("couponcards", "accountid", me(r).optString("id")), c -> pick(c, "amount", "beginTime", "endTime", "Description", "couponCode"))));
        add("/ProductServer/Coupon/GainEcouponValue", r -> {
            String u = r.get("username");
            if ("1".equals(r.get("recivecode"))) {
                need(db.find("accounts", "mobile", u) != null, "账户不存在");
                sendCode(u, "ecoupon", "0");
                return Db.ok(o("state", "2", "amt", 0, "msg", "验证码已发送至" + u));
            }
            long amt = 0;
            for (int i = 0; i < db.list("ecoupons").length(); i++) amt += ecoupon(db.list("ecoupons").getJSONObject(i), u, r.get("productid"));
            return Db.ok(amt > 0 ? o("state", "1", "amt", amt, "msg", "") : o("state", "2", "amt", 0, "msg", "没有可用的电子券"));
        });
        add("/OrderServer/Cart/AddToShopCart", r -> {
            JSONObject a = me(r), p = product(r.get("productid"));
            need(p != null, "商品不存在");
            String sk = r.get("skuid").isEmpty() ? "0" : r.get("skuid"), act = r.get("activityid");
            need(sk.equals("0") || sku(p, sk) != null, "请选择商品规格");
            int q = r.num("quantity", 1);
            need(q > 0, "购买数量至少为1");
            JSONObject line = null;
            JSONArray mine = db.where("cart", "accountid", a.optString("id"));
            for (int i = 0; i < mine.length(); i++) {
                JSONObject x = mine.getJSONObject(i);
                if ("1".equals(x.optString("type")) && x.optString("goodsid").equals(p.optString("Id")) && x.optString("skuid").equals(sk)
                        && x.optString("storeid").equals(r.get("storeid")) && x.optString("activityid").equals(act)) line = x;
            }
            int n = q + (line == null ? 0 : line.optInt("goodsnum"));
            need(n <= stock(p, sk), "库存不足");
            if (line == null) {
                line = o("id", db.nextId(), "accountid", a.optString("id"), "goodsid", p.optString("Id"), "skuid", sk, "storeid", r.get("storeid"),
                        "type", "1", "parentid", "0", "orderstyleid", r.get("orderstyleid"), "activityid", act, "addtime", now());
                db.list("cart").put(line);
                JSONArray gifts = p.optJSONArray("Gifts");
                for (int i = 0; gifts != null && i < gifts.length(); i++)
                    db.list("cart").put(o("id", db.nextId(), "accountid", a.optString("id"), "goodsid", gifts.getJSONObject(i).optString("Id"), "skuid", "0",
                            "storeid", r.get("storeid"), "type", "2", "parentid", line.optString("id"), "orderstyleid", "", "activityid", "", "addtime", now()));
            }
            line.put("goodsnum", n);
            JSONArray kids = db.where("cart", "parentid", line.optString("id"));
            for (int i = 0; i < kids.length(); i++) if ("2".equals(kids.getJSONObject(i).optString("type"))) kids.getJSONObject(i).put("goodsnum", n);
            return okData("已加入购物车", o("id", line.optString("id"), "goodsnum", n));
        });
        add("/OrderServer/Cart/GainCartList", r -> Db.ok(cart(me(r))));
        add("/OrderServer/Cart/ClearShopCart", r -> {
            removeCart(me(r), x -> x);
            return ok("购物车已清空");
        });
        add("/OrderServer/Cart/ClearShopCartByProductId", r -> {
            List<String> l = ids(r.get("productids"));
            need(!l.isEmpty(), "请选择要删除的商品");
            removeCart(me(r), x -> l.contains(x.optString("id")) || l.contains(x.optString("parentid"))
                    || "1".equals(x.optString("type")) && l.contains(x.optString("goodsid")) ? x : null);
            return ok("删除成功");
        });
        add("/OrderServer/Address/GetAddressList", r -> Db.ok(sort(map(db.where("addresses", "accountid", me(r).optString("id")), x -> pick(x,
                "consignee_id", "isdefult", "receiveUserName", "receiveUserTel", "provice", "provicecode", "city", "citycode", "deliveryArea",
                "deliveryAreacode", "deliveryAddress", "deliveryZip", "pay_usertel", "pay_username")), (x, y) -> y.optString("isdefult").compareTo(x.optString("isdefult")))));
        add("/OrderServer/Address/EditBook", r -> {
            JSONObject a = me(r);
            need(!r.get("receiveUserName").trim().isEmpty() && !r.get("deliveryAddress").trim().isEmpty(), "请填写完整的收货信息");
            need(r.get("receiveUserTel").matches("\\d{7,12}"), "收货人电话格式不正确");
            JSONArray mine = db.where("addresses", "accountid", a.optString("id"));
            JSONObject b = null;
            for (int i = 0; i < mine.length(); i++) if (mine.getJSONObject(i).optString("consignee_id").equals(r.get("consignee_id"))) b = mine.getJSONObject(i);
            if (b == null) {
                need(r.get("consignee_id").isEmpty() || r.get("consignee_id").equals("0"), "地址不存在");
                b = o("consignee_id", db.nextId(), "accountid", a.optString("id"));
                db.list("addresses").put(b);
            }
            for (String k : new String[] { "pay_username", "pay_usertel", "receiveUserName", "receiveUserTel", "provice", "provicecode", "city",
                    "citycode", "deliveryArea", "deliveryAreacode", "deliveryAddress", "deliveryZip" }) b.put(k, r.get(k).trim());
            mine = db.where("addresses", "accountid", a.optString("id"));
            boolean dflt = "1".equals(r.get("isdefult")) || mine.length() == 1;
            if (dflt) for (int i = 0; i < mine.length(); i++) mine.getJSONObject(i).put("isdefult", "0");
            b.put("isdefult", dflt ? "1" : b.optString("isdefult", "0"));
            return okData("保存成功", b); // the order screen reads the saved address from the reply
        });
        add("/OrderServer/Address/CancelBook", r -> {
            JSONObject a = me(r);
            JSONArray all = db.list("addresses");
            boolean gone = false, wasDefault = false;
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject x = all.getJSONObject(i);
                if (x.optString("accountid").equals(a.optString("id")) && x.optString("consignee_id").equals(r.get("consignee_id"))) {
                    wasDefault = "1".equals(x.optString("isdefult"));
                    all.remove(i);
                    gone = true;
                }
            }
            need(gone, "地址不存在");
            JSONArray left = db.where("addresses", "accountid", a.optString("id"));
            if (wasDefault && left.length() > 0) left.getJSONObject(0).put("isdefult", "1");
            return ok("删除成功");
        });
        add("/OrderServer/Address/GainAreaList", r -> Db.ok(areas("0", 3)));
        add("/OrderServer/Address/GetAreaList", r -> Db.ok(map(db.where("areas", "parentareacode", "0"), x -> x.optString("areaname").replaceAll("[省市]$", ""))));
    }

    static boolean inStore(JSONObject s, String pid) throws Exception {
        JSONArray a = db.where("storeproducts", "storeid", s.optString("id"));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("productid").equals(pid)) return true;
        return false;
    }

    static int favJigou(JSONObject a, String jgid) throws Exception {
        JSONArray f = db.list("favjigou");
        for (int i = 0; i < f.length(); i++)
            if (f.getJSONObject(i).optString("accountid").equals(a.optString("id")) && f.getJSONObject(i).optString("jgid").equals(jgid)) return i;
        return -1;
    }

    /** Fen an unused e-coupon of the user gives for the product (any product when it names none). */
    static long ecoupon(JSONObject e, String user, String pid) throws Exception {
        JSONArray ps = e.optJSONArray("productids");
        boolean fits = ps == null || ps.length() == 0 || pid.isEmpty() || ps.toString().contains("\"" + pid + "\"");
        return e.optString("username").equals(user) && "0".equals(e.optString("state")) && fits ? e.optLong("amt") : 0;
    }

    static JSONArray areas(String parent, int depth) throws Exception {
        return map(db.where("areas", "parentareacode", parent), x -> pick(x, "areacode", "areaname", "parentareacode")
                .put("countryCode", depth > 1 ? areas(x.optString("areacode"), depth - 1) : new JSONArray()));
    }

    static void removeCart(JSONObject a, F which) throws Exception {
        JSONArray c = db.list("cart");
        for (int i = c.length() - 1; i >= 0; i--) {
            JSONObject x = c.getJSONObject(i);
            if (x.optString("accountid").equals(a.optString("id")) && which.f(x) != null) c.remove(i);
        }
    }

    /** The account's cart grouped by the shop it is bought through, as GainCartList answers it (ModifyProductNum too). */
    public static JSONArray cart(JSONObject a) throws Exception {
        Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
        JSONArray c = db.where("cart", "accountid", a.optString("id"));
        for (int i = 0; i < c.length(); i++) {
            JSONObject x = c.getJSONObject(i), p = product(x.optString("goodsid"));
            if (p == null) continue;
            JSONObject s = sku(p, x.optString("skuid")), st = db.find("stores", "id", x.optString("storeid"));
            String sid = x.optString("storeid");
            if (!groups.containsKey(sid)) groups.put(sid, o("storeid", sid, "storeName", st == null ? "平台直营" : st.optString("storeName"), "CartList", new JSONArray()));
            double price = "2".equals(x.optString("type")) ? giftPrice(x) : price(p, x.optString("skuid"), x.optString("activityid"));
            JSONObject row = pick(x, "id", "goodsid", "type", "parentid", "goodsnum", "skuid", "storeid").put("title", p.optString("ProductName"))
                    .put("img_url", s != null && !s.optString("Sku_Img").isEmpty() ? s.optString("Sku_Img") : p.optString("Image_300_300"))
                    .put("currentPrice", money(price)).put("stock", stock(p, x.optString("skuid"))).put("IsEnableUseECoupon", p.optInt("IsEnableUseECoupon"))
                    .put("fromid", x.optString("activityid")).put("fromtype", x.optString("orderstyleid")).put("jgid", p.optString("JgId"))
                    .put("jgName", db.find("jigou", "id", p.optString("JgId")) == null ? "" : db.find("jigou", "id", p.optString("JgId")).optString("displayname"));
            for (String k : new String[] { "Unit", "Color", "Package" }) {
                String lk = k.toLowerCase();
                row.put(lk + "_id", s == null ? "0" : s.optString(k + "_Id")).put(lk + "_title", s == null ? "" : s.optString(k + "_Title"))
                        .put(lk + "_basetitle", s == null ? "" : s.optString(k + "_Basetitle"));
            }
            groups.get(sid).getJSONArray("CartList").put(row);
        }
        return new JSONArray(new ArrayList<JSONObject>(groups.values()));
    }

    static double giftPrice(JSONObject line) throws Exception {
        JSONObject main = db.find("cart", "id", line.optString("parentid")), p = main == null ? null : product(main.optString("goodsid"));
        JSONArray g = p == null ? null : p.optJSONArray("Gifts");
        for (int i = 0; g != null && i < g.length(); i++) if (g.getJSONObject(i).optString("Id").equals(line.optString("goodsid"))) return num(g.getJSONObject(i).opt("SellPrice"));
        return 0;
    }

    static void orders() {
        add("/OrderServer/Order/CommitOrderCyyp", ShopApi::commit);
        add("/OrderServer/Order/CommitOrder", ShopApi::commit);
        add("/OrderServer/Order/GainPayInfo", r -> {
            JSONObject a = me(r);
            String no = r.get("payorderno");
            JSONArray os = map(db.where("orders", "accountid", a.optString("id")), x -> no.equals(x.optString("payOrderNo")) || no.equals(x.optString("orderNo")) ? x : null);
            need(os.length() > 0, "订单不存在");
            for (int i = 0; i < os.length(); i++) need(os.getJSONObject(i).optInt("status") == 1, "订单已支付或已关闭");
            String payNo = os.getJSONObject(0).optString("payOrderNo");
            if (!no.equals(payNo) && db.where("orders", "payOrderNo", payNo).length() > 1) payNo = "P" + no;
            return Db.ok(payInfo(os, r.num("payment", 0), payNo, 0));
        });
        add("/OrderServer/Order/GainMyOrder", r -> orderList(r, "accountid", me(r).optString("id")));
        add("/OrderServer/Order/GainBuyerOrder", r -> orderList(r, "storeid", myStore(me(r)).optString("id")));
        add("/OrderServer/Order/CloseOrder", r -> {
            JSONObject x = myOrder(r, false);
            need(x.optInt("status") == 1, "只能关闭待付款的订单");
            x.put("status", 6).put("orderStatusName", STATUS[6]);
            JSONArray ps = x.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) takeStock(ps.getJSONObject(i), -ps.getJSONObject(i).optInt("quantity"));
            return ok("订单已关闭");
        });
        add("/OrderServer/Order/ConfirmReceipt", r -> {
            JSONObject x = myOrder(r, false);
            need(x.optInt("status") == 3, "该订单还未发货，不能确认收货");
            x.put("status", 4).put("orderStatusName", STATUS[4]).put("receiveTime", now());
            return ok("确认收货成功");
        });
        add("/OrderServer/Order/Expedite", r -> {
            JSONObject x = myOrder(r, true);
            need(x.optInt("status") == 2, "该订单当前不需要催发货");
            x.put("expedite", x.optInt("expedite") + 1);
            return ok("已提醒卖家尽快发货");
        });
        add("/OrderServer/Order/ExpeditePay", r -> {
            JSONObject s = myStore(me(r)), x = db.find("orders", "orderNo", r.get("orderno"));
            need(x != null && x.optString("storeid").equals(s.optString("id")), "订单不存在");
            need(x.optInt("status") == 1, "该订单当前不需要催付款");
            x.put("expeditePay", x.optInt("expeditePay") + 1);
            return ok("已提醒买家付款");
        });
        add("/OrderServer/Order/ApplyDrawback", r -> {
            JSONObject a = me(r), d = new JSONObject(r.get("drawback"));
            JSONObject x = db.find("orders", "orderNo", d.optString("orderno"));
            need(x != null && x.optString("accountid").equals(a.optString("id")), "订单不存在");
            need(x.optInt("status") >= 2 && x.optInt("status") <= 4, "该订单不能申请退款");
            db.list("drawbacks").put(o("id", db.nextId(), "accountid", a.optString("id"), "orderNo", x.optString("orderNo"),
                    "reason", d.optString("drawback_reason"), "amount", x.optString("RealAmount"), "addtime", now(), "raw", d));
            x.put("status", 5).put("orderStatusName", STATUS[5]);
            return ok("退款申请已提交，请等待审核");
        });
        add("/OrderServer/Order/GainDeliveryOptions", r -> {
            String city = r.get("citycode");
            JSONObject area = db.find("areas", "areacode", city);
            Map<String, JSONObject> sellers = new LinkedHashMap<String, JSONObject>();
            for (String g : ids(r.get("goods"))) {
                JSONObject p = product(g.split("\\|")[0]);
                need(p != null, "商品不存在");
                String jg = p.optString("JgId");
                JSONObject j = db.find("jigou", "id", jg);
                if (!sellers.containsKey(jg)) sellers.put(jg, o("SellerId", jg, "ProductIds", new JSONArray(), "DeliveryTypes",
                        map(db.list("deliverytypes"), t -> !"0.00".equals(t.optString("Freight"))
                                || area != null && j != null && area.optString("areaname").contains(j.optString("city")) ? pick(t, "DeliveryType", "DeliveryText", "Freight") : null)));
                sellers.get(jg).getJSONArray("ProductIds").put(p.optString("Id"));
            }
            need(!sellers.isEmpty(), "请选择商品");
            return Db.ok(new JSONArray(new ArrayList<JSONObject>(sellers.values())));
        });
    }

    static JSONObject myOrder(StubServer.Request r, boolean orSeller) throws Exception {
        JSONObject a = me(r), x = db.find("orders", "orderNo", r.get("orderno"));
        if (x == null) x = db.find("orders", "payOrderNo", r.get("orderno")); // a pay number (the pay result's "view order") names its order
        if (x == null && r.get("orderno").startsWith("P")) x = db.find("orders", "orderNo", r.get("orderno").substring(1));
        need(x != null && (x.optString("accountid").equals(a.optString("id"))
                || orSeller && !a.optString("storeid").isEmpty() && x.optString("storeid").equals(a.optString("storeid"))), "订单不存在");
        return x;
    }

    /** Takes q of the line's goods out of stock (q < 0 puts them back) and counts them as sold. */
    static void takeStock(JSONObject line, int q) throws Exception {
        JSONObject p = product(line.optString("productId"));
        if (p == null) return;
        JSONObject s = sku(p, line.optString("skuid"));
        p.put("Stock", p.optInt("Stock") - q).put("Sales", p.optInt("Sales") + q);
        if (s != null) s.put("Stock", s.optInt("Stock") - q);
        JSONObject ai = actItem(db.find("activities", "Id", line.optString("activityid")), p.optString("Id"));
        if (ai != null) ai.put("Stock", ai.optInt("Stock") - q);
    }

    /** One order per seller from the lines of the request, taken out of the cart; replies what the payment needs. */
    static Object commit(StubServer.Request r) throws Exception {
        JSONObject a = me(r), j = new JSONObject(r.get("order")), d = j.optJSONObject("deliveryInfo");
        JSONArray lines = j.optJSONArray("orderProduct");
        need(lines != null && lines.length() > 0, "请选择要购买的商品");
        need(d != null && !d.optString("ReceiveUserName").isEmpty() && !"null".equals(d.optString("ReceiveUserName")), "请选择收货地址");
        Map<String, JSONObject> gifts = new LinkedHashMap<String, JSONObject>(), orders = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject p = product(lines.getJSONObject(i).optString("productid"));
            need(p != null, "商品不存在");
            JSONArray g = p.optJSONArray("Gifts");
            for (int k = 0; g != null && k < g.length(); k++) gifts.put(g.getJSONObject(k).optString("Id"), g.getJSONObject(k));
        }
        String t = now(), payNo = "P" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + db.nextId();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i), p = product(l.optString("productid"));
            String pid = p.optString("Id"), sk = l.optString("skuid", "0"), act = l.optString("activityid");
            int q = l.optInt("quantum");
            need(q > 0, "购买数量至少为1");
            need(q <= stock(p, sk), p.optString("ProductName") + " 库存不足");
            JSONObject g = gifts.get(pid);
            boolean gift = g != null && num(l.opt("unitprice")) == num(g.opt("SellPrice"));
            double price = gift ? num(g.opt("SellPrice")) : price(p, sk, act);
            String jg = p.optString("JgId");
            if (!orders.containsKey(jg)) {
                String sid = l.optString("storeid");
                orders.put(jg, o("orderNo", payNo.substring(1) + orders.size(), "payOrderNo", payNo, "accountid", a.optString("id"),
                        "storeid", sid.equals("0") ? "" : sid, "status", 1, "orderStatusName", STATUS[1], "addtime", t, "paymentTime", "",
                        "payment", j.optInt("payment"), "consignee", d.optString("ReceiveUserName"), "phoneNumber", d.optString("ReceiveUserTel"),
                        "deliveryAddress", d.optString("Provice") + d.optString("City") + d.optString("DeliveryArea") + d.optString("DeliveryAddress"),
                        "buyerRemark", j.optString("leaveMessage"), "invoice", j.optString("invoice"), "orderType", j.optInt("orderType"),
                        "activityid", act, "products", new JSONArray(), "goods", 0.0, "profitSum", 0.0));
            }
            JSONObject ord = orders.get(jg), line = o("id", db.nextId(), "productId", pid, "skuid", sk, "type", gift ? "2" : "1", "activityid", act,
                    "productName", p.optString("ProductName"), "productPrice", money(price), "quantity", q, "specs", specs(sku(p, sk)),
                    "productImage", p.optString("Image_300_300"), "rebate", gift ? "0.00" : p.optString("Rebates"), "commented", 0, "refund", 0);
            ord.getJSONArray("products").put(line);
            ord.put("goods", ord.getDouble("goods") + price * q).put("profitSum", ord.getDouble("profitSum") + num(line.opt("rebate")) * q);
        }
        double fav = 0;
        JSONArray ways = j.optJSONArray("payways");
        for (int i = 0; ways != null && i < ways.length(); i++) {
            if (ways.getJSONObject(i).optInt("paytype") != 5) continue;
            need(codeOk(a.optString("mobile"), j.optString("VCode")), "电子券验证码错误");
            long have = 0;
            for (int k = 0; k < db.list("ecoupons").length(); k++) {
                JSONObject e = db.list("ecoupons").getJSONObject(k);
                long v = ecoupon(e, a.optString("mobile"), lines.getJSONObject(0).optString("productid"));
                if (v > 0) e.put("state", "1");
                have += v;
            }
            fav = Math.min(num(ways.getJSONObject(i).opt("favAccount")), have / 100.0);
        }
        JSONArray fees = j.optJSONArray("orderDeliveryFee"), out = new JSONArray();
        double left = fav;
        for (Map.Entry<String, JSONObject> e : orders.entrySet()) {
            JSONObject ord = e.getValue(), type = db.list("deliverytypes").getJSONObject(0);
            for (int i = 0; fees != null && i < fees.length(); i++) {
                JSONArray dt = fees.getJSONObject(i).optJSONArray("DeliveryTypes");
                if (e.getKey().equals(fees.getJSONObject(i).optString("SellerId")) && dt != null && dt.length() > 0) {
                    JSONObject chosen = db.find("deliverytypes", "DeliveryType", dt.getJSONObject(0).optString("DeliveryType"));
                    if (chosen != null) type = chosen;
                }
            }
            double goods = (Double) ord.remove("goods"), ship = num(type.opt("Freight")), off = Math.min(left, goods + ship);
            left -= off;
            ord.put("DeliveryName", type.optString("DeliveryText")).put("shippingRates", money(ship)).put("totalPrice", money(goods))
                    .put("totalCoupon", "0.00").put("ordersOffers", "0.00").put("card_purchase_amount", money(off)).put("hedou", "0.00")
                    .put("RealAmount", money(goods + ship - off)).put("profit", money((Double) ord.remove("profitSum")));
            JSONArray ps = ord.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject l = ps.getJSONObject(i);
                takeStock(l, l.optInt("quantity"));
                removeCart(a, x -> x.optString("goodsid").equals(l.optString("productId")) && x.optString("skuid").equals(l.optString("skuid")) ? x : null);
            }
            db.list("orders").put(ord);
            out.put(ord);
        }
        return Db.reply("1000", "订单提交成功", payInfo(out, j.optInt("payment"), payNo, fav));
    }

    static void activities() {
        add("/ProductServer/Activity/ActivityCheck", r -> {
            JSONObject act = db.find("activities", "Id", r.get("activityid"));
            need(act != null, "活动不存在");
            need(running(act), "活动未开始或已结束");
            JSONArray ps = new JSONArray(r.get("products").isEmpty() ? "[]" : r.get("products"));
            for (int i = 0; i < ps.length(); i++) {
                JSONObject ai = actItem(act, ps.getJSONObject(i).optString("productid"));
                need(ai != null, "该商品不在活动中");
                need(ps.getJSONObject(i).optInt("quantum") <= ai.optInt("Stock"), "活动库存不足");
            }
            return Db.ok(o("NeedVerificationCode", act.optInt("NeedVerificationCode")));
        });
        add("/ProductServer/Activity/GainActivitiesInfoById", r -> {
            JSONObject act = db.find("activities", "Id", r.get("activityid"));
            need(act != null, "活动不存在");
            return Db.ok(o("coverImage", act.optString("CoverImage"), "name", act.optString("ActivityName")));
        });
        add("/ProductServer/Activity/GainActivitiesList", r -> {
            String parent = r.get("parentid").isEmpty() ? "0" : r.get("parentid"), city = r.get("city"), t = now();
            return Db.ok(map(db.where("activities", "ParentId", parent), a -> a.optString("EndTime").compareTo(t) >= 0
                    && (a.optString("City").isEmpty() || city.isEmpty() || city.equals(a.optString("City"))) ? actRow(a) : null));
        });
        add("/ProductServer/Activity/GainActivitiesWithBaoKuanOrTeHui", r ->
                Db.ok(map(db.list("activities"), a -> a.optInt("Hot") > 0 && a.optString("EndTime").compareTo(now()) >= 0 ? actRow(a).put("Hot", a.optInt("Hot")) : null)));
        add("/ProductServer/Activity/GainActivityById", r -> {
            JSONObject act = db.find("activities", "Id", r.get("activityid"));
            need(act != null, "活动不存在");
            String c = r.get("categoryid");
            JSONArray ps = map(act.optJSONArray("Products"), ai -> {
                JSONObject p = product(ai.optString("ProductId"));
                return p != null && (c.isEmpty() || c.equals("0") || c.equals(p.optString("CategoryId")) || c.equals(topCategory(p))) ? actProduct(act, ai) : null;
            });
            return Db.ok(pg(ps, r, 10));
        });
        add("/ProductServer/Activity/GainActivityProductCategory", r -> {
            JSONObject act = db.find("activities", "Id", r.get("activityid"));
            need(act != null, "活动不存在");
            JSONArray out = new JSONArray();
            List<String> seen = new ArrayList<String>();
            JSONArray ps = act.optJSONArray("Products");
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject p = product(ps.getJSONObject(i).optString("ProductId")), c = p == null ? null : db.find("categories", "Id", topCategory(p));
                if (c == null || seen.contains(c.optString("Id"))) continue;
                seen.add(c.optString("Id"));
                out.put(o("cate_id", c.optInt("Id"), "new_title", c.optString("Name")));
            }
            return Db.ok(out);
        });
        add("/ProductServer/Activity/GainAdvertisementList", r -> {
            String type = r.get("type").isEmpty() ? "0" : r.get("type");
            return Db.ok(map(sort(db.where("ads", "type", type), (x, y) -> x.optInt("sort") - y.optInt("sort")),
                    x -> pick(x, "id", "activityName", "activityImage", "coverImage", "activityUrl", "secondType", "productID")));
        });
        add("/ProductServer/Activity/GetAdvertisementImage", r -> {
            String t = now();
            JSONObject ad = (JSONObject) map(db.list("startads"), x -> x.optString("begin").compareTo(t) <= 0 && x.optString("end").compareTo(t) >= 0 ? x : null).opt(0);
            return Db.ok(ad == null ? "null" : pick(ad, "pic_url", "target_url"));
        });
        add("/ProductServer/Activity/GainHomePageButtonControl", r -> Db.ok(map(db.list("buttons"), x -> pick(x, "IsDisplay", "Type"))));
        add("/ProductServer/Activity/GainInformationList", r ->
                Db.ok(map(sort(db.list("news"), (x, y) -> y.optString("effectiveTime").compareTo(x.optString("effectiveTime"))), x -> pick(x, "id", "title", "url"))));
        add("/ProductServer/Product/GainTop50BestSellProduct", r -> {
            JSONArray a = sort(db.list("products"), (x, y) -> y.optInt("Sales") - x.optInt("Sales"));
            return Db.ok(map(Db.page(a, 1, 50), p -> pick(p, "Id", "ProductName", "VirtualSell", "SellPrice", "Image_300_300", "IsEnableUseECoupon")));
        });
    }

    static String topCategory(JSONObject p) throws Exception {
        JSONObject c = db.find("categories", "Id", p.optString("CategoryId"));
        return c == null ? "" : c.optString("Pid").equals("0") ? c.optString("Id") : c.optString("Pid");
    }

    // ---- upload, images, pages ----

    static void files() throws Exception {
        routes.put("/common/VPFileUpload.ashx", r -> {
            if (r.file == null || r.file.length == 0) return "上传失败：没有收到文件";
            String path = savePicture(r.file, "");
            return o("status", "1", "path", path, "msg", "上传成功");
        });
        routes.put("/upload/pic.png", r -> {
            JSONObject u = db.find("uploads", "id", r.get("id"));
            return u == null ? png(r.path + r.get("id")) : Base64.getDecoder().decode(u.optString("data"));
        });
    }

    /** A small solid PNG whose colour comes from the path. */
    static byte[] png(String path) throws Exception {
        BufferedImage im = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics g = im.getGraphics();
        g.setColor(new Color(path.hashCode() & 0x7f7f7f | 0x404040));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String productHtml(JSONObject p) {
        return "<img src=\"" + p.optString("Image_300_300") + "\"><p>" + p.optString("ProductName") + "</p><p>¥" + p.optString("SellPrice")
                + "</p><p>" + p.optString("Description") + "</p>";
    }

    static void pages() {
        add("/page/137.html", r -> {
            String t = now(), b = "";
            JSONArray a = db.where("activities", "ParentId", "0");
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).optString("EndTime").compareTo(t) >= 0) b += "<p>" + a.getJSONObject(i).optString("ActivityName") + "</p>";
            return html("活动专区", b);
        });
        add("/product.html", r -> {
            JSONObject p = product(r.get("id").replaceAll("\\?.*", "")); // the app appends "?" + its own query to a LinkUrl
            return p == null ? html("商品不存在", "") : html(p.optString("ProductName"), productHtml(p));
        });
        add("/share.html", r -> {
            JSONObject s = db.find("shares", "id", r.get("id")), p = s == null ? null : product(s.optString("productid"));
            JSONObject st = s == null ? null : db.find("stores", "id", s.optString("storeid"));
            return p == null ? html("分享已失效", "") : html(p.optString("ProductName"), productHtml(p) + (st == null ? "" : "<p>来自 " + st.optString("storeName") + "</p>"));
        });
        add("/store.html", r -> {
            JSONObject s = db.find("stores", "id", r.get("id"));
            if (s == null) return html("店铺不存在", "");
            String day = now().substring(0, 10).replace('-', '/'), b = "";
            JSONObject v = null;
            JSONArray vs = db.where("visits", "storeid", s.optString("id"));
            for (int i = 0; i < vs.length(); i++) if (vs.getJSONObject(i).optString("clickdate").equals(day)) v = vs.getJSONObject(i);
            if (v == null) db.list("visits").put(v = o("storeid", s.optString("id"), "clickdate", day, "clicks", 0));
            v.put("clicks", v.optInt("clicks") + 1);
            JSONArray ps = db.where("storeproducts", "storeid", s.optString("id"));
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = product(ps.getJSONObject(i).optString("productid"));
                if (p != null) b += "<p>" + p.optString("ProductName") + " ¥" + p.optString("SellPrice") + "</p>";
            }
            return html(s.optString("storeName"), b);
        });
        add("/order.html", r -> {
            JSONObject x = db.find("orders", "orderNo", r.get("orderno"));
            if (x == null) return html("订单不存在", "");
            String b = "<p>订单号：" + x.optString("orderNo") + "</p><p>状态：" + STATUS[x.optInt("status")] + "</p>";
            JSONArray ps = x.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) b += "<p>" + ps.getJSONObject(i).optString("productName") + " x" + ps.getJSONObject(i).optInt("quantity") + "</p>";
            return html("订单状态", b + "<p>实付：¥" + x.optString("RealAmount") + "</p>");
        });
        add("/news.html", r -> {
            JSONObject n = db.find("news", "id", r.get("id"));
            return n == null ? html("资讯不存在", "") : html(n.optString("title"), "<p>" + n.optString("effectiveTime") + "</p>");
        });
        add("/pay/hebao.html", r -> {
            JSONArray os = db.where("orders", "payOrderNo", r.get("payorderno"));
            if (os.length() == 0) return html("支付单不存在", "");
            double amt = 0;
            boolean paid = true;
            for (int i = 0; i < os.length(); i++) {
                amt += num(os.getJSONObject(i).opt("RealAmount"));
                paid &= os.getJSONObject(i).optInt("status") == 2;
            }
            return html("和包支付", "<p>支付单号：" + r.get("payorderno") + "</p><p>金额：¥" + money(amt) + "</p><p>" + (paid ? "已支付" : "待支付") + "</p>");
        });
        add("/recharge.html", r -> {
            JSONObject a = account(r), type = db.find("rechargetypes", "Id", r.get("rechargeId"));
            if (a == null) return html("请先登录", "");
            if (hedou(a) == null) return html("请先开通和豆账户", "");
            double amt = num(r.get("payamount"));
            if (type == null || amt <= 0) return html("充值金额不正确", "");
            String id = db.nextId();
            db.list("hedourecords").put(o("id", id, "accountid", a.optString("id"), "type", "1", "Transaction_Id", "R" + id, "Create_time", now(),
                    "Trans_Money", money(amt * num(type.opt("Rate"))), "paid", "0", "source", "recharge", "rechargeId", r.get("rechargeId"), "payphone", r.get("payphone")));
            return html("和豆充值", "<p>充值单号：R" + id + "</p><p>金额：¥" + money(amt) + "</p><p>待支付</p>");
        });
        add("/activities_download_app.html", r -> html("下载客户端", "<p><a href=\"" + db.list("versions").getJSONObject(0).optString("downloadPath") + "\">立即下载</a></p>"));
        add("/rua.html", r -> html("用户注册协议", "<p>注册即表示您同意遵守本平台的各项规则。</p>"));
        add("/lcm.html", r -> html("开店服务协议", "<p>开店即表示您同意遵守本平台的开店规则。</p>"));
        // The body is as many bytes as the newest versions row's fileSize, and every byte is zero.
        // Its length matches the size the app is told, but the body is not a valid APK (ZIP)
        // archive, so Android cannot install it.
        add("/update.apk", r -> new byte[(int) num(sort(db.list("versions"), (x, y) -> y.optInt("versioncode") - x.optInt("versioncode")).getJSONObject(0).opt("fileSize"))]);
    }
}
