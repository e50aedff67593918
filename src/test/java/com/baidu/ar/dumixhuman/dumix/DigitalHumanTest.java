/*
 * Integration tests of DigitalHuman, run through HumanRig, which starts an activity, a
 * TextureView, the engine and a stub service. The rig exposes states, codes() and touches as
 * recorded callbacks. The engine and message singletons record what DigitalHuman sends them, and
 * engine() and lastMessage() read those records. tearDown closes any rig a test leaves set.
 */
package com.baidu.ar.dumixhuman.dumix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.MotionEvent;
import android.view.TextureView;

import app.ar.bridge.SpeechStreamPlayer;
import app.avatar.voice.VoicePlayer;
import app.avatar.voice.VoiceRecorder;
import app.background.task.ThreadPoolHolder;
import app.core.util.FileUtils;
import app.render.texture.TextureFrameSource;
import avatar.sdk.core.support.task.MessageWrapper;
import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.engine.SourceInternalTexType;
import com.baidu.ar.arplay.core.message.ARPMessage;
import com.baidu.ar.arplay.core.pixel.PixelRotation;
import com.baidu.ar.arplay.core.renderer.ARPRenderer;
import com.baidu.ar.digitalman.bean.BlendShapeRequest;
import com.baidu.ar.digitalman.bean.BlendShapeResponse;
import com.baidu.ar.digitalman.bean.ReqExtra;
import download.cache.CaseDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DigitalHumanTest {
    HumanRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    static ARPEngine engine() {
        return ARPEngine.getInstance();
    }

    /**
     * Returns the newest message sent to the engine. It throws if none has been sent.
     */
    static Map<String, Object> lastMessage() {
        List<HashMap<String, Object>> messages = ARPMessage.getInstance().messages;
        return messages.get(messages.size() - 1);
    }

    @Test
    public void initDumixBuildsEngineAppliesGradingAndConnects() throws Exception {
        rig = HumanRig.start();
        // The grading JSON is applied asynchronously, so the test waits for it.
        rig.waitFor(() -> "{\"contrast\":1.2}".equals(engine().config.get("grading")));
        assertTrue(engine().created);
        // Input width is fixed at 720, while output width follows the display width.
        assertEquals(720, engine().params.inputWidth);
        assertEquals(rig.activity.getResources().getDisplayMetrics().widthPixels, engine().params.outputWidth);
        assertTrue(engine().renderer.scripts.get(0).contains("fm:connect_filter_to_output(engine_filter)"));
        assertTrue(rig.human.renderer.renderer.getRenderOutput() instanceof TextureFrameSource);
        assertEquals(SourceInternalTexType.INTERNAL_2D_TEX, engine().renderer.inputType);
        assertTrue(rig.codes().contains(6));
    }

    @Test
    public void initDumixWithoutContextGivesNull() throws Exception {
        HumanRig.reset();
        // A view built on the application context makes initDumix return null.
        assertNull(DigitalHuman.getInstance().initDumix(new TextureView(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void licenceRefusalIsShownAndGatedCallsDoNothing() throws Exception {
        rig = HumanRig.start();
        // Starting shows two toasts, the latest of them the licence refusal.
        rig.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("您还没有获得功能授权\n请联系示例公司：business@company.example", ShadowToast.getTextOfLatestToast());
        // Fails the test if any gated call ever delivers a subtitle.
        DigitalHuman.SubtitleCallback never = subtitle -> fail();
        rig.human.sendChatMessage("你好", never);
        rig.human.sendReadingMessage("你好", never);
        rig.human.sendChatMessageForUnit("你好", new ReqExtra(), never);
        rig.human.startRecordAudio(result -> fail());
        rig.human.finishRecordAudio();
        rig.human.checkAuthorization();
        // Only checkAuthorization adds a toast. The gated calls add none.
        rig.waitFor(() -> ShadowToast.shownToastCount() == 3);
        // Gives late callbacks time to arrive before the absence of code 1 is checked.
        Thread.sleep(200);
        assertFalse(rig.codes().contains(1));
        // The gated calls keep no callbacks and create no recorder.
        assertNull(rig.human.subtitleCallback);
        assertNull(rig.human.audioProcessListener);
        assertNull(VoiceRecorder.instance);
    }

    @Test
    public void surfaceOrientationAndRenderParametersReachTheEngine() throws Exception {
        rig = HumanRig.start();
        ARPRenderer renderer = engine().renderer;
        ARPRenderer.Output output = renderer.outputs.values().iterator().next();
        // The initial surface is portrait, 720x1280.
        assertEquals(720, output.width);
        assertEquals(1280, output.height);
        assertEquals(720, engine().windowWidth);
        assertEquals(1280, engine().previewHeight);

        TextureView.SurfaceTextureListener listener = rig.view.getSurfaceTextureListener();
        // Swapping to 1280x720 sends landscape_left, rotates the output left, widens it to 1280
        // and marks touch input as landscape.
        listener.onSurfaceTextureSizeChanged(rig.surface, 1280, 720);
        assertEquals("landscape_left", ((Map) lastMessage().get("event_data")).get("operation"));
        output = renderer.outputs.values().iterator().next();
        assertEquals(PixelRotation.RotateLeft, output.rotation);
        assertEquals(1280, output.width);
        assertTrue(rig.human.renderer.touchInput.landscape);

        // Destroying the surface drops every output. A new surface reuses the last rotation.
        listener.onSurfaceTextureDestroyed(rig.surface);
        assertTrue(renderer.outputs.isEmpty());
        listener.onSurfaceTextureAvailable(rig.surface, 1280, 720);
        assertEquals(1280, engine().windowHeight);
        assertEquals(PixelRotation.RotateLeft, renderer.outputs.values().iterator().next().rotation);

        // sendOrientation both sends the message and restores rotation, width and touch mode.
        rig.human.sendOrientation("portrait");
        assertEquals("portrait", ((Map) lastMessage().get("event_data")).get("operation"));
        output = renderer.outputs.values().iterator().next();
        assertEquals(PixelRotation.NoRotation, output.rotation);
        assertEquals(720, output.width);
        assertFalse(rig.human.renderer.touchInput.landscape);

        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("light", 0.5);
        // The parameter map is sent unchanged as the latest message, and the first recorded
        // message id is 1902.
        rig.human.changeRenderParameter(parameter);
        assertEquals(parameter, lastMessage());
        assertEquals(1902, (int) ARPMessage.getInstance().messageIds.get(0));
    }

    @Test
    public void caseFromPathLoadsAndThenTouchesReachListenerAndEngine() throws Exception {
        rig = HumanRig.start();
        File dir = new File(rig.activity.getFilesDir(), "my_case");
        dir.mkdirs();
        // With a path set, the case loads from that folder as is.
        rig.human.setCasePath(dir.getPath()).loadCase();
        rig.waitFor(() -> rig.states.contains("0:case load completed"));
        assertEquals(dir.getPath(), engine().casePath);
        // The state just before completion reports the load time in seconds with three decimals,
        // e.g. "1:Load Case Time : 0.123S".
        assertTrue(rig.states.get(rig.states.size() - 2).matches("1:Load Case Time : \\d+\\.\\d{3}S"));

        // One touch at (10, 20) reaches both the rig's listener and the engine's touch input.
        rig.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(1, rig.touches.size());
        assertEquals(1, rig.human.renderer.touchInput.touchCount);
    }

    @Test
    public void caseIsDownloadedUnzippedVersionedLoadedThenTakenFromCache() throws Exception {
        rig = HumanRig.start();
        // Without a path, the case is downloaded. succeed.txt holds "0000" and the engine gets the
        // ar subfolder.
        rig.human.loadCase();
        rig.waitFor(() -> rig.states.contains("0:case load completed"));
        String caseDir = rig.human.getCaseDirectory();
        assertEquals("0000", FileUtils.readFileText(caseDir + "/succeed.txt"));
        assertTrue(new File(caseDir, "ar/main.json").isFile());
        assertEquals(caseDir + File.separator + "ar", engine().casePath);
        assertTrue(rig.states.stream().anyMatch(s -> s.startsWith("1:Download Time : ")));

        // The second load must come from cache, so no download-success state appears.
        engine().casePath = null;
        rig.states.clear();
        rig.human.loadCase();
        rig.waitFor(() -> rig.states.contains("0:case load completed"));
        assertEquals(caseDir + File.separator + "ar", engine().casePath);
        assertFalse(rig.states.contains("1:downloadFile success"));
    }

    @Test
    public void ardlMessageIsSentAsGivenAndItsWidgetReachesTheListener() throws Exception {
        rig = HumanRig.start();
        // Empty text only shows a prompt toast. Idling the main looper lets that toast appear.
        rig.human.sendARDLMessage("", "TEXT_RENDER", subtitle -> fail());
        ShadowLooper.idleMainLooper();
        assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());

        List<String> widgets = new ArrayList<>();
        String[] reply = new String[1];
        rig.human.setWidgetListener(widgets::add);
        // The text comes back as the subtitle, and the widget field goes to the widget listener.
        rig.human.sendARDLMessage("{\"text\":\"看这里\",\"widget\":\"coupon_card\"}", "TEXT_RENDER",
                subtitle -> reply[0] = subtitle);
        rig.waitFor(() -> reply[0] != null && !widgets.isEmpty());
        assertEquals("看这里", reply[0]);
        assertEquals("coupon_card", widgets.get(0));
    }

    @Test
    public void blendShapeQueryReturnsTheWholeSequenceOrTheError() throws Exception {
        rig = HumanRig.start();
        BlendShapeResponse[] response = new BlendShapeResponse[1];
        rig.human.setQueryBlendShapeListener(r -> response[0] = r);
        // 640 bytes make 320 little-endian 16-bit samples. High bytes alternate 0x20 and 0xe0 over
        // zero low bytes, i.e. +8192 and -8192.
        byte[] pcm = new byte[640];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = (byte) (i % 4 == 0 ? 0x20 : 0xe0);
        }
        // begin, audio and end form one query, and the listener receives the whole sequence once.
        rig.human.queryBlendShape(BlendShapeRequest.begin());
        rig.human.queryBlendShape(BlendShapeRequest.audio(Base64.getEncoder().encodeToString(pcm)));
        rig.human.queryBlendShape(BlendShapeRequest.end("你好", 16000, 16, 1));
        rig.waitFor(() -> response[0] != null);
        List<HashMap<String, Double>> frames = response[0].getBlendShapeMaps();
        // Three frames come back: jawOpen is 0 in the first and 0.25 in the second.
        assertEquals(3, frames.size());
        assertEquals(0.0, frames.get(0).get("jawOpen"), 0);
        assertEquals(0.25, frames.get(1).get("jawOpen"), 0.001);

        response[0] = null;
        // Bad audio yields no frames, and the error keeps its code prefix.
        rig.human.queryBlendShape(BlendShapeRequest.audio("%%%"));
        rig.waitFor(() -> response[0] != null);
        assertNull(response[0].getBlendShapeMaps());
        assertTrue(response[0].getErrorMsg(), response[0].getErrorMsg().startsWith("[1]:audio is not base64"));
    }

    @Test
    public void blendShapePlayerDrivesTheEngineAt25FpsThenCompletes() throws Exception {
        rig = HumanRig.start();
        List<HashMap<String, Double>> frames = new ArrayList<>();
        // Six frames with jawOpen 0.0 to 0.5.
        for (int i = 0; i < 6; i++) {
            HashMap<String, Double> frame = new HashMap<>();
            frame.put("jawOpen", i / 10.0);
            frames.add(frame);
        }
        CountDownLatch done = new CountDownLatch(1);
        BlendShapePlayer player = new BlendShapePlayer(rig.human);
        player.setDataSource(frames);
        player.setOnCompletionListener(done::countDown);
        long start = System.nanoTime();
        player.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // At 25 fps frames are 40 ms apart, so six frames span about 5 × 40 = 200 ms. The 190 ms
        // bound leaves slack.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(190));
        assertEquals(6, engine().blendShapeCount);
        assertEquals(frames.get(5), engine().blendShape);

        // A null blend shape is ignored, and the count stays at 6.
        rig.human.setBlendShape(null);
        assertEquals(6, engine().blendShapeCount);
    }

    @Test
    public void blendShapePlayerCompletionListenerCanStartItAgain() throws Exception {
        rig = HumanRig.start();
        HashMap<String, Double> frame = new HashMap<>();
        frame.put("jawOpen", 0.5);
        // The count of 2 lets the first completion restart the player once: three frames twice
        // gives 6.
        CountDownLatch done = new CountDownLatch(2);
        BlendShapePlayer player = new BlendShapePlayer(rig.human);
        player.setDataSource(List.of(frame, frame, frame));
        player.setOnCompletionListener(() -> {
            done.countDown();
            if (done.getCount() == 1) {
                player.start();
            }
        });
        player.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(6, engine().blendShapeCount);
    }

    @Test
    public void interruptPauseAndResumeControlPlayback() throws Exception {
        rig = HumanRig.start();
        // A 100000 ms duration keeps speech playing through every step of the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        SpeechStreamPlayer session = rig.human.session;
        // Long text keeps the session busy.
        session.sendRequest(MessageWrapper.getInstance().wrap("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十"),
                "TEXT_RENDER", null);
        rig.waitFor(() -> rig.codes().contains(4));
        VoicePlayer player = session.mediaPlayer;

        // Pausing stops the player, the engine and touch input. After a 60 ms settle, no blend
        // shapes arrive for 200 ms.
        rig.human.pause();
        rig.waitFor(() -> player.paused);
        assertFalse(engine().resumed);
        assertFalse(rig.human.renderer.touchInput.resumed);
        Thread.sleep(60);
        int frames = engine().blendShapeCount;
        Thread.sleep(200);
        assertEquals(frames, engine().blendShapeCount);

        // Resuming restarts all three, and frames resume.
        rig.human.resume();
        rig.waitFor(() -> !player.paused && engine().blendShapeCount > frames);
        assertTrue(engine().resumed);
        assertTrue(rig.human.renderer.touchInput.resumed);

        // Interrupting stops playback, releases the media player, empties the queue and sends chip
        // "idle".
        rig.human.interruptReading();
        rig.waitFor(() -> !player.playing && player.mediaPlayer == null);
        assertTrue(player.pendingQueue.isEmpty());
        assertEquals("idle", ((Map) lastMessage().get("event_data")).get("chip"));
    }

    @Test
    public void destroyReleasesEngineSchemeSessionAndDownload() throws Exception {
        rig = HumanRig.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        rig.human.session.sendRequest(MessageWrapper.getInstance().wrap("你好"), "TEXT_RENDER", null);
        rig.waitFor(() -> rig.codes().contains(4));
        // rig is cleared so tearDown does not close it a second time.
        HumanRig closing = rig;
        rig = null;
        closing.close();
        // Closing clears the engine singleton, unregisters the message handler, drops the load and
        // download listeners and shuts down the high pool.
        assertNull(ARPEngine.instance);
        assertFalse(closing.human.renderer.messageHandler.registered);
        assertNull(closing.human.scheme.loadCallback);
        assertNull(CaseDownloadManager.getInstance().listener);
        assertTrue(ThreadPoolHolder.highExecutor.isShutdown());
        // Socket close and worker exit happen asynchronously, so the test waits for both.
        closing.waitFor(() -> HumanRig.service.getConnections().isEmpty()
                && !closing.human.session.workerThread.isAlive());
        assertNull(closing.human.session.mediaPlayer.mediaPlayer);
    }
}
