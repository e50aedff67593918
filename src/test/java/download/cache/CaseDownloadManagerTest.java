/*
 * Tests CaseDownloadManager's version check, its answers to a missing URL or no network, and its
 * retries after a failed download. A listener records start and finish codes and cancel messages.
 * setUp runs HumanRig.reset so the file server is up and the manager is fresh, and each test gets
 * a new temporary folder. Writing succeed.txt there stands for a case version already on disk.
 */
package download.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.core.util.FileUtils;
import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaseDownloadManagerTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new CopyOnWriteArrayList<>();
    CaseDownloadManager manager;
    File dir;

    @Before
    public void setUp() throws Exception {
        HumanRig.reset();
        manager = CaseDownloadManager.getInstance();
        manager.setListener(new CaseDownloadManager.Listener() {
            public void onStart(int state) {
                events.add("start " + state);
            }

            public void onMessage(String msg) {
                // Only cancel messages are kept, so other progress text cannot break the list
                // comparisons.
                if (msg.startsWith("download cancel")) {
                    events.add(msg);
                }
            }

            public void onFinish(int errorCode) {
                events.add("finish " + errorCode);
            }
        });
        dir = Files.createTempDirectory("case").toFile();
    }

    @Test
    public void sameVersionSkipsTheDownload() {
        FileUtils.writeFile(new File(dir, "succeed.txt"), "0007");
        manager.startDownload(context, HumanRig.files.url("/case.zip"), dir.getPath(), "0007");
        // A matching version on disk finishes with 0 and no start event, and leaves the state at
        // 0.
        assertEquals(List.of("finish 0"), events);
        assertEquals(0, manager.state);
    }

    @Test
    public void missingUrlReportsFourThenAnyEarlierVersion() {
        manager.startDownload(context, "", dir.getPath(), "0001");
        FileUtils.writeFile(new File(dir, "succeed.txt"), "0000");
        manager.startDownload(context, null, dir.getPath(), "0001");
        // Across the two calls the list must read 4, 4, 4, then 0; the final 0 follows only once
        // the older version 0000 is on disk.
        assertEquals(List.of("finish 4", "finish 4", "finish 4", "finish 0"), events);
    }

    @Test
    public void withoutNetworkFourOrTheEarlierVersionIsReported() {
        // With no active network the download cannot begin.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String url = HumanRig.files.url("/case.zip");
        manager.startDownload(context, url, dir.getPath(), "0001");
        FileUtils.writeFile(new File(dir, "succeed.txt"), "0000");
        manager.startDownload(context, url, dir.getPath(), "0001");
        // The first call reports 4; the second reports 0 because an earlier version now exists.
        assertEquals(List.of("finish 4", "finish 0"), events);
    }

    @Test
    public void failedDownloadIsTriedThreeTimesInAllAndRefusedWhileRunning() throws Exception {
        String url = HumanRig.files.url("/missing.zip");
        manager.startDownload(context, url, dir.getPath(), "0001");
        // A second request while the first is running is refused with a cancel message naming
        // state 1, which is removed before the comparison.
        manager.downloadCase(context, url, dir.getPath(), "0001");
        HumanRig.waitFor(() -> events.stream().filter(e -> e.startsWith("finish")).count() == 3);
        // Gives any late event time to arrive before the exact-list assertion.
        Thread.sleep(100);
        assertTrue(events.remove("download cancel : mState:1"));
        // Three start/finish-2 pairs: the missing file is tried three times in all.
        assertEquals(List.of("start 1", "finish 2", "start 1", "finish 2", "start 1", "finish 2"), events);
        assertEquals(0, manager.state);
    }
}
