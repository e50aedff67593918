/*
 * Runs the library as an app would, on Robolectric (the Android host here), against the service
 * stand-ins in stubs/. Run it with the README's example command.
 */
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;

import app.core.util.ServerUrls;

import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.digitalman.bean.BlendShapeRequest;
import com.baidu.ar.digitalman.bean.BlendShapeResponse;
import com.baidu.ar.dumixhuman.dumix.BlendShapePlayer;
import com.baidu.ar.dumixhuman.dumix.DigitalHuman;
import com.baidu.ar.dumixhuman.dumix.DumixListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.service.AvatarServiceStub;
import stub.service.FileServerStub;

/**
 * The Robolectric runner supplies Android classes on the JVM, including the Looper, Toast and
 * MediaPlayer shadows; run drives one whole session in order, and each step depends on the one
 * before it.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalHumanExample {

    @Test
    public void run() throws Exception {
        // The content the file server hosts: a scheme with a grading object and a case zip.
        File root = Files.createTempDirectory("content").toFile();
        // The grading object in this file is what the later wait on gradingJson looks for, through
        // its contrast key.
        File conf = new File(root, "ar-client/capacity/conf");
        // The nested folders must exist before Files.write, which otherwise fails because the
        // parent directory is missing.
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "{\"grading\":{\"contrast\":1.1}}".getBytes(StandardCharsets.UTF_8));
        // try-with-resources closes the stream, which finishes the zip, so the archive is complete
        // before the file server hands it out.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "case.zip")))) {
            zip.putNextEntry(new ZipEntry("ar/main.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        AvatarServiceStub service = AvatarServiceStub.launch();
        FileServerStub files = new FileServerStub(root).start();
        ServerUrls.baseUrl = files.url("");

        // The host's media player: every file lasts 40 ms a character of the reply.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));

        // setup() drives the activity through create, start and resume, so it can take a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView view = new TextureView(activity);
        activity.setContentView(view);
        // The listener releases this latch on state 6, and the run waits for it before going on.
        CountDownLatch connected = new CountDownLatch(1);
        DigitalHuman human = DigitalHuman.getInstance();
        human.caseUrl = files.url("/case.zip");
        human.setContext(activity).setUrl(service.url()).setDumixListener(new DumixListener() {
            @Override
            public void onStateChanged(int state, String msg) {
                System.out.println("state " + state + ": " + msg);
                if (state == 6) {
                    connected.countDown();
                }
            }

            @Override
            public void onDrawViewTouch(MotionEvent event) {
                System.out.println("touch " + event.getX() + "," + event.getY());
            }
        }).initDumix(view);
        // As the host does once the view is laid out.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);

        // waitFor returns after ten seconds without throwing, so a condition that is never met
        // shows only in the printed output.
        waitFor(() -> connected.getCount() == 0);
        waitFor(() -> human.gradingJson != null && human.gradingJson.contains("contrast"));
        System.out.println("engine grading: " + ARPEngine.getInstance().config.get("grading"));
        // Prints the newest Toast text, which is the channel TextureHolder uses for messages to
        // the user.
        System.out.println("licence: " + ShadowToast.getTextOfLatestToast());

        human.sendReadingMessage("你好", subtitle -> System.out.println("never: " + subtitle));
        System.out.println("sendReadingMessage without a licence: nothing sent");

        human.loadCase();
        waitFor(() -> ARPEngine.getInstance().casePath != null);
        System.out.println("case loaded from " + ARPEngine.getInstance().casePath);

        // One-element arrays let the lambdas store results that the waits on the main thread then
        // read.
        String[] widget = new String[1];
        String[] reply = new String[1];
        human.setWidgetListener(path -> widget[0] = path);
        human.sendARDLMessage("{\"text\":\"欢迎光临本店\",\"widget\":\"coupon_card\"}", "TEXT_RENDER",
                subtitle -> reply[0] = subtitle);
        // setBlendShape increments blendShapeCount on every call, so the count covers every map
        // the engine has received since this instance was created.
        waitFor(() -> reply[0] != null && widget[0] != null && ARPEngine.getInstance().blendShapeCount == 6);
        System.out.println("subtitle: " + reply[0]);
        System.out.println("widget: " + widget[0]);
        System.out.println("blend-shape frames in the engine: " + ARPEngine.getInstance().blendShapeCount);

        BlendShapeResponse[] response = new BlendShapeResponse[1];
        human.setQueryBlendShapeListener(r -> response[0] = r);
        // Skips the 44-byte WAV header and keeps 1280 bytes of PCM, which is the tone's whole data
        // chunk as the merger test counts it.
        byte[] pcm = Arrays.copyOfRange(AvatarServiceStub.toneWav('a'), 44, 44 + 1280);
        // The begin, audio and end requests go out in this order, and the answer arrives through
        // the query listener set above.
        human.queryBlendShape(BlendShapeRequest.begin());
        human.queryBlendShape(BlendShapeRequest.audio(Base64.getEncoder().encodeToString(pcm)));
        human.queryBlendShape(BlendShapeRequest.end("a", 16000, 16, 1));
        waitFor(() -> response[0] != null);
        System.out.println("queried frames: " + response[0].getBlendShapeMaps());

        CountDownLatch played = new CountDownLatch(1);
        BlendShapePlayer player = new BlendShapePlayer(human);
        player.setDataSource(response[0].getBlendShapeMaps());
        player.setOnCompletionListener(played::countDown);
        // The count is taken here so that the printout shows only the frames this player sends.
        int before = ARPEngine.getInstance().blendShapeCount;
        player.start();
        // The await waits at most five seconds, and the count is printed whether or not the player
        // finished.
        played.await(5, TimeUnit.SECONDS);
        System.out.println("played frames: " + (ARPEngine.getInstance().blendShapeCount - before));

        human.destroy();
        System.out.println("destroyed");
        service.stop();
        files.stop();
    }

    /** Idles the main looper, as the host's would run, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Runs the main looper's due tasks for 40 ms, so that posted work runs: the licence
            // answer, the case-loaded listener and the Toasts. The sleep gives background threads
            // time to make progress.
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
