/*
 * Builds requests with fixed defaults and owns one lazily created HttpExecutor. newRequest passes
 * itself to each DefaultHttpRequest. getExecutor creates the executor on first use. release shuts
 * it down and clears the field, so a later getExecutor builds a new one.
 */
package com.baidu.ar.http;

import sdk.core.common.http.DefaultHttpRequest;
import sdk.core.common.http.HttpConstants;
import sdk.core.common.http.HttpExecutor;
import app.http.RequestFactory;

import com.baidu.ar.ihttp.IHttpRequest;

/**
 * 网络请求工厂实现
 */
public class HttpRequestFactory implements RequestFactory {

    /**
     * Lazily created executor of HttpRequest.
     */
    public volatile HttpExecutor executor;

    public HttpRequestFactory() {
    }

    @Override
    public IHttpRequest newRequest() {

        IHttpRequest request = new DefaultHttpRequest(this);

        // initialize the value of default parameters
        request.setCharset(HttpConstants.CHARSET);
        // Every request gets a connect timeout of 2000 and a read timeout of 30000, and callers
        // can change both on the returned request.
        request.setConnectionTimeout(2000);
        request.setReadTimeout(30000);
        request.setUseCache(false);

        // acquire the headers of http
        request.addHeaders(HttpConstants.HEADERS);
        return request;
    }

    @Override
    public void release() {
        // release the executor
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Return the executor of HttpRequest, if not exist, than create it.
     *
     * @return the executor of HttpRequest.
     */
    public HttpExecutor getExecutor() {
        // Double-checked locking on this: the volatile field keeps other threads from seeing a
        // half-built executor.
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    // create the executor
                    executor = new HttpExecutor(2, 5, 1000, 60L);
                }
            }
        }

        return executor;
    }
}
