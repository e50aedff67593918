/*
 * Stand-in for the WebSocket library's connection type, under the name the app's code uses. The
 * library itself is replaced by Java-WebSocket; this type has no members the app calls.
 */
package u3007Ooo.O8u3007oO8u300788;

public interface u3007Ooo_2 {
}
