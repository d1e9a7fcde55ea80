/*
 * fastjson type holding a nested LiveHomePageItem type; neither declares fields.
 */
package com.sysato.tv.models.api.zhanqi;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiHomePageLiveResult {
    
    @JSONType
    public static class LiveHomePageItem {
        
    }
}
