/*
 * Checks MainThread under Robolectric, where the test thread is the main looper thread.
 * runOnMainThread runs its task inline when called on that thread and posts it when called from
 * any other thread. runOnMainThreadDelayed waits on the main looper's clock.
 */
package app.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainThreadTest {

    @Test
    public void tasksRunOnTheMainThread() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        assertTrue(MainThread.isMainThread());
        Thread worker = new Thread(() -> MainThread.runOnMainThread(() -> ran.add("posted " + MainThread.isMainThread())));
        worker.start();
        worker.join();
        // The worker's task was only posted, so nothing runs until the looper idles.
        assertTrue(ran.isEmpty());
        MainThread.runOnMainThread(() -> ran.add("inline"));
        MainThread.runOnMainThreadDelayed(() -> ran.add("delayed"), 500);
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        // At 499 ms the inline task has run first, the posted task ran during idling, and the 500
        // ms task is still pending.
        assertEquals(List.of("inline", "posted true"), ran);
        // One more millisecond reaches 500 ms and releases the delayed task.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of("inline", "posted true", "delayed"), ran);
    }
}
