/*
 * Contract for decoders that build one TypedData result from a Jackson stream, or throw
 * ServerException or ParseException2.
 */
package com.sysato.service.parser;

import com.sysato.service.error.ParseException2;
import com.sysato.service.error.ServerException;
import com.sysato.service.types.TypedData;

import org.codehaus.jackson.JsonParser;

public interface JsonDecoder<T extends TypedData> {
	T parse(JsonParser jp) throws ServerException, ParseException2;
}
