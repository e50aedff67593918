package app.core.common;

import org.json.JSONObject;

/**
 * @Description 结果回调监听
 */

public interface ResultCallback {

    /**
     * 请求开始时调用
     */
    void onStart();

    /**
     * 接收到 JSON 结果时调用
     *
     * @param result JSON 结果
     */
    void onJsonResult(JSONObject result);

    /**
     * 接收到请求进展时调用
     *
     * @param content 进展
     */
    void onProgress(String content);


    /**
     * 接收到 session 成功时调用
     *
     * @param sessionId sessionId
     */
    void onUnitSessionResult(String sessionId);

    /**
     * 请求失败时调用
     *
     * @param message 结果消息
     */

    void onFailure(String message);

    /**
     * 请求结束时调用
     */
    void onFinish();

}
