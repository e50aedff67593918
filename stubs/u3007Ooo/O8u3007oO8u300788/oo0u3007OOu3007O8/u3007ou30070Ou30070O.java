/*
 * Stand-in for the WebSocket library's server handshake, under the name the app's code uses: the
 * HTTP status of the opening handshake, taken from Java-WebSocket's.
 */
package u3007Ooo.O8u3007oO8u300788.oo0u3007OOu3007O8;

public class u3007ou30070Ou30070O {
    public short httpStatus;
    public String httpStatusMessage;

    public u3007ou30070Ou30070O(short httpStatus, String httpStatusMessage) {
        this.httpStatus = httpStatus;
        this.httpStatusMessage = httpStatusMessage;
    }
}
