// Stand-in for the shop's servers, part 2: the API calls of stubs/endpoints.tsv from GetBusinessTask on (login and codes, catalogue lists and
// details, my shop's goods, seller orders, sales, customers, profit, hedou wallet, cart quantities, comments, pay results).
package stubserver;

import static stubserver.ShopApi.*;

import com.ibm.icu.util.ChineseCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

public class ShopApi2 {
    static final int PS = 10;
    static final String P = "/ProductServer/", S = "/StoreServer/", O = "/OrderServer/";
    static final String LIST = "id,productName,productImage_300_300,productImage,productPrice,rebates,stock,url,previewUrl,LinkUrl,productDescription,flage,storeid,virtual_sell,IsEnableUseECoupon";

    static void register(Map<String, StubServer.Route> routes) {
        add(S + "Store/VerifyAccount", r -> {
            JSONObject a = one("accounts", "mobile", dec(r.get("username")));
            need(a != null, "账户不存在");
            need(a.optString("password").equals(dec(r.get("password"))), "密码错误");
            String t = UUID.randomUUID().toString();
            db.list("tokens").put(o("token", t, "accountid", a.optString("id")));
            return Db.ok(login(a, t));
        });
        add(S + "Store/VerifyPhoneNumber", r -> {
            String m = r.get("mobile"), t = r.get("type"), v = "1".equals(r.get("isvoice")) ? "1" : "0";
            boolean reg = one("accounts", "mobile", m) != null;
            need(m.matches("1\\d{10}"), "请输入正确的手机号");
            need(!reg || !"1".equals(t) && !"3".equals(t), "该手机号已注册");
            need(reg || !"2".equals(t), "账户不存在");
            JSONObject old = one("smscodes", x -> m.equals(x.optString("phone")) && t.equals(x.optString("type")));
            if (old != null && v.equals(old.optString("voice")) && System.currentTimeMillis() - old.optLong("time") < 60000)
                throw new Fail("1005", "验证码已发送，请稍后再试");
            sendCode(m, t, v);
            return ok("1".equals(v) ? "语音验证码已发送" : "验证码已发送");
        });
        add(S + "Store/VerifySignCode", r -> code(r.get("mobile"), r.get("verifycode")));
        add(S + "Hedou/VerifyRndOfPayPassword", r -> code(r.get("account"), r.get("verifycode")));
        add(S + "Store/VerifyPassword", r -> {
            newAccount(r);
            return ok("注册成功");
        });
        add(S + "Store/RegisterStore", r -> {
            need(r.get("invitecode").isEmpty() || one("accounts", "invitecode", r.get("invitecode")) != null, "邀请码无效");
            return okData("注册成功", PAGE + "prize.html?UrlType=Register&accountid=" + newAccount(r).optString("id"));
        });
        add("/prize.html", r -> {
            JSONObject a = one("accounts", "id", r.get("accountid"));
            return html("注册有礼", a == null ? "<p>账户不存在</p>" : "<p>" + a.optString("mobile") + " 注册成功，您的邀请码：" + a.optString("invitecode") + "</p>");
        });
        add(S + "Store/ResetPwd", r -> {
            JSONObject a = one("accounts", "mobile", r.get("mobile"));
            need(a != null, "账户不存在");
            need(r.get("password").length() >= 6 && r.get("password").length() <= 16, "密码长度为6-16位");
            need(codeOk(r.get("mobile"), r.get("verifycode")), "验证码错误");
            a.put("password", r.get("password"));
            return ok("密码重置成功");
        });
        add(S + "Store/OpenStore", r -> {
            JSONObject a = me(r), s = store(a);
            need(!"0".equals(a.optString("storeMasterType")), "您已开店");
            need(!r.get("storename").trim().isEmpty(), "请输入店铺名称");
            need(codeOk(r.get("mobile"), r.get("verifycode")), "验证码错误");
            if (s == null) {
                String id = db.nextId();
                db.list("stores").put(s = o("id", id, "accountid", a.optString("id"), "storeLogo", "", "storeUrl", PAGE + "store.html?id=" + id,
                        "weixinNum", "", "themeID", 1, "isShowPhoneNo", 1, "otherContacts", "", "addTime", now()));
                a.put("storeid", id);
            }
            s.put("storeName", r.get("storename").trim());
            a.put("storeMasterType", "0");
            return ok("开店成功");
        });
        add(S + "Store/GetMyProfile", r -> {
            JSONObject a = me(r);
            return Db.ok(pick(a, "email", "passPort", "birthday", "incomeRange", "gender").put("phoneNumber", a.opt("mobile")).put("nickname", a.opt("nickName")));
        });
        add(S + "Store/ModifyProfile", r -> {
            JSONObject a = me(r);
            for (String k : new String[] { "passPort", "gender", "birthday", "incomeRange" }) a.put(k, r.get(k));
            a.put("nickName", r.get("nickname"));
            return ok("修改成功");
        });
        add(S + "App/InitApp", r -> Db.ok(all("appinit").isEmpty() ? "null" : pick(all("appinit").get(0), "IsClear")));
        add(S + "App/UpdateVersion", r -> {
            List<JSONObject> l = sorted(all("versions"), Comparator.comparingInt(v -> v.optInt("versioncode")), false);
            need(!l.isEmpty(), "暂无版本信息");
            JSONObject v = l.get(0);
            return Db.ok(pick(v, "appName", "version", "fileName", "description", "downloadPath", "fileSize")
                    .put("status", r.num("versioncode", 0) >= v.optInt("versioncode") ? 0 : v.optInt("force") == 1 ? 2 : 1));
        });

        // Catalogue
        add(P + "Product/GetBusiness", r -> {
            JSONArray d = new JSONArray(), old = new JSONArray();
            for (JSONObject b : bySort(all("brands"))) {
                JSONArray cs = new JSONArray(), ocs = new JSONArray(), ids = b.optJSONArray("CategoryIds");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject c = one("categories", "Id", ids.optString(i));
                    if (c == null) continue;
                    cs.put(pick(c, "Id", "Name"));
                    ocs.put(o("categoryId", c.get("Id"), "categoryName", c.get("Name"), "categorySortId", c.opt("Sort")));
                }
                d.put(o("BrandId", b.get("Id"), "BrandName", b.get("Name"), "Categorys", cs));
                old.put(o("id", b.get("Id"), "businessName", b.get("Name"), "businessSortId", b.opt("Sort"), "category", ocs));
            }
            return Db.ok(d).put("business", old);
        });
        add(P + "Product/GetCategory", r -> {
            JSONArray d = new JSONArray(), old = new JSONArray();
            for (JSONObject c : cats(r.get("pid").isEmpty() ? "0" : r.get("pid"))) {
                JSONArray ch = new JSONArray(), och = new JSONArray(), br = new JSONArray();
                for (JSONObject s : cats(c.optString("Id"))) {
                    JSONObject p = one("products", "CategoryId", s.optString("Id"));
                    ch.put(pick(s, "Id", "Name", "Pid").put("ImgUrl", p == null ? "" : p.optString("Image_300_300")));
                    och.put(o("subCategoryId", s.get("Id"), "subCategoryName", s.get("Name"), "subCategoryParentId", s.get("Pid"), "subCategorySortId", s.opt("Sort")));
                }
                for (JSONObject b : bySort(all("brands")))
                    if (cats(c.optString("Id")).stream().anyMatch(s -> b.optJSONArray("CategoryIds").toString().contains("\"" + s.optString("Id") + "\"")))
                        br.put(o("BrandId", b.get("Id"), "BrandName", b.get("Name")));
                d.put(pick(c, "Id", "Name", "Pid").put("Childs", ch).put("Brands", br));
                old.put(o("categoryId", c.get("Id"), "categoryName", c.get("Name"), "categoryParentId", c.get("Pid"), "categorySortId", c.opt("Sort"), "subCategory", och));
            }
            return Db.ok(d).put("category", old);
        });
        StubServer.Route byList = r -> {
            String c = r.get("categoryid"), j = r.get("jgid"), b = r.get("brandid");
            List<JSONObject> l = all("products", p -> (c.matches("0?") || inCat(p, c)) && (j.matches("0?") || j.equals(p.optString("JgId")))
                    && (b.matches("0?") || b.equals(p.optString("BrandId"))));
            return list(views(page(sortP(l, r.num("sort", 1), r.get("sequence")), r.num("pageindex", 1), PS), account(r), LIST));
        };
        add(P + "Product/GetProuctByList", byList);
        add(P + "Product/GetRoamProuctByList", byList);
        add(P + "Product/GetRelateProduct", r -> {
            List<JSONObject> l = all("products", p -> r.get("jgid").equals(p.optString("JgId")));
            return list(views(page(sortP(l, r.num("sort", 1), r.get("sequence")), r.num("pageindex", 1), PS), account(r),
                    "id,productName,productImage_300_300,productPrice,rebates,virtual_sell,IsEnableUseECoupon,previewUrl,flage")).put("TotalCount", l.size());
        });
        add(P + "Product/GetProductLibrary", r -> {
            String sid = r.get("storeid"), j = r.get("jgid"), c = r.get("catalogueid"), k = r.get("keywords").trim();
            int s = r.num("sort", 0);
            List<JSONObject> l = all("products", p -> !carried(sid, p.optString("Id")) && (j.matches("0?") || j.equals(p.optString("BrandId")))
                    && (c.matches("0?") || inCat(p, c)) && p.optString("ProductName").contains(k));
            // sort 1 stock, 2 rebate, 3 price, 4 sales; sequence 1 = most first
            l = sortP(l, s == 1 ? 5 : s == 2 ? 4 : s == 3 ? 2 : s == 4 ? 3 : 0, "1".equals(r.get("sequence")) ? "0" : "1");
            return list(views(page(l, r.num("pageindex", 1), 20), account(r), LIST));
        });
        add(P + "Product/SearchWithAllProducts", r -> {
            String k = r.get("keyword").trim().toLowerCase();
            List<JSONObject> l = all("products", p -> !k.isEmpty() && p.optString("ProductName").toLowerCase().contains(k));
            if (l.isEmpty()) return okData("没有找到“" + r.get("keyword").trim() + "”相关的商品", "null");
            return list(views(page(l, r.num("pageIndex", 1), PS), account(r), "id,productName,productPrice,productImage_300_300,IsEnableUseECoupon"));
        });
        add(P + "Integral/GainIntegralList", r -> Db.ok(new JSONArray(sorted(all("integrals"), Comparator.comparingInt(x -> x.optInt("integral")), true))));
        add(P + "Product/GetTodayRecommed", r -> {
            List<JSONObject> l = all("products", p -> p.optInt("IsRecommend") == 1);
            return list(views(page(l, r.num("pageindex", 1), r.num("pagesize", PS)), account(r),
                    "id,productName,productPrice,productImage_300_300,productImage,stock,rebates,url,productDescription,virtual_sell,IsEnableUseECoupon,LinkUrl,flage"))
                    .put("TotalCount", l.size());
        });
        add(P + "Product/GetProductList", r -> {
            String sid = r.get("storeid");
            List<JSONObject> l = all("products", p -> carried(sid, p.optString("Id")));
            return okData("成功", "null").put("product", views(sortP(l, r.num("type", 1), "0"), o("storeid", sid), "id,productName,stock,sales,rebates,productImage,productPrice,Superb,url"));
        });
        add(P + "Product/GetProduct", r -> {
            JSONObject p = product(r.get("productid"));
            need(p != null, "商品不存在");
            return Db.ok(pick(view(p, account(r)), "id", "productName", "productPrice", "productImage", "rebates", "url", "previewUrl", "flage", "storeid"));
        });
        add(P + "Product/GetProductById", r -> {
            JSONObject a = account(r), p = product(r.get("productid"));
            need(p != null, "商品不存在");
            String id = p.optString("Id"), st = r.get("storeid").matches("0?") ? sid(a) : r.get("storeid"), range = p.optString("SellPrice");
            JSONObject d = pick(p, "Id", "ProductName", "MarketPrice", "SellPrice", "PricesComposition", "Rebates", "Stock", "Sales", "VirtualSell",
                    "IsEnableUseECoupon", "ReturnMoney7day", "JgId", "Image_300_300", "Albums", "Gifts", "Skus");
            JSONObject j = db.find("jigou", "id", p.optString("JgId")), b = db.find("brands", "Id", p.optString("BrandId"));
            JSONObject act = db.find("activities", "Id", r.get("activityid")), ai = actItem(act, id);
            boolean can = String.valueOf(p.opt("IsCanBuy")).matches("true|1");
            JSONArray sk = p.optJSONArray("Skus");
            if (ai != null) {
                d.put("SellPrice", ai.opt("SellPrice")).put("Stock", ai.opt("Stock")).put("VirtualSell", ai.opt("VirtualSell"));
                range = ai.optString("SellPrice");
                can = running(act);
            } else if (sk != null && sk.length() > 0) {
                double lo = Double.MAX_VALUE, hi = 0;
                for (int i = 0; i < sk.length(); i++) {
                    lo = Math.min(lo, sk.optJSONObject(i).optDouble("Price"));
                    hi = Math.max(hi, sk.optJSONObject(i).optDouble("Price"));
                }
                range = lo == hi ? money(lo) : money(lo) + "-" + money(hi);
            }
            return Db.ok(d.put("Pricerange", range).put("Superb", p.optInt("Praise")).put("IsAdded", carried(sid(a), id) ? 1 : 0)
                    .put("IsCanBuy", can && d.optInt("Stock") > 0).put("BusinessName", b == null ? "" : b.opt("Name"))
                    .put("BusinessPhone", j == null ? "" : j.opt("phone")).put("JgName", j == null ? "" : j.opt("displayname"))
                    .put("JgPhone", j == null ? "" : j.opt("mobilephone")).put("Url", preview(id, st)).put("PreviewUrl", preview(id, st))
                    .put("storeMasterType", a == null ? "" : a.opt("storeMasterType")));
        });
        add(P + "Jigou/GetProductLogo", r -> {
            JSONObject j = db.find("jigou", "id", r.get("jgid"));
            need(j != null, "店铺不存在");
            return Db.ok(j.optString("BrandLogo"));
        });
        add(P + "Jigou/GrainResellerCount", r -> Db.ok(all("storeproducts", x -> {
            JSONObject p = one("products", "Id", x.optString("productid"));
            return p != null && r.get("jgid").equals(p.optString("JgId"));
        }).stream().map(x -> x.optString("storeid")).distinct().count()));
        add(P + "Jigou/UnfavoriteJigou", r -> {
            int i = favJigou(me(r), r.get("jgid"));
            need(i >= 0, "尚未收藏该店铺");
            db.list("favjigou").remove(i);
            return ok("已取消收藏");
        });
        add(P + "Activity/ShowPromotions", r -> {
            JSONObject ad = db.find("ads", "id", r.get("id"));
            need(ad != null, "活动不存在");
            return Db.ok(pick(ad, "activityName", "activityUrl", "activityImage"));
        });
        add(P + "Activity/GetInformation", r -> {
            JSONObject n = db.find("news", "id", r.get("id"));
            need(n != null, "资讯不存在");
            return Db.ok(pick(n, "title", "url", "effectiveTime", "Images"));
        });
        add(P + "Activity/GetNews", r -> {
            Date now = new Date();
            JSONArray l = new JSONArray();
            for (JSONObject n : sorted(all("news"), Comparator.comparing(x -> x.optString("effectiveTime")), false))
                l.put(pick(n, "title", "effectiveTime", "url", "Images"));
            return Db.ok(o("week", new SimpleDateFormat("EEEE", Locale.CHINA).format(now), "lunarCalendar", lunar(now),
                    "date", new SimpleDateFormat("yyyy-MM-dd").format(now), "informationList", l));
        });
        add(P + "Comment/ReturnCommentsPageListByProductId", r -> {
            JSONArray d = new JSONArray();
            for (JSONObject c : page(sorted(all("comments", c -> r.get("productid").equals(c.optString("productid"))), Comparator.comparing(c -> c.optString("addtime")), false),
                    r.num("pageindex", 1), r.num("pagesize", PS)))
                d.put(pick(c, "username", "userPhotoPath", "userlevelpic", "content", "addtime", "expressscore", "qualityscore", "servicescore", "AttachList"));
            return list(d);
        });
        add(P + "Comment/SubmitJudgeComments", r -> Db.ok(lines(me(r), "12345", r.get("productid")).isEmpty() ? 0 : 1));
        add(P + "Comment/SubmitComments", r -> {
            JSONObject a = me(r);
            List<JSONObject[]> l = lines(a, "4", r.get("productid"));
            need(!l.isEmpty(), "没有可评价的商品");
            need(!r.get("content").trim().isEmpty(), "请输入评价内容");
            JSONArray att = new JSONArray();
            for (String s : r.get("images").split(",")) if (!s.trim().isEmpty()) att.put(o("File_Path", IMG + s.trim()));
            db.list("comments").put(o("id", db.nextId(), "productid", r.get("productid"), "accountid", a.optString("id"),
                    "username", a.optString("nickName").replaceAll("^(.).*", "$1") + "**", "userPhotoPath", a.optString("storeMasterLogoPath"),
                    "userlevelpic", IMG + "upload/level/" + a.optString("levelNo") + ".png", "content", r.get("content").trim(), "addtime", now(),
                    "expressscore", r.num("speed", 5), "qualityscore", r.num("quality", 5), "servicescore", r.num("attitude", 5), "AttachList", att,
                    "orderNo", l.get(0)[0].optString("orderNo")));
            l.get(0)[1].put("commented", 1);
            return ok("评价成功");
        });
        add(P + "Coupon/GrainCard", r -> {
            JSONObject a = me(r);
            List<String> ids = Arrays.asList(r.get("productids").split("\\D+"));
            JSONArray d = new JSONArray();
            for (JSONObject c : all("couponcards", c -> a.optString("id").equals(c.optString("accountid")) && now().compareTo(c.optString("endTime")) <= 0)) {
                JSONArray ps = c.optJSONArray("productids");
                boolean fit = ps == null || ps.length() == 0 || r.get("productids").isEmpty();
                for (int i = 0; !fit && i < ps.length(); i++) fit = ids.contains(ps.optString(i));
                if (fit) d.put(pick(c, "amount", "beginTime", "endTime", "Description", "couponCode"));
            }
            return list(d);
        });

        // My shop, seller orders, sales, customers, profit
        add(S + "Store/GetStore", r -> {
            JSONObject s = store(me(r));
            need(s != null, "您还没有店铺");
            JSONObject d = new JSONObject(s.toString());
            d.remove("accountid");
            return Db.ok(d).put("store", new JSONArray().put(d));
        });
        add(S + "Store/GetStoreTheme", r -> Db.ok(db.list("themes")));
        add(S + "Store/GetStoreProductList", r -> {
            JSONObject a = me(r);
            String c = r.get("categoryid"), k = r.get("keywords").trim();
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject x : all("storeproducts", x -> sid(a).equals(x.optString("storeid")))) {
                JSONObject p = product(x.optString("productid"));
                if (p != null && p.optString("ProductName").contains(k) && (c.matches("0?") || inCat(p, c)))
                    l.add(new JSONObject(p.toString()).put("AddTime", x.optString("addtime")));
            }
            int s = r.num("sort", 1);
            JSONArray d = views(page(sortP(l, s == 2 ? 3 : s == 3 ? 5 : s == 7 ? 2 : s == 8 ? 4 : s, r.get("sequence")), r.num("pageindex", 1), PS), a,
                    "id,productName,productPrice,rebates,stock,Superb,url,LinkUrl,productImage_300_300,productImage,productDescription,IsEnableUseECoupon");
            return (d.length() == 0 ? ok("暂无数据") : list(d)).put("product", d);
        });
        add(P + "Product/GetProductCategory", r -> {
            String sid = sid(me(r));
            JSONArray d = new JSONArray();
            for (JSONObject c : all("categories", c -> one("products", p -> c.optString("Id").equals(p.optString("CategoryId")) && carried(sid, p.optString("Id"))) != null))
                d.put(o("categoryId", c.get("Id"), "categoryName", c.get("Name")));
            return okData("成功", "null").put("category", d);
        });
        add(O + "Order/GetOrderList", r -> {
            String t = r.get("ordertype");
            JSONArray d = new JSONArray();
            for (JSONObject x : page(sorted(sold(sid(me(r)), t.matches("0?") ? "123456" : t), Comparator.comparing(x -> x.optString("addtime")), false),
                    r.num("pageindex", 1), r.num("pagesize", 20))) {
                JSONObject f = x.getJSONArray("products").getJSONObject(0);
                d.put(pick(x, "orderNo", "addtime", "consignee", "phoneNumber", "deliveryAddress").put("id", all("orders").indexOf(x) + 1)
                        .put("product", f.opt("productName")).put("productPrice", f.opt("productPrice")).put("quantity", f.opt("quantity"))
                        .put("productImage", f.opt("productImage")).put("payurl", PAGE + "pay/hebao.html?payorderno=" + x.optString("payOrderNo"))
                        .put("orderStatusUrl", PAGE + "order.html?orderno=" + x.optString("orderNo")));
            }
            return list(d);
        });
        add(O + "Order/GetOrder", r -> {
            JSONObject x = myOrder(r, true);
            JSONArray pl = new JSONArray(), ps = x.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++)
                pl.put(pick(ps.getJSONObject(i), "productName", "productPrice", "quantity", "productImage")
                        .put("previewUrl", preview(ps.getJSONObject(i).optString("productId"), x.optString("storeid"))));
            return Db.ok(pick(x, "orderNo", "paymentTime", "totalPrice", "shippingRates", "ordersOffers", "profit").put("orderedTime", x.opt("addtime"))
                    .put("integral", (int) x.optDouble("RealAmount", 0)).put("orderDescription", STATUS[x.optInt("status")])
                    .put("orderStatusUrl", PAGE + "order.html?orderno=" + x.optString("orderNo"))
                    .put("customer", pick(x, "consignee", "phoneNumber", "buyerRemark", "deliveryAddress")).put("productList", pl));
        });
        add(S + "Store/GetSalesOrder", r -> {
            String day = r.get("day").length() >= 10 ? r.get("day").substring(0, 10) : now().substring(0, 10);
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject s : all("stores")) {
                List<JSONObject> os = sold(s.optString("id"), "234");
                os.removeIf(x -> !x.optString("addtime").startsWith(day));
                if (!os.isEmpty()) l.add(o("storeName", s.opt("storeName"), "storeId", s.opt("id"), "storeurl", s.opt("storeUrl"),
                        "sales", money(sum(os, "totalPrice")), "moneyCount", String.valueOf(os.size())));
            }
            JSONArray d = new JSONArray();
            for (JSONObject x : page(sorted(l, Comparator.comparingDouble(x -> x.optDouble("sales")), false), 1, 100)) d.put(x.put("salesorder", d.length() + 1));
            return Db.ok(o("countOrderList", d));
        });
        add(S + "Store/GetCustomerList", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (Map.Entry<String, JSONObject> e : customers(me(r), "").entrySet())
                l.add(pick(e.getValue(), "consignee", "phoneNumber", "deliveryAddress").put("id", Integer.parseInt(e.getKey())));
            return list(new JSONArray(page(l, r.num("pageindex", 1), PS))).put("TotalCount", l.size());
        });
        add(S + "Store/GetCustomer", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>(customers(me(r), r.get("customerid")).values());
            need(!l.isEmpty(), "客户不存在");
            return Db.ok(pick(l.get(l.size() - 1), "consignee", "phoneNumber", "deliveryAddress", "buyerRemark")
                    .put("totalBuyAmount", String.valueOf(l.size())).put("totalBuyMoney", money(sum(l, "RealAmount"))));
        });
        add(S + "Store/GetRebate", r -> {
            JSONObject s = db.find("stores", "id", r.get("storeid"));
            need(s != null, "店铺不存在");
            List<JSONObject> l = sold(s.optString("id"), "234"), m = new ArrayList<JSONObject>(l);
            m.removeIf(x -> !x.optString("addtime").startsWith(now().substring(0, 7)));
            return Db.ok(o("sumProfit", money(sum(l, "profit")), "thisMonthProfit", money(sum(m, "profit"))));
        });
        add(S + "Store/MyProfit", r -> {
            JSONObject a = me(r);
            return Db.ok(pick(a, "bankaccount", "bankname", "masterName", "bank_province", "bank_city", "bank_area")
                    .put("salesTotalRebate", money(rebates(a)[0])).put("availableTotalRebate", money(rebates(a)[1])).put("monthSummary", months(a)));
        });
        add(S + "Store/GetProfitDetails", r -> {
            Map<JSONObject, String> st = profitStates(me(r));
            JSONArray d = new JSONArray();
            for (JSONObject x : page(sorted(all("orders", x -> st.containsKey(x) && x.optString("addtime").startsWith(r.get("month"))),
                    Comparator.comparing(x -> x.optString("addtime")), false), r.num("pageindex", 1), PS)) {
                String desc = "";
                for (int i = 0; i < x.getJSONArray("products").length(); i++) desc += (i > 0 ? "、" : "") + x.getJSONArray("products").getJSONObject(i).optString("productName");
                d.put(o("profit", x.opt("profit"), "order_no", x.opt("orderNo"), "order_id", String.valueOf(all("orders").indexOf(x) + 1),
                        "description", desc, "addTime", x.opt("addtime"), "status", st.get(x)));
            }
            return list(d);
        });
        add(S + "Store/GrainTransRecord", r -> {
            Map<JSONObject, String> st = profitStates(me(r));
            JSONArray d = new JSONArray();
            for (JSONObject x : page(all("orders", x -> "2".equals(st.get(x))), r.num("pageindex", 1), PS))
                d.put(o("Trans_Time", x.opt("paymentTime"), "Business_Orderno", x.opt("orderNo"), "Trans_Amount", x.opt("profit")));
            return list(d);
        });
        add(S + "Store/WithdrawCash", r -> {
            JSONObject a = me(r);
            double v = rebates(a)[1];
            need(!a.optString("bankaccount").isEmpty(), "请先绑定银行卡");
            need(v >= 0.005, "没有可提现的收益");
            db.list("withdrawals").put(o("id", db.nextId(), "accountid", a.optString("id"), "amount", money(v), "addtime", now()));
            return ok("提现申请已提交");
        });

        // Hedou wallet
        add(S + "Hedou/GetCurrentBalance", r -> {
            JSONObject a = me(r);
            if (hedou(a) == null) throw new Fail("1004", "您还没有开通和豆账户");
            double b = 0;
            for (JSONObject h : all("hedourecords", h -> a.optString("id").equals(h.optString("accountid"))))
                b += "2".equals(h.optString("type")) ? -h.optDouble("Trans_Money", 0) : "1".equals(h.optString("paid")) ? h.optDouble("Trans_Money", 0) : 0;
            return Db.ok(money(b));
        });
        StubServer.Route records = r -> {
            JSONObject a = me(r);
            JSONArray d = new JSONArray();
            for (JSONObject h : page(sorted(all("hedourecords", h -> a.optString("id").equals(h.optString("accountid")) && r.get("type").equals(h.optString("type"))
                    && !"0".equals(h.optString("paid"))), Comparator.comparing(h -> h.optString("Create_time")), false), r.num("pageindex", 1), r.num("pagesize", PS)))
                d.put(pick(h, "Transaction_Id", "Create_time", "Trans_Money"));
            return list(d);
        };
        add(S + "Hedou/GetConsumptionRecords", records);
        add(S + "Hedou/GetRechargeRecords", records);
        add(S + "Hedou/GetRechargeTypeInfo", r -> Db.ok(db.list("rechargetypes")));
        add(S + "Hedou/ResetPayPassword", r -> {
            JSONObject h = hedou(me(r));
            if (h == null) throw new Fail("1004", "您还没有开通和豆账户");
            need(r.get("newpassword").length() >= 6, "支付密码至少6位");
            h.put("paypassword", r.get("newpassword"));
            return ok("支付密码重置成功");
        });

        // Buyer: cart quantities, default address, order details, pay results
        add(O + "Cart/ModifyProductNum", r -> {
            JSONObject a = me(r), c = cartLine(a, r);
            setNum(c, c.optInt("goodsnum") + ("minus".equals(r.get("type")) ? -1 : 1));
            return Db.ok(cart(a));
        });
        add(O + "Cart/SetProductNum", r -> {
            setNum(cartLine(me(r), r), r.num("num", 0));
            return ok("修改成功");
        });
        add(O + "Address/SettingDefaultBook", r -> {
            JSONObject a = me(r);
            List<JSONObject> l = all("addresses", x -> a.optString("id").equals(x.optString("accountid")));
            need(l.stream().anyMatch(x -> r.get("consignee_id").equals(x.optString("consignee_id"))), "地址不存在");
            for (JSONObject x : l) x.put("isdefult", r.get("consignee_id").equals(x.optString("consignee_id")) ? "1" : "0");
            return ok("设置成功");
        });
        add(O + "Address/ReportDebug", r -> {
            db.list("debugreports").put(o("bookinfoid", r.get("bookinfoid"), "ret", r.get("ret")));
            return ok("成功");
        });
        add(O + "Order/OrderInfo", r -> {
            JSONObject x = myOrder(r, true);
            JSONArray pl = new JSONArray(), ps = x.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject l = ps.getJSONObject(i), p = product(l.optString("productId"));
                pl.put(pick(l, "specs", "productName", "productPrice", "quantity").put("id", l.opt("productId")).put("productImage_300_300", l.opt("productImage"))
                        .put("previewUrl", preview(l.optString("productId"), x.optString("storeid"))).put("IsEnableUseECoupon", p == null ? 0 : p.optInt("IsEnableUseECoupon"))
                        .put("orderNo", x.opt("orderNo")).put("phoneNumber", x.opt("phoneNumber"))
                        .put("isCanJudge", x.optInt("status") == 4 && l.optInt("commented") == 0 ? 1 : 0).put("isCanShow", l.optInt("commented")));
            }
            return Db.ok(pick(x, "orderStatusName", "orderNo", "paymentTime", "ordersOffers", "card_purchase_amount", "totalPrice", "shippingRates", "RealAmount",
                    "totalCoupon", "DeliveryName").put("orderedTime", x.opt("addtime")).put("customer", pick(x, "buyerRemark", "consignee", "deliveryAddress")).put("productList", pl));
        });
        add(O + "Pay/HebaoPayCallBack", r -> {
            List<JSONObject> l = all("orders", x -> !r.get("payorderno").isEmpty() && r.get("payorderno").equals(x.optString("payOrderNo")));
            need(!l.isEmpty(), "订单不存在");
            return Db.ok(l.stream().allMatch(x -> "2345".contains(x.optString("status"))) ? 1 : l.stream().anyMatch(x -> x.optInt("status") == 6) ? 2 : 0);
        });
        add(O + "Pay/PayCallBack", r -> {
            db.list("paycallbacks").put(new JSONObject(new JSONObject(r.p), "payorderno,orderno,status,payamount,payment,paytime,tn,remark,message".split(",")));
            if ("1".equals(r.get("status")))
                for (JSONObject x : all("orders", x -> x.optInt("status") == 1 && !(r.get("payorderno") + r.get("orderno")).isEmpty()
                        && (r.get("payorderno").equals(x.optString("payOrderNo")) || r.get("orderno").equals(x.optString("orderNo")))))
                    x.put("status", 2).put("orderStatusName", STATUS[2]).put("paymentTime", r.get("paytime").isEmpty() ? now() : r.get("paytime"))
                            .put("payment", r.num("payment", x.optInt("payment")));
            return ok("成功");
        });
    }

    static JSONObject code(String phone, String code) throws Exception {
        need(codeOk(phone, code), "验证码错误");
        return ok("验证成功");
    }

    static JSONObject list(JSONArray d) throws Exception { return Db.reply("1000", d.length() == 0 ? "暂无数据" : "成功", d); }

    static String dec(String s) throws Exception { return new String(Base64.getMimeDecoder().decode(s), "UTF-8"); }

    static List<JSONObject> all(String coll) {
        JSONArray x = db.root.optJSONArray(coll);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; x != null && i < x.length(); i++) l.add(x.optJSONObject(i));
        return l;
    }

    static List<JSONObject> all(String coll, Predicate<JSONObject> f) {
        List<JSONObject> l = all(coll);
        l.removeIf(f.negate());
        return l;
    }

    static JSONObject one(String coll, Predicate<JSONObject> f) {
        List<JSONObject> l = all(coll, f);
        return l.isEmpty() ? null : l.get(0);
    }

    static JSONObject one(String coll, String k, String v) { return one(coll, x -> v.equals(x.optString(k))); }

    static <T> List<T> sorted(List<T> l, Comparator<T> c, boolean asc) {
        l.sort(asc ? c : c.reversed());
        return l;
    }

    static List<JSONObject> bySort(List<JSONObject> l) { return sorted(l, Comparator.comparingInt(x -> x.optInt("Sort")), true); }

    static <T> List<T> page(List<T> l, int page, int size) {
        int n = Math.max(size, 1), from = Math.min(l.size(), (Math.max(page, 1) - 1) * n);
        return new ArrayList<T>(l.subList(from, Math.min(l.size(), from + n)));
    }

    static double sum(List<JSONObject> l, String k) { return l.stream().mapToDouble(x -> x.optDouble(k, 0)).sum(); }

    static String sid(JSONObject a) { return a == null ? "" : a.optString("storeid"); }

    static JSONObject store(JSONObject a) { return sid(a).isEmpty() ? null : one("stores", "id", sid(a)); }

    static boolean carried(String sid, String pid) {
        return !sid.isEmpty() && one("storeproducts", x -> sid.equals(x.optString("storeid")) && pid.equals(x.optString("productid"))) != null;
    }

    static boolean inCat(JSONObject p, String c) {
        JSONObject k = one("categories", "Id", p.optString("CategoryId"));
        return c.equals(p.optString("CategoryId")) || k != null && c.equals(k.optString("Pid"));
    }

    static List<JSONObject> cats(String pid) { return bySort(all("categories", c -> pid.equals(c.optString("Pid")))); }

    static String preview(String pid, String sid) { return PAGE + "product.html?id=" + pid + "&storeid=" + sid; }

    /** Library sort codes: 2 price, 3 sales, 4 rebate, 5 stock, 6 time, else as stored; sequence "1" ascending. */
    static List<JSONObject> sortP(List<JSONObject> l, int sort, String seq) {
        String k = sort == 2 ? "SellPrice" : sort == 3 ? "Sales" : sort == 4 ? "Rebates" : sort == 5 ? "Stock" : null;
        if (sort == 6) return sorted(l, Comparator.comparing(p -> p.optString("AddTime")), "1".equals(seq));
        return k == null ? l : sorted(l, Comparator.comparingDouble(p -> p.optDouble(k, 0)), "1".equals(seq));
    }

    static JSONObject view(JSONObject p, JSONObject a) throws Exception {
        String id = p.optString("Id"), url = preview(id, sid(a));
        return o("id", id, "productName", p.opt("ProductName"), "productPrice", p.opt("SellPrice"), "productImage", p.opt("Image_300_300"),
                "productImage_300_300", p.opt("Image_300_300"), "rebates", p.opt("Rebates"), "stock", p.opt("Stock"), "sales", p.opt("Sales"),
                "virtual_sell", p.opt("VirtualSell"), "Superb", p.optInt("Praise"), "IsEnableUseECoupon", p.opt("IsEnableUseECoupon"),
                "productDescription", p.opt("Description"), "url", url, "previewUrl", url, "LinkUrl", "", "storeid", sid(a), "flage", carried(sid(a), id) ? 1 : 0);
    }

    static JSONArray views(List<JSONObject> ps, JSONObject a, String keys) throws Exception {
        JSONArray d = new JSONArray();
        for (JSONObject p : ps) d.put(pick(view(p, a), keys.split(",")));
        return d;
    }

    /** Profit of the account's shop's paid orders by month, newest first: [{month yyyy-MM, monthProfit}]. */
    static JSONArray months(JSONObject a) throws Exception {
        Map<String, Double> ms = new TreeMap<String, Double>(Comparator.reverseOrder());
        for (JSONObject x : sold(sid(a), "234")) ms.merge(x.optString("addtime").substring(0, 7), x.optDouble("profit", 0), Double::sum);
        JSONArray m = new JSONArray();
        for (Map.Entry<String, Double> e : ms.entrySet()) m.put(o("month", e.getKey(), "monthProfit", money(e.getValue())));
        return m;
    }

    /** Login reply: the account's shop (id "" when none) with the owner's fields, the token, the shop's sales rank and monthly profit. */
    static JSONObject login(JSONObject a, String token) throws Exception {
        JSONObject s = store(a), d = s == null ? o("id", "") : new JSONObject(s.toString());
        d.remove("accountid");
        if (s != null) d.put("themeId", s.opt("themeID")).put("operatingTime", s.optString("operatingTime"));
        for (String k : "storeMasterId,jpushid,jpushgroupid,nickName,levelNo,storeMasterLogoPath,storeMasterType".split(",")) d.put(k, a.opt(k));
        List<JSONObject> ss = sorted(all("stores"), Comparator.comparingDouble(x -> sum(sold(x.optString("id"), "234"), "totalPrice")), false);
        int rank = s == null ? 0 : ss.indexOf(s) + 1, n = ss.size();
        return d.put("myOrder", String.valueOf(rank)).put("storesNumber", String.valueOf(n))
                .put("myorderrate", String.format(Locale.ROOT, "%.2f%%", rank == 0 ? 0 : 100.0 * (n - rank + 1) / n)).put("token", token)
                .put("monthSummary", months(a));
    }

    /** A new account from a registration form (mobile, verifycode, password, repassword); no shop yet. */
    static JSONObject newAccount(StubServer.Request r) throws Exception {
        String m = r.get("mobile"), id = db.nextId();
        need(!r.get("password").isEmpty() && r.get("password").equals(r.get("repassword")), "两次输入的密码不一致");
        need(one("accounts", "mobile", m) == null, "该手机号已注册");
        need(codeOk(m, r.get("verifycode")), "验证码错误");
        JSONObject a = o("id", id, "storeMasterId", id, "mobile", m, "password", r.get("password"), "nickName", m, "gender", "0", "levelNo", "1",
                "jpushid", "jp" + id, "storeMasterType", "1", "invitecode", String.format("%06d", RND.nextInt(1000000)), "registerTime", now());
        for (String k : "email,passPort,birthday,incomeRange,storeMasterLogoPath,jpushgroupid,storeid,masterName,bankaccount,bankname,bank_province,bank_city,bank_area".split(","))
            a.put(k, "");
        db.list("accounts").put(a);
        return a;
    }

    static List<JSONObject> sold(String sid, String states) {
        return all("orders", x -> !sid.isEmpty() && sid.equals(x.optString("storeid")) && states.contains(x.optString("status")));
    }

    /** Paid orders of my shop (of one buyer, or of all when buyer is ""), oldest first, by buyer account id: the latest one kept. */
    static Map<String, JSONObject> customers(JSONObject a, String buyer) {
        Map<String, JSONObject> m = new LinkedHashMap<String, JSONObject>();
        for (JSONObject x : sorted(sold(sid(a), "2345"), Comparator.comparing(x -> x.optString("addtime")), true))
            if (buyer.isEmpty()) m.put(x.optString("accountid"), x);
            else if (buyer.equals(x.optString("accountid"))) m.put(x.optString("orderNo"), x);
        return m;
    }

    /** Profit state of each sold order: 1 not final yet, 2 withdrawable, 3 withdrawn (oldest completed orders used up first). */
    static Map<JSONObject, String> profitStates(JSONObject a) throws Exception {
        Map<JSONObject, String> m = new LinkedHashMap<JSONObject, String>();
        double left = sum(sold(sid(a), "4"), "profit") - rebates(a)[1];
        for (JSONObject x : sorted(sold(sid(a), "234"), Comparator.comparing(x -> x.optString("addtime")), true)) {
            double p = x.optDouble("profit", 0);
            boolean used = x.optInt("status") == 4 && left >= p - 0.005;
            left = used ? left - p : x.optInt("status") == 4 ? 0 : left;
            m.put(x, x.optInt("status") != 4 ? "1" : used ? "3" : "2");
        }
        return m;
    }

    /** The buyer's not yet reviewed order lines {order, line} of a product, in orders of the given states. */
    static List<JSONObject[]> lines(JSONObject a, String states, String pid) throws Exception {
        List<JSONObject[]> l = new ArrayList<JSONObject[]>();
        for (JSONObject x : all("orders", x -> a.optString("id").equals(x.optString("accountid")) && states.contains(x.optString("status")))) {
            JSONArray ps = x.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++)
                if (pid.equals(ps.getJSONObject(i).optString("productId")) && ps.getJSONObject(i).optInt("commented") == 0) l.add(new JSONObject[] { x, ps.getJSONObject(i) });
        }
        return l;
    }

    static JSONObject cartLine(JSONObject a, StubServer.Request r) throws Exception {
        JSONObject c = one("cart", x -> a.optString("id").equals(x.optString("accountid")) && r.get("productid").equals(x.optString("goodsid"))
                && "1".equals(x.optString("type")) && (r.get("skuid").isEmpty() || r.get("skuid").equals(x.optString("skuid"))));
        need(c != null, "购物车中没有该商品");
        return c;
    }

    /** Sets a cart line's quantity, and its gifts' and accessories', within 1..stock. */
    static void setNum(JSONObject c, int n) throws Exception {
        JSONObject p = product(c.optString("goodsid"));
        need(n >= 1, "数量不能小于1");
        need(p != null && n <= stock(p, c.optString("skuid")), "库存不足");
        for (JSONObject g : all("cart", g -> c.optString("id").equals(g.optString("parentid")))) g.put("goodsnum", n);
        c.put("goodsnum", n);
    }

    static String lunar(Date d) {
        ChineseCalendar c = new ChineseCalendar(d);
        int m = c.get(ChineseCalendar.MONTH), day = c.get(ChineseCalendar.DAY_OF_MONTH);
        String n = "一二三四五六七八九十";
        return "农历" + (c.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "") + "正二三四五六七八九十冬腊".charAt(m) + "月"
                + (day % 10 == 0 ? "初二三".charAt(day / 10 - 1) + "十" : "初十廿".charAt((day - 1) / 10) + "" + n.charAt((day - 1) % 10));
    }
}
