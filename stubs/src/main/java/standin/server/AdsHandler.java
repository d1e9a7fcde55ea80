/*
 * Stand-in for the app's web servers (the *.example API hosts): the ad paths. The ad config,
 * the watching-ad list of a video, a VAST wrapper and the inline ad it wraps (media from
 * /media/), and the ad event and tracking-pixel paths, whose hits are recorded for the tests.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AdsHandler implements Handler {

	private static final List<String> hits = new ArrayList<>();

	/** The ad event and tracking paths requested so far, in order (path, then "?"+query params). */
	public static List<String> hits() {
		synchronized (hits) {
			return new ArrayList<>(hits);
		}
	}

	public static void clearHits() {
		synchronized (hits) {
			hits.clear();
		}
	}

	@Override
	public Reply handle(Request r, Catalogue c) {
		String p = r.path;
		if (p.equals("/api/sites.json")) {
			return Reply.json(config(r.base));
		} else if (p.equals("/api/relatedAds.json")) {
			return Reply.json(watching(r.base, r.intParam("video_id", 0)));
		} else if (p.equals("/vast/wrapper.xml")) {
			return Reply.text(200, "text/xml", wrapper(r.base));
		} else if (p.equals("/vast/inline.xml")) {
			return Reply.text(200, "text/xml", inline(r.base));
		} else if (p.startsWith("/vast/track/") || p.equals("/api/relatedAds/track.json")
				|| p.startsWith("/api/splashes/") || p.matches("/api/.+/video/\\w+")) {
			synchronized (hits) {
				hits.add(p);
			}
			return Reply.text(200, "application/json", "{}");
		}
		return null;
	}

	private static JSONObject item(String vendor, String key, int weight, int timeout) {
		JSONObject item = new JSONObject(true);
		item.put("vendor", vendor);
		item.put("key", key);
		item.put("weight", weight);
		item.put("is_landscape_support", true);
		item.put("is_portrait_support", true);
		item.put("timeout", timeout);
		return item;
	}

	// Interstitials: the IMA pre-roll (its SDK never loads an ad) and the own VAST pre-roll; the
	// splash is a VAST video too.
	private static JSONObject config(String base) {
		JSONObject intervals = new JSONObject(true);
		intervals.put("banner", 30);
		intervals.put("interstitial", 60);
		intervals.put("splash", 0);
		intervals.put("mini_interstitial", 60);
		intervals.put("transition", 60);
		JSONObject vendors = new JSONObject(true);
		vendors.put("banner", new JSONArray(java.util.Arrays.<Object>asList(
				item("admob", "banner-unit", 1, 0))));
		vendors.put("interstitial", new JSONArray(java.util.Arrays.<Object>asList(
				item("ima-pre", base + "/vast/inline.xml", 1, 0),
				item("pixelmedia-pre", "5,false," + base + "/vast/wrapper.xml,0", 1, 0))));
		vendors.put("splash", new JSONArray(java.util.Arrays.<Object>asList(
				item("advast", "1,false," + base + "/vast/inline.xml,0", 1, 5))));
		JSONObject config = new JSONObject(true);
		config.put("intervals", intervals);
		config.put("vendors", vendors);
		return config;
	}

	private static JSONObject watching(String base, int videoId) {
		JSONObject ad = new JSONObject(true);
		ad.put("id", 100 + videoId);
		ad.put("name", "Stand-in goods");
		ad.put("price", "9.90");
		ad.put("link", "qianxun://video/detail?id=" + videoId);
		ad.put("image_url", base + "/images/watching.png");
		ad.put("button_name", "Buy");
		ad.put("show_time", new JSONArray(java.util.Arrays.<Object>asList("00:00:10", "00:05:00")));
		JSONObject list = new JSONObject(true);
		list.put("data", new JSONArray(java.util.Arrays.<Object>asList(ad)));
		return list;
	}

	private static String tracking(String base, String prefix, String... events) {
		StringBuilder b = new StringBuilder("<TrackingEvents>");
		for (String e : events) {
			b.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(base)
					.append("/vast/track/").append(prefix).append(e).append("]]></Tracking>");
		}
		return b.append("</TrackingEvents>").toString();
	}

	private static String wrapper(String base) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper>"
				+ "<AdSystem>stand-in</AdSystem>"
				+ "<VASTAdTagURI><![CDATA[" + base + "/vast/inline.xml]]></VASTAdTagURI>"
				+ "<Error><![CDATA[" + base + "/vast/track/wrapper-error]]></Error>"
				+ "<Impression><![CDATA[" + base + "/vast/track/wrapper-impression]]></Impression>"
				+ "<Creatives><Creative><Linear>" + tracking(base, "wrapper-", "start", "complete")
				+ "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
	}

	private static String inline(String base) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"a1\"><InLine>"
				+ "<AdSystem>stand-in</AdSystem><AdTitle>Stand-in ad</AdTitle>"
				+ "<Error><![CDATA[" + base + "/vast/track/error]]></Error>"
				+ "<Impression><![CDATA[" + base + "/vast/track/impression]]></Impression>"
				+ "<Creatives><Creative><Linear skipoffset=\"00:00:02\"><Duration>00:00:04</Duration>"
				+ tracking(base, "", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
						"skip")
				+ "<VideoClicks><ClickThrough><![CDATA[qianxun://video/detail?id=1]]></ClickThrough>"
				+ "<ClickTracking><![CDATA[" + base + "/vast/track/click]]></ClickTracking></VideoClicks>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\""
				+ " bitrate=\"600\"><![CDATA[" + base + "/media/ad-600.mp4]]></MediaFile>"
				+ "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\""
				+ " bitrate=\"1500\"><![CDATA[" + base + "/media/ad-1500.mp4]]></MediaFile>"
				+ "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
	}
}
