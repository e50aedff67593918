/*
 * Starts a BackgroundTask on one of the three priority pools held by ThreadPoolHolder, and lets
 * callers shut those pools down; a null task is ignored and yields null.
 */
package app.background.task;

/**
 * 任务启动器 提供简易并发控制
 */
public class AsyncTaskLauncher {

    public static <PARAMS, PROGRESS, RESULT> BackgroundTask<PARAMS, PROGRESS, RESULT> execute(

            BackgroundTask<PARAMS, PROGRESS, RESULT> task, PARAMS... params) {
        // Uses priority 1, the high-priority pool.
        return execute(1, task, params);
    }

    public static <PARAMS, PROGRESS, RESULT> BackgroundTask<PARAMS, PROGRESS, RESULT> execute(int priority, BackgroundTask<PARAMS, PROGRESS, RESULT> task,
                                                                                              PARAMS... params) {
        return task == null ? null : task.executeOnExecutor(ThreadPoolHolder.getExecutor(priority), params);
    }

    /**
     * release the thread pools.
     */
    public static void shutdownPools() {
        ThreadPoolHolder.shutdownAll();
    }

}
