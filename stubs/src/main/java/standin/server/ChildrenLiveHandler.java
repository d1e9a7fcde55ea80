/*
 * Stand-in for the app's web servers (the *.example API hosts): the children's loop list that
 * the children's live screen plays (TvApi.loadLoopList). It is every episode of the
 * catalogue's children's videos, in order, as video_id and episode_id.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ChildrenLiveHandler implements Handler {

	@Override
	public Reply handle(Request r, Catalogue c) {
		if (!r.path.equals("/api/childvideos/loop")) {
			return null;
		}
		JSONArray loop = new JSONArray();
		for (JSONObject video : c.byIds("videos", c.object("children").getJSONArray("videos"))) {
			for (Object e : video.getJSONArray("episodes")) {
				JSONObject item = new JSONObject(true);
				item.put("video_id", video.getIntValue("id"));
				item.put("episode_id", ((JSONObject) e).getIntValue("id"));
				loop.add(item);
			}
		}
		return Reply.success(loop);
	}
}
