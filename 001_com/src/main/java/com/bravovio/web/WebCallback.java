package com.bravovio.web;

/**
 * Receives the result of WebRequests.fetchAsync on the main thread.
 */
public interface WebCallback {
	void onResponse(WebResponse response);
}
