/*
 * Decodes the menu JSON into an AllType made of sections, each holding an array of items.
 * parseData walks a JSON array of section objects, and parseSection reads each object's type, name
 * and subtypes fields. parseItem reads the id and name of each subtype, and every parser here
 * skips unknown fields. Each section's item array starts with a placeholder whose id is -1, so it
 * always has at least one entry.
 */
package com.sysato.service.parser;

import com.sysato.service.types.AllType;
import com.sysato.service.types.JsonType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AllTypeParser extends JsonTypeParser {

    /**
     * Expects the parser on a START_OBJECT and returns null otherwise without consuming a token.
     * It reads field by field until the matching END_OBJECT and leaves the parser on that token.
     */
    private AllType.Section parseSection(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            return null;
        }

        List<AllType.Item> items = new ArrayList<AllType.Item>();
        // Placeholder entry with id -1 at the head of the list
        AllType.Item item = new AllType.Item();
        item.id = -1;
        items.add(item);
        AllType.Section section = new AllType.Section();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String field = parser.getCurrentName();
            if ("type".equals(field)) {
                section.title = parser.nextTextValue();
            }
            else if ("name".equals(field)) {
                section.subtitle = parser.nextTextValue();
            }
            else if ("subtypes".equals(field)) {
                // The first token after the subtypes name is START_ARRAY; parseItem returns null
                // for it, so it is stepped over, and each following object becomes an item until
                // END_ARRAY.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    item = parseItem(parser);
                    if (null != item) {
                        items.add(item);
                    }
                }
            }
            else {
                skipValue(parser);
            }
        }
        // Always true because of the placeholder, so section.items is always assigned.
        if (!items.isEmpty()) {
            section.items = new AllType.Item[items.size()];
            items.toArray(section.items);
        }
        return section;
    }

    /**
     * The id becomes 0 when its value is not an integer token, and the name becomes null when its
     * value is not a string.
     */
    private AllType.Item parseItem(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            return null;
        }

        AllType.Item item = new AllType.Item();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String field = parser.getCurrentName();
            if ("id".equals(field)) {
                item.id = parser.nextIntValue(0);
            }
            else if ("name".equals(field)) {
                item.name = parser.nextTextValue();
            }
            else {
                skipValue(parser);
            }
        }

        return item;
    }

    protected AllType createAllType() {
        return new AllType();
    }

    /**
     * Assumes the parser sits on the data array's START_ARRAY. Non-object entries are dropped, and
     * sections stays unset when the array holds no objects.
     */
    protected void parseData(JsonParser parser, AllType all_type) throws IOException {
        List<AllType.Section> sections = new ArrayList<AllType.Section>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            AllType.Section section = parseSection(parser);
            if (null != section) {
                sections.add(section);
            }
        }
        if (!sections.isEmpty()) {
            all_type.sections = new AllType.Section[sections.size()];
            sections.toArray(all_type.sections);
        }
    }

    @Override
    protected void parseData(JsonParser parser, JsonType data) throws IOException {
        parseData(parser, (AllType) data);
    }

    /**
     * Reports every field as not handled by this parser.
     */
    protected boolean parseExtraField(JsonParser parser, AllType all_type, String field) {
        return false;
    }

    @Override
    protected boolean parseExtraField(JsonParser parser, JsonType data, String field) {
        return parseExtraField(parser, (AllType) data, field);
    }

    @Override
    protected JsonType newResult() {
        return createAllType();
    }
}
