package com.baidu.ar.dumixhuman.dumix;

import android.view.MotionEvent;

/**
 * Function: 消息从Dumix发给外部模块的回调接口
 */
public interface DumixListener {

    /**
     * dumix发送消息到主项目
     */
    void onStateChanged(int state, String msg);

    /**
     * 数字人透传触摸点的坐标值
     */
    void onDrawViewTouch(MotionEvent event);
}
