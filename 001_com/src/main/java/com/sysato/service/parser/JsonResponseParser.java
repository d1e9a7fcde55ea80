/*
 * Base for the JSON decoders. createParser makes a Jackson streaming parser from a shared factory,
 * and skipValue lets subclasses step over a field value they do not read. The final parse method
 * checks that the body opens with an object before handing it to the subclass's parseObject.
 * Failures come back as ServerException for a body that is not an object, or as ParseException2
 * for malformed JSON, read errors or bad numbers.
 */
package com.sysato.service.parser;

import com.sysato.service.error.ParseException2;
import com.sysato.service.error.ServerException;
import com.sysato.service.types.TypedData;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class JsonResponseParser<T extends TypedData> implements JsonDecoder<T> {
    private static final String TAG = JsonResponseParser.class.getName();
    /**
     * One factory shared by every parser that createParser makes.
     */
    private static JsonFactory jsonFactory = new JsonFactory();

    /**
     * Creation errors surface as an unchecked IllegalArgumentException with no cause, not as a
     * ServiceException.
     */
    public static JsonParser createParser(InputStream content) {
        try {
            return jsonFactory.createJsonParser(content);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Consumes the one value that follows a field name. For a scalar only that token is read; for
     * an object or array it counts nested openings of the same kind until the count reaches 0. For
     * {"a":{"b":1}} the count goes 1, 2, 1, 0, and the parser stops on the outer END_OBJECT.
     */
    public static void skipValue(JsonParser parser) throws IOException {
        JsonToken token = parser.nextToken();
        if (token == JsonToken.START_OBJECT) {
            int count = 1;
            do {
                token = parser.nextToken();
                if (token == JsonToken.END_OBJECT) {
                    --count;
                } else if (token == JsonToken.START_OBJECT) {
                    ++count;
                }
            } while (count > 0);
        } else if (token == JsonToken.START_ARRAY) {
            int count = 1;
            do {
                token = parser.nextToken();
                if (token == JsonToken.END_ARRAY) {
                    --count;
                } else if (token == JsonToken.START_ARRAY) {
                    ++count;
                }
            } while (count > 0);
        }
    }

    /**
     * Called with the parser on the root START_OBJECT; returns the decoded result.
     */
    protected abstract T parseObject(JsonParser parser) throws IOException;

    @Override
    public final T parse(JsonParser parser) throws ServerException, ParseException2 {
        try {
            parser.nextToken();
            if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new ServerException(parser.getText());
            }
            T result = parseObject(parser);
            parser.close();
            return result;
        } catch (JsonParseException e) {
            throw new ParseException2(e.getMessage());
        } catch (IOException e) {
            throw new ParseException2(e.getMessage());
        }catch (NumberFormatException e) {
            throw new ParseException2(e.getMessage());
        }
    }
}
