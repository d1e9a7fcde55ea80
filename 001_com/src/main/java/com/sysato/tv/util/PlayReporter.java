/*
 * Sends playback tracking reports. It builds a JSON object with device info, ids, the MP4 script
 * URL and the mode, then posts it asynchronously to the track URL with no callback. The short
 * overload reports without source, web address or error.
 */
package com.sysato.tv.util;

import android.content.Context;

import com.sysato.service.VideoApi;
import com.sysato.tv.models.api.ApiResult;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.settings.ApiUrls;
import com.bravovio.ad.DeviceInfo;
import com.bravovio.util.JsonEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class PlayReporter {
	
	public static void sendPlayReport(final Context context, final String categoryCode,
			final int videoId, final int episodeId, final int mode) {
		
		final String body = buildReportBody(context, categoryCode, videoId, episodeId, mode,
				null, null, null);
		
        WebRequests.fetchAsync(HttpRequest.create(ApiUrls.getTrackUrl()).setBody(
        		JsonEncoder.toJson(body)), ApiResult.class, (WebCallback) null, 0, null);
	}
	
	public static void sendPlayReport(final Context context, final String categoryCode,
			final int videoId, final int episodeId, final int mode, String cp, String webAddress, String error) {
		
		final String body = buildReportBody(context, categoryCode, videoId,
				episodeId, mode, cp, webAddress, error);

		WebRequests.fetchAsync(
				HttpRequest.create(ApiUrls.getTrackUrl()).setBody(
						JsonEncoder.toJson(body)),
				ApiResult.class, (WebCallback) null, 0, null);
	}
	
	
	/**
	 * Fields are appended as raw strings, each optional one after a comma that follows the
	 * always-present "device" field. Negative ids are left out, and a null cp, webAddress or error
	 * drops its key. Ids are written as quoted strings: videoId 42 gives "video_id":"42".
	 */
	private static String buildReportBody(Context context, String categoryCode, int videoId, int episodeId, int mode, String cp, String webAddress, String error) {
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("{");
		buffer.append("\"device\":");
		buffer.append(DeviceInfo.toJsonString(context));
		
		if (videoId >= 0) {
			buffer.append(",\"video_id\":\"");
			buffer.append(videoId);
			buffer.append("\"");
		}
		if (episodeId >= 0) {
			buffer.append(",\"episode_id\":\"");
			buffer.append(episodeId);
			buffer.append("\"");
		}
		
		// mp4 script url
		HttpRequest request = VideoApi.getInstance().buildMp4ScriptRequest(VideoInfo.parseCategory(categoryCode),
				videoId, episodeId, cp, mode == 1);
		// The script request is built even for negative ids, and mode 1 is passed as the download
		// flag, matching the mode label below.
		String mp4Url = request.getUriStr();
		if (mp4Url != null) {
			buffer.append(",\"mp4_script_url\":\"");
			buffer.append(mp4Url);
			buffer.append("\"");
		}
		
		// mode
		if (mode == 1) {
			buffer.append(",\"mode\":\"download\"");
		} else {
			buffer.append(",\"mode\":\"play\"");
		}
		if (cp != null) {
			buffer.append(",\"source\":\"");
			buffer.append(cp);
			buffer.append("\"");
		}

		if (webAddress != null) {
			buffer.append(",\"web_address\":\"");
			buffer.append(webAddress);
			buffer.append("\"");
		}

		if (error != null) {
			buffer.append(",\"error\":\"");
			buffer.append(error);
			buffer.append("\"");
		}

		buffer.append("}");
		return buffer.toString();
	}

}
