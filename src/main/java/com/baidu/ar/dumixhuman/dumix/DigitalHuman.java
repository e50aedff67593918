/*
 * Drives an on-screen digital human through one shared instance. It places a render host on a
 * TextureView, opens a speech session to the configured URL, loads a visual scheme that supplies
 * grading config, and loads a case of scene resources into the AR engine. Callers set the context,
 * plus any case path, URL, resolution or listeners, before initDumix. That method builds the
 * scheme and renderer, starts an asynchronous authorization check, creates the session and binds
 * the view. The case loads only after a positive auth result. Text, reading, ARDL and audio
 * requests all go through the session, whose callbacks fan back out to the listeners registered at
 * that moment.
 */
package com.baidu.ar.dumixhuman.dumix;

import download.cache.CaseDownloadManager;
import download.cache.ElapsedTimer;
import avatar.sdk.core.support.task.MessageWrapper;
import avatar.sdk.core.support.auth.AuthCallback;
import avatar.sdk.core.support.auth.AuthChecker;
import avatar.sdk.core.support.auth.TextureHolder;
import avatar.sdk.core.config.scheme.SchemeManager;
import app.core.common.AudioStatsListener;
import app.core.common.SessionInfo;
import app.ar.bridge.ArEngineHost;
import app.ar.bridge.SessionCallback;
import app.ar.bridge.SpeechStreamPlayer;
import app.render.surface.TextureOrientationListener;
import app.core.util.Logger;
import ar.render.sdk.util.ScreenConfig;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.message.ARPMessage;
import com.baidu.ar.arplay.core.pixel.PixelRotation;
import com.baidu.ar.callback.ICallbackWith;
import com.baidu.ar.content.DownloadManager;
import com.baidu.ar.digitalman.bean.BlendShapeRequest;
import com.baidu.ar.digitalman.bean.BlendShapeResponse;
import com.baidu.ar.digitalman.bean.ReqExtra;
import com.baidu.ar.dumixhuman.bean.TextResponseBodyWrap;
import com.baidu.ar.dumixhuman.dumix.DumixConstance.DumixState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DigitalHuman {
    public static final String TAG = DigitalHuman.class.getSimpleName();
    /**
     * Created lazily by getInstance; the setters return this static field rather than this, so
     * chained setters rely on getInstance having run.
     */
    public static DigitalHuman instance;
    /**
     * Static, so it is shared by every caller; initDumix returns null while it is unset.
     */
    public static Context appContext;
    /**
     * Read only when initSession constructs the session, so calling setUrl after initDumix does
     * not change an existing session.
     */
    public String url = "wss://avatar-service.example/digitalhuman-ws";
    /**
     * Case zip fetched by downloadCase.
     */
    public String caseUrl = "https://assets.example/content-dev/upload/zip/20201109/d8037e1a2e4fb8384b20561198e4272f_217c74696130a5d6e2a03d889da7db26_134729_452184.zip";
    /**
     * When empty or pointing at a missing file, loadCase falls back to the cache directory or to a
     * download.
     */
    public String casePath = "";
    public SchemeManager scheme;
    /**
     * Frames collected by queryBlendShape; the list persists between queries and is reset only by
     * an initial frame or an error.
     */
    public List<HashMap<String, Double>> blendShapes = new ArrayList<>();
    /**
     * Keyed timers: loadCaseFromPath starts KEY_LOAD_CASE and the engine completion listener stops
     * it; the download stages use their own keys.
     */
    public ElapsedTimer timer = new ElapsedTimer();

    public ArEngineHost renderer;
    public TextureOrientationListener surfaceListener = null;
    public DumixListener dumixListener;
    public SpeechStreamPlayer session;
    public AudioProcessListener audioProcessListener;
    public SubtitleCallback subtitleCallback;
    public WidgetListener widgetListener;
    public IUnitSessionListener unitSessionListener;
    public IQueryBlendShapeCallback queryBlendShapeCallback;
    /**
     * Render size passed to the renderer; updateScreenSize sets these from the requested
     * resolution.
     */
    public int width = 720;
    public int height = 1280;
    /**
     * Requested values that updateScreenSize replaces with real display metrics when the context
     * is an Activity.
     */
    public int resolutionWidth = 720;
    public int resolutionHeight = 1280;
    /**
     * String form of the last grading JSON passed to applyGrading.
     */
    public String gradingJson;
    /**
     * Written only by the auth callback in initDumix; gates the text, reading and audio requests.
     */
    public boolean authorized;
    public TextureHolder textureHolder;

    public static DigitalHuman getInstance() {
        if (instance == null) {
            instance = new DigitalHuman();
        }
        return instance;
    }

    /**
     * Stored in the static field, so it applies to every use of the shared instance.
     */
    public DigitalHuman setContext(Context context) {
        appContext = context;
        return instance;
    }

    public DigitalHuman setCasePath(String path) {
        this.casePath = path;
        return instance;
    }

    public DigitalHuman setUrl(String url) {
        this.url = url;
        return instance;
    }

    /**
     * Takes effect only if called before initDumix, which copies these into width and height.
     */
    public DigitalHuman setResolution(int w, int h) {
        resolutionWidth = w;
        resolutionHeight = h;
        return instance;
    }

    public DigitalHuman setDumixListener(DumixListener listener) {
        dumixListener = listener;
        return instance;
    }

    public void setWidgetListener(WidgetListener widgetListener) {
        this.widgetListener = widgetListener;
    }

    public void setUnitSessionListener(IUnitSessionListener unitSessionListener) {
        this.unitSessionListener = unitSessionListener;
    }

    public void setQueryBlendShapeListener(IQueryBlendShapeCallback callback) {
        this.queryBlendShapeCallback = callback;
    }

    /**
     * 初始化SDK
     */
    public DigitalHuman initDumix(TextureView contentView) {
        // Nothing can be built without a context, so the caller gets null instead of the instance.
        if (null == appContext) {
            return null;
        }
        Logger.setDebugEnabled(false);
        // Must precede initRenderer, because the renderer is constructed with the sizes computed
        // here.
        updateScreenSize(resolutionWidth, resolutionHeight);
        // The renderer comes before initSession, which hands the renderer to the session.
        initRenderer(contentView);
        textureHolder = new TextureHolder(contentView);

        // AuthChecker
        AuthChecker.check(appContext, new AuthCallback() {
            @Override
            public void onResult(boolean authorised, String name) {
                if (!authorised) {
                    authorized = false;
                    textureHolder.showMessage(
                            "您还没有获得功能授权\n请联系示例公司：business@company.example");
                } else {
                    authorized = true;
                    // The case is fetched or loaded only after authorization succeeds.
                    loadCase();
                }
            }
        });
        // The renderer's frame callback checks session for null, because frames may arrive before
        // this line runs.
        initSession();
        // Installs the surface listener that feeds the renderer; this also replaces textureHolder
        // and runs a further auth check.
        bindTextureView(contentView);
        return instance;
    }

    /**
     * 修改渲染参数
     *
     * @param renderParameter - 渲染参数，键值对形式
     */
    public void changeRenderParameter(HashMap<String, Object> renderParameter) {
        // Uses the same message id as sendOrientation; the map is forwarded to the engine
        // unchanged.
        ARPMessage.getInstance().sendMessage(1902, renderParameter);
    }

    /**
     * 停止当前播放
     */
    public void interruptReading() {
        // No null check, so initDumix must already have created the session.
        session.stopPlayback();
    }

    /**
     * Same flow as sendChatMessage, but with request type TEXT_ROBOT_QUERY and the caller's extra;
     * the debug log is silent because initDumix turns debugging off.
     */
    public void sendChatMessageForUnit(String txt, ReqExtra extra, SubtitleCallback callback) {
        if (!isAuthorized()) {
            return;
        }
        // Replaces the previous callback, so a reply to an earlier request that arrives later is
        // delivered to this one.
        subtitleCallback = callback;
        // When wrap yields null, nothing is sent, but the callback stays registered.
        String sendMsg = MessageWrapper.getInstance().wrap(txt);
        Logger.debug(TAG, "sendMsg= " + sendMsg);
        if (null != session && sendMsg != null) {
            session.sendRequest(sendMsg, "TEXT_ROBOT_QUERY", extra);
        }
    }

    /**
     * 根据文本检索产生输出
     */
    public void sendChatMessage(String txt, SubtitleCallback callback) {
        // While unauthorized the call is silently dropped and the callback is not stored.
        if (!isAuthorized()) {
            return;
        }

        subtitleCallback = callback;

        String sendMsg = MessageWrapper.getInstance().wrap(txt);
        if (null != session && sendMsg != null) {
            session.sendRequest(sendMsg, "TEXT_QUERY", null);
        }
    }

    /**
     * 念白，根据文本产生输出
     */
    public void sendReadingMessage(String txt, SubtitleCallback callback) {
        if (!isAuthorized()) {
            return;
        }

        subtitleCallback = callback;

        String sendMsg = MessageWrapper.getInstance().wrap(txt);
        if (null != session && sendMsg != null) {
            // TEXT_RENDER asks the session to read the text aloud, whereas sendChatMessage sends
            // TEXT_QUERY.
            session.sendRequest(sendMsg, "TEXT_RENDER", null);
        }
    }

    /**
     * 开始实时语音输入流程
     */
    public void startRecordAudio(AudioProcessListener listener) {
        if (!isAuthorized()) {
            return;
        }
        audioProcessListener = listener;
        // Recognition results come back through the session's onTextResult callback with token
        // QUERY and go to this listener.
        session.startRecording();
    }

    /**
     * 结束实时语音输入流程
     */
    public void finishRecordAudio() {
        if (!isAuthorized()) {
            return;
        }
        // Stops the recorder, which ends the audio stream with an end marker.
        session.stopRecording();
    }

    /**
     * 请求BlendShape数据，结果通过IQueryBlendShapeCallback回调
     */
    public void queryBlendShape(BlendShapeRequest request) {
        // Not gated by authorization; without a session nothing is sent and the callback never
        // fires.
        if (null != session) {
            session.requestBlendShape(request, new AudioStatsListener() {
                @Override
                public void onBlendShape(HashMap<String, Double> animation, boolean initial, boolean last,
                    String errorMsg) {
                    if (null == errorMsg) {
                        // An initial frame starts a new sequence, discarding earlier frames.
                        // For example, frames A, B, then initial C, then D, then last E
                        // yield a response holding C, D and E.
                        if (initial) {
                            blendShapes.clear();
                            blendShapes.add(animation);
                        } else {
                            // Only the last frame triggers the callback, and it carries the
                            // whole list. The list is not cleared afterwards, so a later query
                            // that does not begin with an initial frame appends to it.
                            if (last) {
                                blendShapes.add(animation);
                                if (queryBlendShapeCallback != null) {
                                    queryBlendShapeCallback.onBlendShapeResponse(new BlendShapeResponse(blendShapes));
                                }
                            } else {
                                blendShapes.add(animation);
                            }
                        }

                    } else {
                        // On an error, the collected frames are dropped and only the message is
                        // reported.
                        blendShapes.clear();
                        if (queryBlendShapeCallback != null) {
                            queryBlendShapeCallback.onBlendShapeResponse(new BlendShapeResponse(errorMsg));
                        }
                    }
                }
            });
        }
    }

    /**
     * 根据ARDL字符串请求返回输出
     */
    public void sendARDLMessage(String arDL, String type, SubtitleCallback callback) {
        // A null or empty string shows a toast and stops; unlike the other send methods, this one
        // does not check authorization.
        if (TextUtils.isEmpty(arDL)) {
            Toast.makeText(appContext, "请输入信息", Toast.LENGTH_SHORT).show();
            return;
        }
        subtitleCallback = callback;
        if (null != session) {
            // The ARDL string is sent as given, without MessageWrapper, and the caller chooses the
            // request type.
            session.sendRequest(arDL, type, null);
        }
    }

    /**
     * release call.
     */
    public void destroy() {

        // Releases the renderer, scheme and session in that order, then cancels any case download;
        // all three must have been initialized.
        renderer.release();
        scheme.release();
        session.release();
        CaseDownloadManager.getInstance().cancel();

    }

    /**
     * Render view reusme call.
     */
    public void resume() {
        // Both parts are null-checked, so resume and pause are harmless before initDumix.
        if (null != renderer) {
            renderer.resume();
        }

        if (null != session) {
            session.resumePlayback();
        }
    }

    /**
     * Render view pause call.
     */
    public void pause() {

        if (null != renderer) {
            renderer.pause();
        }

        if (null != session) {
            session.pausePlayback();
        }
    }

    /**
     * 驱动表情
     */
    public void setBlendShape(HashMap<String, Double> blendShape) {
        // A null map is ignored rather than forwarded to the renderer.
        if (null != renderer && null != blendShape) {
            renderer.applyBlendShapes(blendShape);
        }
    }

    public final void checkAuthorization() {
        // Only shows a message on denial; it never changes the authorized flag.
        AuthChecker.check(appContext, new AuthCallback() {
            @Override
            public void onResult(boolean authorised, String name) {
                if (!authorised) {
                    textureHolder.showMessage("您还没有获得功能授权\n请联系示例公司：business@company.example");
                }
            }
        });
    }

    /**
     * Bind SurfaceTexture, the key steps.
     */
    public final void bindTextureView(TextureView view) {
        // The listener forwards surface events to the renderer, so this needs initRenderer to have
        // run first.
        surfaceListener = new TextureOrientationListener();
        surfaceListener.setListener(renderer);
        view.setSurfaceTextureListener(surfaceListener);
        textureHolder = new TextureHolder(view);
        checkAuthorization();
    }

    public final void updateScreenSize(int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
        DisplayMetrics dm = new DisplayMetrics();
        // Only an Activity exposes a window manager. With setResolution(720, 1280) and an
        // application context, the resolution stays 720x1280. With an Activity on a 1080x2340
        // display it becomes 1080x2340, while width and height stay 720x1280.
        if (appContext instanceof Activity) {
            ((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            resolutionWidth = dm.widthPixels;
            resolutionHeight = dm.heightPixels;
        }
    }

    /**
     * Renderer初始化
     */
    public final void initRenderer(TextureView view) {
        // The scheme is set up first, so its cached grading reaches the engine config before the
        // renderer exists.
        initScheme();

        renderer = new ArEngineHost(appContext, width, height, resolutionWidth, resolutionHeight,
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    if (null != session) {
                        session.startPlayback();
                    }
                }
            });

        // Fires after the engine finishes a loadCaseWithResPath call; attaching the touch listener
        // here keeps touches away from the renderer until a case is loaded.
        ARPEngine.getInstance().setCompletedListener(new ARPEngine.CompletedListener() {
            @Override
            public void completedListener() {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (dumixListener != null) {
                            dumixListener.onDrawViewTouch(event);
                        }
                        if (renderer != null) {
                            // The renderer's return value decides whether the touch event is
                            // consumed.
                            return renderer.dispatchTouch(event);
                        }
                        return false;
                    }
                });

                if (dumixListener != null) {
                    // The state codes match the rest of this class: 1 carries progress or timing
                    // text, and 0 marks completion.
                    dumixListener.onStateChanged(DumixState.APPEND_LOG, "Load Case Time : " + timer.stop("KEY_LOAD_CASE"));
                    dumixListener.onStateChanged(DumixState.LOAD_CASE_COMPLETED, "case load completed");
                }
                // In landscape, the rotation sync is posted with a 50 ms delay instead of running
                // inline.
                if (ScreenConfig.isLandscape(appContext)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 同步横屏方向
                            sendOrientation("landscape_left");
                        }
                    }, 50);
                }
            }
        });

    }

    public final void loadCase() {
        // Priority order: an existing explicit case path, then a cached download that
        // DownloadManager marks as succeeded, then ensureCase.
        if (!TextUtils.isEmpty(casePath) && new File(casePath).exists()) {
            loadCaseFromPath(casePath);
        } else {
            String caseDir = getCaseDirectory();
            File caseFile = new File(caseDir + File.separator + DownloadManager.caseDirName);
            if (caseFile.exists() && DownloadManager.isSucceed(caseFile)) {
                // The cached case loads from the "ar" subfolder of the cache directory, the same
                // place a finished download loads from.
                ARPEngine.getInstance().loadCaseWithResPath(caseDir + File.separator + "ar");
            } else {
                ensureCase(caseFile, caseDir);
            }
        }
    }

    public final void ensureCase(File caseFile, String caseCacheDir) {
        // An existing but incomplete case directory is handed to DownloadManager.loadCase; an
        // existing complete one needs nothing here.
        if (caseFile.exists()) {
            if (!DownloadManager.isSucceed(caseFile)) {
                // 异常
                DownloadManager.getInstance().loadCase(caseCacheDir);
            }
        } else {
            // Creates the case directory before fetching, so a retry later finds it and takes the
            // incomplete branch instead.
            caseFile.mkdirs();
            downloadCase();
        }
    }

    public final void downloadCase() {
        final String caseCacheDir = getCaseDirectory();
        // The listener is registered before startDownload so that the stage callbacks reach it.
        CaseDownloadManager.getInstance().setListener(new CaseDownloadManager.Listener() {

            @Override
            public void onStart(int stage) {
                // Stage 1 starts the download timer, stage 2 reports the download time and starts
                // the unzip timer, and stage 3 reports the unzip time.
                switch (stage) {
                    case 1:
                        timer.start("KEY_CASE_DOWNLOAD");
                        break;
                    case 2:
                        if (dumixListener != null) {
                            dumixListener.onStateChanged(DumixState.APPEND_LOG,
                                "Download Time : " + timer.stop("KEY_CASE_DOWNLOAD"));
                        }
                        timer.start("KEY_CASE_UNZIP");
                        break;
                    case 3:
                        if (dumixListener != null) {
                            dumixListener.onStateChanged(DumixState.APPEND_LOG, "Unzip Time : " + timer.stop("KEY_CASE_UNZIP"));
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onMessage(String msg) {
                if (dumixListener != null) {
                    dumixListener.onStateChanged(DumixState.APPEND_LOG, msg);
                }
            }

            @Override
            public void onFinish(int code) {
                // Only code 0 loads the unpacked case; any other code leaves the case unloaded,
                // with no retry here.
                if (code == 0) {
                    loadCaseFromPath(caseCacheDir + File.separator + "ar");
                }
            }
        });
        CaseDownloadManager.getInstance().startDownload(appContext, caseUrl, caseCacheDir, "0000");
    }

    public final void loadCaseFromPath(String path) {
        // Started just before the engine load; the completion listener in initRenderer stops it
        // and reports the elapsed time.
        timer.start("KEY_LOAD_CASE");
        ARPEngine.getInstance().loadCaseWithResPath(path);
    }

    /**
     * 初始化并加载视觉指令Scheme
     */
    public final void initScheme() {
        // The scheme is built only once; later calls only reload it.
        if (scheme == null) {
            scheme = new SchemeManager(appContext);
            scheme.init(null);
            // Applies the grading the scheme already has straight away; loadScheme may then apply
            // a newer one.
            applyGrading(scheme.getGrading());
        }
        loadScheme();
    }

    public final void loadScheme() {
        if (null != scheme) {
            // A failed update is ignored, so the previously applied grading stays in effect.
            scheme.setErrorCallback(new ICallbackWith<String>() {
                @Override
                public void run(String error) {
                    // 更新失败时不做处理
                }

            });
            scheme.loadScheme(new ICallbackWith<JSONObject>() {
                @Override
                public void run(JSONObject json) {
                    applyGrading(json);
                }
            });
        }
    }

    public final void applyGrading(JSONObject grading) {
        if (null != grading) {
            // gradingJson is updated even if the engine rejects the config on the next line.
            gradingJson = grading.toString();
            try {
                // Any failure, including errors, is swallowed so that config problems do not abort
                // initialization.
                ARPEngine.getInstance().setConfig("grading", gradingJson);
            } catch (Throwable e) {
                // 配置失败时忽略
            }
        }
    }

    public final void initSession() {
        // The renderer is passed in at construction, so initRenderer must have run first.
        session = new SpeechStreamPlayer(appContext, renderer, url, new SessionCallback() {

            @Override
            public void onStateChanged(int state, String message) {
                if (dumixListener != null) {
                    dumixListener.onStateChanged(state, message);
                }
            }

            @Override
            public void showWidget(String widgetPath) {
                if (widgetListener != null) {
                    widgetListener.showWidget(widgetPath);
                }

            }

            @Override
            public void onTextResult(SessionInfo sessionInfo) {
                if (audioProcessListener != null) {
                    // Token QUERY routes recognition results to the audio listener; token REPLY
                    // passes the session id string to the subtitle callback.
                    if (sessionInfo.getToken().equals("QUERY")) {
                        audioProcessListener.audioProcessResult(new TextResponseBodyWrap(sessionInfo));
                    }
                }
                if (subtitleCallback != null) {
                    if (sessionInfo.getToken().equals("REPLY")) {
                        subtitleCallback.subtitle(sessionInfo.getSessionId());
                    }
                }

            }

            @Override
            public void onUnitSessionResult(String unitSessionResult) {
                if (unitSessionListener != null) {
                    unitSessionListener.onUnitSessionResult(unitSessionResult);
                }
            }

        });
    }

    public final String getCaseDirectory() {
        // Uses the app-specific external files directory; mkdir creates only the single "case"
        // level inside it.
        File dir = appContext.getExternalFilesDir(null);
        File caseCacheDir = new File(dir, "case");
        if (!caseCacheDir.exists()) {
            caseCacheDir.mkdir();
        }
        return caseCacheDir.getAbsolutePath();
    }

    public interface AudioProcessListener {
        void audioProcessResult(TextResponseBodyWrap textResponseBodyWrap);
    }

    public interface SubtitleCallback {
        void subtitle(String subtitle);
    }

    public interface WidgetListener {
        void showWidget(String widgetPath);
    }

    /**
     * Equivalent to returning authorized.
     */
    public final boolean isAuthorized() {
        if (!authorized) {
            return false;
        }
        return true;
    }

    public final void sendOrientation(String orientation) {
        // The engine expects a nested payload: event_name at the top level and event_data holding
        // node and operation.
        HashMap<String, Object> map = new HashMap<>();
        map.put("event_name", "landscape_operation");
        HashMap<String, Object> dataMap = new HashMap();
        dataMap.put("node", "avatar");
        dataMap.put("operation", orientation);
        map.put("event_data", dataMap);
        ARPMessage.getInstance().sendMessage(1902, map);
        // Only "landscape_left" and "portrait" change the renderer rotation; any other value sends
        // the event alone.
        if ("landscape_left".equals(orientation)) {
            renderer.setRotation(PixelRotation.RotateLeft);
        } else if ("portrait".equals(orientation)) {
            renderer.setRotation(PixelRotation.NoRotation);
        }
    }
}
