/*
 * Stand-in for the WebSocket library's protocol draft type, under the name the app's code uses.
 * The library itself is replaced by Java-WebSocket; this type has no members the app calls.
 */
package u3007Ooo.O8u3007oO8u300788.OOu30078;

public abstract class Oo0 {
}
