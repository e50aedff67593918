/*
 * Checks NativeLoaderHolder. loadLibrary loads an existing library and throws UnsatisfiedLinkError
 * for an unknown one. While disabled is true, loadLibrary and init do nothing. Once re-enabled,
 * init runs the registered release hooks, empties the registry and then calls its callback.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderHolderTest {

    @Test
    public void librariesLoadAndInitFiresReleaseHooksThenTheCallback() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        // Clearing the singleton makes getInstance build a fresh loader.
        NativeLoaderHolder.instance = null;
        NativeLoaderHolder.loadLibrary("EglCore");
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLoaderHolder.loadLibrary("NoSuchLibrary"));
        NativeLoaderImpl loader = (NativeLoaderImpl) NativeLoaderHolder.getInstance();
        List<NativeLoader.ReleaseHook> hooks = new ArrayList<>();
        hooks.add(() -> events.add("released"));
        // Registers a hook directly in the loader's registry under the key "engine".
        loader.registry.listeners.put("engine", hooks);

        NativeLoaderHolder.disabled = true;
        // No error is thrown for the missing library while loading is disabled.
        NativeLoaderHolder.loadLibrary("NoSuchLibrary");
        NativeLoaderHolder.init(context, () -> events.add("initialised"));
        assertTrue(events.isEmpty());

        NativeLoaderHolder.disabled = false;
        NativeLoaderHolder.init(context, () -> events.add("initialised"));
        // The hooks fire before the callback, and the registry is emptied afterwards.
        assertEquals(List.of("released", "initialised"), events);
        assertTrue(loader.registry.listeners.isEmpty());
    }
}
