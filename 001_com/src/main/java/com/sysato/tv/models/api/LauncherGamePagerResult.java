/*
 * Same tile layout as HomePagerBaseResult; unlike its launcher siblings, it carries no
 * ResultCache.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class LauncherGamePagerResult extends HomePagerBaseResult {

}
