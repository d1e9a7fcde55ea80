/*
 * JSON model for one loop entry, mapping video_id and episode_id onto int fields for fastjson.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiChildrenLoopModel$LoopData {

	@JSONField(name = "video_id")
	public int videoId;

	@JSONField(name = "episode_id")
	public int episodeId;
}
