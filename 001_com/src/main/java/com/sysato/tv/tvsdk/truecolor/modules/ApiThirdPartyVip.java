/*
 * Maps a third-party VIP reply: the data object becomes ThirdPartyVip, which holds an int id and
 * several expiry times kept as strings that stay empty when their keys are missing.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiThirdPartyVip {

    // 用户第三方会员信息
    @JSONType
    public static class ThirdPartyVip {
        @JSONField(name = "id")
        public int vipId = 0;

        @JSONField(name = "vip_expire_time")
        public String vipExpireTime = "";

        @JSONField(name = "cibn_expire_time")
        public String cibnExpireTime = "";

        @JSONField(name = "cstv_expire_time")
        public String cstvExpireTime = "";

        @JSONField(name = "ugirls_expire_time")
        public String ugirlsExpireTime = "";

        /**
         * Only tested for emptiness: empty means the regular price applies.
         */
        @JSONField(name = "url")
        public String url;
    }

    /**
     * Null when the reply has no data key, so check it before reading nested fields.
     */
    @JSONField(name = "data")
    public ThirdPartyVip thirdPartyVip;
}
