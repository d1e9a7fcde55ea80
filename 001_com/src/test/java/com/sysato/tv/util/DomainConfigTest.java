/*
 * Checks that DomainConfig fetches a domain from a fixed configuration host, stores a valid one
 * under sysato_domain, and that TvApi then builds its host from it, while a reply that is not a
 * domain leaves the stored one in place. A local server records each request's Host header plus
 * path into a queue and answers /api.domain.conf with domainReply and everything else with {}.
 * DnsCache's override routes all these requests to it whatever their Host.
 */
package com.sysato.tv.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.DnsCache;
import com.sun.net.httpserver.HttpServer;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.network.TvApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DomainConfigTest {

    /**
     * Volatile because the server thread reads it while the test thread changes it between
     * refreshes.
     */
    private volatile String domainReply;

    @Test
    public void aValidDomainFromTheServerIsKeptAndUsedAndAnInvalidOneIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        // Eight slots are enough: each step polls off the request it caused before making the
        // next.
        final BlockingQueue<String> hosts = new ArrayBlockingQueue<String>(8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hosts.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestURI().getPath().equals("/api.domain.conf") ? domainReply.getBytes() : "{}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        DnsCache.setOverride("127.0.0.1:" + server.getAddress().getPort());
        try {
            domainReply = "other-tv.example";
            DomainConfig.refreshDomainAsync(app);
            // The first refresh goes to the built-in configuration host, since no domain is stored
            // yet.
            assertEquals("config.media.example/api.domain.conf", hosts.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
            ScreenTexts.until(50, Duration.ZERO, () -> PrefsUtil.getString("sysato_domain", null) != null);
            assertEquals("other-tv.example", PrefsUtil.getString("sysato_domain", null));
            Thread.sleep(300);
            TvApi.getVersionInfo();
            // The API host is the stored domain with config. in front of it.
            assertEquals("config.other-tv.example/api/configurations/station_version.json", hosts.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));

            domainReply = "not a domain";
            DomainConfig.refreshDomainAsync(app);
            // The refresh request is taken off the queue unchecked, so the next poll sees only the
            // API call.
            hosts.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS);
            Thread.sleep(300);
            // Calling init() again and still getting the old host below shows the invalid reply
            // was not stored.
            DomainConfig.init();
            TvApi.getVersionInfo();
            assertEquals("config.other-tv.example/api/configurations/station_version.json", hosts.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
        } finally {
            // Undone in finally so a failed assertion does not leave requests redirected or the
            // server running.
            DnsCache.setOverride(null);
            server.stop(0);
        }
    }
}
