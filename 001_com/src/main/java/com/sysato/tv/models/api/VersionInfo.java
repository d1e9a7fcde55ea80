/*
 * Describes an available app version: name and code, what's-new text, a force-update flag,
 * download URL and an MD5 string. It is stored under ResultStorage with no value given.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultStorage;

@JSONType
@ResultStorage
public class VersionInfo {
    @JSONField(name = "version")
    public String version;

    /**
     * Starts at -1, so a response without "versioncode" can be told apart from any real code.
     */
    @JSONField(name = "versioncode")
    public int versionCode = -1;

    @JSONField(name = "whatisnew")
    public String whatIsNew;

    @JSONField(name = "forceupdate")
    public boolean forceUpdate;

    @JSONField(name = "downurl")
    public String downloadUrl;

    @JSONField(name = "md5")
    public String md5;
}
