/*
 * Static entry points for native code that keep process-wide default headers and query parameters
 * and pass every request to the OkHttpConnector singleton. Headers and queries are each kept as a
 * KeyValueNode list in insertion order. Query values are URI-encoded when stored, and the joined
 * query string is cached in encodedQueries until adding or removing a query clears it. The network
 * methods only delegate to client, while getDefaultParams and setDefaultHeaders add the current
 * locale's country and language at call time.
 */
package com.bravovio.web;

import android.net.Uri;

import com.bravovio.annotations.CalledByNative;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class HttpConnectUtils {

	/**
	 * Head of the default header list, or null when none are set; it is reassigned after put and
	 * remove because either can change the head.
	 */
	private static KeyValueNode defaultHeaders;
	private static KeyValueNode defaultQueries;
	/**
	 * Cached "k=v&" join of defaultQueries, rebuilt lazily by getDefaultParams or
	 * getDefaultParamsKey; null means stale or not yet built.
	 */
	private static String encodedQueries;

	private static HttpClient2 client = OkHttpConnector.getInstance();

	@CalledByNative
	public static void addDefaultHeader(String name, String value) {
		if (name == null || value == null) {
			return;
		}

		defaultHeaders = KeyValueNode.put(defaultHeaders, name, value);
	}

	@CalledByNative
	public static void addDefaultQuery(String name, String value) {
		if (name == null || value == null) {
			return;
		}

		// The cache is cleared first so that the next getDefaultParams rebuilds the string with
		// the new or changed value.
		encodedQueries = null;
		// Only the value is encoded; the name goes into the query string as given.
		value = Uri.encode(value);
		defaultQueries = KeyValueNode.put(defaultQueries, name, value);
	}

	@CalledByNative
	public static HttpResponse connect(HttpRequest request) { return client.connect(request); }

	@CalledByNative
	public static HttpStreamResponse connectStream(HttpRequest request) { return client.connectStream(request); }

	@CalledByNative
	public static boolean download(HttpRequest request, File file, File temporaryFile) {
		return client.download(request, file, temporaryFile);
	}

	@CalledByNative
	public static InputStream getConnectStream(HttpRequest request) { return client.openStream(request); }

	@CalledByNative
	public static String getDefaultParams() {
		if (defaultQueries == null) {
			// With no default queries only the timestamp is sent: "_=" followed by the current
			// Unix time in seconds.
			return String.format(Locale.US, "%s=%d", "_", (int)(System.currentTimeMillis() / 1000));
		}

		if (encodedQueries == null) {
			StringBuilder sb = new StringBuilder();
			KeyValueNode node = defaultQueries;
			while (node != null) {
				sb.append(node.key);
				sb.append('=');
				sb.append(node.value);
				sb.append('&');

				node = node.next;
			}
			encodedQueries = sb.toString();
		}

		// encodedQueries already ends in '&', so with a=1 and b=x%20y stored this gives
		// "a=1&b=x%20y&_country=US&_locale=en&_=" followed by the seconds.
		return String.format(Locale.US, "%s%s=%s&%s=%s&%s=%d", encodedQueries,
				"_country", Locale.getDefault().getCountry(),
				"_locale", Locale.getDefault().getLanguage(),
				"_", (int)(System.currentTimeMillis() / 1000));
	}

	@CalledByNative
	public static String getDefaultParamsKey() {
		if (defaultQueries == null) {
			return null;
		}

		if (encodedQueries == null) {
			StringBuilder sb = new StringBuilder();
			KeyValueNode node = defaultQueries;
			while (node != null) {
				sb.append(node.key);
				sb.append('=');
				sb.append(node.value);
				sb.append('&');

				node = node.next;
			}
			encodedQueries = sb.toString();
		}

		// This gives the same string as getDefaultParams without the timestamp, so it only changes
		// when the queries or the locale change. It returns null when no queries are set.
		return String.format("%s%s=%s&%s=%s", encodedQueries,
				"_country", Locale.getDefault().getCountry(),
				"_locale", Locale.getDefault().getLanguage());
	}

	@CalledByNative
	public static void removeDefaultHeader(String name) {
		if (name == null) {
			return;
		}

		defaultHeaders = KeyValueNode.remove(defaultHeaders, name);
	}

	@CalledByNative
	public static void removeDefaultQuery(String name) {
		if (name == null) {
			return;
		}

		encodedQueries = null;
		defaultQueries = KeyValueNode.remove(defaultQueries, name);
	}

	@CalledByNative
	public static void setDefaultHeaders(HttpRequest request) {
		if (request == null) {
			return;
		}

		// Country and language are read on each call, so a locale change appears on the next
		// request.
		request.setHeaders(defaultHeaders);
		request.addHeader("Client-Country", Locale.getDefault().getCountry());
		request.addHeader("Client-Language", Locale.getDefault().getLanguage());
	}
}
