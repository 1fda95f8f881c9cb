/*
 * Stands in for the push server behind SocketUrl (res/raw/prometheus), as httputil.WebSocket uses it:
 * on open it asks who is there ({"status":"0","type":"3"}), the client identifies ({"type":1,
 * "fromUser":mobile,"phoneType":…,"mac":…}); when the same mobile identifies from another device (other
 * mac), the earlier connection gets the forced logout {"status":"0","type":"2","date":…,"phoneType":…}
 * (the same device identifying again just replaces its old connection). Every 30 s an empty text frame
 * asks each identified client for a type 2 receipt; a client's type 3 says it leaves.
 * A connection to the path /admin (a person or a test, from any process) is sent the server's state
 * {"online":{mobile:{"phoneType","receipts"}},"logins":{mobile:count}}; its text "beat" sends the
 * empty frames at once.
 */
package stubserver;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer extends WebSocketServer {
	private static final String ADMIN = "/admin";

	/** Who a connection said it is. */
	private static class Identity {
		String mobile, phoneType, mac;
		int receipts;
	}

	private final Map<String, WebSocket> online = new HashMap<String, WebSocket>();
	private final Map<String, Integer> logins = new HashMap<String, Integer>();

	public PushServer(InetSocketAddress address) {
		super(address);
		setReuseAddr(true);
	}

	@Override
	public void onStart() {
		ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "push-heartbeat");
			t.setDaemon(true);
			return t;
		});
		heartbeat.scheduleAtFixedRate(this::beat, 30, 30, TimeUnit.SECONDS);
		System.out.println("push server on " + getAddress());
	}

	@Override
	public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
		if (ADMIN.equals(conn.getResourceDescriptor())) {
			conn.send(state().toString());
		} else {
			conn.send("{\"status\":\"0\",\"type\":\"3\"}");
		}
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		if (ADMIN.equals(conn.getResourceDescriptor())) {
			if ("beat".equals(message))
				beat();
			return;
		}
		JSONObject msg;
		try {
			msg = new JSONObject(message);
		} catch (JSONException e) {
			System.out.println("push: not JSON: " + message);
			return;
		}
		String mobile = msg.optString("fromUser");
		int type = msg.optInt("type");
		if (type == 1) {
			Identity me = new Identity();
			me.mobile = mobile;
			me.phoneType = msg.optString("phoneType");
			me.mac = msg.optString("mac");
			conn.setAttachment(me);
			logins.put(mobile, logins.containsKey(mobile) ? logins.get(mobile) + 1 : 1);
			WebSocket earlier = online.put(mobile, conn);
			if (earlier != null && earlier != conn && earlier.isOpen()) {
				Identity before = earlier.getAttachment();
				if (before.mac.equals(me.mac)) {
					earlier.close(1000, "replaced");
				} else {
					try {
						JSONObject out = new JSONObject();
						out.put("status", "0");
						out.put("type", "2");
						out.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
						out.put("phoneType", me.phoneType);
						earlier.send(out.toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			System.out.println("push: " + mobile + " identified, phone type " + me.phoneType);
		} else if (type == 2) {
			Identity me = conn.getAttachment();
			if (me != null)
				me.receipts++;
		} else if (type == 3) {
			online.remove(mobile, conn);
			conn.close(1000, "left");
			System.out.println("push: " + mobile + " left");
		}
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Identity me = conn.getAttachment();
		if (me != null)
			online.remove(me.mobile, conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	/** Sends every identified connection an empty frame, which the client answers with a type 2 receipt. */
	private synchronized void beat() {
		List<WebSocket> all = new ArrayList<WebSocket>(online.values());
		for (WebSocket conn : all) {
			if (conn.isOpen())
				conn.send("");
		}
	}

	private JSONObject state() {
		try {
			JSONObject who = new JSONObject();
			for (Map.Entry<String, WebSocket> e : online.entrySet()) {
				Identity me = e.getValue().getAttachment();
				who.put(e.getKey(), new JSONObject().put("phoneType", me.phoneType).put("receipts", me.receipts));
			}
			return new JSONObject().put("online", who).put("logins", new JSONObject(logins));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
