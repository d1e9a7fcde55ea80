/*
 * Carries out HttpRequest objects over HttpURLConnection and returns the same three results as the
 * Connector contract: buffered text, a file copy, or the open input stream. getConnection does all
 * the request work: it sets the method, headers and timeouts, writes the body, and, when asked,
 * follows 301 and 302 by hand. It hands back a connection whose response is ready to read.
 * connect, download and getConnectStream each call it, then branch on the status code and decide
 * when to disconnect.
 */
package com.bravovio.web;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;

public class HttpURLConnectionImp implements Connector
{
	private static final String TAG = HttpURLConnectionImp.class.getCanonicalName();
	private static final boolean DEBUG = false;
	private static final int BUFFER_SIZE = 64*1024;

	private static HttpURLConnectionImp sConnector = null;

	/**
	 * Streams the bytes of a file into os through a 1 KB buffer and stops when read returns 0 or
	 * -1. The file stream is always closed, but os is left open for the rest of the multipart
	 * data.
	 */
	private static void copyFile(File file, OutputStream os) throws IOException
	{
		InputStream is = new FileInputStream(file.getPath());
		try
		{
			byte[] bytes = new byte[1024];
			int length = 0;
			while ((length = is.read(bytes)) > 0)
			{
				os.write(bytes, 0, length);
			}
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Returns null if opening or writing fails, and disconnects any half-built connection first.
	 * Only POST sets a method and enables output; every other method stays on the default GET.
	 */
	private HttpURLConnection getConnection(HttpRequest req)
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(req.getUriStr());
			connection = (HttpURLConnection)url.openConnection();

			if ("POST".equalsIgnoreCase(req.method))
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}

			// Caller headers replace the two defaults completely. Each node's key is set through
			// setRequestProperty, so a repeated key keeps its last value.
			if (req.headers == null)
			{
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
			}
			else
			{
				KeyValueNode nv = req.headers;
				while (nv != null)
				{
					connection.setRequestProperty(nv.key, nv.value);
					nv = nv.next;
				}
			}

			//设置超时时间（ms）
			if (req.timeout > 0)
			{
				// The timeout is in seconds, so 3 gives 3000 ms for both connect and read. Zero or
				// less uses the 5000 ms and 20000 ms defaults.
				connection.setConnectTimeout(req.timeout * 1000);
				connection.setReadTimeout(req.timeout * 1000);
			}
			else
			{
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(HTTP_TIMEOUT);
			}

			// Send post data.
			if (req.formParts != null)
			{
				// The boundary is the current time in hex, so it changes from one request to the
				// next.
				String boundary = Long.toHexString(System.currentTimeMillis());
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream output = connection.getOutputStream();
				// The writer flushes automatically only on println-style calls, so each raw write
				// to output is preceded by an explicit flush. Without that flush, buffered header
				// text would land after the raw bytes.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);

				for (HttpRequest.FormPart part : req.formParts)
				{
					if (part == null)
						continue;

					if (part.file == null)
					{
						// plain text
						writer.append("--").append(boundary).append("\r\n");
						writer.append("Content-Disposition: form-data; name=\"").append(part.name).append("\"").append("\r\n");
						writer.append("Content-Type: text/plain; charset=");
						// With a charset, the value is encoded with it and written as raw bytes.
						// Without one, the header names UTF-8 and the writer, which encodes in
						// UTF-8, writes the text.
						if (part.charset != null)
						{
							writer.append(part.charset).append("\r\n");
							writer.append("\r\n").flush();
							output.write(part.value.getBytes(part.charset));
							output.flush();
							writer.append("\r\n").flush();
						}
						else
						{
							writer.append("UTF-8").append("\r\n");
							writer.append("\r\n");
							writer.append(part.value).append("\r\n");
							writer.flush();
						}
						continue;
					}

					// file data
					writer.append("--").append(boundary).append("\r\n");
					writer.append("Content-Disposition: form-data; name=\"")
							.append(part.name)
							.append("\"; filename=\"")
							.append(part.file.getName())
							.append("\"")
							.append("\r\n");
					if (part.contentType != null)
					{
						writer.append("Content-Type: ")
								.append(part.contentType)
								.append("\r\n");
					}
					writer.append("Content-Transfer-Encoding: binary").append("\r\n");
					writer.append("\r\n").flush();
					copyFile(part.file, output);
					output.flush(); // Important before continuing with writer!
					writer.append("\r\n").flush(); // CRLF is important! It indicates end of boundary.
				}

				// 下面这句话是必须的，否则服务器收不到数据。表示请求结束
				writer.append("--").append(boundary).append("--").append("\r\n").flush();
			}
			else if (req.data != null)
			{
				// raw body data
				if (req.dataLength > 0)
				{
					// A positive dataLength writes just that slice, starting at dataOffset; zero
					// or less writes the whole array.
					connection.getOutputStream().write(req.data, req.dataOffset, req.dataLength);
				}
				else
				{
					connection.getOutputStream().write(req.data);
				}
			}
			else if (!TextUtils.isEmpty(req.postData))
			{
				// String body
				connection.getOutputStream().write(req.postData.getBytes());
			}
			else
			{
				// no body data
				if ("POST".equalsIgnoreCase(req.method))
				{
					// When there is no other body, a POST sends the query string, and sends
					// nothing if the query is empty.
					String query = req.getQuery();
					if (!TextUtils.isEmpty(query))
					{
						connection.getOutputStream().write(query.getBytes());
					}
				}
			}

			connection.setInstanceFollowRedirects(req.followRedirects);

			// With followRedirects on, 301 and 302 are followed by hand. Each hop reads Location,
			// disconnects, and opens a new connection as a plain GET that carries only the two
			// default headers. This repeats until the status is neither code.
			if (req.followRedirects)
			{
	            //get status code
	            int code = connection.getResponseCode();
	            // follow 301/302 manually
	            while (code == HttpStatus.SC_MOVED_PERMANENTLY ||
	            		code == HttpStatus.SC_MOVED_TEMPORARILY)
	            {
	                //get 302 location url
	                String url_302 = connection.getHeaderField("Location");

	                URL url302 = new URL(url_302);
	                connection.disconnect();
	                connection = (HttpURLConnection) url302.openConnection();
	                connection.addRequestProperty("Connection", "keep-alive");
					connection.addRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
	                code = connection.getResponseCode();
	            }
			}

			return connection;
		}
        catch(IOException e) {
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
        	return null;
        }
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static HttpURLConnectionImp getInstance()
	{
		if (sConnector == null)
		{
			sConnector = new HttpURLConnectionImp();
		}
		return sConnector;
	}

	private HttpURLConnectionImp()
	{
	}

	/**
	 * For 200, 301, 302 and 206, reads the whole body and returns it as text decoded with the
	 * platform default charset. For 400, 401, 404 and 500, returns a response with the code but no
	 * body or headers. Any other code, or an IOException, yields null. The connection is
	 * disconnected on each path.
	 */
	public HttpResponse connect(HttpRequest req)
	{
		if (req == null)
			return null;
		HttpURLConnection connection = getConnection(req);
		if (connection == null)
		{
			return null;
		}

		try
		{
			int code = connection.getResponseCode();
			switch (code)
			{
			case HttpStatus.SC_OK:
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_PARTIAL_CONTENT:
				InputStream is = connection.getInputStream();
				byte[] buf = new byte[BUFFER_SIZE];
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
				String text = os.toString();
				os.close();
				is.close();

				// Each header name contributes only its first value, and the null-named entry is
				// skipped. Two headers give an array of four alternating names and values.
				Map<String, List<String>> headerMap = connection.getHeaderFields();
				String[] headerArray = null;
				if (headerMap != null)
				{
					Set<String> nameSet = headerMap.keySet();
					ArrayList<String> list = new ArrayList<String>();
					for (String name : nameSet)
					{
						if (name != null)
						{
							List<String> values = headerMap.get(name);
							if (values != null && values.size() >= 1)
							{
								list.add(name);
								list.add(values.get(0));
							}
						}
					}
					if (list.size() > 0)
					{
						headerArray = new String[list.size()];
						list.toArray(headerArray);
					}
				}
				connection.disconnect();
				HttpResponse resp = new HttpResponse(code, text, headerArray);
				return resp;

			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_UNAUTHORIZED:
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				connection.disconnect();
				resp = new HttpResponse(code, (String) null, null);
				return resp;
			}
			connection.disconnect();
		}
		catch (IOException e)
		{
			connection.disconnect();
		}

		return null;
	}

	/**
	 * Saves a 200 or 206 body to disk and returns true only when it was fully written and any
	 * rename to file succeeded. A null file returns false at once.
	 */
	public boolean download(HttpRequest req, File file, File tempFile)
	{
		if (req == null || file == null)
			return false;
		HttpURLConnection connection = getConnection(req);
		if (connection == null)
		{
			return false;
		}

		boolean ret = false;
		try
		{
			int code = connection.getResponseCode();
			switch (code)
			{
			case HttpStatus.SC_OK:
			case HttpStatus.SC_PARTIAL_CONTENT:
				InputStream is = connection.getInputStream();
				byte[] buf = new byte[BUFFER_SIZE];
				int len = 0;
				FileOutputStream os;
				if (tempFile != null)
				{
					// A 206 reply opens the target in append mode so the range continues the
					// existing bytes; a 200 reply truncates it.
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
				// With a temp file, the data reaches file only through renameTo. On failure ret
				// stays false and the bytes remain in the temp file.
				if (tempFile != null)
				{
					boolean renamed = tempFile.renameTo(file);
					if (!renamed)
					{
						// 改名失败
						break;
					}
				}
				ret = true;
				break;
			}
		} catch (IOException e) {
			connection.disconnect();
		}
		connection.disconnect();

		return ret;
	}


	/**
	 * Returns the open input stream for 200 or 206 and leaves the connection connected so the
	 * stream can be read; the caller must close it. Other codes and IOExceptions disconnect and
	 * return null.
	 */
	@Override
	public InputStream getConnectStream(HttpRequest req)
	{
		if (req == null)
			return null;
		HttpURLConnection connection = getConnection(req);
		if (connection == null)
		{
			return null;
		}

		try
		{
			int code = connection.getResponseCode();
			switch (code)
			{
			case HttpStatus.SC_OK:
			case HttpStatus.SC_PARTIAL_CONTENT:
				InputStream is = connection.getInputStream();
				return is;
			}
			connection.disconnect();
		} catch (IOException e) {
			connection.disconnect();
		}

		return null;
	}
}
