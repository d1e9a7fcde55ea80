package com.sysato.tv.tvsdk.http;

/**
 * Base of the on-device API handlers: a request no handler answers gets 404.
 */
public class BaseHandler extends HttpServer {

    public BaseHandler(int port) {
        super(port);
    }

    @Override
    public HttpResponse2 serve(HttpRequest2 session) {
        return new HttpResponse2(HttpResponse2.Status.NOT_FOUND, "text/plain", "Not Found");
    }
}
