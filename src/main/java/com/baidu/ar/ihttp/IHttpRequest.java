/*
 * One HTTP request's settings, filled with defaults by the request factory; cancel stops it.
 */
package com.baidu.ar.ihttp;

import java.util.Map;

public interface IHttpRequest {
    IHttpRequest setCharset(String charset);

    IHttpRequest setConnectionTimeout(int timeoutMillis);

    IHttpRequest setReadTimeout(int timeoutMillis);

    IHttpRequest setUseCache(boolean useCache);

    IHttpRequest addHeaders(Map<String, String> headers);

    void cancel();
}
