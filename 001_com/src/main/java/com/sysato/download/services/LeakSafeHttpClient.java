/*
 * Wraps a DefaultHttpClient, forwarding every HttpClient call to it, and reports instances whose
 * connections were never shut down. An exception built when the object is created holds the
 * creation stack trace; releaseConnections shuts down the connection manager and clears it, and
 * finalize logs it if it is still set. Callers are expected to call releaseConnections once they
 * are done with the client.
 */
package com.sysato.download.services;

import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

public final class LeakSafeHttpClient implements HttpClient {
    private HttpClient delegate = new DefaultHttpClient();
    /**
     * Built at construction, so its stack trace records where the client was created; null means
     * the connections have already been released.
     */
    private RuntimeException leakTrace = new IllegalStateException("LeakSafeHttpClient created and never released");

    /**
     * Clearing leakTrace makes repeat calls no-ops, so the shutdown runs at most once and finalize
     * stays silent afterwards.
     */
    public void releaseConnections() {
        if (leakTrace != null) {
            getConnectionManager().shutdown();
            leakTrace = null;
        }
    }

    public <T> T execute(HttpHost host, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
        return delegate.execute(host, request, responseHandler);
    }

    public <T> T execute(HttpHost host, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        return delegate.execute(host, request, responseHandler, context);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
        return delegate.execute(request, responseHandler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        return delegate.execute(request, responseHandler, context);
    }

    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
        return delegate.execute(host, request);
    }

    public HttpResponse execute(HttpHost host, HttpRequest request, HttpContext context) throws IOException {
        return delegate.execute(host, request, context);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return delegate.execute(request, context);
    }

    /**
     * Runs when the garbage collector reclaims the object; a non-null leakTrace means
     * releaseConnections was never called, and the logged trace shows the creation site.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (leakTrace != null) {
            Log.e("AndroidHttpClient", "Leak found", leakTrace);
            leakTrace = null;
        }
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }
}
