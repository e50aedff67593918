/*
 * Adapts the WebSocket base class to a four-method listener: its event overrides for handshake,
 * text, binary, close and error forward to the SocketListener given to create. The URI string
 * passed to create is parsed with URI.create. TLS endpoint identification is set to HTTPS, and
 * binary frames are decoded as UTF-8 text.
 */
package app.core.common;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;

public class SocketClient extends WebSocketClient {
    /**
     * Assigned only by create; building the client through the public constructor leaves it null.
     */
    SocketListener listener;
    private static final String tagName = SocketClient.class.getSimpleName();

    public interface SocketListener {
        void onOpen(ServerHandshake handshakedata);

        void onClose(int code, String reason);

        void onError(Exception ex);

        void onMessage(String message);
    }

    public static SocketClient create(String url, SocketListener listener) {
        URI uri = URI.create(url);
        SocketClient client = new SocketClient(uri);
        client.listener = listener;
        return client;
    }

    public SocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onSetSSLParameters(SSLParameters sslParameters) {
        // HTTPS endpoint identification makes the TLS handshake check the server's hostname.
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        listener.onOpen(handshakedata);
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onMessage(ByteBuffer message) {
        super.onMessage(message);
        String data = "";
            // A read-only view is decoded, so the caller's buffer position is not moved.
            Charset charset = StandardCharsets.UTF_8;
            try {
                data = charset.newDecoder().decode(message.asReadOnlyBuffer()).toString();
            } catch (Exception e) {
                // Invalid UTF-8 makes the strict decoder throw, and the listener then receives an
                // empty string.
                e.printStackTrace();
            }
        listener.onMessage(data);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Whether the close came from the remote side is not passed on to the listener.
        listener.onClose(code, reason);
    }

    @Override
    public void onError(Exception ex) {
        listener.onError(ex);
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata frame) {
        super.onWebsocketPing(conn, frame);
    }

    public void closeClient(){
        close();
    }
}
