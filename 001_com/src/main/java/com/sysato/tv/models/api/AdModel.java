package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

/**
 * 广告数据
 */

@JsonModel
@JSONType
public class AdModel extends RequestResult {
}
