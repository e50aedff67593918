/*
 * Callback that receives a session result as a single String.
 */
package com.baidu.ar.dumixhuman.dumix;

public interface IUnitSessionListener {

    void onUnitSessionResult(String result);
}
