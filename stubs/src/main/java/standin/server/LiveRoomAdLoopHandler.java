/*
 * Stand-in for the app's web servers (the *.example API hosts and the live room host that
 * LiveRoomPlayActivity names): a live room's detail and its play script, from the catalogue's
 * "live_rooms"; and the ad loop (the splash advertisements), the catalogue's "ad_loop".
 * A room is live unless its status is 0 or 1; a live room's script is one stream url under /media/.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;

public class LiveRoomAdLoopHandler implements Handler {

	private static final String ROOM_DETAIL = "/api/static/live.roomid/";

	@Override
	public Reply handle(Request r, Catalogue c) {
		String p = r.path;
		if (p.startsWith(ROOM_DETAIL) && p.endsWith(".json")) {
			JSONObject room = room(c, p.substring(ROOM_DETAIL.length(), p.length() - 5));
			if (room == null) {
				return Reply.fail("no such room");
			}
			JSONObject o = new JSONObject(true);
			o.put("room", room);
			return Reply.json(o);
		} else if (p.endsWith("/station/roomPlay.xml")) {
			JSONObject room = room(c, r.param("room_id"));
			if (room == null) {
				return Reply.text(200, "text/xml", "<error>no such room</error>");
			}
			int status = room.getIntValue("status");
			String script = status == 0 || status == 1 ? ""
					: "<script><![CDATA[" + r.base + "/media/" + room.getString("videoId") + ".mp4]]></script>";
			return Reply.text(200, "text/xml", "<room><data>" + script + "</data></room>");
		} else if (p.equals("/api/advertisements/splash")) {
			JSONObject o = new JSONObject(true);
			o.put("status", "success");
			o.put("message", "");
			o.put("ads", c.list("ad_loop"));
			return Reply.json(o);
		}
		return null;
	}

	private static JSONObject room(Catalogue c, String id) {
		for (Object o : c.list("live_rooms")) {
			JSONObject room = (JSONObject) o;
			if (room.getString("videoId").equals(id)) {
				return room;
			}
		}
		return null;
	}
}
