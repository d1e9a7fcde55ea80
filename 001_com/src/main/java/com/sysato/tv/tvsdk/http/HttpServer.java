/*
 * Serves HTTP on one port with blocking sockets. start binds and spawns a daemon accept thread,
 * and each accepted socket gets its own thread running handle. handle parses the request line and
 * headers through HttpRequestImpl, asks the subclass's serve for a response and writes it with
 * Connection: close. The body is read only if serve calls parseBody, because handle parses just
 * the head. Errors raised while parsing or serving become plain-text responses with the matching
 * status, and the socket is closed in every case.
 */
package com.sysato.tv.tvsdk.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A small HTTP/1.1 server: one thread accepts, one thread a connection, one request a connection.
 * Subclasses answer through {@link #serve(HttpRequest2)}.
 */
public abstract class HttpServer {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD, OPTIONS;

        /**
         * Matching ignores case; an unknown verb gives null rather than an error, so getMethod can
         * return null.
         */
        static Method lookup(String method) {
            for (Method m : values()) {
                if (m.name().equalsIgnoreCase(method)) {
                    return m;
                }
            }
            return null;
        }
    }

    public interface HttpRequest2 {
        String getUri();

        Method getMethod();

        Map<String, String> getParms();

        String getQueryParameterString();

        void parseBody(Map<String, String> files) throws IOException, ResponseException;
    }

    public static class ResponseException extends Exception {
        private final HttpResponse2.Status status;

        public ResponseException(HttpResponse2.Status status, String message) {
            super(message);
            this.status = status;
        }

        public HttpResponse2.Status getStatus() {
            return status;
        }
    }

    public static class HttpResponse2 {

        public enum Status {
            OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;

        public HttpResponse2(String msg) {
            this(Status.OK, "text/html", msg);
        }

        public HttpResponse2(Status status, String mimeType, String txt) {
            // A null txt gives an empty body.
            this(status, mimeType, new ByteArrayInputStream(bytes(txt)));
        }

        public HttpResponse2(Status status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        void send(OutputStream out) throws IOException {
            // The whole body is buffered first, so Content-Length is known before the head is
            // written.
            byte[] body = readAll(data);
            // Only text/ types get a charset: text/plain becomes text/plain; charset=utf-8, while
            // application/json stays bare.
            String head = "HTTP/1.1 " + status.code + " " + status.description + "\r\n"
                    + "Content-Type: " + mimeType + (mimeType.startsWith("text/") ? "; charset=utf-8" : "") + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            out.write(body);
            out.flush();
        }

        private static byte[] bytes(String txt) {
            try {
                return txt == null ? new byte[0] : txt.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new byte[0];
            }
        }
    }

    /** One parsed request. */
    public class HttpRequestImpl implements HttpRequest2 {
        /** The request line's target: path and query as sent. */
        public String fullUri;
        private String uri;
        private Method method;
        private String queryString;
        private final Map<String, String> parms = new HashMap<String, String>();
        private final Map<String, String> headers = new HashMap<String, String>();
        private final InputStream in;

        HttpRequestImpl(InputStream in) {
            this.in = in;
        }

        /**
         * Must run before any getter or parseBody, because it consumes the request line and
         * headers and leaves the stream at the body. For "GET /a%20b?x=1 HTTP/1.1" the method is
         * GET, fullUri is /a%20b?x=1, uri is /a b, queryString is x=1 and parms holds x=1.
         */
        void parseHead() throws IOException, ResponseException {
            String requestLine = readLine(in);
            StringTokenizer st = new StringTokenizer(requestLine == null ? "" : requestLine);
            // A missing or one-word request line is a 400; the third token, the version, is never
            // read.
            if (st.countTokens() < 2) {
                throw new ResponseException(HttpResponse2.Status.BAD_REQUEST, "Syntax error");
            }
            method = Method.lookup(st.nextToken());
            fullUri = st.nextToken();
            int q = fullUri.indexOf('?');
            if (q >= 0) {
                queryString = fullUri.substring(q + 1);
                decodeParms(queryString, parms);
                uri = decode(fullUri.substring(0, q));
            } else {
                uri = decode(fullUri);
            }
            String line;
            // A blank line ends the headers, and so does the end of the stream.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int sep = line.indexOf(':');
                // Lines with no colon, or with a colon at position 0, are skipped. Names are
                // lower-cased, so lookups use keys like content-length, and a repeated header
                // keeps its last value.
                if (sep > 0) {
                    headers.put(line.substring(0, sep).trim().toLowerCase(Locale.US), line.substring(sep + 1).trim());
                }
            }
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public Method getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getParms() {
            return parms;
        }

        @Override
        public String getQueryParameterString() {
            return queryString == null ? "" : queryString;
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            String length = headers.get("content-length");
            // Without Content-Length no body is read at all, even for POST.
            if (length == null) {
                return;
            }
            int size;
            try {
                size = Integer.parseInt(length);
            } catch (NumberFormatException e) {
                throw new ResponseException(HttpResponse2.Status.BAD_REQUEST, "Bad Content-Length");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read = 0;
            // Reads at most size bytes in chunks of up to 4096; if the peer closes early, the
            // shorter body is kept without error. For example, size 10000 reads 4096, 4096, then
            // 1808.
            while (read < size) {
                int n = in.read(buffer, 0, Math.min(buffer.length, size - read));
                if (n < 0) {
                    break;
                }
                body.write(buffer, 0, n);
                read += n;
            }
            String text = body.toString("UTF-8");
            String type = headers.get("content-type");
            // Form bodies merge into parms, so a body field overwrites a query parameter of the
            // same name; any other type is stored as text under postData in the caller's map.
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeParms(text, parms);
            } else {
                files.put("postData", text);
            }
        }

        private void decodeParms(String query, Map<String, String> into) {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int sep = pair.indexOf('=');
                // Keys are trimmed after decoding but values are not. A pair with no = maps to an
                // empty value, and a repeated key keeps the last one, so a=1&b&a=x%20y gives a to
                // "x y" and b to "".
                if (sep >= 0) {
                    into.put(decode(pair.substring(0, sep)).trim(), decode(pair.substring(sep + 1)));
                } else {
                    into.put(decode(pair).trim(), "");
                }
            }
        }
    }

    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public HttpServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        try {
            // Reuse lets a restart bind the port while an old connection on it is still in
            // TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // The unbound socket is closed before the error goes to the caller, so a failed start
            // leaves nothing open.
            serverSocket.close();
            throw e;
        }
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when serverSocket is closed; any other accept error just goes
                // round again.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // the socket was closed
                    }
                }
            }
        });
        // Daemon, so this thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            HttpResponse2 response;
            try {
                HttpRequestImpl request = new HttpRequestImpl(in);
                request.parseHead();
                response = serve(request);
                // A subclass returning null gets a 500 rather than an exception.
                if (response == null) {
                    response = new HttpResponse2(HttpResponse2.Status.INTERNAL_ERROR, "text/plain", "No response");
                }
            } catch (ResponseException e) {
                response = new HttpResponse2(e.getStatus(), "text/plain", e.getMessage());
            } catch (RuntimeException e) {
                response = new HttpResponse2(HttpResponse2.Status.INTERNAL_ERROR, "text/plain", e.toString());
            }
            response.send(out);
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public abstract HttpResponse2 serve(HttpRequest2 session);

    protected String decode(String val) {
        try {
            // URLDecoder turns + into a space; a malformed escape such as %zz returns the input
            // unchanged.
            return URLDecoder.decode(val, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return val;
        }
    }

    /**
     * Reads one byte at a time up to LF, drops every CR, then decodes as UTF-8. It returns null
     * only when the stream ended before any byte, so an empty line gives an empty string.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    private static byte[] readAll(InputStream data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (data != null) {
            byte[] buffer = new byte[4096];
            int n;
            // Copying stops at n <= 0, and the source stream is closed afterwards.
            while ((n = data.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            data.close();
        }
        return bytes.toByteArray();
    }
}
