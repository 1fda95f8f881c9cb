/*
 * Stand-in for de.tavendo.autobahn.WebSocketHandler (Autobahn|Android, not served): the callbacks
 * httputil.WebSocket overrides. WebSocketConnection calls them on the main thread.
 */
package de.tavendo.autobahn;

public abstract class WebSocketHandler {

	public abstract void onOpen();

	public abstract void onTextMessage(String payload);

	public abstract void onClose(int code, String reason);
}
