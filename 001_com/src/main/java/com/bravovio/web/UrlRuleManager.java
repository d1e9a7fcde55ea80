/*
 * Keeps named URL rewrite rules in memory, plus an ordered list of rule names saved through
 * PrefsUtil under pref_rule_prior as one comma-separated string. The list is loaded lazily
 * whenever it is empty, moved to the front by recordPriority and extended by registerRules, and
 * every change is written back. applyReplacements reads only the in-memory rules, so they have to
 * be registered in each process before it can rewrite anything.
 */
package com.bravovio.web;

import android.text.TextUtils;

import com.bravovio.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

public class UrlRuleManager {

	private static final ArrayList<String> priorityRules = new ArrayList<>();

	/**
	 * Each value is a flat array of regex and replacement pairs; an odd last element is ignored.
	 */
	private static final HashMap<String, String[]> replacementRules = new HashMap<>();

	public static String applyReplacements(String name, String url) {
		String[] rule = replacementRules.get(name);
		if (rule == null) {
			return url;
		}

		int count = rule.length / 2;

		String newUrl = url;
		for (int i = 0; i < count; i++) {
			int j = 2 * i;
			try {
				newUrl = newUrl.replaceAll(rule[j], rule[j + 1]);
			} catch (PatternSyntaxException e) {
				continue;
			}

			if (!url.equals(newUrl)) {
				break;
			}
		}

		return newUrl;
	}

	public static void recordPriority(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		synchronized (priorityRules) {
			if (priorityRules.isEmpty()) {
				loadPriorityRules();
			}

			int index = 0;
			int count = priorityRules.size();

			while (index < count) {
				if (name.equals(priorityRules.get(index))) {
					break;
				}

				++index;
			}

			// Moves name to the front: [a, b, c] with c gives [c, a, b], and with d gives [d, a,
			// b, c]. If the name is already first, nothing is saved.
			if (index != 0 || count == 0) {
				if (index < count) {
					priorityRules.remove(index);
				}
				priorityRules.add(0, name);
			} else {
				return;
			}

			savePriorityRules();

		}
	}

	public static void registerRules(String[] name, String[][] rule) {
		if (name == null || name.length <= 0 || rule == null || rule.length <= 0) {
			return;
		}

		// Names and rules are paired by index up to the shorter array, but every name is still
		// added to the priority list.
		int count = Math.min(name.length, rule.length);
		for (int i = 0; i < count; i++) {
			replacementRules.put(name[i], rule[i]);
		}

		synchronized (priorityRules) {
			if (priorityRules.isEmpty()) {
				loadPriorityRules();
			}

			for (String s : name) {
				if (!containsString(priorityRules, s)) {
					priorityRules.add(s);
				}
			}

			savePriorityRules();
		}
	}

	private static boolean containsString(ArrayList<String> list, String name) {
		if (list == null || TextUtils.isEmpty(name)) {
			// Null or empty names count as present, so they are never added.
			return true;
		}

		int count = list.size();
		for (int i = 0; i < count; i++) {
			if (name.equals(list.get(i))) {
				return true;
			}
		}

		return false;
	}

	public static String[] getPriorityRules() {
		synchronized (priorityRules) {
			if (priorityRules.isEmpty()) {
				loadPriorityRules();
			}

			int count = priorityRules.size();
			return count > 0 ? priorityRules.toArray(new String[count]) : null;
		}
	}

	private static void loadPriorityRules() {
		String response = PrefsUtil.getString("pref_rule_prior", null);
		if (!TextUtils.isEmpty(response)) {
			String[] rules = response.split(",");
			Collections.addAll(priorityRules, rules);
		}
	}

	private static void savePriorityRules() {
		int count = priorityRules.size();
		if (count < 1) {
			return;
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(priorityRules.get(0));

		for (int i = 1; i < count; i++) {
			stringBuilder.append(",").append(priorityRules.get(i));
		}

		PrefsUtil.putString("pref_rule_prior", stringBuilder.toString());
	}
}
