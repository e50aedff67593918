/*
 * Stand-in for the remote digital-human speech/animation service, which cannot be reached here.
 * A Java-WebSocket server on a loopback port that answers as DigitalSocketManager reads it: one
 * JSON text frame a reply with "action", "code" ("message" when not 0), "requestId" and "body" as
 * a JSON string. Speech is computed from the text: one THREEJS frame a character, each a 40 ms
 * 16 kHz mono 16-bit WAV tone and blend-shape values derived from that character. The dialogue
 * service behind the two query actions is stood in for by echoing the question. Start it with
 * AvatarServiceStub.launch() and point DigitalHuman.setUrl at url().
 */
package stub.service;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AvatarServiceStub extends WebSocketServer {
    public static final int SAMPLE_RATE = 16000;
    /** Samples in one 40 ms frame. */
    public static final int FRAME_SAMPLES = SAMPLE_RATE / 25;

    public static final Timer FLUSHER = new Timer("AvatarServiceStub flusher", true);

    /**
     * Java-WebSocket 1.6.0's selector thread, on finishing a write, can set a connection back to
     * read-only just after another thread queued a frame (a reply, or the answer to a close), and
     * the frame then waits for the next send: a CONNECT reply was seen held so. Every 20 ms, write
     * demand is raised again for each connection that still has frames queued.
     */
    public final TimerTask flusher = new TimerTask() {
        @Override
        public void run() {
            for (WebSocket conn : getConnections()) {
                if (conn.hasBufferedData()) {
                    onWriteDemand(conn);
                }
            }
        }
    };

    public final CountDownLatch started = new CountDownLatch(1);
    /** Voice-input PCM gathered per connection until AUDIO_QUERY_INTERRUPT. */
    public final Map<WebSocket, ByteArrayOutputStream> voice = new ConcurrentHashMap<>();

    public AvatarServiceStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts on a free loopback port and waits until it listens. */
    public static AvatarServiceStub launch() throws InterruptedException {
        AvatarServiceStub server = new AvatarServiceStub(0);
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        FLUSHER.schedule(flusher, 20, 20);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        flusher.cancel();
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        voice.put(conn, new ByteArrayOutputStream());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        voice.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        ByteArrayOutputStream buffer = voice.get(conn);
        if (buffer != null) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            buffer.write(bytes, 0, bytes.length);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject request = new JSONObject(message);
            String action = request.optString("action");
            String requestId = request.optString("requestId");
            String body = request.optString("body");
            switch (action) {
                case "CONNECT":
                    JSONObject app = new JSONObject(body);
                    if (app.optString("appId").isEmpty() || app.optString("appKey").isEmpty()) {
                        reply(conn, "CONNECT", requestId, 1, "appId and appKey are required", null);
                    } else {
                        reply(conn, "CONNECT", requestId, 0, null, null);
                    }
                    break;
                case "HEART_BEAT":
                    break;
                case "TEXT_RENDER":
                    speak(conn, requestId, new JSONObject(body), false);
                    break;
                case "TEXT_QUERY":
                    speak(conn, requestId, new JSONObject(body), true);
                    break;
                case "TEXT_ROBOT_QUERY":
                    JSONObject unit = new JSONObject(body);
                    String sessionId = unit.optString("session_id");
                    JSONObject session = new JSONObject()
                            .put("session_id", sessionId.isEmpty() ? UUID.randomUUID().toString() : sessionId)
                            .put("user_id", unit.optString("user_id"));
                    reply(conn, "DOWN_SESSION_ID", requestId, 0, null, session.toString());
                    speak(conn, requestId, new JSONObject(unit.optString("query")), true);
                    break;
                case "QUERY_BS":
                    blendShape(conn, requestId, new JSONObject(body));
                    break;
                case "AUDIO_QUERY_INTERRUPT":
                    ByteArrayOutputStream buffer = voice.get(conn);
                    byte[] pcm = buffer == null ? new byte[0] : buffer.toByteArray();
                    if (buffer != null) {
                        buffer.reset();
                    }
                    String transcript = "语音输入 " + (pcm.length / 2 * 1000L / SAMPLE_RATE) + "ms 音量 "
                            + String.format("%.3f", level(pcm));
                    reply(conn, "DOWN_SUBTITLE", null, 0, null, subtitle(transcript, "QUERY"));
                    break;
                default:
                    if (!requestId.isEmpty()) {
                        reply(conn, "THREEJS", requestId, 1, "unknown action " + action, null);
                    }
                    break;
            }
        } catch (Exception e) {
            reply(conn, "THREEJS", null, 2, "bad request: " + e.getMessage(), null);
        }
    }

    /**
     * Streams the spoken text: TEXT_RENDER speaks the ARDL's text, a query speaks the answer to it.
     * A widget the ARDL names follows the first frame.
     */
    public void speak(WebSocket conn, String requestId, JSONObject ardl, boolean query) throws Exception {
        String text = ardl.optString("text");
        String spoken = query ? answer(text) : text;
        String widget = ardl.optString("widget");
        for (int i = 0; i < spoken.length(); i++) {
            char c = spoken.charAt(i);
            JSONObject agent = new JSONObject()
                    .put("audio", Base64.getEncoder().encodeToString(toneWav(c)))
                    .put("values", values(c));
            JSONObject frame = new JSONObject()
                    .put("frame", new JSONObject().put("animation", new JSONObject().put("agent", agent)))
                    .put("initial", i == 0)
                    .put("last", i == spoken.length() - 1);
            reply(conn, "THREEJS", requestId, 0, null, frame.toString());
            if (i == 0 && !widget.isEmpty()) {
                reply(conn, "DOWN_CLIENT", requestId, 0, null, widget);
            }
        }
        reply(conn, "DOWN_SUBTITLE", requestId, 0, null, subtitle(spoken, "REPLY"));
    }

    /** The dialogue service's stand-in: answers by echoing the question. */
    public static String answer(String question) {
        return "你说的是：" + question;
    }

    /** Blend-shape values for a QUERY_BS chunk, from its audio level (0 without audio). */
    public void blendShape(WebSocket conn, String requestId, JSONObject chunk) throws Exception {
        double level = 0;
        String audio = chunk.isNull("audio") ? "" : chunk.optString("audio");
        if (!audio.isEmpty()) {
            try {
                level = level(Base64.getDecoder().decode(audio.replaceAll("\\s", "")));
            } catch (IllegalArgumentException e) {
                reply(conn, "DOWN_BLENDSHAPE", requestId, 1, "audio is not base64: " + e.getMessage(), null);
                return;
            }
        }
        JSONObject values = new JSONObject().put("jawOpen", level).put("mouthClose", 1 - level);
        JSONObject body = new JSONObject()
                .put("frame", new JSONObject().put("animation", new JSONObject().put("agent",
                        new JSONObject().put("values", values))))
                .put("initial", chunk.optBoolean("is_start"))
                .put("last", chunk.optBoolean("is_finish"));
        reply(conn, "DOWN_BLENDSHAPE", requestId, 0, null, body.toString());
    }

    public static String subtitle(String content, String type) throws Exception {
        return new JSONObject().put("completed", true).put("content", content).put("type", type).toString();
    }

    public static void reply(WebSocket conn, String action, String requestId, int code, String message,
            String body) {
        try {
            JSONObject json = new JSONObject().put("action", action).put("code", code);
            if (requestId != null) {
                json.put("requestId", requestId);
            }
            if (message != null) {
                json.put("message", message);
            }
            if (body != null) {
                json.put("body", body);
            }
            conn.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Blend-shape values of one spoken character. */
    public static JSONObject values(char c) throws Exception {
        return new JSONObject()
                .put("jawOpen", (c % 10) / 10.0)
                .put("mouthSmile", (c / 10 % 10) / 10.0);
    }

    /** A 40 ms WAV (44-byte header) holding a tone whose pitch comes from the character. */
    public static byte[] toneWav(char c) {
        double frequency = 200 + (c % 40) * 20;
        ByteBuffer wav = ByteBuffer.allocate(44 + FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + FRAME_SAMPLES * 2).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(FRAME_SAMPLES * 2);
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return wav.array();
    }

    /** RMS level of 16-bit little-endian PCM, from 0 to 1. */
    public static double level(byte[] pcm) {
        int samples = pcm.length / 2;
        if (samples == 0) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            double s = buffer.getShort() / 32768.0;
            sum += s * s;
        }
        return Math.sqrt(sum / samples);
    }
}
