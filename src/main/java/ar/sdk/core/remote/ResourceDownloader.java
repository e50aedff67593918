/*
 * Fetches a remote resource with an HTTP GET into a local file; only a complete 200 answer counts.
 */
package ar.sdk.core.remote;

import app.core.util.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceDownloader {

    public static boolean download(String url, File file) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = conn.getInputStream();
            IoUtils.copy(in, file);
            // A body cut short is not a complete download.
            long length = conn.getContentLengthLong();
            return length < 0 || file.length() == length;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
