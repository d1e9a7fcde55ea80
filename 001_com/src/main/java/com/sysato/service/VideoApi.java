/*
 * Builds HTTP requests for a video catalogue service and turns the responses into typed results
 * using the parser package. Each public method formats a URL on a host under the static domain and
 * adds query parameters. It then hands the request to parseJsonResponse or parseXmlResponse with a
 * new parser for that endpoint, while getMp4Script uses WebRequests.fetchObject and
 * buildMp4ScriptRequest only returns the request. Small helpers map int codes to names and turn
 * negative or out-of-range codes into null. Both parse helpers swallow stream failures and
 * ServiceException and return null, so callers going through them get null rather than an
 * exception.
 */
package com.sysato.service;

import com.sysato.service.error.ServiceException;
import com.sysato.service.parser.AllTypeParser;
import com.sysato.service.parser.ApiItemsParser;
import com.sysato.service.parser.ApiVideoParser;
import com.sysato.service.parser.CloudFavoritesParser;
import com.sysato.service.parser.FilterListParser;
import com.sysato.service.parser.HomeRecommendParser;
import com.sysato.service.parser.JsonDecoder;
import com.sysato.service.parser.JsonResponseParser;
import com.sysato.service.parser.SearchResultParser;
import com.sysato.service.parser.XmlDecoder;
import com.sysato.service.parser.XmlResponseParser;
import com.sysato.service.types.AllType;
import com.sysato.service.types.ApiItemsResult;
import com.sysato.service.types.ApiVideoResult;
import com.sysato.service.types.CloudFavorites;
import com.sysato.service.types.FilterList;
import com.sysato.service.types.HomeRecommend;
import com.sysato.service.types.SearchResult;
import com.sysato.service.types.TypedData;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.util.LogUtil;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebRequests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reached through getInstance, but the implicit constructor is public; every instance shares the
 * static domain.
 */
public class VideoApi {
    private static final String TAG = VideoApi.class.getName();
    /**
     * Created lazily by the first getInstance call.
     */
    private static VideoApi instance;
    /**
     * The index is the int category code taken by getMp4Script and buildMp4ScriptRequest, so 0
     * gives movies and 5 gives shorts; the chosen name becomes a path segment of the mp4Script
     * URL.
     */
    private static final String[] TYPES = new String[] {
            "movies", "tvs", "cartoons", "varieties", "sports", "shorts"
    };
    /**
     * Order codes for fetchVideos: 0 is top_played, 1 top_rated, 2 top_updated; any other value
     * gives a null order parameter.
     */
    private static final String[] ORDERS = new String[] {
            "top_played", "top_rated", "top_updated"
    };
    /**
     * Static, so setDomain on any instance changes the host suffix of every later request built
     * here; getMenu does not read it.
     */
    private static String domain = "videoservice.example";

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized VideoApi getInstance() {
        if (instance == null) {
            instance = new VideoApi();
        }
        return instance;
    }

    /**
     * Opens the request with HTTPS support enabled, reads the whole body into memory, wraps it
     * again as a byte stream and lets the given decoder parse it. Returns null when the parser is
     * null, the stream cannot be opened, reading fails or the decoder throws ServiceException.
     */
    private static TypedData parseJsonResponse(HttpRequest req, JsonDecoder<? extends TypedData> parser) {
        if (null == parser) {
            return null;
        }
        req.setSupportHttps(true);
        InputStream is = WebRequests.openStream(req);
        if (is == null) {
            return null;
        }
        // Buffer the whole response before handing it to the parser.
        try {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            do {
                read = is.read(buf);
                if (read > 0) {
                    out.write(buf, 0, read);
                }
            } while (read != -1);
            // Bytes become text with the platform default charset and go back to bytes with
            // getBytes, which also uses the default charset.
            String content = out.toString();
            // The network stream is closed once drained; is then points at the in-memory copy,
            // which the close after parsing releases.
            is.close();
            is = new ByteArrayInputStream(content.getBytes());
        } catch (IOException e) {
            // A read failure closes the network stream before returning null.
            try {
                is.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        TypedData result = null;
        try {
            // A ServiceException from the decoder, whether a server or a parse error, is dropped
            // and result stays null.
            result = parser.parse(JsonResponseParser.createParser(is));
        } catch (ServiceException e) {
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Same flow as parseJsonResponse, but the network stream goes straight into an XML pull parser
     * without buffering; a ServiceException from the decoder leaves the result null.
     */
    private static TypedData parseXmlResponse(HttpRequest req, XmlDecoder<? extends TypedData> parser) {
        if (null == parser) {
            return null;
        }
        req.setSupportHttps(true);
        InputStream is = WebRequests.openStream(req);
        if (is == null) {
            return null;
        }
        TypedData result = null;
        try {
            result = parser.parse(XmlResponseParser.createPullParser(is));
        } catch (ServiceException e) {
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Bounds-checked lookup in TYPES: getTypeName(1) gives "tvs", while 6 or -1 gives null, which
     * makes the mp4 methods return null.
     */
    private static String getTypeName(int type) {
        if (type < 0 || type >= TYPES.length) {
            return null;
        }
        return TYPES[type];
    }

    /**
     * Negative ids become null, so -1 gives null and 12 gives "12"; fetchSubtypeVideos passes that
     * null straight to addQuery.
     */
    private static String intToString(int id) {
        if (id < 0) {
            return null;
        }
        return Integer.toString(id);
    }

    private static String getOrderName(int order) {
        if (order < 0 || order >= ORDERS.length) {
            return null;
        }
        return ORDERS[order];
    }

    /**
     * Fetches one page of items of a subtype as an ApiItemsResult; subtype and page go through
     * intToString, so negative values become null parameters. The result is null on any transport
     * or parse failure.
     */
    public ApiItemsResult fetchSubtypeVideos(String type, String inner_type, int subtype, int page) throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/box/videosOfSubtype.json", domain));
        req.addQuery("type", type);
        req.addQuery("subtype", intToString(subtype));
        req.addQuery("page", intToString(page));
        return (ApiItemsResult) parseJsonResponse(req, new ApiItemsParser());
    }

    /**
     * Filtered listing in which the string filters are added as given and order maps through
     * getOrderName. tag_id, area_id and page are sent only when zero or more, so tag_id -1 leaves
     * out the tag filter.
     */
    public ApiVideoResult fetchVideos(String type, String inner_type, int order, int tag_id, int area_id, String area, String year, int page) throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/videos.json", domain))
                         .addQuery("type", type).addQuery("inner_type", inner_type).addQuery("area", area).addQuery("year", year);
        req.addQuery("order", getOrderName(order));
        if (tag_id >= 0) {
            req.addQuery("tag_id", tag_id);
        }
        if (area_id >= 0) {
            req.addQuery("area_id", area_id);
        }
        if (page >= 0) {
            req.addQuery("page", page);
        }
        return (ApiVideoResult) parseJsonResponse(req, new ApiVideoParser());
    }

    /**
     * page is sent only when zero or more; a negative page leaves it out of the query.
     */
    public SearchResult searchVideos(String word, int page) throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/search.json", domain))
        			.addQuery("word", word);
        if (page >= 0) {
            req.addQuery("page", page);
        }

        return (SearchResult)parseJsonResponse(req, new SearchResultParser());
    }

    /**
     * Resolves the category code to a path segment and returns null before any request for codes
     * outside TYPES. The platform string goes in the type parameter, episode_id is sent only when
     * positive, and download adds operation=download. The response is mapped straight onto
     * VideoSite by WebRequests.fetchObject instead of going through the parser classes.
     */
    public VideoSite getMp4Script(int type, int id, int episode_id, String platform, boolean download) throws ServiceException {
        String typeName = getTypeName(type);
        if (typeName == null) {
            return null;
        }

        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/%s/mp4Script.json", domain, typeName)).addQuery("id", id)
                .addQuery("type", platform).addQuery("definition", "true");
        if (episode_id > 0) {
            req.addQuery("episode_id", episode_id);
        }
        if(download) {
        req.addQuery("operation","download");
        }
        return (VideoSite)WebRequests.fetchObject(req, VideoSite.class);
    }

    /**
     * Turns a category name into its code with VideoInfo.parseCategory and then follows
     * getMp4Script, so a name whose code falls outside TYPES yields null.
     */
    public VideoSite getMp4ScriptById(String typeName, int id, int episode_id, String platform, boolean download) throws ServiceException {
        int type = VideoInfo.parseCategory(typeName);
        return getMp4Script(type, id, episode_id, platform, download);
    }

    /**
     * Writes the static domain, so the change reaches every instance and every request built
     * afterwards; requests already built keep their old host.
     */
    public void setDomain(String set_domain) {
        domain = set_domain;
    }

    /**
     * The all_years endpoint is parsed as XML, and FilterListParser keeps only the child elements
     * named year.
     */
    public FilterList getAllYears(String type) throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/videos/all_years", domain)).addQuery("type", type);
        LogUtil.logMessage(TAG, "1getAllYears: "+req.getUriStr());
        return (FilterList) parseXmlResponse(req, new FilterListParser("year"));
    }

	/**
	 * Sends no parameters; HomeRecommendParser decodes the JSON body into a HomeRecommend, or the
	 * result is null on failure.
	 */
	public HomeRecommend getRecommendVideos() throws ServiceException {
		HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/box/RecommendVideos.json", domain));
		return (HomeRecommend) parseJsonResponse(req, new HomeRecommendParser());
	}

	/**
	 * Builds the same mp4Script request as getMp4Script without sending it. Here the episode check
	 * is zero or more, so episode_id 0 is included, whereas getMp4Script drops it; a category code
	 * outside TYPES gives null.
	 */
	public HttpRequest buildMp4ScriptRequest(int type, int id, int episode_id, String define, boolean download) {
        String typeName = getTypeName(type);
        if (typeName == null) {
            return null;
        }
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/%s/mp4Script.json", domain, typeName, id))
                .addQuery("id", id)
                .addQuery("type", define)
                .addQuery("definition", "true");
        if (episode_id >= 0) {
            req.addQuery("episode_id", episode_id);
        }
        if(download) {
            req.addQuery("operation","download");
        }
        return req;
    }

	/**
	 * Uses a fixed host and a path outside video_kankan_tags, so setDomain has no effect on it;
	 * AllTypeParser decodes the menu JSON.
	 */
	public AllType getMenu() throws ServiceException {
		HttpRequest req = HttpRequest.create("http://kankan.videoservice.example/api/box/menu.json");
		return (AllType) parseJsonResponse(req, new AllTypeParser());
	}

    /**
     * Same XML flow as getAllYears, keeping only the child elements named area.
     */
    public FilterList getAllAreas(String type) throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/videos/all_areas", domain)).addQuery("type", type);
        LogUtil.logMessage(TAG, "2getAllYears: "+req.getUriStr());
        return (FilterList) parseXmlResponse(req, new FilterListParser("area"));
    }
    
    /**
     * Goes to the yingshi.cloud host under the same domain and adds no query parameters.
     */
    public CloudFavorites getCloudFavorites() throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://yingshi.cloud.%s/api/favorites", domain));
        return (CloudFavorites) parseJsonResponse(req, new CloudFavoritesParser());
    }

    /**
     * Same XML flow as getAllYears, keeping only the child elements named tag.
     */
    public FilterList getAllTags(String type) throws ServiceException {
        HttpRequest req = HttpRequest.create(String.format("http://kankan.%s/video_kankan_tags/v2/api/videos/all_tags", domain)).addQuery("type", type);
        LogUtil.logMessage(TAG, "3getAllYears: "+req.getUriStr());
        return (FilterList) parseXmlResponse(req, new FilterListParser("tag"));
    }

}
