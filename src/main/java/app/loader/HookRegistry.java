/*
 * Keeps release hooks grouped under string keys and can notify every group before being emptied,
 * which is how NativeLoaderImpl.init uses it.
 */
package app.loader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HookRegistry {

  /**
   * A plain HashMap, so groups fire in no set order during dispatch; hooks within one list fire in
   * list order.
   */
  public final Map<String, List<NativeLoader.ReleaseHook>> listeners = new HashMap<String, List<NativeLoader.ReleaseHook>>();

  /**
   * 分发释放so的通知给所有监听者
   */
  public void dispatchAllReleases() {
    for (Map.Entry<String, List<NativeLoader.ReleaseHook>> entry : listeners
        .entrySet()) {
      dispatchReleases(entry.getValue());
    }
  }

  /**
   * 清空本地缓存
   */
  public void clear() {
    listeners.clear();
  }

  public final void dispatchReleases(List<NativeLoader.ReleaseHook> hooks) {
    if (hooks != null) {
      // Copying the list into an array first means a hook that changes its own list during
      // onRelease does not disturb the loop. A null list is skipped.
      NativeLoader.ReleaseHook[] array = new NativeLoader.ReleaseHook[hooks
          .size()];
      hooks.toArray(array);
      for (NativeLoader.ReleaseHook hook : array) {
        hook.onRelease();
      }
    }
  }
}
