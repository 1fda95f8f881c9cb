/*
 * Tests the customer's chat over XMPP against a stub chat server on localhost port 5222. A second
 * Smack client logs in as the manager to write to and read from the customer. The tests cover the
 * account screen's unread badge, the message list in ChatActivity, ReConnectService's reaction to
 * connectivity broadcasts, the unread counter kept under "unread_msgnum" in the "eim_login_set"
 * preferences, and LoginTask's result codes. The XmppConnectionManager singleton is disconnected
 * before and after every test so that no connection carries over between tests.
 */
package com.midelia.android.prometheus.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.model.LoginConfig;
import com.midelia.android.prometheus.im.service.IMChatService;
import com.midelia.android.prometheus.im.service.ReConnectService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The manager's own connection stays null unless a test calls managerLogsIn.
	 */
	private XMPPConnection manager;
	/**
	 * Only the reconnect tests create this service, so tearDown destroys it only when it is set.
	 */
	private ServiceController<ReConnectService> reconnect;

	@Before
	public void setUp() {
		StubServers.ensureStarted();
		XmppConnectionManager.getInstance().disconnect();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		XmppConnectionManager.getInstance().disconnect();
		if (manager != null) {
			manager.disconnect();
		}
		if (reconnect != null) {
			reconnect.destroy();
		}
	}

	/** the manager writes before and after the login, the badge counts 2, the chat shows both and the answer reaches him. */
	@Test
	public void customerChatsWithTheManager() throws Exception {
		managerLogsIn();
		// The collector is created before any chat is exchanged, so the customer's answer is
		// caught even if it arrives before nextResult is called.
		PacketCollector inbox = manager.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// This message is sent while the customer is still offline; the badge count of 1 below
		// comes from it.
		send("您好，我是您的经纪人赵强");

		final Activity account = AppStart.openTab(AppStart.launch(), "account");
		AppStart.logIn(account, "13800000002", "123456");
		waitFor(() -> shadowOf(app).peekNextStartedService() != null && account.findViewById(R.id.imview) != null);
		// the host runs the chat service the app started
		List<String> started = new ArrayList<String>();
		// The queue of started services is drained so the check sees every service the login
		// started, in any order.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			started.add(service.getComponent().getClassName());
		}
		assertTrue(started.contains(IMChatService.class.getName()));
		// Robolectric records service starts but does not run them, so the chat service is created
		// and started here as the host would do it.
		Robolectric.buildService(IMChatService.class).create().startCommand(0, 1);
		final TextView badge = (TextView) account.findViewById(R.id.newmsgmount);
		waitFor(() -> badge.isShown() && "1".equals(badge.getText().toString()));
		send("新产品月息通已开放申请");
		waitFor(() -> "2".equals(badge.getText().toString()));

		account.findViewById(R.id.imview).performClick();
		Intent intent = shadowOf(account).getNextStartedActivity();
		assertEquals("zhaoqiang@localhost", intent.getStringExtra("to"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("您好，我是您的经纪人赵强", content(list, 0));
		assertEquals("新产品月息通已开放申请", content(list, 1));
		// Opening the chat clears the badge.
		assertFalse(badge.isShown());

		((EditText) chat.findViewById(R.id.chat_content)).setText("好的，谢谢");
		chat.findViewById(R.id.chat_sendbtn).performClick();
		// nextResult waits up to 5000 ms for the answer.
		Message answer = (Message) inbox.nextResult(5000);
		assertEquals("好的，谢谢", answer.getBody());
		// The sender is the customer's full address, which carries a resource after the bare JID,
		// so only the prefix is compared.
		assertTrue(answer.getFrom().startsWith("13800000002@localhost"));
		// The sent answer is added to the list next to the two received messages.
		assertEquals(3, list.getAdapter().getCount());
	}

	/** Connectivity lost: the chat goes offline; back: ReConnectService logs in again and what the manager wrote meanwhile is unread. */
	@Test
	public void reconnectsWhenTheNetworkComesBack() throws Exception {
		// The stored status "1" with the mobile and stored password is what ChatUtils.loginIM
		// reads to log in.
		Account.saveLoginStatus(app, "1", "13800000002", "e10adc3949ba59abbe56e057f20f883e");
		ChatUtils.loginIM(app);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// The service is created after the first login, so its connectivity handling is active for
		// the broadcasts that follow.
		reconnect = Robolectric.buildService(ReConnectService.class).create();
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		assertTrue(connection.isAuthenticated());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the outage.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the following broadcast look like a loss of connectivity.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(connection.isConnected());

		// The manager writes while the customer is offline; the wait for an unread count of 1
		// shows the message was delivered after the reconnect.
		managerLogsIn();
		send("您的合同已寄出");
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> unread() == 1);
		// The connection object read before the outage is authenticated again.
		assertTrue(connection.isAuthenticated());
	}

	/** The server down while the network is up: the reconnect gives up, and the next broadcast connects again. */
	@Test
	public void failedReconnectLeavesTheNextBroadcastToRetry() throws Exception {
		Account.saveLoginStatus(app, "1", "13800000002", "e10adc3949ba59abbe56e057f20f883e");
		reconnect = Robolectric.buildService(ReConnectService.class).create();
		// A free port is taken and then released, so nothing listens on it and the first reconnect
		// fails.
		ServerSocket free = new ServerSocket(0);
		free.close();
		reconnectTo(free.getLocalPort());
		// The earlier failure did not block a retry, so the next broadcast, aimed at the live
		// server on 5222, succeeds.
		assertTrue(reconnectTo(5222).isAuthenticated());
	}

	/** Stored password refused on reconnect: the chat stays offline and its service is not started. */
	@Test
	public void reconnectWithARefusedPasswordStaysOffline() throws Exception {
		Account.saveLoginStatus(app, "1", "13800000002", "wrongpassword");
		reconnect = Robolectric.buildService(ReConnectService.class).create();
		assertFalse(reconnectTo(5222).isConnected());
		// A refused login starts no service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** the chat server at localhost:port, the network up; waits until ReConnectService's attempt ends */
	private XMPPConnection reconnectTo(int port) throws Exception {
		LoginConfig config = new LoginConfig();
		config.setXmppHost("localhost");
		config.setXmppPort(port);
		// init swaps the manager's configuration, so the next connection attempt goes to this host
		// and port.
		XmppConnectionManager.getInstance().init(config);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// The flag is a private static of the service, so it is read through reflection; the wait
		// lasts until the attempt has ended.
		waitFor(() -> !(Boolean) ReflectionHelpers.getStaticField(ReConnectService.class, "xmppconnecting"));
		return XmppConnectionManager.getInstance().getConnection();
	}

	/** Unread messages count only while the chat is not showing; showing it clears the count and the notification. */
	@Test
	public void unreadCountsOnlyWhileTheChatIsClosed() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The counter is set to 2 first, so reading 0 after setup shows that showing the chat
		// resets it.
		app.getSharedPreferences("eim_login_set", 0).edit().putInt("unread_msgnum", 2).commit();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("to", "wangli@localhost")).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.chat_list);
		assertEquals(0, unread());

		// While the chat is resumed, an incoming message goes straight into the list and is not
		// counted.
		IMChatService.receiveMsg(app, message("在吗？"));
		assertEquals(0, unread());
		assertEquals(1, list.getAdapter().getCount());

		// After the pause the chat is no longer showing, so the next message is counted and
		// notified.
		controller.pause();
		IMChatService.receiveMsg(app, message("看到请回复"));
		assertEquals(1, unread());
		assertEquals(1, shadowOf(nm).size());

		controller.resume();
		assertEquals(0, unread());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(2, list.getAdapter().getCount());
		// The remaining lifecycle steps run so the activity ends properly within this test.
		controller.pause().stop().destroy();
	}

	/** LoginTask: a refused password is code 3, an unreachable server code 4, each with its toast. */
	@Test
	public void loginTaskTellsRefusedPasswordFromServerDown() throws Exception {
		// Code 3 means the server refused the password.
		assertEquals(3, login(5222, "wrongpassword"));
		assertEquals(app.getString(R.string.message_invalid_username_password), ShadowToast.getTextOfLatestToast());
		assertFalse(XmppConnectionManager.getInstance().getConnection().isConnected());

		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Code 4 means the connection was refused, because nothing listens on the released port.
		assertEquals(4, login(port, "e10adc3949ba59abbe56e057f20f883e"));
		assertEquals(app.getString(R.string.message_server_unavailable), ShadowToast.getTextOfLatestToast());
	}

	private int login(int port, String password) throws Exception {
		LoginConfig config = new LoginConfig();
		config.setXmppHost("localhost");
		config.setXmppPort(port);
		config.setUsername("13800000001");
		config.setPassword(password);
		XmppConnectionManager.getInstance().init(config);
		LoginTask task = new LoginTask(app, config);
		task.execute();
		// get blocks for up to 20 seconds until the task's background work returns its code.
		int code = task.get(20, TimeUnit.SECONDS);
		// Idling runs what the task posted to the main looper, so the toast is in place before the
		// caller reads it.
		idle();
		return code;
	}

	/** the manager of 13800000002, a second Smack client */
	private void managerLogsIn() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		// TLS is turned off for the stub server.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		manager = new XMPPConnection(config);
		manager.connect();
		manager.login("zhaoqiang", "zhaoqiang2013");
	}

	private void send(String body) {
		// Messages go to the customer's bare address as chat messages, which is the type the
		// customer-side collector filters on.
		Message message = new Message("13800000002@localhost", Message.Type.chat);
		message.setBody(body);
		manager.sendPacket(message);
	}

	private static Message message(String body) {
		Message message = new Message("13800000001@localhost", Message.Type.chat);
		// The sender carries a resource, while the chat was opened for the bare
		// "wangli@localhost".
		message.setFrom("wangli@localhost/phone");
		message.setBody(body);
		return message;
	}

	private int unread() {
		// The default of -1 tells a missing counter apart from a counter of 0.
		return app.getSharedPreferences("eim_login_set", 0).getInt("unread_msgnum", -1);
	}

	private static String content(ListView list, int i) {
		// Passing null as the convertView makes the adapter build a fresh row for position i.
		View item = list.getAdapter().getView(i, null, list);
		return ((TextView) item.findViewById(R.id.tv_chatcontent)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// counted in sleeps: Robolectric's sandbox fakes the clock
		for (int i = 0; !condition.call(); i++) {
			// With 750 tries of 20 ms sleeps, the wait gives up after about 15 seconds.
			assertTrue("timed out", i < 750);
			Thread.sleep(20);
			idle();
		}
	}
}
