/*
 * Turns the "data" array of a home-recommendation response into BasicItem objects. The base-class
 * parseResponse handles the status envelope and calls parseData once it reaches the array.
 * parseBasicItem then reads each element up to its closing brace.
 */
package com.sysato.service.parser;

import com.sysato.service.types.BasicItem;
import com.sysato.service.types.HomeRecommend;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 首页推荐解析器。
 * 
 */
public class HomeRecommendParser extends JsonTypeParser<HomeRecommend> {

	/**
	 * Expects the current token to be an item's opening brace. Unmatched fields go to skipValue,
	 * and an id that is not an integer leaves -1.
	 */
	private BasicItem parseBasicItem(JsonParser jp) throws IOException {
		BasicItem item = new BasicItem();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fn = jp.getCurrentName();
			if ("id".equals(fn)) {
				item.intro_id = jp.nextIntValue(-1);
			} else if ("title".equals(fn)) {
				item.title = jp.nextTextValue();
			} else if ("image".equals(fn)) {
				item.image = jp.nextTextValue();
			} else if ("link".equals(fn)) {
				item.link = jp.nextTextValue();
			} else {
				skipValue(jp);
			}
		}
		return item;
	}

	@Override
	protected void parseData(JsonParser jp, HomeRecommend res)
			throws IOException {
		ArrayList<BasicItem> itemList = new ArrayList<BasicItem>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			itemList.add(parseBasicItem(jp));
		}
		// An empty array keeps items null rather than a zero-length array.
		if (!itemList.isEmpty()) {
			res.items = new BasicItem[itemList.size()];
			itemList.toArray(res.items);
		}
	}

	@Override
	protected boolean parseExtraField(JsonParser jp, HomeRecommend res,
			String fieldName) {
		return false;
	}

	@Override
	protected HomeRecommend newResult() {
		return new HomeRecommend();
	}
}
