/*
 * Single-method callback that receives one value, such as a scheme's grading or an error message.
 */
package com.baidu.ar.callback;

public interface ICallbackWith<T> {
    void run(T t);
}
