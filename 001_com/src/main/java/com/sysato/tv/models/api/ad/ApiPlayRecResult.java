/*
 * Maps a play-recommendation ad response onto fastjson fields: the "data" object becomes AdData,
 * which holds an items array of AdItemData and one click URL for the whole response rather than
 * one per item.
 */
package com.sysato.tv.models.api.ad;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiPlayRecResult extends RequestResult {
    @JSONField(name = "data")
    public AdData adData;

    @JSONType
    public static class AdData {
        @JSONField(name = "items")
        public AdItemData[] adItems;

        @JSONField(name = "click_url")
        public String clickUrl;
    }

    @JSONType
    public static class AdItemData {
        @JSONField(name = "url")
        public String url;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "all_time")
        public int allTime;

        @JSONField(name = "no_cancel_time")
        public int noCancelTime;
    }
}
