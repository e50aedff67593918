/*
 * Drives DigitalSocketManager against AvatarServiceStub, a local WebSocket service whose onMessage
 * each test overrides to send chosen replies. connect() starts the stub and waits for it, builds a
 * manager on the stub's URL and installs a message callback. It then runs the beforeConnect hook
 * and connects. The connection, subtitle and request callbacks all append to one shared list, so
 * tests assert both content and order. tearDown releases the manager and then stops the stub.
 */
package app.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.ar.digitalman.bean.BlendShapeRequest;
import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.service.AvatarServiceStub;

@RunWith(RobolectricTestRunner.class)
public class DigitalSocketManagerTest {
    AvatarServiceStub server;
    DigitalSocketManager manager;
    /**
     * Callbacks arrive on socket threads while the test thread reads, so the list is a
     * CopyOnWriteArrayList.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The request callback passed to sendRequest. It logs a tag per callback, and adds the text
     * for progress and failure.
     */
    final ResultCallback recorder = new ResultCallback() {
        public void onStart() {
            events.add("start");
        }

        public void onJsonResult(JSONObject result) {
            events.add("frame");
        }

        public void onProgress(String content) {
            events.add("progress " + content);
        }

        public void onUnitSessionResult(String sessionId) {
            events.add("session");
        }

        public void onFailure(String message) {
            events.add("failure " + message);
        }

        public void onFinish() {
            events.add("finish");
        }
    };

    @After
    public void tearDown() throws Exception {
        manager.release();
        server.stop();
    }

    /** Runs on the new manager before it connects. */
    Runnable beforeConnect = () -> { };

    /** The stand-in service with one answer changed, started on a free port; connects a manager. */
    void connect(AvatarServiceStub service) throws Exception {
        server = service;
        server.start();
        // Waits at most ten seconds for the stub to signal that it has started.
        server.started.await(10, TimeUnit.SECONDS);
        manager = new DigitalSocketManager(server.url());
        manager.setMessageCallback(new MessageCallback() {
            // Final results are logged as "subtitle <sessionId>". Partial results and failures are
            // ignored.
            public void onFinalResult(SessionInfo info) {
                events.add("subtitle " + info.getSessionId());
            }

            public void onPartialResult(SessionInfo info) {
            }

            public void onFailure(String error) {
            }
        });
        // Runs after the message callback is installed but before connect, so a test can issue a
        // request while the socket is not yet ready.
        beforeConnect.run();
        manager.connect(new ValueCallback<SessionState>() {
            public void onSuccess(SessionState state) {
                events.add("connected " + state);
            }

            public void onError(String error) {
                events.add("error " + error);
            }
        });
    }

    @Test
    public void refusedAuthIsResentFiveTimesThenReported() throws Exception {
        AtomicInteger connects = new AtomicInteger();
        // This request goes out before the socket is ready, and its expected first event is
        // "progress == socket is not ready".
        beforeConnect = () -> manager.sendRequest("{}", "TEXT_RENDER", null, recorder);
        connect(new AvatarServiceStub(0) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                connects.incrementAndGet();
                reply(conn, "CONNECT", null, 1, "refused", null);
            }
        });
        // The reported error joins the code and the text, giving "[1]:auth fail. refused".
        HumanRig.waitFor(() -> events.contains("error [1]:auth fail. refused"));
        assertEquals("progress == socket is not ready", events.get(0));
        // The count covers every message the stub received. Six means the first auth attempt plus
        // five resends, and the early request never reached the stub.
        assertEquals(6, connects.get());
        manager.sendRequest("{}", "TEXT_RENDER", null, recorder);
        // Index 2 follows the early progress and the auth error. Once auth has failed, requests
        // report progress instead of being sent.
        assertEquals("progress socket auth is fail", events.get(2));
    }

    @Test
    public void repliesForAnotherRequestAreDroppedAndErrorsCarryTheirCode() throws Exception {
        connect(new AvatarServiceStub(0) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                // For a TEXT_RENDER request the stub first sends an extra THREEJS reply tagged
                // "msg0", then falls through to its normal handling.
                if (message.contains("TEXT_RENDER")) {
                    reply(conn, "THREEJS", "msg0", 0, null, "{\"frame\":{},\"last\":true}");
                }
                super.onMessage(conn, message);
            }
        });
        HumanRig.waitFor(() -> events.contains("connected OPEN"));
        manager.sendRequest("{\"text\":\"ab\"}", "TEXT_RENDER", null, recorder);
        HumanRig.waitFor(() -> events.contains("subtitle ab"));
        // The subtitle's session id is "ab", the same as the request text.
        assertEquals(List.of("connected OPEN", "frame", "start", "frame", "finish", "subtitle ab"), events);

        // An unknown action comes back through onProgress, not onFailure, with its code prefixed.
        manager.sendRequest("{}", "NOPE", null, recorder);
        HumanRig.waitFor(() -> events.contains("progress [1]:unknown action NOPE"));

        String[] error = new String[1];
        // "%%%" is not base64. The service's error reaches the blend-shape callback as its message
        // argument, prefixed with the code.
        manager.requestBlendShape(BlendShapeRequest.audio("%%%"), (frame, initial, last, message) -> error[0] = message);
        HumanRig.waitFor(() -> error[0] != null);
        assertTrue(error[0], error[0].startsWith("[1]:audio is not base64"));
    }

    @Test
    public void blendShapeReplyWithoutFrameIsAnErrorAndWithoutValuesAnEmptyFrame() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        connect(new AvatarServiceStub(0) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                // Non-query messages, such as auth, keep the stub's default handling.
                if (!message.contains("QUERY_BS")) {
                    super.onMessage(conn, message);
                    return;
                }
                // The regex copies the request's requestId into the reply so the manager can match
                // it. The first query gets a reply with no frame, and later ones get a frame with
                // an empty agent object.
                reply(conn, "DOWN_BLENDSHAPE", message.replaceAll(".*\"requestId\":\"([^\"]+)\".*", "$1"), 0, null,
                        queries.getAndIncrement() == 0 ? "{\"last\":true}" : "{\"frame\":{\"animation\":{\"agent\":{}}}}");
            }
        });
        HumanRig.waitFor(() -> events.contains("connected OPEN"));
        List<String> replies = new CopyOnWriteArrayList<>();
        manager.requestBlendShape(BlendShapeRequest.begin(), (frame, initial, last, message) -> replies.add(frame + " " + message));
        HumanRig.waitFor(() -> replies.size() == 1);
        manager.requestBlendShape(BlendShapeRequest.begin(), (frame, initial, last, message) -> replies.add(frame + " " + message));
        HumanRig.waitFor(() -> replies.size() == 2);
        // A missing frame yields a null frame and JSONObject's "No value for frame" message. An
        // empty agent yields the frame "{}" with no message.
        assertEquals(List.of("null No value for frame", "{} null"), replies);
    }
}
