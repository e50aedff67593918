/*
 * Feeds OrientationCallback a sequence of surface sizes and checks the calls it forwards to a
 * HolderSizeListener. It also checks the orientation messages it posts through ARPMessage. Sizes
 * are forwarded short side first, and rotation is reported only when orientation changes.
 */
package app.render.surface;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baidu.ar.arplay.core.message.ARPMessage;
import com.baidu.ar.arplay.core.pixel.PixelRotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrientationCallbackTest {
    final List<String> calls = new ArrayList<>();

    @Test
    public void sizesArriveShortSideFirstAndOrientationChangesAreAnnounced() {
        // Clearing the singleton leaves only this test's messages in the list.
        ARPMessage.instance = null;
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        OrientationCallback callback = new OrientationCallback();
        callback.sizeListener = new HolderSizeListener() {
            public void onSizeChanged(SurfaceHolder h, int width, int height) {
                calls.add("size " + width + "x" + height);
            }

            public void onDestroyed() {
                calls.add("destroyed");
            }

            public void setRotation(PixelRotation rotation) {
                calls.add("rotation " + rotation);
            }
        };
        // 1920x1080 is forwarded as size 1080x1920 with RotateLeft. 1080x1920 keeps that size, so
        // only NoRotation is forwarded. 1000x1900 is a new portrait size with no rotation change.
        callback.surfaceChanged(holder, 0, 1920, 1080);
        callback.surfaceChanged(holder, 0, 1080, 1920);
        callback.surfaceChanged(holder, 0, 1000, 1900);
        callback.surfaceDestroyed(holder);
        // After the surface is destroyed, the same size is forwarded again, but rotation is not,
        // since the surface is still portrait.
        callback.surfaceChanged(holder, 0, 1080, 1920);
        assertEquals(List.of("size 1080x1920", "rotation RotateLeft", "rotation NoRotation", "size 1000x1900",
                "destroyed", "size 1080x1920"), calls);
        List<?> messages = ARPMessage.getInstance().messages;
        // One message per orientation change: landscape first, then portrait.
        assertEquals(2, messages.size());
        assertEquals("portrait", ((Map) ((Map) messages.get(1)).get("event_data")).get("operation"));
    }
}
