/*
 * Carries out an HttpRequest as a full response, a streamed response, a file download or a raw
 * stream.
 */
package com.bravovio.web;

import java.io.File;
import java.io.InputStream;

public interface HttpClient2 {

	HttpResponse connect(HttpRequest request);

	HttpStreamResponse connectStream(HttpRequest request);

	boolean download(HttpRequest request, File file, File temporaryFile);

	InputStream openStream(HttpRequest request);
}
