/*
 * Sends a text request over a socket, collects the streamed base64 WAV chunks and their
 * blend-shape values, merges the audio into one temporary WAV when the stream ends, then plays it
 * with the collected segments on a dedicated worker thread. The expected order is sendRequest,
 * then waiting for the stream to finish, then startPlayback. Playback commands are posted as
 * messages 1 to 5 (start, pause, resume, idle, release) and run one at a time on the worker
 * thread, so VoicePlayer is only touched there. The socket callbacks and the worker thread share
 * segments, audioChunks and mergeDone, while listener.onStateChanged receives timing and status
 * reports under numeric codes.
 */
package app.ar.bridge;

import app.core.common.AudioStatsListener;
import app.core.common.DigitalSocketManager;
import app.core.common.MessageCallback;
import app.core.common.ResultCallback;
import app.core.common.ValueCallback;
import app.core.common.SessionInfo;
import app.core.common.SessionState;
import app.core.common.WavMerger;
import app.avatar.voice.VoicePlayer;
import app.avatar.voice.VoiceRecorder;
import app.core.util.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.ar.digitalman.bean.BlendShapeRequest;
import com.baidu.ar.digitalman.bean.ReqExtra;
import com.baidu.ar.dumixhuman.dumix.DumixConstance.DumixState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SpeechStreamPlayer {
    /**
     * Static, so every constructor call replaces it for all instances; getEngineHost passes it to
     * the VoicePlayer.
     */
    public static ArEngineHost engineHost;
    public VoicePlayer mediaPlayer;
    public HandlerThread workerThread;
    public Handler handler;
    public File mergedFile;
    public File cacheDir;
    public DigitalSocketManager socketManager;
    public MessageCallback socketCallback;
    /**
     * Copy-on-write because socket callbacks append here while the worker thread hands the list to
     * the player and clears it.
     */
    public List<BlendShapeParams> segments =
            new CopyOnWriteArrayList<>();
    /**
     * Base64 WAV chunks in arrival order; each JSON frame adds one entry here and one segment, so
     * index i of both lists comes from the same frame.
     */
    public List<String> audioChunks = new ArrayList<>();
    public HashMap<String, Double> valueMap = new HashMap<>();
    public SessionCallback listener;
    /**
     * Set only after a successful merge in onFinish and reset once playback starts; message 1 is
     * ignored while it is false, so a startPlayback sent before the merge ends is dropped, not
     * deferred.
     */
    public boolean mergeDone = false;
    public Context context;
    /**
     * Epoch milliseconds of the latest request, the base for every elapsed-seconds report, e.g.
     * 2500 ms later reports 2.5.
     */
    public long requestStartTime = 0;


    public SpeechStreamPlayer(Context context, ArEngineHost engineHost, String url, SessionCallback callback) {
        this.engineHost = engineHost;
        this.listener = callback;
        this.context = context;
        // A single looper thread keeps playback commands in the order they were posted.
        workerThread = new HandlerThread("MediaPlayerThread");
        workerThread.start();
        handler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // The message is consumed without effect; nothing re-posts it once the
                        // merge completes.
                        if (!mergeDone) return false;
                        if (mediaPlayer == null) {
                            // Created lazily on first playback and reused for every later request.
                            mediaPlayer = new VoicePlayer(getEngineHost(), listener);
                        }
                        listener.onStateChanged(DumixState.REQUEST_SUCCESS, "请求开始到音频开始播放: " + (System.currentTimeMillis() - requestStartTime) / 1000.0 + "秒");
                        mediaPlayer.enqueueAndPlay(segments, mergedFile);
                        // Clearing the list and the flag keeps one merged file from being played
                        // twice and gives the next request an empty list.
                        segments.clear();
                        mergeDone = false;
                        break;
                    }
                    case 2: {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                        }
                        break;
                    }
                    case 3: {
                        if (mediaPlayer != null) {
                            mediaPlayer.resume();
                        }
                        break;
                    }
                    case 4: {
                        if (mediaPlayer != null) {
                            mediaPlayer.onIdle();
                        }
                        break;
                    }
                    case 5: {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Where the merged temp WAVs are created; a null value makes File.createTempFile use the
        // default temp directory.
        cacheDir = this.context.getExternalCacheDir();
        socketManager = new DigitalSocketManager(url);
        // The callback object must exist before it is registered on the next line.
        initSocketCallback();
        socketManager.setMessageCallback(socketCallback);
        // The connection outcome is reported as code 6 on success or code 7 with the error text.
        socketManager.connect(new ValueCallback<SessionState>() {
            @Override
            public void onSuccess(SessionState data) {
                listener.onStateChanged(DumixState.SOCKET_CONNECT, "socket连接成功: " + System.currentTimeMillis());
            }

            @Override
            public void onError(String msg) {
                listener.onStateChanged(DumixState.SOCKET_FAIL, "socket连接失败: " + System.currentTimeMillis() + msg);
            }
        });
    }

    public static ArEngineHost getEngineHost() {
        return engineHost;
    }

    /**
     * Reports code 7 instead of sending when there is no socket client.
     */
    public void sendRequest(String text, String action, ReqExtra reqExtra) {
        if (socketManager != null) {
            startRequest(text, action, reqExtra);
        } else {
            listener.onStateChanged(DumixState.SOCKET_FAIL, "socket未连接");
        }
    }

    /**
     * Posts an idle command to the worker, then resets the per-request state on the caller's
     * thread before sending.
     */
    public void startRequest(String text, String action, ReqExtra reqExtra) {
        stopPlayback();
        segments.clear();
        audioChunks.clear();
        requestStartTime = System.currentTimeMillis();
        listener.onStateChanged(DumixState.APPEND_LOG, "开始请求:" + requestStartTime);
        socketManager.sendRequest(text, action, reqExtra, new ResultCallback() {
            @Override
            public void onJsonResult(JSONObject data) {
                JSONObject animation = data == null ? null : data.optJSONObject("animation");
                // A reply without a frame, or a frame without animation.agent, adds nothing to
                // either list, so both stay the same length.
                if (animation == null) return;
                JSONObject agent = animation.optJSONObject("agent");
                if (agent == null) return;
                String audioB64 = agent.optString("audio");
                audioChunks.add(audioB64);
                JSONObject valuesJson = agent.optJSONObject("values");
                // valueMap is replaced on every frame and so only holds the latest frame's values;
                // each segment gets an empty label.
                valueMap = parseValues(valuesJson);
                segments.add(new BlendShapeParams(valueMap, ""));
            }

            @Override
            public void onFailure(String errMsg) {
                if (!TextUtils.isEmpty(errMsg)) {
                    // The error text becomes the label of the most recently received segment; it
                    // is dropped when no segment has arrived yet.
                    if (segments.size() > 0) segments.get(segments.size() - 1).setLabel(errMsg);
                }
            }

            @Override
            public void onUnitSessionResult(String result) {
                if (listener != null) {
                    listener.onUnitSessionResult(result);
                }
            }

            @Override
            public void onStart() {
                listener.onStateChanged(DumixState.REQUEST_SUCCESS, "请求开始到收到第一帧音频数据: " + (System.currentTimeMillis() - requestStartTime) / 1000.0 + "秒");
            }

            @Override
            public void onFinish() {
                listener.onStateChanged(DumixState.REQUEST_SUCCESS, "请求开始到收到最后一帧音频数据: " + (System.currentTimeMillis() - requestStartTime) / 1000.0 + "秒");
                try {
                    // A new temp file is created for every finished stream.
                    mergedFile = File.createTempFile("tmp", ".wav", cacheDir);
                    Log.i("new_server", "start_merge:   " + System.currentTimeMillis());
                    WavMerger.mergeBase64Wavs(audioChunks, mergedFile);
                    audioChunks.clear();
                    Log.i("new_server", "end_merge:   " + System.currentTimeMillis());
                    // Set only on success; after an IOException the flag stays false, so
                    // startPlayback does nothing for this request, and the failure is reported as
                    // code 3.
                    mergeDone = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    onProgress(e.getMessage());
                }
            }

            @Override
            public void onProgress(String msg) {
                // Progress messages are reported under code 3 as a failure, with the elapsed
                // seconds.
                listener.onStateChanged(DumixState.REQUEST_FAIL, "请求失败: " + (System.currentTimeMillis() - requestStartTime) / 1000.0 + "秒," + msg);
            }
        });
    }

    /**
     * Stops playback, then has the shared recorder stream into the same socket client.
     */
    public void startRecording() {
        stopPlayback();
        VoiceRecorder.getInstance().start(socketManager);
    }

    public void stopRecording() {
        VoiceRecorder.getInstance().stop();
    }

    public void requestBlendShape(BlendShapeRequest request, AudioStatsListener callBack) {
        if (socketManager != null) {
            socketManager.requestBlendShape(request, callBack);
        }
    }

    public void startPlayback() {
        if (handler != null) {
            Message.obtain(handler, 1).sendToTarget();
        }
    }

    public void stopPlayback() {
        if (handler != null) {
            Message.obtain(handler, 4).sendToTarget();
        }
    }

    public void resumePlayback() {
        if (handler != null) {
            Message.obtain(handler, 3).sendToTarget();
        }
    }

    public void pausePlayback() {
        if (handler != null) {
            Message.obtain(handler, 2).sendToTarget();
        }
    }

    /**
     * Queues the player release on the worker thread, then releases the socket and quits the
     * worker looper.
     */
    public void release() {
        if (handler != null) Message.obtain(handler, 5).sendToTarget();
        if (socketManager != null) socketManager.release();
        if (workerThread != null) workerThread.quitSafely();
    }

    /**
     * Partial and final session results both go to the same listener method, so the listener
     * cannot tell them apart.
     */
    public final void initSocketCallback() {
        socketCallback = new MessageCallback() {
            @Override
            public void onPartialResult(SessionInfo data) {
                listener.onTextResult(data);
            }

            @Override
            public void onFinalResult(SessionInfo data) {
                listener.onTextResult(data);
            }

            @Override
            public void onFailure(String message) {// handle error
                Logger.error("ERROR", TextUtils.isEmpty(message) ? "onError" : message);
            }
        };
    }

    /**
     * Copies every key of the values object into a map, e.g. {"jawOpen":0.4} becomes jawOpen →
     * 0.4; optDouble yields NaN for values that are not numeric. A frame without values gets an
     * empty map, so its audio keeps a segment.
     */
    public final HashMap<String, Double> parseValues(JSONObject valuesJson) {
        HashMap<String, Double> map = new HashMap<>();
        if (valuesJson == null) return map;
        Iterator<String> keys = valuesJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Double value = valuesJson.optDouble(key);
            map.put(key, value);
        }
        return map;
    }
}
