/*
 * Request result whose JSON data array fastjson parses into loop entries.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiChildrenLoopModel extends RequestResult {

	@JSONField(name = "data")
	public ApiChildrenLoopModel$LoopData[] loopData;

}
