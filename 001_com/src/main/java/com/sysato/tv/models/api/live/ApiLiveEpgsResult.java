/*
 * Holds a nested DataLiveEpgs type for one program-guide entry, with a name, a date string and
 * integer start, end and duration values; the outer class has no field of its own.
 */
package com.sysato.tv.models.api.live;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLiveEpgsResult {

    @JSONType
    public static class DataLiveEpgs {
        @JSONField(name = "epg_name")
        public String epgName;

        @JSONField(name = "date")
        public String date;

        @JSONField(name = "start_time")
        public int startTime;

        @JSONField(name = "end_time")
        public int endTime;

        @JSONField(name = "duration")
        public int duration;

        @Override
        public String toString() {
            // Labels each value with its JSON key rather than its field name, so a log line reads
            // like the server payload.
            return "DataLiveEpgs{" +
                    "epg_name='" + epgName + '\'' +
                    ", date='" + date + '\'' +
                    ", start_time=" + startTime +
                    ", end_time=" + endTime +
                    ", duration=" + duration +
                    '}';
        }
    }
}
