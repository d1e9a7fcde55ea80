/*
 * Implements HttpClient2 on OkHttp: each public call turns an HttpRequest into an OkHttp Request
 * with buildRangeRequest, picks a client with selectClient and executes the call synchronously on
 * the calling thread. Clients are cached per timeout in separate maps for redirect-following and
 * non-following requests. The whole cache is dropped when DnsCache's override address changes,
 * because every client stores that address as its HTTP proxy. Host names are looked up in DnsCache
 * first and then through the system resolver. Failures are reported as null or false instead of
 * being thrown.
 */
package com.bravovio.web;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpConnector implements HttpClient2 {

	private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");
	private static final MediaType textType = MediaType.parse("text/plain");
	private static final MediaType formType = MediaType.parse("application/x-www-form-urlencoded");
	private static OkHttpConnector instance;

	/**
	 * Cached clients keyed by timeout in seconds; clients holds the ones that don't follow
	 * redirects, redirectClients the ones that do.
	 */
	private SparseArray<OkHttpClient> clients = new SparseArray<>();
	private SparseArray<OkHttpClient> redirectClients = new SparseArray<>();
	/**
	 * Override address the cached clients were built with, compared on each selectClient call.
	 */
	private String clientsOverride;

	private OkHttpConnector() {}

	public static OkHttpConnector getInstance() {
		if (instance == null) {
			instance = new OkHttpConnector();
		}

		return instance;
	}

	/**
	 * A timeout of 0 means defaults: connect 3 s, read and write 5 s, while for example 10 sets
	 * all three to 10 s. Redirects are turned off only when asked; otherwise OkHttp's default of
	 * following them stays.
	 */
	private OkHttpClient buildClient(int timeout, boolean followRedirects, boolean retryClient) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		if (timeout > 0) {
			builder.connectTimeout(timeout, TimeUnit.SECONDS);
		} else {
			// Default value for other timeouts
			builder.connectTimeout(3, TimeUnit.SECONDS);
			timeout = 5;
		}

		builder.writeTimeout(timeout, TimeUnit.SECONDS);
		builder.readTimeout(timeout, TimeUnit.SECONDS);

		if (!followRedirects) {
			builder.followRedirects(false);
			builder.followSslRedirects(false);
		}

		builder.dns(dns);

		// With an override every host is reached through the address it names, which gets the
		// whole URL and the Host header as a proxy does.
		String override = DnsCache.getOverride();
		if (override != null) {
			// lastIndexOf splits "localhost:8080" into host localhost and port 8080; with no colon
			// the port is 80.
			int colon = override.lastIndexOf(':');
			builder.proxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
					colon < 0 ? override : override.substring(0, colon),
					colon < 0 ? 80 : Integer.parseInt(override.substring(colon + 1)))));
		}

		if (retryClient) {
			// If SSLContext setup throws, sslContext stays null and the retry client keeps
			// OkHttp's default socket factory.
			SSLContext sslContext = null;
			try {
				// No trust managers of its own: the retry client keeps the system's certificate
				// checks, and OkHttp's default host name check.
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(null, null, new SecureRandom());
				sslContext = context;

			} catch (NoSuchAlgorithmException | KeyManagementException e) {
			}

			if (sslContext != null) {
				builder.sslSocketFactory(sslContext.getSocketFactory());
			}
		}

		return builder.build();
	}

	/**
	 * Retry clients are built fresh on every call and never cached. Negative timeouts are clamped
	 * to 0, so -1 and 0 share one default-timeout client.
	 */
	private OkHttpClient selectClient(HttpRequest request, boolean retryClient) {
		int timeout = request.timeout < 0 ? 0 : request.timeout;
		if (retryClient) {
			return buildClient(timeout, request.followRedirects, true);
		}

		// Clients built for another override address are dropped.
		String override = DnsCache.getOverride();
		// Null-aware comparison: switching from no override to one, back to none, or to another
		// address clears both maps.
		if (override == null ? clientsOverride != null : !override.equals(clientsOverride)) {
			redirectClients.clear();
			this.clients.clear();
			clientsOverride = override;
		}

		SparseArray<OkHttpClient> clients = request.followRedirects ? redirectClients : this.clients;

		OkHttpClient client = clients.get(timeout);
		if (client == null) {
			client = buildClient(timeout, request.followRedirects, false);
			clients.put(timeout, client);
		}

		return client;
	}

	/**
	 * A non-empty DnsCache entry is used first. A null or empty result, when the cache is expired,
	 * empty or lacks the host, falls through to the system resolver, which throws
	 * UnknownHostException if the lookup fails.
	 */
	private Dns dns = new Dns() {
		@Override
		public List<InetAddress> lookup(String hostname) throws UnknownHostException {
			List<InetAddress> addresses = DnsCache.resolve(hostname);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses;
			}

			return Dns.SYSTEM.lookup(hostname);
		}
	};

	/**
	 * A range above 0 asks for the bytes from that offset on, so 1000 gives "Range: bytes=1000-".
	 * The body is chosen in this order: formParts, then raw data, then postData, then a query-only
	 * form body for a bare POST; anything else stays a GET.
	 */
	private Request buildRangeRequest(HttpRequest request, long range) {
		Request.Builder builder = new Request.Builder().url(request.getUriStr()).cacheControl(CacheControl.FORCE_NETWORK);

		if (request.headers != null) {
			KeyValueNode node = request.headers;
			// The first header uses header() and the rest use addHeader(), so every entry in the
			// list is sent, including repeated names.
			builder.header(node.key, node.value);
			node = node.next;
			while (node != null) {
				builder.addHeader(node.key, node.value);
				node = node.next;
			}
		}

		if (range > 0) {
			builder.addHeader("Range", "bytes=" + range + "-");
		}

		String query = request.getQuery();

		if (request.formParts != null) {
			RequestBody body;
			MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (HttpRequest.FormPart part : request.formParts) {
				if (part == null) {
					continue;
				}

				// Parts without a file send value as text/plain unless contentType parses; file
				// parts default to application/octet-stream and carry the file name. A part with
				// no name is added as an unnamed part, not a form field.
				if (part.file == null) {
					MediaType type = null;
					if (!TextUtils.isEmpty(part.contentType)) {
						type = MediaType.parse(part.contentType);
					}
					if (type == null) {
						type = textType;
					}

					if (!TextUtils.isEmpty(part.name)) {
						multipartBuilder.addFormDataPart(part.name, null, RequestBody.create(type, part.value));
						continue;
					}

					body = RequestBody.create(type, part.value);
				} else {
					MediaType type = null;
					if (!TextUtils.isEmpty(part.contentType)) {
						type = MediaType.parse(part.contentType);
					}
					if (type == null) {
						type = octetStreamType;
					}

					if (!TextUtils.isEmpty(part.name)) {
						multipartBuilder.addFormDataPart(part.name, part.file.getName(), RequestBody.create(type, part.file));
						continue;
					}

					body = RequestBody.create(type, part.file);
				}

				multipartBuilder.addPart(body);
			}

			// Each "k=v" pair of the query becomes an extra form field; split with -1 keeps an
			// empty value, so "k=" yields field k with "".
			if (!TextUtils.isEmpty(query)) {
				for (String s : query.split("&")) {
					String[] defaultQuery = s.split("=", -1);
					multipartBuilder.addFormDataPart(defaultQuery[0], defaultQuery[1]);
				}
			}

			body = multipartBuilder.build();
			builder.post(body);
		} else if (request.data != null) {
			RequestBody body;
			// A dataLength above 0 sends only that slice of data starting at dataOffset; otherwise
			// the whole array is sent.
			if (request.dataLength > 0) {
				body = RequestBody.create(octetStreamType, request.data, request.dataOffset, request.dataLength);
			} else {
				body = RequestBody.create(octetStreamType, request.data);
			}

			// When a query is present the raw body and the query fields are wrapped into one
			// multipart body, multipart/mixed by the builder's default.
			if (!TextUtils.isEmpty(query)) {
				MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
				multipartBuilder.addPart(body);

				String[] defaultQueries = query.split("&");
				for (String s : defaultQueries) {
					String[] defaultQuery = s.split("=", -1);
					multipartBuilder.addFormDataPart(defaultQuery[0], defaultQuery[1]);
				}

				body = multipartBuilder.build();
			}

			builder.post(body);
		} else if (!TextUtils.isEmpty(request.postData)) {
			RequestBody body = RequestBody.create(formType, request.postData);
			if (!TextUtils.isEmpty(query)) {
				MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
				multipartBuilder.addPart(body);

				for (String s : query.split("&")) {
					String[] defaultQuery = s.split("=", -1);
					multipartBuilder.addFormDataPart(defaultQuery[0], defaultQuery[1]);
				}

				body = multipartBuilder.build();
			}
			builder.post(body);
		} else if ("POST".equalsIgnoreCase(request.method)) {
			RequestBody body = RequestBody.create(formType, TextUtils.isEmpty(query)? "" : query);
			builder.post(body);
		}

		return builder.build();
	}

	private Request buildRequest(HttpRequest request) {
		return buildRangeRequest(request, 0);
	}

	@Override
	public HttpResponse connect(HttpRequest request) {
		if (request == null) {
			return null;
		}

		// The loop runs at most twice: the first pass uses a cached client and the second a fresh
		// retry client.
		boolean shouldRetry;
		boolean isRetried = false;

		do {
			shouldRetry = false;

			try {
				Request okRequest = buildRequest(request);
				Call call = selectClient(request, isRetried).newCall(okRequest);
				if (call == null) {
					return null;
				}

				Response response = call.execute();

				Headers headers = response.headers();
				// Headers are flattened as name, value, name, value, so two headers give an array
				// of four and no headers give null.
				int headerCount = headers == null ? 0 : headers.size();
				String[] responseHeaders = null;
				if (headerCount > 0) {
					ArrayList<String> list = new ArrayList<>();
					for (int i = 0; i < headers.size(); i++) {
						list.add(headers.name(i));
						list.add(headers.value(i));
					}

					if (list.size() > 0) {
						responseHeaders = new String[list.size()];
						list.toArray(responseHeaders);
					}
				}

				// isRawData picks raw bytes or decoded text; both read the whole body into memory,
				// which also releases the connection.
				if (request.isRawData()) {
					byte[] data = response.body() != null ? response.body().bytes() : null;
					return new HttpResponse(response.code(), data, responseHeaders);
				}

				String text = response.body() != null ? response.body().string() : null;
				// Non-2xx codes are still returned as responses; only exceptions lead to null.
				return new HttpResponse(response.code(), text, responseHeaders);
			} catch (SSLHandshakeException e) {
				shouldRetry = true;
			} catch (Exception e) {
				// Any other exception ends the loop and connect returns null.
				shouldRetry = false;
			}
			// A failed handshake is retried once with a fresh client
			if (shouldRetry && !isRetried && request.allowInsecureRetry) {
				// The second pass happens only when the request sets allowInsecureRetry; otherwise
				// a handshake failure also returns null.
				isRetried = true;
			} else {
				shouldRetry = false;
			}
		} while (shouldRetry);

		return null;
	}

	@Override
	public boolean download(HttpRequest request, File file, File temporaryFile) {
		if (request == null || file == null) {
			return false;
		}

		boolean shouldRetry;

		do {
			// shouldRetry is reset to true on each pass, and only a 416 with a temporary file lets
			// the loop go round again; every other path returns or clears it.
			shouldRetry = true;

			try {
				// Resuming starts from the current size of the temporary file; a missing file has
				// length 0, so no Range header is sent.
				long start = temporaryFile != null ? temporaryFile.length() : 0;
				Request okHttpRequest = buildRangeRequest(request, start);
				Response response = selectClient(request, false).newCall(okHttpRequest).execute();

				if (response.isSuccessful()) {
					ResponseBody body = response.body();
					if (body == null) {
						return false;
					}

					InputStream inputStream = body.byteStream();

					final int BUFFER_SIZE = 64 * 1024;
					byte data[] = new byte[BUFFER_SIZE];

					try {
						// A 206 means the server honoured the range, so bytes are appended; any
						// other success status rewrites the target from the start.
						FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile != null ? temporaryFile : file, response.code() == 206);
						try {
							int count;
							do {
								count = inputStream.read(data);
								if (count > 0) {
									fileOutputStream.write(data, 0, count);
								}
							} while (count != -1);
						} finally {
							fileOutputStream.close();
						}
					} finally {
						inputStream.close();
					}

					// The finished temporary file is moved onto file, and a failed rename returns
					// false.
					if (temporaryFile != null && !temporaryFile.renameTo(file)) {
						return false;
					}

					return true;
				}

				// Unsuccessful responses are closed first to free the connection before the status
				// is checked.
				response.close();
				// Only a 416 with a temporary file loops again, and after the delete below the
				// next pass sends no Range header.
				if (response.code() != 416 || temporaryFile == null) {
					return false;
				}

				// The requested range can't be served: drop the partial file and start over
				temporaryFile.delete();
			} catch (IllegalArgumentException | IOException e) {
				// Network, file and malformed URL errors end the loop and return false.
				shouldRetry = false;
			}
		} while (shouldRetry);

		return false;
	}

	@Override
	public InputStream openStream(HttpRequest request) {
		if (request == null) {
			return null;
		}

		try {
			Request okHttpRequest = buildRequest(request);
			Response response = selectClient(request, false).newCall(okHttpRequest).execute();
			if (response.body() == null) {
				return null;
			}

			// The response stays open while the caller reads, and closing the returned stream
			// releases the connection. The status code is not checked, so error bodies are
			// returned too.
			return response.body().byteStream();
		} catch (IllegalArgumentException | IOException e) {
			return null;
		}
	}

	@Override
	public HttpStreamResponse connectStream(HttpRequest request) {
		if (request == null) {
			return null;
		}

		try {
			Request okRequest = buildRequest(request);
			Response response = selectClient(request, false).newCall(okRequest).execute();

			ResponseBody body = response.body();
			if (body == null) {
				return null;
			}

			// contentLength is -1 when the server sent no length.
			return new HttpStreamResponse(response.code(), body.contentLength(), body.byteStream());
		} catch (IllegalArgumentException | IOException e) {
			return null;
		}
	}
}
