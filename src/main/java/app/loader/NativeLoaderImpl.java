/*
 * Loads libraries directly through System.loadLibrary. init fires every registered release hook,
 * empties the registry and then calls back on the same thread.
 */
package app.loader;

import android.content.Context;

public class NativeLoaderImpl implements NativeLoader {

  public HookRegistry registry = new HookRegistry();

  @Override
  public void loadLibrary(String libName) {
    System.loadLibrary(libName);
  }

  @Override
  public void init(Context context,InitCallback callback) {
    registry.dispatchAllReleases();
    registry.clear();
    // A null callback is allowed and skipped.
    if(callback != null){
      callback.onInitialized();
    }
  }
}
