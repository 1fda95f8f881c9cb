/*
 * Stand-in for de.tavendo.autobahn.WebSocketConnection (Autobahn|Android, not served): the members
 * httputil.WebSocket calls, handing on to Java-WebSocket's client. As in Autobahn, connect returns at
 * once, the handler's callbacks run on the main thread, and a text sent while not open is dropped.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {
	private static final String TAG = "WebSocketConnection";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (Exception e) {
			throw new WebSocketException("invalid WebSockets URI: " + wsUri, e);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
			throw new WebSocketException("unsupported scheme for WebSockets URI: " + wsUri, null);
		}
		client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mainHandler.post(new Runnable() {
					public void run() {
						handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				mainHandler.post(new Runnable() {
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				mainHandler.post(new Runnable() {
					public void run() {
						// Java-WebSocket's own close codes are passed on unchanged, while Autobahn
						// reports its own small CLOSE_ constants.
						handler.onClose(code, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				Log.w(TAG, "WebSocket error", ex);
			}
		};
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void sendTextMessage(String payload) {
		if (isConnected()) {
			client.send(payload);
		} else {
			Log.w(TAG, "not connected, message dropped");
		}
	}
}
