/*
 * Maps a validation reply whose data object becomes Data, with int user_id and sysato_id plus
 * access and game token strings; validationData is null if data is absent.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiUserValidation extends RequestResult {
    @JSONType
    public static class Data {
        @JSONField(name = "user_id")
        public int userId;

        @JSONField(name = "sysato_id")
        public int sysatoId;

        @JSONField(name = "access_token")
        public String accessToken;

        @JSONField(name = "game_token")
        public String gameToken;
    }

    @JSONField(name = "data")
    public Data validationData;
}
