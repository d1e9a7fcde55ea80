/*
 * Decides how to open a video the user picked on the TV. It looks up the video's details and
 * checks its unlock state, then either starts the matching player activity or sends the user to
 * payment, VIP or login screens. setVideoAndEpisode is the entry point: it either fetches missing
 * details through a private EventBus or posts message 1 to a main-looper Handler, and from there
 * each step hands off by message code (1 load status, 2 classify, 3 per-episode check, 4
 * free-or-paid, 6 play, 12 pay info, and so on). The asynchronous results land in unlockCallback,
 * the per-episode BundleCallback and payCallback, which store fields on the presenter and post the
 * next code. All steps share those fields (videoInfo, episodeIndex, isFree, payUrl, serviceType,
 * tryWatchTime, tvStatusList), and message 6 clears the selection after launching the player.
 */
package com.sysato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.activity.BaseLoadingActivity;
import com.sysato.tv.activity.YoutubeOriginalApiVideoPlayerActivity;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.helper.UnlockStatusHelper;
import com.sysato.tv.helper.pay.PayInfoFetcher;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.player.cibn.CibnPlayerActivity;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;
import com.bravovio.web.RequestError;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the ProfileSyncManager listener, forwarding each sync outcome to whichever
 * VideoPageListener requestLogin stored, so a successful login can restart the unlock check. The
 * context must be an activity extending BaseLoadingActivity, since several steps cast to it.
 */
public class VideoUnlockPresenter implements ProfileSyncManager.ProfileSyncListener {

    private Context context;

    private FrameLayout container;
    private LoadingView loadingDialog;

    private EventBus eventBus;

    private VideoInfo videoInfo;
    /**
     * Id of the video being opened; set to -1 when the loading view is cancelled or the player has
     * launched, so a late video-info event for the old id fails the check in
     * onGettingVideoRecommends.
     */
    private int videoId;
    /**
     * Request code given to startActivityForResult for the buy-tips screen; the hosting activity
     * receives it back with that screen's result.
     */
    private final int requestCode = 16;
    private ApiVideoResult videoResult;
    private VideoRelated.VideoRelatedItem[] relatedItems;
    /**
     * Starts true, so a video counts as free until a status response says otherwise; when false,
     * the player also receives the try-watch time.
     */
    private boolean isFree = true;
    /**
     * Kind of result from the TV unlock check; dispatchVideoStatus only continues for
     * "extra_type_video" or "extra_type_tv" and stops on anything else.
     */
    private String unlockStatusType = null;
    private String payUrl = null;
    private String serviceType = null;
    private String pendingTitle = null;
    /**
     * Listener stored by requestLogin; the three ProfileSyncListener methods forward to it and do
     * nothing while it is null.
     */
    private BaseVideoActivity.VideoPageListener callback;
    /**
     * Try-watch duration read from the unlock status bundle, 0 when absent; a positive value makes
     * payCallback start playback instead of showing payment.
     */
    private int tryWatchTime = 0;
    /**
     * -1 means no episode is chosen; message 3 skips the per-episode check while it is negative.
     */
    private int episodeIndex = -1;
    private boolean isChildrenVideo = false;
    /**
     * One unlock status per TV episode, in the order the status result lists them; handed to the
     * player only when it has been filled.
     */
    private ArrayList<Integer> tvStatusList = null;

    @Override
    public void onFailed(String message) {
        if (null != callback) {
            callback.onMessage(message);
        }
    }

    @Override
    public void onSuccess(int status) {
        if (null != callback) {
            callback.onStatusChanged(status);
        }
    }

    @Override
    public void onComplete() {
        if (null != callback) {
            callback.onDismiss();
        }
    }

    /**
     * Maps a service name to the matching expiry field of the user info. A null user, an empty
     * name or an unknown name gives -1; e.g. "live" returns liveExpireTime, while "music" returns
     * -1.
     */
    private long getServiceValue(String service, ApiUserProfile.UserInfo info) {
        long ret = -1;
        if (null == info || TextUtils.isEmpty(service)) {
            return ret;
        }

        switch (service) {
            case "vip":
                ret = info.vipExpireTime;
                break;
            case "ugirls":
                ret = info.ugirlsExpireTime;
                break;
            case "live":
                ret = info.liveExpireTime;
                break;
            case "bangtv":
                ret = info.bangtvExpireTime;
                break;
            case "jp_videos":
                ret = info.jpVideosExpireTime;
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Receives video details posted on this presenter's EventBus after setVideoAndEpisode had to
     * fetch them. A result for a different id, or one arriving after cancel set videoId to -1, is
     * dropped; otherwise the selection is run again so the details can be looked up anew.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(VideoInfo videoInfo) {
        hideLoadingDialog();

        int id = videoInfo.id;
        if (videoId != id) {
            return;
        }
        setVideoAndEpisode(id, episodeIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // Only codes 1011 and 1012 show a toast; other request errors are ignored here.
        switch (error.code) {
            case 1011:
            case 1012:
                Toast.makeText(context, R.string.error_info, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    public VideoUnlockPresenter(Context context, FrameLayout container) {
        this.context = context;

        // eventBus is always null at this point, so each presenter gets its own EventBus instead
        // of the default one, and video-info tasks started with it deliver only to this instance.
        if (null == eventBus) {
            eventBus = new EventBus();
        }
        eventBus.register(this);

        this.container = container;
    }

    /**
     * Opens the buy-tips screen for a result, with the current service type and pay link. The
     * bundle only gates the call; its contents are not forwarded. The context must be a
     * BaseLoadingActivity.
     */
    private void openBuyTipsForResult(Bundle bundle) {
        if (null != bundle) {
            Intent intent = new Intent(context, BuyTipsActivity.class);
            intent.putExtra("service_type", serviceType);
            intent.putExtra("pay_length_url", payUrl);
            ((BaseLoadingActivity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Adds the playback start point from watch history: the stored episode and source type, the
     * stored path index for non-children videos, and the last position. With no history row it
     * returns early, so the player gets episode_id equal to the requested index and no
     * cur_position.
     */
    private void fillPlayerArgs(Bundle bundle, VideoInfo videoInfo, int episodeIndex) {
        bundle.putInt("video_id", videoInfo.id);
        bundle.putBoolean("is_children_video", isChildrenVideo);
        bundle.putBoolean("add_ad", true);

        int playPosition = 0;
        int episodeId = episodeIndex;
        bundle.putInt("episode_id", episodeIndex);
        if (isChildrenVideo) {
            WatchHistory episodeRecord = VideoDao.getWatchHistory(videoInfo.id, episodeIndex);
            if (null == episodeRecord) {
                return;
            }
            episodeId = episodeRecord.episodeIndex;
            bundle.putInt("episode_id", episodeId);
            bundle.putString("site_type", episodeRecord.sourceType);
            // Negative stored positions are ignored and playback stays at 0; e.g. -1 starts at 0,
            // while 4500 resumes at 4500.
            if (episodeRecord.lastPosition >= 0) {
                playPosition = episodeRecord.lastPosition;
            }
        } else {
            WatchHistory wh = VideoDao.getWatchHistory(videoInfo.id, episodeId);
            if (null == wh) {
                return;
            }
            bundle.putInt("episode_id", wh.episodeIndex);
            bundle.putInt("url_index", wh.lastPathIndex);
            bundle.putString("site_type", wh.sourceType);
            if (wh.lastPosition >= 0) {
                playPosition = wh.lastPosition;
            }
        }

        bundle.putInt("cur_position", playPosition);
        bundle.putBoolean("is_children_video", isChildrenVideo);
    }

    /**
     * Keeps the listener and starts a profile sync for the current activity.
     */
    private void requestLogin(BaseVideoActivity.VideoPageListener callback) {
        this.callback = callback;
        ProfileSyncManager profileSyncManager = ProfileSyncManager.create(context.getApplicationContext());
        // The outcome comes back through onSuccess, onFailed and onComplete, which forward to the
        // listener stored just above; the context must be an Activity.
        profileSyncManager.syncProfile((Activity) context, this);
    }

    private final int dialogCodeBase = 2000;
    /**
     * Dialog id used with removeDialog; showLoginDialog builds a dialog only for this id.
     */
    private final int dialogCodeLogin = 2000 + 1;

    /**
     * Loads the unlock status of the video; the result goes to unlockCallback.
     *
     * @param videoInfo the video info
     */
    private void loadUnlockStatus(VideoInfo videoInfo) {
        // check unlock status
        if (null != videoInfo) {
            // Shown before the request; unlockCallback hides it when the result arrives.
            showLoadingDialog();
            UnlockStatusHelper.checkTvUnlockStatus(videoInfo, videoInfo.id, unlockCallback);
        }
    }

    private final String definitionKey = "definition";
    private final String oldSourceNameKey = "old_source_name";
    private final String newVideoSiteKey = "new_video_site";
    private final String downloadTitleKey = "download_title";

    /**
     * Picks the player from the video type: YouTube videos get the YouTube player and an id parsed
     * from the episode link, innerType 5 uses the Cibn player, and everything else uses the Qx
     * player, with a portrait flag for innerType 6 or 7.
     */
    private void startPlayer(VideoInfo videoInfo, int episodeIndex, VideoRelated.VideoRelatedItem[] relatedItems, Bundle dataArguments) {
        if (null == videoInfo) {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (videoInfo.youtube) {
            intent.setClass(context, YoutubeOriginalApiVideoPlayerActivity.class);
            bundle.putBoolean("is_youtube_video", true);
            // The episode index from findEpisodeIndex is clamped to at least 0, so a negative
            // result such as -1 reads episode 0.
            bundle.putString("youtube_video_id", getYoutubeVideoId(videoInfo, Math.max(DeviceAppUtils.findEpisodeIndex(videoInfo, episodeIndex), 0)));
        } else if (videoInfo.innerType == 5) {
            intent.setClass(context, CibnPlayerActivity.class);
        } else {
            intent.setClass(context, QxPlayerActivity.class);

            if (videoInfo.innerType == 6
                    || videoInfo.innerType == 7) {
                bundle.putBoolean("extra_play_is_portray", true);
            }
        }

        fillPlayerArgs(bundle, videoInfo, episodeIndex);
        bundle.putSerializable("extra_also_likes", relatedItems);
        if (null != tvStatusList) {
            bundle.putIntegerArrayList("extra_player_tv_video_state", tvStatusList);
        }
        // Try-watch time only applies to paid videos, so it is sent only when isFree is false.
        if (!isFree) {
            bundle.putInt("extra_player_try_see_time", tryWatchTime);
        }

        // From the handler this bundle is never null, because Message.getData creates an empty one
        // when none was set. It is filled with the presenter's own selection and nested under
        // extra_player_pay, carrying pay info when it comes from payCallback.
        if (null != dataArguments) {
            dataArguments.putSerializable("video_info", this.videoInfo);
            dataArguments.putInt("episode", this.episodeIndex);
            dataArguments.putString("service_type", serviceType);
            bundle.putBundle("extra_player_pay", dataArguments);
        }

        if (!TextUtils.isEmpty(payUrl)) {
            bundle.putString("extra_player_pay_link", payUrl);
        }

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * onDismissed drops the reference, so showLoadingDialog won't dismiss a finished view.
     * onCancel sets videoId to -1, so a video-info event still in flight fails the id check.
     */
    private LoadingView.LoadingListener loadingListener = new LoadingView.LoadingListener() {
        @Override
        public void onDismissed() {
            loadingDialog = null;
        }

        @Override
        public void onCancel() {
            videoId = -1;
        }
    };

    /**
     * Listener that the login dialog hands to requestLogin. Any successful sync status posts
     * message 1, which restarts the unlock check for the current video; failures and dismissal are
     * ignored.
     */
    BaseVideoActivity.VideoPageListener fallbackCallback = new BaseVideoActivity.VideoPageListener() {
        @Override
        public void onDismiss() {
        }

        @Override
        public void onStatusChanged(int status) {
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onMessage(String message) {
        }
    };

    /**
     * Free videos clear waitingForUnlock and go to playback through message 8; paid ones request
     * pay info through message 12.
     */
    private void dispatchUnlockResult(boolean isFreeVideo) {
        if (isFreeVideo) {
            waitingForUnlock = false;
            handler.sendEmptyMessage(8);
        } else {
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Routes by result kind: a per-video result (message 4) already carries isFree, while a TV
     * result (message 3) needs a further per-episode check. Empty or unknown kinds end the flow
     * with nothing shown.
     */
    private void dispatchVideoStatus() {
        if (TextUtils.isEmpty(unlockStatusType)) {
            return;
        }

        int message;
        if (unlockStatusType.equals("extra_type_video")) {
            message = 4;
        } else if (unlockStatusType.equals("extra_type_tv")) {
            message = 3;
        } else {
            return;
        }

        handler.sendEmptyMessage(message);
    }

    private String getYoutubeVideoId(VideoInfo videoInfo, int episodeIndex) {
        if (null == videoInfo) {
            return null;
        }

        String urlString = videoInfo.episodes[episodeIndex].link;
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }

        // the id is the second path segment after the host
        String firstParams = urlString.split("//")[1];
        return firstParams.split("/")[1];
    }

    /**
     * Runs every step on the main thread. Each case reads the shared presenter fields as they are
     * when the message is handled, not when it was posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (null == msg) {
                return;
            }

            switch (msg.what) {
                // Marks an unlock as pending so that checkVipUnlock will act, then queries the
                // status.
                case 1: {
                    // load the unlock status of the current video
                    waitingForUnlock = true;
                    loadUnlockStatus(videoInfo);
                }
                break;
                case 2: {
                    dispatchVideoStatus();
                }
                break;
                case 3: {
                    // The selection may never have been set, or may have been cleared by message
                    // 6, so the per-episode check is skipped.
                    if (null == videoInfo || episodeIndex < 0) {
                        return;
                    }
                    fetchUnlockStatus(episodeIndex);
                }
                break;
                case 4:
                    dispatchUnlockResult(isFree);
                    break;
                case 5:
                    showLoginPrompt();
                    break;
                case 6: {
                    if (null == videoInfo) {
                        return;
                    }

                    // Playback starts from the current fields, then the selection is cleared.
                    // Cases 3 and 6 both return once videoInfo is null, so late messages from the
                    // finished flow cannot relaunch the video.
                    isChildrenVideo = false;
                    startPlayer(videoInfo, episodeIndex, relatedItems, msg.getData());
                    videoId = -1;
                    episodeIndex = -1;
                    videoInfo = null;
                }
                break;
                case 7: {
                    checkVipAndProceed();
                }
                break;
                case 8: {
                    onPaymentChecked(videoInfo, episodeIndex);
                }
                break;
                case 9:
                    startBuyTips(msg.getData());
                    break;
                case 10:
                    openVipService();
                    break;
                case 11:
                    openBuyTipsForResult(msg.getData());
                    break;
                case 12:
                    requestPayQrCode();
                    break;
            }

        }
    };

    /**
     * Same screen as openBuyTipsForResult but started without a result; payCallback uses it when
     * the user is logged in.
     */
    private void startBuyTips(Bundle bundle) {
        if (null != bundle) {
            Intent intent = new Intent(context, BuyTipsActivity.class);
            intent.putExtra("service_type", serviceType);
            intent.putExtra("pay_length_url", payUrl);
            context.startActivity(intent);
        }
    }

    /**
     * Confirming the dialog removes it by id and starts a profile sync with fallbackCallback,
     * which re-runs the unlock check on success.
     */
    private void showLoginDialog(int dialogId) {
        if (dialogId == dialogCodeLogin) {
            final String text = context.getString(R.string.recommend_login_prompt);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((Activity) context).removeDialog(dialogCodeLogin);
                    requestLogin(fallbackCallback);
                }
            });

            builder.create();
            builder.show();
        }
    }

    /**
     * Handles pay info for a paid video. A missing bundle or empty pay_url shows a centered
     * failure toast; otherwise the link is stored and the bundle rides along on the next message.
     */
    private PayInfoFetcher.PayInfoCallback payCallback = new PayInfoFetcher.PayInfoCallback() {
        @Override
        public void onPayInfoLoaded(Bundle bundle) {
            hideLoadingDialog();

            if (null == bundle) {
                ToastUtil.create().makeLongTextRes(context.getApplicationContext(), R.string.pay_tips_qr_failed)
                        .setGravity(Gravity.CENTER, 0, 0).show();
                return;
            }

            String payUrl = bundle.getString("pay_url", null);
            if (TextUtils.isEmpty(payUrl)) {
                ToastUtil.create().makeLongTextRes(context.getApplicationContext(), R.string.pay_tips_qr_failed)
                        .setGravity(Gravity.CENTER, 0, 0).show();
                return;
            }
            VideoUnlockPresenter.this.payUrl = payUrl;
            Message msg = new Message();
            msg.setData(bundle);

            // For example, tryWatchTime 300 posts 6, so the player gets the try-watch time and pay
            // link. With 0 it posts 9 when logged in, or 11 to open buy tips for a result.
            if (tryWatchTime > 0) {
                // if it has a try watch time, goto play immediately;
                msg.what = 6;
                handler.sendMessage(msg);
            } else {
                // if not try watch, show pay tools;
                if (Preferences.isLoggedIn(context.getApplicationContext())) {
                    msg.what = 9;
                    handler.sendMessage(msg);
                } else {
                    msg.what = 11;
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Opens the stored pay link through the hosting activity when one is set.
     */
    private View.OnClickListener payLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(payUrl)) {
                ((BaseLoadingActivity) context).loadWithTimeout(payUrl);
            }
        }
    };

    private void showLoginPrompt() {
        showLoginDialog(dialogCodeLogin);
    }

    /**
     * True while an unlock is being checked or awaiting confirmation. Message 1 and
     * markPendingUnlock set it; a free result or checkVipUnlock clears it.
     */
    private boolean waitingForUnlock = false;

    /**
     * An active VIP plays right away through message 6; an expired VIP opens the VIP service page
     * through message 10; with no stored user, the login dialog is shown.
     */
    private void checkVipAndProceed() {
        ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(context);
        if (null != userInfo) {
            if (DeviceAppUtils.isNotExpired(userInfo.vipExpireTime)) {
                handler.sendEmptyMessage(6);
            } else {
                handler.sendEmptyMessage(10);
            }
        } else {
            showLoginDialog(dialogCodeLogin);
        }
    }

    /**
     * Acts only while waitingForUnlock is set, and clears it first, so repeated calls do nothing
     * until another check starts. If the user's expiry for serviceType passes isNotExpired, the
     * status is reloaded through markPendingUnlock; otherwise a toast is shown.
     */
    public void checkVipUnlock() {
        if (waitingForUnlock) {
            waitingForUnlock = false;
            ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(context);
            long value = getServiceValue(serviceType, userInfo);
            if (DeviceAppUtils.isNotExpired(value)) {
                markPendingUnlock();
            } else {
                ToastUtil.showText(context, context.getResources().getString(R.string.have_not_vip), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Checks the unlock status of the given episode of the current video.
     */
    public void fetchUnlockStatus(int episodeIndex) {
        showLoadingDialog();
        UnlockStatusHelper.checkVideoUnlockStatus(videoInfo, episodeIndex, new BundleCallback() {
            @Override
            public void onResult(Bundle bundle) {
                hideLoadingDialog();
                if (null == bundle || null == context) {
                    return;
                }

                String type = bundle.getString("extra_type_unlock_video_status");
                if (TextUtils.isEmpty(type)) {
                    return;
                }

                // Only per-video results are used here: they set isFree, payUrl and serviceType
                // and post message 4. A null videoStatus or any other type stops the flow with the
                // loading view hidden.
                if (!TextUtils.isEmpty(type) && type.equals("extra_type_video")) {
                    videoResult = (ApiVideoResult) bundle.getSerializable("extra_type_video_data");
                    if (null != videoResult) {
                        ApiVideoResult.VideoStatus videoStatus = videoResult.videoStatus;
                        if (null == videoStatus) {
                            return;
                        }

                        isFree = videoStatus.status;
                        payUrl = videoStatus.url;
                        serviceType = videoStatus.serviceType;
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        });
    }

    /**
     * Stores the TV check result: the kind and try-watch time every time, then either the
     * per-video payment fields or the per-episode TV statuses, depending on the kind. It then
     * posts message 2 to classify. A null kind still posts 2, which stops because
     * dispatchVideoStatus ignores empty kinds.
     */
    private BundleCallback unlockCallback = new BundleCallback() {
        @Override
        public void onResult(Bundle bundle) {
            hideLoadingDialog();
            if (null == bundle) {
                return;
            }

            unlockStatusType = bundle.getString("extra_type_unlock_video_status");
            tryWatchTime = bundle.getInt("extra_player_try_see_time", 0);
            if (null == unlockStatusType) {
                handler.sendEmptyMessage(2);
                return;
            }

            if (unlockStatusType.equals("extra_type_video")) {
                videoResult = (ApiVideoResult) bundle.getSerializable("extra_type_video_data");
                if (null != videoResult) {
                    isFree = videoResult.videoStatus.status;
                    payUrl = videoResult.videoStatus.url;
                    serviceType = videoResult.videoStatus.serviceType;
                }
            } else if (unlockStatusType.equals("extra_type_tv")) {
                ApiTvStatusResult tvStatusResult = (ApiTvStatusResult) bundle.getSerializable("extra_type_tv_data");
                if (null != tvStatusResult) {
                    // Rebuilt on each TV result, so statuses from an earlier video don't mix in.
                    tvStatusList = new ArrayList<>();
                    for (ApiTvStatusResult.TvStatus status : tvStatusResult.tvStatuses) {
                        tvStatusList.add(status.unlockStatus);
                    }
                }
            }

            handler.sendEmptyMessage(2);
        }
    };

    /**
     * Hands a fixed in-app URI to the hosting activity; the context must be a BaseLoadingActivity.
     */
    private void openVipService() {
        final String uri = "truecolor-kankan://vip_service/千寻VIP";
        ((BaseLoadingActivity) context).loadWithTimeout(uri);
    }

    private void requestPayQrCode() {
        // An empty link is sent as null.
        final String pay_uri = TextUtils.isEmpty(payUrl) ? null : payUrl;
        showLoadingDialog();
        PayInfoFetcher.fetchPayInfo(pay_uri, serviceType, payCallback);
    }

    private void showLoadingDialog() {
        // Any existing view is dismissed first, so only one loading view sits in the container at
        // a time.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }

        loadingDialog = new LoadingView(context, R.string.loading_data);
        loadingDialog.setLoadingListener(loadingListener);
        loadingDialog.show(container);
    }

    private void hideLoadingDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Entry point for a click. It stores the selection, then either starts a fetch whose result
     * returns through onGettingVideoRecommends, or posts message 1 when the details are cached.
     */
    public void setVideoAndEpisode(int videoId, int episodeIndex) {
        VideoInfo videoInfo = VideoInfoCache.getCachedVideo(videoId);

        // save current click param
        this.videoId = videoId;
        this.episodeIndex = episodeIndex;
        this.videoInfo = videoInfo;

        if (null == videoInfo) {
            isChildrenVideo = false;
            CacheTasks.videoInfoTask(eventBus, videoId);
            showLoadingDialog();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    public void onPaymentChecked(VideoInfo videoInfo, int episodeIndex) {
        Preferences.isLoggedIn(context);
        // Plays the presenter's stored selection through message 6, whatever arguments were
        // passed.
        handler.sendEmptyMessage(6);
    }

    /**
     * Re-arms the pending flag and reloads the unlock status, e.g. after checkVipUnlock finds a
     * valid subscription.
     */
    public void markPendingUnlock() {
        waitingForUnlock = true;
        handler.sendEmptyMessage(1);
    }
}
