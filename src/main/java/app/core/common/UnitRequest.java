/*
 * Bundles one request's query, action, extra data and the callback that receives its results.
 */
package app.core.common;

import com.baidu.ar.digitalman.bean.ReqExtra;

/**
 * @Description 会话请求类
 */
public class UnitRequest {
    /**
     * The constructor does not set this field, so it stays null until it is assigned directly.
     */
    public String requestId;
    public ReqExtra extra;
    public String query;
    public String action;
    public ResultCallback callback;

    public UnitRequest(String query,
                       String action,
                       ReqExtra extra,
                       ResultCallback callback) {
        this.query = query;
        this.callback = callback;
        this.action = action;
        this.extra = extra;
    }
}
