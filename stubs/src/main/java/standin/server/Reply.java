/*
 * Stand-in for the app's web servers (the *.example API hosts): a reply of the local test server.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

public class Reply {

	public final int code;
	public final String contentType;
	public final byte[] body;

	public Reply(int code, String contentType, byte[] body) {
		this.code = code;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply text(int code, String contentType, String text) {
		return new Reply(code, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply json(Object value) {
		return text(200, "application/json; charset=utf-8", JSON.toJSONString(value));
	}

	/** {"status":"success","data":data} */
	public static Reply success(Object data) {
		JSONObject o = new JSONObject(true);
		o.put("status", "success");
		o.put("message", "");
		o.put("timestamp", System.currentTimeMillis() / 1000);
		if (data != null) {
			o.put("data", data);
		}
		return json(o);
	}

	/** {"status":"fail","message":message} */
	public static Reply fail(String message) {
		JSONObject o = new JSONObject(true);
		o.put("status", "fail");
		o.put("message", message);
		return json(o);
	}

	public static Reply notFound() {
		return text(404, "text/plain", "not found");
	}
}
