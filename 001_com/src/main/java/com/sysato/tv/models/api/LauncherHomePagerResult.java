/*
 * Inherits HomePagerBaseResult's fields; its ResultCache sets value to 300, unlike the other
 * launcher results.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultCache;

@JSONType
@ResultCache(value = 300)
public class LauncherHomePagerResult extends HomePagerBaseResult {

}
