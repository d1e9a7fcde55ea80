/*
 * Answers the account, login, pay and unlock paths in PATHS and leaves any other path to another
 * handler by returning null. handle copies the request params and, when no access_token param is
 * sent, takes the first Access-Token header value in its place. answer then picks the branch by
 * path and builds a JSON object, which is sent as a 200 JSON reply. answer is synchronized, so the
 * account, token, QR key and order maps change under one request at a time. QR login needs a fixed
 * order: loginUrl stores a fresh key with no token, qrConfirm with a matching email and password
 * attaches a new token, and checkLogin answers "waiting" until then and gives the login only once,
 * because it removes the key. The paths up to payments/page answer anyone; every later one except
 * serviceInformation and loadShortUrl needs a token held in tokens, and each pay url that is built
 * records a new order with status "0", its owner and its item.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in, profile, VIP, pay and unlock servers (account and pay host, the
 * thirdparty user/pay API, the video unlock API). Accounts registered here can log in and out;
 * no profile ever has a paid service (every expiry is 0), a catalogue video that is not VIP plays,
 * every unlock check of a VIP one answers locked and every order stays unpaid. The services and
 * pay items come from standin/account.json.
 *
 * A login QR is confirmed the way a phone would: a GET of the QR url with the account's email
 * and password added (confirmQrUrl builds it).
 */
public class AccountHandler implements Handler {
    private static final List<String> PATHS = Arrays.asList(
            "/api/users/loginUrl", "/api/users/qrConfirm", "/api/users/checkLogin", "/api/users/login",
            "/api/users/register", "/api/users/changePassword", "/api/users/validate", "/api/users/profile",
            "/api/users/serviceInformation", "/api/payments/products", "/api/payments/trade",
            "/api/payments/checkOrder", "/api/payments/page", "/api/tvpaypage/index", "/api/extra/loadShortUrl",
            "/api/video/checkStatus", "/api/tv/status", "/api/users/purchaseHistories");

    private static class Account {
        int id;
        String email, nickname, password;
    }

    private final JSONObject catalogue;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    /** search key → token, null until a phone confirms it. */
    private final Map<String, String> qrKeys = new HashMap<String, String>();
    /** check code → order status; nothing ever sets "1". */
    private final Map<String, String> orders = new HashMap<String, String>();
    /** check code → the account that made the order and what it is for. */
    private final Map<String, Account> orderOwners = new HashMap<String, Account>();
    private final Map<String, String> orderItems = new HashMap<String, String>();
    private int nextId = 1000;

    public AccountHandler() {
        try {
            catalogue = new JSONObject(read(AccountHandler.class.getResourceAsStream("/standin/account.json")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("standin/account.json", e);
        }
    }

    /** The QR url with the credentials a phone signed in as this account would send. */
    public static String confirmQrUrl(String qrUrl, String email, String password) {
        return qrUrl + "&email=" + encode(email) + "&password=" + encode(password);
    }

    @Override
    public Reply handle(Request request, Catalogue catalogue) {
        if (!PATHS.contains(request.path)) {
            return null;
        }
        Map<String, String> p = new HashMap<String, String>(request.params);
        List<String> token = request.headers.get("Access-Token");
        if (!p.containsKey("access_token") && token != null && !token.isEmpty()) {
            p.put("access_token", token.get(0));
        }
        try {
            return Reply.text(200, "application/json; charset=utf-8", answer(request.path, p, request.base, catalogue).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONObject answer(String path, Map<String, String> p, String base, Catalogue videos) throws JSONException {
        Account user = tokens.get(p.get("access_token"));
        if (path.equals("/api/users/loginUrl")) {
            String key = UUID.randomUUID().toString();
            qrKeys.put(key, null);
            return ok().put("url", base + "/api/users/qrConfirm?search_key=" + key).put("search_key", key);
        } else if (path.equals("/api/users/qrConfirm")) {
            Account a = accounts.get(p.get("email"));
            if (!qrKeys.containsKey(p.get("search_key")) || a == null || !a.password.equals(p.get("password"))) {
                return error("wrong account or password");
            }
            qrKeys.put(p.get("search_key"), newToken(a));
            return ok();
        } else if (path.equals("/api/users/checkLogin")) {
            String token = qrKeys.get(p.get("search_key"));
            if (token == null) {
                return new JSONObject().put("status", "waiting");
            }
            qrKeys.remove(p.get("search_key"));
            return login(tokens.get(token), token);
        } else if (path.equals("/api/users/login")) {
            Account a = accounts.get(p.get("email"));
            if (a == null || !a.password.equals(p.get("password"))) {
                return error("wrong account or password");
            }
            return login(a, newToken(a));
        } else if (path.equals("/api/users/register")) {
            String email = p.get("email");
            if (isEmpty(email) || isEmpty(p.get("password")) || isEmpty(p.get("nickname"))) {
                return error("email, nickname and password are required");
            }
            if (accounts.containsKey(email)) {
                return error("this account already exists");
            }
            Account a = new Account();
            a.id = nextId++;
            a.email = email;
            a.nickname = p.get("nickname");
            a.password = p.get("password");
            accounts.put(email, a);
            return login(a, newToken(a));
        } else if (path.equals("/api/users/changePassword")) {
            if (user == null || !user.password.equals(p.get("old_password")) || isEmpty(p.get("new_password"))) {
                return error("wrong password");
            }
            user.password = p.get("new_password");
            return ok();
        } else if (path.equals("/api/users/validate")) {
            // The account-authorization service refuses every token.
            return error("authorization refused");
        } else if (path.equals("/api/video/checkStatus") || path.equals("/api/tv/status")) {
            com.alibaba.fastjson.JSONObject video = videos.byId("videos",
                    isEmpty(p.get("video_id")) ? -1 : Integer.parseInt(p.get("video_id")));
            if (video == null) {
                return error("no video");
            }
            boolean vip = video.getBooleanValue("is_vip_movie");
            if (path.equals("/api/tv/status")) {
                // Each episode: 1 free, 2 locked (a VIP video, never paid).
                return ok().put("data", statuses(video, vip ? 2 : 1));
            } else if (!vip) {
                return ok().put("data", new JSONObject().put("status", true));
            }
            return ok().put("data", new JSONObject().put("status", false).put("url", payUrl(base, user, "vip"))
                    .put("service_type", "vip").put("try_see", catalogue.getInt("trial_seconds")));
        } else if (path.equals("/api/payments/page")) {
            return ok().put("data", new JSONObject().put("status", orders.containsKey(p.get("check_code")) ? "unpaid" : "unknown"));
        }
        if (user == null && !path.equals("/api/users/serviceInformation") && !path.equals("/api/extra/loadShortUrl")) {
            return error("please log in");
        }
        if (path.equals("/api/users/profile")) {
            JSONObject data = new JSONObject().put("id", String.valueOf(user.id)).put("nickname", user.nickname)
                    .put("image_url", base + "/images/avatar.png").put("qxcoin_balance", "0").put("url", "");
            for (String s : new String[]{"vip", "cibn", "cstv", "ugirls", "jp_videos", "bangtv", "live"}) {
                data.put(s + "_expire_time", 0);
            }
            return ok().put("data", data);
        } else if (path.equals("/api/users/serviceInformation")) {
            JSONArray list = new JSONArray();
            JSONArray services = catalogue.getJSONArray("services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject s = services.getJSONObject(i);
                list.put(new JSONObject().put("name", s.getString("name")).put("end_time", 0)
                        .put("url", payUrl(base, user, s.getString("type")))
                        .put("description", s.getJSONArray("description")).put("sub_desc", s.getString("sub_desc"))
                        .put("background_image_url", base + "/images/vip_" + s.getString("type") + ".png")
                        .put("background_image_url_bought", base + "/images/vip_" + s.getString("type") + "_bought.png"));
            }
            return ok().put("data", list);
        } else if (path.equals("/api/payments/products")) {
            JSONArray list = new JSONArray();
            JSONArray items = catalogue.getJSONArray("pay_items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                int coins = (int) Math.round(Double.parseDouble(it.getString("price")) * 100);
                list.put(new JSONObject().put("id", i + 1).put("name", it.getString("name")).put("is_single", "1")
                        .put("qxcoin", coins).put("activity_qxcoin", coins).put("product_name", it.getString("name"))
                        .put("price", it.getString("price")).put("activity_price", it.getString("price"))
                        .put("currency", it.getString("currency")).put("need_vip", "0").put("support_card", "0")
                        .put("extra_data", ""));
            }
            return ok().put("data", list);
        } else if (path.equals("/api/payments/trade")) {
            return ok().put("data", new JSONObject().put("url", payUrl(base, user, p.get("product_name"))));
        } else if (path.equals("/api/payments/checkOrder")) {
            String status = orders.get(p.get("check_code"));
            return ok().put("order_status", status == null ? "-1" : status);
        } else if (path.equals("/api/tvpaypage/index")) {
            String type = isEmpty(p.get("service_type")) ? "vip" : p.get("service_type");
            JSONArray list = new JSONArray();
            JSONArray items = catalogue.getJSONArray("pay_items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                list.put(new JSONObject().put("name", it.getString("name"))
                        .put("click_url", payUrl(base, user, type + "/" + it.getInt("months")))
                        .put("price", it.getString("price")).put("currency", it.getString("currency"))
                        .put("original_price", it.getString("original_price")).put("superscript_url", "")
                        .put("discount_info", "").put("discount_image", "").put("prompt", ""));
            }
            return ok().put("data", new JSONObject().put("url", payUrl(base, user, type)).put("title_img", "")
                    .put("info", type).put("items", list));
        } else if (path.equals("/api/users/purchaseHistories")) {
            // What the account bought: its paid orders, 10 a page. No order is ever paid.
            JSONArray bought = new JSONArray();
            for (Map.Entry<String, String> order : orders.entrySet()) {
                if ("1".equals(order.getValue()) && orderOwners.get(order.getKey()) == user) {
                    bought.put(new JSONObject().put("product_name", orderItems.get(order.getKey())));
                }
            }
            int page = isEmpty(p.get("page")) ? 0 : Integer.parseInt(p.get("page"));
            JSONArray list = new JSONArray();
            for (int i = page * 10; i < bought.length() && i < page * 10 + 10; i++) {
                list.put(bought.get(i));
            }
            return ok().put("total_count", bought.length()).put("data", list);
        } else if (path.equals("/api/extra/loadShortUrl")) {
            JSONObject first = catalogue.getJSONArray("pay_items").getJSONObject(0);
            String type = isEmpty(p.get("service_type")) ? "vip" : p.get("service_type");
            return ok().put("data", new JSONObject().put("url", payUrl(base, user, type))
                    .put("amount", first.getString("price") + " " + first.getString("currency"))
                    .put("desc", type).put("image_url", ""));
        }
        return error("unknown path " + path);
    }

    /** A new unpaid order for this user (null: not logged in); the url is the text of its pay QR code. */
    private String payUrl(String base, Account user, String what) {
        String code = UUID.randomUUID().toString();
        orders.put(code, "0");
        orderOwners.put(code, user);
        orderItems.put(code, what);
        return base + "/api/payments/page?check_code=" + code + "&user=" + (user == null ? 0 : user.id)
                + "&item=" + encode(what);
    }

    /** One unlock status for each of the video's episodes. */
    private static JSONArray statuses(com.alibaba.fastjson.JSONObject video, int status) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < video.getJSONArray("episodes").size(); i++) {
            list.put(new JSONObject().put("unlock_status", status));
        }
        return list;
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return token;
    }

    private static JSONObject login(Account a, String token) throws JSONException {
        return ok().put("access_token", token).put("data", new JSONObject().put("id", String.valueOf(a.id)));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
