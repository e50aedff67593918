package app.core.common;

/**
 * 会话状态
 */
public enum SessionState {
    /**
     * 会话初始化
     */
    INIT,
    /**
     * 会话打开
     */
    OPEN,
    /**
     * 正在关闭会话
     */
    CLOSING,
    /**
     * 会话已关闭
     */
    CLOSED;
}
