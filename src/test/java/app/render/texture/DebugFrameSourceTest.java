/*
 * Runs the debug frame source from a fresh folder. launchWithDebugDir writes img_seg/meta.json,
 * points DebugConfig.debugDir at the folder and makes the shadow media player fail on gone.mp4,
 * then launches a rig. With source type 2 the images listed in meta.json are cycled with mock
 * landmarks. With source type 3 a video is played through MediaPlayerSource.
 */
package app.render.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ar.bridge.DebugConfig;
import com.baidu.ar.arplay.core.engine.ARPEngine;
import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DebugFrameSourceTest {

    static HumanRig launchWithDebugDir(String meta) throws Exception {
        HumanRig.reset();
        File dir = Files.createTempDirectory("debug").toFile();
        new File(dir, "img_seg").mkdirs();
        Files.write(new File(dir, "img_seg/meta.json").toPath(), meta.getBytes("UTF-8"));
        // The trailing slash matters because file names are appended directly to this path.
        DebugConfig.debugDir = dir.getPath() + "/";
        // The host's media player cannot read a video that is not there.
        ShadowMediaPlayer.addException(DataSource.toDataSource(DebugConfig.debugDir + "img_seg/gone.mp4"), new IOException("gone"));
        return HumanRig.launch();
    }

    @Test
    public void imagesCycleWithMockLandmarksPerRenderedFrame() throws Exception {
        HumanRig rig = launchWithDebugDir("{\"source_type_enum\":2,\"frame\":["
                + "{\"key\":\"f0.png\",\"auxiliaries\":{\"face_lmks\":[[1,1]]}},"
                + "{\"key\":\"f1.png\",\"auxiliaries\":{\"face_lmks\":[[2,2]]}}]}");
        ARPEngine engine = ARPEngine.getInstance();
        // The first image's full path is registered as an engine texture.
        assertTrue(engine.renderer.texturePaths.containsValue(DebugConfig.debugDir + "img_seg/f0.png"));
        Set<Float> seen = new HashSet<>();
        // Polls until landmark values 1 and 2 have both been seen and more than two frames have
        // rendered, which shows the images alternating per frame.
        rig.waitFor(() -> {
            float[] landmarks = engine.mockLandmarks;
            if (landmarks != null) {
                seen.add(landmarks[0]);
            }
            return seen.size() == 2 && engine.renderer.frameCount > 2;
        });
        rig.close();
    }

    @Test
    public void anEmptyFrameListStillRenders() throws Exception {
        HumanRig rig = launchWithDebugDir("{\"source_type_enum\":2,\"frame\":[]}");
        // With no frames listed, rendering still proceeds past two frames.
        rig.waitFor(() -> ARPEngine.getInstance().renderer.frameCount > 2);
        rig.close();
    }

    @Test
    public void sourceTypeThreePlaysTheVideo() throws Exception {
        HumanRig rig = launchWithDebugDir("{\"source_type_enum\":3,\"source_file\":\"clip.mp4\"}");
        MediaPlayerSource source = (MediaPlayerSource) rig.human.renderer.renderer.getRenderOutput();
        rig.waitFor(() -> source.mediaPlayer.isPlaying());
        // The data source records the img_seg folder, not the clip file.
        assertEquals(DebugConfig.debugDir + "img_seg/", source.dataSource.getSourcePath());
        rig.close();
    }

    @Test
    public void anUnreadableVideoLeavesNoPlayer() throws Exception {
        HumanRig rig = launchWithDebugDir("{\"source_type_enum\":3,\"source_file\":\"gone.mp4\"}");
        // The IOException for gone.mp4 leaves MediaPlayerSource without a player.
        assertNull(((MediaPlayerSource) rig.human.renderer.renderer.getRenderOutput()).mediaPlayer);
        rig.close();
    }
}
