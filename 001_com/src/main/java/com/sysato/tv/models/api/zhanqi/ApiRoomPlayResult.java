package com.sysato.tv.models.api.zhanqi;

import com.bravovio.xml.annotation.XmlElement;
import com.bravovio.xml.annotation.XmlRoot;

/**
 * Mapped through the XmlRoot annotation, not through fastjson like the other models.
 */
@XmlRoot
public class ApiRoomPlayResult {

    @XmlElement(path = "data")
    public Mp4 data;

    @XmlRoot
    public static class Mp4 {

        /**
         * The site script that resolves to the room's stream url.
         */
        @XmlElement(path = "script")
        public String script;
    }

}
