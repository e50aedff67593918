/*
 * Reads meta.json from a directory path and builds a list of frames, each holding a key and its
 * raw face-landmark JSON array. The landmarks are turned into a flat float array only when first
 * requested. metaPath is joined to "meta.json" directly, so it must end with a path separator.
 * When the file is unreadable or has no frame array, frames stays null.
 */
package app.ar.bridge;

import app.core.util.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * meta.json文件
 */
public class FrameMeta {
    public String sourceFile;
    public String sourcePath;
    public ArrayList<FrameLandmarks> frames;
    /**
     * Stays 1 when the file cannot be read; otherwise optInt sets it to 0 if the key is absent.
     */
    public int sourceTypeEnum = 1;

    public FrameMeta(String metaPath) {
        sourcePath = metaPath;
        String metaText = FileUtils.readFileText(metaPath + "meta.json");
        if (metaText == null) {
            return;
        }
        try {
            JSONObject meta = new JSONObject(metaText);
            sourceTypeEnum = meta.optInt("source_type_enum");
            sourceFile = meta.optString("source_file");
            JSONArray aFrames = meta.optJSONArray("frame");
            if (aFrames == null) {
                return;
            }

            // Allocated only once a frame array exists, so callers of getFrames must handle null.
            frames = new ArrayList<>();

            for (int i = 0; i < aFrames.length(); i++) {
                JSONObject fm = aFrames.getJSONObject(i);
                if (fm == null) {
                    continue;
                }

                FrameLandmarks cur = new FrameLandmarks();
                cur.setKey(fm.optString("key"));

                JSONObject auxiliaries = fm.optJSONObject("auxiliaries");
                if (auxiliaries == null) {
                    // A frame without auxiliaries is skipped and parsing continues with the next
                    // one.
                    continue;
                }


                JSONArray aFaceLmks = auxiliaries.optJSONArray("face_lmks");
                // a frame without landmarks ends parsing
                if (aFaceLmks == null) {
                    // Frames collected before this point are kept.
                    return;
                }
                cur.setFaceLmksJson(aFaceLmks);

                frames.add(cur);
            }

        } catch (JSONException e) {
            // On a JSON error, the frames parsed before it remain in the list.
            e.printStackTrace();
        }
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public ArrayList<FrameLandmarks> getFrames() {
        return frames;
    }

    public int getSourceTypeEnum() {
        return sourceTypeEnum;
    }

    // meta.json中的frame
    static public class FrameLandmarks {
        public String key;
        public JSONArray faceLmksJson;
        public float[] landmarks;

        public String getKey() {
            return key;
        }

        /**
         * Caches the result, laid out as x0,y0,x1,y1…; e.g. [[10,20],[30,40]] becomes
         * [10,20,30,40], and any pair that fails to parse is left as 0,0.
         */
        public float[] getLandmarks() {
            if (landmarks != null) {
                return landmarks;
            }

            // These asserts are checked only when assertions are enabled at run time.
            assert faceLmksJson != null;

            landmarks = new float[faceLmksJson.length() * 2];
            for (int i = 0, isz = faceLmksJson.length(); i < isz; ++i) {
                try {
                    JSONArray fl = faceLmksJson.getJSONArray(i);
                    assert fl != null;
                    assert fl.length() == 2;
                    landmarks[i * 2] = (float) fl.getDouble(0);
                    landmarks[i * 2 + 1] = (float) fl.getDouble(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return landmarks;
        }

        public void setKey(String v) {
            key = v;
        }

        public void setFaceLmksJson(JSONArray v) {
            faceLmksJson = v;
        }
    }
}
