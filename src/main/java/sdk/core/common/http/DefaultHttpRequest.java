/*
 * Request made by HttpRequestFactory: keeps the settings it is given, and cancel marks it so.
 */
package sdk.core.common.http;

import com.baidu.ar.http.HttpRequestFactory;
import com.baidu.ar.ihttp.IHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpRequest implements IHttpRequest {
    public HttpRequestFactory factory;
    public String charset;
    public int connectionTimeout;
    public int readTimeout;
    public boolean useCache;
    /**
     * Starts empty. addHeaders merges into this map, so a later value for the same key replaces
     * the earlier one.
     */
    public Map<String, String> headers = new HashMap<>();
    /**
     * volatile, so a cancel made on one thread is seen by the thread that runs the request.
     */
    public volatile boolean cancelled = false;

    public DefaultHttpRequest(HttpRequestFactory factory) {
        this.factory = factory;
    }

    @Override
    public IHttpRequest setCharset(String charset) {
        this.charset = charset;
        // Each setter returns this, so the factory can chain the defaults onto one request.
        return this;
    }

    @Override
    public IHttpRequest setConnectionTimeout(int timeoutMillis) {
        this.connectionTimeout = timeoutMillis;
        return this;
    }

    @Override
    public IHttpRequest setReadTimeout(int timeoutMillis) {
        this.readTimeout = timeoutMillis;
        return this;
    }

    @Override
    public IHttpRequest setUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    @Override
    public IHttpRequest addHeaders(Map<String, String> headers) {
        // A null map is ignored, and the headers already set stay as they are.
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
