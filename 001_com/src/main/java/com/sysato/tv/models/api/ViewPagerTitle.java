/*
 * Maps a "data" array of title entries, each with a string id, name and type plus an integer show
 * type.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;

@JSONType
public class ViewPagerTitle implements Serializable {

    @JSONField(name = "data")
    public Data[] data;

    /**
     * Both classes implement Serializable so instances can travel in a Bundle or Intent extra; any
     * added field must be serializable too.
     */
    @JSONType
    public static class Data implements Serializable {

        @JSONField(name = "id")
        public String id;

        @JSONField(name = "name")
        public String name;

        @JSONField(name = "type")
        public String type;

        @JSONField(name = "show_type")
        public int showType;
    }
}
