/*
 * Stand-in for the WebSocket library's client base class, under the names the app's code uses. It
 * hands on to Java-WebSocket's WebSocketClient: that client's events reach the hooks named
 * O8〇oO8〇88 (SSL parameters, open, text, binary, close, error), and the methods below send,
 * connect and close through it.
 */
package u3007Ooo.O8u3007oO8u300788.Oo0;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLParameters;

public abstract class u3007Ooo_2 implements u3007Ooo.O8u3007oO8u300788.u3007Ooo_2 {
    public final WebSocketClient client;

    public u3007Ooo_2(URI serverUri) {
        client = new WebSocketClient(serverUri) {
            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                O8〇oO8〇88(sslParameters);
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                O8〇oO8〇88(new u3007Ooo.O8u3007oO8u300788.oo0u3007OOu3007O8.u3007ou30070Ou30070O(
                        handshake.getHttpStatus(), handshake.getHttpStatusMessage()));
            }

            @Override
            public void onMessage(String message) {
                O8〇oO8〇88(message);
            }

            @Override
            public void onMessage(ByteBuffer message) {
                O8〇oO8〇88(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                O8〇oO8〇88(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                O8〇oO8〇88(ex);
            }
        };
    }

    /** SSL parameters, before a TLS handshake. */
    public void O8〇oO8〇88(SSLParameters sslParameters) {
    }

    /** The opening handshake is done. */
    public abstract void O8〇oO8〇88(u3007Ooo.O8u3007oO8u300788.oo0u3007OOu3007O8.u3007ou30070Ou30070O handshake);

    /** A text frame. */
    public abstract void O8〇oO8〇88(String message);

    /** A binary frame. */
    public void O8〇oO8〇88(ByteBuffer message) {
    }

    /** The connection closed. */
    public abstract void O8〇oO8〇88(int code, String reason, boolean remote);

    /** An error on the connection. */
    public abstract void O8〇oO8〇88(Exception ex);

    public void O8〇oO8〇88(u3007Ooo.O8u3007oO8u300788.u3007Ooo_2 conn, u3007Ooo.O8u3007oO8u300788.OOu30078.Oo0 draft) {
    }

    /** Sends a text frame. */
    public void 〇Ooo(String text) {
        client.send(text);
    }

    /** Sends a binary frame. */
    public void O8〇oO8〇88(byte[] data) {
        client.send(data);
    }

    /** Connects without waiting. */
    public void OO〇8() {
        client.connect();
    }

    /** Whether the socket is closed. */
    public boolean O〇80Oo0O() {
        return client.isClosed();
    }

    public void 〇〇() {
        client.close();
    }

    public void O〇o8ooOo〇() {
        client.close();
    }
}
