/*
 * Wraps plain text into the ARDL body the service reads: a JSON object {"text": text}. Null or
 * empty text gives null, and the caller then sends nothing.
 */
package avatar.sdk.core.support.task;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageWrapper {

    public static volatile MessageWrapper instance;

    public static MessageWrapper getInstance() {
        if (instance == null) {
            synchronized (MessageWrapper.class) {
                if (instance == null) {
                    instance = new MessageWrapper();
                }
            }
        }
        return instance;
    }

    public String wrap(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject().put("text", text).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
