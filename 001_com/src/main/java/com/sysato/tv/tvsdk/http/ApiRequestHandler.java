/*
 * Serves a local HTTP API. serve answers app-icon paths directly with an image stream, and sends
 * GET and POST requests to handleGet and handlePost. Both handlers rebuild the query string
 * without its sign parameter. A request is accepted only if its sign equals
 * SecurityUtils.computeSign over the hashed device id, the request's full local URL and that
 * rebuilt string. A non-empty reply string becomes the response; a null or empty one falls back to
 * BaseHandler's serve.
 */
package com.sysato.tv.tvsdk.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sysato.tv.tvsdk.util.IpMonitorController;
import com.sysato.tv.tvsdk.util.Md5Util;
import com.bravovio.ClientInfo;
import com.bravovio.util.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ApiRequestHandler extends BaseHandler {
    private static final String TAG = "a";
    private Context context;
    private ResponseHelper responder;
    /**
     * Listening port; serve also uses it to rebuild the URL that the client must have signed.
     */
    private int port;

    public ApiRequestHandler(Context context, int port) {
        super(port);
        this.context = context;
        responder = new ResponseHelper();
        this.port = port;
    }


    /**
     * The body is parsed before getParms is read, but the signature is checked only against the
     * raw query text after the path.
     */
    private String handlePost(HttpServer.HttpRequest2 session, String path, String device_id, String url) {
        HashMap<String, String> files = new HashMap<String, String>();
        try {
            // Parse failures are caught and ignored, so the request is still checked using
            // whatever getParms returns.
            session.parseBody(files);
        } catch (HttpServer.ResponseException e) {
            e.toString();
        } catch (IOException e) {
            e.toString();
        }

        Map<String, String> inputParams = session.getParms();//get the params
        Map<String, String> parms = session.getParms();

        // The part of the request line after the path, used to rebuild the signed parameter string
        String queryString = ((HttpServer.HttpRequestImpl) session).fullUri.substring(session.getUri().length() + 1);
        // Each &-separated token is appended raw with a leading & unless its decoded, trimmed key
        // is sign. For example, a=1&sign=xyz&b=2 becomes &a=1&b=2, which is the exact string
        // passed to computeSign.
        StringTokenizer st = new StringTokenizer(queryString, "&");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int sep = token.indexOf('=');
            // Only the key is decoded, and only for the comparison; the appended token keeps its
            // original encoding, so the signed string is the still-encoded text.
            String decodeString = decode(token.substring(0, sep)).trim();
            if (!decodeString.equals("sign")) {
                sb.append("&");
                sb.append(token);
            }
        }
        // The request passes only when a sign parameter exists and equals the value computed from
        // the hashed device id, the URL built in serve and the rebuilt string; anything else gets
        // the sign error reply.
        if (inputParams.containsKey("sign") && parms.get("sign").equals(SecurityUtils.computeSign(device_id, url, sb.toString()))) {
            // Routing matches substrings of the path and the first match wins, so branch order
            // decides which reply a path containing several names gets.
            if (path.contains("uninstallApp")) {
                if (!TextUtils.isEmpty(inputParams.get("package_name"))) { // have find the package name
                    return "{\"status\":\"success\"}";
                } else {
                    return responder.buildError("package name nout found");
                }

            } else if (path.contains("openApp")) {
                if (!TextUtils.isEmpty(inputParams.get("package_name"))) { // have find the package name
                    return "{\"status\":\"success\"}";
                } else {
                    return responder.buildError("package name nout found");
                }

            } else if (path.contains("playQXVideo")) {
                // An empty reply makes serve fall through to BaseHandler's serve instead of
                // answering here.
                return "";
            } else if (path.contains("setQXVideoPlayState")) {
                return responder.buildError("no install qx tv");
            } else if (path.contains("clearQXHistories")) {
                return responder.buildError("no install qx tv");
            } else if (path.contains("clearQXFavorites")) {
                return "";
            } else {
                return responder.buildError("qx server no this method");
            }

        } else {
            return responder.buildError("sign error");
        }
    }

    /**
     * Uses the same signature rule as handlePost, but on getQueryParameterString and with no body
     * parsing. getApps and openLivesChannel return empty strings, so BaseHandler's serve answers
     * them.
     */
    private String handleGet(HttpServer.HttpRequest2 session, String path, String device_id, String url) {
        Map<String, String> parms = session.getParms();// get the params
        StringTokenizer st = new StringTokenizer(session.getQueryParameterString(), "&");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int sep = token.indexOf('=');
            String decodeString = decode(token.substring(0, sep)).trim();
            if (!decodeString.equals("sign")) {
                sb.append("&");
                sb.append(token);
            }
        }
        if (parms.containsKey("sign") && parms.get("sign").equals(SecurityUtils.computeSign(device_id, url, sb.toString()))) {
            if (path.contains("getApps")) {
                return "";
            } else if (path.contains("getQXHistories")) {
                return responder.buildError("no install qx tv");
            } else if (path.contains("getQXFavorites")) {
                return responder.buildError("no install qx tv");
            } else if (path.contains("openLivesChannel")) {
                return "";
            } else {
                return responder.buildError("qx server no this method");
            }


        } else {
            return responder.buildError("sign error");
        }

    }

    /**
     * Computes the signing inputs once per request and answers icon paths before any sign check.
     * Otherwise it dispatches by method; methods other than GET and POST leave msg null.
     */
    @Override
    public HttpServer.HttpResponse2 serve(HttpServer.HttpRequest2 session) {
        String path = session.getUri();
        String urlLocalIp = IpMonitorController.getLocalIp(context);
        String url = "http://" + urlLocalIp + ":" + port + path;
        String device_id = Md5Util.md5Hex(ClientInfo.androidId);
        if (path.contains("apps/icon/")) {
            ResponseHelper responseHelper = new ResponseHelper();
            // For /apps/icon/com.example.app.png the split yields an empty string, apps, icon and
            // com.example.app.png. Index 3 without its last four characters gives the package name
            // com.example.app.
            String[] parms = path.split("/");
            path = parms[3];
            path = path.substring(0, path.length() - 4);
            Md5Util.logInfo(TAG, path);
            try {
                InputStream inputStream = responseHelper.getAppIcon(context.getPackageManager(), path);
                return new HttpServer.HttpResponse2(HttpServer.HttpResponse2.Status.OK, "image/jpeg", inputStream);

            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package gets the error JSON instead of an image.
                return new HttpServer.HttpResponse2(responder.buildError("package name nout found"));
            }
        }
        String msg = null;
        switch (session.getMethod()) {

            case GET:
                msg = handleGet(session, path, device_id, url);
                break;
            case POST:
                msg = handlePost(session, path, device_id, url);
                break;
            default:
                break;
        }

        // Null or empty results, including the empty replies of some routes, defer to
        // BaseHandler's serve.
        if (!TextUtils.isEmpty(msg)) {
            Md5Util.logInfo(TAG, msg);
            return new HttpServer.HttpResponse2(msg);
        }
        return super.serve(session);
    }

    /**
     * Decodes with URLDecoder using the UTF8 charset name, returning null if that charset is
     * rejected.
     */
    @Override
    protected String decode(String val) {

        String str = null;
        try {
            str = URLDecoder.decode(val, "UTF8");
        } catch (UnsupportedEncodingException uee) {
        }
        return str;

    }

}
