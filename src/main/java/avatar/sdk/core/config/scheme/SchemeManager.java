/*
 * Keeps the visual scheme, a JSON object whose "grading" object goes to the engine's config. init
 * takes the scheme's JSON text, or with null the copy cached in the app's files dir. loadScheme
 * fetches the newest scheme from ServerUrls.capacityConfUrl() on a background task, caches it and
 * hands its grading to the callback on the main thread; any failure goes to the error callback.
 */
package avatar.sdk.core.config.scheme;

import android.content.Context;

import app.background.task.AsyncTaskLauncher;
import app.background.task.BackgroundTask;
import app.core.util.FileUtils;
import app.core.util.ServerUrls;
import ar.sdk.core.remote.ResourceDownloader;

import com.baidu.ar.callback.ICallbackWith;

import java.io.File;

import org.json.JSONObject;

public class SchemeManager {
    public static final String CACHE_FILE = "scheme.json";

    public Context context;
    public JSONObject scheme;
    public ICallbackWith<String> errorCallback;
    public ICallbackWith<JSONObject> loadCallback;

    public SchemeManager(Context context) {
        this.context = context;
    }

    public void init(String schemeText) {
        if (schemeText == null) {
            schemeText = FileUtils.readFileText(getCacheFile());
        }
        if (schemeText == null) {
            return;
        }
        try {
            scheme = new JSONObject(schemeText);
        } catch (Exception e) {
            // 缓存损坏时保持无Scheme
        }
    }

    public JSONObject getGrading() {
        return scheme == null ? null : scheme.optJSONObject("grading");
    }

    public void setErrorCallback(ICallbackWith<String> callback) {
        this.errorCallback = callback;
    }

    public void loadScheme(ICallbackWith<JSONObject> callback) {
        this.loadCallback = callback;
        AsyncTaskLauncher.execute(new BackgroundTask<Void, Void, Object>() {
            @Override
            public Object doInBackground(Void... params) {
                // The answer is a JSONObject on success, otherwise the error message.
                String url = ServerUrls.capacityConfUrl();
                File temp = new File(context.getFilesDir(), CACHE_FILE + ".tmp");
                try {
                    if (!ResourceDownloader.download(url, temp)) {
                        return "scheme request failed: " + url;
                    }
                    JSONObject json = new JSONObject(FileUtils.readFileText(temp));
                    temp.renameTo(getCacheFile());
                    return json;
                } catch (Exception e) {
                    return "scheme is not valid: " + e.getMessage();
                } finally {
                    temp.delete();
                }
            }

            @Override
            public void onPostExecute(Object result) {
                if (result instanceof JSONObject) {
                    scheme = (JSONObject) result;
                    if (loadCallback != null) {
                        loadCallback.run(getGrading());
                    }
                } else if (errorCallback != null) {
                    errorCallback.run((String) result);
                }
            }
        });
    }

    public void release() {
        errorCallback = null;
        loadCallback = null;
    }

    public final File getCacheFile() {
        return new File(context.getFilesDir(), CACHE_FILE);
    }
}
