/*
 * Picks out chat messages that carry a delayed-delivery marker, which the server attaches to
 * messages held while the user was offline. These are passed to IMChatService.receiveMsg on the
 * main thread, where they are saved and counted as unread. IMChatService's own listener drops the
 * same messages through isOfflineMsg, so a message with a body is handled by at most one of the
 * two listeners. One instance is shared, and each getInstance call replaces its context with the
 * application context.
 */
package com.midelia.android.prometheus.im.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midelia.android.prometheus.im.service.IMChatService;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 离线消息处理：用户离线时收到的消息由服务器在用户上线（发送上线状态）后补发，
 * 带有延迟投递标记（urn:xmpp:delay 或 jabber:x:delay）。这些消息记为未读。
 */
public class OfflineMsgManager {
	private static OfflineMsgManager offlineMsgManager;

	private Context context;
	/**
	 * Smack calls processPacket on a connection thread, while receiveMsg is meant for the main
	 * thread, so each message is posted to the main looper.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private PacketListener offlineListener = new PacketListener() {
		public void processPacket(Packet packet) {
			final Message message = (Message) packet;
			if (message.getBody() != null && isOfflineMsg(message)) {
				handler.post(new Runnable() {
					public void run() {
						IMChatService.receiveMsg(context, message);
					}
				});
			}
		}
	};

	public static synchronized OfflineMsgManager getInstance(Context context) {
		if (offlineMsgManager == null) {
			offlineMsgManager = new OfflineMsgManager();
		}
		// The application context is stored, so the long-lived singleton keeps no reference to the
		// calling activity.
		offlineMsgManager.context = context.getApplicationContext();
		return offlineMsgManager;
	}

	/**
	 * 在发送上线状态之前调用：在连接上接收服务器补发的离线消息。
	 * 断开连接会清除连接上的监听，所以每次（重新）登录都要调用。
	 */
	public void dealOfflineMsg(XMPPConnection connection) {
		// Removing first means repeated calls on the same connection leave exactly one
		// registration of the listener.
		connection.removePacketListener(offlineListener);
		connection.addPacketListener(offlineListener, new MessageTypeFilter(Message.Type.chat));
	}

	/**
	 * 是否为服务器补发的离线消息
	 */
	public static boolean isOfflineMsg(Message message) {
		return message.getExtension("delay", "urn:xmpp:delay") != null
				|| message.getExtension("x", "jabber:x:delay") != null;
	}
}
