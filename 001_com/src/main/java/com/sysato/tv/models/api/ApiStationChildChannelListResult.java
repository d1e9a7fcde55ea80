/*
 * Maps a paged list of child channels, each with an id, a title and an image URL, plus the total
 * item count.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;
import com.bravovio.web.annotation.PagedList;
import com.bravovio.web.annotation.PagedListData;
import com.bravovio.web.annotation.PagedListTotal;

/**
 * 电视台子频道列表
 */
@JSONType
@JsonModel
@PagedList
public class ApiStationChildChannelListResult extends RequestResult {

    @JSONType
    public static class ChildrenAllItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "image_url")
        public String imageUrl;
    }

    /**
     * Tagged PagedListTotal, while items carries PagedListData, marking the count and the page
     * entries for the paged-list annotations.
     */
    @JSONField(name = "total_count")
    @PagedListTotal
    public int total_count;

    @JSONField(name = "data")
    @PagedListData
    public ChildrenAllItem[] items;
}
