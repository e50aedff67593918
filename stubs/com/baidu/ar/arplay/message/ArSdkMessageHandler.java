/*
 * Stand-in for the render engine's SDK message handler: only records whether it is registered.
 */
package com.baidu.ar.arplay.message;

import android.content.Context;

public class ArSdkMessageHandler {
    public Context context;
    public boolean registered;

    public ArSdkMessageHandler(Context context) {
        this.context = context;
    }

    public void registerMessage() {
        registered = true;
    }

    public void release() {
        registered = false;
    }
}
