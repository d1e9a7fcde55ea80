/*
 * Stand-in for the app's web servers (the *.example API hosts): part of the local test server.
 * A Handler answers the paths of one area. Register it with one line in StandInServer.HANDLERS.
 */
package standin.server;

public interface Handler {

	/** The reply to this request, or null when the path is not this handler's. */
	Reply handle(Request request, Catalogue catalogue);
}
