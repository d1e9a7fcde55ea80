/*
 * Exercises WebRequests end to end against a StandInServer started on a free port for each test.
 * setUp initialises PrefsUtil, starts the server and hands its address to DnsCache.setOverride;
 * tearDown stops the server, clears the override and empties UrlRuleManager's static rule
 * collections. Asynchronous results, whether they come to the shared WebCallback or are posted on
 * an EventBus to onEvent, go into one blocking queue, and await takes them out in arrival order.
 * The cases cover JSON and XML binding, a search through VideoApi, POST bodies with default query
 * parameters, paging, falling back to a stored copy on failure, and reordering of URL rules.
 */
package com.bravovio.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravovio.util.PrefsUtil;
import com.bravovio.xml.annotation.XmlElement;
import com.bravovio.xml.annotation.XmlRoot;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.models.api.ApiStationChildChannelListResult;
import com.sysato.tv.models.api.ApiTvPeopleResult;
import com.sysato.tv.models.api.ApiWebLinesConf;
import com.sysato.tv.models.api.VersionInfo;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.settings.ApiUrls;
import com.sysato.service.VideoApi;
import com.sysato.service.types.SearchResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import standin.server.StandInServer;

/** Requests through WebRequests to the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebRequestsTest {

    @XmlRoot
    public static class Areas {
        @XmlElement(path = "area")
        public String[] names;
    }

    private StandInServer server;
    /**
     * Both callback and onEvent add to this queue. It is a LinkedBlockingQueue, so a result added
     * on whatever thread delivers it is visible to await on the test thread.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the server pick a free port. Read baseUrl() and address() from the instance;
        // never assume a fixed port.
        server = StandInServer.start(0);
        // This must come after start, because the override needs the address that start chose.
        DnsCache.setOverride(server.address());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clearing the override stops later test classes from being sent to a server that has
        // already stopped.
        DnsCache.setOverride(null);
        // The rules live in static fields that the next test classes share: leave none behind.
        for (String name : new String[] {"priorityRules", "replacementRules"}) {
            // Each field is read statically (get(null)). The instanceof check handles a Map, and
            // the else branch casts anything else to a List.
            java.lang.reflect.Field f = UrlRuleManager.class.getDeclaredField(name);
            f.setAccessible(true);
            Object rules = f.get(null);
            if (rules instanceof java.util.Map) {
                ((java.util.Map<?, ?>) rules).clear();
            } else {
                ((java.util.List<?>) rules).clear();
            }
        }
    }

    /**
     * EventBus calls this for every posted event once a test registers this instance, as the
     * paging test does. The Object parameter type accepts events of any class.
     */
    @Subscribe
    public void onEvent(Object event) {
        results.add(event);
    }

    // Runs the main looper until a WebCallback or EventBus result arrives.
    private Object await() throws Exception {
        return ScreenTexts.next(results, Duration.ZERO);
    }

    /**
     * One callback is shared by every async test. Responses queue in order, so a test must read
     * each result it triggers before it awaits the next one.
     */
    private final WebCallback callback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            results.add(response);
        }
    };

    @Test
    public void anAsyncRequestIsBoundToItsJsonModel() throws Exception {
        TvApi.loadPeople(callback);
        WebResponse response = (WebResponse) await();
        ApiTvPeopleResult people = (ApiTvPeopleResult) response.data;
        assertEquals(2, people.people.length);
        assertEquals("Anna Lake", people.people[0].name);
        // The expected image URL includes the server's base URL, which only the started instance
        // knows because the port is chosen at start.
        assertEquals(server.baseUrl() + "/images/p1.png", people.people[0].imageUrl);

        // fetchObject is the synchronous path. It returns the bound model directly and never goes
        // through the queue, so no await is needed.
        VideoInfo video = (VideoInfo) WebRequests.fetchObject(
                HttpRequest.createGet(ApiUrls.VideoUrls.getVideoUrl(107)), VideoInfo.class);
        assertEquals("City Doctors", video.title);
        assertEquals(3, video.episodes.length);
    }

    @Test
    public void anXmlReplyIsBoundToItsXmlRootModel() {
        Areas areas = (Areas) WebRequests.fetchObject(HttpRequest.createGet(
                "http://kankan.media.example/video_kankan_tags/v2/api/videos/all_areas")
                .addQuery("type", "movie"), Areas.class);
        assertArrayEquals(new String[] {"Asia", "Europe", "America"}, areas.names);
    }

    @Test
    public void theVideoServiceSearchesByWordAfterHttpsIsRefused() throws Exception {
        SearchResult result = VideoApi.getInstance().searchVideos("HARBOUR", 0);
        assertTrue(result.isSuccess());
        assertEquals(3, result.totalCount);
        assertEquals("Harbour Lights", result.items[0].title);
        assertEquals("kankantv://detail/101", result.items[0].url);
        assertFalse(result.items[0].isFollowing);
    }

    @Test
    public void aPostedBodyGoesWithTheDefaultParametersEvenEmptyOnes() {
        HttpConnectUtils.addDefaultQuery("_carrier", "");
        HttpConnectUtils.addDefaultQuery("_v", "1.0");
        try {
            // A null model class gives back the raw reply, which the cast shows is a String.
            String reply = (String) WebRequests.fetchObject(HttpRequest.createPost(
                    "http://station.tracker.example/api/track/paymentPageOpen")
                    .setBody("{\"a\":1}".getBytes()), null);
            assertTrue(reply, reply.contains("\"success\""));
        } finally {
            // addDefaultQuery is static, so these defaults belong to the whole process. The
            // finally block removes them even when the assertion fails, so later requests don't
            // carry them.
            HttpConnectUtils.removeDefaultQuery("_carrier");
            HttpConnectUtils.removeDefaultQuery("_v");
        }
    }

    @Test
    public void pagesAccumulateUntilTheTotalIsReached() throws Exception {
        EventBus bus = new EventBus();
        bus.register(this);
        // With a page size of 2 and a total of 3, the first call yields 2 items with hasMore true
        // and requestCode 1009. The second call yields all 3 items with hasMore false, so the list
        // builds up across calls and is not replaced.
        TvApi.loadChildChannels(bus, 2);
        ListResultEvent first = (ListResultEvent) await();
        assertEquals(2, first.list.size());
        assertEquals(3, first.total);
        assertTrue(first.hasMore);
        assertEquals(1009, first.requestCode);

        TvApi.loadChildChannels(bus, 2);
        ListResultEvent second = (ListResultEvent) await();
        assertEquals(3, second.list.size());
        assertFalse(second.hasMore);
        assertEquals("Star Kitten",
                ((ApiStationChildChannelListResult.ChildrenAllItem) second.list.get(2)).title);
    }

    @Test
    public void aFailedRequestFallsBackToTheStoredCopy() throws Exception {
        // This successful fetch leaves the stored copy. After the server stops, the failed request
        // below still hands that VersionInfo, version 1.0, to the callback.
        assertEquals("1.0", TvApi.getVersionInfo().version);
        server.stop();
        WebRequests.fetchAsync(HttpRequest.createGet(
                "http://config.tvservice.example/api/configurations/station_version.json"),
                VersionInfo.class, callback);
        VersionInfo stored = (VersionInfo) ((WebResponse) await()).data;
        assertNotNull(stored);
        assertEquals("1.0", stored.version);
    }

    @Test
    public void theRuleThatAnsweredMovesToTheFront() throws Exception {
        // The rule named broken rewrites /api/ to /missing/, and the rule named working maps the
        // host to itself. Registration order puts broken first. With setAutoSwitchLine(true), the
        // rule that answered, working, is moved to index 0.
        UrlRuleManager.registerRules(new String[] {"broken", "working"}, new String[][] {
                {"/api/", "/missing/"}, {"config\\.example", "config.example"}});
        assertEquals("broken", UrlRuleManager.getPriorityRules()[0]);
        WebRequests.fetchAsync(HttpRequest.createGet(
                "http://config.example/api/configurations/web_lines_conf.json").setAutoSwitchLine(true),
                ApiWebLinesConf.class, callback);
        ApiWebLinesConf conf = (ApiWebLinesConf) ((WebResponse) await()).data;
        assertEquals(1, conf.webLines.length);
        assertEquals("working", UrlRuleManager.getPriorityRules()[0]);
    }
}
