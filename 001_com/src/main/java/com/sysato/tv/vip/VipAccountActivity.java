/*
 * Shows VIP service plans as a row of titles, an introduction list and a QR code area for login or
 * payment. onCreate builds the layout, creates the presenter and asks it to load services. The
 * presenter answers through onDataLoaded, which posts three main-thread messages so the titles,
 * intro list and detail fill in that order. Picking a title, or the first detail load, goes
 * through requestPay: a logged-out user gets a login QR from the presenter, and a logged-in user
 * gets a pay QR from PayInfoFetcher. Once a login QR is shown, login checks run through
 * checkLogin, and a successful login reloads the services.
 */
package com.sysato.tv.vip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.helper.pay.PayInfoFetcher;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.util.ImageLoader;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LoginHelper;
import com.sysato.tv.view.VipAccountDetailView;
import com.sysato.tv.view.VipAccountTitleView;
import com.sysato.tv.view.layout.VipAccountLayout;
import com.sysato.tvbox.R;

import java.util.ArrayList;

public class VipAccountActivity extends PlayerBaseActivity implements VipAccountContract.VipAccountView {

    private static String CLASS_NAME = VipAccountActivity.class.getCanonicalName();

    private String serviceName;

    private VipAccountTitleView titleView;
    private VipAccountDetailView detailView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView introRecyclerView;
    private View introItemView;
    private Context appContext;
    private IntroAdapter introAdapter;
    private String pendingPayUrl;
    /**
     * Set when a QR is shown while logged out; onResume uses it to restart login checks.
     */
    private boolean loginQrShown;


    private VipAccountContract.VipAccountPresenterContract presenter;

    /**
     * After onDataLoaded this is the presenter's own list object, so positions here match title
     * positions.
     */
    private ArrayList<ApiUserServices.ServicesBean> services = new ArrayList<>();
    private VipAccountLayout accountLayout;
    /**
     * Descriptions of the selected service; IntroAdapter reads it directly for its count and rows.
     */
    private String[] introTitles = null;

    // Fills the UI on the main thread once the services have been loaded
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages 0, 1 and 2 are sent back to back from onDataLoaded, and the main looper
            // handles them in order, so the titles exist before the intro list and detail are
            // built.
            switch (msg.what) {
                case 0:
                    handleTitleMessage();
                    break;
                case 1:
                    handleIntroMessage();
                    break;
                case 2:
                    handleDetailMessage();
                    break;
            }
        }
    };

    private PayInfoFetcher.PayInfoCallback payCallback = new PayInfoFetcher.PayInfoCallback() {
        @Override
        public void onPayInfoLoaded(Bundle resultData) {
            String payUrl = resultData.getString("pay_url", null);
            resultData.getString("pay_amount", null);
            // Without a pay URL the loading state started in requestPay stays on screen.
            if (TextUtils.isEmpty(payUrl)) {
                return;
            }
            showQrCode(payUrl);
        }
    };

    private UserInfoSyncService.UserInfoCallback loginCallback = new UserInfoSyncService.UserInfoCallback() {
        @Override
        public void onSuccess(ApiUserProfile.UserInfo userInfo) {
            // After user info is fetched, services are requested again; a failure does nothing.
            loadServices();
        }

        @Override
        public void onFailed(String error) {

        }
    };

    private VipAccountTitleView.TitleClickListener titleChangeListener = new VipAccountTitleView.TitleClickListener() {
        @Override
        public void onTitleClick(int position) {
            // The position indexes services in all three calls, so it must be inside the loaded
            // list.
            requestPay(position);
            updateIntro(position);
            updateDetail(position);
        }
    };

    private String formatEndTime(long endTime) {
        // An end time of 0 gives the plain string; any other value is formatted as a date into the
        // format string.
        return endTime != 0L ? String.format(getResources().getString(R.string.vip_end_time_format),
                DeviceAppUtils.formatDate(endTime)) : getResources().getString(R.string.vip_end_time);
    }

    private void updateIntro(int position) {
        introTitles = services.get(position).descriptions;
        // Before setupIntroList creates the list this is null, so only the field changes, and the
        // new adapter reads it when created.
        if (introRecyclerView != null) {
            introAdapter.notifyDataSetChanged();
        }
    }

    private void updateDetail(int position) {
        String qrPrompt = services.get(position).subDesc;
        // The third service always shows the default prompt, whatever its subDesc.
        if (position == 2) {
            qrPrompt = null;
        }
        // A non-empty subDesc is shown in red; otherwise the default QR text is shown in black.
        if (!TextUtils.isEmpty(qrPrompt)) {
            detailView.qrPrompt.setText(qrPrompt);
            detailView.qrPrompt.setTextColor(Color.RED);
        } else {
            detailView.qrPrompt.setText(getResources().getString(R.string.vip_qr_text));
            detailView.qrPrompt.setTextColor(Color.BLACK);
        }
        detailView.qrPrompt.requestLayout();

    }

    private void showQrCode(final String url) {
        ImageLoader.loadBitmap(this, url, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                detailView.hideLoading();
                detailView.qrContent.setImageBitmap(bitmap);
                // A QR loaded while logged out is the login QR, so login checking starts through
                // the presenter.
                if (!Preferences.isLoggedIn(appContext)) {
                    loginQrShown = true;
                    presenter.checkLogin(VipAccountActivity.this);
                }
            }
        });
    }

    // Not logged in: ask for the login QR code; logged in: fetch the pay QR code of the service
    private void requestPay(int position) {
        if (!Preferences.isLoggedIn(appContext)) {
            // With no presenter, nothing is requested and no loading is shown.
            if (presenter != null) {
                detailView.showLoading();
                pendingPayUrl = null;
                presenter.showPay(this);
            }
        } else {
            detailView.showLoading();
            PayInfoFetcher.fetchPayInfo(services.get(position).url, "", payCallback);
        }
    }

    private void bindViews() {
        titleView = accountLayout.titleView;
        detailView = accountLayout.detailView;
    }

    private void initPresenter() {
        // The constructor also calls onResult(this), so presenter ends up holding the same
        // object either way.
        presenter = new VipAccountPresenter(this);
        // VipAccountPresenter.onDone has an empty body.
        presenter.onDone();
    }

    private void readIntent() {
        Bundle argument = getIntent().getExtras();
        if (argument != null) {
            serviceName = argument.getString("vip_service_name");
        }
    }

    private void handleTitleMessage() {
        fillTitles();
    }

    private void handleIntroMessage() {
        setupIntroList();
    }

    private void handleDetailMessage() {
        loadDetail();
    }

    private void fillTitles() {
        if (services != null && services.size() > 0) {
            // Names and end times are parallel arrays indexed like services.
            String[] titles = new String[services.size()];
            String[] endTime = new String[services.size()];
            for (int i = 0; i < services.size(); i++) {
                titles[i] = services.get(i).name;
                endTime[i] = formatEndTime(services.get(i).endTime);
            }
            titleView.setTitles(titles, endTime);
            titleView.setSelected(true);
        }
    }

    private void setupIntroList() {
        if (services != null && services.size() > 0) {
            // These run before the adapter exists, so they fill introTitles and the prompt for the
            // first service without notifying any list.
            updateIntro(0);
            updateDetail(0);
            introRecyclerView = detailView.productsIntroduction;
            layoutManager = new LinearLayoutManager(appContext);
            introRecyclerView.setLayoutManager(layoutManager);
            introAdapter = new IntroAdapter();
            introRecyclerView.setAdapter(introAdapter);
        }
    }

    private void loadDetail() {
        // Detail loading always starts with the first service.
        if (detailView != null) {
            requestPay(0);
        }
    }

    @Override
    public void onResult(VipAccountContract.VipAccountPresenterContract vipAccountPresenter) {
        // Called from the presenter's constructor.
        presenter = vipAccountPresenter;
    }

    @Override
    public void showQr(String url) {
        showQrCode(url);
    }

    @Override
    public void onDataLoaded(ArrayList serviceInfo) {
        Log.e(CLASS_NAME, "finishData: serviceInfo=" + serviceInfo.size());
        if (serviceInfo != null && serviceInfo.size() > 0) {
            // This is the presenter's list object, which the presenter clears and refills on the
            // next successful load.
            services = serviceInfo;
            messageHandler.sendEmptyMessage(0);
            messageHandler.sendEmptyMessage(1);
            messageHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onLoginRequired(String uuid) {
        // The argument is not used; user info is fetched, and loginCallback reloads services on
        // success.
        UserInfoSyncService.fetchUserInfo(VipAccountActivity.this, loginCallback);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only key-down events are consumed; key-up events for these keys go on to the superclass.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    accountLayout.keyLeft();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    accountLayout.keyRight();
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void loadServices() {
        presenter.loadServices();
    }

    @Override
    public void showPrevTitle() {
        if (accountLayout != null) {
            accountLayout.postShowLoading();
        }
    }

    @Override
    public void showNextTitle() {
        if (accountLayout != null) {
            accountLayout.postHideLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // The layout must exist before bindViews reads its title and detail views, and the
        // presenter must exist before loadServices calls it.
        accountLayout = new VipAccountLayout(appContext);
        accountLayout.setTitleChangeListener(titleChangeListener);
        setContentView(accountLayout);
        bindViews();
        initPresenter();
        readIntent();
        loadServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Through the model, this resets LoginHelper.
        presenter.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Login checking is paused here and resumed through checkLogin once a login QR has been
        // shown.
        LoginHelper.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks resume only if a login QR was shown and the user is still logged out.
        if (loginQrShown && presenter != null && !Preferences.isLoggedIn(appContext)) {
            presenter.checkLogin(this);
        }
    }

    @Override
    public void showScanFailure() {
        // Confirming the dialog closes this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TcResources.getLocalizedString(this, "qr_scanning_failure"));
        builder.setPositiveButton(TcResources.getLocalizedString(this, "positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VipAccountActivity.this.finish();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private class IntroAdapter extends RecyclerView.Adapter {

        /**
         * Rows cycle through the five icons: row 5 uses the first icon again.
         */
        private final int[] introIcons = {
                R.drawable.vip_intro_icon_1,
                R.drawable.vip_intro_icon_2,
                R.drawable.vip_intro_icon_3,
                R.drawable.vip_intro_icon_4,
                R.drawable.vip_intro_icon_5
        };

        @Override
        public int getItemCount() {
            return introTitles != null ? introTitles.length : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createIntroHolder(parent, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIntro((IntroViewHolder) holder, position);
        }

        public void bindIntro(IntroViewHolder holder, int position) {
            // Empty entries leave the holder unchanged, so a reused row keeps its previous text
            // and icon.
            if (introTitles == null || introTitles.length == 0 || TextUtils.isEmpty(introTitles[position])) {
                return;
            }

            holder.titleView.setText(introTitles[position]);
            holder.iconView.setBackgroundResource(introIcons[position % 5]);

        }

        public IntroViewHolder createIntroHolder(ViewGroup parent, int position) {
            // The field is overwritten on every inflate and holds the last created row.
            introItemView = LayoutInflater.from(appContext).inflate(R.layout.layout_vip_introduction_item, parent, false);
            return new IntroViewHolder(introItemView);
        }
    }

    private class IntroViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        IntroViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.vip_icon);
            titleView = (TextView) itemView.findViewById(R.id.vip_intro_title);
        }
    }
}
