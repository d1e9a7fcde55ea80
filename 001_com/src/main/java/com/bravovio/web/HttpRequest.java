/*
 * Describes one HTTP call and renders it. getQuery joins the request's own encoded pairs with the
 * string from HttpConnectUtils.getDefaultParams. getUriStr puts that query on the url for every
 * method except POST. getUriKey builds a key that is the same for equal requests. Setters return
 * this for chaining, and the copy constructor gives a request whose header and query lists can be
 * changed without affecting the original.
 */
package com.bravovio.web;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * One HTTP request: url, method, headers, query pairs and body, plus the switches WebRequests
 * reads (https first, URL rules, serial group, refresh, next page).
 */
public class HttpRequest {

	public String url;
	public String method = "GET";
	/**
	 * Both lists are KeyValueNode chains, walked from the head through next.
	 */
	KeyValueNode headers;
	private KeyValueNode queries;
	public ArrayList<FormPart> formParts;

	// Raw body; a length of 0 sends the whole array.
	public byte[] data;
	public int dataOffset;
	public int dataLength;
	// Form-urlencoded body.
	public String postData;

	// Seconds; 0 uses the connector's defaults.
	public int timeout;
	public boolean followRedirects = true;
	// Retry a failed TLS handshake without certificate checks (only for a stand-in server).
	public boolean allowInsecureRetry;
	public boolean httpsEnabled;
	public boolean useUrlRules;
	public boolean singleTask;
	public boolean refresh;
	public boolean loadMore;

	private boolean rawData;
	private boolean withDefaultParams = true;

	public static class FormPart {
		public String name;
		public String value;
		public File file;
		public String contentType;
		public String charset;
	}

	public HttpRequest(String url) {
		this.url = url;
		// HttpConnectUtils.setDefaultHeaders runs here, before any addHeader call on the new
		// request.
		HttpConnectUtils.setDefaultHeaders(this);
	}

	public HttpRequest(HttpRequest other) {
		url = other.url;
		method = other.method;
		// The header and query chains are rebuilt node by node. formParts gets a new list holding
		// the same FormPart objects, and the data array is shared rather than copied.
		headers = copy(other.headers);
		queries = copy(other.queries);
		if (other.formParts != null) {
			formParts = new ArrayList<>(other.formParts);
		}
		data = other.data;
		dataOffset = other.dataOffset;
		dataLength = other.dataLength;
		postData = other.postData;
		timeout = other.timeout;
		followRedirects = other.followRedirects;
		allowInsecureRetry = other.allowInsecureRetry;
		httpsEnabled = other.httpsEnabled;
		useUrlRules = other.useUrlRules;
		singleTask = other.singleTask;
		refresh = other.refresh;
		loadMore = other.loadMore;
		rawData = other.rawData;
		withDefaultParams = other.withDefaultParams;
	}

	public static HttpRequest create(String url) {
		return new HttpRequest(url);
	}

	public static HttpRequest createGet(String url) {
		return new HttpRequest(url);
	}

	public static HttpRequest get(String url) {
		return new HttpRequest(url);
	}

	public static HttpRequest createPost(String url) {
		return new HttpRequest(url).setMethod("POST");
	}

	public static HttpRequest post(String url) {
		return createPost(url);
	}

	// A GET without the default query parameters.
	public static HttpRequest createSimple(String url) {
		HttpRequest request = new HttpRequest(url);
		request.withDefaultParams = false;
		return request;
	}

	private static KeyValueNode copy(KeyValueNode node) {
		KeyValueNode head = null;
		while (node != null) {
			head = KeyValueNode.put(head, node.key, node.value);
			node = node.next;
		}
		return head;
	}

	public HttpRequest addQuery(String key, String value) {
		if (key != null && value != null) {
			// A null key or value adds nothing. The value is percent-encoded by Uri.encode, so "a
			// b" is stored as a%20b, while the key is stored as given.
			queries = KeyValueNode.put(queries, key, Uri.encode(value));
		}
		return this;
	}

	public HttpRequest addQuery(String key, int value) {
		return addQuery(key, String.valueOf(value));
	}

	public HttpRequest addQuery(String key, long value) {
		return addQuery(key, String.valueOf(value));
	}

	public HttpRequest addHeader(String name, String value) {
		headers = KeyValueNode.put(headers, name, value);
		return this;
	}

	public void setHeaders(KeyValueNode head) {
		headers = copy(head);
	}

	public HttpRequest setMethod(String method) {
		this.method = method;
		return this;
	}

	public HttpRequest setBody(byte[] data) {
		this.data = data;
		return this;
	}

	public HttpRequest setTimeout(int seconds) {
		this.timeout = seconds;
		return this;
	}

	public HttpRequest setRedirect(boolean followRedirects) {
		this.followRedirects = followRedirects;
		return this;
	}

	public HttpRequest setSupportHttps(boolean enabled) {
		this.httpsEnabled = enabled;
		return this;
	}

	public HttpRequest setAutoSwitchLine(boolean enabled) {
		this.useUrlRules = enabled;
		return this;
	}

	public HttpRequest setSerialProcess(boolean serial) {
		this.singleTask = serial;
		return this;
	}

	public HttpRequest setRefresh(boolean refresh) {
		this.refresh = refresh;
		return this;
	}

	public HttpRequest setGetMore(boolean loadMore) {
		this.loadMore = loadMore;
		return this;
	}

	public boolean isRawData() {
		return rawData;
	}

	private String ownQuery() {
		StringBuilder sb = new StringBuilder();
		for (KeyValueNode node = queries; node != null; node = node.next) {
			// Pairs are joined with '&' and no leading separator, so an empty chain gives "".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(node.key).append('=').append(node.value);
		}
		return sb.toString();
	}

	public String getQuery() {
		String query = ownQuery();
		if (!withDefaultParams) {
			return query;
		}
		String defaults = HttpConnectUtils.getDefaultParams();
		// For example, own pairs "page=2" give "page=2&" followed by the defaults; with no pairs
		// of its own, the result is the defaults alone.
		return query.isEmpty() ? defaults : query + "&" + defaults;
	}

	public String getUriStr() {
		// POST requests keep the bare url, so their pairs do not appear in it.
		if ("POST".equalsIgnoreCase(method)) {
			return url;
		}
		String query = getQuery();
		if (query.isEmpty()) {
			return url;
		}
		// Uses '&' when the url already contains a '?'. For "list?a=1" and query "b=2" the result
		// is "list?a=1&b=2", and "list" gives "list?b=2".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	// The url with its own pairs, the default ones (without the changing timestamp) and the body:
	// a stable key for de-duplication and caches.
	public String getUriKey() {
		// A "?" is always added, so a url with no pairs of its own gives "list?". The body enters
		// the key only as a hash code of data or postData; dataOffset, dataLength and headers are
		// not part of the key.
		String key = url + "?" + ownQuery();
		if (data != null) {
			key = key + "#" + java.util.Arrays.hashCode(data);
		}
		if (postData != null) {
			key = key + "#" + postData.hashCode();
		}
		if (withDefaultParams) {
			// The default key is appended only to requests built with default parameters, and only
			// when HttpConnectUtils returns one.
			String defaults = HttpConnectUtils.getDefaultParamsKey();
			if (defaults != null) {
				key = key + "&" + defaults;
			}
		}
		return key;
	}
}
