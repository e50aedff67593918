/*
 * Keeps one WebSocket session to a digital-human service and turns its replies into callbacks.
 * Outgoing JSON messages are posted to a handler on a private worker thread, which writes them to
 * the socket; raw audio bytes, heartbeats and CONNECT messages are written to the client directly.
 * Incoming text goes through dispatchReply, which routes on the "action" field to handlers that
 * report through the connect, message, blend-shape and per-request callbacks. Callers must call
 * connect, wait for a successful CONNECT reply, and only then send requests or audio. The shared
 * requestId decides which streamed replies are accepted.
 */
package app.core.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.ar.digitalman.bean.BlendShapeRequest;
import com.baidu.ar.digitalman.bean.ReqExtra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalSocketManager {
    private static final String TAG = "DigitalSocketManager";

    /**
     * Runs the handler's looper; release quits it, after which posted sends are dropped.
     */
    private HandlerThread workerThread;
    /**
     * Message what 1 carrying a String means "write this text to the socket on the worker thread".
     */
    private Handler handler;
    private SocketClient socketClient;
    private String url;
    private int authRetryCount = 0;
    /**
     * Set to OPEN and CLOSED by socket callbacks on another thread and read by the senders, which
     * refuse to send unless it is OPEN.
     */
    private volatile SessionState state = SessionState.INIT;
    /**
     * Becomes true only on a CONNECT reply with code 0 and is never cleared here.
     */
    private volatile boolean authenticated = false;
    /**
     * True while raw audio is being streamed; THREEJS replies are ignored during that time.
     */
    private volatile boolean audioSending;

    /**
     * Shared by text and blend-shape traffic: starting either one replaces it, so replies carrying
     * the previous id are dropped from then on.
     */
    private String requestId;
    private MessageCallback messageCallback;
    private ValueCallback<SessionState> connectCallback;
    private AudioStatsListener blendShapeCallback;

    /**
     * Holds the latest request; its callback receives all THREEJS, DOWN_CLIENT and DOWN_SESSION_ID
     * results, and a new sendRequest replaces it.
     */
    private UnitRequest pendingRequest = null;

    /**
     * Posted 5000 ms after each open and reposted every 5000 ms on every branch, including after
     * closeSocket, until release removes it.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (socketClient != null) {
                // When the client reports the socket closed, closeSocket runs; otherwise a heartbeat
                // is sent.
                if (socketClient.isClosed()) {
                    closeSocket();
                } else {
                    sendHeartbeat();
                }
            } else {
                // Builds a new client for the stored id and connects it again with the last
                // connect callback.
                openSocket(url);
                connect(connectCallback);
            }
            handler.postDelayed(this, 5000);
        }
    };

    public DigitalSocketManager(String url) {
        this.url = url;
        workerThread = new HandlerThread("DigitalSocketManager");
        workerThread.start();
        handler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Anything other than a what-1 String message is ignored, as is a send when no
                // client exists yet.
                if (msg.what == 1 && socketClient != null && msg.obj instanceof String) {
                    try {
                        socketClient.send((String) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false lets Handler.handleMessage run too, and it does nothing by
                // default.
                return false;
            }
        });

        // Only creates the client for the given URI string; no messages flow until connect is
        // called and the CONNECT reply arrives.
        openSocket(url);
    }

    public void setMessageCallback(MessageCallback callback) {
        this.messageCallback = callback;
    }

    /**
     * The callback is kept for later: a successful CONNECT reply, auth failure after retries, and
     * socket errors are all reported through it.
     */
    public void connect(ValueCallback<SessionState> callback) {
        this.connectCallback = callback;
        try {
            socketClient.connect();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * The request is saved before it is sent, so replies can find its callback, and it stays in
     * place even when sending fails.
     */
    public void sendRequest(String query, String action, ReqExtra reqExtra, ResultCallback resultCallback) {
        pendingRequest = new UnitRequest(query, action, reqExtra, resultCallback);
        sendPendingRequest();
    }

    /**
     * A non-null chunk is streamed as raw bytes, and null ends the audio with an
     * AUDIO_QUERY_INTERRUPT control message.
     */
    public void sendAudio(byte[] data) {
        try {
            if (data != null) {
                sendAudioMessage(data, null);
            } else {
                sendAudioMessage(null, "AUDIO_QUERY_INTERRUPT");
            }
        } catch (Exception e) {
            // messageCallback is used without a null check, so setMessageCallback must be called
            // before audio is sent.
            messageCallback.onFailure(e.getMessage());
        }
    }

    public void requestBlendShape(BlendShapeRequest request, AudioStatsListener listener) {
        this.blendShapeCallback = listener;

        String message;

        // Only a start chunk gets a fresh id, and later chunks reuse it. If no start or text
        // request has ever been sent, the id is empty and the chunk is silently dropped.
        if (request.isStart()) {
            requestId = generateRequestId("QUERY_BS");
        }

        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        // 拼数据
        // 1、head
        Map<String, String> head = new HashMap<>();
        head.put("requestId", requestId);
        head.put("action", "QUERY_BS");
        // 2、body
        Map<String, Object> map = new HashMap<>();
        map.put("is_finish", request.isFinish());
        map.put("is_start", request.isStart());
        map.put("audio", request.getAudioData());
        map.put("sample", request.getSample());
        map.put("bit_per_sample", request.getBitPerSample());
        map.put("num_channel", request.getNumChannel());
        map.put("text", request.getText());

        JSONObject bodyJson = new JSONObject(map);
        // The body is embedded as an escaped JSON string, not a nested object, e.g.
        // {"requestId":"QUERY_BS1234","action":"QUERY_BS","body":"{\"is_start\":true,...}"}.
        head.put("body", bodyJson.toString());

        JSONObject headJson = new JSONObject(head);
        message = headJson.toString();

        DebugLog.logText("req requestBlendShapeFromAudio: " + url + "  " + message);
        Message.obtain(handler, 1, message).sendToTarget();
    }

    /**
     * Callbacks are removed before the field is nulled, because removeCallbacks(null) would leave
     * the scheduled heartbeat in place.
     */
    public void release() {
        handler.removeCallbacks(heartbeatTask);
        workerThread.quit();
        heartbeatTask = null;
        socketClient.closeClient();
    }

    private void openSocket(String url) {
        socketClient = SocketClient.create(url, new SocketClient.SocketListener() {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                //监听socket的握手回调
                state = SessionState.OPEN;
                // Authentication starts as soon as the handshake completes, and the first
                // heartbeat follows 5000 ms later.
                sendConnectMessage();
                handler.postDelayed(heartbeatTask, 5000);
            }

            @Override
            public void onClose(int code, String reason) {
                //监听socket关闭的回调
                state = SessionState.CLOSED;
                DebugLog.logText("resp onClose " + code + " " + reason);
            }

            @Override
            public void onError(Exception ex) {
                //监听socket异常的回调
                connectCallback.onError(ex.getMessage());
                DebugLog.logText("resp onError " + (ex != null ? ex.getMessage() : ""));
            }

            @Override
            public void onMessage(String message) {
                DebugLog.logText("resp onMessage " + System.currentTimeMillis() + " : " + message);

                dispatchReply(message);
            }
        });
    }

    private void sendPendingRequest() {
        if (pendingRequest == null) return;
        try {
            // Send failures, such as a socket that is not OPEN or not authenticated, are reported
            // through onProgress rather than thrown.
            requestId = sendMessage(pendingRequest.query, pendingRequest.action, pendingRequest.extra);
            pendingRequest.requestId = requestId;
        } catch (Exception e) {
            e.printStackTrace();
            pendingRequest.callback.onProgress(e.getMessage());
        }
    }

    private void sendHeartbeat() {
        // 拼数据
        // 1、head
        Map<String, String> head = new HashMap<>();
        head.put("requestId", generateRequestId("heart"));
        head.put("action", "HEART_BEAT");

        if (socketClient != null) {
            JSONObject headJson = new JSONObject(head);
            String message = headJson.toString();

            DebugLog.logText("req sendHeartBeatMsg: " + url + "  " + message);
            // Written on the caller's thread, here the heartbeat's worker thread, without going
            // through the handler message.
            socketClient.send(message);
        }
    }

    /**
     * Sent on every open and again on each failed auth reply; it uses a local id, so it never
     * replaces the shared requestId.
     */
    private void sendConnectMessage() {
        String requestId = generateRequestId("conn");
        // 拼数据
        // 2、body
        Map<String, String> body = new HashMap<>();
        body.put("appId", "YOUR_APP_ID");
        body.put("appKey", "YOUR_APP_KEY");
        // 1、head
        Map<String, String> head = new HashMap<>();
        head.put("requestId", requestId);
        head.put("action", "CONNECT");
        head.put("render", "arkit");
        head.put("body", new JSONObject(body).toString());

        if (socketClient != null) {
            JSONObject headJson = new JSONObject(head);
            String message = headJson.toString();

            DebugLog.logText("req authConnect: " + url + "  " + requestId);
            socketClient.send(message);
        }
    }

    /**
     * Actions with no matching branch are ignored, and a reply that is not valid JSON is only
     * printed.
     */
    private void dispatchReply(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String action = json.optString("action");

            if ("CONNECT".equals(action)) {
                // 登陆回包
                handleAuthResponse(json);
            } else if ("THREEJS".equals(action)) {
                handleAudioResponse(json);
            } else if ("DOWN_CLIENT".equals(action)) {
                // web 数据回包
                handleWebResponse(json);
            } else if ("DOWN_SUBTITLE".equals(action)) {
                handleTextResponse(json);
            } else if ("AUDIO_QUERY_INTERRUPT".equals(action)) {
                Log.i(TAG, "录音结束：" + json.toString());
            } else if ("DOWN_BLENDSHAPE".equals(action)) {
                // 数字人BS系数下行
                handleBlendShapeResponse(json);
            } else if ("DOWN_SESSION_ID".equals(action)) {
                // session_id 下行
                handleUnitSessionResponse(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleAuthResponse(JSONObject json) {
        int code = json.optInt("code", -1);
        if (code == 0) {
            authenticated = true;
            if (connectCallback != null) {
                connectCallback.onSuccess(state);
            }
        } else {
            // The post-increment allows five resends: failures with counts 0 to 4 retry, and the
            // sixth failure (count 5) reports the error. The count is never reset.
            if (authRetryCount++ < 5) {
                sendConnectMessage();
            } else {
                if (connectCallback != null) {
                    connectCallback.onError("[" + code + "]:auth fail. " + json.optString("message", "unkown error"));
                }
            }
        }
    }

    private void handleBlendShapeResponse(JSONObject json) {
        String resId = json.optString("requestId");
        // Only frames for the current blend-shape or text request id are accepted.
        if (TextUtils.isEmpty(resId) || TextUtils.isEmpty(requestId) || !requestId.equals(resId)) {
            return;
        }

        String message = "";
        int code = json.optInt("code", -1);
        if (code == 0) {
            try {
                JSONObject bodyJson = new JSONObject(json.optString("body"));
                boolean last = bodyJson.optBoolean("last", false);
                boolean initial = bodyJson.optBoolean("initial", false);

                // The reply's body holds frame.animation.agent.values. A missing frame is reported
                // as an error; a missing animation or agent ends processing without any callback.
                JSONObject animJson = bodyJson.getJSONObject("frame").optJSONObject("animation");

                if (animJson == null) return;
                JSONObject agentJson = animJson.optJSONObject("agent");
                if (agentJson == null) return;
                JSONObject valuesJson = agentJson.optJSONObject("values");
                // An agent without values gives an empty map, as in a spoken frame.
                if (valuesJson == null) valuesJson = new JSONObject();

                HashMap<String, Double> blendshape = new HashMap<>();
                // Each value under "values" becomes a key-to-double entry, so a frame like
                // {"a":0.5} yields {a=0.5}.
                for (Iterator<String> it = valuesJson.keys(); it.hasNext(); ) {
                    String key = it.next();
                    blendshape.put(key, valuesJson.optDouble(key));
                }

                if (blendShapeCallback != null) {
                    blendShapeCallback.onBlendShape(blendshape, initial, last, null);
                }

                return;
            } catch (JSONException e) {
                message = e.getMessage() != null ? e.getMessage() : "JSON Exception ";
            }
        } else {
            // For example, code 3 with message "busy" is reported as "[3]:busy" with a null map
            // and both flags false.
            message = "[" + code + "]:" + json.optString("message", "unknown error");
        }

        if (blendShapeCallback != null) {
            blendShapeCallback.onBlendShape(null, false, false, message);
        }
    }

    private void handleAudioResponse(JSONObject json) {
        if (pendingRequest == null) return;
        String resId = json.optString("requestId");
        // Frames are accepted only while no raw audio is streaming and only when they carry the
        // current requestId.
        if (audioSending || TextUtils.isEmpty(resId) || !resId.equals(requestId)) {
            DebugLog.logText("= AudioBreak SendingAudioMessage:" + audioSending + " requestId:" + resId + " mRequestId:" + requestId);
            return;
        }
        JSONObject bodyJson = null;

        int code = json.optInt("code", -1);
        if (code == 0) {
            String message = "";
            try {
                bodyJson = new JSONObject(json.optString("body"));
            } catch (JSONException e) {
                e.printStackTrace();
                message = e.getMessage();
            }

            if (bodyJson == null) {
                pendingRequest.callback.onProgress(message);
            } else {
                boolean last = bodyJson.optBoolean("last", false);
                boolean initial = bodyJson.optBoolean("initial", false);

                // Each frame is delivered before the flags are checked, so when one frame is both
                // last and initial, onFinish runs before onStart.
                pendingRequest.callback.onJsonResult(bodyJson.optJSONObject("frame"));
                if (last) {
                    Log.i("new_server", "end_receive:   " + System.currentTimeMillis());
                    pendingRequest.callback.onFinish();
                }
                if (initial) {
                    pendingRequest.callback.onStart();
                }
            }
        } else {
            String error = "[" + code + "]:" + json.optString("message", "unknown error");
            pendingRequest.callback.onProgress(error);
        }
    }

    /**
     * DOWN_CLIENT replies with code 0 hand a non-empty body to onFailure; an empty body or a
     * nonzero code goes to onProgress.
     */
    private void handleWebResponse(JSONObject json) {
        if (pendingRequest == null) return;
        int code = json.optInt("code", -1);
        if (code == 0) {
            String body = json.optString("body");
            if (TextUtils.isEmpty(body)) {
                pendingRequest.callback.onProgress("web json is null!");
            } else {
                pendingRequest.callback.onFailure(body);
            }
        } else {
            String error = "[" + code + "]:" + json.optString("message", "unknown error");
            pendingRequest.callback.onProgress(error);
        }
    }

    /**
     * A non-empty body from a DOWN_SESSION_ID reply is passed on as a raw string and is not parsed
     * here.
     */
    private void handleUnitSessionResponse(JSONObject json) {
        if (pendingRequest == null) return;
        int code = json.optInt("code", -1);
        if (code == 0) {
            String body = json.optString("body");
            if (!TextUtils.isEmpty(body)) {
                pendingRequest.callback.onUnitSessionResult(body);
            } else {
                pendingRequest.callback.onProgress("Unit Session json is empty!");
            }
        } else {
            String error = "[" + code + "]:" + json.optString("message", "unknown error");
            pendingRequest.callback.onProgress(error);
        }
    }

    private void handleTextResponse(JSONObject json) {
        int code = json.optInt("code", -1);
        if (code == 0) {
            String message = "";
            JSONObject body = null;
            try {
                body = new JSONObject(json.optString("body"));
            } catch (JSONException e) {
                e.printStackTrace();
                message = e.getMessage();
            }

            if (body == null) {
                messageCallback.onFailure(message);
            } else {
                SessionInfo info = new SessionInfo();
                // The "completed" flag decides the route: true goes to onFinalResult, false to
                // onPartialResult.
                info.setEnabled(body.optBoolean("completed", false));
                info.setSessionId(body.optString("content"));
                info.setToken(body.optString("type"));

                if (info.isEnabled()) {
                    messageCallback.onFinalResult(info);
                } else {
                    messageCallback.onPartialResult(info);
                }
            }
        } else {
            messageCallback.onFailure("[" + code + "]:" + json.optString("message", "unknown error"));
        }
    }

    // 发送文本消息
    private String sendMessage(String query, String action, ReqExtra reqExtra) throws Exception {
        String requestId;

        // Both checks throw, so callers must wait for the open handshake and a successful CONNECT
        // reply.
        if (socketClient == null || state != SessionState.OPEN) {
            throw new Exception("== socket is not ready");
        }

        if (!authenticated) {
            throw new Exception("socket auth is fail");
        }
        // Sending a text request ends any audio-streaming state, so its THREEJS replies can be
        // accepted.
        audioSending = false;
        requestId = generateRequestId("msg");

        // 拼数据
        // 1、head
        Map<String, String> head = new HashMap<>();
        head.put("requestId", requestId);
        head.put("action", action);
        head.put("render", "arkit");

        // With extra parameters, the query travels inside a JSON body string; without them, the
        // query string itself becomes the body.
        if (reqExtra != null) {
            // 2、body
            Map<String, Object> body = new HashMap<>();
            body.put("access_token", reqExtra.getAccessToken());
            body.put("log_id", reqExtra.getLogId());
            body.put("version", reqExtra.getVersion());
            body.put("service_id", reqExtra.getServiceId());
            body.put("session_id", reqExtra.getSessionId());
            body.put("user_id", reqExtra.getUserId());
            body.put("skill_ids", reqExtra.getSkillIds());
            body.put("query", query);

            JSONObject bodyJson = new JSONObject(body);
            head.put("body", bodyJson.toString());
        } else {
            head.put("body", query);
        }

        if (socketClient == null) {
            throw new Exception("socket is not ready");
        }
        JSONObject headJson = new JSONObject(head);
        String message = headJson.toString();

        DebugLog.logText("req sendMessage: " + requestId + " " + action);
        // The id becomes current before the message is queued to the worker thread, so replies
        // that come back at once are not dropped.
        this.requestId = requestId;
        Message.obtain(handler, 1, message).sendToTarget();

        return requestId;
    }

    /**
     * 发送音频消息
     *
     * @param data      音频数据
     * @param operation 停止录音
     * @throws Exception 连接未就绪或未鉴权时
     */
    private void sendAudioMessage(byte[] data, String operation) throws Exception {
        String requestId;

        if (socketClient == null || state != SessionState.OPEN) {
            throw new Exception("socket is not ready");
        }

        if (!authenticated) {
            throw new Exception("socket auth is fail");
        }

        // The bytes are written straight to the client, not through the handler, and audioSending
        // is set first so replies arriving meanwhile are ignored.
        if (TextUtils.isEmpty(operation) && data != null) {
            audioSending = true;
            DebugLog.logBytes(data);
            socketClient.send(data);
        } else {
            requestId = generateRequestId("msg");
            // 拼数据
            // 1、head
            Map<String, String> head = new HashMap<>();
            head.put("requestId", requestId);
            head.put("action", operation);
            JSONObject headJson = new JSONObject(head);
            String message = headJson.toString();
            DebugLog.logText("req sendAudioMessage: " + url + "  " + message);
            // Control messages go through the handler, and audioSending is cleared right after
            // they are queued.
            Message.obtain(handler, 1, message).sendToTarget();
            audioSending = false;
        }
    }

    /**
     * The id is the prefix followed by the current time in ms, e.g. "msg" at 1234 gives "msg1234".
     * Two calls with the same prefix in the same millisecond get equal ids.
     */
    private String generateRequestId(String action) {
        return action + System.currentTimeMillis();
    }

    /**
     * Cancels the pending heartbeat before closing, but the heartbeat run that called this reposts
     * itself afterwards.
     */
    private void closeSocket() {
        handler.removeCallbacks(heartbeatTask);
        socketClient.close();
    }
}
