/*
 * Turns an XML filter listing into a FilterList. It keeps only the child elements whose name
 * matches the tag given to the constructor and skips the rest. Each kept element yields an item
 * with its id attribute and its text as the name, placed after a placeholder item with id -1.
 */
package com.sysato.service.parser;

import com.sysato.service.types.FilterList;
import com.sysato.service.types.TypedData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FilterListParser extends XmlResponseParser {
    private static final String TAG = FilterListParser.class.getName();
    /**
     * Name of the child element to keep; when it is null or empty, parseFilterList returns null.
     */
    private String tagName;

    public FilterListParser(String tagName) {
        this.tagName = tagName;
    }

    @Override
    protected TypedData parseXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parseFilterList(parser);
    }

    protected FilterList parseFilterList(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Throws XmlPullParserException unless the parser sits on a start tag, which is the list's
        // root element.
        parser.require(XmlPullParser.START_TAG, null, null);
        FilterList all = null;
        if (tagName != null && tagName.length() > 0) {
            all = new FilterList();
            List<FilterList.FilterItem> items = new ArrayList<FilterList.FilterItem>();
            // Placeholder entry with id -1 at the head of the list
            FilterList.FilterItem item = new FilterList.FilterItem();
            item.id = -1;
            items.add(item);
            // nextTag steps over whitespace and stops at each child's start tag or at the root's
            // end tag. With tagName area, <area id="7">North</area> adds an item named North whose
            // id comes from parseInt("7"), and nextText leaves the parser on that child's end tag.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                String field = parser.getName();
                if (tagName.equals(field)) {
                    item = new FilterList.FilterItem();
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; ++i) {
                        field = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if ("id".equals(field)) {
                            item.id = parseInt(value);
                        }
                    }
                    item.name = parser.nextText();
                    items.add(item);
                } else {
                    skipElement(parser);
                }
            }
            // Always true because of the placeholder, so all.items is always assigned.
            if (items.size() > 0) {
                all.items = new FilterList.FilterItem[items.size()];
                items.toArray(all.items);
            }
        }
        return all;
    }
}
