/*
 * Checks that ElapsedTimer.stop gives "" without a matching start, and that after a 30 ms wait it
 * gives seconds with three decimals and an S, such as 0.030S, only once per start.
 */
package download.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElapsedTimerTest {

    @Test
    public void stopGivesSecondsOncePerStart() throws Exception {
        ElapsedTimer timer = new ElapsedTimer();
        assertEquals("", timer.stop("load"));
        timer.start("load");
        Thread.sleep(30);
        String elapsed = timer.stop("load");
        assertTrue(elapsed, elapsed.matches("\\d+\\.\\d{3}S")
                && Float.parseFloat(elapsed.substring(0, elapsed.length() - 1)) >= 0.03f);
        assertEquals("", timer.stop("load"));
    }
}
