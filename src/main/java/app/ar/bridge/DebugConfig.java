/*
 * Holds the shared, mutable debug directory prefix that ArEngineHost extends with subfolders.
 */
package app.ar.bridge;

/**
 * 调试目录配置
 */
public class DebugConfig {

    public static String debugDir = "/sdcard/debug/";
}
