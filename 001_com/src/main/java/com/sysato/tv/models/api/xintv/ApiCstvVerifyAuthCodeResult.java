/*
 * Serializable type marked for fastjson and JsonModel that declares no fields of its own.
 */
package com.sysato.tv.models.api.xintv;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

import java.io.Serializable;

@JSONType
@JsonModel
public class ApiCstvVerifyAuthCodeResult implements Serializable {
    
}
