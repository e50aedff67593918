package app.ar.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;

import app.avatar.voice.VoicePlayer;
import app.core.common.SessionInfo;
import avatar.sdk.core.support.task.MessageWrapper;
import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.digitalman.bean.ReqExtra;
import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.service.AvatarServiceStub;

/** Speech jobs begin behind the licence, at the session calls DigitalHuman makes once authorised. */
@RunWith(RobolectricTestRunner.class)
public class SpeechStreamPlayerTest {
    HumanRig rig;
    String[] subtitle = new String[1];

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    void send(String text, String action, ReqExtra extra) throws Exception {
        rig = rig == null ? HumanRig.start() : rig;
        rig.human.subtitleCallback = s -> subtitle[0] = s;
        rig.human.session.sendRequest(MessageWrapper.getInstance().wrap(text), action, extra);
    }

    @Test
    public void readingMergesTheSpeechAndPlaysItOnTheNextFrame() throws Exception {
        rig = HumanRig.start();
        long[] merged = new long[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            merged[0] = rig.human.session.mergedFile.length();
            return new ShadowMediaPlayer.MediaInfo(120, 0);
        });
        send("你好呀", "TEXT_RENDER", null);
        rig.waitFor(() -> rig.codes().contains(5) && ARPEngine.getInstance().blendShapeCount == 3);
        assertEquals("你好呀", subtitle[0]);
        assertEquals(44 + 3 * 1280, merged[0]);
        assertEquals(Arrays.asList(6, 1, 2, 2, 2, 4, 5), rig.codes());
        assertEquals(('呀' % 10) / 10.0, ARPEngine.getInstance().blendShape.get("jawOpen"), 0);
    }

    @Test
    public void repliesWithoutAFrameOrWithoutValuesStillEndInSpeech() throws Exception {
        AvatarServiceStub server = new AvatarServiceStub(0) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                if (!message.contains("TEXT_RENDER")) {
                    super.onMessage(conn, message);
                    return;
                }
                String audio = Base64.getEncoder().encodeToString(toneWav('a'));
                // Pulls the requestId value out of the request JSON text, so both replies answer
                // the same request.
                String requestId = message.replaceAll(".*\"requestId\":\"([^\"]+)\".*", "$1");
                // The first reply carries no frame. The second carries a frame whose audio has no
                // blend-shape values, and it is marked last.
                reply(conn, "THREEJS", requestId, 0, null, "{\"initial\":true}");
                reply(conn, "THREEJS", requestId, 0, null,
                        "{\"frame\":{\"animation\":{\"agent\":{\"audio\":\"" + audio + "\"}}},\"last\":true}");
            }
        };
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        rig = HumanRig.start();
        // Releases the rig's own session and opens a new one against this server, keeping the rest
        // of the rig.
        rig.human.session.release();
        rig.human.url = server.url();
        rig.human.initSession();
        // Waits for a 6 at any index past 0. The first code, from the rig's earlier session,
        // therefore cannot end the wait on its own.
        rig.waitFor(() -> rig.codes().lastIndexOf(6) > 0);
        rig.human.session.sendRequest("a", "TEXT_RENDER", null);
        rig.waitFor(() -> rig.codes().contains(5));
        // Even with no frame in one reply and no values in the other, speech ends without code 7
        // being reported.
        assertFalse(rig.codes().contains(7));
        // The rig is closed and set to null here, so tearDown does not close it a second time, and
        // the server stops after its client.
        rig.close();
        rig = null;
        server.stop();
    }

    @Test
    public void aNewClipStopsTheOneStillPlayingAndDeletesItsFile() throws Exception {
        // A 100000 ms clip is still playing when the second clip arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The reply handler keeps the connection alive, so the handshake and other traffic still
        // go to the default handling and only TEXT_RENDER requests get the custom replies.
        VoicePlayer player = new VoicePlayer(null, null);
        File first = File.createTempFile("first", ".wav");
        File second = File.createTempFile("second", ".wav");
        List<BlendShapeParams> frames = List.of(new BlendShapeParams(new HashMap<>(), ""));
        player.enqueueAndPlay(frames, first);
        // Keeps the first MediaPlayer, because player.mediaPlayer will point to the new one after
        // the second call.
        MediaPlayer playing = player.mediaPlayer;
        player.enqueueAndPlay(frames, second);
        assertFalse(first.exists());
        // The first player has been driven to END, which means it was released rather than only
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertTrue(second.exists() && player.mediaPlayer.isPlaying());
        player.onIdle();
    }

    @Test
    public void chatRepliesWithSpeech() throws Exception {
        send("你好", "TEXT_QUERY", null);
        String answer = AvatarServiceStub.answer("你好");
        // Waits for one blend-shape frame per character of the answer, the same rule the reading
        // test checks.
        rig.waitFor(() -> subtitle[0] != null && ARPEngine.getInstance().blendShapeCount == answer.length());
        assertEquals(answer, subtitle[0]);
    }

    @Test
    public void unitChatHandsTheSessionToItsListener() throws Exception {
        ReqExtra extra = new ReqExtra();
        extra.sessionId = "session-7";
        extra.userId = "user-7";
        String[] session = new String[1];
        rig = HumanRig.start();
        // The listener is set before send, which reuses this rig, so the listener stays registered
        // for the request.
        rig.human.setUnitSessionListener(result -> session[0] = result);
        send("天气", "TEXT_ROBOT_QUERY", extra);
        rig.waitFor(() -> session[0] != null && subtitle[0] != null);
        JSONObject result = new JSONObject(session[0]);
        // Fields set on ReqExtra come back in the session result under snake_case names.
        assertEquals("session-7", result.getString("session_id"));
        assertEquals("user-7", result.getString("user_id"));
        assertEquals(AvatarServiceStub.answer("天气"), subtitle[0]);
    }

    @Test
    public void voiceInputStreamsMicrophoneAudioAndReturnsTheRecognition() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        // A microphone that delivers a loud buffer every 20 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt makes the read report failure instead of returning data.
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                // Fills the buffer with 16-bit samples of 0x4000 until fewer than the two bytes a
                // putShort needs remain.
                while (buffer.remaining() > 1) {
                    buffer.putShort((short) 0x4000);
                }
                // Reports the whole requested size as read, so every read delivers a full buffer.
                return size;
            }
        });
        rig = HumanRig.start();
        SessionInfo[] recognised = new SessionInfo[1];
        rig.human.audioProcessListener = result -> recognised[0] = result.sessionInfo;
        rig.human.session.startRecording();
        // Stops recording only after the service has received PCM for some session, so audio has
        // actually been streamed.
        rig.waitFor(() -> HumanRig.service.voice.values().stream().anyMatch(pcm -> pcm.size() > 0));
        rig.human.session.stopRecording();
        rig.waitFor(() -> recognised[0] != null);
        assertEquals("QUERY", recognised[0].getToken());
        assertTrue(recognised[0].getSessionId(), recognised[0].getSessionId().startsWith("语音输入 "));
        // Differing from the 0 ms, volume 0.000 text shows that recognised audio had both length
        // and volume.
        assertNotEquals("语音输入 0ms 音量 0.000", recognised[0].getSessionId());
    }
}
