/*
 * Headless fragment that turns a product id from its arguments into a payment order and reports
 * the result to a PayListener looked up by registered id. On view creation it shows a progress
 * dialog and fetches the product list. The matching product goes straight to startPayment when no
 * user token is stored; otherwise it goes first through a profile fetch that supplies a VIP URL.
 * startPayment builds and signs a PaymentRequest, and requestPayInfo asks the server for a trade
 * URL. The outcome reaches the listener through deliverPayResult or showPayError, each of which
 * dismisses the progress dialog and finishes the activity.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.tv.tvsdk.protocol.packet.GamePayPacket;
import com.sysato.tv.tvsdk.protocol.packet.PayPacket;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.listener.PayListener;
import com.sysato.tv.tvsdk.truecolor.modules.ApiPayInfo;
import com.sysato.tv.tvsdk.truecolor.modules.ApiPaymentProducts;
import com.sysato.tv.tvsdk.truecolor.modules.ApiThirdPartyVip;
import com.sysato.tv.tvsdk.truecolor.modules.ExtraStringHolder;
import com.sysato.tv.tvsdk.truecolor.modules.PaymentRequest;
import com.sysato.tv.tvsdk.util.ItemUtils;
import com.bravovio.util.MessageDigestUtils;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class PayFragment extends BaseDialogFragment {
    private static final String TAG = "b";

    public PayFragment() {
    }

    private Activity activity;
    private int productId;
    private int listenerId;

    private String extraData = null;
    private String orderName = null;
    private String orderPrice = null;
    private String callbackUrl = null;

    private boolean started = false;

    /**
     * Coin amount of the current order as text; startPayment rewrites it on the path without an
     * app key before copying it into the result strings.
     */
    String payAmount = "";


    private void startPayment(Context activity, ApiPaymentProducts.ProductItem item, String vipUrl) {

        // Only both being null stops the payment; either one being set is enough to continue.
        if(orderName == null && orderPrice ==null){
            showPayError("order name and price are empty !!!");
            return;
        }

        ExtraStringHolder strings = new ExtraStringHolder();
        PaymentRequest request = new PaymentRequest();

        String errMsg = "";

        PayPacket payPacket;
        GamePayPacket gamePayPacket;

        // Two paths. Without an app key, the amounts depend on VIP status and a pay key is
        // required. With an app key, the base price and qxcoin are used and a non-empty app name
        // is required.
        if (!AppInfo.hasAppKey) {
            payPacket = new PayPacket();
            String token =PrefsUtil.get(activity, "user_token", null);
            String packageName = AppInfo.packageName;
            payPacket.productId = String.valueOf(item.productId);
            payPacket.userToken = token;
            payPacket.packageName = packageName; //游戏或者应用包名
            payPacket.payKey = AppInfo.getAppPayKey(activity);
            payPacket.extraData = extraData;
            payPacket.callbackUrl = callbackUrl;
            payPacket.activityPrice = item.activityPrice + "";

            payPacket.currency = item.currency; //货币类型

            // A needVip other than "0" marks a VIP-priced item: with no VIP URL the regular qxcoin
            // applies, and with one the activityQxcoin. For example, needVip "1" with vipUrl null
            // gives qxcoin, while needVip "0" gives activityQxcoin either way.
            if (!item.needVip.equals("0")) {
                payAmount = TextUtils.isEmpty(vipUrl) ?  item.qxcoin+"":item.activityQxcoin+"";
            } else {
                payAmount = item.activityQxcoin+"";
            }

            payPacket.coinAmount = payAmount;
            payPacket.supportCard = item.supportCard;
            payPacket.channel = "sysato";
            payPacket.appName = AppInfo.appName;
            payPacket.referrer = AppInfo.referrer;

            if (!TextUtils.isEmpty(AppInfo.getAppPayKey(activity))) {
                ItemUtils.getItems(activity);
                // The same choice applies to the money amount: needVip "1" with a VIP URL gives
                // activityPrice, and without one gives price; needVip "0" gives activityPrice.
                String payPrice = !item.needVip.equals("0") ?(TextUtils.isEmpty(vipUrl) ? item.price+"":item.activityPrice+""):item.activityPrice+"";

                request.payKey = AppInfo.getAppPayKey(activity);
                request.userToken = token;
                request.productName = item.name;
                request.currency = item.currency;
                request.amount = payPrice;
                request.callbackUrl = callbackUrl;
                request.remark = null;
                request.payMode = 0;
                request.extraData = extraData;
                // The sign is computed after every field it covers has been set, so it must stay
                // the last assignment to those fields.
                request.sign = signPayRequest(request);

                payAmount = "";
                // Recomputes the same coin amount as above, so the holder passed on carries it.
                payAmount = !item.needVip.equals("0") ? (TextUtils.isEmpty(vipUrl) ?item.qxcoin+"":item.activityQxcoin+"" ): item.activityQxcoin+"";

                strings.orderName = orderName;
                strings.orderPrice = orderPrice;
                strings.coinAmount = payAmount;
                strings.currency = item.currency;
                // Returns right after handing off; only the error paths fall through to
                // showPayError at the end.
                requestPayInfo(activity, request, strings);
                return;

            } else {
                errMsg = "Pay key is empty !!!";
            }

        } else {
            gamePayPacket = new GamePayPacket();
            // The game path reads both the user token and the game token that the login flow saves
            // under game_user_token.
            String gameToken = PrefsUtil.get(activity, "game_user_token", null);
            String token = PrefsUtil.get(activity, "user_token", null);
            String key = AppInfo.getGameAppKey(activity);
            String packageName = AppInfo.packageName;
            gamePayPacket.productId = String.valueOf(item.productId);
            gamePayPacket.userToken = token;
            gamePayPacket.gameToken = gameToken;
            gamePayPacket.gameKey = key;
            gamePayPacket.packageName = packageName;
            gamePayPacket.extraData = extraData;
            gamePayPacket.sdkType = "game_sdk";
            gamePayPacket.appName = AppInfo.appName;
            gamePayPacket.payKey = AppInfo.getAppPayKey(activity);
            gamePayPacket.referrer = AppInfo.referrer;

            if (!TextUtils.isEmpty(AppInfo.appName)) {
                ItemUtils.getItems(activity);

                request.payKey = AppInfo.getAppPayKey(activity);
                request.userToken = token;
                request.productName = item.name;
                request.currency = item.currency;
                // Here the amount is the item's base price and the coin amount its qxcoin, with no
                // VIP variant.
                request.amount = item.price;
                request.callbackUrl = callbackUrl;
                request.remark = null;
                request.payMode = 0;
                request.extraData = extraData;
                request.sign = signPayRequest(request);

                strings.orderName = orderName;
                strings.orderPrice = orderPrice;
                strings.coinAmount = item.qxcoin+"";
                strings.currency = item.currency;

                requestPayInfo(activity, request, strings);
                return;

            } else {
                errMsg = " game name is empty !!!";
            }
        }
        // Reached only when the required pay key or app name is empty, carrying the matching
        // message.
        showPayError(errMsg);

    }

    private void requestPayInfo(final Context activity, final PaymentRequest request, final ExtraStringHolder strings) {
        // When AppInfo.checkTabletDevice returns false, only a toast is shown; no request is sent
        // and the listener is not called.
        if (!AppInfo.checkTabletDevice(this.activity)) {
            Toast.makeText(this.activity, TcResources.getLocalizedString(this.activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
            return;
        }
        AccountApi.requestTradeUrl(request, new WebCallback() {
            @Override
            public void onResponse(WebResponse webResponse) {
                dismissProgress();
                String tip = null;
                // tip is still null in this branch, so the message ends in "request msg:null".
                if (webResponse == null || !(webResponse.data instanceof ApiPayInfo)) {
                    showPayError("get payInfo is null !!! -- request msg:" + tip);
                } else {
                    ApiPayInfo rv = (ApiPayInfo) webResponse.data;
                    // A success with a pay state stores the trade URL in the result strings,
                    // delivers them with extraData and saves the URL under qr_pay_url.
                    if (rv.isSuccess() && rv.payState != null) {
                        String qrUrl = rv.payState.url;
                        strings.qrUrl = qrUrl;
                        onPayResult(strings, extraData);
                        PrefsUtil.put("qr_pay_url", qrUrl);
                        return;

                    } else if (!TextUtils.isEmpty(rv.message)) {
                        tip = rv.message;
                    }
                    // Covers a failure or a missing pay state; the server message is appended when
                    // present, otherwise "null" is.
                    showPayError("get payInfo is null !!! -- request msg:" + tip);
                }
            }
        });
    }

    private void showProducts(final ApiPaymentProducts rv) {
        // Only the first item with the requested id is used, since the loop returns after handling
        // it; no match ends in an error.
        for (final ApiPaymentProducts.ProductItem item : rv.productItems) {
            if (item.productId == productId) {
                String token = PrefsUtil.get(activity, "user_token", null);

                // Without a stored user token there is no profile to query, so payment starts with
                // a null VIP URL.
                if (TextUtils.isEmpty(token)) {
                    startPayment(activity, item, null);
                } else {
                    startThirdPartyPay(token,item);
                }
                return;
            }
        }
        showPayError("product not found !!!");
    }

    private void onPayResult(ExtraStringHolder strings, String extraData) {
        deliverPayResult(strings, extraData);
    }

    /**
     * Common error exit: notifies the listener if still registered, closes the progress dialog and
     * finishes the activity while the fragment is still attached.
     */
    private void showPayError(String tip) {
        PayListener listener = getListener(listenerId);
        if (listener != null) {
            listener.onPayError(tip);
        }
        dismissProgress();
        if (getActivity() != null)
            getActivity().finish();
    }

    private void startThirdPartyPay(String token,final ApiPaymentProducts.ProductItem item){
        AccountApi.fetchProfile(token, new WebCallback() {
            @Override
            public void onResponse(WebResponse webResponse) {
                // A profile of type ApiThirdPartyVip supplies the VIP URL that selects activity
                // prices in startPayment; any other response ends in an error.
                if(webResponse != null && webResponse.data != null && webResponse.data instanceof ApiThirdPartyVip){
                    ApiThirdPartyVip tpv = (ApiThirdPartyVip) webResponse.data;
                    startPayment(activity, item, tpv.thirdPartyVip.url);
                    return;
                }
                showPayError("get vip error !!!");
            }
        });
    }

    /**
     * Success exit mirroring showPayError, but passing the result strings and extraData to
     * onPayInfo.
     */
    private void deliverPayResult(ExtraStringHolder strings, String extraData) {
        PayListener listener = getListener(listenerId);
        if (listener != null) {
            listener.onPayInfo(strings, extraData);
        }
        dismissProgress();
        if (getActivity() != null)
            getActivity().finish();
    }

    private PayListener getListener(int listenerId) {
        return (PayListener) getPendingObject(listenerId);
    }

    /**
     * Joins user token, amount, pay key, callback URL, currency, extra data, product name and the
     * app secret key, in that order, and returns their SHA-1 from MessageDigestUtils. Null fields
     * join as the text "null", and any change to the order or set of fields changes the sign.
     */
    public String signPayRequest(PaymentRequest request) {
        String s = request.userToken
                + request.amount
                + request.payKey
                + request.callbackUrl
                + request.currency
                + request.extraData
                + request.productName
                + AppInfo.getAppSecretKey(activity);
        String value = MessageDigestUtils.sha1(s);
        return value;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returned only when there are no arguments; the normal path returns null, leaving the
        // fragment without a view.
        View view = new View(activity);
        view.setBackgroundColor(Color.TRANSPARENT);
        Bundle args = getArguments();
        if (args != null) {
            productId = args.getInt("product_id", -1);
            listenerId = args.getInt("listener_id", -1);
            orderName = args.getString("orderName");
            orderPrice = args.getString("orderPrice");
            extraData = args.getString("extra_data");
            callbackUrl = args.getString("callBack_url");
            // The dialog is non-cancelable, so the listener passed here is not attached to it.
            showProgress(TcResources.getLocalizedString(activity, "querying"), false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PayListener listener = getListener(listenerId);
                    if (listener != null) {
                        listener.onPayError("cancel check product!!!");
                    }
                    activity.finish();
                }
            });

            AccountApi.fetchProducts(activity, new WebCallback() {
                @Override
                public void onResponse(WebResponse webResponse) {
                    if (webResponse == null || !(webResponse.data instanceof ApiPaymentProducts)) {
                        showPayError("get product list error !!!");
                        return;
                    }
                    ApiPaymentProducts rv = (ApiPaymentProducts) webResponse.data;
                    // The list is used only when status is exactly "success" and at least one item
                    // is present.
                    if ("success".equals(rv.status) && rv.productItems != null && rv.productItems.length > 0) {
                        showProducts(rv);
                        return;
                    }
                    showPayError("get product list error !!!");
                }
            });

            return null;
        }
        // Without arguments there is no product or listener, so the activity is finished at once.
        activity.finish();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Frees the listener key registered by the caller; later lookups with it return null.
        unregisterPending(listenerId);
        super.onDestroyView();
    }
}
