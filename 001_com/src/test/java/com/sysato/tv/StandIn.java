package com.sysato.tv;

import com.bravovio.web.DnsCache;

import org.junit.rules.ExternalResource;

import standin.server.StandInServer;

/** The stand-in server for each test: started on a free port of 127.0.0.1 with the app's hosts pointed at it, stopped after. */
public final class StandIn extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
    }

    @Override
    protected void after() {
        server.stop();
        DnsCache.setOverride(null);
    }

    public String address() {
        return server.address();
    }

    public String baseUrl() {
        return server.baseUrl();
    }
}
