/*
 * A Fastjson-mapped home page entry in which each field takes the JSON key named in its JSONField
 * annotation, so "image_url" fills imageUrl.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class LauncherHomePage$HomePageItem
{

    @JSONField(name = "name")
    public String name;
    @JSONField(name = "url")
    public String url;
    @JSONField(name = "image_url")
    public String imageUrl;
    @JSONField(name = "type")
    public String type;

    public LauncherHomePage$HomePageItem()
    {
    }
}
