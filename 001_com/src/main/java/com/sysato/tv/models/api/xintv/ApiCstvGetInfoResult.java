/*
 * Serializable fastjson type holding two nested types, ChannelWeb and Setup; none of the three
 * declares any fields.
 */
package com.sysato.tv.models.api.xintv;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;

@JSONType
public class ApiCstvGetInfoResult implements Serializable {

    @JSONType
    public static class ChannelWeb {
        
    }
    
    @JSONType
    public static class Setup {
        
    }
}
