/*
 * Helpers for running work on the Android main thread through one shared Handler bound to the main
 * Looper.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程相关接口
 *
 */
public class MainThread {

    public static Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void runOnMainThread(Runnable task) {
        if (task == null) return;

        if (isMainThread()) {
            // Runs synchronously when already on the main thread, so the task finishes before this
            // method returns; from other threads it is queued instead.
            task.run();
        } else {
            handler.post(task);
        }
    }

    public static void runOnMainThreadDelayed(Runnable task, long delayMs) {
        // Always posts, even from the main thread; a null task is not filtered out here.
        handler.postDelayed(task, delayMs);
    }
}
