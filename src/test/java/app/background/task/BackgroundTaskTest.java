/*
 * Tests the background-task framework with a recording subclass that appends every callback to one
 * shared list. The first test checks that progress and results arrive on the main thread. The
 * second checks that a task runs at most once and that it reports cancellation and timeout. The
 * third checks that the priority thread pools are cached per priority, run their threads at
 * matching priorities and shut down together. Each test calls HumanRig.reset() before it starts.
 */
package app.background.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.core.util.MainThread;
import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * Both the worker thread and the main looper append here, and assertions read it while appends
     * may still happen, so the list is a CopyOnWriteArrayList.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Posts half its input as progress, sleeps for the input in milliseconds, then returns "slept
     * N". Each main-thread callback records whether it ran on the main thread.
     */
    class Recorded extends BackgroundTask<Integer, Integer, String> {
        @Override
        public String doInBackground(Integer... params) {
            // The what-code 2 message carries a TaskMessage that the tests expect to arrive as
            // onProgressUpdate. Integer division gives 20 → 10, 5000 → 2500 and 0 → 0.
            mainHandler.obtainMessage(2, new TaskMessage<Integer>(this, params[0] / 2)).sendToTarget();
            try {
                // The sleep keeps a slow task running long enough for its timeout to fire. An
                // interrupted sleep records "interrupted" and still returns a result.
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                events.add("interrupted");
            }
            return "slept " + params[0];
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            events.add("progress " + values[0] + " " + MainThread.isMainThread());
        }

        @Override
        public void onPostExecute(String result) {
            events.add(result + " " + MainThread.isMainThread());
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
        }

        @Override
        public void onTimeout() {
            events.add("timeout");
        }
    }

    @Test
    public void resultAndProgressArriveOnTheMainThread() throws Exception {
        HumanRig.reset();
        Recorded task = new Recorded();
        // execute hands back the same task instance it was given.
        assertSame(task, AsyncTaskLauncher.execute(task, 20));
        HumanRig.waitFor(() -> task.status == BackgroundTask.Status.FINISHED);
        assertEquals(List.of("progress 10 true", "slept 20 true"), events);
    }

    @Test
    public void taskRunsOnceAndIsCancelledOrTimedOut() throws Exception {
        HumanRig.reset();
        Recorded once = new Recorded();
        AsyncTaskLauncher.execute(once, 0);
        // A second execute throws IllegalStateException, both while the task is running and after
        // it has finished.
        assertThrows(IllegalStateException.class, () -> AsyncTaskLauncher.execute(once, 0));
        HumanRig.waitFor(() -> once.status == BackgroundTask.Status.FINISHED);
        assertThrows(IllegalStateException.class, () -> AsyncTaskLauncher.execute(once, 0));

        events.clear();
        Recorded never = new Recorded();
        // This executor drops the runnable, so doInBackground never runs and cancelling delivers
        // only onCancelled.
        never.executeOnExecutor(runnable -> { }, 0);
        never.cancel(true);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("cancelled"), events);

        events.clear();
        Recorded slow = new Recorded();
        slow.useTimeout = true;
        slow.timeoutMillis = 100;
        // The slow task sleeps 5000 ms against a 100 ms timeout.
        AsyncTaskLauncher.execute(slow, 5000);
        // A quick task with its own timeout finishes first and leaves the slow one's in place.
        Recorded quick = new Recorded();
        quick.useTimeout = true;
        // The quick task enables the timeout but keeps the default timeoutMillis.
        AsyncTaskLauncher.execute(quick, 0);
        // The progress is delivered before the clock reaches the timeout.
        for (int i = 0; i < 500 && !(events.contains("progress 2500 true") && events.contains("slept 0 true")); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Advancing the main looper clock by 100 ms, which equals slow.timeoutMillis, fires the
        // slow task's timeout.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        HumanRig.waitFor(() -> slow.status == BackgroundTask.Status.FINISHED);
        assertTrue(slow.isTimedOut());
        assertTrue(events.containsAll(List.of("progress 2500 true", "progress 0 true", "slept 0 true")));
        // The first three entries are the two progress events and the quick result, in any order.
        // After them come exactly "interrupted" and "timeout", so the timed-out task's "slept
        // 5000" result is never posted.
        assertEquals(List.of("interrupted", "timeout"), events.subList(3, events.size()));
    }

    @Test
    public void poolsFollowPriorityAndShutDown() throws Exception {
        HumanRig.reset();
        // The array is indexed by priority 1 to 3, so slot 0 stays unused.
        int[] priorities = new int[4];
        for (int priority = 1; priority <= 3; priority++) {
            ThreadPoolExecutor pool = ThreadPoolHolder.getExecutor(priority);
            assertSame(pool, ThreadPoolHolder.getExecutor(priority));
            int p = priority;
            // get() blocks until the pool thread has stored its own priority.
            pool.submit(() -> priorities[p] = Thread.currentThread().getPriority()).get();
        }
        // Priority 1 runs at MAX, 2 at NORM and 3 at MIN. Priority 4 is rejected.
        assertEquals(Thread.MAX_PRIORITY, priorities[1]);
        assertEquals(Thread.NORM_PRIORITY, priorities[2]);
        assertEquals(Thread.MIN_PRIORITY, priorities[3]);
        assertThrows(IllegalArgumentException.class, () -> ThreadPoolHolder.getExecutor(4));

        ThreadPoolExecutor high = ThreadPoolHolder.getExecutor(1);
        // A single call shuts down the high, low and default pools.
        AsyncTaskLauncher.shutdownPools();
        assertTrue(high.isShutdown() && ThreadPoolHolder.lowExecutor.isShutdown()
                && ThreadPoolHolder.defaultExecutor.isShutdown());
        HumanRig.reset();
        // After a reset, getExecutor builds a fresh pool instead of returning the shut-down one.
        assertNotSame(high, ThreadPoolHolder.getExecutor(1));
    }
}
