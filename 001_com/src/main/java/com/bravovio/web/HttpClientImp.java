/*
 * Runs HttpRequest objects through Apache HttpClient and gives back the reply in one of three
 * forms: buffered text, a copy in a file, or the raw content stream. Every call first turns the
 * request into an HttpGet or HttpPost through createHttpRequest. It then builds a fresh client
 * with its own thread-safe connection manager through createHttpClient and executes the request.
 * No state is shared between calls, and the singleton only hands out one instance.
 */
package com.bravovio.web;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientImp implements Connector
{
	private static final String TAG = HttpClientImp.class.getCanonicalName();
	private static final boolean DEBUG = false;

	private static HttpClientImp sConnector = null;

	/**
	 * Builds a new client for a single request. A positive timeout is taken in seconds and applied
	 * to both connecting and socket reads, so 3 becomes 3000 ms. Zero or less falls back to
	 * CONNECT_TIMEOUT (5000 ms) and HTTP_TIMEOUT (20000 ms).
	 */
	private static DefaultHttpClient createHttpClient(int timeout, boolean isRedirect)
	{
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory. getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		if (timeout > 0)
		{
			HttpConnectionParams.setConnectionTimeout(params, timeout * 1000);
			HttpConnectionParams.setSoTimeout(params, timeout * 1000);
		}
		else
		{
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		}
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// Automatic redirect following is on only when isRedirect is false; a true value turns it
		// off.
		HttpClientParams.setRedirecting(params, !isRedirect ? true : false);

		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		return client;
	}

	/**
	 * Returns null when req is null or its URI is empty. POST, in any letter case, builds an
	 * HttpPost and anything else builds an HttpGet. Caller headers replace the two default headers
	 * entirely rather than adding to them.
	 */
	private static HttpRequestBase createHttpRequest(HttpRequest req)
	{
		HttpRequestBase request = null;
		if (req != null && !TextUtils.isEmpty(req.getUriStr()))
		{
			if ("POST".equalsIgnoreCase(req.method))
			{
				request = new HttpPost(req.getUriStr());
			}
			else
			{
				request = new HttpGet(req.getUriStr());
			}

			if (req.headers == null)
			{
				request.addHeader("Connection", "keep-alive");
				request.addHeader("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
			}
			else
			{
				// Headers are a chain of HttpValue nodes and are added in chain order.
				HttpValue nv = req.headers;
				while (nv != null)
				{
					request.addHeader(nv.key, nv.value);
					nv = nv.next;
				}
			}

			// Body sources are tried in a fixed order and only the first one present is used: the
			// multipart list, then raw bytes, then the string body, then the query string.
			if (request instanceof HttpPost)
			{
				HttpPost post = (HttpPost)request;
				HttpEntity entity = null;
				if (req.multiPartList != null)
				{
					MultipartEntity multiEntity = new MultipartEntity();

					for (HttpRequest.MultiPart part : req.multiPartList)
					{
						// Null parts are skipped. A part with no file is sent as the bytes of its
						// value; otherwise the file itself is streamed.
						if (part == null)
							continue;

						if (part.file == null)
						{
							// plain text
							multiEntity.addPart(part.name, new ByteArrayBody(part.value.getBytes(), part.name));
						}
						else
						{
							// file data
							multiEntity.addPart(part.name, new FileBody(part.file));
						}
					}

					entity = multiEntity;
				}
				else if (req.bodyData != null)
				{
					// A positive length copies just that slice, so offset 4 and length 10 send
					// bytes 4 to 13 as a new 10-byte array. Otherwise the whole array is sent and
					// the offset is ignored.
					if (req.bodyDataLength > 0)
					{
						byte[] data = new byte[req.bodyDataLength];
						System.arraycopy(req.bodyData, req.bodyDataOffset, data, 0, req.bodyDataLength);
						entity = new ByteArrayEntity(data);
					}
					else
					{
						entity = new ByteArrayEntity(req.bodyData);
					}
				}
				else if (!TextUtils.isEmpty(req.body))
				{
					try
					{
						entity = new StringEntity(req.body);
					}
					catch (UnsupportedEncodingException e)
					{
						// If the encoding is unsupported, the post goes out with no entity.
						entity = null;
					}
				}
				else if ("POST".equalsIgnoreCase(req.method))
				{
					String query = req.getQuery();
					try
					{
						entity = new StringEntity(query);
					}
					catch (UnsupportedEncodingException e)
					{
						entity = null;
					}
				}

				if (entity != null)
				{
					post.setEntity(entity);
				}
			}
		}

		return request;
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static HttpClientImp getInstance()
	{
		if (sConnector == null)
		{
			sConnector = new HttpClientImp();
		}
		return sConnector;
	}

	private HttpClientImp()
	{
	}

	/**
	 * Returns a response only for status 200; any other status, or an IOException, yields null.
	 * The body is read fully into memory and decoded with the platform default charset. The client
	 * is shut down in finally on every path after execute.
	 */
	public HttpResponse connect(HttpRequest req)
	{
		HttpResponse resp = null;
		if (req == null)
			return resp;
		HttpRequestBase request = createHttpRequest(req);  // it's HttpPost or HttpGet
		if (request == null)
			return resp;
		DefaultHttpClient httpClient = createHttpClient(req.timeout, req.isRedirect);
		try {
			httpClient.getConnectionManager().closeExpiredConnections();
			org.apache.http.HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			switch (code)
			{
			case HttpStatus.SC_OK:
				InputStream is = response.getEntity().getContent();
				byte[] buf = new byte[8192];
				int len = 0;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				do
				{
					len = is.read(buf);
					if (len > 0)
					{
						os.write(buf, 0, len);
					}
				} while (len != -1);
				// Headers are flattened into alternating name and value entries, so two headers
				// give a four-element array. With no headers the array stays null.
				Header[] headers = response.getAllHeaders();
				String[] headerArray = null;
				if (headers != null)
				{
					ArrayList<String> list = new ArrayList<String>();
					for (Header header : headers)
					{
						if (header != null)
						{
							list.add(header.getName());
							list.add(header.getValue());
						}
					}
					if (list.size() > 0)
					{
						headerArray = new String[list.size()];
						list.toArray(headerArray);
					}
				}
				resp = new HttpResponse(code, os.toString(), headerArray);
				break;
			}
		} catch (IOException e) {
			resp = null;
			request.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return resp;
	}

	/**
	 * Saves the body of a 200 or 206 reply to disk. Returns true only when every byte was written
	 * and any rename succeeded. Redirect following stays on because isRedirect is passed as false.
	 */
	public boolean download(HttpRequest req, File file, File tempFile)
	{
		if (req == null)
			return false;
		HttpRequestBase request = createHttpRequest(req);  // it's HttpPost or HttpGet
		if (request == null)
			return false;
		DefaultHttpClient httpClient = createHttpClient(req.timeout, false);
		boolean ret = false;
		try {
			httpClient.getConnectionManager().closeExpiredConnections();
			org.apache.http.HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			switch (code)
			{
			case HttpStatus.SC_OK:
			case HttpStatus.SC_PARTIAL_CONTENT:
				InputStream is = response.getEntity().getContent();
				byte[] buf = new byte[8192];
				int len = 0;
				FileOutputStream os;
				if (tempFile != null)
				{
					// A 206 reply opens the target in append mode, so the partial range continues
					// the bytes already there; a 200 reply truncates it.
					os = new FileOutputStream(tempFile, code == HttpStatus.SC_PARTIAL_CONTENT);
				}
				else
				{
					os = new FileOutputStream(file, code == HttpStatus.SC_PARTIAL_CONTENT);
				}
				try
				{
					do
					{
						len = is.read(buf);
						if (len > 0)
						{
							os.write(buf, 0, len);
						}
					} while (len != -1);
				}
				finally
				{
					os.close();
				}
				is.close();
				// With a temp file, the data reaches file only through renameTo. If the rename
				// fails, ret stays false and the temp file keeps the bytes.
				if (tempFile != null)
				{
					boolean flag = tempFile.renameTo(file);
					if (!flag)
					{
						// 改名失败
						break;
					}
				}
				ret = true;
				break;
			}
		} catch (IOException e) {
			request.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return ret;
	}


	/**
	 * Returns the live content stream of a 200 reply without shutting the client down, so the
	 * stream stays readable and the caller must close it. Other statuses and IOExceptions shut the
	 * client down and return null.
	 */
	@Override
	public InputStream getConnectStream(HttpRequest req)
	{
		if (req == null)
			return null;
		HttpRequestBase request = createHttpRequest(req);  // it's HttpPost or HttpGet
		if (request == null)
			return null;
		DefaultHttpClient httpClient = createHttpClient(req.timeout, false);
		try {
			httpClient.getConnectionManager().closeExpiredConnections();
			org.apache.http.HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			switch (code)
			{
			case HttpStatus.SC_OK:
				InputStream is = response.getEntity().getContent();
				return is;
			}
		} catch (IOException e) {
			request.abort();
		}
		httpClient.getConnectionManager().shutdown();

		return null;
	}
}
