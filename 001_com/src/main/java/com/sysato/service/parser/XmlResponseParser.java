package com.sysato.service.parser;

import com.sysato.service.error.ParseException2;
import com.sysato.service.error.ServerException;
import com.sysato.service.types.TypedData;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlResponseParser<T extends TypedData> implements XmlDecoder<T> {
    private static final String TAG = XmlResponseParser.class.getName();
    /**
     * Built once at class load. If that fails, the class cannot initialise at all.
     */
    private static XmlPullParserFactory xmlFactory;

    static {
        try {
            xmlFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("Could not create a factory");
        }
    }
    /**
     * Missing or non-numeric text gives 0, because Integer.parseInt rejects null with
     * NumberFormatException.
     */
    protected static int parseInt(String value) {
        return parseIntOrDefault(value, 0);
    }

    protected static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    public static XmlPullParser createPullParser(InputStream content) {
        try {
            XmlPullParser parser = xmlFactory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the document itself.
            parser.setInput(content, null);
            return parser;
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Must be called on a START_TAG. It returns on the matching END_TAG, so nested elements of any
     * name are skipped with their children.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int count = 1;
        while (count > 0) {
            int tag = parser.next();
            if (tag == XmlPullParser.END_TAG) {
                --count;
            } else if (tag == XmlPullParser.START_TAG) {
                ++count;
            }
        }
    }

    protected abstract T parseXml(XmlPullParser parser) throws IOException, XmlPullParserException;

    @Override
    public final T parse(XmlPullParser parser) throws ServerException, ParseException2 {
        try {
            // The root is examined only when parsing starts at the document start. nextTag leaves
            // the parser on the root START_TAG that parseXml then expects.
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                parser.nextTag();
                if (parser.getName().equals("com/sysato/error")) {
                    throw new ServerException(parser.nextText());
                }
            }
            return parseXml(parser);
        } catch (IOException e) {
            throw new ParseException2(e.getMessage());
        } catch (XmlPullParserException e) {
            throw new ParseException2(e.getMessage());
        }catch (NumberFormatException e) {
            throw new ParseException2(e.getMessage());
        }
    }
}
