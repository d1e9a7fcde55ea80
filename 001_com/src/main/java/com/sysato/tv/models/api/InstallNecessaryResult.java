/*
 * Maps a response made of a status string and a "data" list of app entries. Each entry gives an
 * id, package name, version, display name, score and icon image.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

@JSONType
public class InstallNecessaryResult {
    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public List<AppInfo> data;

    @JSONType
    public static class AppInfo {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "package_name")
        public String packageName;

        @JSONField(name = "version")
        public String version;

        @JSONField(name = "name")
        public String name;

        /**
         * Score is a float here, while AppDetailResult keeps it as a String.
         */
        @JSONField(name = "score")
        public float score;

        @JSONField(name = "icon_image")
        public String iconImage;
    }
}
