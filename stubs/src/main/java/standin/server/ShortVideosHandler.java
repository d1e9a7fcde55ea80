/*
 * Stand-in for the app's web servers (the *.example API hosts): the short-video channels of
 * TvApi (a channel's tags, and a tag's videos page by page, most played first) and the children's
 * loop list. Both are catalogue videos: "short_videos" names each channel's tags and their video
 * ids, "children_loop" the video ids played in turn, each from its first episode.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ShortVideosHandler implements Handler {

	private static final int PAGE_SIZE = 10;

	@Override
	public Reply handle(Request r, Catalogue c) {
		if (r.path.equals("/api/shortvideos/tags")) {
			JSONArray tags = new JSONArray();
			for (Object t : tags(c, r.param("type"))) {
				tags.add(Catalogue.pick((JSONObject) t, "id", "name"));
			}
			return Reply.success(tags);
		} else if (r.path.equals("/api/shortvideos/index")) {
			// No tag id, or an empty one, asks for the videos of every tag of the channel.
			String tagId = r.param("tag_id");
			List<JSONObject> videos = new ArrayList<>();
			for (Object t : tags(c, r.param("type"))) {
				JSONObject tag = (JSONObject) t;
				if (tagId == null || tagId.isEmpty() || tag.getString("id").equals(tagId)) {
					videos.addAll(c.byIds("videos", tag.getJSONArray("videos")));
				}
			}
			if ("top_played".equals(r.param("sort"))) {
				videos.sort(Comparator.comparingInt((JSONObject v) -> v.getIntValue("play_count")).reversed());
			}
			JSONArray items = new JSONArray();
			for (JSONObject v : Catalogue.page(videos, r.intParam("page", 0), PAGE_SIZE)) {
				JSONObject item = Catalogue.pick(v, "id", "title", "image_url=image", "play_count");
				item.put("created_at", v.getString("pubdate") + " 00:00:00");
				items.add(item);
			}
			return Reply.success(items);
		} else if (r.path.equals("/api/childvideos/loop")) {
			JSONArray loops = new JSONArray();
			for (JSONObject v : c.byIds("videos", c.list("children_loop"))) {
				JSONObject loop = new JSONObject(true);
				loop.put("video_id", v.getIntValue("id"));
				loop.put("episode_id", v.getJSONArray("episodes").getJSONObject(0).getIntValue("id"));
				loop.put("title", v.getString("title"));
				loops.add(loop);
			}
			return Reply.success(loops);
		}
		return null;
	}

	// The tags of the channel named type; none for a channel the catalogue lacks.
	private static JSONArray tags(Catalogue c, String type) {
		for (Object o : c.list("short_videos")) {
			if (((JSONObject) o).getString("channel").equals(type)) {
				return ((JSONObject) o).getJSONArray("tags");
			}
		}
		return new JSONArray();
	}
}
