/*
 * Holds an HTTP reply whose body is still an open stream, with its status code and declared
 * length. isSuccess accepts codes 200 to 299.
 */
package com.bravovio.web;

import java.io.InputStream;

public class HttpStreamResponse {

	public int code;
	public long contentLength;
	public InputStream stream;

	public HttpStreamResponse(int code, long contentLength, InputStream stream) {
		this.code = code;
		this.contentLength = contentLength;
		this.stream = stream;
	}

	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}
}
