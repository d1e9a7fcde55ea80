/*
 * Stand-in for the app's web servers (the *.example API hosts): the catalogue the local test
 * server answers from (standin/server/catalogue.json beside this class). "${base}" in its texts
 * becomes the server's own http://address:port.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Catalogue {

	private final JSONObject root;

	public Catalogue(String base) throws IOException {
		InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
		if (in == null) {
			throw new IOException("catalogue.json missing");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		String text = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("${base}", base);
		root = JSON.parseObject(text, Feature.OrderedField);
	}

	public JSONObject object(String name) {
		JSONObject o = root.getJSONObject(name);
		return o == null ? new JSONObject(true) : o;
	}

	public JSONArray list(String name) {
		JSONArray a = root.getJSONArray(name);
		return a == null ? new JSONArray() : a;
	}

	/** The entry of the list whose "id" is id, or null. */
	public JSONObject byId(String list, int id) {
		for (Object o : list(list)) {
			JSONObject item = (JSONObject) o;
			if (item.getIntValue("id") == id) {
				return item;
			}
		}
		return null;
	}

	public List<JSONObject> byIds(String list, JSONArray ids) {
		List<JSONObject> found = new ArrayList<>();
		if (ids != null) {
			for (Object id : ids) {
				JSONObject item = byId(list, ((Number) id).intValue());
				if (item != null) {
					found.add(item);
				}
			}
		}
		return found;
	}

	/**
	 * A copy of src with the named keys. "to=from" copies src's "from" under "to"; a key src lacks
	 * is left out.
	 */
	public static JSONObject pick(JSONObject src, String... keys) {
		JSONObject o = new JSONObject(true);
		for (String key : keys) {
			int eq = key.indexOf('=');
			String to = eq < 0 ? key : key.substring(0, eq);
			String from = eq < 0 ? key : key.substring(eq + 1);
			if (src.containsKey(from)) {
				o.put(to, src.get(from));
			}
		}
		return o;
	}

	public static JSONArray pickAll(List<?> items, String... keys) {
		JSONArray a = new JSONArray();
		for (Object item : items) {
			a.add(pick((JSONObject) item, keys));
		}
		return a;
	}

	/**
	 * Page page of size items. Pages count from 0, as the app sends them: the number of pages it
	 * already holds.
	 */
	public static <T> List<T> page(List<T> items, int page, int size) {
		int from = Math.max(page, 0) * size;
		if (from >= items.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(items.subList(from, Math.min(items.size(), from + size)));
	}
}
