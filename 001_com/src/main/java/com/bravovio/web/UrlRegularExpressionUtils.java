/*
 * Keeps regex rewrite rules for URLs per key, plus a priority order of those keys saved in
 * preferences as one comma-separated string. setRules registers rules and appends new keys to the
 * order, setRulePrior moves a key to the front, and getRulePrior returns the current order. The
 * order is reloaded from preferences whenever the in-memory list is empty, and each change is
 * written back. parseUrl applies one key's rules to a URL.
 */
package com.bravovio.web;

import android.text.TextUtils;

import com.bravovio.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

public class UrlRegularExpressionUtils {
    /**
     * Maps each key to a flat array of alternating regex and replacement strings.
     */
    private static final HashMap<String, String[]> sUrlRules = new HashMap<>();
    private static final ArrayList<String> sRulePrior = new ArrayList<>();

    private static final String PREF_RULE_PRIOR = "pref_rule_prior";

    public static String[] getRulePrior() {
        synchronized (sRulePrior) {
            if (sRulePrior.isEmpty()) {
                loadRulePrior();
            }

            int size = sRulePrior.size();

            // Returns a copy of the order as an array, or null when no order is known.
            return size <= 0 ? null : sRulePrior.toArray(new String[size]);
        }

    }

    /**
     * Returns true for a null list or an empty key as well as for a key already present, so
     * callers never add such keys.
     */
    private static boolean hasRule(ArrayList<String> list, String key) {
        if (list == null || TextUtils.isEmpty(key)) {
            return true;
        }
        int size = list.size();
        for(int i = 0; i < size; ++i) {
            if(key.equals(list.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static void loadRulePrior() {
        String rules = PrefsUtil.getString(PREF_RULE_PRIOR, null);
        if (!TextUtils.isEmpty(rules)) {
            Collections.addAll(sRulePrior, rules.split(","));
        }
    }

    // rules hold pattern/replacement pairs; the first pair that changes the url wins
    public static String parseUrl(String key, String url) {
        String[] rules = sUrlRules.get(key);
        if (rules != null) {
            String result = url;
            // Only whole pairs are used, so a 5-element array gives 2 pairs and its last element
            // is ignored. Each pair is applied to the current result, and the loop stops at the
            // first pair whose output differs from the original url. A pair whose regex does not
            // compile is skipped.
            for (int j, i = 0, len = rules.length / 2; i < len; i++) {
                j = i * 2;
                try {
                    result = result.replaceAll(rules[j], rules[i * 2 + 1]);
                    if (!url.equals(result)) {
                        break;
                    }
                } catch (PatternSyntaxException e) {
                }
            }
            return result;
        }
        return url;
    }


    private static void saveRulePrior() {
        int size = sRulePrior.size();
        if (size > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(sRulePrior.get(0));
            for (int i = 1; i < size; ++i) {
                builder.append(",").append(sRulePrior.get(i));
            }
            PrefsUtil.putString(PREF_RULE_PRIOR, builder.toString());
        }
    }

    public static void setRulePrior(String key) {
        if (!TextUtils.isEmpty(key)) {
            synchronized (sRulePrior) {
                if (sRulePrior.isEmpty()) {
                    loadRulePrior();
                }

                int size = sRulePrior.size();

                int index = 0;
                while (index < size && !key.equals(sRulePrior.get(index))) {
                    ++index;
                }

                // move the key to the front of the priority list
                if (index != 0 || size == 0) {
                    if (index < size) {
                        sRulePrior.remove(index);
                    }
                    sRulePrior.add(0, key);
                    saveRulePrior();
                }
            }
        }
    }

    public static void setRules(String[] keys, String[][] rules) {
        if (keys != null && keys.length > 0 && rules != null && rules.length > 0) {
            // Keys and rule arrays are paired by index up to the shorter length, replacing earlier
            // rules for the same key.
            int size = Math.min(keys.length, rules.length);
            for (int i = 0; i < size; ++i) {
                sUrlRules.put(keys[i], rules[i]);
            }

            synchronized (sRulePrior) {
                if (sRulePrior.isEmpty()) {
                    loadRulePrior();
                }
                // New keys go to the end in order, keeping existing priorities. hasRule also sees
                // keys added in this loop, so a key repeated in keys is added once.
                for (String key : keys) {
                    if(!hasRule(sRulePrior, key)) {
                        sRulePrior.add(key);
                    }
                }
                saveRulePrior();
            }
        }
    }


}
