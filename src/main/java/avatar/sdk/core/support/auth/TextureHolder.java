/*
 * Shows messages to the user over the render view, as a long Toast on the view's context. The
 * Toast goes to the main thread, because the licence callback may come from any thread.
 */
package avatar.sdk.core.support.auth;

import android.view.TextureView;
import android.widget.Toast;

import app.core.util.MainThread;

public class TextureHolder {
    public TextureView view;

    public TextureHolder(TextureView view) {
        this.view = view;
    }

    public void showMessage(final String message) {
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
