/*
 * Builds a Robolectric activity holding a TextureView and brings DigitalHuman up through it,
 * recording every state callback and touch it reports. serve writes a temporary content folder (a
 * capacity config and a one-entry case.zip) and starts the avatar service and file server once per
 * JVM. reset clears the library's static singletons and points its URLs at those servers. launch
 * then initialises the library, hands the view a 720 by 1280 surface and waits for state 6. close
 * waits for merged speech to drain before the surface is destroyed and the library released.
 */
package com.baidu.ar.dumixhuman.dumix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;

import app.ar.bridge.DebugConfig;
import app.avatar.voice.VoiceRecorder;
import app.background.task.ThreadPoolHolder;
import app.core.util.ServerUrls;
import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.arplay.core.message.ARPMessage;
import download.cache.CaseDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.service.AvatarServiceStub;
import stub.service.FileServerStub;

/** Starts DigitalHuman as an app does, against the service stand-ins, and resets the singletons. */
public class HumanRig implements DumixListener {
    public static File content;
    public static AvatarServiceStub service;
    public static FileServerStub files;

    public Activity activity;
    public TextureView view;
    /**
     * The same texture object is reported as available in launch and as destroyed in close.
     */
    public SurfaceTexture surface = new SurfaceTexture(0);
    public DigitalHuman human;
    /**
     * Each entry is "state:msg". Thread-safe lists let codes() and waitFor read them while
     * callbacks append.
     */
    public final List<String> states = new CopyOnWriteArrayList<>();
    public final List<MotionEvent> touches = new CopyOnWriteArrayList<>();

    /**
     * The null check under the class lock means only the first call does the set-up; later calls
     * return at once.
     */
    public static synchronized void serve() throws Exception {
        if (service != null) {
            return;
        }
        content = Files.createTempDirectory("content").toFile();
        File conf = new File(content, "ar-client/capacity/conf");
        // Files.write does not create folders, so the parent chain is made first.
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "{\"grading\":{\"contrast\":1.2}}".getBytes("UTF-8"));
        zip(new File(content, "case.zip"), "ar/main.json");
        service = AvatarServiceStub.launch();
        files = new FileServerStub(content).start();
    }

    /**
     * Each entry holds its own name in UTF-8, so zip(f, "ar/main.json") gives one entry of 12
     * bytes. Closing the stream at the end of the try block writes the zip directory.
     */
    public static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes("UTF-8"));
            }
        }
    }

    /**
     * serve runs first because the base URL set below needs files to exist. The singletons are
     * cleared so that state left by an earlier test does not carry into the next one.
     */
    public static void reset() throws Exception {
        serve();
        DigitalHuman.instance = null;
        DigitalHuman.appContext = null;
        ARPEngine.releaseInstance();
        ARPMessage.instance = null;
        // The chained assignment sets all three executors to null.
        ThreadPoolHolder.highExecutor = ThreadPoolHolder.defaultExecutor = ThreadPoolHolder.lowExecutor = null;
        CaseDownloadManager.InstanceHolder.instance = new CaseDownloadManager();
        VoiceRecorder.instance = null;
        DebugConfig.debugDir = "/sdcard/debug/";
        ServerUrls.baseUrl = files.url("");
        // The host's media player: each merged WAV lasts 40 ms a frame.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    public static HumanRig start() throws Exception {
        reset();
        return launch();
    }

    /**
     * Unlike start, this does not reset, so it runs over whatever singletons are already in place.
     */
    public static HumanRig launch() throws Exception {
        HumanRig rig = new HumanRig();
        rig.activity = Robolectric.buildActivity(Activity.class).setup().get();
        rig.view = new TextureView(rig.activity);
        rig.activity.setContentView(rig.view);
        rig.human = DigitalHuman.getInstance();
        // Points the case at the served case.zip before initialisation starts.
        rig.human.caseUrl = files.url("/case.zip");
        rig.human.setContext(rig.activity).setUrl(service.url()).setDumixListener(rig).initDumix(rig.view);
        // initDumix must have given the view a surface listener, or this call throws a
        // NullPointerException. Here the rig plays the part of the system making the surface
        // available.
        rig.view.getSurfaceTextureListener().onSurfaceTextureAvailable(rig.surface, 720, 1280);
        rig.waitFor(() -> rig.codes().contains(6));
        // One more idle runs anything still posted to the main looper when state 6 arrived.
        ShadowLooper.idleMainLooper();
        return rig;
    }

    /** Idles the main looper, as the host's would run, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall time. Each pass advances the main looper by 40 ms and
        // sleeps 20 ms so other threads can progress. The condition is checked once more after the
        // loop, so one that turns true at the deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Takes the number before the first colon of each entry, so "6:ready" gives 6. An entry with
     * no colon makes substring throw.
     */
    public List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (String state : states) {
            codes.add(Integer.parseInt(state.substring(0, state.indexOf(':'))));
        }
        return codes;
    }

    /**
     * Speech ends (a merged reply is played and its frames applied, so none reach the next test's
     * engine), the view goes away, then the app releases the library.
     */
    public void close() throws Exception {
        // mergeDone false and no queued media means no reply is still being played.
        waitFor(() -> !human.session.mergeDone
                && (human.session.mediaPlayer == null || human.session.mediaPlayer.pendingQueue.isEmpty()));
        // The surface goes before destroy, in the order an app's view would report it.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        human.destroy();
    }

    @Override
    public void onStateChanged(int state, String msg) {
        states.add(state + ":" + msg);
    }

    @Override
    public void onDrawViewTouch(MotionEvent event) {
        touches.add(event);
    }
}
