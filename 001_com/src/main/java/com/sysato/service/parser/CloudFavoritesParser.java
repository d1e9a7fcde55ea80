/*
 * Decodes the cloud favourites JSON into a CloudFavorites with one item per array object, each
 * holding a video id, a deleted flag and an update time. parseData walks the array and skips
 * unknown fields. parseExtraField claims no field.
 */
package com.sysato.service.parser;

import com.sysato.service.types.CloudFavorites;
import com.sysato.service.types.JsonType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class CloudFavoritesParser extends JsonTypeParser {
    private static final String TAG = CloudFavoritesParser.class.getName();

    protected CloudFavorites createCloudFavorites() {
        return new CloudFavorites();
    }

    /**
     * Each outer turn reads one object up to its END_OBJECT. A video_id that is not an integer
     * token becomes -1, while is_deleted and updated_at fall back to 0. items is assigned even for
     * an empty array.
     */
    protected void parseData(JsonParser parser, CloudFavorites cloudFavorites) throws IOException {
        List<CloudFavorites.CloudFavouriteItem> list = new ArrayList<CloudFavorites.CloudFavouriteItem>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            CloudFavorites.CloudFavouriteItem item = new CloudFavorites.CloudFavouriteItem();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String field = parser.getCurrentName();
                if ("video_id".equals(field)) {
                    item.videoId =  parser.nextIntValue(-1);
                } else if ("is_deleted".equals(field)) {
                    item.isDeleted = parser.nextIntValue(0);
                } else if ("updated_at".equals(field)) {
                    // Read as a long, so update times beyond int range are kept whole.
                    item.updatedAt = parser.nextLongValue(0);
                } else {
                    skipValue(parser);
                }
            }
            list.add(item);
        }
        cloudFavorites.items = new CloudFavorites.CloudFavouriteItem[list.size()];
        list.toArray(cloudFavorites.items);
    }

    @Override
    protected void parseData(JsonParser parser, JsonType data) throws IOException {
        parseData(parser, (CloudFavorites) data);
    }

    /**
     * Reports every field as not handled by this parser.
     */
    protected boolean parseExtraField(JsonParser parser, CloudFavorites data, String field) {
        return false;
    }

    @Override
    protected boolean parseExtraField(JsonParser parser, JsonType data, String field) {
        return parseExtraField(parser, (CloudFavorites) data, field);
    }

	@Override
	protected JsonType newResult() {
		return createCloudFavorites();
	}

}
