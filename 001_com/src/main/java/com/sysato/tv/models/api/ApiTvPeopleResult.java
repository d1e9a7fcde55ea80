/*
 * JSON model of the people list reply: fastjson maps the data array into PeopleItem objects,
 * reading id, name and image_url from each element by the names in @JSONField.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 明星列表接口
 */
@JSONType
@JsonModel
public class ApiTvPeopleResult {
    @JSONType
    public static class PeopleItem {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "image_url")
        public String imageUrl;
    }

    /**
     * Array under "data"; null when the key is absent.
     */
    @JSONField(name = "data")
    public PeopleItem[] people;
}
