/*
 * Sends each account and pay call to the server asynchronously and keeps no state. Every public
 * method builds a GET or POST through the get and post helpers, adds its parameters with addQuery,
 * and passes the request to WebRequests.fetchAsync with its reply class. Nothing is returned;
 * results reach only the callback. The calls are independent, except that checkLoginStatus needs
 * the search key from a requestLoginUrl reply.
 */
package com.sysato.tv.tvsdk.truecolor.api;

import android.content.Context;

import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.modules.ApiChangePassword;
import com.sysato.tv.tvsdk.truecolor.modules.ApiCheckDataReset;
import com.sysato.tv.tvsdk.truecolor.modules.ApiLoginUrlReset;
import com.sysato.tv.tvsdk.truecolor.modules.ApiPayInfo;
import com.sysato.tv.tvsdk.truecolor.modules.ApiPaymentProducts;
import com.sysato.tv.tvsdk.truecolor.modules.ApiThirdPartyVip;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserValidation;
import com.sysato.tv.tvsdk.truecolor.modules.PaymentRequest;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

/**
 * Requests to the account and pay server. Every reply reaches the callback as WebResponse.data,
 * parsed into the class named for each call.
 */
public class AccountApi {
    /** Tried as https first; plain http is the fallback (WebRequests, setSupportHttps). */
    public static final String HOST = "http://pay.videoapp.example";

    /** QR login: url is the QR text, search_key the key to poll checkLoginStatus with. */
    public static void requestLoginUrl(WebCallback callback) {
        // Takes no parameters; the same request is sent on every call.
        HttpRequest req = get("/api/users/loginUrl");
        WebRequests.fetchAsync(req, ApiLoginUrlReset.class, callback);
    }

    public static void checkLoginStatus(String searchKey, WebCallback callback) {
        // Sends one request per call and never repeats itself, so each poll is a separate call by
        // the caller.
        HttpRequest req = get("/api/users/checkLogin")
                .addQuery("search_key", searchKey);
        WebRequests.fetchAsync(req, ApiUserLogin.class, callback);
    }

    public static void loginWithEmail(String account, String password, WebCallback callback) {
        // The reply is parsed as ApiUserLogin, the same class used by checkLoginStatus and
        // registration, so one callback type can handle all three.
        HttpRequest req = post("/api/users/login")
                .addQuery("email", account)
                .addQuery("password", password);
        WebRequests.fetchAsync(req, ApiUserLogin.class, callback);
    }

    /** Registration; a successful reply logs the new account in. */
    public static void loginWithEmail(String email, String nickname, String password, WebCallback callback) {
        // This overload shares its name with the two-argument login and is picked only by its
        // argument count; all three arguments are Strings, so swapping nickname and password still
        // compiles and sends the wrong fields.
        HttpRequest req = post("/api/users/register")
                .addQuery("email", email)
                .addQuery("nickname", nickname)
                .addQuery("password", password);
        WebRequests.fetchAsync(req, ApiUserLogin.class, callback);
    }

    /**
     * The token and game key are read from AppInfo at call time rather than passed in, so the
     * check covers whatever token is stored at that moment.
     */
    public static void validateKankanLogin(Context context, WebCallback callback) {
        HttpRequest req = post("/api/users/validate")
                .addQuery("access_token", AppInfo.getUserToken(context))
                .addQuery("game_key", AppInfo.getGameAppKey(context));
        WebRequests.fetchAsync(req, ApiUserValidation.class, callback);
    }

    public static void changePassword(String token, String oldPassword, String newPassword, WebCallback callback) {
        // Unlike validateKankanLogin, the token comes from the caller, not from AppInfo.
        HttpRequest req = post("/api/users/changePassword")
                .addQuery("access_token", token)
                .addQuery("old_password", oldPassword)
                .addQuery("new_password", newPassword);
        WebRequests.fetchAsync(req, ApiChangePassword.class, callback);
    }

    public static void fetchProducts(Context context, WebCallback callback) {
        // The product list is requested for the pay key stored in AppInfo.
        HttpRequest req = get("/api/payments/products")
                .addQuery("pay_key", AppInfo.getAppPayKey(context));
        WebRequests.fetchAsync(req, ApiPaymentProducts.class, callback);
    }

    public static void fetchProfile(String token, WebCallback callback) {
        HttpRequest req = get("/api/users/profile")
                .addQuery("access_token", token);
        // The profile reply is parsed as ApiThirdPartyVip.
        WebRequests.fetchAsync(req, ApiThirdPartyVip.class, callback);
    }

    public static void requestTradeUrl(PaymentRequest request, WebCallback callback) {
        // Each PaymentRequest field is sent as is. sign is not computed here; it must already be
        // set, and it must match the other fields, before this call.
        HttpRequest req = post("/api/payments/trade")
                .addQuery("pay_key", request.payKey)
                .addQuery("user_token", request.userToken)
                .addQuery("product_name", request.productName)
                .addQuery("currency", request.currency)
                .addQuery("amount", request.amount)
                .addQuery("callback_url", request.callbackUrl)
                .addQuery("remark", request.remark)
                .addQuery("pay_mode", request.payMode)
                .addQuery("extra_data", request.extraData)
                .addQuery("sign", request.sign);
        WebRequests.fetchAsync(req, ApiPayInfo.class, callback);
    }

    /** order_status "1" is paid, "0" pending, "-1" cancelled. */
    public static void checkOrder(String checkCode, WebCallback callback) {
        // A single check per call; to watch a pending order, the caller calls this again.
        HttpRequest req = get("/api/payments/checkOrder")
                .addQuery("check_code", checkCode);
        WebRequests.fetchAsync(req, ApiCheckDataReset.class, callback);
    }

    /**
     * Both helpers append the path to HOST and turn on setSupportHttps, so every call here gets
     * the https-first handling described on HOST.
     */
    private static HttpRequest get(String path) {
        return HttpRequest.createGet(HOST + path).setSupportHttps(true);
    }

    /**
     * POST counterpart of get. Paths must begin with a slash, because HOST has none at its end.
     */
    private static HttpRequest post(String path) {
        return HttpRequest.createPost(HOST + path).setSupportHttps(true);
    }
}
