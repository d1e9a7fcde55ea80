/*
 * Builds tracking payloads for search, watch time, ids, sources and playback, and posts JSON
 * strings to tracking endpoints without waiting for an answer. The first two builders return
 * fastjson JSONObject values built with DeviceInfo.toJsonString. The rest use org.json, embed
 * DeviceInfo.buildDeviceJson and return the serialized string, ready for the upload methods.
 */
package com.sysato.tv.helper.stats.report;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.sysato.tv.util.LogUtil;
import com.bravovio.ad.DeviceInfo;
import com.bravovio.util.JsonEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

import org.json.JSONException;

public class TrackReporter {

	private static final String TAG = "a";

	/**
	 * The timestamp is in milliseconds; requestId is written under type and searchPositon under
	 * search_position.
	 */
	public static JSONObject buildSearchEventJson(Context context, String requestId, int videoId, int searchPositon) {
		JSONObject json = new JSONObject();
		json.put("timestamp", System.currentTimeMillis());
		json.put("devices_info", DeviceInfo.toJsonString(context));
		json.put("type", requestId);
		json.put("video_id", videoId);
		json.put("search_position", searchPositon);
		return json;
	}

	/**
	 * video_id is written under program_id and keep_time as given, with a millisecond timestamp.
	 */
	public static JSONObject buildWatchTimeJson(Context context, String requestId, String video_id, long keep_time) {
		JSONObject json = new JSONObject();
		json.put("timestamp", System.currentTimeMillis());
		json.put("devices_info", DeviceInfo.toJsonString(context));
		json.put("type", requestId);
		json.put("program_id", video_id);
		json.put("keep_time", keep_time);
		return json;
	}


	public static String buildIdJson(Context context, int videoId) {
		org.json.JSONObject json = new org.json.JSONObject();
		// If put throws JSONException, it is logged and whatever was added before it still goes
		// into the returned string.
		try {
			json.put("timestamp", System.currentTimeMillis());
			json.put("devices_info", DeviceInfo.buildDeviceJson(context));
			json.put("id", videoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public static String buildSourceJson(Context context, String source, String request_id) {
		org.json.JSONObject json = new org.json.JSONObject();
		try {
			json.put("timestamp", System.currentTimeMillis());
			json.put("devices_info", DeviceInfo.buildDeviceJson(context));
			json.put("from", source);
			// request_id is written under service_type and source under from.
			json.put("service_type", request_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public static String buildPlayJson(Context context, String videoId, String source, boolean isForTrySee, long playPosition) {

		org.json.JSONObject json = new org.json.JSONObject();
		try {
			// Unlike the other builders, this uses the key device and a timestamp in seconds, and
			// isForTrySee is written as is_free. Example: 12345 ms of current time would be
			// written as 12.
			json.put("device", DeviceInfo.buildDeviceJson(context));
			json.put("video_id", videoId);
			json.put("source", source);
			json.put("is_free", isForTrySee);
			json.put("played_seconds", playPosition);
			json.put("timestamp", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Each upload method posts the given string through JsonEncoder.encode with no result type and
	 * a null callback, so callers get neither a response nor an error.
	 */
	public static void uploadTrackData(String str) {

		LogUtil.logMessage(TAG, "upLoadData: json=" + str);

		HttpRequest request = HttpRequest.post("http://thirdparty.tracker.example/api/track/index");
		request.setBody(JsonEncoder.encode(str));
		WebRequests.fetchAsync(request, null, (WebCallback) null, 0, null);
	}

	public static void uploadPlayTrack(String str) {

		LogUtil.logMessage(TAG, "upLoadData: json=" + str);

		// Sends to the play-track endpoint, unlike the station endpoints used by the last three
		// methods.
		HttpRequest request = HttpRequest.post("http://video.tracker.example/video_kankan_tags/v2/api/videos/playTrack.json");
		request.setBody(JsonEncoder.encode(str));
		WebRequests.fetchAsync(request, null, (WebCallback) null, 0, null);
	}
	
	public static void uploadSearchClick(String str) {

		LogUtil.logMessage(TAG, "upLoadData: json=" + str);

		HttpRequest request = HttpRequest.post("http://station.tracker.example/api/track/uploadSearchSuggestionClick");
		request.setBody(JsonEncoder.encode(str));
		WebRequests.fetchAsync(request, null, (WebCallback) null, 0, null);
	}
	
	public static void uploadPaymentPageOpen(String str) {

		LogUtil.logMessage(TAG, "upLoadData: json=" + str);

		HttpRequest request = HttpRequest.post("http://station.tracker.example/api/track/paymentPageOpen");
		request.setBody(JsonEncoder.encode(str));
		WebRequests.fetchAsync(request, null, (WebCallback) null, 0, null);
	}
	
	public static void uploadHomepageMenuClick(String str) {

		LogUtil.logMessage(TAG, "upLoadData: json=" + str);

		HttpRequest request = HttpRequest.post("http://station.tracker.example/api/track/homepageChildMenuClick");
		request.setBody(JsonEncoder.encode(str));
		WebRequests.fetchAsync(request, null, (WebCallback) null, 0, null);
	}
}
