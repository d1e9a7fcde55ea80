/*
 * Holds one HTTP reply: the status code, the body as either text or raw bytes depending on which
 * constructor built it, and the headers. isSuccess accepts any code from 200 to 299.
 */
package com.bravovio.web;

public class HttpResponse {

	public int code;
	public String content;
	public byte[] rawData;
	// Pairs: name, value, name, value, ...
	public String[] headers;

	public HttpResponse(int code, String content, String[] headers) {
		this.code = code;
		this.content = content;
		this.headers = headers;
	}

	public HttpResponse(int code, byte[] rawData, String[] headers) {
		this.code = code;
		this.rawData = rawData;
		this.headers = headers;
	}

	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}

	public String[] getHeaders() {
		return headers;
	}
}
