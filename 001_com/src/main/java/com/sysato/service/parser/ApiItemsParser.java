/*
 * Decodes a JSON page of basic video items and a total count into an ApiItemsResult. parseData
 * reads an array of objects, copies id, title, image, link and is_following into BasicItem and
 * skips other fields, while parseExtraField takes total_count. The typed overloads are reached
 * through the JsonType overrides, which cast the result that newResult creates.
 */
package com.sysato.service.parser;

import com.sysato.service.types.ApiItemsResult;
import com.sysato.service.types.BasicItem;
import com.sysato.service.types.JsonType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ApiItemsParser extends JsonTypeParser {
    protected ApiItemsResult createApiItemsResult() {
        return new ApiItemsResult();
    }

    /**
     * Expects the parser on the array's start. Each outer turn opens one object, and the inner
     * loop consumes field-value pairs until END_OBJECT. items is always assigned and has length 0
     * for an empty array.
     */
    protected void parseData(JsonParser parser,
            ApiItemsResult apiItems) throws IOException {
        List<BasicItem> videos = new ArrayList<BasicItem>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            BasicItem video = new BasicItem();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String field = parser.getCurrentName();
                if ("id".equals(field)) {
                    video.id = parser.nextIntValue(0);
                }
                else if ("title".equals(field)) {
                    video.title = parser.nextTextValue();
                }
                else if ("image".equals(field)) {
                    video.image = parser.nextTextValue();
                }
                else if ("link".equals(field)) {
                    video.link = parser.nextTextValue();
                }
                else if ("is_following".equals(field)) {
                    // nextBooleanValue gives null for a non-boolean value, and Boolean.TRUE.equals
                    // turns that null into false.
                    video.isFollowing = Boolean.TRUE.equals(parser.nextBooleanValue());
                } else {
                    skipValue(parser);
                }
            }
            videos.add(video);
        }

        apiItems.items = new BasicItem[videos.size()];
        videos.toArray(apiItems.items);
    }

    @Override
    protected void parseData(JsonParser parser, JsonType data) throws IOException {
        parseData(parser, (ApiItemsResult) data);
    }

    /**
     * Returns true only for total_count, after reading its value, which defaults to 0 when it is
     * not an integer; any other name returns false without consuming a token.
     */
    protected boolean parseExtraField(JsonParser parser, ApiItemsResult apiItems,
            String field) throws IOException {
        if ("total_count".equals(field)) {
            apiItems.count = parser.nextIntValue(0);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean parseExtraField(JsonParser parser, JsonType data,
            String field) throws IOException {
        return parseExtraField(parser, (ApiItemsResult) data, field);
    }

    @Override
    protected JsonType newResult() {
        return createApiItemsResult();
    }

}
