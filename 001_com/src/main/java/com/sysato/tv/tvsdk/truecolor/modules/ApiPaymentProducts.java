/*
 * Maps a product-list reply: a top-level status plus a data array, with each element deserialized
 * into a ProductItem. It declares its own status instead of extending RequestResult, so callers
 * must compare status themselves, and productItems is null when data is absent.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiPaymentProducts {
    /**
     * Prices stay strings exactly as received, while qxcoin and activity_qxcoin are ints. Keys
     * missing from an item leave the initializers shown, so support_card stays "0" and the other
     * strings stay empty.
     */
    @JSONType
    public static class ProductItem {
        @JSONField(name = "is_single")
        public boolean isSingle;

        @JSONField(name = "id")
        public int productId = 0;

        @JSONField(name = "name")
        public String name = "";

        @JSONField(name = "qxcoin")
        public int qxcoin = 0;

        @JSONField(name = "activity_qxcoin")
        public int activityQxcoin = 0;

        @JSONField(name = "product_name")
        public String productName = "";

        @JSONField(name = "price")
        public String price = "";

        @JSONField(name = "activity_price")
        public String activityPrice = "";

        @JSONField(name = "currency")
        public String currency = "";

        @JSONField(name = "need_vip")
        public String needVip = "";

        @JSONField(name = "support_card")
        public String supportCard = "0";

        @JSONField(name = "extra_data")
        public String extraData = "";
    }

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public ProductItem[] productItems;
}
