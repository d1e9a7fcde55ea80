/*
 * Extends RequestResult without adding a data field, and its nested MovieStatus type is also
 * empty.
 */
package com.sysato.tv.models.api.unlock;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiMovieResult extends RequestResult {

    @JSONType
    public static class MovieStatus {
    }

}
