/*
 * Failure of an HTTP request, handed to HttpCallback.onError.
 */
package com.baidu.ar.ihttp;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
