/*
 * Maps a JSON object's nested "format" entry to a holder exposing its numeric "duration" through
 * fastjson annotations.
 */
package com.bravovio.probe;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class VideoDuration {

    @JSONField(name = "format")
    public Format format;

    @JSONType
    public static class Format {

        @JSONField(name = "duration")
        public double duration;

    }

}
