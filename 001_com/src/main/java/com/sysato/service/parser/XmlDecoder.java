/*
 * Contract for decoders that build one TypedData result from an XmlPullParser, or throw
 * ServerException or ParseException2.
 */
package com.sysato.service.parser;

import com.sysato.service.error.ParseException2;
import com.sysato.service.error.ServerException;
import com.sysato.service.types.TypedData;

import org.xmlpull.v1.XmlPullParser;

public interface XmlDecoder<T extends TypedData> {
	T parse(XmlPullParser parser) throws ServerException, ParseException2;
}
