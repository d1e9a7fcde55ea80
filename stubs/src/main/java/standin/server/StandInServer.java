/*
 * Stand-in for the app's web servers (the *.example API hosts): a small HTTP server on this
 * machine answering from catalogue.json. The app reaches it when the system property
 * sysato.api_address (or DnsCache.setOverride) names its address: every request is then sent
 * here with its own host in the request line, as through a proxy. https (CONNECT) is refused,
 * so the app falls back to http.
 *
 * Run: java standin.server.StandInServer [port]   (0 or none: a free port; prints the address)
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	/**
	 * The handlers, asked in this order. Each area adds its own with one line; the catalogue, whose
	 * image and media paths take any name, stays last so the others' own paths come first.
	 */
	private static final Handler[] HANDLERS = {
			new AccountHandler(),
			new AdsHandler(),
			new LiveChannelsHandler(),
			new ShortVideosHandler(),
			new LiveRoomAdLoopHandler(),
			new CatalogueHandler(),
	};

	private final HttpServer server;
	private final ExecutorService executor;
	private final Catalogue catalogue;
	private final String address;

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		address = "127.0.0.1:" + server.getAddress().getPort();
		catalogue = new Catalogue("http://" + address);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::serve);
	}

	/** Starts a server on 127.0.0.1 and port (0: a free one). */
	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer(port);
		s.server.start();
		return s;
	}

	/** "127.0.0.1:port", the value for sysato.api_address. */
	public String address() {
		return address;
	}

	public String baseUrl() {
		return "http://" + address;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Reply reply = Reply.notFound();
			if (!"CONNECT".equalsIgnoreCase(exchange.getRequestMethod())) {
				Request request = readRequest(exchange);
				for (Handler handler : HANDLERS) {
					Reply r = handler.handle(request, catalogue);
					if (r != null) {
						reply = r;
						break;
					}
				}
			}
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private Request readRequest(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') > 0) {
				host = host.substring(0, host.indexOf(':'));
			}
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		return new Request(exchange.getRequestMethod(), host, uri.getPath(), uri.getRawQuery(),
				exchange.getRequestHeaders(), exchange.getRequestHeaders().getFirst("Content-Type"),
				body.toByteArray(), baseUrl());
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.address());
	}
}
