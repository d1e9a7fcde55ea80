/*
 * Keeps the API domain used by VideoApi and TvApi. init loads a previously stored domain from
 * preferences, else keeps the built-in default, and applies it; refreshDomainAsync queues a task
 * that asks each config URL in order and, when a reply passes isValidDomain and differs from the
 * current domain, stores and applies it.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.service.VideoApi;
import com.sysato.tv.network.TvApi;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.HttpResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainConfig {
    private static final String[] domainUrls = {"http://config.media.example/api.domain.conf",
            "http://203.0.113.24/api.domain.conf",
            "http://203.0.113.13/api.domain.conf"};

    private static String domain = "media.example";

    public static void init() {
        String d = PrefsUtil.getString("sysato_domain", null);
        if (!TextUtils.isEmpty(d)) {
            domain = d;
        }

        applyDomain();
    }

    public static void refreshDomainAsync(Context context) {
        TaskExecutor.executeInQueue("other", new DomainFetchTask(context));
    }

    private static class DomainFetchTask extends BackgroundTask {
        public DomainFetchTask(Context context) {
            super(context);
        }

        @Override
        protected void runTask() {
            // The first successful non-empty reply ends the loop even when it is invalid or
            // unchanged, so later URLs serve only after failed or empty replies.
            for (String url : domainUrls) {
                HttpRequest rq = new HttpRequest(url);
                HttpResponse rp = HttpConnectUtils.connect(rq);
                if (rp != null && rp.isSuccess() && !TextUtils.isEmpty(rp.content)) {
                    if (isValidDomain(rp.content) && !rp.content.equals(domain)) {
                        domain = rp.content;
                        PrefsUtil.putString("sysato_domain", domain);
                        applyDomain();
                    }

                    break;
                }
            }
        }
    }

    /**
     * First tries two parts of letters, digits, hyphens or underscores joined by a dot, e.g.
     * a1.b2, then a pattern that also takes three-part names such as a1.b2.c3; a reply with a
     * trailing newline matches neither.
     */
    private static boolean isValidDomain(String domain) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9-_]+\\.[a-zA-Z0-9-_]+$");
        Matcher m = p.matcher(domain);
        if (m.matches()) {
            return true;
        }

        p = Pattern.compile("^[a-zA-Z0-9-_]+\\.[a-zA-Z0-9-_]+.[a-zA-Z0-9-_]+$");
        m = p.matcher(domain);
        return m.matches();
    }

    /**
     * Both clients get the same value; called by init and after each accepted change.
     */
    private static void applyDomain() {
        VideoApi.getInstance().setDomain(domain);
        TvApi.setDomain(domain);
    }
}
