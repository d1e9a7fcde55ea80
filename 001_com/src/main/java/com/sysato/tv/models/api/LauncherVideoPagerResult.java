/*
 * Inherits every HomePagerBaseResult field and adds ResultCache with no value given.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultCache;

@JSONType
@ResultCache
public class LauncherVideoPagerResult extends HomePagerBaseResult {

}
