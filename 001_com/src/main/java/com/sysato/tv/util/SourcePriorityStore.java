/*
 * Keeps a comma-separated priority list of playback sources in preferences under source_priority,
 * starting from the built-in list when nothing is stored. promoteSource moves a known source to
 * the front or prepends an unknown one, and getFirstSource returns the current head of the list.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.text.TextUtils;

import com.bravovio.util.PrefsUtil;

public class SourcePriorityStore {

    private static final String KEY_SOURCE_PRIORITY = "source_priority";
    private static final String SOURCE_PRIORITY = "qiyi,letv,pptv,m1905,pps,sohu,funshion,sina,ku6,56" +
            ",mtudou,cntv,wasu,youku,bestv,bilibili,qqlive";

    /**
     * Linear search by exact, case-sensitive match; returns -1 when the source is absent.
     */
    private static int indexOfSource(String[] sources, String source) {
        final int size = sources.length;
        for (int i = 0; i < size; i++) {
            if (source.equals(sources[i])) {
                return i;
            }
        }
        return -1;
    }

    public static String getFirstSource(Context context) {
        String[] sources = loadSources(context);
        return sources[0];
    }
    /**
     * 将指定的播放源移到优先级列表的首位
     */

    public static void promoteSource(Context context, String source) {
        if (TextUtils.isEmpty(source)) {
            return;
        }
        String[] sources = loadSources(context);
        int index = indexOfSource(sources, source);
        // A source already at index 0 is first, so nothing is written. For a,b,c, promoting b
        // gives "b," then a, skips b, and appends the last entry c, giving b,a,c. Promoting c
        // gives c,a,b, with the trailing comma trimmed.
        if (index > 0) {
            StringBuilder sb = new StringBuilder();
            int size = sources.length;
            sb.append(source).append(",");
            for (int i = 0; i < size - 1; i++) {
                if (i != index) {
                    sb.append(sources[i]).append(",");
                }
            }
            if (index != size - 1) {
                sb.append(sources[size - 1]);
            } else {
                // 该源原本在末尾，已放到开头，去掉多余的逗号
                sb.setLength(sb.length() - 1);
            }
            PrefsUtil.putString(context, KEY_SOURCE_PRIORITY, sb.toString());
        } else if (index < 0) {
            // A source that is not in the list is prepended to the stored string, so it also
            // becomes first.
            appendSource(context, source);
        }
    }

    private static String[] splitSources(String sources) {
        if (sources == null) {
            return null;
        }
        // String.split drops trailing empty strings, so a stored value ending in a comma yields no
        // empty last entry.
        return sources.split(",");

    }

    private static void appendSource(Context context, String source) {
        String p = PrefsUtil.getString(context, KEY_SOURCE_PRIORITY, SOURCE_PRIORITY);
        p = source + "," + p;
        PrefsUtil.putString(context, KEY_SOURCE_PRIORITY, p);
    }

    private static String[] loadSources(Context context) {
        String p = PrefsUtil.getString(context, KEY_SOURCE_PRIORITY, SOURCE_PRIORITY);
        return splitSources(p);
    }
}
