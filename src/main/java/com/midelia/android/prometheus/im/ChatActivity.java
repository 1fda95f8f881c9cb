/*
 * Shows and sends the chat with one contact, whose JID arrives in the "to" extra. IMChatService
 * keeps the messages in a database. refresh reloads the whole conversation from there after each
 * send, and again whenever IMChatService passes a new message through showMsg. The static showing
 * field points at the chat screen that is in the foreground between onResume and onPause; this is
 * how messages for the open contact skip the unread count and the notification. Opening the screen
 * also zeroes the unread count, hides the account screen's badge and cancels the message
 * notification.
 */
package com.midelia.android.prometheus.im;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.account.AcountBusiness;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.service.IMChatService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 与经纪人聊天：extra "to" 为对方JID。打开即清除未读数。
 */
public class ChatActivity extends Activity {
	/** 正在显示的聊天界面 */
	private static ChatActivity showing;

	private String to;
	private ListView chatList;
	private EditText contentEdt;
	/**
	 * refresh replaces this list with a new one. The adapter reads the field on every call, so
	 * after notifyDataSetChanged it sees the new list.
	 */
	private List<IMChatService.Msg> msgs = new ArrayList<IMChatService.Msg>();
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.chat);
		to = getIntent().getStringExtra("to");
		// After finish in onCreate, the system goes straight to onDestroy, so onResume's refresh
		// never runs on the views that stay unset here.
		if (to == null) {
			Toast.makeText(this, "未找到您的经纪人", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.to_chat_name)).setText(StringUtils.parseName(to));
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		chatList = (ListView) findViewById(R.id.chat_list);
		adapter = new ChatAdapter();
		chatList.setAdapter(adapter);
		contentEdt = (EditText) findViewById(R.id.chat_content);
		Button sendBtn = (Button) findViewById(R.id.chat_sendbtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, so a blank entry reaches sendMsg as an empty string and is
				// ignored there.
				sendMsg(contentEdt.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before refresh, so a message that arrives while the screen is in the foreground goes
		// to showMsg instead of the unread counter.
		showing = this;
		refresh();
		// 已读：清除未读数、账户界面的提示和通知
		getSharedPreferences("eim_login_set", MODE_PRIVATE).edit().putInt("unread_msgnum", 0).commit();
		AcountBusiness.newmsgnum = 0;
		if (AcountBusiness.newmsgmount != null) {
			AcountBusiness.newmsgmount.setVisibility(View.GONE);
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(IMChatService.NOTIFY_ID);
	}

	@Override
	protected void onPause() {
		// The field is checked first so that pausing one chat screen does not clear the pointer
		// set by another instance that has already resumed.
		if (showing == this) {
			showing = null;
		}
		super.onPause();
	}

	/**
	 * 正在与from聊天时显示其新消息
	 * 
	 * @return 是否已显示
	 */
	public static boolean showMsg(String from) {
		// receiveMsg passes the bare address, so this matches only when the screen's to is the
		// same bare JID.
		if (showing != null && showing.to.equals(from)) {
			showing.refresh();
			return true;
		}
		return false;
	}

	private void sendMsg(String content) {
		if (content.length() == 0) {
			return;
		}
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// When the connection is missing or not logged in, nothing is sent or saved, and the typed
		// text stays in the box for a retry.
		if (connection == null || !connection.isAuthenticated()) {
			Toast.makeText(this, "正在连接中，请稍后重试！", Toast.LENGTH_LONG).show();
			return;
		}
		Message message = new Message(to, Message.Type.chat);
		message.setBody(content);
		connection.sendPacket(message);
		// The message is stored as outgoing only after sendPacket has returned, then the box is
		// cleared and the list reloaded.
		IMChatService.saveMsg(this, to, content, false);
		contentEdt.setText("");
		refresh();
	}

	private void refresh() {
		msgs = IMChatService.getMsgs(this, to);
		adapter.notifyDataSetChanged();
		chatList.setSelection(msgs.size() - 1);
	}

	class ChatAdapter extends BaseAdapter {

		public int getCount() {
			return msgs.size();
		}

		public Object getItem(int position) {
			return msgs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled rows apart: a left layout is reused only for incoming
			// messages and a right one only for outgoing. getView depends on this when it reuses
			// convertView without inflating again.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return msgs.get(position).incoming ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			IMChatService.Msg msg = msgs.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						msg.incoming ? R.layout.chatting_item_msg_text_left
								: R.layout.chatting_item_msg_text_right, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(msg.time);
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(msg.content);
			return convertView;
		}
	}
}
