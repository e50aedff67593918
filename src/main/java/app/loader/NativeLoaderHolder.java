/*
 * Static access point that lazily creates one NativeLoaderImpl and forwards loadLibrary and init
 * to it unless disabled is set.
 */
package app.loader;

import android.content.Context;

public final class NativeLoaderHolder {

  public static Object LOCK = new Object();
  public static volatile NativeLoader instance;

  /**
   * 禁用此模块
   */
  public static volatile boolean disabled = false;

  /**
   * 此方法请保持线程安全
   */
  public static NativeLoader getInstance() {
    // Double-checked locking: the volatile field lets the unlocked first check see a fully built
    // object. The second check inside the lock stops two threads from both creating one.
    if (instance == null) {
      synchronized (LOCK) {
        if (instance == null) {
          instance = new NativeLoaderImpl();
        }
      }
    }
    return instance;
  }

  public static void loadLibrary(String libName) {
    // When disabled, these calls return quietly, so no library is loaded and the init callback
    // never fires.
    if (disabled) {
      return;
    }
    getInstance().loadLibrary(libName);
  }

  public static void init(Context context,NativeLoader.InitCallback callback) {
    if (disabled) {
      return;
    }
    getInstance().init(context,callback);
  }
}
