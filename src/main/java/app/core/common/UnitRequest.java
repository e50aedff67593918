package app.core.common;

import com.baidu.ar.digitalman.bean.ReqExtra;

/**
 * @Description 会话请求类
 */
public class UnitRequest {
    public String sessionId;
    public ReqExtra extra;
    public String name;
    public String content;
    public ResultCallback callback;

    public UnitRequest(String name,
                       String content,
                       ReqExtra extra,
                       ResultCallback callback) {
        this.name = name;
        this.callback = callback;
        this.content = content;
        this.extra = extra;
    }
}
