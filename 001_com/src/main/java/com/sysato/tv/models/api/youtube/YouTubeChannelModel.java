package com.sysato.tv.models.api.youtube;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

/**
 * Reply of the YouTube channel index; only its status is read.
 */
@JSONType
@JsonModel
public class YouTubeChannelModel extends RequestResult {
}
