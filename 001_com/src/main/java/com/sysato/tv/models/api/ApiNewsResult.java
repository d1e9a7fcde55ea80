package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 新闻
 */
@JsonModel
@JSONType
public class ApiNewsResult extends HomePagerBaseResult{


}
