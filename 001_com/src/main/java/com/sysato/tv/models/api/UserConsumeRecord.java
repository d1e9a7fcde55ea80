/*
 * Maps a consumption record response: status, total count and a "data" list of entries. Each entry
 * holds a product name, price and creation time, all as strings.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;

@JSONType
public class UserConsumeRecord {

    @JSONField(name = "status")
    public String status;

    /**
     * Read separately from the "data" list; nothing here ties it to that list's length.
     */
    @JSONField(name = "total_count")
    public int totalCount;

    @JSONField(name = "data")
    public ArrayList<Data> data;

    @JSONType
    public static class Data {
        @JSONField(name = "product_name")
        public String productName;

        @JSONField(name = "price")
        public String price;

        @JSONField(name = "created_at")
        public String createdAt;
    }
}
