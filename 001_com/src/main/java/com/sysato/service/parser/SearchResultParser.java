/*
 * Parses search responses on top of the envelope that parseResponse handles. The data array
 * becomes items. Through parseExtraField, a related array becomes relatedItems, a people object
 * becomes people, and total_count becomes totalCount. parseSearchItem reads both arrays, so the
 * two lists share one item format.
 */
package com.sysato.service.parser;

import com.sysato.service.types.SearchResult;
import com.sysato.service.types.SearchResult.SearchItem;
import com.sysato.service.types.SearchResult.SearchPeople;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 搜索结果解析器。
 * 
 */
public class SearchResultParser extends JsonTypeParser<SearchResult> {

	@SuppressWarnings("unused")
	private static final String TAG = "com.sysato.service.b.l";

	/**
	 * Reads one object from its opening brace to its closing brace. A line type that is not an
	 * integer becomes -1, and a text field that is not a string becomes null.
	 */
	private static SearchItem parseSearchItem(JsonParser jp) throws IOException {
		SearchItem item = new SearchItem();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fn = jp.getCurrentName();
			if ("title".equals(fn)) {
				item.title = jp.nextTextValue();
			} else if ("image_url".equals(fn)) {
				item.imageUrl = jp.nextTextValue();
			} else if ("url".equals(fn)) {
				item.url = jp.nextTextValue();
			} else if ("play_url".equals(fn)) {
				item.playUrl = jp.nextTextValue();
			} else if ("line1_type".equals(fn)) {
				item.line1Type = jp.nextIntValue(-1);
			} else if ("line1_value".equals(fn)) {
				item.line1Value = jp.nextTextValue();
			} else if ("line2_type".equals(fn)) {
				item.line2Type = jp.nextIntValue(-1);
			} else if ("line2_value".equals(fn)) {
				item.line2Value = jp.nextTextValue();
			} else if ("is_following".equals(fn)) {
				// nextBooleanValue yields null for a non-boolean value, so a string, a null or a
				// missing true all map to false.
				item.isFollowing = Boolean.TRUE.equals(jp.nextBooleanValue());
			} else {
				skipValue(jp);
			}
		}
		return item;
	}

	/**
	 * Uses the same loop shape as parseSearchItem; id and weibo_id fall back to -1 when the value
	 * is not an integer.
	 */
	private static SearchPeople parsePeople(JsonParser jp) throws IOException {
		SearchPeople people = new SearchPeople();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fn = jp.getCurrentName();
			if ("id".equals(fn)) {
				people.id = jp.nextIntValue(-1);
			} else if ("name".equals(fn)) {
				people.name = jp.nextTextValue();
			} else if ("weibo_id".equals(fn)) {
				people.weiboId = jp.nextLongValue(-1);
			} else {
				skipValue(jp);
			}
		}
		return people;
	}

	@Override
	protected void parseData(JsonParser jp, SearchResult res)
			throws IOException {
		ArrayList<SearchItem> items = new ArrayList<SearchItem>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			items.add(parseSearchItem(jp));
		}
		// An empty data array leaves items null.
		if (items.size() > 0) {
			res.items = new SearchItem[items.size()];
			items.toArray(res.items);
		}
	}

	@Override
	protected boolean parseExtraField(JsonParser jp, SearchResult res,
			String fieldName) throws IOException {
		if ("related".equals(fieldName)) {
			// The nextToken call consumes a null related value, so the field still returns true
			// and relatedItems stays null.
			if (jp.nextToken() != JsonToken.VALUE_NULL) {
				ArrayList<SearchItem> items = new ArrayList<SearchItem>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					items.add(parseSearchItem(jp));
				}
				if (items.size() > 0) {
					res.relatedItems = new SearchItem[items.size()];
					items.toArray(res.relatedItems);
				}
			}
			return true;
		} else if ("people".equals(fieldName)) {
			if (jp.nextToken() != JsonToken.VALUE_NULL) {
				res.people = parsePeople(jp);
			}
			return true;
		} else if ("total_count".equals(fieldName)) {
			// Only an integer token counts, so "total_count":"12" gives 0.
			res.totalCount = jp.nextIntValue(0);
			return true;
		}
		return false;
	}

	@Override
	protected SearchResult newResult() {
		return new SearchResult();
	}
}
