/*
 * Maps a "data" array of web lines, each made of a name and an array of rule strings. The class
 * carries ResultStorage with a value of 60.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultStorage;

@JSONType
@ResultStorage(value = 60)
public class ApiWebLinesConf {
    @JSONField(name = "data")
    public WebLine[] webLines;

    @JSONType
    public static class WebLine {
        @JSONField(name = "name")
        public String lineName;

        @JSONField(name = "rules")
        public String[] rules;
    }
}
