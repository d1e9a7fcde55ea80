/*
 * Turns a link string or Uri into a typed action object that callers can branch on. The scheme
 * picks a family of links, the host picks the page, and '/'-separated path segments and query
 * parameters fill the action's fields through the lenient number parsers at the top. Under a known
 * scheme, an unknown host or a path too short for its host usually gives null. A link with an
 * unrecognised scheme is wrapped unchanged in a BaseAction. One scheme family is handled only
 * through side effects: it opens an activity for an inner link and returns null.
 */
package com.sysato.tv.action;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.TrueColorSdk;
import com.sysato.tv.util.LogUtil;
import com.bravovio.SdkApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionParser {
    /**
     * Log tag for every message from the parser; the canonical name is the fully qualified class
     * name.
     */
    private static String TAG = ActionParser.class.getCanonicalName();

    /**
     * Returns the parsed float, or defaultV when the string is null, empty or not a number; e.g.
     * "0.5" gives 0.5f and "loud" gives defaultV.
     */
    private static float parseFloatOr(String string, float defaultV) {
        if (!TextUtils.isEmpty(string)) {
            try {
                return Float.parseFloat(string);
            } catch (NumberFormatException e) {
            }
        }
        return defaultV;
    }

    /**
     * Returns the parsed int, or defaultV for null, empty or unparsable text; e.g. "42" gives 42,
     * while "42a" or a value past the int range gives defaultV.
     */
    private static int parseIntOr(String string, int defaultV) {
        if (!TextUtils.isEmpty(string)) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
            }
        }
        return defaultV;
    }

    /**
     * Maps a flag string to an int so it can share the -1 "absent" convention of the other fields.
     * "true" in any letter case gives 1, any other non-empty text such as "yes" gives 0, and null
     * or empty gives defaultV.
     */
    private static int parseBooleanOr(String string, int defaultV) {
        if (!TextUtils.isEmpty(string)) {
            try {
                return Boolean.parseBoolean(string)?1:0;
            } catch (NumberFormatException e) {
            }
        }
        return defaultV;
    }

    /**
     * Entry point for raw strings. Null or empty input returns null without parsing; anything else
     * goes through Uri.parse and the Uri overload.
     */
    public static BaseAction parse(String actionUri) {
        if (!TextUtils.isEmpty(actionUri)) {
            return parse(Uri.parse(actionUri));
        }
        return null;
    }

    /**
     * Dispatches first on scheme, then on host. Path segments come from splitting the path on '/',
     * so a leading slash leaves an empty first element and the first real segment is paths[1];
     * e.g. "/42/3" splits to ["", "42", "3"], length 3. Java's split drops trailing empty strings,
     * so "/42/" gives length 2, a bare "/" gives an empty array, and an empty path gives one empty
     * element. Missing numeric fields mostly default to -1, and start positions default to 0.
     */
    public static BaseAction parse(Uri uri) {
        // A null Uri gives null rather than an exception.
        if (uri == null) {
            return null;
        }

        final String scheme = uri.getScheme();

        LogUtil.logMessage(TAG, "parseActionUrl: " + uri);
        // Two scheme names share one host table. Each branch either returns an action or falls out
        // to the null at the end of this block.
        if ("kankantv".equals(scheme) || "truecolor-kankan".equals(scheme)) {
            final String host = uri.getHost();
            final String path = uri.getPath();
            final String[] paths = path.split("/");

            // Detail page: the first segment is the video id, so "/42" gives VideoAction(42) and
            // "/abc" gives id -1. With no segment the branch falls through to null.
            if ("detail".equals(host)) {
                if (paths.length >= 2) {
                    int videoId = parseIntOr(paths[1], -1);
                    return new VideoAction(uri, videoId);
                }
            } else if ("play".equals(host)) {
                if (paths.length >= 2) {
                    // A first segment of "state" marks a playback-state command rather than a
                    // video id, so it is tested before any id parse. Every field is an optional
                    // query parameter and defaults to -1 when absent or unparsable.
                    if ("state".equals(paths[1])) {
                        int episode = parseIntOr(uri.getQueryParameter("episode"), -1);
                        int segment = parseIntOr(uri.getQueryParameter("segment_index"), -1);
                        int segmentOffset = parseIntOr(uri.getQueryParameter("segment_offset"), -1);
                        int hdFirst = parseBooleanOr(uri.getQueryParameter("hd_first"), -1);
                        float volume = parseFloatOr(uri.getQueryParameter("volume"), -1.f);
                        // command stays -1 unless the parameter is exactly "play" (0) or "pause"
                        // (1); other text, e.g. "stop", leaves -1.
                        int command = -1;
                        String commandStr = uri.getQueryParameter("command");
                        if (!TextUtils.isEmpty(commandStr)) {
                            if ("play".equals(commandStr)) {
                                command = 0;
                            } else if ("pause".equals(commandStr)) {
                                command = 1;
                            }
                        }
                        return new PlayLiveAction(uri, episode, segment, segmentOffset, hdFirst, volume, command);
                    } else {
                        // Otherwise the segment is the video id to play. site stays null when
                        // absent, and start_pos defaults to 0 so a missing value means the
                        // beginning.
                        int videoId = parseIntOr(paths[1], -1);

                        int episode = parseIntOr(uri.getQueryParameter("episode"), -1);
                        String site = uri.getQueryParameter("site");
                        int startPos = parseIntOr(uri.getQueryParameter("start_pos"), 0);
                        return new PlayAction(uri, videoId, episode, site, startPos);
                    }
                }
            } else if ("videos".equals(host)) {
                // One segment opens the detail page, and any extra segment switches to playback.
                // "/42" gives VideoAction(42), while "/42/x" (length 3) gives PlayAction for video
                // 42; the extra segment itself is not read.
                if (paths.length >= 2) {
                    int videoId = parseIntOr(paths[1], -1);
                    if (paths.length == 2) {
                        return new VideoAction(uri, videoId);
                    }

                    int episode = parseIntOr(uri.getQueryParameter("episode"), -1);
                    String site = uri.getQueryParameter("site");
                    int startPos = parseIntOr(uri.getQueryParameter("start_pos"), 0);
                    return new PlayAction(uri, videoId, episode, site, startPos);
                }
            } else if ("search".equals(host)) {
                // Search needs no segment, and with none the query is null. The segment comes from
                // getPath, which Android returns decoded.
                String query = paths.length >= 2 ? paths[1] : null;
                return new SearchAction(uri, query);
            } else if ("category".equals(host)) {
                // Up to three segments map to main category, sub-category and area, in that order;
                // e.g. "/movie/action" gives a null area. Segments past the third are ignored.
                if (paths.length >= 2) {
                    String mainCategory = paths[1];
                    String subCategory = paths.length > 2 ? paths[2] : null;
                    String area = paths.length > 3 ? paths[3] : null;
                    return new ChannelAction(uri, mainCategory, subCategory, area);
                }

            } else if ("topic".equals(host)) {
                // Topic and star ids default to -1 when the segment is missing or not a number,
                // yet an action is still returned. Both host names below map to the same
                // StarAction.
                int topicId = paths.length >= 2 ? parseIntOr(paths[1], -1) : -1;
                return new TopicAction(uri, topicId);
            } else if ("star".equals(host) || "people".equals(host)) {
                int starId = paths.length >= 2 ? parseIntOr(paths[1], -1) : -1;
                return new StarAction(uri, starId);
            } else if ("myqianxun".equals(host)) {
                // These hosts carry no parameters, so each action holds only the Uri.
                return new MySysatoAction(uri);
            } else if ("live".equals(host)) {
                return new LiveAction(uri);
            } else if ("update".equals(host)) {
                return new UpdateAction(uri);
            } else if ("setting".equals(host)) {
                return new SettingAction(uri);
            } else if ("remoter".equals(host)) {
                // Only the two named sub-commands are recognised; any other segment, or none,
                // falls through to null.
                if (paths.length >= 2) {
                    if ("clear_history".equals(paths[1])) {
                        return new ClearHistoryAction(uri);
                    } else if ("clear_favorite".equals(paths[1])) {
                        return new ClearFavoriteAction(uri);
                    }
                }
            } else if ("app".equals(host)) {
                // App details arrive either as separate query parameters or as one JSON object in
                // data, and data wins when present.
                String data = uri.getQueryParameter("data");
                if (data == null) {
                    String packageName = uri.getQueryParameter("package_name");
                    // getQueryParameter has already decoded these values, and Uri.decode decodes
                    // them once more. For example, "%253F" in the link becomes "%3F" and then "?".
                    String downloadUrl = Uri.decode(uri.getQueryParameter("download_url"));
                    String md5 = uri.getQueryParameter("md5");
                    String clickUrl = Uri.decode(uri.getQueryParameter("click_url"));
                    return new AppAction(uri, packageName, downloadUrl, md5, clickUrl);
                }

                try {
                    // optString returns an empty string for a missing key, where the
                    // query-parameter form above would give null. Malformed JSON is swallowed, and
                    // the branch falls through to the null at the end of the block.
                    JSONObject data_json = new JSONObject(data);
                    String packageName = data_json.optString("package_name");

                    String downloadUrl = data_json.optString("download_url");
                    String md5 = data_json.optString("md5");
                    String clickUrl = data_json.optString("click_url");
                    return new AppAction(uri, packageName, downloadUrl, md5, clickUrl);
                } catch (JSONException e) {
                }
            } else if ("webview".equals(host)) {
                // Drops the leading '/' and parses the rest of the path as the real target link.
                // That inner Uri, not the outer one, is stored in the returned BaseAction.
                final String realString = TextUtils.isEmpty(path) ? "" : path.substring(1);
                Uri realUri = Uri.parse(realString);
                return new BaseAction(realUri);
            } else if ("download_game".equals(host)) {
                return new DownloadGameAction(uri);
            } else if ("children-all".equals(host)) {
                return new ChildrenAllAction(uri);
            }else if ("children_history".equals(host)){
                return new ChildrenHistoryAction(uri);
            }else if ("children-loop".equals(host)){
                return new ChildrenLoopAction(uri);
            }else if ("children-play".equals(host)) {
                // Same shape as the videos host: one segment gives the children player for that
                // id, and more segments give a plain PlayAction read from query parameters.
                if (paths.length >= 2) {
                    int videoId = parseIntOr(paths[1], -1);
                    if (paths.length == 2) {
                        return new ChildrenPlayAction(uri, videoId);
                    }

                    int episode = parseIntOr(uri.getQueryParameter("episode"), -1);
                    String site = uri.getQueryParameter("site");
                    int startPos = parseIntOr(uri.getQueryParameter("start_pos"), 0);
                    return new PlayAction(uri, videoId, episode, site, startPos);
                }
            } else if ("recommend_video".equals(host)) {
                // The id defaults to -1 when missing, and the action is still returned.
                int videoId = paths.length >= 2 ? parseIntOr(paths[1], -1) : -1;
                return new RecommendVideoAction(uri, videoId);
            }else if ("xintv".equals(host)) {
                // An empty path splits to one empty element and gives an empty channel; exactly
                // one segment names the channel. Anything else, including a bare "/", yields null.
                if (paths.length == 1) {
                    return new XintvAction(uri, "");
                }else if (paths.length == 2) {
                    final String channel = paths[1];
                    return new XintvAction(uri, channel);
                }else{
                    return null;
                }
            }else if ("short_video".equals(host)) {
                // Zero, one or two segments fill the two fields, with missing ones as empty
                // strings; e.g. "/news/7" gives ("news", "7"). Three or more segments yield null.
                if (paths.length == 1) {

                    return new ShortVideoAction(uri,"","");
                }else if (paths.length == 2) {
                    final String channel = paths[1];
                    return new ShortVideoAction(uri, channel , "");
                }else if (paths.length == 3) {
                    final String channel = paths[1];
                    final String channelId = paths[2];
                    return new ShortVideoAction(uri, channel , channelId);

                }else{
                    return null;
                }
            }else if ("portrait".equals(host)) {
                // Requires exactly one segment, the portrait id. When a site query parameter is
                // present, the playback fields are read from query parameters, the video id
                // included, and an EmptyAction is built in place of a PortraitAction.
                if (paths.length == 2) {
                    final String portrait_id = paths[1];
                    if (uri.getQueryParameter("site") == null)
                        return new PortraitAction(uri, portrait_id);
                    else {
                        int videoId = parseIntOr(uri.getQueryParameter("video_id"), -1);
                        int episode = parseIntOr(uri.getQueryParameter("episode"), -1);
                        String site = uri.getQueryParameter("site");
                        int startPos = parseIntOr(uri.getQueryParameter("start_pos"), 0);
                        return new EmptyAction(uri, portrait_id, videoId ,episode , site, startPos);
                    }
                }else{
                    return null;
                }
            }else if ("vip_service".equals(host)) {
                // No segment leaves the type null and the level -1. One segment sets the type, and
                // two or more add a level parsed from the second segment; later segments are
                // ignored.
                String serviceType = null;
                int serviceLevel = -1;
                if (paths.length == 2) {
                	serviceType = paths[1];
                } else if(paths.length > 2){
                	serviceType = paths[1];
                	serviceLevel = parseIntOr(paths[2],  -1);
                }
                
                return new VipServiceAction(uri, serviceType, serviceLevel);
            } else if ("youtube".equals(host)) {
            	// hostName is set to the host only when exactly one segment, the video id, is
            	// present. Otherwise both hostName and videoId are null, but an action is still
            	// returned.
            	String largeHostName = host;
                String videoId = null;
                if (paths.length == 2) {
                	videoId = paths[1];
                }else{
                	largeHostName = null;
                }
            	
                return new YoutubeAction(uri,  largeHostName, videoId);
            } else if ("install".equals(host) || "app".equals(host)) {
            
                // Passes the raw data query parameter through unparsed; it is null when absent.
                return new InstallAction(uri, uri.getQueryParameter("data"));
            } else if ("tv_live".equals(host)) {
                // Segments fill from the front. One gives liveType; two give liveType and url;
                // three or more give liveType, channel and url and ignore the rest. The url value
                // is stored in TvLiveAction.extra.
                String channel = null;
                String liveType = null;
                String url = null;
                if (paths.length == 2) {
                    liveType = paths[1];
                } else if (paths.length == 3) {
                    liveType = paths[1];
                    url = paths[2];
                } else if (paths.length > 3) {
                    liveType = paths[1];
                    channel = paths[2];
                    url = paths[3];
                }
                LogUtil.logMessage(TAG,"parseActionUrl: "+uri+"---"+liveType+"---"+channel+"---"+url);
                return new TvLiveAction(uri, liveType, channel, url);
            }else if ("tv_cibn_live".equals(host)){
                return new TvCibnLiveAction(uri);
            }else if ("star_describe".equals(host)) {
                // The id is -1 when the segment is not a number; with no segment the branch falls
                // through to null.
                if (paths.length >= 2) {
                    int starId = parseIntOr(paths[1], -1);
                        return new StarDescribeAction(uri, starId);
                }
            }
            /**
             * TV版APP支付中心
             */
            else if ("tv_pay_center".equals(host)) {
                // One, two or three segments set plan, then product, then the VIP flag, which is
                // true only for "true" in any letter case. Any other count leaves plan and product
                // null and the flag false.
                String plan = null;
                String product = null;
                boolean vip = false;
                if (paths.length == 2) {
                    plan = paths[1];
                } else if (paths.length == 3) {
                    plan = paths[1];
                    product = paths[2];
                } else if (paths.length == 4) {
                    plan = paths[1];
                    product = paths[2];
                    vip = Boolean.parseBoolean(paths[3]);
                }
                return new TvPayCenterAction(uri, plan, product, vip);
            }
            // Reached for an unmatched host, or when a branch's segment check fails.
            return null;

        }
        else if ("truecolor-watchingbuy".equals(scheme)) {
            String url = uri.getHost() + ":" + uri.getPath();
            TrueColorSdk.openUrl(SdkApplication.getInstance(), url, null);
            Uri rlUrl = Uri.parse(url);
            String scheme1 = rlUrl.getScheme();
            Intent intent = null;
            // Plain web schemes open as they are. FLAG_ACTIVITY_NEW_TASK is required because the
            // application context, not an Activity, starts the activity.
            if ("http".equals(scheme1) || "https".equals(scheme1)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SdkApplication.getInstance().startActivity(intent);
            } else if ("outhttp".equals(scheme1) || "outhttps".equals(scheme1)) {
                String url1 = url.substring(3);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SdkApplication.getInstance().startActivity(intent);
            } else if ("markethttp".equals(scheme1) || "markethttps".equals(scheme1)) {
                // substring(6) strips the six-letter market prefix. When a user is logged in,
                // their token is appended as an access_token query string.
                String url1 = url.substring(6);
                boolean isLogin = Preferences.isLoggedIn(SdkApplication.getInstance());
                String update = isLogin ? "?access_token=" + Preferences.getUserToken(SdkApplication.getInstance()) : "";

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1+update));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SdkApplication.getInstance().startActivity(intent);
            } else if ("marketouthttp".equals(scheme1) || "marketouthttps".equals(scheme1)) {
                // substring(9) strips both prefixes together, nine letters in all, and then
                // appends the token in the same way.
                String url1 = url.substring(9);
                boolean isLogin = Preferences.isLoggedIn(SdkApplication.getInstance());
                String update = isLogin ? "?access_token=" + Preferences.getUserToken(SdkApplication.getInstance()) : "";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1+update));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SdkApplication.getInstance().startActivity(intent);
            }

		    // This scheme acts only through side effects, and the caller always receives null from
		    // it.
		    return null;
        }else if ("truecolor-apk".equals(scheme)) { //apk跳转
            final String host = uri.getHost();
            final String path = uri.getPath();
            // Path segments are split the same way as in the first scheme, so paths[1] is the
            // first real segment.
            final String[] paths = path.split("/");

            if ("detail".equals(host)) {
                // Needs a video id and a site. When there are exactly three segments, the third is
                // an index (0 if unparsable). With exactly five segments, the fourth and fifth
                // form an anchor; e.g. "/7/s/x/a/b" gives "#a/b" and the third segment is ignored.
                // Any other count leaves the index 0 and the anchor null.
                if (paths.length >= 3) {
                    int videoId = parseIntOr(paths[1], -1);
                    String site = paths[2];
                    int index = 0;
                    String anchor = null;

                    if (paths.length == 4) {
                        index = parseIntOr(paths[3], 0);
                    } else if (paths.length == 6) {
                        anchor = "#" + paths[4] + "/" + paths[5];
                    }

                    return new ApkDetailAction(uri, videoId, site, index, anchor);
                }
            }
            return null;
        }else if ("truecolor-music".equals(scheme)) { //音乐跳转
            return null;
        }else if ("truecolor-live".equals(scheme)) { //直播跳转
            return null;
        }else if ("zhanqi-live".equals(scheme)) { //战旗直播

            final String host = uri.getHost();
            final String[] paths = uri.getPath().split("/");

            // Detail reads the platform from the first segment and the room id from the second,
            // while the constructor takes the room id first.
            if ("detail".equals(host)) {
                if (paths.length >= 3) {
                    String detailRoomId = paths[2];
                    String detailPlatform = paths[1];
                    return new ZhanqiDetailAction(uri, detailRoomId, detailPlatform);
                }
            } else if ("list".equals(host)) {
                // Category and sort order are the first two segments; with fewer than two the
                // branch falls through to null.
                if (paths.length >= 3) {
                    String category = paths[1];
                    String sortOrder = paths[2];
                    return new ZhanqiListAction(uri, category, sortOrder);
                }
            } else if ("all".equals(host)) {
                return new ZhanqiAllAction(uri);
            }
            return null;
        }else if ("runhttp".equals(scheme) || "runhttps".equals(scheme)) {

            return new RunAction(uri);
        }

        // Any other scheme, including the null scheme of a relative link, is wrapped unchanged so
        // the caller can still handle it.
        return new BaseAction(uri);
    }
}
