package com.bravovio.web;

import android.os.Bundle;

/**
 * Posted to EventBus subscribers when a request gives no result. requestId, callbackId and type
 * are the same value as code.
 */
public class RequestError {

	public final int code;
	public final int requestId;
	public final int callbackId;
	public final int type;
	public final Bundle extras;

	public RequestError(int code, Bundle extras) {
		this.code = code;
		this.requestId = code;
		this.callbackId = code;
		this.type = code;
		this.extras = extras;
	}
}
