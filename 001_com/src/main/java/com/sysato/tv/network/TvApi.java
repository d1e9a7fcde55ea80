/*
 * Collects the app's HTTP endpoints as static methods, each building one HttpRequest and passing
 * it with a result model class to WebRequests. Nearly all are asynchronous and report through the
 * given WebCallback, one through an EventBus; getVersionInfo and getSettingsVersion return the
 * parsed result, and getLocalVersionInfo reads through WebRequests.loadLocal without any request.
 * URLs formatted with %s take their host suffix from the shared static domain, which setDomain
 * replaces for all later calls; URLs written out in full ignore it.
 */
package com.sysato.tv.network;

import com.sysato.tv.models.api.ApiLauncherMainRecommendModel;
import com.sysato.tv.models.api.ApiLoopModel;
import com.sysato.tv.models.api.ApiPageAnnouncementResult;
import com.sysato.tv.models.api.ApiPortraitCheckResult;
import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.ApiSearchRecommend;
import com.sysato.tv.models.api.ApiShortUrlResult;
import com.sysato.tv.models.api.ApiShortVideosResultDataItem;
import com.sysato.tv.models.api.ApiShortVideosTagsResultDataItem;
import com.sysato.tv.models.api.ApiStarDetailModel;
import com.sysato.tv.models.api.ApiStationChildChannelListResult;
import com.sysato.tv.models.api.ApiTvDigResult;
import com.sysato.tv.models.api.ApiTvDigVideoResult;
import com.sysato.tv.models.api.ApiTvOtherVideoResult;
import com.sysato.tv.models.api.ApiTvPeopleResult;
import com.sysato.tv.models.api.ApiTvPeopleVideoResult;
import com.sysato.tv.models.api.ApiTvpaypageResult;
import com.sysato.tv.models.api.AppDetailResult;
import com.sysato.tv.models.api.CloudFavourites;
import com.sysato.tv.models.api.FeedbackResult;
import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.models.api.SearchRecommendModel;
import com.sysato.tv.models.api.SettingInfo;
import com.sysato.tv.models.api.VersionInfo;
import com.sysato.tv.models.api.ViewPagerTitle;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.models.api.youtube.YouTubeChannelModel;
import com.sysato.tv.util.LogUtil;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

import org.greenrobot.eventbus.EventBus;

public class TvApi {
	public static final String TAG = TvApi.class.getCanonicalName();
	/**
	 * Read each time a %s URL is formatted, so a setDomain call affects requests built after it,
	 * not ones already sent.
	 */
	private static String domain = "tvservice.example";
	/**
	 * Shared by getVersionInfo, getSettingsVersion and loadVersion; the %s becomes the current
	 * domain, giving the config host.
	 */
	private static String versionUrlFormat = "http://config.%s/api/configurations/station_version.json";

	/**
	 * Only builds the URL from the current domain; nothing is fetched.
	 */
	public static String getYoutubeIdsUrl() {
		return String.format("http://kankan.%s/video_kankan_tags/v2/api/videos/youtubeids.json", domain);
	}
	
	//这个接口动态生成
	private static String  getPeopleDetailUrl(int id) {
		// %d prints the int id into the path, so id 42 makes the path end in detailInfo/42.
		return String.format("http://kankan.%s/video_kankan_tags/v2/api/people/detailInfo/%d", domain, id);
	}

	/**
	 * POST carrying type and video_id; the kankan host follows domain.
	 */
	public static void sendFeedback(int type, int videoId, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest
						.createPost(String.format(
								"http://kankan.%s/video_kankan_tags/v2/api/tv/upfeedback.json",
								domain)).addQuery("type", type)
						.addQuery("video_id", videoId), FeedbackResult.class,
				callback, 0, null);
	}

	/**
	 * GET with the video id sent under the plain name id; the host follows domain.
	 */
	public static void digVideo(int id, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						String.format(
								"http://kankan.%s/video_kankan_tags/v2/api/tv/digVideo.json",
								domain)).addQuery("id", id),
				ApiTvDigVideoResult.class, callback, 0, null);
	}

	public static void loadYoutubeChannels(WebCallback callback) {
		// Fixed host, unaffected by setDomain.
		WebRequests.fetchAsync(
				HttpRequest.createGet("http://station.tvservice.example/api/youtube/index"),
				YouTubeChannelModel.class, callback, 0, null);
	}

	public static void checkPortrait(WebCallback callback, String portraitMark,
			int videoId) {
		// String.format inserts portraitMark as given, so it must form a single path segment; mark
		// abc gives the path /api/abc/check.
		HttpRequest request = HttpRequest.createGet(String.format(
				"http://thirdparty.tvservice.example/api/%s/check", portraitMark));
		request.addQuery("video_id", videoId);
		WebRequests.fetchAsync(request, ApiPortraitCheckResult.class, callback,
				0, null);
	}

	public static void loadPortraitList(WebCallback callback,
			String portraitMark, int page, int limit) {
		// Same mark-in-path scheme as checkPortrait, here by string concatenation; the limit
		// argument is sent under the name page_size.
		WebRequests
				.fetchAsync(
						HttpRequest.createGet(
								"http://thirdparty.tvservice.example/api/"
										+ portraitMark + "/index")
								.addQuery("page", page)
								.addQuery("page_size", limit),
						ApiPortraitResult.class, callback, 0, null);
	}

	/**
	 * Changes the host for every %s URL built afterwards, that is the kankan, config and cloud
	 * favourites hosts; URLs written out in full, such as the station and thirdparty ones, keep
	 * their host.
	 */
	public static void setDomain(String domain) {
		TvApi.domain = domain;
	}

	/***
	 * 加载主页的单个Pager的数据
	 * 
	 * @param id
	 *            菜单的id
	 */
	public static void loadHomePagerItems(String id, WebCallback callback) {
		HttpRequest request = HttpRequest
				.createGet("http://station.tvservice.example/api/homepage/items");
		request.addQuery("menu_id", id);
		// Logs the full request URI, menu_id included, before the request is sent.
		LogUtil.logMessage(TAG, "getHomePagerData: request=" + request.getUriStr());
		WebRequests.fetchAsync(request, HomePagerBaseResult.class, callback, 0,
				null);
	}

	/**
	 * 获取短网址
	 * 
	 * @param url
	 *            原URL
	 * @param serviceType
	 *            短URL应用场景
	 */
	public static void loadShortUrl(String url, String serviceType,
			WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createPost("http://thirdparty.tvservice.example/api/extra/loadShortUrl")
						.addQuery("original_url", url)
						.addQuery("service_type", serviceType),
				ApiShortUrlResult.class, callback, 0, null);
	}

	public static void loadChildChannels(EventBus callback, int limit) {
		// The only loader in this class that takes an EventBus instead of a WebCallback; it also
		// sets getMore and passes a non-zero value where most loaders pass 0.
		WebRequests
				.fetchAsync(
						HttpRequest
								.createGet("http://station.tvservice.example/api/childvideos/index")
								.addQuery("limit", limit).setGetMore(true),
						ApiStationChildChannelListResult.class, callback, 1009,
						null);
	}

	public static VersionInfo getVersionInfo() {
		// The result is the return value, cast to VersionInfo, rather than being delivered through
		// a callback.
		HttpRequest request = HttpRequest.createGet(String.format(versionUrlFormat,
				domain));
		return (VersionInfo) WebRequests.fetchObject(request,
				VersionInfo.class);
	}

	public static void checkVideoUnlockStatus(int videoId, int episodeId,
			WebCallback callback) {
		HttpRequest request = HttpRequest.createPost(
				"http://video.unlock.tvservice.example/api/video/checkStatus")
				.addQuery("video_id", videoId);
		// A negative episodeId such as -1 leaves episode_id out of the request; 0 and above are
		// sent.
		if (episodeId >= 0) {
			request.addQuery("episode_id", episodeId);
		}
		WebRequests.fetchAsync(request, ApiVideoResult.class, callback, 0, null);
	}

	public static void loadCategoryVideos(int categoryId, WebCallback callback) {
		// The category id is sent under the plain name id.
		WebRequests.fetchAsync(
				HttpRequest.createGet("http://station.tvservice.example/api/categories/index")
						.addQuery("id", categoryId),
				ApiTvOtherVideoResult.class, callback, 0, null);
	}

	public static void loadUserProfile(WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet("http://thirdparty.tvservice.example/api/users/profile"),
				ApiUserProfile.class, callback, 0, null);
	}

	/*** 加载首页子菜单的数据 **/
	public static void loadHomeExpandPagerItems(String id, WebCallback callback) {
		HttpRequest request = HttpRequest
				.createGet("http://station.tvservice.example/api/homepage/getChildMenuItems");
		request.addQuery("menu_id", id);
		LogUtil.logMessage(TAG, "getHomeExpendPagerData: request=" + request.getUriStr());
		WebRequests.fetchAsync(request, HomePagerExpandBaseResult.class,
				callback, 0, null);
	}

	public static void loadPayPage(String originalUrl, String serviceType,
			WebCallback callback) {
		HttpRequest request = HttpRequest
				.createPost("http://thirdparty.tvservice.example/api/tvpaypage/index");
		request.addQuery("original_url", originalUrl);
		request.addQuery("service_type", serviceType);
		// Uses the three-argument fetchAsync overload, as do loadVersion, loadMenu and several
		// loaders below, instead of passing 0 and null.
		WebRequests.fetchAsync(request, ApiTvpaypageResult.class, callback);
	}

	public static VersionInfo getSettingsVersion() {
		// Builds exactly the same request as getVersionInfo and returns its result the same way.
		HttpRequest request = HttpRequest.createGet(String.format(versionUrlFormat,
				domain));
		return (VersionInfo) WebRequests.fetchObject(request,
				VersionInfo.class);
	}
	

	//明星详情接口
	public static void loadStarDetail(int id, WebCallback callback) {
		// The path is built per id by getPeopleDetailUrl, so this host also follows domain.
		HttpRequest request = HttpRequest
				.createGet(getPeopleDetailUrl(id));
		WebRequests.fetchAsync(request, ApiStarDetailModel.class, callback);
	}
	public static void loadPeopleVideos(int id, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						String.format(
								"http://kankan.%s/video_kankan_tags/v2/api/tv/peopleVideo.json",
								domain)).addQuery("id", id),
				ApiTvPeopleVideoResult.class, callback, 0, null);
	}

	public static void loadDigs(WebCallback callback) {
		// No query parameters; the kankan host follows domain.
		WebRequests.fetchAsync(
				HttpRequest
						.createGet(String
								.format("http://kankan.%s/video_kankan_tags/v2/api/tv/dig.json",
										domain)), ApiTvDigResult.class,
				callback, 0, null);
	}

	public static void loadAppDetail(String appChannel, WebCallback callback) {
		// appChannel, a string rather than a number, is sent as id.
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						"http://station.tvservice.example/api/applications/details")
						.addQuery("id", appChannel), AppDetailResult.class,
				callback, 0, null);
	}

	public static VersionInfo getLocalVersionInfo() {
		// No URL and no request here; loadLocal is given only the result class.
		return (VersionInfo) WebRequests.loadLocal(VersionInfo.class);
	}

	//公告接口
	public static void loadAnnouncement(int type, WebCallback callback) {
		HttpRequest request = HttpRequest
				.createGet("http://station.tvservice.example/api/homepage/announcement");
		// The announcement type is the only query parameter.
		request.addQuery("type", type);
		WebRequests.fetchAsync(request, ApiPageAnnouncementResult.class,
				callback, 0, null);
	}

	public static void loadPeople(WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest
						.createGet(String
								.format("http://kankan.%s/video_kankan_tags/v2/api/tv/people.json",
										domain)), ApiTvPeopleResult.class,
				callback, 0, null);
	}

	public static void mergeFavourites(String json, WebCallback callback) {
		// The cloud host's name ends in the current domain, so setDomain moves it too.
		String url = String.format("http://yingshi.cloud.%s/api/favorites/merge",
				domain);
		// s is Unix time in whole seconds: 12,345 ms from currentTimeMillis gives 12, since long
		// division drops the remainder.
		long timestamp = System.currentTimeMillis() / 1000;
		// The whole favourites JSON string is sent as the single value named favorites.
		WebRequests.fetchAsync(
				HttpRequest.createPost(url).addQuery("s", timestamp)
						.addQuery("favorites", json), CloudFavourites.class,
				callback, 0, null);
	}

	public static void checkTvStatus(int videoId, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest
						.createPost("http://video.unlock.tvservice.example/api/tv/status")
						.addQuery("video_id", videoId),
				ApiTvStatusResult.class, callback, 0, null);

	}

	public static void loadVersion(WebCallback callback) {
		// Asynchronous counterpart of getVersionInfo on the same URL, reporting through the
		// callback.
		WebRequests.fetchAsync(
				HttpRequest.createGet(String.format(versionUrlFormat, domain)),
				VersionInfo.class, callback);
	}

	public static void loadSearchSuggestions(String keyword,
			WebCallback callback) {
		HttpRequest request = HttpRequest
				.createGet("http://kankan.videoportal.example/api/search/AutoComplete.json");
		request.addQuery("word", keyword);
		WebRequests.fetchAsync(request, ApiSearchRecommend.class, callback);
	}

	public static void loadTvSetting(WebCallback callback) {
		// Same config host as the version URL, so it moves with setDomain as well.
		WebRequests.fetchAsync(
				HttpRequest
						.createGet(String
								.format("http://config.%s/api/configurations/tv_setting.json",
										domain)), SettingInfo.class, callback,
				0, null);
	}

	public static void loadMenu(WebCallback callback) {
		// HomeTabsPresenter.attachView calls this and reads the data array of the ViewPagerTitle
		// in the response.
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						"http://station.tvservice.example/api/list/menu"),
						ViewPagerTitle.class, callback);
	}

	public static void loadUserServices(WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						"http://thirdparty.tvservice.example/api/users/serviceInformation"),
						ApiUserServices.class, callback, 0, null);
	}

	public static void loadSearchRecommend(WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						"http://station.tvservice.example/api/search/recommend"),
						SearchRecommendModel.class, callback);
	}

	public static void loadLauncherRecommend(WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(
						"http://station.tvservice.example/api/activities/preference"),
						ApiLauncherMainRecommendModel.class, callback);
	}

	/*** 加载某类短视频的标签 **/
	public static void loadShortVideoTags(WebCallback callback, String type) {
		WebRequests.fetchAsync(
				HttpRequest.createGet("http://station.tvservice.example/api/shortvideos/tags")
						.addQuery("type", type),
				ApiShortVideosTagsResultDataItem.class, callback);
	}

	/**
	 * 加载某标签下的短视频：refresh从第一页起，否则接着已有的页加载下一页
	 */
	public static void loadShortVideos(String type, String sort, String tagId, boolean refresh,
			WebCallback callback) {
		// setRefresh and setGetMore always get opposite values, so one request is never marked as
		// both.
		WebRequests.fetchAsync(
				HttpRequest.createGet("http://station.tvservice.example/api/shortvideos/index")
						.addQuery("type", type).addQuery("sort", sort).addQuery("tag_id", tagId)
						.setRefresh(refresh).setGetMore(!refresh),
				ApiShortVideosResultDataItem.class, callback);
	}

	/*** 加载儿童轮播的节目单 **/
	public static void loadLoopList(WebCallback callback) {
		// Fixed host and no query parameters.
		WebRequests.fetchAsync(
				HttpRequest.createGet("http://station.tvservice.example/api/childvideos/loop"),
				ApiLoopModel.class, callback);
	}

}
