/*
 * Binds a live list response as a two-level array: each DataBean under "data" is a named group
 * with an ItemsBean array under "items", and each item carries a type, an integer is_free value, a
 * click URL and a title.
 */
package com.sysato.tv.models.api.live;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.ResultModel;

@JSONType
@ResultModel
public class ApiLiveListResult extends RequestResult {
    @JSONField(name = "data")
    public DataBean[] dataBeans;

    @JSONType
    public static class DataBean {
        @JSONField(name = "name")
        public String name;

        @JSONField(name = "items")
        public ItemsBean[] itemBeans;

        @JSONType
        public static class ItemsBean {
            @JSONField(name = "type")
            public int itemType;

            @JSONField(name = "is_free")
            public int free;

            @JSONField(name = "click_url")
            public String clickUrl;

            @JSONField(name = "title")
            public String itemTitle;
        }
    }
}
