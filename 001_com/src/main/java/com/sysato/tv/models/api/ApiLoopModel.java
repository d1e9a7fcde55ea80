package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * 轮播数据结果
 */
@JSONType
public class ApiLoopModel extends RequestResult {

    public ApiLoopModel() {

    }

    /**
     * One program of the loop: a catalogue video played from the given episode.
     */
    @JSONType
    public static class LoopData {

        @JSONField(name = "video_id")
        public int videoId;

        @JSONField(name = "episode_id")
        public int episodeId;

        @JSONField(name = "title")
        public String title;
    }

    @JSONField(name = "data")
    public LoopData[] loops;
}
