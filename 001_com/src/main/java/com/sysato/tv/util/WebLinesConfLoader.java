/*
 * Builds a table of named web lines and their URL rewrite pairs and registers it with
 * UrlRuleManager. loadWebLines registers it synchronously from the locally cached response, or
 * from the bundled lines.conf asset when no usable cache exists. fetchRemoteWebLines requests the
 * config asynchronously and registers it when a typed result arrives. Each line's rule strings are
 * flattened by parseLinePairs into alternating line and destination entries.
 */
package com.sysato.tv.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.sysato.tv.models.api.ApiWebLinesConf;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.UrlRuleManager;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class WebLinesConfLoader {

    public static void fetchRemoteWebLines() {
        HttpRequest request = HttpRequest.create("http://config.example/api/configurations/web_lines_conf.json").setSupportHttps(true);
        WebRequests.fetchAsync(request, ApiWebLinesConf.class, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if(response == null)
                    return;

                // Only a parsed ApiWebLinesConf is applied; a null response or any other result
                // leaves the current rules unchanged.
                if(response.result instanceof ApiWebLinesConf)
                    applyWebLines((ApiWebLinesConf)response.result);
            }
        });
    }

    public static void loadWebLines(Context context) {
        ApiWebLinesConf conf = loadCachedConf();
        if(conf == null)
            conf = loadAssetConf(context);
        applyWebLines(conf);
    }

    /**
     * Each rule is split on single spaces. Entries with fewer than two parts are skipped and parts
     * after the second are dropped. For {"x y","bad","p q r"} the result is [x, y, p, q]. Returns
     * null when the input is null or empty or no entry is valid.
     */
    private static String[] parseLinePairs(String[] linePairs) {
        if(linePairs == null || linePairs.length <= 0)
            return null;

        ArrayList<String> list = new ArrayList<>();
        for(String pair : linePairs) {
            String[] lineAndSuffix = pair.split(" ");
            if(lineAndSuffix.length < 2)
                continue;

            String line = lineAndSuffix[0];
            String dest = lineAndSuffix[1];
            list.add(line);
            list.add(dest);
        }

        if(list.isEmpty())
            return null;

        String[] temps = new String[list.size()];
        list.toArray(temps);
        return temps;
    }

    private static ApiWebLinesConf loadCachedConf() {
        final ApiWebLinesConf conf =
                (ApiWebLinesConf)WebRequests.loadLocal(ApiWebLinesConf.class);
        // A cached config without webLines counts as absent, so the asset is used instead.
        if(conf == null || conf.webLines == null)
            return null;
        return conf;
    }

    private static ApiWebLinesConf loadAssetConf(Context context) {
        ApiWebLinesConf conf = null;
        try {
            InputStream is = context.getAssets().open("lines.conf");
            byte[] buffer = new byte[8192];
            int readLength;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks until read returns -1. baos.toString decodes with the
            // platform default charset. Any failure, such as a missing asset or bad JSON, yields
            // null, and applyWebLines then registers nothing.
            do {
                readLength = is.read(buffer);
                if(readLength > 0)
                    baos.write(buffer, 0, readLength);
            } while(readLength != -1);
            conf = JSON.parseObject(baos.toString(), ApiWebLinesConf.class);
            baos.close();
            is.close();
        } catch (Exception e) {
            conf = null;
        }
        return conf;
    }

    private static void applyWebLines(ApiWebLinesConf conf) {
        if(conf == null || conf.webLines == null)
            return;

        // Builds parallel arrays: suffixes[i] holds the line name of entry i and rules[i] holds
        // its flattened pairs, which may be null.
        int length = conf.webLines.length;
        String[] suffixes = new String[length];
        String[][] rules = new String[length][];
        for(int i = 0; i < length; ++i) {
            ApiWebLinesConf.WebLine webLine = conf.webLines[i];
            suffixes[i] = webLine.lineName;
            rules[i] = parseLinePairs(webLine.rules);
        }
        UrlRuleManager.registerRules(suffixes, rules);
    }
}
