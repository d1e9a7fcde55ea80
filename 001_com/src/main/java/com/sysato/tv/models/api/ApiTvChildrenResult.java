package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 子频道
 */

@JSONType
@JsonModel
public class ApiTvChildrenResult extends HomePagerBaseResult {
}
