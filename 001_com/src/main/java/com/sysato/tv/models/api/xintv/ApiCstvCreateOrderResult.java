/*
 * Serializable fastjson-annotated type that declares no fields of its own.
 */
package com.sysato.tv.models.api.xintv;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;

@JSONType
public class ApiCstvCreateOrderResult implements Serializable {
    
}
