package com.bravovio.web;

import android.os.Bundle;

public class WebResponse {

	public final int requestCode;
	public final Bundle extras;
	public final boolean hasMore;
	public final int totalCount;
	// The parsed result (null when the fetch failed and nothing was stored); data is the same.
	public final Object result;
	public final Object data;

	public WebResponse(int requestCode, Bundle extras, boolean hasMore, int totalCount, Object result) {
		this.requestCode = requestCode;
		this.extras = extras;
		this.hasMore = hasMore;
		this.totalCount = totalCount;
		this.result = result;
		this.data = result;
	}
}
