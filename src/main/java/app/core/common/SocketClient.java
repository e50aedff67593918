/*
 * Adapts the WebSocket base class to a four-method listener: its event overrides for handshake,
 * text, binary, close and error forward to the SocketListener given to create. The URI string
 * passed to create is parsed with URI.create. TLS endpoint identification is set to HTTPS, and
 * binary frames are decoded as UTF-8 text.
 */
package app.core.common;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;

public class SocketClient extends u3007Ooo.O8u3007oO8u300788.Oo0.u3007Ooo_2 {
    /**
     * Assigned only by create; building the client through the public constructor leaves it null.
     */
    SocketListener listener;
    private static final String tagName = SocketClient.class.getSimpleName();

    public interface SocketListener {
        void onOpen(u3007Ooo.O8u3007oO8u300788.oo0u3007OOu3007O8.u3007ou30070Ou30070O handshakedata);

        void onClose(int code, String reason);

        void onError(Exception ex);

        void onMessage(String message);
    }

    public static SocketClient create(String tag, SocketListener listener) {
        URI uri = URI.create(tag);
        SocketClient client = new SocketClient(uri);
        client.listener = listener;
        return client;
    }

    public SocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void O8〇oO8〇88(SSLParameters sslParameters) {
        // HTTPS endpoint identification makes the TLS handshake check the server's hostname.
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    }

    @Override
    public void O8〇oO8〇88(u3007Ooo.O8u3007oO8u300788.oo0u3007OOu3007O8.u3007ou30070Ou30070O handshakedata) {
        listener.onOpen(handshakedata);
    }

    @Override
    public void O8〇oO8〇88(String message) {
        listener.onMessage(message);
    }

    @Override
    public void O8〇oO8〇88(ByteBuffer message) {
        super.O8〇oO8〇88(message);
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
    public void O8〇oO8〇88(int code, String reason, boolean remote) {
        // Whether the close came from the remote side is not passed on to the listener.
        listener.onClose(code, reason);
    }

    @Override
    public void O8〇oO8〇88(Exception ex) {
        listener.onError(ex);
    }

    @Override
    public void O8〇oO8〇88(u3007Ooo.O8u3007oO8u300788.u3007Ooo_2 conn, u3007Ooo.O8u3007oO8u300788.OOu30078.Oo0 draft) {
        super.O8〇oO8〇88(conn, draft);
    }

    public void closeClient(){
        〇〇();
    }
}
