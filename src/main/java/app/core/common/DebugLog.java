/*
 * Debug logging entry points for text, bytes and errors; every method discards its input.
 */
package app.core.common;

/**
 * 调试日志（当前为空实现，不输出任何内容）
 */
public class DebugLog {

    public static void logText(String log) {
    }

    public static void logBytes(byte[] data) {
    }

    public static void logError(Throwable e) {
    }
}
