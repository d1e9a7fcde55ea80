/*
 * Shows a payment screen for one service type: it loads the purchasable items and a payment QR
 * code from the pay-page endpoint given in the launching intent, and lists the items in a
 * horizontal RecyclerView driven by the D-pad. If no user is logged in, it first shows a login QR
 * code and polls the login status every 1.5 seconds for up to ten minutes. On a successful login
 * it either closes the screen because the service is already active, or reloads the payment QR
 * code. Network callbacks hand their UI work to ActivityHandler through message codes (0 poll, 4
 * show bitmap, 5 show progress, 6 close, 17 fill pay info, 18 switch the logged-in text) and
 * posted runnables that switch between loading, error and content states. The caller gets an
 * "is_login_success" result, and a page-open event is reported when the activity is destroyed.
 */
package com.sysato.tv.vip.purchaseservice;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.models.api.ApiTvpaypageResult;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.modules.ApiLoginUrlReset;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;
import com.sysato.tv.tvsdk.util.ImageLoader;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.AnimationHelper;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.NetworkUtils;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.account.AccountHelper;
import com.bravovio.util.DeviceInfo;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 扫码购买VIP服务的界面
 */
public class BuyTipsActivity extends Activity {

    private static final String TAG = "BuyTipsActivity";
    private Context context;



    private ImageView qrCodeImage;
    private ProgressBar qrCodeProgress;

    private TextView autoSubscribeText;
    private TextView payWayFirst;

    private RecyclerView payItemList;
    private PayItemAdapter payItemAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Index of the pay item the D-pad last moved to; key handling keeps it between 0 and
     * payItems.size() - 1.
     */
    private int focusedIndex = 0;
    private ArrayList<ApiTvpaypageResult.PayItem> payItems;

    /**
     * Set when a pay-page request fails, so that the next center or enter key reloads the items
     * instead of clicking an item.
     */
    private boolean needRetry;
    private StateLoadingView loadingView;
    private StateErrorView errorView;
    /**
     * Last item view that gained focus; center and enter keys call performClick on it.
     */
    private View focusedView;

    private Handler handler;
    /**
     * Polling reschedules itself only while this is true; onCreate sets it and onPause clears it.
     */
    private boolean resumed = false;
    private ImageView serviceIcon;
    private TextView serviceContent;

    /**
     * Time the login QR code was obtained; the ten-minute polling window is measured from here.
     */
    private long startTime;
    private long lastCheckTime;

    private String payFrom;
    private String serviceType;
    private String searchKey;
    private String payLengthUrl;
    private String payUrl;
    private ApiTvpaypageResult.PayTypeData payTypeData;

    /**
     * Intent flag read in onCreate; when true, a logged-in user stays on this screen even if the
     * service is already active.
     */
    private boolean purchasedService = false;
    /**
     * True while no user is logged in; it decides whether a pay item click starts a profile sync
     * and whether updatePayInfo shows the payment QR code.
     */
    private boolean needLogin;

    /**
     * Receives the user profile after QR login succeeds and decides whether to close the screen or
     * continue to payment.
     */
    private UserInfoSyncService.UserInfoCallback loginListener = new UserInfoSyncService.UserInfoCallback() {
        @Override
        public void onSuccess(ApiUserProfile.UserInfo profile) {
            FavouriteSyncHelper.syncFavourites(context);

            // The account is saved with the token that checkLoginStatus stored in Preferences just
            // before fetching this profile.
            AccountHelper.saveAccount(context, profile.userId, profile.nickname, profile.imageUrl, Preferences.getUserToken(context));
            long serviceExpiryTime = getServiceExpiry(serviceType, profile);
            boolean serviceActive = DeviceAppUtils.isNotExpired(serviceExpiryTime);
            Intent loginSuccessIntent = new Intent();
            loginSuccessIntent.putExtra("is_login_success", true);
            // The result is set before finish so the caller learns of the login even when the
            // screen closes right away.
            setResult(Activity.RESULT_OK, loginSuccessIntent);
            // An active service closes the screen unless the caller passed purchased_service;
            // otherwise the payment QR code is reloaded now that the user is known, and message 18
            // switches the instruction to the logged-in wording.
            if (serviceActive && !purchasedService) {
                finish();
            } else {
                ToastUtil.create().makeLongTextRes(BuyTipsActivity.this, R.string.login_success_and_scan_pay)
                        .setGravity(Gravity.CENTER, 0, 0).setTextSize(22).show();
                if (handler != null) {
                    loadPayQrCode(payLengthUrl, serviceType);
                    handler.sendEmptyMessage(18);
                }
            }
        }

        @Override
        public void onFailed(String message) {
        }
    };

    /**
     * Picks the expiry time field matching the service type from the profile, e.g. "live" returns
     * profile.liveExpireTime. A null profile, an empty type or a type not listed here all give -1.
     */
    private long getServiceExpiry(String serviceType, ApiUserProfile.UserInfo profile) {
        long serviceExpiryTime = -1;
        if (!(profile == null || TextUtils.isEmpty(serviceType))) {
            switch (serviceType) {
                case "vip":
                    serviceExpiryTime = profile.vipExpireTime;
                    break;
                case "bangtv":
                    serviceExpiryTime = profile.bangtvExpireTime;
                    break;
                case "jp_videos":
                    serviceExpiryTime = profile.jpVideosExpireTime;
                    break;
                case "ugirls":
                    serviceExpiryTime = profile.ugirlsExpireTime;
                    break;
                case "live":
                    serviceExpiryTime = profile.liveExpireTime;
                    break;

            }
        }
        return serviceExpiryTime;
    }

    /**
     * Handles a click on a pay item: without a login it first syncs the profile, and with a login
     * it opens the item's click URL with client details appended.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            if (needLogin) {
                ProfileSyncManager.create(getApplicationContext()).syncProfile(BuyTipsActivity.this, new ProfileSyncManager.ProfileSyncListener() {
                    @Override
                    public void onSuccess(int code) {
                        // From here the steps match loginListener.onSuccess, but the profile is
                        // read from Preferences instead of being passed in.
                        needLogin = false;
                        ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(context);
                        long serviceExpiryTime = getServiceExpiry(serviceType, userInfo);
                        boolean serviceActive = DeviceAppUtils.isNotExpired(serviceExpiryTime);
                        Intent loginSuccessIntent = new Intent();
                        loginSuccessIntent.putExtra("is_login_success", true);
                        setResult(Activity.RESULT_OK, loginSuccessIntent);
                        if (serviceActive && !purchasedService) {
                            finish();
                        } else {
                            Toast.makeText(context, R.string.login_success_and_scan_pay, Toast.LENGTH_SHORT).show();
                            if (handler != null) {
                                loadPayQrCode(payLengthUrl, serviceType);
                                handler.sendEmptyMessage(18);
                            }
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        // do nothing
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            } else {
                // Items can still be null when a click comes in before the pay page has loaded.
                if (payItems == null) {
                    return;
                }

                ApiTvpaypageResult.PayItem payItem = payItems.get(position);
                if (payItem != null) {
                    // String.valueOf turns a null clickUrl into the text "null". Every pair
                    // appended below starts with '&', so clickUrl is expected to already carry a
                    // query part.
                    StringBuilder clickUrl = new StringBuilder(String.valueOf(payItem.clickUrl));
                    clickUrl.append("&access_token=").append(ClientInfo.accessToken)
                            .append("&url=").append(payUrl)
                            .append("&udid=").append(ClientInfo.udid)
                            .append("&aid=").append(ClientInfo.adId)
                            .append("&is_limit_ad_tracking=").append(ClientInfo.adTrackingLimited)
                            .append("&android_id=").append(ClientInfo.androidId)
                            .append("&channel=").append(ClientInfo.channel)
                            .append("&model=").append(Build.MODEL)
                            .append("&brand=").append(Build.BRAND)
                            .append("&os_version=").append(Build.VERSION.RELEASE)
                            .append("&package_name=").append(ClientInfo.packageName)
                            .append("&app_version=").append(ClientInfo.appVersion)
                            .append("&carrier=").append(ClientInfo.simCarrier)
                            .append("&resolution=").append(ClientInfo.resolution)
                            .append("&locale=").append(Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage())
                            .append("&network=").append(DeviceInfo.getNetworkType2(BuyTipsActivity.this))
                            .append("&mac=").append(DeviceInfo.getMacAddress2(BuyTipsActivity.this))
                            .append("&referrer=").append(ClientInfo.referrer);
                    ActionLauncher.handleUri(BuyTipsActivity.this, clickUrl.toString(), null);
                }
            }
        }
    };

    /**
     * The three runnables below switch the page among its error, loading and content states; they
     * are posted to the handler so views change on the main thread.
     */
    private Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            errorView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    };

    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
    };

    private Runnable showContentRunnable = new Runnable() {
        @Override
        public void run() {
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // Showing the content state also makes the subscription prompt visible; updatePayInfo
            // then hides it again if the first item has no prompt.
            autoSubscribeText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Order matters here: the handler must exist before loadPayItems posts to it, and initViews
     * must run before the RecyclerView is configured.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        handler = new ActivityHandler(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        initViews(screenHeight);

        // The adapter is given the full screen width and height, which it passes on to each view
        // holder.
        payItemAdapter = new PayItemAdapter(this, getResources().getDisplayMetrics().widthPixels, screenHeight);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        payItemList.addItemDecoration(new SpacingDecoration());
        payItemList.setLayoutManager(layoutManager);
        payItemList.setAdapter(payItemAdapter);

        Intent intent = getIntent();
        if (intent != null) {
            serviceType = intent.getStringExtra("service_type");
            payLengthUrl = intent.getStringExtra("pay_length_url");
            payFrom = intent.getStringExtra("extra_tv_pay_from");
            purchasedService = intent.getBooleanExtra("purchased_service", false);
        }
        // The request starts before needLogin is set below, but its result is applied through
        // message 17. The handler runs on this main thread, so that message cannot be dispatched
        // until onCreate returns, and needLogin is set by then.
        loadPayItems(payLengthUrl, serviceType);
        resumed = true;
        setServiceType(serviceType);
        needLogin = !Preferences.isLoggedIn(this);

        // A user who is not logged in sees the no-login instruction and a login QR code in the QR
        // slot instead of the payment code.
        if (needLogin) {
            payWayFirst.setText(getString(R.string.buy_tip_pay_first_way_on_no_login));
            startQrLogin();
        } else {
            payWayFirst.setText(getString(R.string.buy_tip_pay_first_way));
        }
    }

    private void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Shows the loading state and requests the pay page for the service type. On success it stores
     * payTypeData and payItems, shows the content and sends message 17 so that updatePayInfo fills
     * the views; a missing or unexpected response sets needRetry and shows the error state.
     */
    private void loadPayItems(final String api, final String serviceType) {

        if (handler != null) {
            handler.post(showLoadingRunnable);
        }
        TvApi.loadPayPage(api, serviceType, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response.data != null && response.data instanceof ApiTvpaypageResult) {
                    ApiTvpaypageResult payTypeResult = (ApiTvpaypageResult) response.data;
                    payTypeData = payTypeResult.payData;
                    if(payTypeData != null) {
                        payItems = payTypeData.items;
                        if (handler != null) {
                            handler.post(showContentRunnable);
                            handler.sendEmptyMessage(17);
                            return;
                        }
                    }
                }
                needRetry = true;
                if (handler != null) {
                    handler.post(showErrorRunnable);
                }
            }
        });
    }

    /**
     * Requests the pay page again after a login and shows the QR code for the returned
     * payData.url. Only payTypeData is replaced; payItems and the list are left as they are. A
     * failure sets needRetry and shows the error state, as in loadPayItems.
     */
    private void loadPayQrCode(final String api, final String serviceType) {
        TvApi.loadPayPage(api, serviceType, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response.data != null && response.data instanceof ApiTvpaypageResult) {
                    ApiTvpaypageResult payTypeResult = (ApiTvpaypageResult) response.data;
                    if(payTypeResult.payData != null) {
                        payTypeData = payTypeResult.payData;
                        showQrCode(BuyTipsActivity.this, payTypeData.url);
                        return;
                    }
                }
                needRetry = true;
                if (handler != null) {
                    handler.post(showErrorRunnable);
                }
            }
        });
    }

    /**
     * Text sizes are scaled from a 1080-pixel reference height, and integer division drops any
     * fraction; for example, a 720-pixel screen gives 36 * 720 / 1080 = 24 px for the first
     * pay-way line.
     */
    private void initViews(int screenHeight) {
        setContentView(R.layout.activity_buy_tip_layout);
        qrCodeImage = (ImageView) findViewById(R.id.buy_tip_qrcode);
        qrCodeProgress = (ProgressBar) findViewById(R.id.buy_tip_qrcode_progress);
        loadingView = (StateLoadingView) findViewById(R.id.buy_tip_loading);
        errorView = (StateErrorView) findViewById(R.id.buy_tip_error);

        payWayFirst = (TextView) findViewById(R.id.pay_way_first);
        payWayFirst.setIncludeFontPadding(false);
        payWayFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 36 / 1080);
        autoSubscribeText = (TextView) findViewById(R.id.auto_subscribe);
        autoSubscribeText.setIncludeFontPadding(false);
        autoSubscribeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 24 / 1080);

        payItemList = (RecyclerView) findViewById(R.id.pay_item_list);
        serviceIcon = (ImageView) findViewById(R.id.service_icon);
        serviceContent = (TextView) findViewById(R.id.service_content_describe);
        serviceContent.setIncludeFontPadding(false);
        serviceContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);
    }

    private void startQrLogin() {
        fetchLoginQrCode(context, this);
    }



    /**
     * Shows the QR progress bar and asks the account API for a login URL. On success it loads the
     * QR bitmap for that URL and calls onLoginCompleted to start polling with the returned search
     * key; on any other response nothing further happens here.
     */
    private void fetchLoginQrCode(final Context c, final BuyTipsActivity activity) {
        qrCodeProgress.setVisibility(View.VISIBLE);
        AccountApi.requestLoginUrl(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response != null) {
                    Object data = response.data;
                    if (data instanceof ApiLoginUrlReset) {
                        ApiLoginUrlReset result = (ApiLoginUrlReset) data;
                        if (result.isSuccess() && result.url != null) {
                            Uri uri = Uri.parse(result.url);
                            loadQrBitmap(c, uri.toString());
                            String searchKey = result.searchKey;
                            activity.onLoginCompleted(uri, searchKey);
                        }
                    }
                }
            }
        });
    }

    /**
     * Message 5 clears the image and shows the progress bar, and the loaded bitmap comes back as
     * message 4, so both view changes happen through the handler. Nothing is loaded once the
     * handler has been cleared by the back key.
     */
    private void loadQrBitmap(Context context, String content) {
        if (handler != null) {
            handler.sendEmptyMessage(5);
            ImageLoader.loadBitmap(context, content, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 4;
                        message.obj = bitmap;
                        handler.sendMessage(message);
                    }
                }
            });
        }
    }

    private void showQrBitmap(Bitmap bitmap) {
        qrCodeImage.setImageBitmap(bitmap);
        qrCodeImage.setBackgroundColor(Color.WHITE);
        qrCodeProgress.setVisibility(View.GONE);
    }

    /**
     * Makes one login-status request for the search key and then either stores the token, stops,
     * reschedules itself through message 0, or closes the screen. With no network a toast is shown
     * and no new check is scheduled.
     */
    private void checkLoginStatus(final String searchKey) {
        if (context == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.set_network_title, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.e("check_search", "toCheckLoginStatus: searchKey=" + searchKey);
        AccountApi.checkLoginStatus(searchKey, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (context == null) {
                    return;
                }
                Log.e("check_search", "toCheckLoginStatus: result=" + response);
                if (response != null) {
                    Object data = response.data;
                    if (data instanceof ApiUserLogin) {
                        ApiUserLogin result = (ApiUserLogin) data;
                        String token = result.accessToken;
                        Log.e("check_search", "toCheckLoginStatus: hasToken=" + !TextUtils.isEmpty(token));
                        // A non-empty access token means the QR login succeeded: the token is
                        // saved, the profile fetch continues in loginListener, and no further poll
                        // is scheduled.
                        if (result.isSuccess() && token != null && !token.isEmpty()) {
                            Preferences.setUserToken(context, token);
                            UserInfoSyncService.fetchUserInfo(context, loginListener);
                            Toast.makeText(context, R.string.login_success, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // 如果登录成功，则停止轮询
                if (Preferences.isLoggedIn(context)) {
                    return;
                }
                // Example: if startTime was T, a check that ends at T + 599000 ms schedules
                // another poll 1500 ms later, while one that ends at T + 600500 ms closes the
                // screen. Polling also ends when the activity is paused or the handler has been
                // cleared.
                lastCheckTime = System.currentTimeMillis();
                // 如果二维码已经过期就停止轮询
                // poll every 1.5 seconds while the QR code is still valid (10 minutes)
                if (lastCheckTime - startTime < 600000L && handler != null && resumed) {
                    handler.sendEmptyMessageDelayed(0, 1500);
                } else {
                    // 轮询二维码已经过期 直接finish
                    if (handler != null) {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Starts the ten-minute polling window and makes the first status check right away; the uri
     * argument is not read.
     */
    public void onLoginCompleted(Uri uri, String searchKey) {
        startTime = System.currentTimeMillis();
        this.searchKey = searchKey;
        checkLoginStatus(this.searchKey);
    }

    /**
     * Consumes D-pad and back key presses on key down so that focus movement, clicks and closing
     * all go through this activity's own logic; key up events and other keys go to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // focusedIndex is clamped at the end of the list; for example, with 3 items
                    // and focusedIndex 2, pressing right gives 3, which is clamped back to 2.
                    if ((payItems != null) && (payItems.size() != 0)) {
                        focusedIndex++;
                        if (focusedIndex > payItems.size() - 1) {
                            focusedIndex = payItems.size() - 1;
                        }
                        // getChildAt looks up the attached child at focusedIndex, which can be
                        // null when that view is not laid out; focus is then not requested, but
                        // the scroll still runs.
                        View childView = payItemList.getChildAt(focusedIndex);
                        layoutManager.smoothScrollToPosition(payItemList, null, focusedIndex);
                        if (childView != null) {
                            childView.requestFocus();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if ((payItems != null) && (payItems.size() != 0)) {
                        focusedIndex--;
                        if (focusedIndex < 0) {
                            focusedIndex = 0;
                        }
                        View childView = payItemList.getChildAt(focusedIndex);
                        layoutManager.smoothScrollToPosition(payItemList, null, focusedIndex);
                        if (childView != null) {
                            childView.requestFocus();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // After a failed load, the next press clears needRetry and requests the pay
                    // items again instead of clicking an item.
                    if (needRetry) {
                        needRetry = false;
                        loadPayItems(payLengthUrl, serviceType);
                    } else {
                        if (focusedView != null) {
                            focusedView.performClick();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // Closing goes through message 6, which clears the handler first so pending
                    // callbacks skip their UI work.
                    if (handler != null) {
                        handler.sendEmptyMessage(6);
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The page-open event is reported on destroy, while payFrom and serviceType are still set;
        // they are cleared only after this call.
        reportPaymentEvent(context, payFrom, serviceType);
        payLengthUrl = null;
        serviceType = null;
    }

    /**
     * Reports only when both the source and the service type are non-empty.
     */
    public static void reportPaymentEvent(Context context, String payFrom, String serviceType) {
        if (!TextUtils.isEmpty(payFrom) && !TextUtils.isEmpty(serviceType)) {
            String source = TrackReporter.buildSourceJson(context, payFrom, serviceType);
            TrackReporter.uploadPaymentPageOpen(source);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (handler != null) {
            // Removes pending polls, QR updates and posted state runnables. Together with resumed
            // being false, this stops the login polling from rescheduling.
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The current login state is stored as the result on each resume, so the caller receives
        // it even when the screen is closed with the back key.
        Intent data = new Intent();
        data.putExtra("is_login_success", Preferences.isLoggedIn(context));
        setResult(RESULT_OK, data);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    private void showQrCode(Context context, String content) {
        loadQrBitmap(context, content);
    }

    /**
     * Copies the pay page data into the views: payUrl, title image and description. The payment QR
     * code is shown only when logged in, because otherwise the login QR code occupies the image.
     * The first item's prompt drives the subscription text, and the adapter is refreshed so it
     * reads the new payItems.
     */
    private void updatePayInfo(ApiTvpaypageResult.PayTypeData payTypeData, ArrayList<ApiTvpaypageResult.PayItem> payItems) {
        if(payTypeData != null) {
            payUrl = payTypeData.url;
            int placeHolder = -1;
            com.bravovio.imagecache.ImageLoader.loadImage(payTypeData.titleImg, serviceIcon, placeHolder);
            serviceContent.setText(payTypeData.info);
            if(!needLogin){
                showQrCode(this, payUrl);
            }
        }

        if(payItems != null && payItems.size() != 0){
            ApiTvpaypageResult.PayItem payItem = payItems.get(0);
            if ((payItem!=null)&&!TextUtils.isEmpty(payItem.prompt)){
                autoSubscribeText.setVisibility(View.VISIBLE);
                autoSubscribeText.setText(payItem.prompt);
            } else {
                // INVISIBLE keeps the text's space in the layout, so the surrounding views do not
                // shift.
                autoSubscribeText.setVisibility(View.INVISIBLE);
            }

            if (payItemAdapter != null) {
                payItemAdapter.notifyDataSetChanged();
                // The listener is read at click time, so setting it after notifyDataSetChanged
                // still reaches the rebound items.
                payItemAdapter.setItemClickListener(itemClickListener);
            }
        }
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a destroyed
     * activity in memory. dispatchMessage first runs the normal dispatch, which runs posted
     * runnables, and then acts on msg.what.
     */
    private static class ActivityHandler extends Handler
    {
        private WeakReference<BuyTipsActivity> activityRef;

        private ActivityHandler(BuyTipsActivity activity)
        {
            activityRef = new WeakReference<BuyTipsActivity>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            BuyTipsActivity activity = activityRef.get();
            if (activity == null || msg == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // Removing other queued polls before checking keeps at most one status check
                    // in flight from this path.
                    activity.handler.removeMessages(0);
                    if (!TextUtils.isEmpty(activity.searchKey)) {
                        activity.checkLoginStatus(activity.searchKey);
                    }
                    break;
                case 3:
                    // Shows the payment QR code for the stored payUrl and marks the login as no
                    // longer needed.
                    activity.showQrCode(activity.context, activity.payUrl);
                    activity.needLogin = false;
                    break;
                case 4:
                    activity.showQrBitmap((Bitmap)msg.obj);
                    break;
                case 5:
                    activity.qrCodeProgress.setVisibility(View.VISIBLE);
                    activity.qrCodeImage.setImageBitmap(null);
                    break;
                case 6:
                    activity.handler.removeCallbacksAndMessages(null);
                    // After this the activity's handler is null, which makes every handler != null
                    // guard skip its work, including the finish call in checkLoginStatus.
                    activity.handler = null;
                    activity.finish();
                    break;
                case 17:
                    activity.updatePayInfo(activity.payTypeData, activity.payItems);
                    break;
                case 18:
                    activity.payWayFirst.setText(R.string.buy_tip_pay_first_way);
                    break;
				default:
					break;
            }
        }
    }

    /**
     * Enlarges a focused item to scale 1.1 and raises its translationZ from 1 to 16 so it stands
     * out on the TV screen.
     */
    private void zoomInView(View view) {
        float currentScaleX = 1.0F;
        float currentTransZ = 1.0F;
        float scalePonit = 0.1f;
        float transZValue = 15f;
        Animator animatorX = AnimationHelper.animateProperty(view, "scaleX", currentScaleX,
                currentScaleX + scalePonit);
        Animator animatorY = AnimationHelper.animateProperty(view, "scaleY", currentScaleX,
                currentScaleX + scalePonit);
        Animator animatorZ = AnimationHelper.animateProperty(view, "translationZ", currentTransZ,
                currentTransZ + transZValue);
        AnimationHelper.playAll(animatorX, animatorY, animatorZ);
    }

    /**
     * Returns an item that lost focus from the enlarged state to scale 1.0 and translationZ 1.
     */
    private void zoomOutView(View view) {
        float currentScaleX = 1.1F;
        float originalScale = 1.0f;
        float currentTransZ = 15F;
        float originalTransZ = 1.0f;

        Animator animatorX = AnimationHelper.animateProperty(view, "scaleX", currentScaleX, originalScale);
        Animator animatorY = AnimationHelper.animateProperty(view, "scaleY", currentScaleX, originalScale);
        Animator animatorZ = AnimationHelper.animateProperty(view, "translationZ", currentTransZ, originalTransZ);
        AnimationHelper.playAll(animatorX, animatorY, animatorZ);
    }

    private interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Adapter over the activity's payItems field, read directly, so notifyDataSetChanged must be
     * called after that list is replaced. Each bound view reports clicks with its position and
     * updates focusedView and the zoom animation on focus changes.
     */
    public class PayItemAdapter extends RecyclerView.Adapter {

        private Context context;
        private OnItemClickListener listener;
        private int itemWidth;
        private int itemHeight;

        public PayItemAdapter(Context c, int screenWidth, int screenHeight) {
            context = c;
            itemWidth = screenWidth;
            itemHeight = screenHeight;
        }

        @Override
        public int getItemCount() {
            return payItems == null ? 0 : payItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPayItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPayItem((CommodityViewHolder) holder, position);
        }

        public void setItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * The click listener captures the position at bind time, and itemClickListener uses it to
         * index payItems.
         */
        public void bindPayItem(final CommodityViewHolder holder, final int position) {
            if(holder != null && payItems != null) {

                holder.bind(payItems.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(v, position);
                        }
                    }
                });

                holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Recording the focused view here lets the center and enter keys in
                            // dispatchKeyEvent click the item the user is on.
                            focusedView = v;
                            zoomInView(holder.itemView);
                        } else {
                            zoomOutView(holder.itemView);
                        }
                    }
                });
            }
        }

        public CommodityViewHolder createPayItemHolder(ViewGroup parent, int viewType) {
            int defaultSpacing = 60;
            // Width for three items across the list after 60 px of spacing; for example, a parent
            // measured at 1860 px gives (1860 - 60) / 3 = 600 px.
            int smallBgWidth = (parent.getMeasuredWidth() - defaultSpacing) / 3;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_buy_tip_commondity_item, parent, false);
            return new CommodityViewHolder(view, parent.getContext(), itemWidth, itemHeight, smallBgWidth);
        }
    }

    /**
     * Adds a fixed right offset, taken from a dimension resource, after every item in the list,
     * including the last one.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration
    {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            super.getItemOffsets(outRect, view, parent, state);

            outRect.right = getResources().getDimensionPixelSize(R.dimen.padding_xxx_large);
        }
    }
}
