/*
 * Stand-in for the app's web servers (the *.example API hosts): the TV channel live paths of
 * LiveApi (channel list and a channel's program list). The channels are the catalogue's "live"
 * groups; a channel's program is type "1", its catalogue stream_url.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class LiveChannelsHandler implements Handler {

	@Override
	public Reply handle(Request r, Catalogue c) {
		if (r.path.equals("/api/livechannels/lists")) {
			JSONArray groups = new JSONArray();
			for (Object g : c.list("live")) {
				JSONArray channels = new JSONArray();
				for (Object i : ((JSONObject) g).getJSONArray("items")) {
					JSONObject item = (JSONObject) i;
					JSONObject channel = new JSONObject(true);
					channel.put("channelName", channelId(item));
					channel.put("channelCode", item.getString("title"));
					channel.put("channelLogo", "1");
					channels.add(channel);
				}
				JSONObject group = new JSONObject(true);
				group.put("categoryName", ((JSONObject) g).getString("name"));
				group.put("channels", channels);
				groups.add(group);
			}
			return reply("items", groups);
		} else if (r.path.equals("/api/livechannels/programs")) {
			for (Object g : c.list("live")) {
				for (Object i : ((JSONObject) g).getJSONArray("items")) {
					JSONObject item = (JSONObject) i;
					if (channelId(item).equals(r.param("channel_id"))) {
						JSONObject program = new JSONObject(true);
						program.put("channelId", channelId(item));
						program.put("type", "1");
						program.put("urls", new String[] {streamUrl(item)});
						return reply("program", program);
					}
				}
			}
			return Reply.fail("no such channel");
		}
		return null;
	}

	// click_url is kankantv://tv_live/<type>/<id>/<live id>
	private static String channelId(JSONObject item) {
		return item.getString("click_url").split("/")[4];
	}

	private static String streamUrl(JSONObject item) {
		return item.getString("stream_url");
	}

	private static Reply reply(String name, Object value) {
		JSONObject o = new JSONObject(true);
		o.put("status", "success");
		o.put("message", "");
		o.put(name, value);
		return Reply.json(o);
	}
}
