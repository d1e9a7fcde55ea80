/*
 * Nests four fastjson types for live channels, epgs, current and next, none of which declares a
 * field, so binding JSON to them fills nothing.
 */
package com.sysato.tv.models.api.live;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLiveChannelsResult {

    @JSONType
    public static class DataLiveChannels {
        @JSONType
        public static class EpgsLiveChannels {

            @JSONType
            public static class CurrentLiveChannels {

            }

            @JSONType
            public static class NextLiveChannels {

            }
        }
    }
}
