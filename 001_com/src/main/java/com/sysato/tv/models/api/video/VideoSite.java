/*
 * Binds a list of video sites under "data"; each Site has a logo, name, script, site string and
 * web address, plus a type string, an integer pt value kept as playType, and an integer
 * downloadable flag read through isDownloadable.
 */
package com.sysato.tv.models.api.video;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.io.Serializable;

@JSONType
public class VideoSite extends RequestResult implements Serializable {
    @JSONField(name = "data")
    public Site[] sites;

    @JSONType
    public static class Site implements Serializable {

        @JSONField(name = "logo")
        public String logo;

        @JSONField(name = "name")
        public String name;

        @JSONField(name = "script")
        public String script;

        @JSONField(name = "downloadable")
        public int downloadFlag;

        @JSONField(name = "site")
        public String site;

        /**
         * playType starts at 1, and webAddress and type start as non-null strings, so they keep
         * those values when the keys are absent.
         */
        @JSONField(name = "pt")
        public int playType = 1;

        @JSONField(name = "web_address")
        public String webAddress = "";

        @JSONField(name = "type")
        public String type = "";

        /**
         * Treats any positive flag as downloadable, so 1 or 2 give true while 0 and negatives give
         * false.
         */
        public boolean isDownloadable() {
            return this.downloadFlag > 0;
        }
    }
}
