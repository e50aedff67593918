/*
 * The answer to an IHttpRequest, handed to HttpCallback.onResponse.
 */
package com.baidu.ar.ihttp;

public interface IHttpResponse {
}
