/*
 * Maps a VAST ad response onto plain fields through annotations, each carrying a path of element
 * names joined by '#'. Top-level fields cover the response Error, the Ad id, InLine errors,
 * impressions and creatives, a Wrapper section and values from an Extension block. The nested
 * Creative, TrackingEvent and MediaFile types write their paths from their own element, e.g.
 * Creative uses "Linear#Duration". Wrapper repeats the impression and creative paths. Array fields
 * hold paths that can repeat, such as Impression and Tracking.
 */
package com.bravovio.ad.modules;

import com.bravovio.xml.annotation.XmlAttribute;
import com.bravovio.xml.annotation.XmlElement;
import com.bravovio.xml.annotation.XmlRoot;

/**
 * VAST AD
 */
@XmlRoot
public class ApiVastAdResult {

    @XmlElement(path = "Error")
    public String error;
    /**
     * An attribute of Ad, not a child element like the fields around it.
     */
    @XmlAttribute(path = "Ad#id")
    public String id;
    @XmlElement(path = "Ad#InLine#Error")
    public String[] inlineErrors;
    @XmlElement(path = "Ad#InLine#Impression")
    public String[] impressions;
    @XmlElement(path = "Ad#InLine#Creatives#Creative")
    public Creative[] creatives;
    /**
     * Wrapper also holds VASTAdTagURI, which the VAST standard uses to point at another VAST
     * response.
     */
    @XmlElement(path = "Ad#Wrapper")
    public Wrapper wrapper;

    @XmlElement(path = "Ad#InLine#Extensions#Extension#SkipBeacon")
    public String skipBeacon;
    @XmlElement(path = "Ad#InLine#Extensions#Extension#NoAdImpression")
    public String noAdImpression;
    /**
     * Unlike the other extension values these are typed int and float, so their text has to be
     * converted to numbers.
     */
    @XmlElement(path = "Ad#InLine#Extensions#Extension#SkipInterval")
    public int skipInterval;
    @XmlElement(path = "Ad#InLine#Extensions#Extension#ForceSkipInterval")
    public int forceSkipInterval;
    @XmlElement(path = "Ad#InLine#Extensions#Extension#ImageUrl")
    public String imageUrl;
    @XmlElement(path = "Ad#InLine#Extensions#Extension#PositionX")
    public float positionX;
    @XmlElement(path = "Ad#InLine#Extensions#Extension#PositionY")
    public float positionY;
    @XmlElement(path = "Ad#InLine#Extensions#Extension#Width")
    public float width;

    /**
     * Creative
     */
    @XmlRoot
    public static class Creative {
        /**
         * Duration and skipoffset stay raw text; nothing here parses them into a time.
         */
        @XmlElement(path = "Linear#Duration")
        public String duration;
        @XmlAttribute(path = "Linear#skipoffset")
        public String skipOffset;
        @XmlElement(path = "Linear#TrackingEvents#Tracking")
        public TrackingEvent[] trackingEvents;
        @XmlElement(path = "Linear#VideoClicks#ClickThrough")
        public String clickThrough;
        @XmlElement(path = "Linear#VideoClicks#ClickTracking")
        public String[] clickTracking;
        @XmlElement(path = "Linear#MediaFiles#MediaFile")
        public MediaFile[] mediaFiles;
    }

    /**
     * TrackingEvent
     */
    @XmlRoot
    public static class TrackingEvent {
        @XmlAttribute(path = "event")
        public String event;
        @XmlElement
        public String url;
    }

    /**
     * MediaFile
     */
    @XmlRoot
    public static class MediaFile {
        @XmlAttribute(path = "width")
        public int width;
        @XmlAttribute(path = "height")
        public int height;
        @XmlAttribute(path = "bitrate")
        public int bitrate;
        @XmlAttribute(path = "type")
        public String type;
        @XmlElement
        public String url;
    }

    /**
     * Wrapper
     */
    @XmlRoot
    public static class Wrapper {
        @XmlElement(path = "Error")
        public String error;
        @XmlElement(path = "VASTAdTagURI")
        public String vastAdTagUri;
        @XmlElement(path = "Impression")
        public String[] impressions;
        @XmlElement(path = "Creatives#Creative")
        public Creative[] creatives;
    }

}
