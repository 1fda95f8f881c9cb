/*
 * Stand-in for de.tavendo.autobahn.WebSocketException (Autobahn|Android, not served): thrown by
 * WebSocketConnection.connect when the address cannot be used.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
