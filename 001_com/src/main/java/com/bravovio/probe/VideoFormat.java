/*
 * Maps a JSON object's nested "format" entry to a holder whose "format_name" string stays empty
 * when that key is absent.
 */
package com.bravovio.probe;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class VideoFormat {

    @JSONField(name = "format")
    public Format format;

    @JSONType
    public static class Format {

        @JSONField(name = "format_name")
        public String formatName = "";

    }

}
