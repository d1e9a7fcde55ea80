/*
 * Stand-in for the app's web servers (the *.example API hosts): the catalogue paths of the web
 * layer (VideoApi, TvApi, LiveApi, ApiUrls, the config hosts). Every reply is computed from
 * catalogue.json: lists, paging, search by word, detail by id.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogueHandler implements Handler {

	private static final int PAGE_SIZE = 20;
	private static final String KANKAN = "/video_kankan_tags/v2/api";
	private static final Pattern VIDEO_DETAIL = Pattern.compile(KANKAN + "/videos/(\\d+)\\.json");
	private static final Pattern ALSO_LIKES = Pattern.compile(KANKAN + "/videos/alsoLikes/(\\d+)\\.json");
	private static final Pattern PEOPLE_DETAIL = Pattern.compile(KANKAN + "/people/detailInfo/(\\d+)");
	private static final Pattern MP4_SCRIPT = Pattern.compile(KANKAN + "/(\\w+)/mp4Script\\.json");
	private static final Pattern FILTERS = Pattern.compile(KANKAN + "/videos/all_(years|areas|tags)");
	private static final Pattern PORTRAITS = Pattern.compile("/api/(\\w+)/index");
	// A 1x1 PNG for every image URL of the catalogue.
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	@Override
	public Reply handle(Request r, Catalogue c) {
		String p = r.path;
		Matcher m;
		if (p.startsWith("/images/")) {
			return new Reply(200, "image/png", PNG);
		} else if (p.startsWith("/media/")) {
			// The body is only a short text naming the requested file, sent under the video/mp4
			// type, so clients get no playable video here, whereas a real media host would send
			// MP4 data for the same path.
			return Reply.text(200, "video/mp4", "stand-in media " + p.substring(7));
		} else if (p.equals("/api.domain.conf")) {
			return Reply.text(200, "text/plain", c.object("config").getString("domain"));
		} else if (p.equals("/api/configurations/station_version.json")) {
			return Reply.json(c.object("config").getJSONObject("station_version"));
		} else if (p.equals("/api/configurations/tv_setting.json")) {
			return Reply.json(c.object("config").getJSONObject("tv_setting"));
		} else if (p.equals("/api/configurations/web_lines_conf.json")) {
			return Reply.success(c.object("config").getJSONArray("web_lines"));
		} else if (p.equals("/api/box/menu.json")) {
			return Reply.success(c.list("box_menu"));
		} else if (p.equals("/api/list/menu")) {
			return Reply.success(c.list("menus"));
		} else if (p.equals("/api/homepage/items")) {
			return Reply.success(listOrEmpty(c.object("home_items").getJSONArray(r.param("menu_id"))));
		} else if (p.equals("/api/homepage/getChildMenuItems")) {
			return Reply.success(listOrEmpty(c.object("child_menu_items").getJSONArray(r.param("menu_id"))));
		} else if (p.equals("/api/homepage/announcement")) {
			return Reply.success(c.list("announcements"));
		} else if (p.equals("/api/activities/preference")) {
			return Reply.success(c.object("config").getJSONObject("preference"));
		} else if (p.equals("/api/youtube/index")) {
			return Reply.success(null);
		} else if (p.equals("/api/childvideos/index")) {
			List<JSONObject> all = c.byIds("videos", c.object("children").getJSONArray("videos"));
			int size = r.intParam("limit", PAGE_SIZE);
			return paged(Catalogue.pickAll(Catalogue.page(all, r.intParam("page", 0), size),
					"id", "title", "image_url=image"), all.size());
		} else if (p.equals("/api/categories/index")) {
			JSONObject category = c.byId("categories", r.intParam("id", -1));
			return category == null ? Reply.fail("no category")
					: Reply.json(Catalogue.pick(category, "status", "background_path", "data"));
		} else if (p.equals("/api/applications/details")) {
			JSONObject app = c.byId("apps", r.intParam("id", -1));
			return app == null ? Reply.fail("no application") : Reply.success(app);
		} else if (p.equals("/api/applications/appList")) {
			return Reply.success(Catalogue.pickAll(c.list("apps"),
					"id", "package_name", "version", "name", "score", "icon_image"));
		} else if (p.equals("/api/applications/packagename")) {
			return Reply.success(Catalogue.pickAll(c.list("apps"), "package_name"));
		} else if (p.equals("/api/search/recommend")) {
			return Reply.success(Catalogue.pickAll(
					c.byIds("videos", c.object("search").getJSONArray("recommend")), "id", "title", "image"));
		} else if (p.equals("/api/search/AutoComplete.json")) {
			JSONArray words = new JSONArray();
			for (JSONObject v : search(c, r.param("word"))) {
				words.add(v.getString("title"));
			}
			return Reply.success(words);
		} else if (p.equals("/api/tvlive/index")) {
			return Reply.success(c.list("live"));
		} else if (p.equals("/api/livechannels/lists")) {
			return Reply.success(c.list("live"));
		} else if (p.equals(KANKAN + "/station/roomsList.json")) {
			List<Object> rooms = c.list("live_rooms");
			JSONObject data = new JSONObject(true);
			data.put("cnt", rooms.size());
			data.put("rooms", Catalogue.page(rooms, r.intParam("page", 0), r.intParam("limit", PAGE_SIZE)));
			return Reply.success(data);
		} else if (p.equals(KANKAN + "/station/channelsList.json")) {
			List<Object> games = c.list("live_games");
			return paged(new JSONArray(Catalogue.page(games, r.intParam("page", 0), r.intParam("limit", 12))),
					games.size());
		} else if (p.equals(KANKAN + "/box/videosOfSubtype.json")) {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject v : videos(c)) {
				if (matches(v, "type", r.param("type")) && matches(v, "subtype", r.param("subtype"))) {
					found.add(v);
				}
			}
			return paged(Catalogue.pickAll(Catalogue.page(found, r.intParam("page", 0), PAGE_SIZE),
					"id", "title", "image", "link", "is_following"), found.size());
		} else if (p.equals(KANKAN + "/videos.json")) {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject v : videos(c)) {
				if (matches(v, "type", r.param("type")) && matches(v, "inner_type", r.param("inner_type"))
						&& matches(v, "area", r.param("area")) && matches(v, "year", r.param("year"))
						&& matches(v, "tag_id", r.param("tag_id")) && matches(v, "area_id", r.param("area_id"))) {
					found.add(v);
				}
			}
			String order = r.param("order");
			if (order != null) {
				final String key = "top_rated".equals(order) ? "avg_score"
						: "top_updated".equals(order) ? "pubdate" : "play_count";
				found.sort((a, b) -> a.get(key) instanceof Number
						? Double.compare(b.getDoubleValue(key), a.getDoubleValue(key))
						: String.valueOf(b.get(key)).compareTo(String.valueOf(a.get(key))));
			}
			return paged(Catalogue.pickAll(Catalogue.page(found, r.intParam("page", 0), PAGE_SIZE),
					"id", "title", "image", "is_following"), found.size());
		} else if (p.equals(KANKAN + "/search.json")) {
			List<JSONObject> found = search(c, r.param("word"));
			JSONObject o = new JSONObject(true);
			o.put("status", "success");
			o.put("data", searchItems(Catalogue.page(found, r.intParam("page", 0), PAGE_SIZE)));
			List<JSONObject> related = new ArrayList<>();
			for (JSONObject v : videos(c)) {
				if (!found.isEmpty() && !found.contains(v) && v.getString("type").equals(found.get(0).getString("type"))) {
					related.add(v);
				}
			}
			o.put("related", searchItems(Catalogue.page(related, 0, PAGE_SIZE)));
			for (Object person : c.list("people")) {
				String word = r.param("word");
				if (word != null && !word.isEmpty() && ((JSONObject) person).getString("name").contains(word)) {
					o.put("people", Catalogue.pick((JSONObject) person, "id", "name", "weibo_id"));
					break;
				}
			}
			o.put("total_count", found.size());
			return Reply.json(o);
		} else if (p.equals(KANKAN + "/box/RecommendVideos.json")) {
			return Reply.success(Catalogue.pickAll(
					c.byIds("videos", c.object("search").getJSONArray("recommend")), "id", "title", "image", "link"));
		} else if (p.equals(KANKAN + "/tv/dig.json")) {
			return Reply.success(Catalogue.pickAll(c.list("digs"), "id", "title", "image_path"));
		} else if (p.equals(KANKAN + "/tv/digVideo.json")) {
			JSONObject dig = c.byId("digs", r.intParam("id", -1));
			if (dig == null) {
				return Reply.fail("no topic");
			}
			JSONObject o = Catalogue.pick(dig, "background_path");
			o.put("status", "success");
			o.put("data", Catalogue.pickAll(c.byIds("videos", dig.getJSONArray("videos")),
					"video_id=id", "video_title=title", "image_path=image", "is_following"));
			return Reply.json(o);
		} else if (p.equals(KANKAN + "/tv/people.json")) {
			return Reply.success(Catalogue.pickAll(c.list("people"), "id", "name", "image_url"));
		} else if (p.equals(KANKAN + "/tv/peopleVideo.json")) {
			JSONObject person = c.byId("people", r.intParam("id", -1));
			if (person == null) {
				return Reply.fail("no person");
			}
			JSONObject o = Catalogue.pick(person, "background_path=tv_background_url_v2");
			o.put("status", "success");
			o.put("data", Catalogue.pickAll(c.byIds("videos", person.getJSONArray("videos")),
					"video_id=id", "title", "image_path=image", "is_following"));
			return Reply.json(o);
		} else if ((m = PEOPLE_DETAIL.matcher(p)).matches()) {
			JSONObject person = c.byId("people", Integer.parseInt(m.group(1)));
			if (person == null) {
				return Reply.fail("no person");
			}
			JSONObject data = (JSONObject) person.clone();
			data.put("videos", Catalogue.pickAll(c.byIds("videos", person.getJSONArray("videos")),
					"id", "title", "image"));
			return Reply.success(data);
		} else if (p.equals(KANKAN + "/videos/youtubeids.json")) {
			// The YouTube ids of the episode (or, for episode -1, of the whole video).
			JSONObject from = c.byId("videos", r.intParam("id", -1));
			for (Object e : from == null ? new JSONArray() : listOrEmpty(from.getJSONArray("episodes"))) {
				if (((JSONObject) e).getIntValue("id") == r.intParam("episode_id", -1)) {
					from = (JSONObject) e;
				}
			}
			JSONArray ids = from == null ? new JSONArray() : listOrEmpty(from.getJSONArray("youtube_ids"));
			JSONObject data = new JSONObject(true);
			data.put("youtube_id", ids);
			data.put("is_valid", !ids.isEmpty());
			return Reply.success(data);
		} else if ((m = VIDEO_DETAIL.matcher(p)).matches()) {
			JSONObject video = c.byId("videos", Integer.parseInt(m.group(1)));
			if (video == null) {
				return Reply.fail("no video");
			}
			// VideoInfo's fields stand at the top of the reply, with no "data" wrapper.
			JSONObject data = (JSONObject) video.clone();
			data.remove("sites");
			data.put("status", "success");
			return Reply.json(data);
		} else if ((m = ALSO_LIKES.matcher(p)).matches()) {
			JSONObject video = c.byId("videos", Integer.parseInt(m.group(1)));
			List<JSONObject> likes = new ArrayList<>();
			for (JSONObject v : videos(c)) {
				if (video != null && v != video && v.getString("type").equals(video.getString("type"))) {
					likes.add(v);
				}
			}
			return Reply.success(Catalogue.pickAll(likes, "id", "title", "image"));
		} else if ((m = MP4_SCRIPT.matcher(p)).matches() && m.group(1).equals("live")) {
			// A live link's last segment names the channel (source_channel_id); its one site plays the stream.
			for (Object g : c.list("live")) {
				for (Object i : ((JSONObject) g).getJSONArray("items")) {
					JSONObject item = (JSONObject) i;
					if (item.getString("click_url").endsWith("/" + r.param("source_channel_id"))) {
						JSONObject site = Catalogue.pick(item, "name=title", "script=stream_url");
						site.put("type", "m3u8");
						JSONArray sites = new JSONArray();
						sites.add(site);
						return Reply.success(sites);
					}
				}
			}
			return Reply.fail("no channel");
		} else if ((m = MP4_SCRIPT.matcher(p)).matches()) {
			JSONObject video = c.byId("videos", r.intParam("id", -1));
			return video == null ? Reply.fail("no video") : Reply.success(video.getJSONArray("sites"));
		} else if ((m = FILTERS.matcher(p)).matches()) {
			String kind = m.group(1);
			String element = kind.substring(0, kind.length() - 1);
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + kind + ">");
			for (Object o : c.list(kind)) {
				JSONObject item = (JSONObject) o;
				xml.append('<').append(element).append(" id=\"").append(item.getIntValue("id")).append("\">")
						.append(item.getString("name")).append("</").append(element).append('>');
			}
			xml.append("</").append(kind).append('>');
			return Reply.text(200, "text/xml; charset=utf-8", xml.toString());
		} else if ((m = PORTRAITS.matcher(p)).matches() && c.object("portraits").containsKey(m.group(1))) {
			List<Object> items = c.object("portraits").getJSONArray(m.group(1));
			return paged(new JSONArray(Catalogue.page(items, r.intParam("page", 0), r.intParam("page_size", PAGE_SIZE))),
					items.size());
		} else if (p.endsWith("/tv/upfeedback.json") || p.endsWith("/helper/track.json")
				|| p.endsWith("/videos/playTrack.json") || p.startsWith("/api/track/")
				|| p.equals("/api/upload.json")) {
			return Reply.success(null);
		} else if (p.equals("/api/favorites") || p.equals("/api/favorites/merge")) {
			return Reply.success(new JSONArray());
		}
		return null;
	}

	private static JSONArray listOrEmpty(JSONArray a) {
		return a == null ? new JSONArray() : a;
	}

	private static Reply paged(JSONArray items, int total) {
		JSONObject o = new JSONObject(true);
		o.put("status", "success");
		o.put("data", items);
		o.put("total_count", total);
		return Reply.json(o);
	}

	private static List<JSONObject> videos(Catalogue c) {
		List<JSONObject> all = new ArrayList<>();
		for (Object o : c.list("videos")) {
			all.add((JSONObject) o);
		}
		return all;
	}

	// An absent or empty filter value matches everything.
	private static boolean matches(JSONObject video, String key, String value) {
		return value == null || value.isEmpty() || value.equals(video.getString(key));
	}

	/** Videos whose title holds word (case ignored); none for an empty word. */
	private static List<JSONObject> search(Catalogue c, String word) {
		List<JSONObject> found = new ArrayList<>();
		if (word == null || word.isEmpty()) {
			return found;
		}
		String w = word.toLowerCase(Locale.ROOT);
		for (JSONObject v : videos(c)) {
			if (v.getString("title").toLowerCase(Locale.ROOT).contains(w)) {
				found.add(v);
			}
		}
		return found;
	}

	private static JSONArray searchItems(List<JSONObject> videos) {
		JSONArray a = new JSONArray();
		for (JSONObject v : videos) {
			JSONObject item = Catalogue.pick(v, "title", "image_url=image", "url=link", "play_url", "is_following");
			item.put("line1_type", 1);
			item.put("line1_value", v.getString("year"));
			item.put("line2_type", 2);
			item.put("line2_value", v.getString("area"));
			a.add(item);
		}
		return a;
	}
}
