/*
 * Contract for loading native libraries by name and for an init step that reports completion
 * through InitCallback. ReleaseHook is notified when library references are released.
 */
package app.loader;

import android.content.Context;

public interface NativeLoader {

  void loadLibrary(String libName);

  void init(Context context,InitCallback callback);

  interface InitCallback {
    //初始化完成
    void onInitialized();
  }

  /**
   * 动态库引用释放监听, 详见{@link HookRegistry#dispatchAllReleases()}
   */
  interface ReleaseHook {
    void onRelease();
  }
}
