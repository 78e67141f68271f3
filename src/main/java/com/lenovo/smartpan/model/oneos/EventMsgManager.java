/*
 * Keeps one long-lived subscription to the device's event stream and passes each JSON event to a
 * single registered listener. startReceive runs EventMsgThread, which builds an OkHttp client and
 * opens a WebSocket to the address taken from the current LoginSession; ClientWebSocketListener
 * feeds frames into handleMessage. When the WebSocket upgrade answers 404, the listener falls back
 * to httpConnect, which reads a plain HTTP stream line by line. The counter tryAgain is shared by
 * both paths: it scales the retry delays and is reset to zero when a socket opens or a line
 * arrives.
 */
package com.lenovo.smartpan.model.oneos;

import android.util.Log;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.EventMsgType;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class EventMsgManager {

    private static final String TAG = "EventMsgManager";

    /**
     * Eagerly created singleton; its fields are read and written from the caller's thread,
     * EventMsgThread, OkHttp callback threads and the retry executors.
     */
    private static EventMsgManager INSTANCE = new EventMsgManager();

    private EventMsgThread eventMsgThread;

    private OnEventMsgListener listener;

    /**
     * Fallback values from setData; getRequest and httpConnect overwrite them, and port, from the
     * LoginSession whenever one exists.
     */
    private String ip, token;

    private String port = "80";

    /**
     * Retry counter that multiplies the delay in tryStartAgain (500 ms steps) and reconnect (1000
     * ms steps); MAX_NUM bounds it.
     */
    private int tryAgain = 0;

    private static final int MAX_NUM = 10;

    /**
     * Set when an earlier HTTP stream is disconnected on purpose, so the failure of its blocked
     * read does not schedule a retry.
     */
    private boolean httpDisconnected = false;

    private OkHttpClient mOkHttpClient;
    private ClientWebSocketListener webSocketListener;
    private WebSocket mWebSocket;
    /**
     * True only after onOpen saw status 101; onClosing, onClosed and onFailure clear it.
     */
    private boolean isConnect = false;

    public static EventMsgManager getInstance() {
        return INSTANCE;
    }

    public void setData(String token, String ip) {
        this.token = token;
        this.ip = ip;
    }

    public void setOnEventMsgListener(OnEventMsgListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the slot only for the same instance, so a stale caller cannot remove a listener
     * registered after it.
     */
    public void removeOnEventMsgListener(OnEventMsgListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Restarts receiving after tryAgain × 500 ms, e.g. tryAgain 4 waits 2000 ms. The counter
     * climbs to 11 and the next run resets it to 0, so delays cycle from 0 to 5.5 s. Each call
     * creates its own single-thread executor.
     */
    private void tryStartAgain() {
        Log.d(TAG, "==================tryAgain startreceive===============");
        ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);
        scheduled.schedule(new Runnable() {
            @Override
            public void run() {
                startReceive();
                if (tryAgain > MAX_NUM) {
                    tryAgain = 0;
                } else {
                    tryAgain = tryAgain + 1;
                }
            }
        }, tryAgain * 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Tears down any HTTP stream, flagging it so it does not retry, starts a fresh EventMsgThread,
     * then closes the current WebSocket; the new socket is stored in mWebSocket only once onOpen
     * runs.
     */
    public synchronized void startReceive() {
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
            httpDisconnected = true;
            Log.d(TAG, "stopThread httpURLConnection ...");
        }
        if (eventMsgThread != null && eventMsgThread.isAlive()) {
            eventMsgThread.stopThread();
            // a running thread cannot be started again, so use a fresh one
            eventMsgThread = new EventMsgThread();
            eventMsgThread.start();
        } else {
            try {
                eventMsgThread = new EventMsgThread();
                eventMsgThread.start();
                Log.d(TAG, "Start receive event msg...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        close();

    }

    /**
     * Interrupts and drops the worker and closes the socket; the listener stays registered.
     */
    public void onDestory() {
        if (eventMsgThread != null && eventMsgThread.isAlive()) {
            eventMsgThread.stopThread();
            eventMsgThread = null;
            Log.d(TAG, "Stop receive event msg...");
        }
        close();
    }

    private HttpURLConnection httpURLConnection;

    /**
     * Blocking GET on /oneapi/event/sub, run on the thread that calls it, which is the OkHttp
     * failure callback; it returns only when the stream ends or fails.
     */
    private void httpConnect() {
        Log.d(TAG, "===========http Connect===========");
        httpDisconnected = false;
        BufferedReader reader = null;
        try {
            // Disconnecting the earlier stream makes its reader fail, and the true flag keeps that
            // failure from retrying.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
                httpDisconnected = true;
                Log.d(TAG, "stopThread httpURLConnection ...");
            }

            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            if (loginSession != null) {
                ip = loginSession.getIp();
                token = loginSession.getSession();
                port = loginSession.getPort();
            }
            String resUrl = "http://" + ip + ":" + port + "/oneapi/event/sub";
            Log.e(TAG, "Receive url: " + resUrl);
            httpURLConnection = (HttpURLConnection) new URL(resUrl).openConnection();
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection
                    .setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpURLConnection.connect();
            reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
            // Cleared again once connected, so a later failure of this stream does retry.
            httpDisconnected = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // Any received line shows the link works, so the backoff restarts at zero.
                tryAgain = 0;
                Log.e(TAG, "Receive msg: " + line);
                // The pattern removes every whitespace character, so a line of only spaces becomes
                // empty.
                String lines = line.replaceAll("\\s*|\t|\r|\n", "");
                // Empty lines and lines of exactly 7 characters are skipped; the rest lose their
                // first 5 characters and the remainder goes to handleMessage. A non-empty line
                // shorter than 5 characters makes substring throw into the catch.
                if (lines.length() != 7 && lines.length() != 0) {
                    Log.d(TAG, "run: line.substring(5) is " + lines.substring(5));
                    handleMessage(lines.substring(5));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "发送GET请求出现异常！" + e);
            e.printStackTrace();
            Log.d(TAG, "httpConnect: httpDisconnected " + httpDisconnected);
            // After a deliberate disconnect httpDisconnected is true, so only unexpected errors
            // retry here.
            if (!httpDisconnected) {
                tryStartAgain();
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            Log.e(TAG, "--------------------------");
            // Also reached after a normal end of stream, so a closed stream is restarted; after an
            // exception the catch above has already scheduled one tryStartAgain and this schedules
            // another.
            if (!httpDisconnected) {
                tryStartAgain();
            }
        }
    }

    /**
     * Runs on EventMsgThread and returns once newWebSocket is queued; OkHttp opens the socket on
     * its own threads and reports through ClientWebSocketListener.
     */
    private void webSocketConnect() {
        Log.d(TAG, "===========webSocket Connect===========");
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(3, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                .build();
        webSocketListener = new ClientWebSocketListener();
        connect();
    }

    /**
     * Refreshes ip, token and port from the LoginSession before building the URL; the token
     * travels in the session query parameter and is masked in the log.
     */
    private Request getRequest() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null) {
            ip = loginSession.getIp();
            token = loginSession.getSession();
            port = loginSession.getPort();
        }
        String resUrl = "http://" + ip + ":" + port + "/oneapi/v1/event/ws/sub?client=android&session=" + token;
        Log.d(TAG, "Receive url: " + resUrl.substring(0, resUrl.indexOf("session=")) + "session=***");

        return new Request.Builder()
                .url(resUrl)
                .build();
    }

    /**
     * Drops the current socket before requesting a new one; it needs mOkHttpClient from
     * webSocketConnect, and any exception is only printed.
     */
    public void connect() {
        try {
            close();
            mOkHttpClient.newWebSocket(getRequest(), webSocketListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WebSocket retry: waits tryAgain × 1000 ms, then connects and bumps the counter. From zero,
     * failures give waits of 0, 1, …, 9 s for ten attempts; the next run waits 10 s, finds
     * tryAgain at MAX_NUM, resets it and only logs.
     */
    public void reconnect() {
        ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);
        scheduled.schedule(new Runnable() {
            @Override
            public void run() {
                if (tryAgain >= MAX_NUM) {
                    tryAgain = 0;
                    Log.i(TAG, "reconnect over " + MAX_NUM + ",please check url or network");
                } else {
                    connect();
                    tryAgain++;
                }
            }
        }, tryAgain * 1000, TimeUnit.MILLISECONDS);
    }

    public boolean isConnect() {
        return mWebSocket != null && isConnect;
    }

    /**
     * Because isConnect() also requires mWebSocket, the test reduces to mWebSocket != null. cancel
     * drops the socket at once, then close sends code 1001 with a reason.
     */
    public void close() {
        if (isConnect() || mWebSocket != null) {
            try {
                Log.d(TAG, "===================== WebSocket close ======================== ");
                mWebSocket.cancel();
                mWebSocket.close(1001, "客户端主动关闭连接");
                mWebSocket = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes a JSON event by channel and action: some pairs store a preference and raise an
     * EventMsgType through onEventAction, and every parsed message is then passed whole to
     * onEventMsg. A parse error, a missing channel, action or content key, or a missing login
     * session throws into the catch, which restarts receiving through tryStartAgain.
     */
    private void handleMessage(String str) {
        FL.i(TAG, "handle onMessage  is " + str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            String channel = jsonObject.getString("channel");
            if (channel.equalsIgnoreCase("user")) {
                String action = jsonObject.getString("action");
                if (action.equalsIgnoreCase("clear")) { // 被清除
                    if (!LoginManage.getInstance().getLoginSession().isAdmin()) {//普通用户才响应
                        SharedPreferencesHelper.put("channel", "clear");
                        if (listener != null) {
                            listener.onEventAction(EventMsgType.UNBIND);
                        }
                    }
                } else if (action.equalsIgnoreCase("delete")) { // 被删除

                    JSONObject content = jsonObject.getJSONObject("content");
                    // A content object without a user key is ignored; the name comparison ignores
                    // case.
                    if (content.has("user") && content.getString("user").equalsIgnoreCase(LoginManage.getInstance().getLoginSession().getUserInfo().getName())) {//删除的是自己
                        SharedPreferencesHelper.put("channel", "delete");
                        if (listener != null) {
                            listener.onEventAction(EventMsgType.USER_DELETE);
                        }
                    }
                }
            } else if (channel.equalsIgnoreCase("app/aria2")) {
                String action = jsonObject.getString("action");
                if (action.equalsIgnoreCase("auth")) {
                    JSONObject content = jsonObject.getJSONObject("content");
                    if (content.has("mode")) {
                        // Stores true only for mode "all" and false for any other mode. This
                        // branch calls onEventMsg here and again after the chain, so the listener
                        // gets such a message twice.
                        SharedPreferencesHelper.put("OthersUseDownload",
                                content.getString("mode").equalsIgnoreCase("all"));
                        if (listener != null) {
                            listener.onEventMsg(jsonObject);
                        }
                    }
                }
            } else if (channel.equalsIgnoreCase("standby")) {
                String action = jsonObject.getString("action");
                if (action.equalsIgnoreCase("sleep")) {
                    SharedPreferencesHelper.put("dormant", "sleep");
                    if (listener != null) {
                        listener.onEventAction(EventMsgType.STANDBY_SLEEP);
                    }
                } else if (action.equalsIgnoreCase("wake")) {
                    SharedPreferencesHelper.put("dormant", "wake");
                    if (listener != null) {
                        listener.onEventAction(EventMsgType.STANDBY_WAKE);
                    }
                }
            } else if (channel.equalsIgnoreCase("sys")) {
                String action = jsonObject.getString("action");
                if (action.equalsIgnoreCase("upgrade_reboot")) {
                    if (listener != null) {
                        listener.onEventAction(EventMsgType.UPGRADE_REBOOT);
                    }
                } else if (action.equalsIgnoreCase("auto_upgrade_confirm")) {
                    if (listener != null) {
                        listener.onEventAction(EventMsgType.AUTO_UPGRADE);
                    }
                }
            }
            // Runs for every parsed message, including channels and actions not matched above.
            if (listener != null) {
                listener.onEventMsg(jsonObject);
            }
        } catch (Exception e) {
            Log.e(TAG, "发送GET请求出现异常！" + e);
            e.printStackTrace();
            tryStartAgain();
        }
    }

    /**
     * stopThread only interrupts; nothing in run checks the interrupt flag.
     */
    private class EventMsgThread extends Thread {
        @Override
        public void run() {
            webSocketConnect();
        }

        public void stopThread() {
            this.interrupt();
        }
    }

    /**
     * Callbacks run on OkHttp's threads and update the shared mWebSocket and isConnect fields.
     */
    private final class ClientWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            mWebSocket = webSocket;
            // An open with any status other than 101 counts as not connected and restarts the
            // whole cycle through startReceive.
            isConnect = response.code() == 101;
            tryAgain = 0;
            if (!isConnect) {
                startReceive();
            } else {
                Log.d(TAG, "================ webSocket onOpen ================");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            handleMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            handleMessage(bytes.toString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.d(TAG, "================ webSocket onClosing ================");
            // Clearing the state here starts no reconnect; only onOpen and onFailure restart
            // anything.
            mWebSocket = null;
            isConnect = false;
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            mWebSocket = null;
            isConnect = false;
            Log.d(TAG, String.format("webSocket onClosed,code is %d, resaon is %s", code, reason));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Log.d(TAG, "onFailure: t is " + t.toString());
            isConnect = false;
            // A 404 on the upgrade switches to the HTTP stream, which then blocks this callback
            // thread until it ends. Otherwise it reconnects unless EmptyUtils.isEmpty reports the
            // message empty or the message is "Socket closed".
            if (response != null && response.code() == 404) { //webSocket 链接失败 尝试http模式
                httpConnect();
            } else if(!EmptyUtils.isEmpty(t.getMessage())&&!t.getMessage().equals("Socket closed")){
                reconnect();
            }
        }
    }

    /**
     * 事件消息回调
     */
    public interface OnEventMsgListener {
        /**
         * Receives every parsed event object, whatever its channel.
         */
        void onEventMsg(JSONObject jsonObject);

        /**
         * Receives the mapped event types from handleMessage, before the onEventMsg call for the
         * same message.
         */
        void onEventAction(EventMsgType type);
    }



}
