/*
 * Decodes a JSON page of videos and a total count into an ApiVideoResult, reading id, title, image
 * and is_following from each object and skipping other fields. It works like ApiItemsParser except
 * that link is not kept. The typed overloads are reached through the JsonType overrides, which
 * cast the result created by newResult.
 */
package com.sysato.service.parser;

import com.sysato.service.types.ApiVideoResult;
import com.sysato.service.types.BasicItem;
import com.sysato.service.types.JsonType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ApiVideoParser extends JsonTypeParser implements Serializable {
    protected ApiVideoResult createApiVideoResult() {
        return new ApiVideoResult();
    }

    /**
     * Each outer turn reads one object until its END_OBJECT. An id that is not an integer token
     * becomes 0, and a non-string title or image becomes null. The list is copied into items even
     * when it is empty.
     */
    protected void parseData(JsonParser parser,
            ApiVideoResult apiVideo) throws IOException {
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
                else if ("is_following".equals(field)) {
                    // A non-boolean is_following value yields null from nextBooleanValue, which
                    // Boolean.TRUE.equals maps to false.
                    video.isFollowing = Boolean.TRUE.equals(parser.nextBooleanValue());
                } else {
                    skipValue(parser);
                }
            }
            videos.add(video);
        }

        BasicItem[] items = new BasicItem[videos.size()];
        videos.toArray(items);
        apiVideo.items = items;
    }

    @Override
    protected void parseData(JsonParser parser, JsonType data) throws IOException {
        parseData(parser, (ApiVideoResult) data);
    }

    /**
     * Claims only total_count, reading it with default 0, and returns false for other names
     * without consuming anything.
     */
    protected boolean parseExtraField(JsonParser parser, ApiVideoResult apiVideo,
            String field) throws IOException {
        if ("total_count".equals(field)) {
            apiVideo.count = parser.nextIntValue(0);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean parseExtraField(JsonParser parser, JsonType data,
            String field) throws IOException {
        return parseExtraField(parser, (ApiVideoResult) data, field);
    }

    @Override
    protected JsonType newResult() {
        return createApiVideoResult();
    }

}
