/*
 * Holds the server endpoints: two are built from the mutable baseUrl, so reassigning it redirects
 * them, while launchArUrl returns a fixed absolute address that baseUrl does not affect.
 */
package app.core.util;

public final class ServerUrls {

    public static String baseUrl = "https://ar-content.example";

    public static String launchArUrl() {
        return "https://aip.baidubce.com/rpc/2.0/brain/v1/ar/launchar";
    }

    public static String authenticationUrl() {
        return baseUrl + "/artrack-bos/content/authentication";
    }

    public static String capacityConfUrl() {
        return baseUrl + "/ar-client/capacity/conf";
    }
}
