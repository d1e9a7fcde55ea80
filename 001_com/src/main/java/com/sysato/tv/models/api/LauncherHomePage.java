/*
 * A Fastjson model of a home page response. Its JSON "data" array becomes items, an array of
 * HomePageItem entries.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ApiModel;

@JSONType
@ApiModel
public class LauncherHomePage
{

    public LauncherHomePage()
    {
    }

    @JSONField(name = "data")
    public LauncherHomePage$HomePageItem items[];
}
