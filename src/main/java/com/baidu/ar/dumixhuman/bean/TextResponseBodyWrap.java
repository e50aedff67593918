/*
 * Hands a recognition result (a SessionInfo with token QUERY) to the AudioProcessListener.
 */
package com.baidu.ar.dumixhuman.bean;

import app.core.common.SessionInfo;

public class TextResponseBodyWrap {
    public SessionInfo sessionInfo;

    public TextResponseBodyWrap(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
}
