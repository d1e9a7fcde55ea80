package com.sysato.tv.models.api.zhanqi;

import com.bravovio.xml.annotation.XmlRoot;

/**
 * Mapped through the XmlRoot annotation, not through fastjson like the other models.
 */
@XmlRoot
public class ApiRoomPlayResult {
    
    @XmlRoot
    public static class Mp4 {
        
    }

}
