/*
 * Adapts the app's HttpRequest and HttpResponse types to an OkHttp 2 client, acting as the
 * Connector for plain calls, file downloads and raw streams. One lazily created instance holds a
 * single OkHttpClient, and its timeouts apply unless a request sets its own, in which case
 * getClient hands out a tuned clone. Each public method first turns the HttpRequest into an OkHttp
 * Request through buildRequest, then runs it synchronously on the calling thread. I/O failures
 * come back as null or false rather than as exceptions.
 */
package com.bravovio.web;

import android.text.TextUtils;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class OkHttpImp implements Connector {
    /**
     * Fallback media types: octet-stream for files and raw bytes, text/plain for part values
     * without a usable type, and url-encoded for string and bare POST bodies.
     */
    private static final MediaType TYPE_STREAM_UNKNOWN = MediaType
            .parse("application/octet-stream");
    private static final MediaType TYPE_TEXT_UNKNOWN = MediaType
            .parse("text/plain");
    private static final MediaType CONTENT_TYPE = MediaType
            .parse("application/x-www-form-urlencoded");

    /**
     * A 64 KiB chunk size, used when copying a download body to disk.
     */
    private static final int BUFFER_SIZE = 1024 * 64;

    private static OkHttpImp sConnector = null;
    /**
     * This shared base client is only configured in the constructor; per-request timeouts are set
     * on a clone instead.
     */
    private final OkHttpClient client;

    private OkHttpImp() {
        // Defaults are 3 seconds to connect and 5 seconds for each write and each read.
        this.client = new OkHttpClient();
        this.client.setConnectTimeout(3, TimeUnit.SECONDS);
        this.client.setWriteTimeout(5, TimeUnit.SECONDS);
        this.client.setReadTimeout(5, TimeUnit.SECONDS);
    }

    private Request buildRequest(HttpRequest request) {
        return buildRequest(request, 0);
    }

    /**
     * Builds the OkHttp request; range is the byte offset to resume from, and 0 means a full
     * request. The body comes from the first match in this order: multipart parts, raw bodyData,
     * string body, then a form body for POST. When none match, no body is set and the builder's
     * default GET is sent. FORCE_NETWORK bypasses any response cache.
     */
    private Request buildRequest(HttpRequest request, long range) {
        final Request.Builder builder = new Request.Builder().url(
                request.getUriStr()).cacheControl(CacheControl.FORCE_NETWORK);

        // Without caller headers, a keep-alive connection and a fixed User-Agent are sent.
        if (request.headers == null) {
            builder.header("Connection", "keep-alive");
            builder.addHeader("User-Agent",
                    "stagefright/1.2 (Linux;Android 4.4.2)");
        } else {
            HttpValue headers = request.headers;
            // headers is a linked list: header() sets the first entry and replaces any value with
            // the same name, while later nodes use addHeader so repeated names are all sent.
            builder.header(headers.key, headers.value);
            while ((headers = headers.next) != null) {
                builder.addHeader(headers.key, headers.value);
            }
        }

        // resume a partial download from the given offset
        if (range > 0) {
            builder.addHeader("Range", "bytes=" + range + "-");
        }

        String query = request.getQuery();

        // Multipart form: null parts are skipped, a part without a file sends its string value,
        // and a part with a file streams the file contents.
        if (request.multiPartList != null) {
            MultipartBuilder multipartBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM);
            for (HttpRequest.MultiPart part : request.multiPartList) {
                if (part == null) {
                    continue;
                }
                if (part.file == null) {
                    // A missing or unparseable type falls back to text/plain here and to
                    // octet-stream for file parts.
                    MediaType type = TextUtils.isEmpty(part.type) ? null
                            : MediaType.parse(part.type);
                    if (type == null) {
                        type = TYPE_TEXT_UNKNOWN;
                    }
                    // An unnamed part is added without a form-data disposition, while a named one
                    // becomes a form field.
                    if (TextUtils.isEmpty(part.name)) {
                        multipartBuilder.addPart(RequestBody.create(type,
                                part.value));
                    } else {
                        multipartBuilder.addFormDataPart(part.name, null,
                                RequestBody.create(type, part.value));
                    }
                } else {
                    MediaType type = TextUtils.isEmpty(part.type) ? null
                            : MediaType.parse(part.type);
                    if (type == null) {
                        type = TYPE_STREAM_UNKNOWN;
                    }
                    if (TextUtils.isEmpty(part.name)) {
                        multipartBuilder.addPart(RequestBody.create(
                                type, part.file));
                    } else {
                        multipartBuilder
                                .addFormDataPart(part.name,
                                        part.file.getName(),
                                        RequestBody.create(type, part.file));
                    }
                }
            }
            // Query pairs are added as extra form fields without decoding. Splitting with limit 2
            // keeps any later '=' in the value, so "a=1&b&c=x=y" yields a="1", b="" and c="x=y".
            if (!TextUtils.isEmpty(query)) {
                String[] parameters = query.split("&");
                for (String parameter : parameters) {
                    String[] kv = parameter.split("=", 2);
                    multipartBuilder.addFormDataPart(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }

            builder.post(multipartBuilder.build());
        } else if (request.bodyData != null) {
            RequestBody body;
            // A positive length sends only bodyData from offset to offset+length; otherwise the
            // whole array is sent and the offset is ignored.
            if (request.bodyDataLength > 0) {
                body = RequestBody.create(TYPE_STREAM_UNKNOWN, request.bodyData,
                        request.bodyDataOffset, request.bodyDataLength);
            } else {
                body = RequestBody.create(TYPE_STREAM_UNKNOWN, request.bodyData);
            }

            // With a query, the raw body becomes an unnamed first part followed by the query
            // fields, under the builder's default multipart type rather than form.
            if (!TextUtils.isEmpty(query)) {
                MultipartBuilder multipartBuilder = new MultipartBuilder();
                multipartBuilder.addPart(body);
                String[] parameters = query.split("&");
                for (String parameter : parameters) {
                    String[] kv = parameter.split("=", 2);
                    multipartBuilder.addFormDataPart(kv[0], kv.length > 1 ? kv[1] : "");
                }
                builder.post(multipartBuilder.build());
            } else {
                builder.post(body);
            }
        } else if (!TextUtils.isEmpty(request.body)) {
            // A string body is sent labelled as url-encoded form data.
            RequestBody body = RequestBody.create(CONTENT_TYPE, request.body);

            if (!TextUtils.isEmpty(query)) {
                MultipartBuilder multipartBuilder = new MultipartBuilder();
                multipartBuilder.addPart(body);
                String[] parameters = query.split("&");
                for (String parameter : parameters) {
                    String[] kv = parameter.split("=", 2);
                    multipartBuilder.addFormDataPart(kv[0], kv.length > 1 ? kv[1] : "");
                }
                builder.post(multipartBuilder.build());
            } else {
                builder.post(body);
            }
        } else if ("POST".equalsIgnoreCase(request.method)) {
            RequestBody body = RequestBody.create(CONTENT_TYPE,
                    TextUtils.isEmpty(query) ? "" : query);
            builder.post(body);
        }

        return builder.build();
    }

    /**
     * Returns the shared client, or, for a positive per-request timeout in seconds, a clone with
     * that connect and read timeout. The write timeout stays at the base 5 seconds.
     */
    private OkHttpClient getClient(HttpRequest request) {
        OkHttpClient client;
        if (request.timeout > 0) {
            client = this.client.clone();
            client.setConnectTimeout(request.timeout, TimeUnit.SECONDS);
            client.setReadTimeout(request.timeout, TimeUnit.SECONDS);
        } else {
            client = this.client;
        }
        return client;
    }

    /**
     * Creates the single shared instance on the first call.
     */
    public static OkHttpImp getInstance() {
        if (sConnector == null) {
            sConnector = new OkHttpImp();
        }
        return sConnector;
    }

    @Override
    public HttpResponse connect(HttpRequest request) {
        HttpResponse response = null;

        if (request != null) {
            final Request httpRequest = buildRequest(request);
            final OkHttpClient client = getClient(request);

            try {
                final Response okHttpResponse = client.newCall(httpRequest).execute();
                if (!okHttpResponse.isSuccessful()) {
                    // Error responses are closed unread and reported by status code alone, with a
                    // null body and null headers.
                    okHttpResponse.body().close();
                    response = new HttpResponse(okHttpResponse.code(), null,
                            null);
                } else {
                    // Headers are flattened into alternating name and value entries, so two
                    // headers give [n0, v0, n1, v1]; the array stays null when there are none.
                    Headers headers = okHttpResponse.headers();
                    String[] arrayHeaders = null;
                    if (headers.size() > 0) {
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < headers.size(); i++) {
                            list.add(headers.name(i));
                            list.add(headers.value(i));
                        }
                        if (list.size() > 0) {
                            arrayHeaders = new String[list.size()];
                            list.toArray(arrayHeaders);
                        }
                    }
                    // string() reads the whole body into memory and closes it.
                    response = new HttpResponse(okHttpResponse.code(),
                            okHttpResponse.body().string(), arrayHeaders);
                }
            } catch (IOException | IllegalStateException e) {

            } catch (Exception e) {
            }
        }

        return response;
    }

    @Override
    public boolean download(HttpRequest request, File saved, File buffer) {
        boolean result = false;

        if (request != null && saved != null) {
            boolean retry;
            do {
                retry = false;
                // A missing or deleted buffer file has length 0, so no Range header is sent.
                Request httpRequest = buildRequest(request, buffer != null ? buffer.length() : 0);
                OkHttpClient client = getClient(request);

                try {
                    Response response = client.newCall(httpRequest).execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        // range not satisfiable: drop the partial file and start over
                        if(response.code() == 416 && buffer != null) {
                            // After the delete the buffer length is 0, so the retried request asks
                            // for the whole file.
                            buffer.delete();
                            retry = true;
                        }
                    } else {
                        InputStream is = response.body().byteStream();
                        byte[] buff = new byte[BUFFER_SIZE];
                        FileOutputStream fos = null;
                        try {
                            if (buffer != null) {
                                // Append only on 206, because then the server sends only
                                // the remaining bytes.
                                fos = new FileOutputStream(buffer, response.code() == 206);
                            } else {
                                fos = new FileOutputStream(saved, false);
                            }

                            int len;
                            // Zero-length reads write nothing, and the loop ends only at end of
                            // stream (-1).
                            do {
                                len = is.read(buff);
                                if (len > 0) {
                                    fos.write(buff, 0, len);
                                }
                            } while (len != -1);
                        } finally {
                            // The nested finally closes the body stream even if closing the file
                            // throws.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } finally {
                                is.close();
                            }
                        }

                        // Without a buffer the data is already in saved; otherwise success depends
                        // on the rename.
                        result = buffer == null || buffer.renameTo(saved);
                    }
                } catch (IOException ignored) {
                }
            } while (retry);
        }

        return result;
    }

    @Override
    public InputStream getConnectStream(HttpRequest request) {
        InputStream streamInput = null;

        if (request != null) {
            final Request httpRequest = buildRequest(request);
            final OkHttpClient client = getClient(request);

            try {
                Response response = client.newCall(httpRequest).execute();
                if (response.isSuccessful()) {
                    streamInput = response.body().byteStream();
                } else {
                    response.body().close();
                }
            } catch (IOException ignored) {
            }
        }

        return streamInput;
    }

}
