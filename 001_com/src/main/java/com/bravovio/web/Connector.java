/*
 * Declares the HTTP operations a backend must offer, plus default connect and read timeouts in
 * milliseconds.
 */
package com.bravovio.web;

import java.io.File;
import java.io.InputStream;

public interface Connector
{
	static final int CONNECT_TIMEOUT = 5 * 1000;
	static final int HTTP_TIMEOUT = 20 * 1000;

	HttpResponse connect(HttpRequest req);

	boolean download(HttpRequest req, File file, File tempFile);

	InputStream getConnectStream(HttpRequest req);

}
