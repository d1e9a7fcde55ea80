/*
 * Reads the shared response envelope into the result that newResult creates. status, message and
 * timestamp go to JsonType fields, and a non-null data value goes to parseData. Any other field
 * goes to parseExtraField, and to skipValue if that refuses it.
 */
package com.sysato.service.parser;

import com.sysato.service.types.JsonType;
import com.sysato.service.types.TypedData;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class JsonTypeParser<T extends JsonType> extends JsonResponseParser {

	private static final String TAG = "com.sysato.service.b.i";

	abstract protected void parseData(JsonParser jp, T res) throws IOException;

	abstract protected boolean parseExtraField(JsonParser jp, T res,
			String fieldName) throws IOException;

	abstract protected T newResult();

	@Override
	protected TypedData parseObject(JsonParser jp) throws IOException {
		return parseResponse(jp);
	}

	/**
	 * If parseExtraField returns true, it has already consumed the value. If it returns false, it
	 * must leave the parser on the field name so skipValue can consume the value.
	 */
	protected T parseResponse(JsonParser jp) throws IOException {
		// 实现并非安全，缺乏检测。
		T res = newResult();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fn = jp.getCurrentName();
			if ("status".equals(fn)) {
				jp.nextToken();
				res.status = jp.getText();
			} else if ("message".equals(fn)) {
				jp.nextToken();
				res.message = jp.getText();
			} else if ("data".equals(fn)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL) {
					parseData(jp, res);
				}
			} else if ("timestamp".equals(fn)) {
				jp.nextToken();
				res.timestamp = jp.getLongValue();
			} else {
				if (!parseExtraField(jp, res, fn)) {
					skipValue(jp);
				}
			}
		}
		return res;
	}
}
