/*
 * Keeps the shared XMPP connection alive across network changes by listening for connectivity, a
 * custom reconnect action and storage mount/eject broadcasts while the service exists. When the
 * network is available and the connection is down, one background thread disconnects, rebuilds the
 * connection from the configured URL if host or port is missing, connects, logs in with stored
 * credentials, handles offline messages, announces availability and starts IMChatService. The
 * static xmppconnecting flag is the shared guard that stops a second reconnect thread from
 * starting while one is running. Otherwise the online state is stored in a preference and
 * broadcast. Storage ejection drops the connection and finishes the chat activity if it is on top.
 */
package com.midelia.android.prometheus.im.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.im.ChatUtils;
import com.midelia.android.prometheus.im.manager.OfflineMsgManager;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.model.LoginConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Service that reconnects the XMPP connection when the network comes back.
 */
public class ReConnectService extends Service {

    private static final String TAG = "ReConnectService";
    /**
     * Set to the service itself in onCreate; the reconnect thread uses it to read preferences and
     * start IMChatService.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;
    /**
     * Whether this service has been started
     */
    public static boolean started = false;

    /**
     * Whether an XMPP reconnect is in progress
     */
    private static boolean xmppconnecting = false;
    private boolean reconnecting = false;
    /**
     * Holds the action of the latest broadcast, overwritten on each onReceive.
     */
    private String action;
    private int reconnecttimes = 0;

    /**
     * Receiver for network, reconnect and SD card broadcasts
     */
    BroadcastReceiver reConnectionBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // Fetched before branching; this instance is the one handed to the reconnect thread.
            final XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
            // Mounted storage is grouped with connectivity, so remounting also triggers a
            // reconnect attempt.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                    "action.prometheus.xmpp.reconnect".equals(action) ||
                    Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                //check to see if we have Internet connectivity
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();

                // With Wi-Fi and mobile data both off, getActiveNetworkInfo returns null, so this
                // falls to the else branch: offline is stored, the connection is dropped and a
                // long toast is shown.
                if (info != null && info.isAvailable()) {
                    if (!connection.isConnected()) {
                        // only one reconnect thread at a time
                        if (!xmppconnecting) {
                            // Set on the receiving thread before the worker starts, so a broadcast
                            // arriving meanwhile sees true and skips.
                            xmppconnecting = true;

                            new Thread(new Runnable() {
                                public void run() {
                                    reConnect(connection);
                                }
                            }).start();
                        }
                    } else {
                        // Already connected: only reports success, with no reconnect.
                        sendInentAndPre(true);
                    }
                } else {
                    sendInentAndPre(false);
                    connection.disconnect();
                    Toast.makeText(context, "\u7f51\u7edc\u65ad\u5f00,\u8bf7\u68c0\u67e5\u7f51\u7edc!", Toast.LENGTH_LONG).show();
                }
            }else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                connection.disconnect();
                Toast.makeText(context, "SD\u5361\u88ab\u62d4\u51fa\uff0c\u5373\u65f6\u901a\u4fe1\u6682\u65f6\u4e0b\u7ebf\uff01", Toast.LENGTH_LONG).show();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                // getRunningTasks(1) gives the foreground task; its top activity's class name
                // decides whether a chat screen must close.
                ComponentName componentName = activityManager.getRunningTasks(1).get(0).topActivity;
                String currActivityname = componentName.getClassName();
                if("com.midelia.android.prometheus.im.ChatActivity".equals(currActivityname)) {
                    List<Activity> activityList = new LinkedList<Activity>();
                    // close the chat activity that is on top
                    for (Activity act : SysApplication.getInstance().mList) {
                        // Finishes every tracked instance of the top activity's class, not only
                        // the newest.
                        if (act != null  && act.getClass().getName().equals(currActivityname))
                            act.finish();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        context = this;

        // Two filters are needed because the media actions require the file data scheme; adding
        // that scheme to this filter would stop the connectivity and reconnect broadcasts, which
        // carry no data, from matching.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction("action.prometheus.xmpp.reconnect");
        registerReceiver(reConnectionBroadcastReceiver, mFilter);

        IntentFilter mediaFilter = new IntentFilter();
        // SD card state
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addDataScheme("file");
        registerReceiver(reConnectionBroadcastReceiver, mediaFilter);

        // Static so other code can tell the service is running; reset in onDestroy.
        started = true;
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    @Override
    public void onDestroy() {
        // One call removes both registrations because the same receiver was registered twice.
        unregisterReceiver(reConnectionBroadcastReceiver);
        started = false;
        super.onDestroy();
    }

    /**
     * Reconnects to XMPP
     * @param connection
     */
    public void reConnect(XMPPConnection connection) {
        try {
            if (connection == null) {
                // Clears the guard so a later broadcast can try again.
                xmppconnecting = false;
                return;
            }
            // Disconnects first so connect starts from a closed state.
            connection.disconnect();

            // rebuild the connection from the configured URL when host or port is missing
            if(TextUtils.isEmpty(connection.getHost()) || connection.getPort() == 0){
                String openfireUrl = ChatUtils.getopenfireUrl(context);
                String xmpphost = null;
                int xmppport = 0;
                try {
                    // A URL with host h and port 5222 gives h and 5222; with no explicit port
                    // getPort returns -1, and a malformed URL leaves null and 0.
                    URL url = new URL(openfireUrl);
                    xmpphost = url.getHost();
                    xmppport = url.getPort();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                LoginConfig loginConfig = new LoginConfig();
                loginConfig.setXmppHost(xmpphost);
                loginConfig.setXmppPort(xmppport);

                // Re-initialising replaces the manager's connection, so it is fetched again.
                XmppConnectionManager.getInstance().init(loginConfig);
                connection = XmppConnectionManager.getInstance().getConnection();
            }

            connection.connect();

            try {
                SharedPreferences mSharedPreferences = Account.getSharedPreOfLogin(context);
                // Credentials come from the login preferences under mobileno and password,
                // defaulting to empty strings.
                String username = mSharedPreferences.getString("mobileno", "");
                String password = mSharedPreferences.getString("password", "");
                connection.login(username, password);
            } catch (Exception e) {
                Log.e(TAG, "login\u5931\u8d25!", e);
                // After a failed login the connection is closed, so the isConnected check below
                // fails and no presence is sent.
                connection.disconnect();
                xmppconnecting = false;
            }

            if (connection.isConnected()) {
                // Offline messages are handled before availability is announced.
                OfflineMsgManager.getInstance(context).dealOfflineMsg(connection);

                // set online presence
                Presence presence = new Presence(Presence.Type.available);
                connection.sendPacket(presence);
                Log.i(TAG, "\u7528\u6237\u5df2\u4e0a\u7ebf!!");
                Intent chatServer = new Intent(context, IMChatService.class);
                context.startService(chatServer);

                xmppconnecting = false;
            }
        } catch (Exception e) {
            // Any failure from disconnect, init, connect or presence sending clears the guard so
            // the next broadcast can retry.
            Log.e(TAG, "XMPP\u8fde\u63a5\u5931\u8d25!", e);
            xmppconnecting = false;
        }
    }


    // stores the online state and broadcasts the reconnect result
    private void sendInentAndPre(boolean isSuccess){
        // Stores is_online in eim_login_set, then broadcasts action_reconnect_state with the same
        // flag as reconnect_state.
        Intent intent = new Intent();
        SharedPreferences preference = getSharedPreferences(
                "eim_login_set", Context.MODE_PRIVATE);
        // commit writes synchronously, so the preference is saved before the broadcast goes out.
        preference.edit().putBoolean("is_online", isSuccess)
                .commit();
        intent.setAction("action_reconnect_state");
        intent.putExtra("reconnect_state", isSuccess);
        sendBroadcast(intent);
    }

}
