package com.sysato.tv.network;

import com.sysato.tv.models.api.live.ApiLiveCheckResult;
import com.sysato.tv.models.api.live.ApiLiveListResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveDigResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class LiveApi {
	private static String channelsListUrl = "http://kankan.videoportal.example/video_kankan_tags/v2/api/station/channelsList.json";
	private static String roomsListUrl = "http://kankan.videoportal.example/video_kankan_tags/v2/api/station/roomsList.json";
	private static int pageLimit = 12;
	private static String liveChannelsListUrl = "http://thirdparty.tvservice.example/api/livechannels/lists";
	private static String liveCheckUrl = "http://thirdparty.tvservice.example/api/livechannels/check";
	private static String liveIndexUrl = "http://station.tvservice.example/api/tvlive/index";

	public static void loadRooms(int page, int limit, String gameId, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(roomsListUrl).addQuery("page", page).addQuery("limit", limit).addQuery("game_id", gameId), 
				ApiLiveRoomsListResult.class, 
				callback, 
				0, 
				null);
	}

	public static void checkLiveChannel(int liveChannelId, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createPost(liveCheckUrl).addQuery("live_channel_id", liveChannelId), 
				ApiLiveCheckResult.class, 
				callback, 
				0, 
				null);
	}

	public static void loadLiveList(WebCallback callback) {
		HttpRequest request = HttpRequest.createGet(liveIndexUrl);
		request.setGetMore(true);
		WebRequests.fetchAsync(
				request, 
				ApiLiveListResult.class,
				callback, 
				0, 
				null);
	}

	public static void loadDigList(WebCallback callback, int page) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(channelsListUrl).addQuery("page", page).addQuery("limit", pageLimit), 
				ApiLiveDigResult.class,
				callback, 
				0, 
				null);
	}
}
