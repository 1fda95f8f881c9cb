/*
 * Receives chat messages as they arrive on the shared XMPP connection and stores every chat
 * message in a local SQLite table. Each received message is either shown on the open chat screen
 * or counted as unread and announced by a notification. Every time the service is started, it
 * moves its listener to the connection that XmppConnectionManager currently holds, and it posts
 * received packets onto the main thread, where receiveMsg runs. OfflineMsgManager feeds delayed
 * messages into the same receiveMsg. ChatActivity also uses saveMsg and getMsgs, for sent messages
 * and for display, and both methods open and close the database on every call.
 */
package com.midelia.android.prometheus.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.account.AcountBusiness;
import com.midelia.android.prometheus.im.ChatActivity;
import com.midelia.android.prometheus.im.manager.OfflineMsgManager;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 聊天消息服务：接收聊天消息并保存，供ChatActivity显示；
 * 聊天界面未打开时计未读数（eim_login_set 中的 unread_msgnum），通知账户界面并发出通知。
 */
public class IMChatService extends Service {
	/**
	 * A fixed id, so a newer message notification replaces the older one; ChatActivity cancels by
	 * this id when opened.
	 */
	public static final int NOTIFY_ID = 8;

	/**
	 * The connection the listener is attached to, kept so that the listener can be removed from it
	 * later.
	 */
	private XMPPConnection connection;
	private Handler handler;

	/** 在线收到的聊天消息；离线消息由OfflineMsgManager处理 */
	private PacketListener chatListener = new PacketListener() {
		public void processPacket(Packet packet) {
			final Message message = (Message) packet;
			if (message.getBody() != null && !OfflineMsgManager.isOfflineMsg(message)) {
				handler.post(new Runnable() {
					public void run() {
						receiveMsg(IMChatService.this, message);
					}
				});
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate on the main thread, so posted work runs on the main looper.
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 每次（重新）登录后启动：连接可能已换新，断开也会清除连接上的监听
		if (connection != null) {
			// The listener is taken off the old connection before it is attached to the current
			// one, so it is never registered twice.
			connection.removePacketListener(chatListener);
		}
		connection = XmppConnectionManager.getInstance().getConnection();
		if (connection != null) {
			connection.addPacketListener(chatListener, new MessageTypeFilter(Message.Type.chat));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			connection.removePacketListener(chatListener);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 保存收到的消息；正在与发送者聊天时直接显示，否则计入未读并通知。在主线程调用。
	 */
	public static void receiveMsg(Context context, Message message) {
		// The resource is stripped, so "a@host/Smack" becomes "a@host". Messages from any resource
		// of a contact share one conversation and match ChatActivity's to.
		String from = StringUtils.parseBareAddress(message.getFrom());
		// Saved before showMsg, so the refresh that showMsg triggers already includes this
		// message.
		saveMsg(context, from, message.getBody(), true);
		if (ChatActivity.showMsg(from)) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
		// The count is read, incremented and written back. For example, with two unread stored, it
		// becomes 3 and the title reads new_message + "(3)".
		int unread = preferences.getInt("unread_msgnum", 0) + 1;
		preferences.edit().putInt("unread_msgnum", unread).commit();
		AcountBusiness.UIHandler.sendEmptyMessage(8);

		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("to", from);
		// NEW_TASK is needed because the context may be a service or the application rather than
		// an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_UPDATE_CURRENT, the "to" extra is updated to the latest
		// sender, so tapping opens that conversation.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.new_message) + "(" + unread + ")")
				.setContentText(message.getBody())
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NOTIFY_ID, notification);
	}

	/** 一条聊天记录 */
	public static class Msg {
		public String content;
		public String time;
		public boolean incoming;
	}

	private static SQLiteDatabase openDb(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("eim_msg.db", Context.MODE_PRIVATE, null);
		// IF NOT EXISTS makes this harmless on every open after the first, which lets callers skip
		// a separate setup step.
		db.execSQL("CREATE TABLE IF NOT EXISTS im_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " jid TEXT, content TEXT, time TEXT, incoming INTEGER)");
		return db;
	}

	/**
	 * 保存一条聊天记录
	 * 
	 * @param jid
	 *            对方的JID（不带资源）
	 * @param incoming
	 *            true 收到的，false 发出的
	 */
	public static void saveMsg(Context context, String jid, String content, boolean incoming) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("content", content);
		// Time is kept only to the minute, so messages in the same minute have equal times;
		// getMsgs orders by _id.
		values.put("time", DateUtil.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm"));
		values.put("incoming", incoming ? 1 : 0);
		SQLiteDatabase db = openDb(context);
		db.insert("im_msg", null, values);
		db.close();
	}

	/**
	 * 与jid的全部聊天记录，按先后排列
	 */
	public static List<Msg> getMsgs(Context context, String jid) {
		List<Msg> msgs = new ArrayList<Msg>();
		SQLiteDatabase db = openDb(context);
		Cursor cursor = db.query("im_msg", new String[] { "content", "time", "incoming" },
				"jid=?", new String[] { jid }, null, null, "_id");
		while (cursor.moveToNext()) {
			Msg msg = new Msg();
			msg.content = cursor.getString(0);
			msg.time = cursor.getString(1);
			// Stored as 1 for received and 0 for sent.
			msg.incoming = cursor.getInt(2) == 1;
			msgs.add(msg);
		}
		cursor.close();
		db.close();
		return msgs;
	}
}
