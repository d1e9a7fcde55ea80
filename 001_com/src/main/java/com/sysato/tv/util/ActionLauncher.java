/*
 * Turns a URI string into an action object through ActionParser and acts on the action's concrete
 * type. Most actions start an activity with extras copied from the action's fields. Some clear
 * stored favorites or history, check for updates, or launch or download another app. handleUri is
 * the entry point, and handleAction is one chain of instanceof tests; any unmatched type opens a
 * web page with the action's URI. A RunAction is resolved in a background task: RedirectResolver
 * requests the URL without following redirects, takes the Location header value, remembers it in a
 * static map shared by every call, and feeds the result back into handleUri. The optional
 * ActionHandler is told start before that work and stop after it.
 */
package com.sysato.tv.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.AppConfig;
import com.sysato.tv.ChildHistoryActivity;
import com.sysato.tv.action.ActionHandler;
import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.ApkDetailAction;
import com.sysato.tv.action.AppAction;
import com.sysato.tv.action.BaseAction;
import com.sysato.tv.action.ChannelAction;
import com.sysato.tv.action.ChildrenAllAction;
import com.sysato.tv.action.ChildrenHistoryAction;
import com.sysato.tv.action.ChildrenLoopAction;
import com.sysato.tv.action.ChildrenPlayAction;
import com.sysato.tv.action.ClearFavoriteAction;
import com.sysato.tv.action.ClearHistoryAction;
import com.sysato.tv.action.DownloadGameAction;
import com.sysato.tv.action.EmptyAction;
import com.sysato.tv.action.InstallAction;
import com.sysato.tv.action.LiveAction;
import com.sysato.tv.action.MySysatoAction;
import com.sysato.tv.action.PlayAction;
import com.sysato.tv.action.PlayLiveAction;
import com.sysato.tv.action.PortraitAction;
import com.sysato.tv.action.RecommendVideoAction;
import com.sysato.tv.action.RunAction;
import com.sysato.tv.action.SearchAction;
import com.sysato.tv.action.SettingAction;
import com.sysato.tv.action.ShortVideoAction;
import com.sysato.tv.action.StarAction;
import com.sysato.tv.action.StarDescribeAction;
import com.sysato.tv.action.TopicAction;
import com.sysato.tv.action.TvCibnLiveAction;
import com.sysato.tv.action.TvLiveAction;
import com.sysato.tv.action.TvPayCenterAction;
import com.sysato.tv.action.UpdateAction;
import com.sysato.tv.action.VideoAction;
import com.sysato.tv.action.VipServiceAction;
import com.sysato.tv.action.XintvAction;
import com.sysato.tv.action.YoutubeAction;
import com.sysato.tv.action.ZhanqiAllAction;
import com.sysato.tv.action.ZhanqiDetailAction;
import com.sysato.tv.LiveRoomPlayActivity;
import com.sysato.tv.action.ZhanqiListAction;
import com.sysato.tv.activity.ApkDetailActivity;
import com.sysato.tv.activity.ChannelActivity;
import com.sysato.tv.activity.ChildrenAllActivity;
import com.sysato.tv.activity.HomeActivity;
import com.sysato.tv.activity.LiveActivity;
import com.sysato.tv.ChildrenLoopActivity;
import com.sysato.tv.LivePlayActivity;
import com.sysato.tv.ShortNewsPlayActivity;
import com.sysato.tv.activity.SearchActivity;
import com.sysato.tv.activity.SettingAndDownloadActivity;
import com.sysato.tv.activity.StarActivity;
import com.sysato.tv.activity.StarDescribeActivity;
import com.sysato.tv.activity.TopicActivity;
import com.sysato.tv.activity.VideoDetailActivity;
import com.sysato.tv.activity.VideoSpecialActivity;
import com.sysato.tv.activity.WebViewActivity;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.player.cibn.CibnPlayerActivity;
import com.sysato.tv.portrait.LiveRoomsActivity;
import com.sysato.tv.vip.VipAccountActivity;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.HttpResponse;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLauncher {
    /**
     * Maps a requested URL to the Location value it redirected to, so a repeated RunAction for the
     * same URL skips the network request. Entries are only ever added, and only when a Location
     * value was found.
     */
    private static HashMap<String, String> redirectCache = new HashMap<>();

    /**
     * Resolves one RunAction URL on a TaskExecutor thread and then dispatches the resolved target
     * through handleUri.
     */
    private static class RedirectResolver extends BackgroundTask {
        /**
         * Calls stop on the callback if the message sent in runTask is still pending after 5000
         * ms. The handler is bound to the looper of the thread that constructs the resolver, not
         * the task thread.
         */
        private Handler timeoutHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(callback != null)
                    callback.stop(context, null);
            }
        };
        private Context context;
        private String url;
        private ActionHandler callback;

        public RedirectResolver(Context context, String url, ActionHandler callback) {
            this.context = context;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected void runTask() {
            // Only values beginning with "http" (so "https" too) are resolved. Null, empty or
            // other schemes end the callback with stop and launch nothing.
            if(TextUtils.isEmpty(url) || !url.startsWith("http")) {
                if(callback != null)
                    callback.stop(context, null);
                return;
            }

            // A cached hit skips the request, but the timeout is still armed and then cancelled
            // right below.
            String ret = redirectCache.get(url);
            // The timeout is armed before the request because HttpConnectUtils.connect runs on
            // this thread and may take a while.
            timeoutHandler.sendEmptyMessageDelayed(0, 5000);
            if(ret == null) {
                // Redirects are turned off so the 3xx response itself is returned and its Location
                // header can be read, instead of the final page.
                HttpRequest request = new HttpRequest(url).setRedirect(false);
                HttpResponse response = HttpConnectUtils.connect(request);
                if(response != null) {
                    String[] headers = response.getHeaders();
                    if(headers != null) {
                        // headers come as name/value pairs; the value follows "Location"
                        boolean hit = false;
                        for(String s : headers) {
                            if(hit) {
                                redirectCache.put(url, s);
                                ret = s;
                                break;
                            }
                            if("Location".equals(s)) {
                                hit = true;
                            }
                        }
                    }
                }
            }
            // Cancels the pending timeout once the request has returned, whether or not a Location
            // value was found.
            timeoutHandler.removeCallbacksAndMessages(null);

            // Without a callback the resolved URL is never dispatched. With one, stop is sent
            // first, and then the result, possibly null, is parsed and handled like any other URI.
            if(callback != null) {
                callback.stop(context, null);
                ActionLauncher.handleUri(context, ret, callback);
            }
        }
    }

    /**
     * Holds the JSON payload of an InstallAction. optString yields "" and optInt yields 0 for
     * missing keys. On invalid JSON the constructor returns early, so every string stays null and
     * versionCode stays 0.
     */
    private static class AppLinkInfo {
        public String name;
        public String packageName;
        public int versionCode;
        public String downloadUrl;
        public String md5;
        public String intentUrl;
        public String link;

        public AppLinkInfo(String json) {
            JSONObject jsonRoot;
            try {
                jsonRoot = new JSONObject(json);
            } catch (JSONException e) {
                return;
            }
            name = jsonRoot.optString("name");
            packageName = jsonRoot.optString("package_name");
            versionCode = jsonRoot.optInt("version_code");
            downloadUrl = jsonRoot.optString("download_url");
            md5 = jsonRoot.optString("md5");
            intentUrl = jsonRoot.optString("intent_url");
            link = jsonRoot.optString("link");
        }
    }

    /**
     * Does nothing for a null context or action. Branches are tested top to bottom and the first
     * instanceof match wins, so if one action type extends another, the earlier branch takes it.
     * The callback is used only by the RunAction branch.
     */
    private static void handleAction(final Context context, BaseAction action, ActionHandler callback) {
        if(context == null || action == null)
            return;

        // A negative id means no video, and nothing is launched. FLAG_ACTIVITY_NEW_TASK lets the
        // detail page start from a non-Activity context such as the one handed to
        // RedirectResolver.
        if(action instanceof VideoAction) {
            VideoAction videoAction = (VideoAction)action;
            if(videoAction.videoId < 0)
                return;

            Intent intent = new Intent(context, VideoDetailActivity.class);
            intent.putExtra("video_id", videoAction.videoId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (action instanceof PlayAction) {
            PlayAction pa = (PlayAction)action;
            if(pa.videoId < 0)
                return;

            // Opens the player on the given episode and site at the action's start position.
            PlayerBaseActivity.startPlayer(context, pa.videoId, pa.episode, pa.site, pa.startPos, -1);

        } else if (action instanceof PlayLiveAction) {        //直播
            PlayLiveAction pa = (PlayLiveAction)action;
            // No activity is started here; the action only pushes episode, segment, quality,
            // volume and command values into the player's settings.
            PlayerBaseActivity.applyPlayerSettings(pa.episode, pa.segmentIndex, pa.segmentOffset, pa.hdFirst, pa.volume, pa.command);

        } else if(action instanceof SearchAction) {
            SearchAction searchAction = (SearchAction)action;

            Intent intent = new Intent();
            intent.setClass(context, SearchActivity.class);
            // The search word is attached only when the query is non-empty, so an empty query
            // opens the search page with no extras.
            if(!TextUtils.isEmpty(searchAction.query)) {
                Bundle bundle = new Bundle();
                bundle.putString("search_word", searchAction.query);
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
        } else if(action instanceof ChannelAction) {
            ChannelAction channelAction = (ChannelAction)action;
            // A channel type is required. have_detail and inner_type are copied as they are, even
            // when null.
            if(TextUtils.isEmpty(channelAction.type)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(context, ChannelActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("type", channelAction.type);
            bundle.putString("have_detail", channelAction.haveDetail);
            bundle.putString("inner_type", channelAction.innerType);
            intent.putExtras(bundle);
           context.startActivity(intent);
        } else if(action instanceof MySysatoAction) {
            Intent intent = new Intent();
            intent.setClass(context, HomeActivity.class);
            context.startActivity(intent);
        } else if(action instanceof LiveAction) {
            Intent intent = new Intent();
            intent.setClass(context, LivePlayActivity.class);
            context.startActivity(intent);
        } else if(action instanceof TopicAction) {
            TopicAction topicAction = (TopicAction)action;
            // A non-negative topic id opens the special page for that topic with special_type
            // "topic", while a negative id opens the topic list. StarAction follows the same
            // pattern with "star", and RecommendVideoAction uses "other" but does nothing for a
            // negative id.
            if(topicAction.topicId >= 0) {
                Intent intent = new Intent();
                intent.setClass(context, VideoSpecialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("special_type", "topic");
                bundle.putInt("special_id", topicAction.topicId);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(context, TopicActivity.class);
                context.startActivity(intent);
            }
        } else if(action instanceof StarAction) {
            StarAction starAction = (StarAction)action;
            if(starAction.starId >= 0) {
                Intent intent = new Intent();
                intent.setClass(context, VideoSpecialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("special_type", "star");
                bundle.putInt("special_id", starAction.starId);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(context, StarActivity.class);
                context.startActivity(intent);
            }
        } else if(action instanceof RecommendVideoAction) {
            RecommendVideoAction recommendAction = (RecommendVideoAction)action;
            if(recommendAction.videoId >= 0) {
                Intent intent = new Intent();
                intent.setClass(context, VideoSpecialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("special_type", "other");
                bundle.putInt("special_id", recommendAction.videoId);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        } else if(action instanceof ClearFavoriteAction) {
            // Only clears the stored data; no UI feedback is given here. The same holds for
            // ClearHistoryAction.
            VideoDao.clearFavorites();
        } else if(action instanceof ClearHistoryAction) {
            VideoDao.clearHistory();
        } else if(action instanceof SettingAction) {
            // showDialog exists only on Activity, so a setting action from any other context is
            // ignored.
            if(context instanceof Activity)//setting dialog
                ((Activity) context).showDialog(106);
        } else if(action instanceof UpdateAction) {//update
            // The toast is posted to the UI thread because handleAction can run on a worker thread
            // when RedirectResolver calls handleUri. A non-Activity context skips both the toast
            // and the update check.
            if(context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showText(context, context.getString(R.string.check_update), Toast.LENGTH_SHORT);
                    }
                });
                AppUpdater.checkUpdate(context);
            }
        } else if(action instanceof AppAction) {
            AppAction appAction = (AppAction)action;
            // An installed package is launched with the action's click URL. Otherwise the APK is
            // downloaded from downloadUrl and checked against md5, and only the start of the
            // download shows a toast.
            if(AppLauncher.isAppInstalled(context, appAction.packageName))
                AppLauncher.launchApp(context, appAction.packageName, appAction.clickUrl);
            else
                AppLauncher.downloadApk(context, appAction.downloadUrl, appAction.md5, new AppLauncher.DownloadCallback() {
                    @Override
                    public void onStart() {
                        if(!(context instanceof Activity))
                            return;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showText(context, context.getString(R.string.check_update), Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
        } else if(action instanceof DownloadGameAction) {
            Intent intent = new Intent(context, SettingAndDownloadActivity.class);
            intent.putExtra("type_select_item", 1);
            context.startActivity(intent);
        } else if(action instanceof ApkDetailAction) {
            ApkDetailAction apkAction = (ApkDetailAction)action;
            // Both a non-negative id and a non-empty site are required, and site is read as the
            // package name below.
            if(apkAction.videoId < 0 || TextUtils.isEmpty(apkAction.site))
                return;

            boolean needUpdate = false;
            String apkPackage = apkAction.site;
            AppLaunchInfo apkInfo = PackageUtils.getAppInfo(context, apkPackage);
            // An installed package whose info type is at least the action's index is opened
            // directly: through the anchor URI if one is set, else by launching the package. If it
            // is installed but older or has no info, the detail page opens with apk_update true;
            // if it is not installed, apk_update is false. For example, type 5 and index 6 give
            // needUpdate true.
            if(PackageUtils.isInstalled(context, apkPackage)) {
                if(apkInfo != null && apkInfo.type >= apkAction.index) {
                    if(apkAction.anchor != null) {
                        PackageUtils.openUri(context, apkAction.anchor);
                        return;
                    }
                    PackageUtils.launchPackage(context, apkPackage);
                    return;
                }
                needUpdate = true;
            }

            Intent intent = new Intent(context, ApkDetailActivity.class);
            intent.putExtra("apk_id", apkAction.videoId);
            intent.putExtra("apk_update", needUpdate);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The slide-in transition needs an Activity and is skipped for other contexts.
            if(context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.live_list_left_out);
            }
        } else if(action instanceof ChildrenAllAction) {
            Intent intent = new Intent();
            intent.setClass(context, ChildrenAllActivity.class);
            context.startActivity(intent);
        } else if(action instanceof ChildrenHistoryAction) {
            Intent intent = new Intent();
            intent.setClass(context, ChildHistoryActivity.class);
            context.startActivity(intent);
        } else if(action instanceof ChildrenLoopAction) {
            Intent intent = new Intent();
            intent.setClass(context, ChildrenLoopActivity.class);
            context.startActivity(intent);
        } else if(action instanceof ChildrenPlayAction) {
            ChildrenPlayAction cpa = (ChildrenPlayAction)action;
            if(cpa.videoId < 0)
                return;

            Intent intent = new Intent(context, VideoDetailActivity.class);
            intent.putExtra("video_id", cpa.videoId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if(action instanceof ZhanqiDetailAction) {
            ZhanqiDetailAction zda = (ZhanqiDetailAction)action;
            Intent intent = new Intent();
            intent.setClass(context, LiveRoomPlayActivity.class);
            intent.putExtra("live_id", zda.roomId);
            context.startActivity(intent);
        } else if(action instanceof ZhanqiListAction) {
            // The category goes out as special_id and the sort order as special_name.
            ZhanqiListAction zla = (ZhanqiListAction)action;
            Intent intent = new Intent();
            intent.setClass(context, LiveRoomsActivity.class);
            intent.putExtra("special_id", zla.category);
            intent.putExtra("special_name", zla.sortOrder);
            context.startActivity(intent);
        } else if(action instanceof ZhanqiAllAction) {
            // All live rooms reuse the topic list screen, switched into live mode by the is_live
            // extra.
            Intent intent = new Intent();
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("is_live", true);
            context.startActivity(intent);
        } else if(action instanceof XintvAction) {
            // nothing to do
        } else if(action instanceof ShortVideoAction) {
            ShortVideoAction sva = (ShortVideoAction)action;
            Intent intent = new Intent();
            intent.setClass(context, ShortNewsPlayActivity.class);
            intent.putExtra("news_type", sva.firstSegment);
            intent.putExtra("news_tag", sva.secondSegment);
            context.startActivity(intent);
        } else if(action instanceof PortraitAction) {
            PortraitAction portraitAction = (PortraitAction)action;
            Intent intent = new Intent(context, LiveRoomsActivity.class);
            intent.putExtra("is_portrait", true);
            intent.putExtra("portrait_company", portraitAction.portraitId);
            context.startActivity(intent);
        } else if(action instanceof EmptyAction) {
            // nothing to do
        } else if(action instanceof VipServiceAction) {
            VipServiceAction vipServiceAction = (VipServiceAction)action;
            Intent intent = new Intent(context, VipAccountActivity.class);
            intent.putExtra("vip_service_name", vipServiceAction.serviceType);
            // The vip_serv_video_id extra is added only for a positive service level, so zero or
            // negative values leave it absent.
            if(vipServiceAction.serviceLevel > 0) {
                intent.putExtra("vip_serv_video_id", vipServiceAction.serviceLevel);
            }
            context.startActivity(intent);
        } else if(action instanceof RunAction) {
            // The callback is started here and stopped later by RedirectResolver. The return means
            // nothing is launched on this pass; the launch happens when the task re-enters
            // handleUri.
            if(callback != null)
                callback.start(context, null);
            String url = ((RunAction)action).path;
            TaskExecutor.execute(new RedirectResolver(context, url, callback));
            return;
        } else if(action instanceof YoutubeAction) {
            YoutubeAction mYoutubeAction = (YoutubeAction)action;
            String youtubeId = mYoutubeAction.videoId;
            String youtubeType = mYoutubeAction.hostName;
            Uri youtubeUri = mYoutubeAction.uri;
            Intent intent = new Intent(context, LiveActivity.class);
            // Each extra is added only when non-empty, so LiveActivity sees a missing key rather
            // than an empty string. TvLiveAction below does the same and also passes the channel
            // as live_id.
            if (!TextUtils.isEmpty(youtubeType)) {
                intent.putExtra("live_type", youtubeType);
            }
            if (!TextUtils.isEmpty(youtubeId)) {
                intent.putExtra("live_type_id", youtubeId);
            }
            if (!TextUtils.isEmpty(youtubeUri.toString())) {
                intent.putExtra("live_action", youtubeUri.toString());
            }
            context.startActivity(intent);
            return;
        } else if (action instanceof TvLiveAction) {
            TvLiveAction tvLiveAction = (TvLiveAction)action;
            String tvLiveType = tvLiveAction.liveType;
            String tvLiveTypeId = tvLiveAction.extra;
            String tvLiveId = tvLiveAction.channel;
            Uri tvUri = tvLiveAction.uri;
            Intent intent = new Intent(context, LiveActivity.class);
            if (!TextUtils.isEmpty(tvLiveType)) {
                intent.putExtra("live_type", tvLiveType);
            }
            if (!TextUtils.isEmpty(tvLiveTypeId)) {
                intent.putExtra("live_type_id", tvLiveTypeId);
            }
            if (!TextUtils.isEmpty(tvLiveId)) {
                intent.putExtra("live_id", tvLiveId);
            }
            if (!TextUtils.isEmpty(tvUri.toString())) {
                intent.putExtra("live_action", tvUri.toString());
            }
            context.startActivity(intent);
            return;
        } else if(action instanceof InstallAction && !TextUtils.isEmpty(((InstallAction)action).data)) {
            // an install action without data falls through to the feedback page
            InstallAction installAction = (InstallAction)action;
            String linkInfoJson = installAction.data;
            // The payload is URL-decoded before JSON parsing because it arrives inside a URI.
            linkInfoJson = Uri.decode(linkInfoJson);
            AppLinkInfo linkInfo = new AppLinkInfo(linkInfoJson);
            String apkPackage = linkInfo.packageName;
            // The app is launched when there is no download URL or the package is already
            // installed. Otherwise the download URL is dispatched through handleUri with no
            // callback.
            if(TextUtils.isEmpty(linkInfo.downloadUrl) || AppLauncher.isAppInstalled(context, apkPackage)) {
                String intentUrl = linkInfo.intentUrl;
                AppLaunchInfo appLaunchInfo =
                        DeviceAppUtils.getLauncherAppInfo(context, apkPackage);
                // Falls back to a plain launch when the launcher has no info for the package, its
                // type is below the required versionCode, or no intent URL is given. For example,
                // type 3 against versionCode 5 gives launchApp.
                if(appLaunchInfo == null || appLaunchInfo.type < linkInfo.versionCode ||
                        TextUtils.isEmpty(intentUrl)) {
                    AppLauncher.launchApp(context, apkPackage, null);
                } else {
                    try {
                        Intent intent = Intent.parseUri(intentUrl, 0);
                        // Clearing the selector and the four URI-grant flags means the parsed
                        // intent resolves only by its own component or package and passes no URI
                        // permission to the target.
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        ComponentName component = intent.getComponent();
                        // An explicit component in another package is ignored in favour of
                        // launching the expected package. Otherwise setPackage pins resolution to
                        // that package. A malformed intent URL also falls back to a plain launch.
                        if(component != null && !TextUtils.equals(apkPackage, component.getPackageName())) {
                            AppLauncher.launchApp(context, apkPackage, null);
                        } else {
                            intent.setPackage(apkPackage);
                            context.startActivity(intent);
                        }
                    } catch (URISyntaxException e) {
                        AppLauncher.launchApp(context, apkPackage, null);
                    }
                }
            } else {
                handleUri(context, linkInfo.downloadUrl, null);
            }
            return;
        } else if (action instanceof TvCibnLiveAction) {
        context.startActivity(new Intent(context, CibnPlayerActivity.class));
        } else if (action instanceof StarDescribeAction) {
            Intent intent = new Intent(context, StarDescribeActivity.class);
            intent.putExtra("star_people_id", ((StarDescribeAction)action).starId);
            context.startActivity(intent);
        } else if (action instanceof TvPayCenterAction) {
            Intent intent = new Intent(context, BuyTipsActivity.class);
            // The pay URL comes from the current AppConfig value, not from the action.
            intent.putExtra("pay_length_url", AppConfig.getCurrentValue());
            intent.putExtra("service_type", ((TvPayCenterAction) action).plan);
            intent.putExtra("extra_tv_pay_from", ((TvPayCenterAction) action).product);
            intent.putExtra("purchased_service", ((TvPayCenterAction) action).vipFlag);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } else {
            //feedback
            try {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("feed_back_uri", action.uri.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //If the activity is not found, do nothing.
            }
        }
    }

    /**
     * Parses the URI and dispatches it. A null callback is allowed and simply skips start and stop
     * notifications.
     */
    public static void handleUri(Context context, String uri, ActionHandler callback) {
        handleAction(context, ActionParser.parse(uri), callback);
    }
}
