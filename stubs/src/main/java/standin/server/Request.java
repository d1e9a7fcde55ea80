/*
 * Stand-in for the app's web servers (the *.example API hosts): a request to the local test
 * server, with the host it was meant for and its query and form parameters.
 */
package standin.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

	public final String method;
	/** The host the app named (from the absolute request URI or the Host header), no port. */
	public final String host;
	public final String path;
	/** Query and form parameters (urlencoded or multipart); the first value of a name wins. */
	public final Map<String, String> params = new HashMap<>();
	public final Map<String, List<String>> headers;
	/** The body as sent, or the unnamed part of a multipart body. */
	public byte[] body;
	/** http://address:port of this server, for URLs handed back to the app. */
	public final String base;

	Request(String method, String host, String path, String query, Map<String, List<String>> headers,
			String contentType, byte[] body, String base) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.headers = headers;
		this.body = body;
		this.base = base;
		parseForm(query);
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		} else if (contentType != null && contentType.startsWith("multipart/")) {
			parseMultipart(contentType);
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String bodyText() {
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}

	private void parseForm(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!name.isEmpty() && !params.containsKey(name)) {
				params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	// Parts with a form-data name become parameters; the part without one is the body.
	private void parseMultipart(String contentType) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return;
		}
		String boundary = "--" + contentType.substring(at + 9).replace("\"", "").trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		byte[] unnamed = null;
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			int n = head.indexOf("name=\"");
			if (n < 0) {
				unnamed = bytes;
			} else {
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				if (!params.containsKey(name)) {
					params.put(name, decode(new String(bytes, StandardCharsets.UTF_8)));
				}
			}
		}
		body = unnamed;
	}
}
