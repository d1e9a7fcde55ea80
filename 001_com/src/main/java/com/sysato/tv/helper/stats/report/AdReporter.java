package com.sysato.tv.helper.stats.report;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.bravovio.ad.DeviceInfo;
import com.bravovio.util.JsonEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

/**
 * Reports of the ad loop screen: how long an ad was watched and how it ended.
 */
public class AdReporter {

	public static JSONObject createParams(Context context) {
		JSONObject json = new JSONObject();
		json.put("timestamp", System.currentTimeMillis());
		json.put("devices_info", DeviceInfo.toJsonString(context));
		return json;
	}

	/**
	 * Fire-and-forget, like TrackReporter's uploads.
	 */
	public static void report(Context context, String str) {
		HttpRequest request = HttpRequest.post("http://station.tracker.example/api/track/adLoop");
		request.setBody(JsonEncoder.encode(str));
		WebRequests.fetchAsync(request, null, (WebCallback) null, 0, null);
	}
}
