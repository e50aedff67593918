/*
 * Checks how FrameMeta reads meta.json from a folder path. Frames with no auxiliaries are skipped,
 * and the first frame whose auxiliaries lack face_lmks ends the list. Landmark pairs are flattened
 * into one float array, and source_file is read. A folder with no meta.json leaves the frames null
 * and gives source type 1.
 */
package app.ar.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameMetaTest {

    /**
     * Returns the folder with a trailing slash, because FrameMeta takes the folder path, with its
     * slash, as its argument.
     */
    static String write(String meta) throws Exception {
        File dir = Files.createTempDirectory("meta").toFile();
        Files.write(new File(dir, "meta.json").toPath(), meta.getBytes("UTF-8"));
        return dir.getPath() + "/";
    }

    @Test
    public void framesWithoutAuxiliariesAreSkippedAndOneWithoutLandmarksEndsTheList() throws Exception {
        // Trace: a is kept, b is skipped because it has no auxiliaries, c is kept, d ends the list
        // because it has no face_lmks, and e is never read. That leaves two frames, a and c.
        FrameMeta meta = new FrameMeta(write("{\"source_file\":\"v.mp4\",\"frame\":["
                + "{\"key\":\"a\",\"auxiliaries\":{\"face_lmks\":[[1,2],[3,4]]}},"
                + "{\"key\":\"b\"},"
                + "{\"key\":\"c\",\"auxiliaries\":{\"face_lmks\":[[5,6]]}},"
                + "{\"key\":\"d\",\"auxiliaries\":{}},"
                + "{\"key\":\"e\",\"auxiliaries\":{\"face_lmks\":[[7,8]]}}]}"));
        assertEquals(2, meta.getFrames().size());
        assertEquals("c", meta.getFrames().get(1).getKey());
        // The pairs [[1,2],[3,4]] flatten in order to {1,2,3,4}; a delta of 0 requires exact
        // values.
        assertArrayEquals(new float[]{1, 2, 3, 4}, meta.getFrames().get(0).getLandmarks(), 0);
        assertEquals(0, meta.getSourceTypeEnum());
        assertEquals("v.mp4", meta.getSourceFile());
    }

    @Test
    public void missingMetaLeavesNoFramesAndTypeOne() {
        FrameMeta meta = new FrameMeta("/nonexistent/");
        assertNull(meta.getFrames());
        assertEquals(1, meta.getSourceTypeEnum());
    }
}
