/*
 * Builds requests for live channels, game rooms and room play data from URLs held in static
 * fields. Most methods pass the request, a result model class and the caller's WebCallback to
 * WebRequests.fetchAsync. requestChannelList and requestProgramList instead fetch on a
 * BackgroundTask, parse the reply with fastjson and announce the outcome as an intent broadcast to
 * this app only, so a broadcast receiver, not a callback, gets their result.
 */
package com.sysato.tv.network;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.sysato.service.types.LiveListType;
import com.sysato.service.types.LiveProgramType;
import com.sysato.tv.models.api.live.ApiLiveCheckResult;
import com.sysato.tv.models.api.live.ApiLiveListResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveDigResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.models.api.zhanqi.ApiRoomPlayResult;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class LiveApi {
	/**
	 * Every URL here names its host in full, so TvApi.setDomain has no effect on any request built
	 * in this class.
	 */
	private static String channelsListUrl = "http://kankan.videoportal.example/video_kankan_tags/v2/api/station/channelsList.json";
	private static String roomsListUrl = "http://kankan.videoportal.example/video_kankan_tags/v2/api/station/roomsList.json";
	/**
	 * Page size used only by loadDigList; loadRooms takes its limit from the caller.
	 */
	private static int pageLimit = 12;
	private static String liveChannelsListUrl = "http://thirdparty.tvservice.example/api/livechannels/lists";
	private static String liveCheckUrl = "http://thirdparty.tvservice.example/api/livechannels/check";
	private static String liveProgramsUrl = "http://thirdparty.tvservice.example/api/livechannels/programs";
	private static String liveIndexUrl = "http://station.tvservice.example/api/tvlive/index";
	private static String roomPlayUrl = "http://kankan.videoportal.example/video_kankan_tags/v2/api/station/roomPlay.xml";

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
		// Example: page 2 is requested as page=2 with limit=12 from pageLimit.
		WebRequests.fetchAsync(
				HttpRequest.createGet(channelsListUrl).addQuery("page", page).addQuery("limit", pageLimit), 
				ApiLiveDigResult.class,
				callback, 
				0, 
				null);
	}

	/**
	 * Loads the live channel list and broadcasts it, within this app, as
	 * get_live_channel_list with "success" and "live_channel_list".
	 */
	public static void requestChannelList(Context context) {
		Intent intent = new Intent("com.sysato.tv.intent.action.get_live_channel_list");
		fetchAndBroadcast(context, HttpRequest.createGet(liveChannelsListUrl), LiveListType.class, intent, "live_channel_list");
	}

	/**
	 * Loads the program list of one channel and broadcasts it as get_live_program_list with
	 * "success", "live_program_list" and the channel id as "live_press_id" and "live_id".
	 */
	public static void requestProgramList(Context context, String channelId) {
		Intent intent = new Intent("com.sysato.tv.intent.action.get_live_program_list");
		// The id extras are put before the fetch, so the receiver gets them even when success is
		// false.
		intent.putExtra("live_press_id", channelId);
		intent.putExtra("live_id", channelId);
		fetchAndBroadcast(context, HttpRequest.createGet(liveProgramsUrl).addQuery("channel_id", channelId), LiveProgramType.class, intent, "live_program_list");
	}

	/**
	 * type must be a Parcelable class that fastjson can fill from the reply, since the parsed
	 * object is put into the intent as a Parcelable extra under the name given as extra.
	 */
	private static void fetchAndBroadcast(final Context context, final HttpRequest request, final Class<? extends android.os.Parcelable> type,
	                                      final Intent intent, final String extra) {
		// Only the application context is used inside the task, so the broadcast is sent through
		// it rather than through the caller's context.
		final Context appContext = context.getApplicationContext();
		TaskExecutor.execute(new BackgroundTask() {
			@Override
			protected void runTask() {
				// Runs on the background task; no result class is passed, and the reply is handled
				// as a JSON string below.
				Object data = WebRequests.fetchObject(request, null);
				android.os.Parcelable result = null;
				try {
					// A null reply, a reply that is not a String (ClassCastException) or JSON that
					// fastjson cannot parse all leave result null.
					result = data == null ? null : JSON.parseObject((String) data, type);
				} catch (RuntimeException ignored) {
				}
				// success follows whether parsing produced an object; on failure the list extra is
				// still put, as null.
				intent.putExtra("success", result != null);
				intent.putExtra(extra, result);
				// setPackage limits delivery to receivers inside this app's package.
				intent.setPackage(appContext.getPackageName());
				appContext.sendBroadcast(intent);
			}
		});
	}

	/**
	 * The play script of one room of a game's room list, as ApiRoomPlayResult.
	 */
	public static void loadRoomPlay(String gameId, String roomId, WebCallback callback) {
		WebRequests.fetchAsync(
				HttpRequest.createGet(roomPlayUrl).addQuery("game_id", gameId).addQuery("room_id", roomId),
				ApiRoomPlayResult.class,
				callback,
				0,
				null);
	}
}
