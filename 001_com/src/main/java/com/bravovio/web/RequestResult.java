/*
 * Base result that fastjson binds from the API's status/message reply. extras and requestCode stay
 * in memory only and are skipped both when reading and when writing JSON.
 */
package com.bravovio.web;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Base of the API results: {"status": "success", "message": ..., "data": ...}.
 */
public class RequestResult {

	@JSONField(name = "status")
	public String status;

	@JSONField(name = "message")
	public String message;

	@JSONField(serialize = false, deserialize = false)
	public transient Bundle extras;

	@JSONField(serialize = false, deserialize = false)
	public transient int requestCode;

	/**
	 * Comparison is case-sensitive, and a null status gives false.
	 */
	public boolean isSuccess() {
		return "success".equals(status);
	}
}
